/*
 * Describes one photo on a route: its position, its route id, local paths to a full image and a
 * preview, and a server id and URLs set through setServerValue. With a null Location, lat and lng
 * stay 0.0. getBitmap decodes the full image scaled down, and the Base64 methods encode either
 * file.
 */
package com.mirono.kayaklog.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.mirono.kayaklog.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public class KKPhoto implements Serializable {

	private static final long serialVersionUID = 1L;
	public int id;
	public double lat;
	public double lng;
	public int routeId;
	public String filePath;
	public String filePathPrev;
	public String url;
	public String urlPrev;

	public KKPhoto(Location loc, int routeId,
			String filePath, String filePathPrev) {
		if (loc != null) {
			this.lat = loc.getLatitude();
			this.lng = loc.getLongitude();
		}

		this.routeId = routeId;
		this.filePath = filePath;
		this.filePathPrev = filePathPrev;
	}

	public void setServerValue(int id, String url, String urlPrev) {
		this.id = id;
		this.url = url;
		this.urlPrev = urlPrev;
	}

	public KKPhoto(int id, double lat, double lng, int routeId, String url,
			String urlPrev, String filePath, String filePathPrev) {
		this.id = id;
		this.lat = lat;
		this.lng = lng;
		this.routeId = routeId;
		this.url = url;
		this.urlPrev = urlPrev;
		this.filePath = filePath;
		this.filePathPrev = filePathPrev;
	}

	public Bitmap getBitmap() throws IOException {
		int inSampleSize;

		FileInputStream fis = new FileInputStream(filePath);

		// first pass reads only the image dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight and returns no bitmap; it consumes the
		// stream, so the file is opened again below.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(fis, null, options);
		fis.close();

		int w = options.outWidth;
		int h = options.outHeight;

		// The short side sets the scale: a 4000x3000 image gives round(3000 / 320) = 9, and a
		// 1080x1920 image gives round(1080 / 480) = 2; a result of 0 or 1 decodes at full size.
		if (w > h) {
			inSampleSize = Math.round((float) h / (640 / 2));
		} else {
			inSampleSize = Math.round((float) w / (960 / 2));
		}

		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = inSampleSize;

		// RGB_565 uses two bytes per pixel and drops alpha.
		options2.inPreferredConfig = Bitmap.Config.RGB_565;

		fis = new FileInputStream(filePath);

		Bitmap b = BitmapFactory.decodeStream(fis, null, options2);

		fis.close();

		return b;
	}

	public Bitmap getBitmapSmall() {

		return BitmapFactory.decodeFile(filePathPrev);
	}

	public String getBase64() throws IOException {
		return Base64.encodeFromFile(filePath);
	}

	public String getBase64Prev() throws IOException {
		return Base64.encodeFromFile(filePathPrev);
	}
}
