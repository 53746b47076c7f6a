package com.mirono.kayaklog;

import com.mirono.kayaklog.ui.KKLoginActivity;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android would: KKApplication, then KKLoginActivity,
 * which starts ManagersService; prints what the login screen shows. It asserts nothing.
 * Run: mvn -q test -Dtest=KKStart
 */
@RunWith(RobolectricTestRunner.class)
public class KKStart {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = KKHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        ActivityController<KKLoginActivity> login = Robolectric.buildActivity(KKLoginActivity.class).setup();
        KKHost.runServices(login.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Login screen: " + KKHost.texts(login.get()));
    }
}
