/*
 * Tests the camera roll against a StandInServer account: taking photos, uploading them,
 * downloading them again after a fresh process, refusing the camera without a route, reporting a
 * failed capture, and deleting and opening photos. Robolectric has no camera, so takePhoto acts as
 * one: it takes the capture intent the roll started, writes a JPEG where that intent asks, and
 * delivers the result to the roll. MediaProvider is registered under the media authority first, so
 * the app's calls to that authority get an answer.
 */
package com.mirono.kayaklog;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.ImageView;

import com.mirono.kayaklog.data.KKPhoto;
import com.mirono.kayaklog.ui.KKCameraPhoto;
import com.mirono.kayaklog.ui.KKCameraRollActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends KKAppTest {

    /** The system's media provider, as far as the camera intent needs it: the scanned file keeps its uri. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers every method by wrapping the path in arg as a file uri under EXTRA_STREAM;
         * method and extras are ignored.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining operations store nothing: queries return null and writes change nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * Registers the provider and creates the account before logging in, then opens the roll from
     * the dashboard's camera button. With withRoute the account holds route 8, which photos then
     * belong to.
     */
    private KKCameraRollActivity cameraRoll(boolean withRoute) throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        StandInServer.Account ann = account("ann@kayak.no", "secret", "Ann Paddler");
        if (withRoute)
            ann.logged.put(8, route(8, "Bay", "2024-06-10 08:00:00", 3, 3600, 10));
        login("ann@kayak.no", "secret").findViewById(R.id.btnCamera).performClick();
        return next(KKCameraRollActivity.class);
    }

    /** Acts as the camera: writes a picture at EXTRA_OUTPUT and answers with the result code. */
    private static void takePhoto(KKCameraRollActivity roll, int resultCode) throws Exception {
        roll.findViewById(R.id.btnCamera).performClick();
        // Only the capture intent is used; its EXTRA_OUTPUT names the file the app will look for.
        Intent camera = camera(roll);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file must exist before the result is delivered, so the blank 640×480 JPEG is written
        // first.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // receiveResult finds the request code the roll used for this intent, so onActivityResult
        // gets the result under that code.
        shadowOf(roll).receiveResult(camera, resultCode, null);
    }

    /**
     * Takes started-for-result intents until a capture intent appears; other intents taken on the
     * way are dropped, and null means no capture was started.
     */
    private static Intent camera(Activity activity) {
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.intent.getAction()))
                return i.intent;
        return null;
    }

    /**
     * Rows are created by populateItems, as the list is not laid out; rows hold up to two photos,
     * so three photos make two rows.
     */
    private static int rows(KKCameraRollActivity roll) {
        ListView list = roll.getListView();
        shadowOf(list).populateItems();
        return list.getChildCount();
    }

    @Test
    public void aPhotoTakenForTheRouteReachesTheServerAndTheNextLoginDownloadsIt() throws Exception {
        KKCameraRollActivity roll = cameraRoll(true);
        takePhoto(roll, Activity.RESULT_OK);
        takePhoto(roll, Activity.RESULT_OK);
        takePhoto(roll, Activity.RESULT_OK);
        assertEquals(2, rows(roll));
        StandInServer.Account ann = server.accounts.get("ann@kayak.no");
        // Waits until the server holds all three and the last local photo carries a nonzero id,
        // the sign the upload has come back.
        KKHost.idleUntil(() -> ann.photos.size() == 3 && KKApplication.getPhotoManager().getPhotos().get(2).id != 0);
        KKPhoto photo = KKApplication.getPhotoManager().getPhotos().get(0);
        assertEquals(8, photo.routeId);
        // Photo 0 belongs to route 8, the only route when it was taken.
        assertTrue(photo.url.endsWith(".jpg") && new File(photo.filePathPrev).exists());

        // With the local files deleted and a fresh process, the next login can only get the
        // pictures back by downloading them.
        for (KKPhoto p : KKApplication.getPhotoManager().getPhotos()) {
            new File(p.filePath).delete();
            new File(p.filePathPrev).delete();
        }
        freshProcess();
        KKHost.idle();
        login("ann@kayak.no", "secret");
        // The last photo's preview file marks the end of the downloads.
        KKHost.idleUntil(() -> new File(KKApplication.getPhotoManager().getPhotos().get(2).filePathPrev).exists());
        assertEquals(3, KKApplication.getPhotoManager().getPhotos().size());
        assertTrue(new File(KKApplication.getPhotoManager().getPhotos().get(0).filePath).exists());
    }

    @Test
    public void withoutARouteNoCameraStartsAndAFailedCaptureIsTold() throws Exception {
        KKCameraRollActivity roll = cameraRoll(false);
        roll.findViewById(R.id.btnCamera).performClick();
        // Without a route the roll starts no capture and shows a dialog instead.
        assertNull(camera(roll));
        assertDialog("You need to have at least one log available to make photos");

        // Adds a route with id 3 and points the photo manager at it, so the camera can start.
        KKApplication.getRouteManager().addRoute(new com.mirono.kayaklog.data.KKRoute(1) {{ id = 3; }});
        KKApplication.getPhotoManager().setRouteId();
        // RESULT_FIRST_USER is not RESULT_OK, so the capture counts as failed and no row appears.
        takePhoto(roll, Activity.RESULT_FIRST_USER);
        assertDialog("Image capture failed...");
        assertEquals(0, rows(roll));
    }

    @Test
    public void editDeletesPhotosAndATapOpensOne() throws Exception {
        KKCameraRollActivity roll = cameraRoll(true);
        takePhoto(roll, Activity.RESULT_OK);
        takePhoto(roll, Activity.RESULT_OK);
        StandInServer.Account ann = server.accounts.get("ann@kayak.no");
        KKHost.idleUntil(() -> ann.photos.size() == 2 && KKApplication.getPhotoManager().getPhotos().get(1).id != 0);

        // iv2 is the second photo of row 0; the viewer receives its index, 1.
        roll.getListView().getChildAt(0).findViewById(R.id.iv2).performClick();
        KKCameraPhoto photo = next(KKCameraPhoto.class);
        assertNotNull(((ImageView) photo.findViewById(R.id.ivPhoto)).getDrawable());
        assertEquals(1, photo.getIntent().getIntExtra("number", -1));

        // Edit mode shows delete buttons on each slot; btn1 deletes the row's first photo.
        roll.findViewById(R.id.btnEdit).performClick();
        rows(roll);
        View row = roll.getListView().getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn2).getVisibility());
        int first = KKApplication.getPhotoManager().getPhotos().get(0).id;
        row.findViewById(R.id.btn1).performClick();
        KKHost.idle();
        // The local list shrinks at once and the server copy goes later, so the two are checked in
        // that order.
        assertEquals(1, KKApplication.getPhotoManager().getPhotos().size());
        KKHost.idleUntil(() -> !ann.photos.containsKey(first));
        rows(roll);
        // With one photo left, row 0's second slot has no delete button.
        assertEquals(View.GONE, roll.getListView().getChildAt(0).findViewById(R.id.btn2).getVisibility());

        // Leaving edit mode removes btn1 from the row and deletes nothing more.
        roll.findViewById(R.id.btnEdit).performClick();
        rows(roll);
        assertNull(roll.getListView().getChildAt(0).findViewById(R.id.btn1));
        assertFalse(KKApplication.getPhotoManager().getPhotos().isEmpty());
    }
}
