package com.galtetia.parser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtetia.database.aGuideDatabase;
import com.galtetia.utils.AssetsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the guide's downloadable media from the guide database (gallery images and audios with a
 * download url, the offline map) and keeps what is not on the SD card yet.
 */
public class FilteredMediaParser {

	private final Context context;

	public FilteredMediaParser(Context context) {
		this.context = context;
	}

	/**
	 * @return the media still to download, or null when the guide database can't be read
	 */
	public FilteredMediaList parserSimpleMediaXML() {
		aGuideDatabase bd = aGuideDatabase.getInstance(context);
		if (bd == null) {
			return null;
		}
		try {
			SQLiteDatabase db = bd.getReadableDatabase();
			String root = AssetsUtils.getSDPath(context);
			List<String> images = missing(db, "SELECT url FROM image WHERE (is_icon IS NULL OR is_icon<>1)"
					+ " AND external_url IS NOT NULL AND external_url<>''", root);
			List<String> audios = missing(db, "SELECT url FROM audio WHERE external_url IS NOT NULL AND external_url<>''",
					root);
			List<String> maps = missing(db, "SELECT mbtiles_path FROM guide", AssetsUtils.getSDOSMapsPath(context));
			return new FilteredMediaList(images, audios, maps);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The names the query gives that have no file under root. */
	private static List<String> missing(SQLiteDatabase db, String query, String root) {
		List<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery(query, null);
		try {
			while (c.moveToNext()) {
				String name = c.getString(0);
				if (name != null && name.length() > 0 && !names.contains(name) && !new File(root + name).exists()) {
					names.add(name);
				}
			}
		} finally {
			c.close();
		}
		return names;
	}
}
