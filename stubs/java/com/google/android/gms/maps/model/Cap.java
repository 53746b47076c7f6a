// Stand-in for the maps library's Cap, the shape at a line's end.
package com.google.android.gms.maps.model;

public class Cap {
}
