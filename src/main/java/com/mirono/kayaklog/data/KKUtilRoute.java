/*
 * Holds a single id string, set by the Route method.
 */
package com.mirono.kayaklog.data;

public class KKUtilRoute {
	String id;
	
	public void Route(String myname) {
		this.id = myname;
		
	}
	
	
}
