// Stand-in for the support library's AppCompatActivity: a platform Activity with the two calls the
// app makes, the action bar (hidden through the platform's own, when the theme has one) and a fragment manager.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // Never null, unlike AppCompat's, which can be null.
        return new ActionBar(getActionBar());
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public static class ActionBar {
        private final android.app.ActionBar bar;

        ActionBar(android.app.ActionBar bar) {
            this.bar = bar;
        }

        public void hide() {
            if (bar != null)
                bar.hide();
        }
    }
}
