package com.mirono.kayaklog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base64 text of whole files, for photos sent in a request's JSON.
 */
public class Base64 {

	public static String encodeFromFile(String path) throws IOException {
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		// The whole file is read into one array sized from its length, so the file must be under 2
		// GB.
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		// NO_WRAP leaves out line breaks, so the text can go straight into a JSON string. An empty
		// file gives an empty string.
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}
