package com.mirono.kayaklog.network.listener;

/**
 * Callback for a registration request; failures arrive through requestError.
 */
public interface KKRegisterListener extends KKServerApiListener {

    /**
     * response listener notifies about successfull request
     */
    public void onRegister();

}
