/*
 * Keeps the in-memory list of photo records that listeners observe, and moves image files between
 * the camera, app storage and the server API. setPhotos replaces the list and notifies listeners.
 * A background thread then fetches each missing full image and preview, and notifies again when
 * done. Taking a photo needs genFileName first, so the camera can write to getFilePath, and then
 * addPhoto builds the preview and sends the record. getEnabled depends on the route id copied by
 * the last setRouteId call.
 */
package com.mirono.kayaklog.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.service.ManagersService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The user's photos: taken with the camera for a route, sent to the server, and downloaded from it
 * after a login.
 */
public class KKPhotoManager {

	/**
	 * getPhotos returns this same Vector, so callers see later changes. announce runs both on the
	 * caller's thread and on the download thread.
	 */
	private final Vector<KKPhoto> photos = new Vector<KKPhoto>();
	private final Vector<KKPhotoListener> listeners = new Vector<KKPhotoListener>();
	private int routeId;
	private String filePath;

	public Vector<KKPhoto> getPhotos() {
		return photos;
	}

	/**
	 * Takes the server's list; the files not here yet are downloaded in the background.
	 */
	public void setPhotos(final Vector<KKPhoto> list) {
		photos.removeAllElements();
		photos.addAll(list);
		announce();
		// The thread loops over the passed list rather than photos, so a later setPhotos or
		// deletePhoto does not change which files this pass fetches. Listeners hear twice: once at
		// once, and once from this thread after all downloads.
		new Thread(new Runnable() {
			public void run() {
				for (KKPhoto photo : list) {
					download(photo.url, photo.filePath);
					download(photo.urlPrev, photo.filePathPrev);
				}
				announce();
			}
		}).start();
	}

	private void download(String url, String path) {
		// A file already on disk is kept, so it is never fetched again.
		if (new File(path).exists())
			return;
		Bitmap bitmap = KKUtils.getBitmapFromURL(url);
		// A failed fetch writes nothing, so the file stays missing and a later setPhotos tries it
		// again.
		if (bitmap != null)
			save(bitmap, path);
	}

	private void save(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Every saved image is re-encoded as JPEG at quality 90, whatever its source format.
			// An IOException from opening or closing the file is only logged.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			KKUtils.log("KAYAK KKPhotoManager save", "error : " + e.toString());
		}
	}

	private File directory() {
		return ManagersService.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	public String url2path(String url, boolean thumbnail) {
		// The name is the text after the last '/'. For example, "…/img/a.jpg" with thumbnail true
		// gives "<pictures dir>/prev_a.jpg". A URL without '/' keeps the whole string, since
		// lastIndexOf gives -1 and -1 + 1 is 0.
		String name = url.substring(url.lastIndexOf('/') + 1);
		return new File(directory(), (thumbnail ? "prev_" : "") + name).getPath();
	}

	public void addListener(KKPhotoListener l) {
		listeners.add(l);
	}

	public void removeListener(KKPhotoListener l) {
		listeners.remove(l);
	}

	public void removeAllListeners() {
		listeners.removeAllElements();
	}

	private void announce() {
		// Iterates over a copy, so photosUpdate may add or remove listeners without a
		// ConcurrentModificationException.
		for (KKPhotoListener l : new Vector<KKPhotoListener>(listeners))
			l.photosUpdate();
	}

	public void setRouteId() {
		// A snapshot: getEnabled reflects the route id as it was at the last call, not the route
		// manager's current one.
		routeId = ManagersService.getRouteManager().getRouteId();
	}

	/**
	 * New photos belong to a route, so there must be one.
	 */
	public boolean getEnabled() {
		return routeId != 0;
	}

	public void genFileName() {
		// The millisecond timestamp keeps names apart unless two calls fall in the same
		// millisecond. Until the first call, filePath is null.
		filePath = new File(directory(), "photo_" + System.currentTimeMillis() + ".jpg").getPath();
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * The camera has written the photo at getFilePath(): make its preview and send it.
	 */
	public void addPhoto() {
		File file = new File(filePath);
		String filePathPrev = new File(file.getParent(), "prev_" + file.getName()).getPath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at 1/8 of the width and height, so 4000x3000 becomes 500x375. If decoding fails,
		// no preview is written, but the record still names filePathPrev.
		options.inSampleSize = 8;
		Bitmap preview = BitmapFactory.decodeFile(filePath, options);
		if (preview != null)
			save(preview, filePathPrev);

		// The record carries the last known location and the route id from setRouteId. Listeners
		// see it before the server answers; the server id and URLs arrive later through
		// setServerValue.
		KKPhoto photo = new KKPhoto(ManagersService.getLocationProvider().getLastLocation(), routeId, filePath, filePathPrev);
		photos.add(photo);
		announce();
		ManagersService.getServerApi().sendPhoto(photo, null);
	}

	/**
	 * The server's answer to sendPhoto.
	 */
	public void addPhoto(KKPhoto photo, int id, String url, String urlPrev) {
		// The record is already in photos, so only a notification is needed.
		photo.setServerValue(id, url, urlPrev);
		announce();
	}

	public void deletePhoto(int index) {
		// An index out of range throws here, before any notification or server call.
		KKPhoto photo = photos.remove(index);
		announce();
		ManagersService.getServerApi().deletePhoto(photo, null);
	}
}
