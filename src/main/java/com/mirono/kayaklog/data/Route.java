/*
 * Serializable summary of one route, with route type, id, time, distance and top speed as strings,
 * plus optional location strings and an ssn value. Only the route type is fixed at construction;
 * every other field has a setter.
 */
package com.mirono.kayaklog.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Route implements Serializable {

	private static final long serialVersionUID = -5184732187172331836L;
	private String route_id;
	private String overall_time;
	private String overall_distance;
	private String overall_top_speed;
	private final int routeType;
	private ArrayList<String> locations;
	private String ssn;

	public Route(int routeType, String route_id, String overall_time,
			String overall_distance, String overall_top_speed,
			ArrayList<String> locations, String ssn) {
		this.route_id = route_id;
		this.overall_time = overall_time;
		this.overall_distance = overall_distance;
		this.routeType = routeType;
		this.overall_top_speed = overall_top_speed;
		this.locations = locations;
		this.ssn = ssn;
	}

	/**
	 * Leaves locations and ssn null, so getlocations and getSsn return null until set.
	 */
	public Route(int routeType, String route_id, String overall_time,
			String overall_distance, String overall_top_speed) {

		this.route_id = route_id;
		this.overall_time = overall_time;
		this.overall_distance = overall_distance;
		this.routeType = routeType;
		this.overall_top_speed = overall_top_speed;
	}

	public int getrouteType() {
		return this.routeType;
	}

	public String getId() {
		return route_id;
	}

	public void setId(String route_id) {
		this.route_id = route_id;
	}

	public String gettravelTime() {
		return overall_time;

	}

	public void settravelTime(String overall_time) {
		this.overall_time = overall_time;

	}

	public String getdistance() {
		return overall_distance;

	}

	public void setdistance(String overall_distance) {
		this.overall_distance = overall_distance;

	}

	public String gettopSpeed() {
		return overall_top_speed;
	}

	public void settopSpeed(String overall_top_speed) {
		this.overall_top_speed = overall_top_speed;

	}

	public ArrayList<String> getlocations() {
		return locations;
	}

	public void setlocations(ArrayList<String> locations) {
		this.locations = locations;

	}

	public String getSsn() {
		return ssn;
	}

	public void setSsn(String ssn) {
		this.ssn = ssn;
	}

}
