/*
 * Builds JSON request bodies for account, route, photo and emergency calls, wraps each in a
 * KKRequest with a type, an optional listener and sometimes an extra object, and queues it on the
 * KKNetworkManager held in nm as a fast, slow or login request. The manager reports back through
 * onResponse, which reads the top-level "code": a nonzero code clears three sync keys in shared
 * preferences and becomes a KKRequestError for the listener, while zero dispatches by request type
 * to handlers that parse "result", update KKApplication's user, route and photo managers, and
 * notify listeners. SEND_ROUTE responses also drive a multi-step upload of local routes whose
 * is_synced is 0, using the "syncRoutes", "syncDBWithRoute_Id" and "stopPressed" preferences as
 * state carried between responses. Distances leave in kilometres and speeds in km/h, and
 * parseRoute converts them back to metres and m/s.
 */
package com.mirono.kayaklog.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.data.KKDatabaseHelper;
import com.mirono.kayaklog.data.KKLocation;
import com.mirono.kayaklog.data.KKPhoto;
import com.mirono.kayaklog.data.KKRoute;
import com.mirono.kayaklog.data.KKUser;
import com.mirono.kayaklog.data.KKWeather;
import com.mirono.kayaklog.network.listener.KKGetPhotosListener;
import com.mirono.kayaklog.network.listener.KKGetRoutesListener;
import com.mirono.kayaklog.network.listener.KKLoginListener;
import com.mirono.kayaklog.network.listener.KKRegisterListener;
import com.mirono.kayaklog.network.listener.KKSendPhotoListener;
import com.mirono.kayaklog.network.listener.KKSendRouteListener;
import com.mirono.kayaklog.network.listener.KKServerApiListener;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.social.KKSocialUser;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KKServerApi implements KKNetworkListener {

	/**
	 * Sent as "version" in every body built here; onResponse also adds it to routes re-sent from
	 * the database.
	 */
	public static final String apiVersion = "1.0";
	/**
	 * Used for route timestamps and for register_date in register and social login; plain login
	 * parses register_date with the slash pattern below instead.
	 */
	private static final String dFormat = "yyyy-MM-dd HH:mm:ss";
	private static final String dFormatLogin = "yyyy/MM/dd HH:mm:ss";
	private static final String SOCIAL_SECRET_KEY = "YOUR_SOCIAL_SECRET_KEY";
	/**
	 * Metres to kilometres on the way out; parseRoute divides by it, so 12.5 km becomes 12.5 /
	 * 0.001 = 12500 m.
	 */
	private final double m2km = 0.001;
	/**
	 * m/s to km/h: 5 m/s * 3.6 = 18 km/h; parseRoute divides by it to turn 18 km/h back into 5
	 * m/s.
	 */
	private final double ms2kmh = 3.6;
	Context context;

	public static String profile_id;
	SharedPreferences settings;

	public KKServerApi() {
		super();
	}

	/**
	 * Keeps the application context, whose lifetime is the process, instead of the caller's
	 * context.
	 */
	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Built with this object as its KKNetworkListener, so every queued request's result comes back
	 * through onResponse.
	 */
	KKNetworkManager nm = new KKNetworkManager(this);

	public void saveRequest() {
		nm.saveRequests();
	}

	public void loadRequest() {
		nm.loadRequests();
	}

	/**
	 * Returns this very object, not a shared instance; each KKServerApi owns its own nm.
	 */
	public KKServerApi getInstance() {
		return this;
	}

	/**
	 * Queues REGISTER with the caller's listener, then queues a LOGIN with the same login and
	 * password but no listener. When that LOGIN succeeds, onLogin does nothing because its
	 * listener is null; if it fails, only the sync preferences are cleared.
	 */
	public void register(String username, String login, String password,
			String newsletter, String place, KKRegisterListener listener) {

		String data;
		try {
			JSONObject json = new JSONObject();
			json.put("version", apiVersion);
			json.put("username", username);
			json.put("login", login);
			json.put("password", password);
			json.put("newsletter", newsletter);
			json.put("place", place);
			data = json.toString();
			KKRequest rRegister = new KKRequest(KKRequestType.REGISTER, data,
					listener);
			nm.addFastRequest(rRegister);

			// The login body carries only version, login and password; username, newsletter and
			// place belong to registration alone.
			JSONObject json1 = new JSONObject();
			json1.put("version", apiVersion);
			json1.put("login", login);
			json1.put("password", password);
			data = json1.toString();
			KKRequest rLogin = new KKRequest(KKRequestType.LOGIN, data, null);
			nm.addLoginRequest(rLogin);

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);

			KKUtils.log("KAYAK KKServerApi register", "error : " + e.toString());
		}
	}

	/**
	 * The same body is queued twice: once as a fast request carrying the listener and once on the
	 * login queue with no listener.
	 */
	public void login(String login, String password, KKLoginListener listener) {
		String data;
		try {
			JSONObject json = new JSONObject();
			json.put("version", apiVersion);
			json.put("login", login);
			json.put("password", password);
			data = json.toString();

			KKRequest rLogin = new KKRequest(KKRequestType.LOGIN, data,
					listener);
			nm.addFastRequest(rLogin);

			// With a null listener, onLogin skips all its work, and onResponse's error branch has
			// no one to tell.
			KKRequest rLogin2 = new KKRequest(KKRequestType.LOGIN, data, null);
			nm.addLoginRequest(rLogin2);

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);

			KKUtils.log("KAYAK KKServerApi login", "error : " + e.toString());
		}
	}

	public void forgotPassword() {

	}

	/**
	 * No listener is attached, and LOGOUT has no case in onResponse's success switch, so a
	 * successful logout triggers nothing here; an error code still clears the sync preferences.
	 */
	public void logout() {
		String data;
		try {
			JSONObject json = new JSONObject();
			json.put("version", apiVersion);
			data = json.toString();

			KKRequest rLogout = new KKRequest(KKRequestType.LOGOUT, data, null);
			nm.addFastRequest(rLogout);

		} catch (JSONException e) {
			KKUtils.log("KAYAK KKServerApi logout", "error : " + e.toString());
		}
	}

	/**
	 * Make an HTTP request to authenticate the social network user
	 * 
	 * @param user
	 *            The KKSocialUser object that store information about a social
	 *            user
	 * @param listener
	 *            A KKLoginListener implemented by the caller, on successful
	 *            complete the listener onLogin() method will be called
	 */
	public void loginSocial(KKSocialUser user, KKLoginListener listener) {

		try {
			JSONObject json = new JSONObject();
			json.put("version", apiVersion);

			json.put("profile_id", user.id);
			System.out.println("energency final" + user.id);
			json.put("login", user.mail);
			json.put("username", user.name);

			// hash of the social user id followed by the secret key
			String message = user.id + SOCIAL_SECRET_KEY;
			// getHash may throw NoSuchAlgorithmException, which is reported to the listener as
			// UNKNOWN rather than JSON_ERROR.
			String mac = KKUtils.getHash(message);
			json.put("hash", mac);

			String data = json.toString();

			// The picture URL rides along as the request object; onResponse casts it back to
			// String and onLoginSocial stores it in the new user.
			KKRequest rLogin = new KKRequest(KKRequestType.LOGIN_SOCIAL, data,
					user.picUrl, listener);
			nm.addFastRequest(rLogin);

			// Unlike onLogin, onLoginSocial sets the user even when the listener is null, so this
			// login-queue copy also replaces the current user on success.
			nm.addLoginRequest(new KKRequest(KKRequestType.LOGIN_SOCIAL, data, user.picUrl, null));

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi loginSocial",
					"error : " + e.toString());
		} catch (NoSuchAlgorithmException e) {
			if (listener != null)
				listener.requestError(KKRequestError.UNKNOWN);

			KKUtils.log("KAYAK KKServerApi loginSocial",
					"error : " + e.toString());
		}
	}

	public void getRoute() {

	}

	/**
	 * Serialises an in-progress route, storing routeNumber as "state", writes the JSON locally
	 * through saveroute and queues it as SEND_ROUTE. onResponse also calls this with a fresh
	 * KKRoute and 0 to push the next unsynced route during a sync run.
	 */
	public void sendRoute(KKRoute route, int routeNumber,
			KKSendRouteListener listener) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dFormat);

			JSONObject json = new JSONObject();
			json.put("version", apiVersion);
			json.put("device_type", "android");
			json.put("route_id", route.id);
			json.put("route_name", "");
			// travelTime is sent unconverted, as a double; only distance and speeds are scaled.
			json.put("overall_time", (double) route.travelTime);
			json.put("overall_distance", route.distance * m2km);
			json.put("overall_top_speed", route.topSpeed * ms2kmh);

			// An empty locations vector yields an empty "locations" array, not a missing key.
			Vector<KKLocation> locations = route.locations;
			JSONArray sLocations = new JSONArray();
			for (KKLocation location : locations) {
				JSONObject sLocation = new JSONObject();
				sLocation.put("lat", location.latitude);
				sLocation.put("lng", location.longitude);
				sLocations.put(sLocation);
			}
			json.put("locations", sLocations);
			json.put("time", (double) route.travelTime);
			json.put("distance", route.distance * m2km);
			json.put("top_speed", route.topSpeed * ms2kmh);
			json.put("accuracy", "5");

			json.put("current_speed", route.currentSpeed * ms2kmh);
			json.put("state", routeNumber);
			json.put("departure_time", sdf.format(route.departureTime));
			json.put("pause_time", sdf.format(route.departureTime));
			json.put("last_update_time", sdf.format(route.arrivalTime));

			// Without weather, zeros and the name "SW" are sent so every weather key is always
			// present; the weather timestamp is the arrival time in both branches.
			KKWeather weather = route.weather;
			if (weather != null) {
				json.put("weather_last_update_time", sdf
						.format(route.arrivalTime));
				json.put("weather_picture_type", weather.forecastIcon);
				json.put("wind_direction_name", weather.windDirectionName);
				json.put("wind_direction", weather.windDirection);
				json.put("wind_speed", weather.windSpeed);
				json.put("temperature", weather.temperature);
				json.put("feels_temperature", weather.temperatureFeels);
			} else {
				json.put("weather_last_update_time", sdf
						.format(route.arrivalTime));
				json.put("weather_picture_type", 0);
				json.put("wind_direction_name", "SW");
				json.put("wind_direction", 0);
				json.put("wind_speed", 0);
				json.put("temperature", 0);
				json.put("feels_temperature", 0);
			}

			String data = json.toString();

			// The body is saved through saveroute before the request is queued; a JSONException
			// above skips both the save and the queueing.
			Context con = ManagersService.getAppContext();
			KKDatabaseHelper db = new KKDatabaseHelper(con);
			db.saveroute(json);

			KKRequest rSendRoute = new KKRequest(KKRequestType.SEND_ROUTE,
					data, listener);
			KKUtils.log("KAYAK KKServerApi sendRoute", "route.name = "
					+ route.name);
			KKUtils.log("KAYAK KKServerApi sendRoute", "route.id = "
					+ String.valueOf(route.id));
			nm.addFastRequest(rSendRoute);

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi sendRoute",
					"error : " + e.toString());
		}

	}

	/*
	 * Send a JSON route to the Kayaklog server so it can be saved
	 * 
	 * @param routeJson: JSONObject send to the server
	 * 
	 * @param listener: KKSendRouteListener
	 */

	public void sendJsonRoute(JSONObject routeJson,
			KKSendRouteListener listener) {

		// The JSON is sent as given; nothing adds "version" or converts units here, so callers
		// must already hold a complete body, as onResponse's sync step prepares.
		String data = routeJson.toString();

		KKRequest rSendRoute = new KKRequest(KKRequestType.SEND_ROUTE, data,
				listener);
		// getString throws when route_name or route_id is absent; the catch only prints the trace,
		// so the request is still queued below.
		try {
			KKUtils.log("KAYAK KKServerApi sendRoute", "route.name = "
					+ routeJson.getString("route_name"));

			KKUtils.log("KAYAK KKServerApi sendRoute", "route.id = "
					+ routeJson.getString("route_id"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		nm.addFastRequest(rSendRoute);
	}

	/**
	 * route.id travels as the request object. DELETE_ROUTE has no success case in onResponse, so
	 * the listener only ever hears about errors.
	 */
	public void deleteRoute(KKRoute route, KKServerApiListener listener) {
		try {
			JSONObject json = new JSONObject();
			json.put("version", apiVersion);
			json.put("route_id", route.id);

			String data = json.toString();

			KKRequest rSendRoute = new KKRequest(KKRequestType.DELETE_ROUTE,
					data, route.id, listener);
			nm.addFastRequest(rSendRoute);

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi deleteRoute",
					"error : " + e.toString());
		}
	}

	/**
	 * Differs from sendRoute: it sends the real route name, empty accuracy and pause_time, and no
	 * state, device type or current speed. The body is passed twice so onSendRouteCompleted can
	 * rebuild the route from the raw text when no listener is given.
	 */
	public void sendCompletedRoute(KKRoute route, KKSendRouteListener listener) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dFormat);
			JSONObject json = new JSONObject();
			json.put("version", apiVersion);
			json.put("route_id", route.id);
			json.put("route_name", route.name);
			json.put("overall_time", (double) route.travelTime);
			json.put("overall_distance", route.distance * m2km);
			json.put("overall_top_speed", route.topSpeed * ms2kmh);

			Vector<KKLocation> locations = route.locations;
			JSONArray sLocations = new JSONArray();
			for (KKLocation location : locations) {
				JSONObject sLocation = new JSONObject();
				sLocation.put("lat", location.latitude);
				sLocation.put("lng", location.longitude);
				sLocations.put(sLocation);
			}
			json.put("locations", sLocations);
			json.put("time", (double) route.travelTime);
			json.put("distance", route.distance * m2km);
			json.put("top_speed", route.topSpeed * ms2kmh);
			json.put("accuracy", "");
			json.put("departure_time", sdf.format(route.departureTime));
			json.put("pause_time", "");
			json.put("last_update_time", sdf.format(route.arrivalTime));

			KKWeather weather = route.weather;
			if (weather != null) {
				json.put("weather_last_update_time", sdf
						.format(route.arrivalTime));
				json.put("weather_picture_type", weather.forecastIcon);
				json.put("wind_direction_name", weather.windDirectionName);
				json.put("wind_direction", weather.windDirection);
				json.put("wind_speed", weather.windSpeed);
				json.put("temperature", weather.temperature);
				json.put("feels_temperature", weather.temperatureFeels);
			} else {
				json.put("weather_last_update_time", sdf
						.format(route.arrivalTime));
				json.put("weather_picture_type", 0);
				json.put("wind_direction_name", "");
				json.put("wind_direction", 0);
				json.put("wind_speed", 0);
				json.put("temperature", 0);
				json.put("feels_temperature", 0);
			}

			String data = json.toString();

			KKUtils.log("KAYAK KKServerApi sendCompletedRoute", "route.name = "
					+ route.name);
			KKUtils.log("KAYAK KKServerApi sendCompletedRoute", "route.id = "
					+ String.valueOf(route.id));

			// The second data argument is the request object that onResponse casts to String for
			// onSendRouteCompleted.
			KKRequest rSendRoute = new KKRequest(
					KKRequestType.SEND_COMPLETED_ROUTE, data, data, listener);
			nm.addFastRequest(rSendRoute);

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi sendCompletedRoute", "error : "
					+ e.toString());
		}

		// DATABASE CALLS
		Context con = ManagersService.getAppContext();
		// Outside the try, so lastsyncdatetime runs even when building the JSON failed and nothing
		// was queued.
		KKDatabaseHelper db = new KKDatabaseHelper(con);
		db.lastsyncdatetime();

	}

	/**
	 * On success the "result" array replaces the route manager's whole list, even when it is
	 * empty.
	 */
	public void getRoutesList(KKGetRoutesListener listener) {
		try {
			JSONObject json = new JSONObject();
			json.put("version", apiVersion);
			String data = json.toString();

			KKRequest rGetRouteList = new KKRequest(
					KKRequestType.GET_ROUTES_LIST, data, listener);
			nm.addFastRequest(rGetRouteList);

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi getRoutesList",
					"error : " + e.toString());
		}
	}

	/**
	 * Photos go on the slow queue with the KKPhoto as request object, so onSendPhoto gets it back
	 * along with the server's id and URLs.
	 */
	public void sendPhoto(KKPhoto photo, KKSendPhotoListener listener) {
		try {
			JSONObject json = new JSONObject();
			json.put("version", apiVersion);

			// A lat, lng or routeId of exactly 0 is sent as an empty string instead of a number;
			// each of the three fields is checked on its own.
			if (photo.lat != 0) {
				json.put("lat", photo.lat);
			} else {
				json.put("lat", "");
			}

			if (photo.lng != 0) {
				json.put("lng", photo.lng);
			} else {
				json.put("lng", "");
			}

			if (photo.routeId != 0) {
				json.put("route_id", photo.routeId);
			} else {
				json.put("route_id", "");
			}

			String data = json.toString();

			KKRequest rSendPhoto = new KKRequest(KKRequestType.SEND_PHOTO,
					data, photo, listener);
			nm.addSlowRequest(rSendPhoto);

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi sendPhoto", "error : "
					+ e.toString());
		}

	}

	// Submit emergency position to server

	public void emergency(String dID, String pos,
			KKServerApiListener serverlis, KKResponse response) {

		String emgDate = null;

		try {

			// No time zone is set, so the timestamp is device local time, 14 digits from year down
			// to seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			Date netDate = Calendar.getInstance().getTime();
			emgDate = sdf.format(netDate);

			JSONObject json = new JSONObject();
			json.put("version", apiVersion);
			json.put("user_id", dID);
			json.put("gps_coordinate", pos);
			json.put("user_datetime", emgDate);
			System.out.println("energency final" + emgDate);
			String data = json.toString();

			// EMERGENCY_POS has no success case in onResponse; only error codes reach serverlis.
			KKRequest emgRequest = new KKRequest(
					KKRequestType.EMERGENCY_POS, data, serverlis);
			nm.addSlowRequest(emgRequest);

		} catch (JSONException e) {
			if (serverlis != null)
				serverlis.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi sendPhoto", "error : "
					+ e.toString());
		}
		Log.w("energency final", pos);
		System.out.println("energency final" + pos);
		System.out.println("energency final" + dID);

	}

	/**
	 * The server nests the list as result.photos, which onResponse unwraps before onGetPhotosList.
	 */
	public void getPhotosList(KKServerApiListener listener) {
		try {
			JSONObject json = new JSONObject();
			json.put("version", apiVersion);
			String data = json.toString();

			KKRequest rGetPhotosList = new KKRequest(
					KKRequestType.GET_PHOTOS_LIST, data, listener);
			nm.addFastRequest(rGetPhotosList);

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi getPhotosList",
					"error : " + e.toString());
		}
	}

	public void deletePhoto(KKPhoto photo, KKServerApiListener listener) {
		try {
			// With an id of 0 nothing is queued and the listener is never called.
			if (photo.id != 0) {
				JSONObject json = new JSONObject();
				json.put("version", apiVersion);
				json.put("photo_id", photo.id);
				String data = json.toString();

				KKRequest rDeletePhoto = new KKRequest(
						KKRequestType.DELETE_PHOTO, data, listener);
				nm.addSlowRequest(rDeletePhoto);
			}

		} catch (JSONException e) {
			if (listener != null)
				listener.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi deletePhoto", "error : "
					+ e.toString());
		}

	}

	@Override
	public void onResponse(KKResponse kkresponse) {
		try {

			KKUtils.log("KAYAK KKServerApi onResponse", "response.type = "
					+ kkresponse.type);
			KKUtils.log("KAYAK KKServerApi onResponse", "response.data = "
					+ kkresponse.data);

			JSONObject json = new JSONObject(kkresponse.data);
			int code = json.getInt("code");
			// Any failed request, of any type, ends a pending route sync by removing the three
			// sync keys before the error is reported.
			if (code != 0) {
				Context con = ManagersService.getAppContext();
				SharedPreferences sharedPreferences = con
						.getSharedPreferences("com.mirono.kayaklog",
								Context.MODE_PRIVATE);

				sharedPreferences.edit().remove("stopPressed").commit();
				sharedPreferences.edit().remove("syncRoutes").commit();
				sharedPreferences.edit().remove("syncDBWithRoute_Id").commit();

				KKRequestError error;
				// Server codes 1 to 9 map to named errors, for example 4 gives
				// WRONG_LOGIN_OR_PASSWORD and 9 gives FREE_TRACKS_LIMIT; any other nonzero code,
				// including negatives, gives UNKNOWN.
				switch (code) {
				case 4:
					error = KKRequestError.WRONG_LOGIN_OR_PASSWORD;
					break;
				case 6:
					error = KKRequestError.INCORRECT_INPUT_DATA;
					break;
				case 3:
					error = KKRequestError.SUCH_USER_IS_ALREADY_EXISTS;
					break;
				case 2:
					error = KKRequestError.ROUTE_DOES_NOT_EXISTS;
					break;
				case 5:
					error = KKRequestError.ERROR_IN_SENDING_MAIL;
					break;
				case 1:
					error = KKRequestError.INVALID_CREDENTIALS;
					break;
				case 7:
					error = KKRequestError.USER_IS_AUTHENTICATED;
					break;
				case 8:
					error = KKRequestError.INCORRECT_KEY;
					break;
				case 9:
					error = KKRequestError.FREE_TRACKS_LIMIT;
					break;

				default:
					error = KKRequestError.UNKNOWN;
					break;
				}
				if (kkresponse.listener != null)
					kkresponse.listener.requestError(error);
			} else {
				// LOGOUT, DELETE_ROUTE, DELETE_PHOTO and EMERGENCY_POS have no case, so their
				// successes end here silently.
				switch (kkresponse.type) {
				case REGISTER:
					// profile_type is read from the top level of the response, beside "result",
					// not inside it.
					onRegister(json.getJSONObject("result"), json
							.getString("profile_type"),
							(KKRegisterListener) kkresponse.listener);
					break;
				case LOGIN:
					onLogin(json.getJSONObject("result"), json
							.getString("profile_type"),
							(KKLoginListener) kkresponse.listener);
					break;
				case LOGIN_SOCIAL:
					onLoginSocial(json.getJSONObject("result"), json
							.getString("profile_type"),
							(String) kkresponse.obj,
							(KKLoginListener) kkresponse.listener);
					break;
				case SEND_ROUTE:
					// receiving confirmation of send route completed
					Context con = ManagersService.getAppContext();
					SharedPreferences sharedPreferences = con
							.getSharedPreferences("com.mirono.kayaklog",
									Context.MODE_PRIVATE);
					KKDatabaseHelper db = new KKDatabaseHelper(ManagersService
							.getAppContext());
					// Three paths follow. "needsToSync" with a stored id means that route was just
					// confirmed; "needsToSync" without one means a new upload must start;
					// otherwise this is an ordinary send that may only need marking synced.
					if (sharedPreferences.getString("syncRoutes", "noNeedToSync")
							.compareTo("needsToSync") == 0) {
						db.getWritableDatabase();
						String routeIdGiven = sharedPreferences.getString(
								"syncDBWithRoute_Id", "noRouteId");
						if (routeIdGiven.compareTo("noRouteId") != 0) {
							// The stored id is the server id written by the rename step further
							// down, so this marks the route just confirmed as synced.
							db.syncRoute(Integer.valueOf(routeIdGiven), true);
							sharedPreferences.edit().remove("syncRoutes")
									.commit();
							sharedPreferences.edit()
									.remove("syncDBWithRoute_Id").commit();

							boolean isThereMoreRoute = false;

							SQLiteDatabase writableDB = db
									.getWritableDatabase();
							String sUpdateAgain = "select * from routes where is_synced = 0";
							Cursor newCursor = writableDB
									.rawQuery(sUpdateAgain, null);
							// moveToFirst on an empty result leaves the cursor after the last row,
							// so isAfterLast is true exactly when no unsynced route remains.
							newCursor.moveToFirst();

							if (!newCursor.isAfterLast()) {
								isThereMoreRoute = true;
							}
							newCursor.close();

							if (isThereMoreRoute) {
								sharedPreferences.edit()
										.putString("syncRoutes",
												"needsToSync").commit();

								// Trace: flag set, no stored id, so this send's reply takes the
								// else branch below, which picks the next unsynced route. The loop
								// repeats until the query finds no rows.
								KKRoute route = new KKRoute();
								// The database is closed before sendRoute, which opens its own
								// helper to save the new body.
								writableDB.close();
								ManagersService.getServerApi().sendRoute(route,
										0,
										ManagersService.getRouteManager());
							}

						} else {
							boolean sendMoreRoutes = true;

							SQLiteDatabase myDB2 = db.getWritableDatabase();
							String sUpdateStatus = "select * from routes where is_synced = 0";
							Cursor cursor = myDB2.rawQuery(sUpdateStatus, null);

							cursor.moveToFirst();
							boolean routeLeft = !cursor.isAfterLast();
							cursor.close();

							// an unsynced route is left: move it to the
							// server-given route_id and send it
							if (routeLeft) {

								// Takes a route from the helper as JSON; its route_id is the local
								// one that is about to be replaced.
								JSONObject jRoute1 = db.getroute();

								JSONObject resultJson = json.getJSONObject(
										"result");
								int route_id = resultJson.getInt("route_id");
								SQLiteDatabase db2 = db.getWritableDatabase();

								System.out.println("Route_id:" + route_id
										+ "\nRoute_id(fromDB):"
										+ jRoute1.getString("route_id"));
								// Moves the local route onto the server's id in both tables: if
								// local id 3 comes back as 57, rows with route_id 3 in routes and
								// locations become 57. Storing "57" as syncDBWithRoute_Id makes
								// the next SEND_ROUTE reply take the first branch and mark 57
								// synced.
								ContentValues values = new ContentValues();
								values.put("route_id", route_id);
								db2.update("routes", values, "route_id = ?",
										new String[] { jRoute1
												.getString("route_id") });
								db2.update("locations", values, "route_id = ?",
										new String[] { jRoute1
												.getString("route_id") });

								sharedPreferences
										.edit()
										.putString("syncDBWithRoute_Id",
												String.valueOf(route_id))
										.commit();

								// Replaces the string id from the database with the server's
								// integer before the body is re-sent.
								jRoute1.remove("route_id");
								jRoute1.put("route_id", route_id);
								jRoute1.put("version", apiVersion);

								db2.close();
								// The route manager is given this JSON as its current route before
								// sendJsonRoute uses it as the listener.
								ManagersService.getRouteManager()
										.setCurrentRoute(jRoute1);

								sendJsonRoute(jRoute1,
										ManagersService.getRouteManager());
								SharedPreferences.Editor editor = sharedPreferences
										.edit();
								editor.putString("syncDBWithRoute_Id",
										String.valueOf(route_id));
								editor.commit();
								// Skips the finishing block below, so the sync flag stays set
								// while this route is in flight.
								sendMoreRoutes = false;
							}

							// Nothing unsynced remains: the run ends by dropping the flag, and the
							// returned route is marked synced only if stop was pressed.
							if (sendMoreRoutes) {
								sharedPreferences.edit().remove("syncRoutes")
										.commit();

								JSONObject resultJson = json.getJSONObject(
										"result");
								int route_id = resultJson.getInt("route_id");

								if ((sharedPreferences
										.getString("stopPressed", "notPressed"))
										.compareTo("wasPressed") == 0) {
									db.syncRoute(route_id, true);

									sharedPreferences.edit()
											.remove("stopPressed").commit();
								}
							}

						}
					} else {
						// Ordinary send outside a sync run: the route is marked synced only once
						// the user has pressed stop, and that mark is then cleared.
						JSONObject resultJson = json.getJSONObject("result");
						int route_id = resultJson.getInt("route_id");

						if ((sharedPreferences.getString("stopPressed",
								"notPressed")).compareTo("wasPressed") == 0) {
							db.syncRoute(route_id, true);

							sharedPreferences.edit().remove("stopPressed")
									.commit();
						}
					}

					// Runs for every successful SEND_ROUTE after the bookkeeping above, so the
					// listener always receives the server's route_id.
					onSendRoute(json.getJSONObject("result"),
							(KKSendRouteListener) kkresponse.listener);

					break;

				case SEND_COMPLETED_ROUTE:
					// The request object here is the raw body string that sendCompletedRoute
					// stored.
					onSendRouteCompleted(json.getJSONObject("result"),
							(String) kkresponse.obj,
							(KKSendRouteListener) kkresponse.listener);
					break;
				case GET_ROUTES_LIST:
					onGetRoutesList(json.getJSONArray("result"),
							(KKGetRoutesListener) kkresponse.listener);
					break;
				case SEND_PHOTO:
					onSendPhoto(json.getJSONObject("result"),
							(KKPhoto) kkresponse.obj,
							(KKSendPhotoListener) kkresponse.listener);
					break;
				case GET_PHOTOS_LIST:
					onGetPhotosList(json.getJSONObject("result").getJSONArray(
							"photos"), (KKGetPhotosListener) kkresponse.listener);
					break;
				}
			}

		} catch (JSONException e) {
			if (kkresponse.listener != null)
				kkresponse.listener
						.requestError(KKRequestError.JSON_ERROR);
			KKUtils.log("KAYAK KKServerApi onResponse",
					"error : " + e.toString());
		}
	}

	/**
	 * Does nothing at all when listener is null, so login-queue copies never set the user.
	 * Otherwise it builds the user, then calls onLogin either directly or from a download thread
	 * once the profile picture is saved.
	 */
	public void onLogin(JSONObject result, String type, KKLoginListener listener)
			throws JSONException {

		if (listener != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(dFormatLogin);
			// register_date uses slashes here and is read as UTC; an unparsable value makes
			// registerDate 0 rather than failing the login.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String login = result.getString("login");
			String username = result.getString("username");
			final String pictureUrl = result.getString("profile_picture_url");
			String register_date = result.getString("register_date");
			long registerDate;
			try {
				registerDate = sdf.parse(register_date).getTime();
			} catch (ParseException e) {
				KKUtils
						.log("KAYAK KKServerApi onLogin", "error : " + e.toString());
				registerDate = 0;
			}
			String version = result.getString("version");
			String profileId = result.getString("profile_id");
			System.out.println("energency final "+profileId);

			// The picture path starts null; the download thread fills it in once the file is
			// written.
			KKUser user = new KKUser(login, username, null, registerDate,
					version, type, profileId);

			final KKLoginListener listenerFinal = listener;

			KKApplication.setUser(user);

			// The thread saves the picture to the app's files directory as "profile_pic", sets
			// picturePath to null if the download fails, then calls onLogin from that background
			// thread.
			Thread downloadPic = new Thread(new Runnable() {
				public void run() {
					String picturePath = ManagersService.getAppContext()
							.getFilesDir().toString();
					picturePath += "/profile_pic";
					try {
						nm.getBitmapFromURL(pictureUrl, picturePath);
					} catch (Exception e) {
						KKUtils.log("KAYAK getBitmapFromURL", "error : " + e.toString());

						picturePath = null;// error indicated with null path
					}

					ManagersService.getCurrentUser().picturePath = picturePath;

					listenerFinal.onLogin();
				}
			});

			// An empty URL skips the download, and the listener runs at once on the thread that
			// delivered the response.
			if (pictureUrl.compareTo("") != 0) {
				downloadPic.start();
			} else {
				listenerFinal.onLogin();
			}

		}

	}

	/**
	 * Parses register_date with the dash pattern in UTC, falling back to 0, sets a user with no
	 * profile id, and empties both the route and photo lists before the listener runs.
	 */
	private void onRegister(JSONObject result, String type,
			KKRegisterListener listener) throws JSONException {
		SimpleDateFormat sdf = new SimpleDateFormat(dFormat);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String login = result.getString("login");
		String username = result.getString("username");

		long registerDate;
		try {
			registerDate = sdf.parse(result.getString("register_date"))
					.getTime();
		} catch (ParseException e) {
			KKUtils.log("KAYAK KKServerApi onRegister", "error : " + e.toString());
			registerDate = 0;
		}
		String version = result.getString("version");

		KKUser user = new KKUser(login, username, null, registerDate, version,
				type, null);

		KKApplication.setUser(user);

		KKApplication.getRouteManager().setRoutes(new Vector<KKRoute>());
		KKApplication.getPhotoManager().setPhotos(new Vector<KKPhoto>());

		if (listener != null)
			listener.onRegister();
	}

	/**
	 * Function to call when a user has successfully authenticated on the server
	 * using it's social network credentials
	 * 
	 * @param result
	 *            JSONObject containing server response
	 * @param type
	 *            The type of authentication
	 * @param picUrl
	 *            The picture url stored with the user
	 * @param listener
	 *            The KKLoginListener that will be called once the user is set
	 * @throws JSONException
	 */
	private void onLoginSocial(JSONObject result, String type, String picUrl,
			KKLoginListener listener) throws JSONException {
		SimpleDateFormat sdf = new SimpleDateFormat(dFormat);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String login = result.getString("login");
		String username = result.getString("username");
		String register_date = result.getString("register_date");

		long registerDate;
		try {
			registerDate = sdf.parse(register_date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			registerDate = 0;
		}
		String version = result.getString("version");

		KKUser user = new KKUser(login, username, picUrl, registerDate,
				version, type, null);

		KKApplication.setUser(user);
		if (listener != null)
			listener.onLogin();
	}

	/**
	 * A missing route_id throws JSONException, which onResponse turns into JSON_ERROR for the
	 * listener.
	 */
	private void onSendRoute(JSONObject result, KKSendRouteListener listener)
			throws JSONException {
		int id = result.getInt("route_id");
		if (listener != null)
			listener.onSendRoute(id);

	}

	/**
	 * With a listener, only the id is passed on; optInt gives 0 when route_id is missing. Without
	 * one, the raw body is parsed back into a route numbered 0, given the server id and added to
	 * the route manager; any failure only prints a trace.
	 */
	private void onSendRouteCompleted(JSONObject result, String rawJSONRoute,
			KKSendRouteListener listener) {
		if (listener != null)
			listener.onSendRoute(result.optInt("route_id"));
		else if (rawJSONRoute != null)
			try {
				JSONObject jRoute = new JSONObject(rawJSONRoute);
				KKRoute route = parseRoute(jRoute, 0);

				route.id = result.getInt("route_id");

				KKApplication.getRouteManager().addRoute(route);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
	}

	/**
	 * Entries that fail to parse are logged and skipped. Each route is numbered by its array
	 * position plus one, so the third entry gets 3 even if an earlier one was skipped.
	 */
	private void onGetRoutesList(JSONArray array, KKGetRoutesListener listener) {
		Vector<KKRoute> routes = new Vector<KKRoute>();

		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jRoute = array.getJSONObject(i);
				KKRoute route = parseRoute(jRoute, i + 1);
				KKUtils.log("KAYAK KKServerApi onGetRoutesList", " jRoute = "
						+ jRoute.toString());
				routes.add(route);

			} catch (JSONException e) {
				KKUtils.log("KAYAK KKServerApi onGetRoutesList", "error : "
						+ e.toString());
			} catch (ParseException e) {
				KKUtils.log("KAYAK KKServerApi onGetRoutesList", "error : "
						+ e.toString());
			}
		}

		KKApplication.getRouteManager().setRoutes(routes);

		if (listener != null)
			listener.onGetRoutes();
	}

	/**
	 * Reverses the outgoing conversions: "distance" in km becomes metres and "top_speed" in km/h
	 * becomes m/s. Times are parsed with dFormat in the default time zone, and a missing key or
	 * bad date throws to the caller.
	 */
	private KKRoute parseRoute(JSONObject jRoute, int currentRoutes)
			throws JSONException, ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(dFormat);

		KKRoute route = new KKRoute(currentRoutes);
		route.id = jRoute.getInt("route_id");
		route.name = jRoute.getString("route_name");

		KKUtils.log("KAYAK KKServerApi parseRoute", "route.name = "
				+ route.name);
		KKUtils.log("KAYAK KKServerApi parseRoute", "route.id = "
				+ String.valueOf(route.id));

		// Starts with room for 100 points and grows by 10 at a time.
		Vector<KKLocation> locations = new Vector<KKLocation>(100, 10);
		JSONArray jLocations = jRoute.getJSONArray("locations");
		for (int j = 0; j < jLocations.length(); j++) {
			JSONObject jLocation = jLocations.getJSONObject(j);
			double lat = jLocation.getDouble("lat");
			double lng = jLocation.getDouble("lng");
			locations.add(new KKLocation(lat, lng));
		}
		route.locations = locations;

		route.departureTime = sdf
				.parse(jRoute.getString("departure_time"))
				.getTime();
		route.arrivalTime = sdf.parse(
				jRoute.getString("last_update_time")).getTime();
		double duration = jRoute.getDouble("time");
		route.travelTime = (long) duration;
		route.distance = jRoute.getDouble("distance") / m2km;

		route.topSpeed = (float) (jRoute.getDouble("top_speed") / ms2kmh);
		// Average speed is metres divided by the "time" value: 2.0 km over 1000 gives 2000 / 1000
		// = 2.0. A time of 0 sets it to 0 and avoids division by zero.
		if (route.travelTime == 0)
			route.averageSpeed = 0;
		else
			route.averageSpeed = (float) (route.distance / duration);
		route.currentSpeed = 0;
		route.accuracy = 0;

		int photoType = jRoute.getInt("weather_picture_type");
		double temperature = jRoute.getDouble("temperature");
		String windDirectionName = jRoute.getString("wind_direction_name");
		double windDirection = jRoute.getDouble("wind_direction");
		double windSpeed = jRoute.getDouble("wind_speed");

		// The first weather argument is null; only icon type, temperature and wind values come
		// from the response.
		route.weather = new KKWeather(null, photoType, temperature,
				windDirectionName, windDirection, windSpeed);

		return route;
	}

	/**
	 * Missing keys throw JSONException to onResponse. Without a listener, the photo manager
	 * records the photo with the server's id and URLs itself.
	 */
	private void onSendPhoto(JSONObject result, KKPhoto photo,
			KKSendPhotoListener listener) throws JSONException {
		int photoId = result.getInt("photo_id");
		String url = result.getString("url");
		String urlThumbnail = result.getString("url_thumbnail");

		if (listener != null)
			listener.onSendPhoto(photo, photoId, url, urlThumbnail);
		else
			KKApplication.getPhotoManager().addPhoto(photo, photoId, url,
					urlThumbnail);

	}

	/**
	 * Broken entries are skipped. Local paths come from url2path, with false for the full image
	 * and true for the thumbnail, and the photo manager's list is replaced even when empty.
	 */
	private void onGetPhotosList(JSONArray array, KKGetPhotosListener listener) {
		Vector<KKPhoto> photos = new Vector<KKPhoto>();

		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jPhoto = array.getJSONObject(i);
				int photoId = jPhoto.getInt("photo_id");
				double lat = jPhoto.getDouble("lat");
				double lng = jPhoto.getDouble("lng");
				int routeId = jPhoto.getInt("route_id");
				String url = jPhoto.getString("url");
				String urlThumbnail = jPhoto.getString("url_thumbnail");
				String path = KKApplication.getPhotoManager().url2path(url,
						false);
				String pathThumbnail = KKApplication.getPhotoManager()
						.url2path(urlThumbnail, true);

				KKPhoto photo = new KKPhoto(photoId, lat, lng, routeId, url,
						urlThumbnail, path, pathThumbnail);

				photos.add(photo);

			} catch (JSONException e) {
				KKUtils.log("KAYAK KKServerApi onGetPhotosList", "error : "
						+ e.toString());
			}
		}

		KKApplication.getPhotoManager().setPhotos(photos);

		if (listener != null)
			listener.onGetPhotos();
	}

}
