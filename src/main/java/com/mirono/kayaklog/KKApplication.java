/*
 * Sets up process-wide services when the app process starts, and offers static accessors that
 * forward to ManagersService so any code can reach the route, location, weather, server, photo,
 * settings, user and social managers without a context. Android runs onCreate before any activity
 * or service is created, so the log directory and translations set up there are ready for them.
 */
package com.mirono.kayaklog;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.mirono.kayaklog.data.KKLocationProvider;
import com.mirono.kayaklog.data.KKPhotoManager;
import com.mirono.kayaklog.data.KKRouteManager;
import com.mirono.kayaklog.data.KKSettings;
import com.mirono.kayaklog.data.KKUser;
import com.mirono.kayaklog.data.KKWeatherProvider;
import com.mirono.kayaklog.network.KKServerApi;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.social.facebook.KKFacebookManager;
import com.mirono.kayaklog.social.twitter.KKTwitterManager;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

public class KKApplication extends Application {
	
	/**
	 * This runs before onCreate. MultiDex.install follows super directly so that classes in
	 * secondary dex files can load on platforms without native multidex support.
	 */
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    MultiDex.install(this);
	}

	
	public static boolean ON_LOADING = true;
	public static boolean EXIT_APP = false;
	public static boolean IS_STARTED = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// Until this is set, KKUtils.appendLog returns without writing, so earlier log calls reach
		// only logcat.
		KKUtils.logDirectory = getFilesDir();

		Log.e("KKApplication", "onCreate!!!!!!!!");

		// Loads saved or bundled translations and starts a background fetch. KKText constants are
		// computed when that class is first loaded, so any loaded before this call get the
		// untranslated keys.
		LoquellaSDK.sharedInstance.setApiKey("YOUR_LOQUELLA_API_KEY", this);

		Fabric.with(this, new Crashlytics());

		new FlurryAgent.Builder()
		.withLogEnabled(true).build(this, "YOUR_FLURRY_API_KEY");
	}

	public static KKRouteManager getRouteManager() {
		return ManagersService.getRouteManager();
	}

	public static KKLocationProvider getLocationProvider() {
		return ManagersService.getLocationProvider();
	}

	public static KKWeatherProvider getWeatherProvider() {
		return ManagersService.getWeatherProvider();
	}

	public static KKServerApi getServerApi() {
		return ManagersService.getServerApi();
	}

	public static KKServerApi emergency() {
		return ManagersService.getServerApi();
	}

	public static void setUser(KKUser user) {
		ManagersService.setUser(user);
	}

	public static KKUser getCurrentUser() {
		return ManagersService.getCurrentUser();
	}

	public static KKPhotoManager getPhotoManager() {
		return ManagersService.getPhotoManager();
	}

	public static KKSettings getSettings() {
		return ManagersService.getSettings();
	}

	public static KKFacebookManager getFacebookManager() {
		return ManagersService.getFacebookManager();
	}

	public static void saveSettings() {
		ManagersService.saveSettings();
	}
	
	public static KKTwitterManager getTwitterManager() {
		return ManagersService.getTwitterManager();
	}
}
