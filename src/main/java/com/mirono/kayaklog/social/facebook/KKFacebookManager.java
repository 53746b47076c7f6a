/*
 * Wraps the Facebook SDK for login, reading the signed-in profile, and posting to the user's feed
 * or photos. The constructor registers one LoginManager callback that forwards success, cancel and
 * error to whichever login listener signOn stored last. That callback fires only once the host
 * activity passes its activity results to the public callbackManager. getUser and both posting
 * methods use the SDK's current access token, so signed-in state is whatever isSigned sees at call
 * time. postImage signs on first when there is no token and then retries itself.
 */
package com.mirono.kayaklog.social.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.mirono.kayaklog.KKText;
import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.social.KKSocialUser;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KKFacebookManager {
    private Handler onLoginHandler;
    private KKFacebookLoginListener onLoginListener;
    private KKFacebookGetUserListener onGetUserListener;

    public CallbackManager callbackManager;

    public static final int FAILED = -1;
    public static final int SUCCESSFUL = 0;

    private Activity activ;
    private int retryCount;

    private static final List<String> PERMISSIONS =
            Arrays.asList("email");

    private String lastMsg = "";

    public KKFacebookManager(final Activity activ) {
        callbackManager = CallbackManager.Factory.create();
        this.activ = activ;
        // The callback reads self.onLoginListener when it fires, not when it is registered, so it
        // reaches the listener from the latest signOn; with no listener set, the result is
        // dropped.
        final KKFacebookManager self = this;
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (self.onLoginListener != null) {
                    self.onLoginListener.onLoginSuccess();
                }
            }

            @Override
            public void onCancel() {
                if (self.onLoginListener != null) {
                    self.onLoginListener.onLoginFailed("User cancelleded");
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (self.onLoginListener != null) {
                    self.onLoginListener.onLoginFailed(error.getMessage());
                }
            }
        });
    }

    /**
     * Only checks that the SDK holds a current access token; no request is made.
     */
    public boolean isSigned() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Replaces any earlier login listener and activity, then starts the SDK login asking for
     * public_profile and email. The outcome arrives later through the constructor's callback.
     */
    public void signOn(Activity activ, KKFacebookLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
        this.activ = activ;

        LoginManager.getInstance().logInWithReadPermissions
                (activ, Arrays.asList("public_profile", "email"));
    }

    /**
     * Clears the SDK login, so isSigned returns false afterwards.
     */
    public void signOut() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Stores the listener and, when signed in, asks the Graph API asynchronously for the current
     * user's profile. Without a token it reports "Not logged in" at once and sends no request.
     */
    public void getUser(KKFacebookGetUserListener onGetUserListener) {
        this.onGetUserListener = onGetUserListener;

        if (!isSigned()) {
            if (this.onGetUserListener != null) {
                this.onGetUserListener.onGetUserFailed("Not logged in");
            }
            return;
        }

        final KKFacebookManager self = this;

        GraphRequest request = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken(),
            new GraphRequest.GraphJSONObjectCallback() {

                @Override
                public void onCompleted
                        (final JSONObject object, GraphResponse response) {

                    // A failed request gives no object.
                    if (object == null) {
                        if (self.onGetUserListener != null)
                            self.onGetUserListener.onGetUserFailed("No user");
                        return;
                    }

                    String id = object.optString("id");
                    String name = object.optString("name");
                    // The picture URL is built from the user id with the large size requested, and
                    // then passed through KKUtils.server.
                    String picUrl = KKUtils.server("http://graph.facebook.com/" + id + "/picture?type=large");

                    // Stays empty when the response has no email field.
                    String mail = "";

                    if (object.has("email")) {
                        mail = object.optString("email");
                    }

                    if (self.onGetUserListener != null) {
                        KKSocialUser user = new KKSocialUser(id, name, mail, picUrl);
                        self.onGetUserListener.onGetUserSuccess(user);
                    }
                }

            }
        );

        Bundle parameters = new Bundle();
        // Only these three fields are requested, so the response object holds no other profile
        // data.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Posts the text to the user's feed with a null callback, so success or failure is never
     * reported. A JSONException while building the body drops the post silently.
     */
    public void postMessage(String message) {
        JSONObject post = new JSONObject();
        try {
            post.put("message", message);
        } catch (JSONException e) {
            return;
        }
        GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", post, null).executeAsync();
    }

    /**
     * Uploads directly when a token exists. Otherwise it signs on and, on success, calls itself
     * again; that call now finds the token and uploads. A failed login shows the
     * LOGIN_SOCIAL_ERROR dialog instead.
     */
    public void postImage(final Activity activ, final String message, final File image) {
        if (isSigned()) {
            GraphRequest.newUploadPhotoRequest(AccessToken.getCurrentAccessToken(), "me/photos", image, message, null, null).executeAsync();
            return;
        }
        signOn(activ, new KKFacebookLoginListener() {
            @Override
            public void onLoginSuccess() {
                postImage(activ, message, image);
            }

            @Override
            public void onLoginFailed(String msg) {
                KKUtils.makeDialog(activ, KKText.LOGIN_SOCIAL_ERROR);
            }
        });
    }

    /**
     * Callback for getUser: success receives the built KKSocialUser, and failure receives a short
     * reason text.
     */
    public interface KKFacebookGetUserListener {
        public void onGetUserSuccess(KKSocialUser user);
        public void onGetUserFailed(String msg);
    }

    /**
     * Callback for signOn: failure carries the SDK error message or a cancel notice.
     */
    public interface KKFacebookLoginListener {
        public void onLoginSuccess();
        public void onLoginFailed(String msg);
    }


}
