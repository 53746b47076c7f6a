package com.mirono.kayaklog.network;

/**
 * Receives each server answer that KKNetworkManager gets, on the main thread.
 */
public interface KKNetworkListener {

	/**
	 * Runs on the main thread, so it may touch views but must not block.
	 */
	public void onResponse(KKResponse response);

}
