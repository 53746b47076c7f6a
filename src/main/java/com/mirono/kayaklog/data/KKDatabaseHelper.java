/*
 * Stores kayak routes, their location points, photo positions and sync timestamps in a local
 * SQLite database, and converts routes between JSON objects and table rows. The constructor
 * creates the four tables if they are missing, because onCreate is empty. Most methods open their
 * own handle and close it before returning, while getroutes leaves the database open for its
 * cursor. A route enters through saveroute, getroute turns the first unsynced route and its points
 * into JSON, and syncRoute then sets its is_synced flag.
 */
package com.mirono.kayaklog.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KKDatabaseHelper extends SQLiteOpenHelper {
	static final String dbName = "kayaklog.sqlite";
	static final String routesTableName = "routes";
	static final String lastsyncTableName = "lastsync";
	static final String locationTableName = "locations";
	static final String photosTableName = "photos";
	Context context;

	/**
	 * Set and closed only in the constructor; every other method declares its own local db.
	 */
	SQLiteDatabase db;

	public KKDatabaseHelper(Context context) {
		// Schema version 1 with no cursor factory; since onCreate and onUpgrade are empty, tables
		// exist only through the CREATE TABLE IF NOT EXISTS statements below.
		super(context, dbName, null, 1);

		db = getWritableDatabase();

		// route_id is the text primary key that saveroute and syncRoute match on and that
		// locations and photos point to; is_synced decides whether getroute still returns the
		// route.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + routesTableName + " ( accuracy real , current_speed real , departure_time text , distance real , feels_temperature real , last_update_time text ,  overall_distance real , overall_time real , overall_top_speed real , pause_time text ,  route_id text primary key , route_name text , state tinyint , temperature real , time real , top_speed real , weather_last_update_time text , weather_picture_type integer , wind_direction real , wind_direction_name character , wind_speed real ,is_synced boolean"
				+ ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + locationTableName + " (latitude real , location_id integer primary key autoincrement ,  longitude real , " + "route_id text,  foreign key (route_id) references " + routesTableName + "(route_id))");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + photosTableName + " (latitude real , photo_id integer primary key autoincrement ,  longitude real , " + " route_id text,  foreign key (route_id) references " + routesTableName + "(route_id))");

		// Each call to lastsyncdatetime appends a row here, and getlasttime reads back the
		// greatest time.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + lastsyncTableName + " (id integer primary key autoincrement ,  time text" + ")");
		// The handle is closed once the tables exist; later methods reopen it through
		// getWritableDatabase or getReadableDatabase.
		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase sqld) {
	}


	public void lastsyncdatetime() {

		SQLiteDatabase db = getWritableDatabase();

		// Fields run from year down to second and are zero padded, so text order matches time
		// order, which the ORDER BY time DESC in getlasttime relies on; the device's default time
		// zone applies.
		String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

		ContentValues values = new ContentValues();

		values.put("time", date);

		db.insert(lastsyncTableName, null, values);
		db.close();

	}
	//get last time
	public String getlasttime (){
		
		  SQLiteDatabase rdb = getReadableDatabase();
          Cursor cursor = rdb.rawQuery("SELECT time FROM lastsync ORDER BY time DESC LIMIT 1", null);
      
      	  
          // Stays empty when lastsync has no rows; with LIMIT 1 the loop body runs at most once.
          String date = "";
          if (cursor != null) { 
          	if  (cursor.moveToFirst()) {
          		
          		do {
          			date = cursor.getString(cursor.getColumnIndex("time"));
          			System.out.println("time"+date );
          			
          		}
          		
          		while (cursor.moveToNext());
          }         
          }
          cursor.close();
		return date;
}	
	
	
	public  void lastsync( String date){ 
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		try {
			
			
			values.put("times", date);
			System.out.println("timedate"+date);
			
		} catch (Exception e) {
			db.close();
			e.printStackTrace();
		}
		db.close();
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	public void deleteMessage() {

	}

	/**
	 * Returns every route row, smallest distance first.
	 */
	public Cursor getroutes() {
		SQLiteDatabase db = getReadableDatabase();
		// The database stays open for the returned cursor; the caller closes the cursor.
		Cursor cursor = db.rawQuery("SELECT * FROM routes ORDER BY distance COLLATE NOCASE ASC", null);
		return cursor;
	}

	/**
	 * Inserts a route from a JSON object, or updates the existing row with the same route_id.
	 */
	public void saveroute(JSONObject response) {

		SQLiteDatabase db = getWritableDatabase();
		String id = "";

		try {
			id = response.getString("route_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A missing route_id key leaves id empty, so missing, blank and "0" ids all return without
		// writing.
		if (id.trim().length() <= 0 || id.trim().compareTo("0") == 0) {
			db.close();
			return; 
		}

		// This lookup chooses update or insert, since route_id is a primary key and a second
		// insert with the same id would be rejected.
		Cursor cur = db.rawQuery("select route_id from routes where route_id = ?", new String[] { id });
		cur.moveToFirst();
		boolean exists = !cur.isAfterLast();
		cur.close();
		if (exists) {		

			// The update writes every field as a string and leaves distance, wind_direction_name
			// and is_synced as they were; any missing key throws before update runs, so the row
			// stays unchanged.
			try {
				ContentValues values = new ContentValues();

				values.put("accuracy", response.getString("accuracy"));
				values.put("current_speed", response.getString("current_speed"));
				values.put("departure_time", response.getString("departure_time"));
				values.put("feels_temperature", response.getString("feels_temperature"));
				values.put("last_update_time", response.getString("last_update_time"));
				values.put("overall_distance", response.getString("overall_distance"));
				values.put("overall_time", response.getString("overall_time"));
				values.put("overall_top_speed", response.getString("overall_top_speed"));
				values.put("pause_time", response.getString("pause_time"));
				values.put("route_id", response.getString("route_id"));
				values.put("route_name", response.getString("route_name"));
				values.put("state", response.getString("state"));
				values.put("temperature", response.getString("temperature"));
				values.put("time", response.getString("time"));
				values.put("top_speed", response.getString("top_speed"));
				values.put("weather_last_update_time", response.getString("weather_last_update_time"));
				values.put("weather_picture_type", response.getString("weather_picture_type"));
				values.put("wind_direction", response.getString("wind_direction"));
				values.put("wind_speed", response.getString("wind_speed"));
				
				db.update(routesTableName, values, "route_id = ?", new String[] { id });

			} catch (JSONException e) {
				e.printStackTrace();
				db.close();
			}

		} else {

			ContentValues values = new ContentValues();
			// On insert, a missing or non-numeric key stops filling values, yet the row is still
			// inserted with the fields put so far.
			try {
				values.put("accuracy", response.getString("accuracy"));
				values.put("current_speed", response.getDouble("current_speed"));
				values.put("departure_time", response.getString("departure_time"));
				values.put("distance", response.getDouble("distance"));
				values.put("feels_temperature", response.getDouble("feels_temperature"));
				values.put("last_update_time", response.getString("last_update_time"));
				values.put("overall_distance", response.getDouble("overall_distance"));
				values.put("overall_time", response.getString("overall_time"));
				values.put("overall_top_speed", response.getDouble("overall_top_speed"));
				values.put("pause_time", response.getString("pause_time"));
				values.put("route_id", response.getString("route_id"));
				values.put("route_name", response.getString("route_name"));
				values.put("state", response.getInt("state"));
				values.put("temperature", response.getDouble("temperature"));
				values.put("time", response.getDouble("time"));
				values.put("top_speed", response.getDouble("top_speed"));
				values.put("weather_last_update_time", response.getString("weather_last_update_time"));
				values.put("weather_picture_type", response.getInt("weather_picture_type"));
				values.put("wind_direction", response.getString("wind_direction"));
				values.put("wind_direction_name", response.getString("wind_direction_name"));
				values.put("wind_speed", response.getDouble("wind_speed"));
				// False is bound as 0, so a new route matches the is_synced = 0 query in getroute.
				values.put("is_synced", false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			db.insert(routesTableName, null, values);
		}

		db.close();
	}

	/**
	 * Appends one point for a route; id 0 returns before the database is opened, and the id is
	 * stored as text to match routes.route_id.
	 */
	public void savelocations(KKLocation loc, int id) {
		String routeId = String.valueOf(id);

		if (routeId.trim().length() <= 0 || routeId.trim().compareTo("0") == 0) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues locationValues = new ContentValues();

		try {
			locationValues.put("route_id", routeId);
			locationValues.put("latitude", loc.latitude);
			locationValues.put("longitude", loc.longitude);

		} catch (Exception e) {
			db.close();
			e.printStackTrace();
		}
		db.insert(locationTableName, null, locationValues);

		db.close();
	}

	/**
	 * Records only where a photo was taken, with the same route id rule as savelocations; file
	 * paths and URLs are not stored.
	 */
	public void savephotos(KKPhoto photo, int id) {
		String routeId = String.valueOf(id);

		if (routeId.trim().length() <= 0 || routeId.trim().compareTo("0") == 0) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues photoValues = new ContentValues();

		try {
			photoValues.put("route_id", routeId);
			photoValues.put("latitude", photo.lat);
			photoValues.put("longitude", photo.lng);
		} catch (Exception e) {
			db.close();
			e.printStackTrace();
		}
		db.insert(photosTableName, null, photoValues);

		db.close();
	}

	/**
	 * Builds JSON for the first route with is_synced = 0, with a locations array of lat and long
	 * objects read as strings; returns an empty object when no route is unsynced.
	 */
	public JSONObject getroute() {
		SQLiteDatabase db = getReadableDatabase();

		// prepare statement
		Cursor cursor = db.rawQuery("select * from routes where is_synced = 0", null);

		JSONArray locsArray = new JSONArray();

		JSONObject json = new JSONObject();

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			try {

				json.put("accuracy", cursor.getString(cursor.getColumnIndex("accuracy")));

				json.put("current_speed", cursor.getDouble(cursor.getColumnIndex("current_speed")));

				json.put("departure_time", cursor.getString(cursor.getColumnIndex("departure_time")));

				json.put("feels_temperature", cursor.getDouble(cursor.getColumnIndex("feels_temperature")));

				json.put("distance", cursor.getDouble(cursor.getColumnIndex("distance")));

				json.put("last_update_time", cursor.getString(cursor.getColumnIndex("last_update_time")));

				json.put("overall_distance", cursor.getDouble(cursor.getColumnIndex("overall_distance")));

				json.put("overall_time", cursor.getString(cursor.getColumnIndex("overall_time")));

				json.put("overall_top_speed", cursor.getDouble(cursor.getColumnIndex("overall_top_speed")));

				json.put("pause_time", cursor.getString(cursor.getColumnIndex("pause_time")));

				json.put("route_id", cursor.getString(cursor.getColumnIndex("route_id")));

				json.put("route_name", cursor.getString(cursor.getColumnIndex("route_name")));

				json.put("state", cursor.getInt(cursor.getColumnIndex("state")));

				json.put("temperature", cursor.getDouble(cursor.getColumnIndex("temperature")));

				json.put("time", cursor.getDouble(cursor.getColumnIndex("time")));

				json.put("top_speed", cursor.getDouble(cursor.getColumnIndex("top_speed")));

				json.put("weather_last_update_time", cursor.getString(cursor.getColumnIndex("weather_last_update_time")));

				json.put("weather_picture_type", cursor.getInt(cursor.getColumnIndex("weather_picture_type")));

				json.put("wind_direction", cursor.getString(cursor.getColumnIndex("wind_direction")));

				json.put("wind_direction_name", cursor.getString(cursor.getColumnIndex("wind_direction_name")));

				json.put("wind_speed", cursor.getDouble(cursor.getColumnIndex("wind_speed")));

				// Collects every stored point of this route in the order SQLite returns them,
				// since no ORDER BY is given.
				Cursor curr = db.rawQuery("select * from locations where route_id = ?", new String[] { cursor.getString(cursor.getColumnIndex("route_id")) });

				curr.moveToFirst();

				while (!curr.isAfterLast()) {
					JSONObject locsObj = new JSONObject();
					locsObj.put("lat", curr.getString(curr.getColumnIndex("latitude")));
					locsObj.put("long", curr.getString(curr.getColumnIndex("longitude")));
					locsArray.put(locsObj);

					curr.moveToNext();
				}
				curr.close();

				json.put("locations", locsArray);

				Log.d("tag", json.toString());

			} catch (Exception e) {
				// If reading fails partway, the object is still returned with the keys put before
				// the failure.
				db.close();
				e.printStackTrace();
			}

		}
		cursor.close();

		db.close();

		return json;
	}

	/**
	 * Sets is_synced for one route: syncRoute(42, true) matches route_id = '42' and stores 1,
	 * which drops the route from getroute's results; an unknown id changes nothing.
	 */
	public void syncRoute(int id, boolean isSynced) {
		SQLiteDatabase db = getWritableDatabase();
		int rowsUpdated;

		Cursor cursor = db.rawQuery("select * from routes where route_id = '" + id + "'", null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			ContentValues values = new ContentValues();
			
			values.put("is_synced", isSynced ? 1 : 0);
			

			rowsUpdated = db.update(routesTableName, values, "route_id = '" + id + "'", null);

			System.out.println("Debug: columnsUpdated:" + rowsUpdated);
		}
		cursor.close();

		db.close();
	}

	/**
	 * Deletes every route row; locations, photos and lastsync rows are kept.
	 */
	public void clean() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete(routesTableName, null, null);
		}

		catch (Exception e) { 
			db.close();
		} finally {
			
			db.close();
		}
	}
	

	/**
	 * With the version fixed at 1, this is not called, and no migration exists.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
