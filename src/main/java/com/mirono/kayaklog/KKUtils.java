/*
 * Static helpers for the rest of the app: a one-button message dialog, an MD5 hex hash, a URL host
 * override, bitmap download, Java serialization of objects to app-private files, and logging to
 * both logcat and a file under logDirectory. The file and network helpers report failures through
 * log() and return null or nothing instead of throwing.
 */
package com.mirono.kayaklog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KKUtils {

	static File logDirectory;

	public static void makeDialog(Context ctx, String text) {
		final Dialog dialog = new Dialog(ctx);
		// The window background is made transparent so that only the drawing of R.layout.dialog
		// shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		TextView tvText = (TextView)dialog.findViewById(R.id.tvText);
		tvText.setText(text);
		Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public static String getHash(String key) throws NoSuchAlgorithmException {
		StringBuffer hash = new StringBuffer();
		MessageDigest digest = MessageDigest.getInstance("md5");
		digest.reset();
		// getBytes uses the platform default charset, so keys with non-ASCII characters hash
		// according to that charset.
		digest.update(key.getBytes());

		byte[] bytes = digest.digest();

		for (byte b : bytes) {
			// Masking with 0xFF turns a negative byte into 0..255, and the padding keeps two
			// digits. Byte -1 gives "ff", and byte 10 gives "a" and then "0a", so the result is
			// always 32 lowercase hex characters.
			String byteValue = Integer.toHexString(b & 0xFF);

			if (byteValue.length() == 1) {
				byteValue = "0" + byteValue;
			}

			hash.append(byteValue);
		}

		return hash.toString();
	}

	/**
	 * The address with its scheme and host taken from the system property kayaklog.server (as
	 * "http://127.0.0.1:8080"), which points the outside services at this machine; unset, as given.
	 */
	public static String server(String url) {
		String server = System.getProperty("kayaklog.server");
		return server == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", server);
	}

	/**
	 * Blocks on the network in the calling thread, so on Android it must run off the main thread.
	 * Any failure, including a bad URL, returns null.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			return myBitmap;
		} catch (Exception e) {
			log("KAYAK KKUtils getBitmapFromURL", "error : " + e.toString());
			return null;
		}
	}

	public static void writeObject(Context ctx, String filename, Object object) {
		try {
			// NullPointerException is not among the caught types, so a null object makes this
			// method throw to the caller.
			log("KAYAK KKUtils writeObject", "filename = " + filename + " object = " + object.toString());
			// MODE_PRIVATE replaces any existing file with that name.
			FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(object);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			log("KAYAK KKUtils writeObject", "error : " + e.toString());
		} catch (IOException e) {
			log("KAYAK KKUtils writeObject", "error : " + e.toString());
		}
	}

	public static Object readObject(Context ctx, String filename) {
		try {
			log("KAYAK KKUtils readObject", "filename = " + filename);
			FileInputStream fis = ctx.openFileInput(filename);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				// A missing file, a read error or an unknown class all give null, so callers must
				// treat null as "nothing read" before casting.
				Object object = ois.readObject();
				ois.close();
				return object;
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
			log("KAYAK KKUtils readObject", "error : " + e.toString());
			return null;
		} catch (IOException e) {
			log("KAYAK KKUtils readObject", "error : " + e.toString());
			return null;
		} catch (ClassNotFoundException e) {
			log("KAYAK KKUtils readObject", "error : " + e.toString());
			return null;
		}
	}

	public static void log(String TAG, String msg){
		Log.d(TAG, msg);
		// Each entry becomes three lines in the file: the tag, the message, and then a line
		// holding one space as a separator. Each appendLog call reopens the file.
		appendLog(TAG);
		appendLog(msg);
		appendLog(" "); 
	}

	private static void appendLog(String text) {       
		if (logDirectory == null) {
			return;
		}
		// Every entry is appended to this single log.file, and nothing here truncates it.
		File logFile = new File(logDirectory, "log.file");
		if (!logFile.exists())
		{
			try
			{
				logFile.createNewFile();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			//BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
			buf.append(text);
			buf.newLine();
			buf.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
