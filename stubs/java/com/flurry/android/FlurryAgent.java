// Stand-in for the Flurry analytics agent: plain, it only logs the event names.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static boolean logEnabled;

    public static void logEvent(String eventId) {
        if (logEnabled)
            Log.d("FlurryAgent", eventId);
    }

    public static class Builder {
        private boolean log;

        public Builder withLogEnabled(boolean log) {
            this.log = log;
            return this;
        }

        public void build(Context context, String apiKey) {
            logEnabled = log;
        }
    }
}
