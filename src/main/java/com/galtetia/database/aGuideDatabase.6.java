package com.galtetia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.MediasJSON;
import com.galtetia.api.model.RatesJSON;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.AudioList;
import com.galtetia.model.GuideMenuList;
import com.galtetia.model.ImageList;
import com.galtetia.model.MapList;
import com.galtetia.prestashop.database.ShoppingDatabase;

/**
 * Every method overwrites the query and resultSet fields, so calls on one instance must not
 * overlap. sqliteDb is static and shared by all instances.
 */
public class aGuideDatabase extends SQLiteOpenHelper {
	private static SQLiteDatabase sqliteDb;

	private String query;
	private Cursor resultSet;

	private ShoppingDatabase shoppingDatabase;

	/**
	 * Audio urls of the attraction in audio.rank order. Returns an empty list when getReadable()
	 * fails.
	 */
	public AudioList getAudiosFromAttraction(int id, String idioma) {
		AudioList audioList = new AudioList();

		if (getReadable()) {
			query = "SELECT audio._id AS audio_id, audio.url AS audio_url, localized_audio._id AS loc_audio_id, localized_audio.url AS loc_audio_url, language.designator FROM audio LEFT JOIN localized_audio ON localized_audio.fk_audio=audio._id LEFT JOIN attraction ON audio.fk_attraction=attraction._id LEFT JOIN language ON localized_audio.fk_language=language._id WHERE audio.fk_attraction=attraction._id AND attraction._id="
					+ id + " ORDER BY audio.rank";

			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				// Rows without a language or in the requested one; the localized url wins over the default one
				if (resultSet.getString(4) == null
						|| (resultSet.getString(4) != null && resultSet
								.getString(4).equalsIgnoreCase(idioma))) {
					// Columns follow the select order: 1 is the default url, 3 the localized url
					// and 4 the designator. Column 3 is null when the LEFT JOIN found no
					// localized_audio row.
					if (resultSet.getString(3) == null) {
						audioList.addAudioItem(resultSet.getString(1), null,
								null);
					} else {
						audioList.addAudioItem(resultSet.getString(3), null,
								null);
					}
				}
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			// Closes the shared static connection; the next read has to go through getReadable()
			// again.
			sqliteDb.close();
			return audioList;
		}

		return audioList;
	}

	/**
	 * True if the attraction has audio in idioma, or failing that any audio at all.
	 */
	public boolean existsAudios(int id, String idioma) {
		boolean existsAudios = false;
		if (getReadable()) {
			query = "SELECT 1 "
					+ " FROM audio, localized_audio, attraction, language "
					+ "WHERE (audio._id=localized_audio.fk_audio AND localized_audio.fk_language=language._id AND language.designator=? "
					+ "AND audio.fk_attraction=" + id + ")";
			// String.valueOf turns a null idioma into the text "null", which is then bound as the
			// designator.
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				existsAudios = true;
				resultSet.moveToNext();
			}
			resultSet.close();
			// The fallback query runs only when no audio exists in the requested language, so any
			// audio of the attraction still yields true.
			if (!existsAudios) {
				query = "SELECT 1 " + " FROM audio, attraction "
						+ "WHERE (audio.fk_attraction=" + id + ")";
				resultSet = sqliteDb.rawQuery(query, null);
				resultSet.moveToFirst();
				while (!resultSet.isAfterLast()) {
					existsAudios = true;
					resultSet.moveToNext();
				}
				resultSet.close();
			}
			sqliteDb.close();
			return existsAudios;
		}

		return existsAudios;
	}

	public boolean loadWritableDatabase() {
		return getWritetable();
	}

	/**
	 * Empty values are skipped because SQLiteDatabase.update throws on an empty ContentValues; an
	 * empty cv leaves the row as it is.
	 */
	public void updateValuesFromTable(SQLiteDatabase db, String table,
			ContentValues cv, String where, String[] whereValues) {
		if (cv.size() != 0) {
			db.update(table, cv, where, whereValues);
		}
	}

	/**
	 * Returns -1 for empty values, the same value insert gives on failure, so callers cannot tell
	 * the two apart. The "NULL" column hack is only used for empty values, which never reach
	 * insert here.
	 */
	public long insertData(SQLiteDatabase db, String tabla, ContentValues cv) {
		if (cv.size() == 0) {
			return -1;
		}
		return (db.insert(tabla, "NULL", cv));
	}

	/**
	 * True only when exactly one row matches; zero or duplicate rows both give false. The table
	 * name is spliced into the SQL text, so it must be a plain identifier.
	 */
	public boolean isUpdateSentence(SQLiteDatabase db, String table, int id) {
		boolean isUpdate = false;

		query = "SELECT 1 FROM " + table + " WHERE _ID = " + id;

		resultSet = db.rawQuery(query, null);

		resultSet.moveToFirst();

		if (resultSet.getCount() == 1)
			isUpdate = true;
		resultSet.close();

		return isUpdate;
	}

	public boolean isUpdateSentence(SQLiteDatabase db, String table, String key,
			int id) {
		boolean isUpdate = false;
		query = "SELECT 1 FROM " + table + " WHERE " + key + " = " + id;

		resultSet = db.rawQuery(query, null);

		resultSet.moveToFirst();

		if (resultSet.getCount() == 1)
			isUpdate = true;
		resultSet.close();

		return isUpdate;
	}

	public boolean isUpdateSentence(SQLiteDatabase db, String table,
			String key1, int id1, String key2, int id2) {
		boolean isUpdate = false;
		query = "SELECT 1 FROM " + table + " WHERE " + key1 + " = " + id1
				+ " AND " + key2 + " = " + id2;

		resultSet = db.rawQuery(query, null);

		resultSet.moveToFirst();

		if (resultSet.getCount() == 1)
			isUpdate = true;
		resultSet.close();

		return isUpdate;
	}

	/**
	 * Here the second value is bound as a parameter rather than spliced into the SQL text.
	 */
	public boolean isUpdateSentence(SQLiteDatabase db, String table,
			String key1, int id1, String key2, String id2) {
		boolean isUpdate = false;
		query = "SELECT 1 FROM " + table + " WHERE " + key1 + " = " + id1
				+ " AND " + key2 + " = ?";

		resultSet = db.rawQuery(query, new String[] { String.valueOf(id2) });

		resultSet.moveToFirst();

		if (resultSet.getCount() == 1)
			isUpdate = true;
		resultSet.close();

		return isUpdate;
	}

	/**
	 * Returns 0 when the designator is unknown; if several rows match, the last one read wins.
	 */
	public int getLanguageIDFromDesginator(SQLiteDatabase db,
			String designator) {
		int id = 0;
		query = "SELECT _id "
				+ " FROM language WHERE (language.designator=?)";
		resultSet = db.rawQuery(query, new String[] { String.valueOf(designator) });
		resultSet.moveToFirst();

		while (!resultSet.isAfterLast()) {
			id = resultSet.getInt(0);
			resultSet.moveToNext();
		}
		resultSet.close();
		return id;
	}

	/**
	 * The last guide row read wins. An empty string and a missing value both come back as null, as
	 * does a failed getReadable().
	 */
	public String getBaseUrl() {
		String baseUrl = null;
		if (getReadable()) {
			query = "SELECT base_url_games FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				baseUrl = resultSet.getString(0);
				resultSet.moveToNext();
			}
			resultSet.close();
		}
		if (baseUrl != null && baseUrl.equals("")) {
			baseUrl = null;
		}
		return baseUrl;
	}

	/**
	 * Fills one item; when several localized rows match, each overwrites the fields, so the last
	 * row in name order wins. Returns an empty item when getReadable() fails.
	 */
	public AttractionItem getAttractionDataFromNM(int id, String idioma) {
		AttractionItem atraccion = new AttractionItem();
		if (getReadable()) {
			query = "SELECT localized_attraction.fk_attraction, localized_attraction.name "
					+ "FROM attraction, localized_attraction, language, localized_category "
					+ "WHERE attraction._id="
					+ id
					+ " AND attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_language=language._id AND language.designator=? "
					+ "ORDER BY localized_attraction.name";

			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				int pos = resultSet.getInt(0);

				String queryImgs = "SELECT image.url "
						+ "FROM attraction, image "
						+ "WHERE attraction._id="
						+ pos
						+ " AND attraction._id=image.fk_attraction AND image.is_icon=1";

				Cursor resultSetImgs = sqliteDb.rawQuery(queryImgs, null);

				if (resultSetImgs.getCount() > 0) {
					ImageList imgList = new ImageList();

					resultSetImgs.moveToFirst();
					while (!resultSetImgs.isAfterLast()) {
						// The "icon_" prefix is added only to the attraction's own icon; the
						// category fallback url below is used as stored. When several icons exist,
						// the last one read wins.
						imgList.setIcono("icon_" + resultSetImgs.getString(0));
						resultSetImgs.moveToNext();
					}
					resultSetImgs.close();

					queryImgs = "SELECT localized_category.name FROM attraction, "
							+ "category_attraction, category, localized_category, language "
							+ "WHERE attraction._id="
							+ pos
							+ " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND category._id=localized_category.fk_category AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id AND language.designator=?"
							+ " ORDER BY category_attraction.category_rank";

					resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
					resultSetImgs.moveToFirst();
					String cats = "";
					String separator = ", ";
					while (!resultSetImgs.isAfterLast()) {
						cats += resultSetImgs.getString(0);
						cats += separator;
						resultSetImgs.moveToNext();
					}
					// Drops the trailing separator: "A, B, " has length 6, minus 2 gives "A, B".
					// An empty list stays "".
					if (!cats.equals("")) {
						cats = cats.substring(0,
								cats.length() - separator.length());
					}
					// Both branches must advance resultSet themselves, since nothing after the if
					// does; dropping either moveToNext leaves the outer loop spinning on the same
					// row.
					atraccion.setId(resultSet.getInt(0));
					atraccion.setTitulo(resultSet.getString(1));
					atraccion.setIcon(imgList.getIcono());
					atraccion.setCategoria(cats);

					resultSet.moveToNext();
					resultSetImgs.close();

				} else {
					// No own icon: fall back to the icon of the first category
					queryImgs = "SELECT category.icon_url "
							+ "FROM attraction, category_attraction, category "
							+ "WHERE attraction._id="
							+ pos
							+ " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id "
							+ "ORDER BY category_attraction.category_rank LIMIT 1";

					// The icon cursor found no rows but is still open, so it is closed before the
					// variable is reused.
					resultSetImgs.close();
					resultSetImgs = sqliteDb.rawQuery(queryImgs, null);

					ImageList imgList = new ImageList();

					resultSetImgs.moveToFirst();
					while (!resultSetImgs.isAfterLast()) {
						// LIMIT 1 in the query means at most one fallback icon, from the lowest
						// category_rank.
						imgList.addImageItem(resultSetImgs.getString(0));
						imgList.setIcono(resultSetImgs.getString(0));
						resultSetImgs.moveToNext();
					}
					resultSetImgs.close();

					queryImgs = "SELECT localized_category.name FROM attraction, "
							+ "category_attraction, category, localized_category, language "
							+ "WHERE attraction._id="
							+ pos
							+ " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND category._id=localized_category.fk_category AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id AND language.designator=?"
							+ " ORDER BY category_attraction.category_rank";

					resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
					resultSetImgs.moveToFirst();
					String cats = "";
					String separator = ", ";
					while (!resultSetImgs.isAfterLast()) {
						cats += resultSetImgs.getString(0);
						cats += separator;
						resultSetImgs.moveToNext();
					}
					if (!cats.equals("")) {
						cats = cats.substring(0,
								cats.length() - separator.length());
					}
					atraccion.setId(resultSet.getInt(0));
					atraccion.setTitulo(resultSet.getString(1));
					atraccion.setIcon(imgList.getIcono());
					atraccion.setCategoria(cats);

					resultSet.moveToNext();
					resultSetImgs.close();
				}
			}
			query = null;
			resultSet.close();
			sqliteDb.close();

			return atraccion;
		}

		return atraccion;
	}

	public ShoppingDatabase getShoppingDatabase() {
		return shoppingDatabase;
	}

	/**
	 * One entry per guide that has a name in lang, ordered by guide._id; guides without that
	 * localization are left out.
	 */
	public GuideMenuList getCustomizedMenuFromMultiGuide(String lang) {
		GuideMenuList menuList = new GuideMenuList();

		if (getReadable()) {
			query = "SELECT guide._id, guide.api_id, localized_guide.name FROM guide, localized_guide, language WHERE localized_guide.fk_guide=guide._id AND localized_guide.fk_language=language._id AND language.designator=?"
					+ " ORDER BY guide._id";

			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(lang) });
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {

				menuList.addGuideMenuItem(resultSet.getInt(0),
						resultSet.getString(1), resultSet.getString(2), null);
				resultSet.moveToNext();

			}

			query = null;
			resultSet.close();
			sqliteDb.close();

			return menuList;
		}

		return menuList;
	}

	/**
	 * Same flow as getAttractionDataFromNM, but the icon comes from image.external_url with no
	 * prefix.
	 */
	public AttractionJSON getAttractionJSONDataFromNM(int id, String idioma) {
		AttractionJSON atraccion = new AttractionJSON();
		if (getReadable()) {
			query = "SELECT localized_attraction.fk_attraction, localized_attraction.name "
					+ "FROM attraction, localized_attraction, language, localized_category "
					+ "WHERE attraction._id="
					+ id
					+ " AND attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_language=language._id AND language.designator=? "
					+ "ORDER BY localized_attraction.name";

			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				int pos = resultSet.getInt(0);

				String queryImgs = "SELECT image.external_url "
						+ "FROM attraction, image "
						+ "WHERE attraction._id="
						+ pos
						+ " AND attraction._id=image.fk_attraction AND image.is_icon=1";

				Cursor resultSetImgs = sqliteDb.rawQuery(queryImgs, null);

				if (resultSetImgs.getCount() > 0) {
					ImageList imgList = new ImageList();

					resultSetImgs.moveToFirst();
					while (!resultSetImgs.isAfterLast()) {
						imgList.setIcono(resultSetImgs.getString(0));
						resultSetImgs.moveToNext();
					}
					resultSetImgs.close();

					queryImgs = "SELECT localized_category.name FROM attraction, "
							+ "category_attraction, category, localized_category, language "
							+ "WHERE attraction._id="
							+ pos
							+ " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND category._id=localized_category.fk_category AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id AND language.designator=?"
							+ " ORDER BY category_attraction.category_rank";

					resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
					resultSetImgs.moveToFirst();
					String cats = "";
					String separator = ", ";
					while (!resultSetImgs.isAfterLast()) {
						cats += resultSetImgs.getString(0);
						cats += separator;
						resultSetImgs.moveToNext();
					}

					if (!cats.equals("")) {
						cats = cats.substring(0,
								cats.length() - separator.length());
					}

					atraccion.setId(resultSet.getInt(0));
					atraccion.setName(resultSet.getString(1));
					atraccion.setIconUrl(imgList.getIcono());
					atraccion.setCategories(cats);

					resultSet.moveToNext();
					resultSetImgs.close();

				} else {
					// No own icon: fall back to the icon of the first category
					queryImgs = "SELECT category.icon_url "
							+ "FROM attraction, category_attraction, category "
							+ "WHERE attraction._id="
							+ pos
							+ " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id "
							+ "ORDER BY category_attraction.category_rank LIMIT 1";

					resultSetImgs.close();

					resultSetImgs = sqliteDb.rawQuery(queryImgs, null);

					ImageList imgList = new ImageList();

					resultSetImgs.moveToFirst();
					while (!resultSetImgs.isAfterLast()) {
						imgList.addImageItem(resultSetImgs.getString(0));
						imgList.setIcono(resultSetImgs.getString(0));
						resultSetImgs.moveToNext();
					}
					resultSetImgs.close();

					queryImgs = "SELECT localized_category.name FROM attraction, category_attraction, category, localized_category, language WHERE attraction._id="
							+ pos
							+ " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND category._id=localized_category.fk_category AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id AND language.designator=?"
							+ " ORDER BY category_attraction.category_rank";

					resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
					resultSetImgs.moveToFirst();
					String cats = "";
					String separator = ", ";
					while (!resultSetImgs.isAfterLast()) {
						cats += resultSetImgs.getString(0);
						cats += separator;
						resultSetImgs.moveToNext();
					}
					if (!cats.equals("")) {
						cats = cats.substring(0,
								cats.length() - separator.length());
					}

					atraccion.setId(resultSet.getInt(0));
					atraccion.setName(resultSet.getString(1));
					atraccion.setIconUrl(imgList.getIcono());
					atraccion.setCategories(cats);

					resultSet.moveToNext();
					resultSetImgs.close();
				}
			}
			query = null;
			resultSet.close();
			sqliteDb.close();

			return atraccion;
		}
		return atraccion;
	}

	/**
	 * Fills attItem in place and returns the same object; a null attItem is returned unchanged.
	 * Placeholders: address " ", url "", phone "-", email null.
	 */
	public AttractionJSON getMasInfoAttractionList(AttractionJSON attItem,
			String idioma, int id) {

		if (getReadable() && attItem != null) {
			query = "SELECT localized_attraction.description, attraction.address, attraction.url, "
					+ "attraction.phone, attraction.show_icon, attraction.mail FROM attraction, localized_attraction, language "
					+ "WHERE attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_attraction="
					+ id
					+ " AND localized_attraction.fk_language=language._id AND language.designator=? "
					+ "ORDER BY localized_attraction.name";
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });

			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {

				int pos = id;
				/* Getting the IMAGES */
				String queryImgs = "SELECT image._id, image.url, image.is_icon, image.external_url FROM attraction, image "
						+ "WHERE attraction._id="
						+ pos
						+ " AND attraction._id=image.fk_attraction ORDER BY image.rank";
				Cursor resultSetImgs = sqliteDb.rawQuery(queryImgs, null);

				MediasJSON medias = new MediasJSON();

				if (resultSetImgs.getCount() > 0) {
					resultSetImgs.moveToFirst();
					while (!resultSetImgs.isAfterLast()) {
						// Icon images are left out of the media list; only the external urls of
						// the others are added.
						if (!(resultSetImgs.getInt(2) == 1)) {

							medias.addMediaItem(resultSetImgs.getString(3));
						}

						resultSetImgs.moveToNext();
					}

					// An empty media list becomes null, so callers see the same value as for an
					// attraction with no images at all.
					if (medias.getCount() == 0) {
						medias = null;
					}

					String direccionCompleta;

					if (resultSet.getString(1) != null) {
						direccionCompleta = resultSet.getString(1);
					} else {
						direccionCompleta = " ";
					}

					attItem.setAddress(direccionCompleta);
					attItem.setDescription(resultSet.getString(0));
					if (resultSet.getString(2) != null) {
						attItem.setUrl(resultSet.getString(2));
					} else {
						attItem.setUrl("");
					}
					if (resultSet.getString(3) != null) {
						attItem.setPhone(resultSet.getString(3));
					} else {
						attItem.setPhone("-");
					}

					if (resultSet.getString(5) != null) {
						attItem.setEmail(resultSet.getString(5));
					} else {
						attItem.setEmail(null);
					}

					attItem.setMedias(medias);
				} else {
					String direccionCompleta;

					if (resultSet.getString(1) != null) {
						direccionCompleta = resultSet.getString(1);
					} else {
						direccionCompleta = " ";
					}

					attItem.setAddress(direccionCompleta);
					attItem.setDescription(resultSet.getString(0));
					if (resultSet.getString(2) != null) {
						attItem.setUrl(resultSet.getString(2));
					} else {
						attItem.setUrl("");
					}
					if (resultSet.getString(3) != null) {
						attItem.setPhone(resultSet.getString(3));
					} else {
						attItem.setPhone("-");
					}

					if (resultSet.getString(5) != null) {
						attItem.setEmail(resultSet.getString(5));
					} else {
						attItem.setEmail(null);
					}

					attItem.setMedias(null);
				}
				resultSetImgs.close();

				/* MAPS */
				queryImgs = "SELECT map._id, map.url, map.nivel FROM "
						+ "map, marker, attraction "
						+ "WHERE attraction._id="
						+ pos
						+ " AND attraction._id=marker.fk_attraction "
						+ "AND marker.fk_map=map._id AND (map.fk_attraction= 0  OR map.fk_attraction IS NULL)";

				resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
				MapList mapList = new MapList();
				if (resultSetImgs.getCount() > 0) {
					resultSetImgs.moveToFirst();
					while (!resultSetImgs.isAfterLast()) {
						mapList.addMapItem(resultSetImgs.getString(1),
								resultSetImgs.getInt(2),
								resultSetImgs.getInt(0), null);
						resultSetImgs.moveToNext();
					}
				}
				resultSetImgs.close();
				resultSet.moveToNext();
			}
			query = null;

			resultSet.close();
			sqliteDb.close();

			return attItem;
		}

		return attItem;
	}

	/**
	 * Rates are matched on the language of the attraction's localization, in rate.rank order.
	 * attItem gets null rates when no row matches.
	 */
	public AttractionJSON getRatesAttractionList(AttractionJSON attItem,
			int attractionID, String idioma) {
		if (getReadable() && attItem != null) {
			query = "SELECT localized_rate.description, rate.admission FROM "
					+ "language, localized_attraction, attraction, rate, localized_rate "
					+ "WHERE language.designator=? AND "
					+ "language._id=localized_attraction.fk_language AND "
					+ "localized_attraction.fk_attraction=attraction._id AND "
					+ "attraction._id=" + attractionID + " AND "
					+ "localized_rate.fk_language=localized_attraction.fk_language AND "
					+ "localized_rate.fk_rate=rate._id AND "
					+ "rate.fk_attraction=attraction._id ORDER BY rate.rank";

			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });

			RatesJSON rates = null;

			// rates is created only when rows exist; with no rows the loop does not run, so the
			// null is never dereferenced.
			if (resultSet.getCount() > 0) {
				rates = new RatesJSON();
			}

			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {

				rates.addRateItem(resultSet.getString(0), resultSet.getFloat(1));

				resultSet.moveToNext();
			}
			attItem.setRates(rates);

			query = null;
			resultSet.close();
			sqliteDb.close();

			return attItem;
		}

		return attItem;
	}

}
