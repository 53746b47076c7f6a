/*
 * Keeps the list of logged kayak routes and moves the one route being recorded through its
 * lifecycle. newRoute creates it; start, pause, resume and stop attach it to or detach it from the
 * location and weather providers and report each state to the server API with an action code.
 * Saving or deleting ends it, and onSendRoute writes the server-assigned id back into it.
 */
package com.mirono.kayaklog.data;

import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.network.KKRequestError;
import com.mirono.kayaklog.network.listener.KKSendRouteListener;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.social.facebook.KKFacebookManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONObject;

public class KKRouteManager implements KKSendRouteListener{

	/**
	 * Null before newRoute or setCurrentRoute and after reset or delete; the lifecycle methods use
	 * it without a null check.
	 */
	private KKRoute current = null;

	KKDatabaseHelper databaseHelper;
	
	public  Vector<KKRoute> routes = new Vector<KKRoute>();
	
	public  boolean isActive;
	public  boolean isPaused;
	
	private KKLocationProvider locationProvider = null;
	private KKWeatherProvider weatherProvider = null;

	public KKRouteManager() {
		this.locationProvider = ManagersService.getLocationProvider();
		this.weatherProvider = ManagersService.getWeatherProvider();
		isActive = false;
		isPaused = false;
	}

	// Routes
	public void setRoutes(Vector<KKRoute> routes) {
		this.routes=routes;
	}

	/**
	 * Replaces a stored route with the same nonzero id in place, otherwise appends; number is the
	 * 1-based position. Example: with three routes and r.id matching index 1, r goes to index 1
	 * with number 2; id 0 always appends, with number 4.
	 */
	public void addRoute(KKRoute r) {
		boolean add = true;
		int id = r.id;
		if(id != 0){
		int i = 0;
		for (KKRoute route : routes) {
			if (route.id == id) {
				add = false;
				// The break right after the removal keeps the for-each iterator from advancing
				// over the modified vector.
				routes.remove(i);
				r.number = i + 1;
				routes.insertElementAt(r, i);
				break;
			}
			i++;
		}
		}
		if (add) {
			r.number = routes.size() + 1;
			routes.add(r);
		}
	}

	public int getRouteNumber(){
		if(routes == null)
			return 0;
		return routes.size();
	}
	
	public void setCurrentRoute(JSONObject j){
		current = new KKRoute(j);
		
	}      



	/**
	 * The current route's id stays 0 until onSendRoute sets it, so until then the last stored
	 * route's id is returned, or 0 with no routes.
	 */
	public int getRouteId() {
		if(isActive){
			int id = current.id;
			if(id !=0) 
				return id;
		}
		if(routes.size()>0)
		return routes.lastElement().id;
		
		return 0;
	}

	public KKRoute getRoute(int position) {
		return routes.get(position);
	}
	

	// Current route
	public KKRoute newRoute() {
		int i = routes.size() + 1;
		current = new KKRoute(i);
		isActive = false;
		isPaused = false;
		return current;
	}
	
	public KKRoute getCurrentRoute() {
		return current;
	}
	
	public void startCurrentRoute() {
		current.start();
		// Adding the weather listener may itself start a refresh when the last one is over 15
		// minutes old.
		weatherProvider.addListener(current);
		locationProvider.addListener(current);
		isActive = true;
		// action 1: started / running
		ManagersService.getServerApi().sendRoute(current, 1, this);
		
		if(ManagersService.getSettings().autoShareStart)
			shareCurrentStart();
	}

	public void pauseCurrentRoute() {
		// Only location updates stop while paused; weather stays attached until stop or reset.
		locationProvider.removeListener(current);
		current.pause();
		isPaused = true;
		// action 2: paused
		ManagersService.getServerApi().sendRoute(current, 2, this);
	}

	public void resumeCurrentRoute() {
		current.resume();
		locationProvider.addListener(current);
		isPaused = false;
		ManagersService.getServerApi().sendRoute(current, 1, this);
	}

	public void stopCurrentRoute() {
		locationProvider.removeListener(current);
		weatherProvider.removeListener(current);
		current.stop();
		// action 0: stopped
		ManagersService.getServerApi().sendRoute(current, 0, this);
		isPaused = false;
		isActive = false;
	}
	
	public void resetCurrentRoute() {
		locationProvider.removeListener(current);
		weatherProvider.removeListener(current);
		// An unstarted route is not stopped but is still deleted on the server and dropped.
		if(isActive)
			current.stop();
		ManagersService.getServerApi().deleteRoute(current, this);
		isPaused = false;
		isActive = false;
		current = null;
	}
	
	/**
	 * Appends directly, not through addRoute, so the number and id are not checked against the
	 * list; a null name becomes a single space.
	 */
	public void saveCurrentRoute(String name, ArrayList<Route> arrayList) {
		if(name != null)	
			current.name = name;
		else		
			current.name = " ";
		
		routes.add(current);
		ManagersService.getServerApi().sendCompletedRoute(current, this);
		if(ManagersService.getSettings().autoShareFinish)
			shareCurrentFinish();
	}

	public void deleteCurrentRoute() {
		ManagersService.getServerApi().deleteRoute(current, this);
		current = null;	
	}

	// Share
	
	private void shareCurrent(String message){

		KKFacebookManager facebookManager = ManagersService.getFacebookManager();

		// Without a signed-in session the message is only logged.
		if (facebookManager.isSigned()) {
			KKUtils.log("KAYAK KKRouteManager shareCurrent", "share");
			facebookManager.postMessage(message);
		}
		else {
			KKUtils.log("KAYAK KKRouteManager shareCurrent", "not signed");
		}
	}
	
	public void shareCurrentStart(){
		String name = ManagersService.getCurrentUser().name;
		shareCurrent(name + " has just started logging a kayak trip with Kayaklog");

	}
	
	public void shareCurrentFinish(){
		String name = ManagersService.getCurrentUser().name;
		boolean usaFormat = ManagersService.getSettings().USAFormat;
		KKRouteConverter converter = new KKRouteConverter(current, usaFormat);
		shareCurrent(name + " has just travelled " + converter.getDistance() + " " + converter.getDistanceUnit() + " in " + converter.getTravelTime() + " with the average speed of " + converter.getAverageSpeed() + " " + converter.getSpeedUnit() + " http://www.kayaklog.net");
	}
	
	public void sortRoutes(){
		// Latest departure first; Collections.sort is stable, so equal times keep their order, and
		// numbers are not reassigned.
		Collections.sort(routes, new Comparator<KKRoute>(){
			public int compare(KKRoute o1, KKRoute o2) {
			        Long x1 = o1.departureTime;
			    	Long x2 = o2.departureTime;
			      
			        if (x1 < x2) {
			          return 1;
			        }
			        if (x1 > x2) {
			          return -1;
			        }
			        return 0;
			 }
		});
	}

	@Override
	public void requestError(KKRequestError error) {
		
	}

	@Override
	public void onSendRoute(int id) {
		if(current != null)
			current.id = id;
		
	}
}
