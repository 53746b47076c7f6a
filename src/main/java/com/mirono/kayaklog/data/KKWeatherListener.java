/*
 * Callback receiving the whole forecast list after each successful refresh.
 */
package com.mirono.kayaklog.data;

import java.util.EventListener;
import java.util.Vector;

public interface KKWeatherListener extends EventListener {
    public void weatherUpdated(Vector<KKWeather> w);
}
