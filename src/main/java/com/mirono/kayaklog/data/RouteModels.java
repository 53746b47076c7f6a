/*
 * Serializable pair of route type and name, set by the Route method or the individual setters.
 */
package com.mirono.kayaklog.data;

import java.io.Serializable;

public class RouteModels implements Serializable {

	private static final long serialVersionUID = -5184732187172331836L;
	private int routetype;

	private String myname;

	public RouteModels() {
		super();

	}

	public void Route(int routetype, String myname) {
		this.routetype = routetype;
		this.myname = myname;

	}

	public int getroutetype() {
		return routetype;
	}

	public void setroutetype(int routetype) {
		this.routetype = routetype;
	}

	public String getmyname() {
		return myname;
	}

	/**
	 * Sets myname, the value getmyname returns.
	 */
	public void setFirstName(String myname) {
		this.myname = myname;
	}

}
