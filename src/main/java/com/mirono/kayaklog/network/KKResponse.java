/*
 * Carries a server reply back to its requester: the request type, the raw response body, the
 * request's payload object and its listener. The three-argument constructor leaves obj null.
 */
package com.mirono.kayaklog.network;

import com.mirono.kayaklog.network.listener.KKServerApiListener;

public class KKResponse {
  public KKRequestType type;
  public String data;
  public KKServerApiListener listener;
  public Object obj;

  public KKResponse(KKRequestType type, String data, KKServerApiListener listener) {
    this.type = type;
    this.data = data;
    this.listener = listener;
  }

  public KKResponse(KKRequestType type, String data, Object obj, KKServerApiListener listener) {
    this.type = type;
    this.data = data;
    this.listener = listener;
    this.obj = obj;
  }
}
