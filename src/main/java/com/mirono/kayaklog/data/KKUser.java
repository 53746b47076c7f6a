/*
 * Plain holder of one user's profile fields, filled only through the constructor.
 */
package com.mirono.kayaklog.data;

public class KKUser {

	public String login;
	public String profile_id;
	public long regDate;
	public String name;
	public String version;
	public String prType;
	public String picturePath;

	public KKUser(String login, String name, String picturePath, long regDate,
			String version, String prType, String profile_id) {
		this.login = login;
		this.name = name;
		this.picturePath = picturePath;
		this.regDate = regDate;
		this.version = version;
		this.prType = prType;
		this.profile_id = profile_id;

	}
}
