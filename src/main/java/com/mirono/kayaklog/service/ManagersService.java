/*
 * Android service that owns the app-wide manager objects and exposes them through static fields
 * and getters, so any code in the process can reach them. Each start command takes the application
 * context, restores the KKSettings saved under the "settings" key or falls back to a new one,
 * builds the managers, and moves the service to the foreground with a notification that opens
 * KKServiceActivity. It then fires the caller's "pending" PendingIntent to signal that the service
 * has started. The getters return null until the first start command has run, and the Facebook,
 * Twitter and user slots stay null until they are set from outside.
 */
package com.mirono.kayaklog.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKDatabaseHelper;
import com.mirono.kayaklog.data.KKLocationProvider;
import com.mirono.kayaklog.data.KKPhotoManager;
import com.mirono.kayaklog.data.KKRouteManager;
import com.mirono.kayaklog.data.KKSettings;
import com.mirono.kayaklog.data.KKUser;
import com.mirono.kayaklog.data.KKWeatherProvider;
import com.mirono.kayaklog.network.KKServerApi;
import com.mirono.kayaklog.social.facebook.KKFacebookManager;
import com.mirono.kayaklog.social.twitter.KKTwitterManager;
import com.mirono.kayaklog.ui.KKServiceActivity;

/**
 * service for managers with lifecycle of whole application
 */
public class ManagersService extends Service {


    //// gets unique instance ////
    private static Context context;
    /**
     * Loaded in onStartCommand and written back only by saveSettings.
     */
    private static KKSettings settings;

    /**
     * Each start command replaces every one of these with a new instance, so a reference obtained
     * earlier still points to the previous object.
     */
    private static KKPhotoManager photoManager;
    private static KKRouteManager routeManager;
    private static KKLocationProvider locationProvider;
    private static KKWeatherProvider weatherProvider;
    private static KKDatabaseHelper databaseHelper;

    /**
     * Not created by this service; they are set through the setters below and stay null until
     * then.
     */
    private static KKFacebookManager facebookManager;
    private static KKTwitterManager twitterManager;

    private static KKServerApi serverApi;

    /**
     * Null until setUser is called; getUserprofile_id depends on it.
     */
    private static KKUser user;
    // returns binder class
    private final IBinder managersBinder = new ManagersBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return managersBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assigned before startManagers because KKDatabaseHelper is built from this context.
        context = getApplicationContext();

        // A null result, as when nothing has been saved yet, falls back to default settings.
        KKSettings tempSettings = (KKSettings) KKUtils.readObject(context, "settings");

        if (tempSettings == null) {
            settings = new KKSettings();
        } else {
            settings = tempSettings;
        }
        startManagers();

        // run in foreground with a notification that opens the service activity
        Intent notificationIntent = new Intent(this, KKServiceActivity.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentIntent(pendingIntent)
                .setContentTitle("KayakLog")
                .setSmallIcon(R.drawable.ic_launcher).build();

        // Running in the foreground makes the system less likely to stop the service that holds
        // these static managers.
        startForeground(1, notification);

        // calls onService listener if it was started
        try {
            // The starter may pass a PendingIntent under "pending", which is sent with result code
            // 10. If the intent or the extra is null, the resulting exception is caught by the
            // catch-all below and ignored.
            PendingIntent reply = intent.getParcelableExtra("pending");
            reply.send(10);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        } catch (Exception e) { }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * starts all unique instances
     */
    private void startManagers()
    {
        locationProvider = new KKLocationProvider();
        weatherProvider = new KKWeatherProvider();
        routeManager = new KKRouteManager();

        serverApi = new KKServerApi();

        weatherProvider.firstUpdateWeather();

        photoManager= new KKPhotoManager();
        databaseHelper = new KKDatabaseHelper(context);

    }

    /**
     * Only the photo, weather and location objects drop their listeners; the static fields keep
     * their references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // detach listeners of unique instances

        photoManager.removeAllListeners();
        weatherProvider.removeAllListeners();

        locationProvider.removeAllListeners();
    }


    /**
     * Null until the first start command has run.
     */
    public static Context getAppContext() {
        return context;
    }


    //----- methods returns unique instance -----

    public static KKRouteManager getRouteManager() {
        return routeManager;
    }

    public static KKLocationProvider getLocationProvider() {
        return locationProvider;
    }

    public static KKWeatherProvider getWeatherProvider() {
        return weatherProvider;
    }

    public static KKServerApi getServerApi() {
        return serverApi;
    }

    /**
     * Returns the same KKServerApi instance as getServerApi.
     */
    public static KKServerApi emergency() {
        return serverApi;
    }

    public static void setUser(KKUser user) {ManagersService.user = user;}
    /**
     * Requires setUser to have been called with a non-null user; otherwise this throws
     * NullPointerException.
     */
    public static String getUserprofile_id() {
        return user.profile_id;
    }
    public static KKUser getCurrentUser() {
        return user;
    }

    //----- methods returns unique instance -----

    public static KKPhotoManager getPhotoManager() {
        return photoManager;
    }

    public static KKSettings getSettings() {
        return settings;
    }

    public static void setFacebookManager(KKFacebookManager f)
    {
        facebookManager = f;
    }

    public static KKFacebookManager getFacebookManager() {
        return facebookManager;
    }

    public static void setTwitterManager(KKTwitterManager t)
    {
        twitterManager = t;
    }

    public static KKTwitterManager getTwitterManager() {
        return twitterManager;
    }


    /**
     * Uses the same "settings" key that onStartCommand reads, so the next start restores what was
     * saved here.
     */
    public static void saveSettings()
    {
        KKUtils.writeObject(context,"settings",settings);
    }

    public static KKDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Bound clients get the running instance through this, although the managers can also be
     * reached statically without binding.
     */
    public class ManagersBinder extends Binder {

        // returns instance of Service for usage
        public ManagersService getService() {
            return ManagersService.this;
        }


    }
}
