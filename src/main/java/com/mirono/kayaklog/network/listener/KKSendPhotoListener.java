package com.mirono.kayaklog.network.listener;

import com.mirono.kayaklog.data.KKPhoto;

/**
 * Callback for a photo upload; gets the photo with its id, file name and profile id.
 */
public interface KKSendPhotoListener extends KKServerApiListener {
    /**
     * response listener notifies about successfull request
     */
    public void onSendPhoto(KKPhoto photo, int id, String fileName, String profileId);
}
