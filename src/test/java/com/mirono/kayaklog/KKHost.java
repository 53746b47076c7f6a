package com.mirono.kayaklog;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirono.kayaklog.service.ManagersService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android plays for the app under Robolectric: starts the services the app
 * asks for, runs the main looper while background work finishes, and reads what a screen shows.
 */
public class KKHost {

    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer(0, "YOUR_SOCIAL_SECRET_KEY");
        server.start();
        // Set only after start, so the property holds the address of the running server.
        System.setProperty("kayaklog.server", server.url());
        return server;
    }

    /** The request code KKLoginActivity gives createPendingResult for the service's start. */
    static final int SERVICE_STARTED = 12;

    /**
     * Runs the services started since the last call, as the system would, and delivers the
     * service's pending result (code 10) to the activity that started it.
     */
    public static void runServices(Activity starter) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each call takes the intent off the queue, so the loop ends once every start recorded so
        // far has been run.
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ManagersService.class.getName())) {
                // Only ManagersService gets onStartCommand, with flags 0 and start id 1. KKTimer
                // is only created.
                Robolectric.buildService(ManagersService.class, i).create().startCommand(0, 1);
                // The result is delivered by hand, and only for an intent that carries the
                // "pending" extra.
                if (i.hasExtra("pending"))
                    shadowOf(starter).callOnActivityResult(SERVICE_STARTED, 10, null);
            } else if (i.getComponent().getClassName().equals(KKTimer.class.getName()))
                Robolectric.buildService(KKTimer.class, i).create();
        }
        // Lets work posted by the services' onCreate and onStartCommand run before the caller
        // looks at anything.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 20 s of background work. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of a 20 ms sleep come to about 20 s. The looper is idled before each check
        // so that callbacks posted from background threads have run.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The texts of the visible text views and buttons under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // An INVISIBLE or GONE view adds nothing, and neither does anything beneath it.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Empty text falls back to the hint. A view with neither gives the string "null".
            texts.add(tv.getText().length() > 0 ? tv.getText().toString() : String.valueOf(tv.getHint()));
        }
        // Children are visited in index order, depth first.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
