package com.mirono.kayaklog;

import android.os.Looper;

import com.mirono.kayaklog.ui.KKLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android would, with the stand-in server on loopback:
 * KKApplication, then KKLoginActivity, which starts ManagersService; prints what the login screen
 * shows. It asserts nothing. Run: mvn -q test -Dtest=KKStart
 */
@RunWith(RobolectricTestRunner.class)
public class KKStart extends KKAppTest {

    @Test
    public void startTheApp() {
        KKLoginActivity login = start();
        // Three seconds of main-looper time let delayed posts on the login screen run before its
        // texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Login screen: " + KKHost.texts(login));
    }
}
