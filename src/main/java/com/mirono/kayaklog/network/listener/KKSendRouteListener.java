package com.mirono.kayaklog.network.listener;

/**
 * Callback for a route upload; the int passed to onSendRoute is an id.
 */
public interface KKSendRouteListener extends KKServerApiListener {

    /**
     * response listener notifies about successful request
     */
    public void onSendRoute(int id);


}
