// Stand-in for the maps library's RoundCap.
package com.google.android.gms.maps.model;

public class RoundCap extends Cap {
}
