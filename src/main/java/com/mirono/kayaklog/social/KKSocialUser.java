/*
 * Plain holder for a profile read from Facebook or Twitter: its id, display name, mail address and
 * picture URL.
 */
package com.mirono.kayaklog.social;

public class KKSocialUser {
    public String id;
    public String name;
    public String mail;
    public String picUrl;

    public KKSocialUser(String id, String name, String mail, String picUrl) {
        this.id = id;
        this.name = name;
        this.mail = mail;
        this.picUrl = picUrl;
    }
}
