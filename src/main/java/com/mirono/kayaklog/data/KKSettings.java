/*
 * Serializable user preferences: the unit format flag, the auto-share switches and the saved login
 * pair.
 */
package com.mirono.kayaklog.data;

import java.io.Serializable;

public class KKSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	

	public boolean USAFormat;
    public boolean autoShareStart;
    public boolean autoShareFinish;
    public boolean EmergencyID;
    
    public String mail;
    public String pass;
    
    public void setUser(String mail , String pass){
    	this.mail=mail;
    	this.pass=pass;
    }   
    public void clearUser(){
    	this.mail=null;
    	this.pass=null;
    }
    
    /**
     * True only when both mail and pass are set.
     */
    public boolean checkUser(){
    	if(mail != null && pass != null)
    		return true;
    	return false;
    }
}
