// Stand-in for the Facebook SDK's AccessToken; Facebook is a sign-in service and is not rebuilt.
// There is no Facebook account on this machine: only a test's own call to setTestUser gives the
// stand-in a user to sign in, whose feed it keeps.
package com.facebook;

import org.json.JSONObject;

import java.util.List;
import java.util.Vector;

public class AccessToken {
    private static JSONObject testUser;
    private static final List<JSONObject> testFeed = new Vector<JSONObject>();
    static AccessToken current;

    final JSONObject user;

    AccessToken(JSONObject user) {
        this.user = user;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** For tests only: the user (id, name, email) that a login signs in, or null for none; signs out. */
    public static void setTestUser(JSONObject user) {
        testUser = user;
        current = null;
        testFeed.clear();
    }

    /** For tests only: what the signed-in user posted, newest last. */
    public static List<JSONObject> getTestFeed() {
        return testFeed;
    }

    /** For the stand-in's LoginManager: signs the test user in, or nobody. */
    public static AccessToken signIn() {
        current = testUser == null ? null : new AccessToken(testUser);
        return current;
    }

    public static void signOut() {
        current = null;
    }
}
