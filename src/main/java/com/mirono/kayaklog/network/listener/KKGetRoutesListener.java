package com.mirono.kayaklog.network.listener;

/**
 * Callback for a route list request; failures arrive through requestError.
 */
public interface KKGetRoutesListener extends KKServerApiListener {
    /**
     * response listener notifies about successfull request
     */
    public void onGetRoutes();
}
