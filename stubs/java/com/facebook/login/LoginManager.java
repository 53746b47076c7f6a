// Stand-in for the Facebook SDK's LoginManager: on its own it signs nobody in (onCancel); with a
// user given by a test (AccessToken.setTestUser) the login succeeds at once.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Answers at once; the SDK first shows a login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = AccessToken.signIn();
        if (callback == null)
            return;
        if (token == null)
            callback.onCancel();
        else
            callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.signOut();
    }
}
