/*
 * Loads, caches and serves string translations. setApiKey seeds the table from saved preferences
 * or the bundled loquella.json asset, then asks the Loquella service in the background for a newer
 * revision. Each source is accepted only if its revision number is higher than the one held, and a
 * fetched revision is saved and the locale refreshed. translate looks up a key under the current
 * "language-country" locale, and on a miss reports the key and falls back to the default or the
 * key. Until setApiKey stores the context, nothing loads and translate returns only fallbacks.
 */
package com.mirono.kayaklog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LoquellaSDK {

  static final String TAG = "LoquellaSDK";

  // Singleton
  public static LoquellaSDK sharedInstance = new LoquellaSDK();

  // Singleton private constructor
  private LoquellaSDK() {}

  private String apiKey = null;

  // Translations are versioned, starting at 0
  private volatile int currentRevision = 0;

  /**
   * Maps each source text to an object of locale strings, such as {"Save": {"de-de":
   * "Speichern"}}. It is volatile because the OkHttp callback thread replaces it while other
   * threads read it.
   */
  private volatile JSONObject currentTranslations;

  // This indicates the SDKs current locale for choosing the correct
  // translation when looking up strings in the current translations
  private String currentLocale = "en-us";

  private Context context;

  public void setApiKey(String apiKey, Context c) {
    this.apiKey = apiKey;
    this.context = c;

    // Saved preferences take precedence over the asset only when their stored revision is above 0.
    // If neither source loads, currentRevision stays 0.
    if (hasRevisionOnDisc()) {
      restoreRevisionFromDisc();
    } else {
      loadRevisionFromBundle();
    }

    // This returns at once, and a newer revision may replace the table later on an OkHttp thread.
    // updateCurrentLocale then runs immediately, so lookups use the device locale even before the
    // fetch returns.
    fetchLatestTranslations();

    updateCurrentLocale();
  }

  private boolean hasRevisionOnDisc() {
    SharedPreferences prefs = context.getSharedPreferences("translations", Context.MODE_PRIVATE);
    return (prefs.getInt("revision", 0) > 0);
  }

  private void restoreRevisionFromDisc() {
    Log.d(TAG, "Restroring translations from disc");
    SharedPreferences prefs = context.getSharedPreferences("translations", Context.MODE_PRIVATE);
    String translationsJSONString = prefs.getString("translations", "");
    int revisionNumber = prefs.getInt("revision", 0);
    Log.d(TAG, ("Found revision: " + revisionNumber));
    // The revision-number test keeps the held table from going backwards. The JSON is parsed
    // before the revision is recorded, so a bad saved string leaves both unchanged.
    if (revisionNumber > currentRevision) {
      // Load the new revision
      try {
        currentTranslations = new JSONObject(translationsJSONString);
        currentRevision = revisionNumber;
        Log.d(TAG, "Restored revision: " + currentRevision);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void loadRevisionFromBundle() {
    Log.d(TAG, "Loading preloaded data from loquella.json if available");
    // The asset is read in one read() call into a buffer sized by available(), then decoded with
    // the platform default charset.
    try (InputStream is = context.getAssets().open("loquella.json")) {
      int size = is.available();
      if (size > 0) {
        Log.d(TAG, "Found loquella.json");
        byte[] buffer = new byte[size];
        is.read(buffer);
        String jsonString = new String(buffer);
        if (jsonString.length() > 0) {
          JSONObject response = new JSONObject(jsonString);
          // A missing "number" counts as 0, which is never newer, so such a file is ignored.
          int revisionNumber = response.optInt("number", 0);
          if (revisionNumber > currentRevision) {
            // Load the new revision
            Log.d(TAG, "New revision: " + revisionNumber);
            currentRevision = revisionNumber;
            currentTranslations = response.optJSONObject("translations");
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void saveCurrentRevisionToDocuments() {
    // Revision 0 means nothing has loaded, so nothing is written and the saved preferences stay as
    // they were.
    if (currentRevision > 0) {
      Log.d(TAG, "Saving revision " + currentRevision + " to disc");
      SharedPreferences prefs = context.getSharedPreferences("translations", Context.MODE_PRIVATE);
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putString("translations", currentTranslations.toString());
      prefsEditor.putInt("revision", currentRevision);
      prefsEditor.apply();
    }
  }

  private void fetchLatestTranslations() {
    Log.d(TAG, "Fetching latest translations with current revision at " + currentRevision);

    OkHttpClient client = new OkHttpClient();
    // The ref parameter carries the held revision, for example ref=0 on a first install with no
    // saved or bundled data.
    Request request = new Request.Builder()
        .url(KKUtils.server("http://api.loquella.io/v1/projects/" + apiKey + "/revisions/latest?ref=" + currentRevision))
        .build();

    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Something went wrong
        e.printStackTrace();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        String responseString = response.body().string();
        try {
          JSONObject json = new JSONObject(responseString);
          int revisionNumber = json.optInt("number", 0);
          // Uses the same newer-only rule as the local sources, so an equal or older response is
          // dropped without saving.
          if (revisionNumber > currentRevision) {
            // Load the new revision
            Log.d(TAG, "New revision: " + revisionNumber);
            currentRevision = revisionNumber;
            currentTranslations = json.optJSONObject("translations");
            saveCurrentRevisionToDocuments();
            updateCurrentLocale();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  /**
   * Posts {"source": key} to the mark_missing endpoint and ignores the reply. translate calls this
   * on every miss, so repeated lookups of one missing key each send a new request.
   */
  private void markMissingTranslation(String translationKey, String defaultTranslation) {
    Log.d(TAG, "Marking translation: " + translationKey);
    // Fire and forget from our end - There's no handling of errors
    try {
      JSONObject json = new JSONObject();
      json.put("source", translationKey);

      OkHttpClient client = new OkHttpClient();
      MediaType JSON = MediaType.parse("application/json; charset=utf-8");
      RequestBody body = RequestBody.create(JSON, json.toString());
      Request request = new Request.Builder()
          .url(KKUtils.server("http://api.loquella.io/v1/translations/" + apiKey + "/mark_missing"))
          .post(body)
          .build();
      client.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          // Something went wrong
          e.printStackTrace();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // We are not interested in what the server sends back
          response.close();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void updateCurrentLocale() {
    Configuration config = context.getResources().getConfiguration();
    Locale locale = config.locale;
    // Locale en_US gives "en-us". A locale with no country, such as plain French, gives "fr-",
    // which matches only entries stored under that exact form.
    currentLocale = locale.getLanguage().toLowerCase() + '-' + locale.getCountry().toLowerCase();
    Log.d(TAG, "Setting locale to " + currentLocale);
  }

  public String translate(String translationKey) {
    return translate(translationKey, null);
  }

  public String translate(String translationKey, String defaultTranslation) {
    // Search for a translation
    if (currentTranslations != null) {
      JSONObject r = currentTranslations.optJSONObject(translationKey);
      if (r != null) {
        String t = r.optString(currentLocale);
        // optString returns "" for an absent locale, so an empty stored string also counts as
        // missing.
        if (t.length() > 0) {
          return t;
        }
      }
    }

    // Translation not found so report this and return the default, or else the key
    markMissingTranslation(translationKey, defaultTranslation);
    return defaultTranslation != null ? defaultTranslation : translationKey;
  }

  public static void translate(Activity activity, int textId, String translationKey) {
    View view = activity.findViewById(textId);
    if (view != null) {
      // Button and EditText both extend TextView, so they are tested first. EditText gets a hint
      // and the others get their text, while missing ids and other view types are left unchanged.
      if (view instanceof Button) {
        ((Button) view).setText(LoquellaSDK.sharedInstance.translate(translationKey));
      } else if (view instanceof EditText) {
        ((EditText) view).setHint(LoquellaSDK.sharedInstance.translate(translationKey));
      } else if (view instanceof TextView) {
        ((TextView) view).setText(LoquellaSDK.sharedInstance.translate(translationKey));
      }
    }
  }
}
