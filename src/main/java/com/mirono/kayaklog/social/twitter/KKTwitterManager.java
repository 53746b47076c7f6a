/*
 * Handles Twitter sign-in over OAuth 1.0a and posting through twitter4j. signOn fetches a request
 * token on a background thread and opens KKTwitterActivity with the authorization URL under
 * request code 33. The flow finishes when setAccessTokenFromUri receives the callback URI, or when
 * signOnCanceled is called. The signpost consumer and provider and the twitter client are static,
 * so they carry over from signOn to setAccessTokenFromUri and are shared by every instance; a
 * non-null twitter means signed in. Login and user results reach the caller's Handler as a Message
 * whose what is LOGIN_SUCCESSFUL or LOGIN_FAILED.
 */
package com.mirono.kayaklog.social.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.mirono.kayaklog.KKText;
import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.social.KKSocialUser;
import com.mirono.kayaklog.ui.KKTwitterActivity;

import java.io.File;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.MediaProvider;

public class KKTwitterManager {
    /**
     * Static so the request-token state created in signOn is still there when
     * setAccessTokenFromUri runs, even from another instance.
     */
    public static OAuthConsumer consumer;
    public static OAuthProvider provider;
    /**
     * Signed-in client: set by the constructor or setAccessTokenFromUri, and cleared by signOut.
     */
    public static Twitter twitter;

    private Handler onLoginHandler;
    public Activity activ;

    /**
     * Progress dialog shown during sign-on; signOn and postImage replace it with one bound to the
     * activity they are given.
     */
    private ProgressDialog pd;

    public static final int LOGIN_FAILED = -1;
    public static final int LOGIN_SUCCESSFUL = 0;

    public KKTwitterManager(Activity activ) {
        // Check if Twitter is already authenticated
        this.activ = activ;

        // Restores a saved session: TwitterUtils.isAuthenticated returns a verified client or
        // null, and that result overwrites the shared static client for every instance.
        twitter = TwitterUtils.isAuthenticated(PreferenceManager.getDefaultSharedPreferences(activ));
        pd = new ProgressDialog(activ);
        pd.setMessage("Loading...");
    }

    public boolean isSigned() {
        return KKTwitterManager.twitter != null;
    }

    /**
     * The handler is stored before the signed-in check, so an existing client gets an immediate
     * success message with no network work.
     */
    public void signOn(Activity activ, Handler onLoginHandler) {
        pd = new ProgressDialog(activ);
        pd.setMessage("Loading...");

        this.onLoginHandler = onLoginHandler;

        if (isSigned()) {
            responseLogin(true);
            return;
        }

        this.activ = activ;

        pd.show();

        // A new consumer and provider are made on each call, so every sign-on fetches a fresh
        // request token.
        consumer = new CommonsHttpOAuthConsumer(TwitterUtils.CONSUMER_KEY,
                TwitterUtils.CONSUMER_SECRET);

        provider = new CommonsHttpOAuthProvider(KKUtils.server(TwitterUtils.REQUEST_URL),
                KKUtils.server(TwitterUtils.ACCESS_URL), KKUtils.server(TwitterUtils.AUTHORIZE_URL));


        // The request-token fetch runs off the main thread. The returned URL is the page where the
        // user authorizes the app, after which Twitter redirects to CALLBACK_URL with a verifier.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String url = null;
                try {
                    url = provider
                            .retrieveRequestToken(consumer, TwitterUtils.CALLBACK_URL);
                } catch(Exception e) {
                    pd.dismiss();
                    responseLogin(false);
                    return null;
                }

                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                if (url == null) {
                    pd.dismiss();
                    responseLogin(false);
                    return;
                }

                Intent intent = new Intent(KKTwitterManager.this.activ, KKTwitterActivity.class);
                intent.putExtra("url", url);
                // Request code 33 identifies the result of this authorization activity to the host
                // activity.
                KKTwitterManager.this.activ.startActivityForResult(intent, 33);
            }
        }.execute();
    }

    public void dismissDialog() {
        pd.dismiss();
    }

    /**
     * Completes sign-on by reading oauth_verifier from the callback URI and trading it for an
     * access token, using the consumer and provider kept from signOn. It then saves the token pair
     * and builds the client with the same configuration as TwitterUtils.isAuthenticated. Any
     * exception along the way reports failure.
     */
    public void setAccessTokenFromUri(Uri uri) {
        pd.show();
        new AsyncTask<Uri, Void, Void>() {
            @Override
            protected Void doInBackground(Uri... uris) {
                Uri uri = uris[0];
                String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                try {
                    provider.retrieveAccessToken(consumer, oauthVerifier);

                    // Store access token
                    final SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(activ);

                    // retrieveAccessToken stored the access token and secret in the consumer, so
                    // they are read back from it here.
                    AccessToken a = new AccessToken(consumer.getToken(),
                            consumer.getTokenSecret());
                    TwitterUtils.saveAccessToken(prefs, a);

                    String mediaProvider = MediaProvider.TWITTER.name();

                    Configuration conf = new ConfigurationBuilder()
                            .setMediaProvider(mediaProvider)
                            .setRestBaseURL(KKUtils.server(TwitterUtils.REST_URL))
                            .build();

                    twitter = new TwitterFactory(conf).getInstance();

                    twitter.setOAuthConsumer(TwitterUtils.CONSUMER_KEY,
                            TwitterUtils.CONSUMER_SECRET);

                    twitter.setOAuthAccessToken(a);

                    pd.dismiss();
                    responseLogin(true);
                } catch (Exception e) {
                    pd.dismiss();
                    responseLogin(false);
                }

                return null;
            }
        }.execute(uri);
    }

    /**
     * For when authorization is abandoned: hides the dialog and reports failure to the waiting
     * handler.
     */
    public void signOnCanceled() {
        pd.dismiss();
        responseLogin(false);
    }

    /**
     * Sends at most one reply per sign-on, because the handler is cleared after sending; later
     * calls do nothing until signOn stores a new one. The message's obj is the current shared
     * client, which may be null on failure.
     */
    private void responseLogin(boolean isLogin) {
        if (onLoginHandler == null) {
            return;
        }

        Message msg = onLoginHandler.obtainMessage(
                isLogin ? LOGIN_SUCCESSFUL : LOGIN_FAILED,
                twitter);
        onLoginHandler.sendMessage(msg);

        onLoginHandler = null;
    }

    /**
     * Does nothing when not signed in. Otherwise it removes the saved token pair and drops the
     * shared client, so isSigned returns false in every instance afterwards.
     */
    public void signOut() {
        if (!isSigned()) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activ);

        TwitterUtils.clearAccessToken(prefs);
        twitter = null;
    }

    /**
     * Sends the update in the background; onPostExecute runs on the main thread, where a failed
     * post shows the SOCIAL_POST_ERROR dialog.
     */
    private void postStatus(final StatusUpdate statusUpdate) {
        new AsyncTask<StatusUpdate, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(StatusUpdate... updates) {
                try {
                    StatusUpdate status = updates[0];

                    twitter.updateStatus(status);
                } catch (TwitterException e) {
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean posted) {
                if (!posted)
                    KKUtils.makeDialog(activ, KKText.SOCIAL_POST_ERROR);
            }
        }.execute(statusUpdate);
    }

    /**
     * Signs on first when there is no client. The Handler made here posts the update only after a
     * LOGIN_SUCCESSFUL message and shows LOGIN_SOCIAL_ERROR otherwise.
     */
    private void post(final StatusUpdate statusUpdate) {
        if (isSigned()) {
            postStatus(statusUpdate);
        } else {
            signOn(activ, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what != LOGIN_SUCCESSFUL)
                        KKUtils.makeDialog(activ, KKText.LOGIN_SOCIAL_ERROR);
                    else
                        postStatus(statusUpdate);
                }
            });
        }
    }

    /**
     * Looks up the signed-in account in the background. It sends the handler LOGIN_SUCCESSFUL with
     * a KKSocialUser, or LOGIN_FAILED with a null obj when twitter4j throws. Without a client, no
     * message is sent.
     */
    public void getUser(final Handler onGetUser) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (twitter == null) {
                    return null;
                }

                try {
                    long id = twitter.getId();
                    User user = twitter.showUser(id);

                    String socialUserId = String.valueOf(user.getId());
                    String socialUserName = user.getName();
                    // The user lookup supplies no email, so a mail string is made from the screen
                    // name plus a fixed suffix.
                    String socialUserMail = user.getScreenName() + "@@mail.ru";
                    String socialUserPicUrl = user.getOriginalProfileImageURL();

                    KKSocialUser socialUser = new KKSocialUser(socialUserId, socialUserName,
                            socialUserMail, socialUserPicUrl);

                    if (onGetUser == null) {
                        return null;
                    }

                    Message msg = onGetUser.obtainMessage(LOGIN_SUCCESSFUL, socialUser);
                    onGetUser.sendMessage(msg);
                } catch (TwitterException e) {
                    if (onGetUser == null) {
                        return null;
                    }
                    Message msg = onGetUser.obtainMessage(LOGIN_FAILED, null);
                    onGetUser.sendMessage(msg);
                }

                return null;
            }
        }.execute();
    }

    public void postMessage(String message) {
        post(new StatusUpdate(message));
    }

    /**
     * Rebinds the progress dialog and activity to the caller before posting, so a sign-on
     * triggered by post uses this activity. media attaches the file to the same status update.
     */
    public void postImage(final Activity activ, String message, final File image) {
        pd = new ProgressDialog(activ);
        pd.setMessage("Loading...");

        this.activ = activ;

        StatusUpdate update = new StatusUpdate(message);
        post(update.media(image));
    }
}
