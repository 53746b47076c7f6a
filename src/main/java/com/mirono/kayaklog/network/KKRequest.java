/*
 * Serializable description of one server call: its type, JSON body, optional payload object and
 * listener, plus an endpoint URL and importance flag derived from the type and a retry budget.
 * KKNetworkManager sends it, calls retryRequest after each failure and persists it to disk only
 * when isImportant() is true.
 */
package com.mirono.kayaklog.network;

import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.network.listener.KKServerApiListener;

import java.io.Serializable;

public class KKRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public String url;

	public KKRequestType type;
	public String data;
	public KKServerApiListener listener;
	public Object obj;
	private boolean important;
	private int retryCount;

	public KKRequest(KKRequestType type, String data, KKServerApiListener listener) {
		this.type = type;
		this.data = data;
		this.listener = listener;
		// important is reset before setUrl runs, because setUrl sets it to true for DELETE_ROUTE,
		// SEND_COMPLETED_ROUTE, SEND_PHOTO and DELETE_PHOTO.
		important = false;
		setUrl();
		// Retry budget of 11: retryRequest returns true on its first 11 calls (count 11 down to 1)
		// and false on the 12th, so a request can fail 12 times before it is given up.
		retryCount = 11;
	}

	public KKRequest(KKRequestType type, String data, Object obj, KKServerApiListener listener) {
		this.type = type;
		this.data = data;
		this.obj = obj;
		this.listener = listener;
		important = false;
		setUrl();
		retryCount = 11;
	}

	public boolean retryRequest() {
		KKUtils.log("KAYAK KKRequest retryRequest", "retryCount = " + String.valueOf(retryCount));

		if (retryCount == 0)
			return false;

		retryCount--;

		return true;
	}

	public boolean isImportant() {
		return important;
	}

	/**
	 * Picks the endpoint from type; a type with no case here leaves url unset.
	 */
	private void setUrl() {

		switch (type) {
			case REGISTER: {
				url = "https://api.app-server.example/register";
				break;
			}

			case LOGIN: {
				url = "https://api.app-server.example/login";
				break;
			}

			case LOGOUT: {
				url = "https://api.app-server.example/logout";
				break;
			}

			case FORGOT_PASSWORD: {
				url = "https://api.app-server.example/forgot_password";
				break;
			}

			case LOGIN_SOCIAL: {
				url = "https://api.app-server.example/login_social";
				break;
			}

			case SEND_ROUTE: {
				url = "https://api.app-server.example/send_route";
				break;
			}

			case GET_ROUTE: {
				url = "https://api.app-server.example/get_route";
				break;
			}

			case DELETE_ROUTE: {
				url = "https://api.app-server.example/delete_route";
				important = true;
				break;
			}

			case SEND_COMPLETED_ROUTE: {
				url = "https://api.app-server.example/send_completed_route";
				important = true;
				break;
			}

			case GET_ROUTES_LIST: {
				url = "https://api.app-server.example/get_routes_list";
				break;
			}

			case SEND_PHOTO: {
				url = "https://api.app-server.example/send_photo";
				important = true;
				break;
			}

			case GET_PHOTOS_LIST: {
				url = "https://api.app-server.example/get_photos";
				break;
			}

			case DELETE_PHOTO: {
				url = "https://api.app-server.example/delete_photo";
				important = true;
				break;
			}

			case EMERGENCY_POS: {
				url = "https://api.app-server.example/emergency_pos";
				break;
			}
		}
		// The endpoint is passed through KKUtils.server and its result replaces url.
		url = KKUtils.server(url);
	}
}
