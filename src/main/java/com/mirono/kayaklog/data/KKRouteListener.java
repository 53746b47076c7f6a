package com.mirono.kayaklog.data;

import java.util.EventListener;

/**
 * Told of each change of a route: its values after a fix, and its travel time (seconds) each
 * second from the route's timer thread.
 */
public interface KKRouteListener extends EventListener {

	/**
	 * Called for each accepted fix, on the thread that delivers fixes.
	 */
	public void routeUpdated(KKRoute route);

	/**
	 * Called on the route's Timer thread, so UI listeners must post to the main thread.
	 */
	public void routeTimeUpdated(long time);
}
