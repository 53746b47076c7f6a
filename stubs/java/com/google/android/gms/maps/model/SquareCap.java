// Stand-in for the maps library's SquareCap.
package com.google.android.gms.maps.model;

public class SquareCap extends Cap {
}
