// Stand-in for the Facebook SDK's GraphRequest: the me-request answers the signed-in user's fields,
// and a post or photo upload lands on that user's feed, which AccessToken keeps. Nothing leaves the
// machine.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Unlike the Facebook SDK, executeAsync runs the callback at once on the caller's thread and sends
 * nothing; graphPath is ignored, and a null token or one that is not AccessToken.current yields
 * null JSON rather than a response error.
 */
public class GraphRequest {
    private final AccessToken token;
    private final JSONObject post;
    private final GraphJSONObjectCallback meCallback;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, JSONObject post, GraphJSONObjectCallback meCallback, Callback callback) {
        this.token = token;
        this.post = post;
        this.meCallback = meCallback;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, null, callback, null);
    }

    public static GraphRequest newPostRequest(AccessToken token, String graphPath, JSONObject graphObject, Callback callback) {
        return new GraphRequest(token, graphObject, null, callback);
    }

    public static GraphRequest newUploadPhotoRequest(AccessToken token, String graphPath, File file, String caption,
                                                     JSONObject params, Callback callback) {
        JSONObject post = new JSONObject();
        try {
            post.put("message", caption);
            post.put("image", file.getPath());
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return new GraphRequest(token, post, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        boolean valid = token != null && token == AccessToken.current;
        JSONObject answer = null;
        if (valid && meCallback != null) {
            answer = new JSONObject();
            for (String field : parameters.getString("fields", "id,name").split(","))
                if (token.user.has(field))
                    try {
                        answer.put(field, token.user.opt(field));
                    } catch (JSONException e) {
                        throw new FacebookException(e.getMessage());
                    }
        } else if (valid) {
            AccessToken.getTestFeed().add(post);
            answer = post;
        }
        GraphResponse response = new GraphResponse(answer);
        if (meCallback != null)
            meCallback.onCompleted(answer, response);
        else if (callback != null)
            callback.onCompleted(response);
    }
}
