/*
 * Single no-argument callback that implementers receive as photosUpdate.
 */
package com.mirono.kayaklog.data;

public interface KKPhotoListener {

	public void photosUpdate();
}
