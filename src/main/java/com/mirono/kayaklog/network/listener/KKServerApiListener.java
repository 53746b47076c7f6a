package com.mirono.kayaklog.network.listener;

import com.mirono.kayaklog.network.KKRequestError;

/**
 * Base of every server request listener; each one gets requestError on failure.
 */
public interface KKServerApiListener {

    /**
     * response listener notifies about error request
     *
     */
    public void requestError(KKRequestError requestError);

}
