/*
 * Holds one custom permission name as a string constant.
 */
package com.mirono.kayaklog;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.mirono.kayaklog.permission.MAPS_RECEIVE";
  }
}
