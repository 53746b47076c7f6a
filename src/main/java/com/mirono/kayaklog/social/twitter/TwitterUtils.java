/*
 * Holds the OAuth endpoints, callback URI and preference keys for Twitter, and stores the access
 * token in SharedPreferences. isAuthenticated rebuilds a twitter4j client from a stored token pair
 * and returns it only when verifyCredentials succeeds, so KKTwitterManager treats a non-null
 * result as signed in. saveAccessToken and clearAccessToken write or remove both keys together in
 * one commit.
 */
package com.mirono.kayaklog.social.twitter;

import android.content.SharedPreferences;

import com.mirono.kayaklog.KKUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.MediaProvider;

public class TwitterUtils {
    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
    public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    public static final String REST_URL = "https://api.twitter.com/1.1/";
    /**
     * After authorization, Twitter sends the user back to this URI with an oauth_verifier
     * parameter, which KKTwitterManager.setAccessTokenFromUri reads.
     */
    public static final String CALLBACK_URL = "KayakLogTest://callback";

    /**
     * saveAccessToken, clearAccessToken and isAuthenticated all use this same pair of keys, so the
     * keys must stay in step across those methods.
     */
    public static final String OAUTH_TOKEN = "oauth_token";
    public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";

    /**
     * Returns null unless both the token and the secret are stored. verifyCredentials makes a
     * network request, so this blocks the calling thread until the server answers; a null user or
     * a TwitterException also gives null.
     */
    public static Twitter isAuthenticated(SharedPreferences prefs) {
        String token = prefs.getString(TwitterUtils.OAUTH_TOKEN, null);
        String secret = prefs.getString(TwitterUtils.OAUTH_TOKEN_SECRET, null);
        AccessToken a = null;
        if (token != null && secret != null) {
            a = new AccessToken(token, secret);
        }
        else {
            return null;
        }

        String mediaProvider = MediaProvider.TWITTER.name();

        Configuration conf = new ConfigurationBuilder()
                .setMediaProvider(mediaProvider)
                .setRestBaseURL(KKUtils.server(REST_URL))
                .build();

        Twitter twitter = new TwitterFactory(conf).getInstance();

        twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        twitter.setOAuthAccessToken(a);

        try {
            if (twitter.verifyCredentials() == null) {
                return null;
            }
        } catch (TwitterException e) {
            return null;
        }

        return  twitter;
    }

    public static void saveAccessToken(SharedPreferences prefs, AccessToken accessToken) {
        String token = accessToken.getToken();
        String secret = accessToken.getTokenSecret();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(OAUTH_TOKEN, token);
        editor.putString(OAUTH_TOKEN_SECRET, secret);
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    public static void clearAccessToken(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(TwitterUtils.OAUTH_TOKEN);
        editor.remove(TwitterUtils.OAUTH_TOKEN_SECRET);
        editor.commit();
    }
}
