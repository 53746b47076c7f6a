/*
 * A started service that, once created, schedules a repeating task to read the last known GPS fix
 * and send it, with the current user profile id, to the server's emergency call. The timer is kept
 * in a static field, so a re-created service cancels the previous schedule instead of adding a
 * second one, and onDestroy stops it.
 */
package com.mirono.kayaklog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.widget.Toast;

import com.mirono.kayaklog.service.ManagersService;

import java.util.Timer;
import java.util.TimerTask;

public class KKTimer extends Service {
    private static Timer timer = new Timer();
    public double longitude;
	public double latitude;



        public void onCreate() {
            super.onCreate();
            startService();
        }

        private void startService() {
            if (timer != null) {
                timer.cancel();
            } 
            timer = new Timer();
            // A delay of 0 sends a position at once. Fixed-rate scheduling times each run from its
            // scheduled start, so a slow upload does not shift later runs.
            timer.scheduleAtFixedRate(new mainTask(), 0, 600000);
        }

        // Every 10 minutes sends the last known GPS position as an emergency location
        private class mainTask extends TimerTask
        {
            public void run()
            {
            	String userprofile_id = ManagersService.getUserprofile_id();	
            	
            	LocationManager lm;
            	Location loc = null;

            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            System.out.println("energencylm"+lm);

            // This reads a cached fix without requesting a new one, so it may be old. It is null
            // when no fix exists, and then nothing is sent.
            loc= lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            System.out.println("energencyloc"+loc);
            if(loc!=null)
            {
            longitude= loc.getLongitude();
            System.out.println("energencylong"+longitude);

            latitude = loc.getLatitude();
            System.out.println("energencylat"+latitude);

            String longs=Double.toString(longitude);
            String lats=Double.toString(latitude);

            // Latitude comes first: 59.5 and 18.25 give "59.5,18.25".
            String loc1=lats+","+longs;
            System.out.println("energency"+loc1);
            
            ManagersService.getServerApi().emergency(userprofile_id, loc1, null, null);

            
            }



            }


        }


        public void onDestroy() {
            timer.cancel();
            timer.purge();
            super.onDestroy();
        }


        @Override
        public boolean onUnbind(Intent intent) {
            Toast.makeText(this, "KKTimer.onUnbind()",
                    Toast.LENGTH_LONG).show();
            return super.onUnbind(intent);
        }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind, so the service runs only when it is started.
        return null;
    }







}
