package com.mirono.kayaklog.network.listener;

/**
 * Callback for a login request; failures arrive through requestError.
 */
public interface KKLoginListener extends KKServerApiListener {
    /**
     * response listener notifies about successfull request
     */
    public void onLogin();
}
