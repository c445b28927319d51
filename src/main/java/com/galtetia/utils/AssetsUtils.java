/*
 * Static helpers for the guide's images: bundled in the assets, kept (optionally encrypted) on the
 * SD card, or downloaded, decoded at a requested size.
 */
package com.galtetia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.galtetia.base64Encoder.Base64Coder;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.security.Encrypter;
import com.galtetia.store.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AssetsUtils {

	private AssetsUtils() {
	}

	/**
	 * Loads an image from the assets as a Drawable; null when the asset is missing or unreadable.
	 */
	public static Drawable getDrawable(Context context, String assetPath) {
		InputStream in = null;
		try {
			in = context.getAssets().open(assetPath);
			return Drawable.createFromStream(in, assetPath);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	public static Drawable getImageFromAssets(Context context, String path) {
		return getDrawable(context, path);
	}

	public static Drawable getBitmapDrawable(Context context, String path) {
		Bitmap b = getBitmapFromAssets(context, path);
		return (b != null) ? new BitmapDrawable(context.getResources(), b) : null;
	}

	public static Bitmap getBitmapFromAssets(Context context, String path) {
		try {
			return decode(readAll(context.getAssets().open(path)), 0, 0);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A bundled copy of a downloadable image, decoded at about the requested size; null when the
	 * guide doesn't ship it.
	 */
	public static BitmapDrawable getNetworkBitmapInAssets(Context context, String localName, int reqWidth,
			int reqHeight) {
		try {
			Bitmap b = decode(readAll(context.getAssets().open(localName)), reqWidth, reqHeight);
			return (b != null) ? new BitmapDrawable(context.getResources(), b) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The guide's custom background (portrait or landscape asset) on the screen's root, when the
	 * guide has one.
	 */
	public static void loadBackground(boolean landscape, View root, Activity activity) {
		if (root == null || activity == null) {
			return;
		}
		String[] backgrounds = aGuideDatabase.getInstance(activity).getCustomBackground();
		if (backgrounds != null) {
			String name = (landscape && backgrounds[1] != null && backgrounds[1].length() > 0) ? backgrounds[1]
					: backgrounds[0];
			Drawable bg = getBitmapDrawable(activity, name);
			if (bg != null) {
				root.setBackgroundDrawable(bg);
			}
		}
	}

	public static void loadBackground(LinearLayout root, Activity activity) {
		if (activity != null) {
			loadBackground(isLandscape(activity), root, activity);
		}
	}

	public static void loadSecondaryBackground(LinearLayout root, Activity activity) {
		loadBackground(root, activity);
	}

	private static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isSDCardEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's media folder on the SD card (internal storage without one), ending with "/".
	 */
	public static String getSDPath(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * Folder of the offline map archives, ending with "/".
	 */
	public static String getSDOSMapsPath(Context context) {
		return getSDPath(context) + "maps/";
	}

	public static boolean existsImageInSD(Context context, String name) {
		return name != null && new File(getSDPath(context) + name).isFile();
	}

	/**
	 * Stores a bitmap at fullPath, as PNG for a "png" type and JPEG otherwise, encrypted when the
	 * guide encrypts its images. An existing file is only replaced when overwrite is set.
	 */
	public static void saveFile(Context context, int quality, Preferences prefs, Bitmap bitmap, String fullPath,
			String name, String mimeType, boolean overwrite) {
		File file = new File(fullPath);
		if (bitmap == null || (file.exists() && !overwrite)) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress("png".equalsIgnoreCase(mimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
				quality, bytes);
		writeFile(context, file, bytes.toByteArray(), prefs != null && prefs.isEncriptationEnabled());
	}

	public static Bitmap getEncryptedBitmapInSD(Context context, String fullPath, boolean encrypted) {
		byte[] data = readFile(context, new File(fullPath), encrypted);
		return (data != null) ? decode(data, 0, 0) : null;
	}

	/**
	 * An image stored on the SD card under its local name; null when it isn't there.
	 */
	public static BitmapDrawable getEncryptedImageInSD(Context context, String localName, boolean encrypted,
			int reqWidth, int reqHeight) {
		if (localName == null) {
			return null;
		}
		byte[] data = readFile(context, new File(getSDPath(context) + localName), encrypted);
		Bitmap b = (data != null) ? decode(data, reqWidth, reqHeight) : null;
		return (b != null) ? new BitmapDrawable(context.getResources(), b) : null;
	}

	/**
	 * A downloaded image: read from its copy on the SD card, or downloaded and its copy stored
	 * there (encrypted when asked). Null when it can't be had.
	 */
	public static Bitmap getEncryptedNetworkBitmapInSD(Context context, String url, boolean encrypted, int reqWidth,
			int reqHeight) {
		if (url == null) {
			return null;
		}
		File copy = new File(getSDPath(context) + "net_" + Integer.toHexString(url.hashCode()) + "_" + url.length());
		byte[] data = readFile(context, copy, encrypted);
		if (data == null) {
			data = download(url);
			if (data != null && isSDCardEnabled()) {
				writeFile(context, copy, data, encrypted);
			}
		}
		return (data != null) ? decode(data, reqWidth, reqHeight) : null;
	}

	/**
	 * Blocking download of an image at full size; null on failure.
	 */
	public static Bitmap downloadImage(String url) {
		byte[] data = download(url);
		return (data != null) ? decode(data, 0, 0) : null;
	}

	/**
	 * The largest power of two that keeps the image at least as big as asked; 1 when no size is
	 * asked, -1 when the bounds couldn't be read (nothing to decode).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return -1;
		}
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while ((options.outWidth / (inSampleSize * 2)) >= reqWidth
					&& (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static Bitmap decode(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		if (inSampleSize == -1) {
			return null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Follows redirects, also from http to https (profile pictures). The guide database keeps
	 * download URLs Base64-encoded, the server's answers give them plain: both are taken.
	 */
	private static byte[] download(String url) {
		try {
			if (url != null && !url.contains("://")) url = new Base64Coder().decodeString(url);
			for (int hops = 0; url != null && hops < 5; hops++) {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(15000);
				con.setReadTimeout(30000);
				int code = con.getResponseCode();
				if (code >= 300 && code < 400) {
					url = con.getHeaderField("Location");
					con.disconnect();
					continue;
				}
				if (code != HttpURLConnection.HTTP_OK) {
					con.disconnect();
					return null;
				}
				return readAll(con.getInputStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] readFile(Context context, File file, boolean encrypted) {
		if (!file.isFile()) {
			return null;
		}
		try {
			byte[] data = readAll(new FileInputStream(file));
			return encrypted ? Encrypter.getInstance(context).decript(data) : data;
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeFile(Context context, File file, byte[] data, boolean encrypted) {
		try {
			file.getParentFile().mkdirs();
			byte[] out = encrypted ? Encrypter.getInstance(context).encript(data) : data;
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(out);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			file.delete();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
