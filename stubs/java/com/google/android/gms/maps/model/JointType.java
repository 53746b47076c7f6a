// Stand-in for the maps library's JointType.
package com.google.android.gms.maps.model;

public class JointType {
    public static final int ROUND = 2;
}
