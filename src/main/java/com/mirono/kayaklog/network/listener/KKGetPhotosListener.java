package com.mirono.kayaklog.network.listener;

/**
 * Callback for a photo list request; failures arrive through requestError.
 */
public interface KKGetPhotosListener extends KKServerApiListener {
    /**
     * response listener notifies about successfull request
     */
    public void onGetPhotos();
}
