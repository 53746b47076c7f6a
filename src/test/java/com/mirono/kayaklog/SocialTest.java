/*
 * Drives the app's social features under Robolectric, including Facebook sign-in through the
 * AccessToken test user, share settings that must survive a service restart, and automatic posts
 * at the start and finish of a log. It also covers photo sharing on Facebook and on Twitter
 * through its authorization page. The tests share the server from KKAppTest (accounts, tweets,
 * access tokens) and the static AccessToken feed. To mimic a new start, they clear the managers
 * through ManagersService's setters and reset KKApplication.IS_STARTED.
 */
package com.mirono.kayaklog;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.mirono.kayaklog.data.KKPhoto;
import com.mirono.kayaklog.data.KKRouteConverter;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.ui.KKCameraPhoto;
import com.mirono.kayaklog.ui.KKDashboardActivity;
import com.mirono.kayaklog.ui.KKLogActivity;
import com.mirono.kayaklog.ui.KKLoginActivity;
import com.mirono.kayaklog.ui.KKSettingsActivity;
import com.mirono.kayaklog.ui.KKSettingsShareActivity;
import com.mirono.kayaklog.ui.KKSummaryActivity;
import com.mirono.kayaklog.ui.KKTwitterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialTest extends KKAppTest {

    /**
     * The test user must be set before the click, because a login signs in only the user given to
     * setTestUser. Setting it also signs out and empties the feed.
     */
    private static KKDashboardActivity facebookLogin() throws Exception {
        AccessToken.setTestUser(new JSONObject().put("id", "1001").put("name", "Fia Paddler").put("email", "fia@kayak.no"));
        start().findViewById(R.id.btnFacebook).performClick();
        return next(KKDashboardActivity.class);
    }

    @Test
    public void facebookSignInLogsInSociallyAndTheNextStartByItself() throws Exception {
        // A click with no test user to sign in must leave the server without accounts and with no
        // current token.
        KKLoginActivity login = start();
        login.findViewById(R.id.btnFacebook).performClick();
        KKHost.idle();
        assertTrue(server.accounts.isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());

        freshProcess();
        KKDashboardActivity dashboard = facebookLogin();
        assertEquals("Fia Paddler", text(dashboard, R.id.tvName));
        // The server account is keyed by the Facebook e-mail and named after the Facebook name.
        assertEquals("Fia Paddler", server.accounts.get("fia@kayak.no").username);

        // Dropping the Facebook manager and clearing IS_STARTED makes start() go through start-up
        // again. The still-current token must then reach the dashboard without a click and without
        // creating a second account.
        ManagersService.setFacebookManager(null);
        KKApplication.IS_STARTED = false;
        start();
        assertEquals("Fia Paddler", text(next(KKDashboardActivity.class), R.id.tvName));
        assertEquals(1, server.accounts.size());

        // Once signed out, a restart stays on the login form, and after two seconds the loading
        // panel is hidden.
        LoginManager.getInstance().logOut();
        ManagersService.setFacebookManager(null);
        KKApplication.IS_STARTED = false;
        KKLoginActivity signedOut = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, signedOut.findViewById(R.id.llLoading).getVisibility());
    }

    @Test
    public void theShareSettingsHoldAfterTheServiceRestarts() throws Exception {
        account("ann@kayak.no", "secret", "Ann Paddler");
        login("ann@kayak.no", "secret").findViewById(R.id.btnSettings).performClick();
        next(KKSettingsActivity.class).findViewById(R.id.llShare).performClick();
        ActivityController<KKSettingsShareActivity> share = Robolectric.buildActivity(KKSettingsShareActivity.class,
                app().getNextStartedActivity()).setup();
        // Only the finish toggle is switched on. Destroying the screen afterwards is what must
        // store the choice.
        share.get().findViewById(R.id.tbAutoShareFinish).performClick();
        share.pause().stop().destroy();

        // A newly created service (start id 2) must load the saved settings, so finish is on and
        // start stays off.
        Robolectric.buildService(ManagersService.class).create().startCommand(0, 2);
        assertTrue(KKApplication.getSettings().autoShareFinish && !KKApplication.getSettings().autoShareStart);
        // A fresh share screen must show the saved toggle as checked.
        ToggleButton finish = Robolectric.buildActivity(KKSettingsShareActivity.class).setup().get().findViewById(R.id.tbAutoShareFinish);
        assertTrue(finish.isChecked());
    }

    @Test
    public void autoSharePostsTheStartAndTheFinishWhenSignedIn() throws Exception {
        KKDashboardActivity dashboard = facebookLogin();
        // These are set after sign-in, so the posts below use US units.
        KKApplication.getSettings().autoShareStart = true;
        KKApplication.getSettings().autoShareFinish = true;
        KKApplication.getSettings().USAFormat = true;
        dashboard.findViewById(R.id.btnNewLog).performClick();
        KKLogActivity log = next(KKLogActivity.class);
        log.findViewById(R.id.btnNewLog).performClick();
        // Starting the log posts the start message as the first feed entry.
        assertEquals("Fia Paddler has just started logging a kayak trip with Kayaklog", AccessToken.getTestFeed().get(0).getString("message"));
        fix(1, 59.900, 2);
        fix(10, 59.901, 3);
        log.findViewById(R.id.btnNewLog).performClick();
        log.findViewById(R.id.btnStop).performClick();
        KKSummaryActivity summary = next(KKSummaryActivity.class);
        // The expected message takes its numbers from a US-unit converter over the same current
        // route, so it checks the wording and units rather than fixed values.
        KKRouteConverter c = new KKRouteConverter(KKApplication.getRouteManager().getCurrentRoute(), true);
        summary.findViewById(R.id.btnSave).performClick();
        assertEquals("Fia Paddler has just travelled " + c.getDistance() + " mi in 00:00:10 with the average speed of "
                + c.getAverageSpeed() + " mph http://www.kayaklog.net", AccessToken.getTestFeed().get(1).getString("message"));

        // After sign-out, starting another log must post nothing, so the feed stays at two
        // entries.
        LoginManager.getInstance().logOut();
        log.findViewById(R.id.btnNewLog).performClick();
        assertEquals(2, AccessToken.getTestFeed().size());
    }

    private static KKCameraPhoto photoScreen() throws Exception {
        // A real 64×48 JPEG is written to a temporary file and added to the photo manager's list,
        // which the shares below read at index 0.
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        KKApplication.getPhotoManager().getPhotos().add(new KKPhoto(null, 8, file.getPath(), file.getPath()));
        return Robolectric.buildActivity(KKCameraPhoto.class).setup().get();
    }

    /** The user's way: Share opens the menu and waits, the menu's button chooses and closes it. */
    private static void share(KKCameraPhoto photo, int button) {
        View menu = photo.findViewById(R.id.llMenu), share = photo.findViewById(R.id.btnShare);
        share.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertFalse(share.isEnabled());
        photo.findViewById(button).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(share.isEnabled());
    }

    @Test
    public void aPhotoIsSharedOnFacebook() throws Exception {
        facebookLogin();
        KKCameraPhoto photo = photoScreen();
        share(photo, R.id.btnFacebook);
        assertEquals(1, AccessToken.getTestFeed().size());
        // The Facebook post carries the photo's file path as its image.
        assertEquals(KKApplication.getPhotoManager().getPhotos().get(0).filePath, AccessToken.getTestFeed().get(0).getString("image"));
    }

    /** Acts as the authorization page: the user allows, or the page answers another verifier. */
    private static void authorize(KKCameraPhoto photo, boolean allow) throws Exception {
        // Sharing on Twitter runs off the main thread, so the test waits until the photo screen
        // starts the page for a result.
        KKHost.idleUntil(() -> shadowOf(photo).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(photo).getNextStartedActivityForResult();
        // The photo screen must start the page under request code 33.
        assertEquals(33, page.requestCode);
        KKTwitterActivity twitter = Robolectric.buildActivity(KKTwitterActivity.class, page.intent).setup().get();
        // The page's web view is the first child of the activity's content view.
        WebView web = (WebView) ((android.view.ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
        // Reads the whole page the intent's URL serves (the \A delimiter makes the stream a single
        // token) and takes its first link as the callback.
        String html = new Scanner(new URL(page.intent.getStringExtra("url")).openStream()).useDelimiter("\\A").next();
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        link.find();
        // To refuse, the callback keeps its form but carries a different verifier, so the token
        // exchange fails.
        String callback = allow ? link.group(1) : link.group(1).replaceAll("oauth_verifier=\\w+", "oauth_verifier=forged");
        // The activity's WebViewClient must take over the callback URL (return true) and finish
        // the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        assertTrue(twitter.isFinishing());
    }

    @Test
    public void aPhotoIsSharedOnTwitterAfterTheAuthorizationPage() throws Exception {
        account("ann@kayak.no", "secret", "Ann Paddler");
        login("ann@kayak.no", "secret");
        KKCameraPhoto photo = photoScreen();
        share(photo, R.id.btnTwitter);
        authorize(photo, false);
        // A refused verifier must end in the social login error dialog.
        KKHost.idleUntil(() -> KKText.LOGIN_SOCIAL_ERROR.equals(dialog()));

        share(photo, R.id.btnTwitter);
        KKHost.idleUntil(() -> shadowOf(photo).peekNextStartedActivityForResult() != null);
        Intent page = shadowOf(photo).getNextStartedActivityForResult().intent;
        // Pressing back on the page cancels, and after a short wait no tweet has reached the
        // server.
        Robolectric.buildActivity(KKTwitterActivity.class, page).setup().get().onBackPressed();
        Thread.sleep(300);
        assertTrue(server.tweets.isEmpty());

        share(photo, R.id.btnTwitter);
        authorize(photo, true);
        KKHost.idleUntil(() -> server.tweets.size() == 1);
        assertEquals(" [media]", server.tweets.get(0));

        // Clearing both the service's Twitter manager and the static client forces a new client to
        // be built, which must read the token saved by the earlier authorization.
        ManagersService.setTwitterManager(null);
        com.mirono.kayaklog.social.twitter.KKTwitterManager.twitter = null;
        KKCameraPhoto again = photoScreen();
        share(again, R.id.btnTwitter);
        KKHost.idleUntil(() -> server.tweets.size() == 2);   // no page: the saved token was restored

        server.accessTokens.clear();   // the user takes the app's access back
        share(again, R.id.btnTwitter);
        // With its access token revoked on the server, the restored token is refused and the post
        // error dialog shows.
        KKHost.idleUntil(() -> KKText.SOCIAL_POST_ERROR.equals(dialog()));
    }
}
