/*
 * Keeps the encoded encryption key in a file private to the app.
 */
package com.galtetia.security;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class KeyFile {

	private static final String FILE_NAME = "key";

	/**
	 * Writes the key, replacing any key saved before.
	 */
	public void createAndSaveFile(Context context, String key) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			out.write(key.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException("Could not save the key", e);
		} finally {
			close(out);
		}
	}

	/**
	 * Returns the saved key, or null when none was saved.
	 */
	public String readFile(Context context) {
		FileInputStream in = null;
		try {
			in = context.openFileInput(FILE_NAME);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[256];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			return buf.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	private void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
