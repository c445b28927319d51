package com.galtetia.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.galtetia.base64Encoder.Base64Coder;
import com.galtetia.model.ARList;
import com.galtetia.model.AttractionList;
import com.galtetia.model.CategoryList;
import com.galtetia.model.ImageList;
import com.galtetia.model.NotificationList;
import com.galtetia.model.PanoramaList;

/**
 * The main sqlite database class with local connection access to the database.
 */
public class aGuideDatabase extends SQLiteOpenHelper {
	/**
	 * Every query method reuses this field as its outer cursor, so a method's cursor is replaced
	 * whenever another method runs.
	 */
	private Cursor resultSet;

	private String query;

	private FavouritesDatabase favouritesDatabase;

	/**
	 * While this is null, getReadable and getWritetable return false, and every query method
	 * returns its empty result without touching the database.
	 */
	private static aGuideDatabase instance = null;

	/**
	 * Check's if there's one item in the resultSet from the query.
	 * 
	 * @param id
	 * @param idioma
	 * @return boolean isset
	 */
	public boolean existsSubAttractionsCategoriesFromAttraction(int id,
			String idioma) {
		boolean exists = false;
		if (this.getReadable()) {
			// The id is joined into the SQL text, while the language designator is bound as a
			// parameter.
			this.query = "SELECT 1  FROM attraction, category, localized_category, language WHERE attraction.fk_attraction IS NOT NULL AND attraction.fk_attraction = "
					+ id
					+ " "
					+ "AND attraction.fk_category = category._id AND category._id=localized_category.fk_category "
					+ "AND localized_category.fk_language=language._id AND language.designator=?";
			this.resultSet = aGuideDatabase.sqliteDb.rawQuery(this.query,
					new String[] { idioma });

			// Any returned row makes the result true. The cursor is still walked to the end before
			// closing.
			for (this.resultSet.moveToFirst(); this.resultSet.isAfterLast() == false; this.resultSet
					.moveToNext()) {
				exists = true;
			}
			this.resultSet.close();

			aGuideDatabase.sqliteDb.close();
		}
		return exists;
	}

	/**
	 * 
	 * @param id
	 * @param idioma
	 * @return list of SubAttractions for this attraction
	 */
	public CategoryList getSubAttractionsCategoriesFromAttraction(int id,
			String idioma) {
		CategoryList categorias = new CategoryList();
		int count;
		if (this.getReadable()) {
			count = 0;
			// GROUP BY name yields one row per localized category name, so two categories that
			// share a name in this language appear as one entry.
			this.query = "SELECT category._id, localized_category.name, localized_category.description, category.icon_url "
					+ "FROM attraction, category, localized_category, language "
					+ "WHERE attraction.fk_attraction IS NOT NULL AND attraction.fk_attraction = "
					+ id
					+ " "
					+ "AND attraction.fk_category = category._id AND category._id=localized_category.fk_category AND "
					+ "localized_category.fk_language=language._id AND language.designator=? GROUP BY localized_category.name "
					+ "ORDER BY localized_category.name";
			this.resultSet = aGuideDatabase.sqliteDb.rawQuery(this.query,
					new String[] { idioma });

			for (this.resultSet.moveToFirst(); this.resultSet.isAfterLast() == false; this.resultSet
					.moveToNext()) {

				int pos = this.resultSet.getInt(0);
				// COUNT(*) always returns exactly one row, so count is refreshed for every
				// category and never carries over from the previous one.
				String query3 = "SELECT COUNT(*) "
						+ "FROM localized_category, category, attraction, localized_attraction, language "
						+ "WHERE category._id=" + pos + " AND "
						+ "localized_category.fk_category=category._id AND "
						+ "category._id=attraction.fk_category AND "
						+ "attraction.fk_attraction IS NOT NULL AND "
						+ "attraction.fk_attraction = " + id + " AND "
						+ "attraction._id=localized_attraction.fk_attraction "
						+ "AND localized_attraction.fk_language=localized_category.fk_language "
						+ "AND language._id=localized_category.fk_language AND language.designator=?";

				Cursor resultSet3 = aGuideDatabase.sqliteDb.rawQuery(query3,
						new String[] { idioma });
				for (resultSet3.moveToFirst(); resultSet3.isAfterLast() == false; resultSet3
						.moveToNext()) {
					count = resultSet3.getInt(0);
				}
				resultSet3.close();

				categorias.addCategoryItem(this.resultSet.getInt(0),
						this.resultSet.getString(1),
						this.resultSet.getString(2),
						this.resultSet.getString(3), count);
			}
			// The query text is cleared and the cursor and shared handle are closed, so the next
			// call starts from a fresh getReadable.
			this.query = null;
			this.resultSet.close();

			aGuideDatabase.sqliteDb.close();
		}
		return categorias;
	}

	/**
	 * 
	 * @param ID
	 * @param IDAttrac
	 * @param idioma
	 * @return list of attractions for this category.
	 */
	public AttractionList getDatosSubAttractionByCategoryList(int ID,
			int IDAttrac, String idioma) {
		int pos;
		AttractionList atracciones = new AttractionList();

		if (this.getReadable()) {
			this.query = "SELECT localized_attraction.fk_attraction, localized_attraction.name, localized_category.name, attraction.bundle_prepopulate "
					+ "FROM attraction, localized_attraction, language, localized_category, category "
					+ "WHERE attraction.fk_attraction IS NOT NULL AND attraction.fk_attraction = "
					+ IDAttrac
					+ " "
					+ "AND attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_language=language._id AND "
					+ "language.designator=? AND language._id=localized_category.fk_language AND localized_category.fk_category=attraction.fk_category AND "
					+ "localized_category.fk_category=category._id AND category._id="
					+ ID
					+ " AND localized_attraction.fk_language=localized_category.fk_language ORDER BY localized_attraction.name";
			this.resultSet = aGuideDatabase.sqliteDb.rawQuery(this.query,
					new String[] { idioma });
			// An empty result skips the loop, and the cursor is still closed below.
			if (this.resultSet.getCount() != 0) {
				for (this.resultSet.moveToFirst(); this.resultSet.isAfterLast() == false; this.resultSet
						.moveToNext()) {

					pos = this.resultSet.getInt(0);
					String query2 = "SELECT image.url, image.external_url FROM attraction, image WHERE attraction._id="
							+ pos
							+ " AND attraction._id=image.fk_attraction AND image.is_icon=1";
					Cursor resultSet2 = aGuideDatabase.sqliteDb.rawQuery(
							query2, null);

					// When icon rows exist, the last one decides: the icon becomes "icon_" plus
					// its url, and the external url comes from the same row.
					if (resultSet2.getCount() > 0) {
						ImageList imgAtraccion = new ImageList();
						for (resultSet2.moveToFirst(); resultSet2.isAfterLast() == false; resultSet2
								.moveToNext()) {

							imgAtraccion.setIcono("icon_"
									+ resultSet2.getString(0));
							imgAtraccion.setExternalUrlIcono(resultSet2
									.getString(1));
						}

						atracciones.addAttractionItem(
								this.resultSet.getInt(0),
								this.resultSet.getString(1),
								imgAtraccion.getIcono(),
								this.resultSet.getString(2),
								imgAtraccion.getExternalUrlIcono(),
								this.resultSet.getInt(3) == 1);
						resultSet2.close();

					} else {
						resultSet2.close();
						query2 = "SELECT category.icon_url FROM attraction, category WHERE "
								+ "attraction._id="
								+ pos
								+ " AND attraction.fk_category=category._id";

						resultSet2 = aGuideDatabase.sqliteDb.rawQuery(query2,
								null);
						ImageList imgAtraccion = new ImageList();
						for (resultSet2.moveToFirst(); resultSet2.isAfterLast() == false; resultSet2
								.moveToNext()) {

							imgAtraccion.addImageItem(resultSet2.getString(0));
							imgAtraccion.setIcono(resultSet2.getString(0));
							imgAtraccion.setExternalUrlIcono(resultSet2
									.getString(0));
						}
						atracciones.addAttractionItem(
								this.resultSet.getInt(0),
								this.resultSet.getString(1),
								imgAtraccion.getIcono(),
								this.resultSet.getString(2),
								imgAtraccion.getExternalUrlIcono(),
								this.resultSet.getInt(3) == 1);
						resultSet2.close();
					}
				}
			}
			this.query = null;
			this.resultSet.close();

			aGuideDatabase.sqliteDb.close();
		}
		return atracciones;
	}

	/**
	 * 
	 * @param date
	 * @param title
	 * @param desc
	 */
	public void insertNotification(String date, String title, String desc) {
		// values are escaped as SQL literals, so quotes in the text are stored as written
		String query = "insert into 'notification' (_id, title, text, time) values (NULL, "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(title)) + ", "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(desc)) + ", "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(date)) + ")";

		// A null title, text or date is stored as the four-letter text "null", because
		// String.valueOf turns null into that string before it is escaped.
		this.insertData(query);
	}

	/**
	 * 
	 * @return list of notifications
	 */
	public NotificationList getDatosNotificationList() {
		NotificationList notifList = new NotificationList();
		if (this.getReadable()) {
			// Rows come back with the highest _id first.
			this.query = "SELECT notification.time, notification.title, notification.text "
					+ "FROM notification ORDER BY notification._id DESC";
			this.resultSet = aGuideDatabase.sqliteDb.rawQuery(this.query, null);

			for (this.resultSet.moveToFirst(); this.resultSet.isAfterLast() == false; this.resultSet
					.moveToNext()) {

				notifList.addNotificationItem(this.resultSet.getString(0),
						this.resultSet.getString(1),
						this.resultSet.getString(2));
			}
			this.query = null;
			this.resultSet.close();

			aGuideDatabase.sqliteDb.close();
		}
		return notifList;
	}

	/**
	 * Get the writetable database.
	 */
	private boolean getWritetable() {
		// Returns true only when instance is set. In that case the writable handle replaces the
		// shared sqliteDb.
		boolean conn = false;
		if (aGuideDatabase.instance != null) {
			aGuideDatabase.sqliteDb = aGuideDatabase.instance
					.getWritableDatabase();
			conn = true;
		}
		return conn;
	}

	/**
	 * Get the readable database.
	 */
	private boolean getReadable() {
		boolean conn = false;
		if (aGuideDatabase.instance != null) {
			aGuideDatabase.sqliteDb = aGuideDatabase.instance
					.getReadableDatabase();
			conn = true;
		}
		return conn;
	}

	public void dropDatabase() {
	}

	/**
	 * closes the database connection.
	 */
	public static void closeDatabase() {
		// Closes whichever handle the last getReadable or getWritetable call opened. sqliteDb
		// stays null until one of them has run, so calling this first throws a
		// NullPointerException.
		aGuideDatabase.sqliteDb.close();
	}

	/**
	 * update columns with images.
	 * 
	 * @param table
	 * @param attribute
	 * @param image
	 * @param ID
	 */
	public void updatesImageFromTable(String table, String attribute,
			int image, int ID) {
		if (this.getWritetable()) {
			// table goes in single-quoted, while attribute and the values go in unquoted, so
			// attribute must be a plain column name.
			String query = "UPDATE '" + table + "' SET " + attribute + "="
					+ image + " WHERE _id=" + ID;

			this.insertData(query);
			aGuideDatabase.sqliteDb.close();
		}
	}

	/**
	 * insert updates with images into the table.
	 * 
	 * @param table
	 * @param atribute
	 * @param image
	 * @param ID
	 */
	public void updatesImageFromTable(String table, String atribute,
			String image, int ID) {
		if (this.getWritetable()) {
			// A null image writes SQL NULL. Any other value is escaped as a string literal. The
			// column name and ID are inserted unquoted.
			String query = "UPDATE '" + table + "' SET " + atribute + "="
					+ (image == null ? "NULL" : DatabaseUtils
							.sqlEscapeString(image)) + " WHERE _id=" + ID;

			this.insertData(query);
			aGuideDatabase.sqliteDb.close();
		}
	}

	/**
	 * 
	 * @param idAttraction
	 * @return PanoramaSides for a specific attraction.
	 */
	public PanoramaList getPanoramaSidesFromAttraction(int idAttraction) {
		PanoramaList pList = new PanoramaList();
		if (this.getReadable()) {
			this.query = "SELECT panorama.url, panorama.panorama_side, panorama.external_url "
					+ "FROM panorama "
					+ "WHERE panorama.fk_attraction="
					+ idAttraction;
			this.resultSet = aGuideDatabase.sqliteDb.rawQuery(this.query, null);
			for (this.resultSet.moveToFirst(); this.resultSet.isAfterLast() == false; this.resultSet
					.moveToNext()) {
				// The third column goes through the Base64 decoder before it is stored. url and
				// side are passed on as read.
				pList.addPanoramaItem(this.resultSet.getString(0),
						this.resultSet.getString(1),
						b64.decodeString(this.resultSet.getString(2)));
			}
			this.query = null;
			this.resultSet.close();

			aGuideDatabase.sqliteDb.close();
		}
		return pList;
	}

	/**
	 * 
	 * @param idAttraction
	 * @return is set panorama
	 */
	public boolean existPanoramaFromAttraction(int idAttraction) {
		boolean exist = false;
		if (this.getReadable()) {
			this.query = "SELECT 1  FROM panorama WHERE panorama.fk_attraction="
					+ idAttraction;
			this.resultSet = aGuideDatabase.sqliteDb.rawQuery(this.query, null);
			for (this.resultSet.moveToFirst(); this.resultSet.isAfterLast() == false; this.resultSet
					.moveToNext()) {
				exist = true;
			}
			this.query = null;
			this.resultSet.close();

			aGuideDatabase.sqliteDb.close();
		}
		return exist;
	}

	/**
	 * Shared by every instance and by the static methods. Each getReadable or getWritetable call
	 * replaces it, and nearly every query method closes it before returning, so the next call
	 * opens it again.
	 */
	private static SQLiteDatabase sqliteDb;

	private static Base64Coder b64;

	/**
	 * 
	 * @param idioma
	 */
	public ARList getDatosARList(String idioma) {
		ARList ARatracciones = new ARList();
		boolean readable = this.getReadable();
		// getReadable runs before this try, so a failure opening the database reaches the caller.
		// A failure inside the try is only printed, and the list built so far is returned.
		try {

			if (readable) {
				this.query = "SELECT localized_attraction.fk_attraction, localized_attraction.name, attraction.latitude, attraction.longitude "
						+ "FROM attraction, localized_attraction, language, localized_category, category "
						+ "WHERE attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_language=language._id AND "
						+ "language.designator=? AND language._id=localized_category.fk_language AND localized_category.fk_category=attraction.fk_category AND "
						+ "localized_category.fk_category=category._id AND localized_attraction.fk_language=localized_category.fk_language "
						+ "ORDER BY localized_attraction.name";
				this.resultSet = aGuideDatabase.sqliteDb.rawQuery(this.query,
						new String[] { idioma });

				for (this.resultSet.moveToFirst(); this.resultSet.isAfterLast() == false; this.resultSet
						.moveToNext()) {
					int pos = this.resultSet.getInt(0);
					String query2 = "SELECT image.url FROM attraction, image WHERE attraction._id="
							+ pos
							+ " AND attraction._id=image.fk_attraction AND image.is_icon=1";
					Cursor resultSet2 = aGuideDatabase.sqliteDb.rawQuery(
							query2, null);

					if (resultSet2.getCount() > 0) {
						String icon = null;
						String image = null;
						for (resultSet2.moveToFirst(); resultSet2.isAfterLast() == false; resultSet2
								.moveToNext()) {

							// The last icon row decides image, even if its url is null, while icon
							// keeps the prefixed url of the last non-null row. With rows "a.png"
							// and then null, image ends up null and icon ends up "icon_a.png".
							image = resultSet2.getString(0);
							if (image != null) {
								icon = "icon_" + image;
							}
						}
						resultSet2.close();

						query2 = "SELECT localized_category.name "
								+ "FROM attraction, category_attraction, category, localized_category, language "
								+ "WHERE attraction._id="
								+ pos
								+ " AND attraction._id=category_attraction.fk_attraction AND "
								+ "category_attraction.fk_category=category._id AND category._id=localized_category.fk_category "
								+ "AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id "
								+ "AND language.designator=? ORDER BY category_attraction.category_rank";
						resultSet2 = aGuideDatabase.sqliteDb.rawQuery(query2,
								new String[] { idioma });

						String cats = "";
						String separator = ", ";
						for (resultSet2.moveToFirst(); resultSet2.isAfterLast() == false; resultSet2
								.moveToNext()) {
							// Names arrive in category_rank order, each followed by the separator.
							// For example, "Museum" and "Park" give "Museum, Park, ", which the
							// trim below turns into "Museum, Park". No matching rows leave an
							// empty string.
							cats += resultSet2.getString(0);
							cats += separator;
						}

						// The trim runs only when at least one name was appended, so substring
						// never gets a negative end.
						if (!cats.equals("")) {
							cats = cats.substring(0,
									(cats.length() - separator.length()));
						}

						ARatracciones.addARItem(pos,
								this.resultSet.getString(1), cats, image, icon,
								new double[] { this.resultSet.getDouble(2),
										this.resultSet.getDouble(3) }, 0.0);

						resultSet2.close();

					} else {
						// Without an icon image, the icon_url of the top-ranked category is used
						// unprefixed for both image and icon.
						String query4 = "SELECT category.icon_url FROM attraction, category_attraction, category "
								+ "WHERE attraction._id="
								+ pos
								+ " AND attraction._id=category_attraction.fk_attraction "
								+ "AND category_attraction.fk_category=category._id ORDER BY category_attraction.category_rank LIMIT 1";

						resultSet2.close();

						resultSet2 = aGuideDatabase.sqliteDb.rawQuery(query4,
								null);

						String image = null;
						String icon = null;
						for (resultSet2.moveToFirst(); resultSet2.isAfterLast() == false; resultSet2
								.moveToNext()) {

							image = resultSet2.getString(0);

							if (image != null) {
								icon = image;
							}
						}
						resultSet2.close();

						query4 = "SELECT localized_category.name "
								+ "FROM attraction, category_attraction, category, localized_category, language "
								+ "WHERE attraction._id="
								+ pos
								+ " AND attraction._id=category_attraction.fk_attraction AND "
								+ "category_attraction.fk_category=category._id AND category._id=localized_category.fk_category "
								+ "AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id "
								+ "AND language.designator=? ORDER BY category_attraction.category_rank";
						resultSet2 = aGuideDatabase.sqliteDb.rawQuery(query4,
								new String[] { idioma });

						String cats = "";
						String separator = ", ";
						for (resultSet2.moveToFirst(); resultSet2.isAfterLast() == false; resultSet2
								.moveToNext()) {
							cats += resultSet2.getString(0);
							cats += separator;
						}

						if (!cats.equals("")) {
							cats = cats.substring(0,
									(cats.length() - separator.length()));
						}
						ARatracciones.addARItem(pos,
								this.resultSet.getString(1), cats, image, icon,
								new double[] { this.resultSet.getDouble(2),
										this.resultSet.getDouble(3) }, 0.0);

						resultSet2.close();
					}
				}

				this.query = null;
				this.resultSet.close();

				aGuideDatabase.sqliteDb.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ARatracciones;
	}

	/**
	 * 
	 * @param id
	 */
	public boolean addFavouriteItem(int id) {
		if (this.favouritesDatabase != null) {
			return this.favouritesDatabase.addFavouriteItem(id);
		}
		// Without a favourites database, every add reports success.
		return true;
	}

	/**
	 * 
	 * @param id
	 */
	public void deleteFavouriteItem(int id) {
		if (this.favouritesDatabase != null) {
			this.favouritesDatabase.deleteFavouriteItem(id);
		}
	}

	/**
	 * 
	 * @param id
	 */
	public boolean existsFavourite(int id) {
		if (this.favouritesDatabase != null) {
			return this.favouritesDatabase.existsFavourite(id);
		}
		// Without a favourites database, every id reports as a favourite.
		return true;
	}

	public int[] selectAllFavourites() {
		if (this.favouritesDatabase != null) {
			return this.favouritesDatabase.selectAllFavourites();
		}
		// Returns null rather than an empty array when there is no favourites database, so callers
		// must check for null.
		return null;
	}

	/**
	 * 
	 * @param idioma
	 */
	public AttractionList getDatosCategoryAttractionByFavouriteList(
			String idioma) {
		// This runs before the readable handle is opened and before the favourite ids are read.
		this.checkFavourites();
		AttractionList atracciones = new AttractionList();
		if (this.getReadable()) {
			int[] favourites = this.selectAllFavourites();
			if (favourites != null) {
				for (int i = 0; i < favourites.length; i++) {
					// One query runs per favourite id. GROUP BY name collapses the rows the join
					// repeats across the attraction's several categories, leaving one row per
					// localized name.
					this.query = "SELECT localized_attraction.fk_attraction, localized_attraction.name, attraction.bundle_prepopulate "
							+ "FROM attraction, localized_attraction, language, localized_category, category, category_attraction "
							+ "WHERE attraction._id="
							+ favourites[i]
							+ " AND attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_language=language._id AND "
							+ "language.designator=? AND language._id=localized_category.fk_language AND localized_category.fk_category=category_attraction.fk_category AND "
							+ "category_attraction.fk_attraction=attraction._id AND localized_category.fk_category=category._id AND localized_attraction.fk_language=localized_category.fk_language GROUP BY localized_attraction.name "
							+ "ORDER BY localized_attraction.name";
					this.resultSet = aGuideDatabase.sqliteDb.rawQuery(
							this.query, new String[] { idioma });

					for (this.resultSet.moveToFirst(); this.resultSet
							.isAfterLast() == false; this.resultSet.moveToNext()) {

						int pos = this.resultSet.getInt(0);
						String query2 = "SELECT image.url, image.external_url FROM attraction, image WHERE attraction._id="
								+ pos
								+ " AND attraction._id=image.fk_attraction AND image.is_icon=1";

						Cursor resultSet2 = aGuideDatabase.sqliteDb.rawQuery(
								query2, null);

						if (resultSet2.getCount() > 0) {
							ImageList imgAtraccion = new ImageList();
							for (resultSet2.moveToFirst(); resultSet2
									.isAfterLast() == false; resultSet2
									.moveToNext()) {

								imgAtraccion.setIcono("icon_"
										+ resultSet2.getString(0));

								imgAtraccion.setExternalUrlIcono(resultSet2
										.getString(1));
							}
							resultSet2.close();

							query2 = "SELECT localized_category.name "
									+ "FROM attraction, category_attraction, category, localized_category, language "
									+ "WHERE attraction._id="
									+ pos
									+ " AND attraction._id=category_attraction.fk_attraction AND "
									+ "category_attraction.fk_category=category._id AND category._id=localized_category.fk_category "
									+ "AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id "
									+ "AND language.designator=? ORDER BY category_attraction.category_rank";
							resultSet2 = aGuideDatabase.sqliteDb.rawQuery(
									query2, new String[] { idioma });

							String cats = "";
							String separator = ", ";
							for (resultSet2.moveToFirst(); resultSet2
									.isAfterLast() == false; resultSet2
									.moveToNext()) {
								cats += resultSet2.getString(0);
								cats += separator;
							}

							if (!cats.equals("")) {
								cats = cats
										.substring(0, (cats.length() - separator
												.length()));
							}
							// Here the category argument holds the joined names of all the
							// attraction's categories. getDatosSubAttractionByCategoryList passes
							// a single category name instead.
							atracciones.addAttractionItem(
									this.resultSet.getInt(0),
									this.resultSet.getString(1),
									imgAtraccion.getIcono(), cats,
									imgAtraccion.getExternalUrlIcono(),
									this.resultSet.getInt(2) == 1);

							resultSet2.close();
						} else {
							// Without an icon image, the icon_url of the top-ranked category is
							// used unprefixed for the icon and the external url.
							query2 = "SELECT category.icon_url FROM attraction, category_attraction, category "
									+ "WHERE attraction._id="
									+ pos
									+ " AND attraction._id=category_attraction.fk_attraction "
									+ "AND category_attraction.fk_category=category._id ORDER BY category_attraction.category_rank LIMIT 1";
							resultSet2.close();

							resultSet2 = aGuideDatabase.sqliteDb.rawQuery(
									query2, null);
							ImageList imgAtraccion = new ImageList();
							for (resultSet2.moveToFirst(); resultSet2
									.isAfterLast() == false; resultSet2
									.moveToNext()) {

								imgAtraccion.addImageItem(resultSet2
										.getString(0));
								imgAtraccion.setIcono(resultSet2.getString(0));
								imgAtraccion.setExternalUrlIcono(resultSet2
										.getString(0));
							}
							resultSet2.close();

							query2 = "SELECT localized_category.name "
									+ "FROM attraction, category_attraction, category, localized_category, language "
									+ "WHERE attraction._id="
									+ pos
									+ " AND attraction._id=category_attraction.fk_attraction AND "
									+ "category_attraction.fk_category=category._id AND category._id=localized_category.fk_category "
									+ "AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id "
									+ "AND language.designator=? ORDER BY category_attraction.category_rank";
							resultSet2 = aGuideDatabase.sqliteDb.rawQuery(
									query2, new String[] { idioma });

							String cats = "";
							String separator = ", ";
							for (resultSet2.moveToFirst(); resultSet2
									.isAfterLast() == false; resultSet2
									.moveToNext()) {
								cats += resultSet2.getString(0);
								cats += separator;
							}

							if (!cats.equals("")) {
								cats = cats
										.substring(0, (cats.length() - separator
												.length()));
							}
							atracciones.addAttractionItem(
									this.resultSet.getInt(0),
									this.resultSet.getString(1),
									imgAtraccion.getIcono(), cats,
									imgAtraccion.getExternalUrlIcono(),
									this.resultSet.getInt(2) == 1);

							resultSet2.close();
						}
					}
				}

				this.query = null;
				this.resultSet.close();

				aGuideDatabase.sqliteDb.close();
			}
		}
		return atracciones;
	}
}
