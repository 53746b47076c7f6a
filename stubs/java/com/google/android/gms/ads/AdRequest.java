// Stand-in for the ad service's request: plain, it carries nothing anywhere.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    public static class Builder {
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
