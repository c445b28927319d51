/*
 * Runs the guide's media download from a settings screen. A click on the images row starts a
 * single DownloadTask. The task reads the pending media list, looks up each image's external URL
 * in the guide database, and writes the image under the SD path. It also copies each bundled
 * offline map into the maps folder. When it ends, the task stops the spinner, frees the loader and
 * shows a toast; the media-downloaded flag is set only after a complete run.
 */
package com.galtetia.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.parser.FilteredMediaList;
import com.galtetia.parser.FilteredMediaParser;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.slidingmenu.lib.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * Downloads the guide's images that are not on the device yet (and copies its offline map), with
 * a spinner on the row while it runs, and lets the user stop being asked about it.
 */
public class MediaDownloaderSettings extends SherlockPreferenceActivity {

	private Preferences prefs;
	private aGuideDatabase bd;
	private MediaDownloaderProgressPreference imagesRow;
	/**
	 * Non-null only while a DownloadTask runs; cleared in onPostExecute and onDestroy, so a later
	 * click can start a new run.
	 */
	private DownloadTask loader;

	@Override
	public void onCreate(Bundle icicle) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(icicle);
		addPreferencesFromResource(com.galtetia.makeapp.R.xml.media_downloader_settings);
		setTitle(com.galtetia.makeapp.R.string.settings_media_download);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = Preferences.getInstance(this);
		bd = aGuideDatabase.getInstance(this);

		imagesRow = (MediaDownloaderProgressPreference) findPreference("downloadImages");
		// The summary formats the total image size reported by the database into the size string.
		imagesRow.setSummary(getString(com.galtetia.makeapp.R.string.media_download_size, bd.getTotalSizeImgs()));
		imagesRow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// One download at a time.
				if (loader == null) {
					imagesRow.startProgressBar();
					loader = new DownloadTask();
					loader.execute();
				}
				return true;
			}
		});

		CheckBoxPreference hide = (CheckBoxPreference) findPreference("hideDownloadContent");
		hide.setChecked(prefs.getHideDownloadContent());
		hide.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The checkbox hands over a Boolean; returning true lets the preference keep the
				// new checked state.
				prefs.setHideDownloadContent((Boolean) newValue);
				return true;
			}
		});
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker, and the isCancelled checks in both loops stop before
		// the next file; a cancelled AsyncTask skips onPostExecute.
		if (loader != null)
			loader.cancel(true);
		loader = null;
		super.onDestroy();
	}

	/**
	 * Saves every pending image under the SD path by its local name. The result is true when all
	 * of them were saved.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			FilteredMediaList mediaList = new FilteredMediaParser(MediaDownloaderSettings.this).parserSimpleMediaXML();
			if (mediaList == null)
				return false;
			boolean ok = true;
			String root = AssetsUtils.getSDPath(MediaDownloaderSettings.this);
			List<String> images = mediaList.getImagesList();
			for (int i = 0; (i < images.size()) && !isCancelled(); i++) {
				String url = bd.getImageExternalUrlFromLocalName(images.get(i));
				// The &= keeps the loop going after a failure, so the other images are still
				// saved. For example, with three images where the second has no URL, the first and
				// third are written but ok ends false.
				ok &= (url != null) && save(url, new File(root + images.get(i)));
			}
			// The offline maps come bundled in the assets (maps/<name>).
			List<String> maps = mediaList.getMapsList();
			for (int i = 0; (i < maps.size()) && !isCancelled(); i++)
				ok &= save("maps/" + maps.get(i), new File(AssetsUtils.getSDOSMapsPath(MediaDownloaderSettings.this) + maps.get(i)));
			// The lists are emptied once the run no longer needs them.
			mediaList.clearImagesList();
			mediaList.clearAudiosList();
			mediaList.clearMapsList();
			return ok;
		}

		/**
		 * Reads from the assets when the path starts with "maps/", otherwise from the URL's
		 * stream, and copies it to the file in 8 KB chunks.
		 */
		private boolean save(String url, File file) {
			InputStream in = null;
			OutputStream out = null;
			try {
				file.getParentFile().mkdirs();
				in = url.startsWith("maps/") ? getAssets().open(url) : new URL(url).openStream();
				out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				out.close();
				in.close();
				return true;
			} catch (Exception e) {
				closeQuietly(out);
				closeQuietly(in);
				// Deletes the partly written file so a failed copy leaves no truncated image or
				// map behind.
				file.delete();
				return false;
			}
		}

		private void closeQuietly(Closeable c) {
			if (c == null)
				return;
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			imagesRow.stopProgressBar();
			loader = null;
			// Set only when every image and map was saved; one failure shows the error toast and
			// leaves the flag unchanged.
			if (ok)
				prefs.setMediaDownloaded(true);
			Toast.makeText(MediaDownloaderSettings.this, ok ? com.galtetia.makeapp.R.string.media_download_done
					: com.galtetia.makeapp.R.string.media_download_error, Toast.LENGTH_LONG).show();
		}
	}
}
