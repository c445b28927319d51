/*
 * Gives the app a single shared access point to a prebuilt SQLite database that is copied from the
 * app's assets and then queried for a localized guide: attractions, categories, images, maps,
 * markers, rates, schedules, panoramas, audios, menus, notifications and guide-wide settings.
 * getInstance runs initialize, which sets the version and path, copies the asset when no openable
 * file exists, and opens and closes the database so SQLiteOpenHelper can run onUpgrade. Most query
 * methods then follow one cycle: getReadable or getWritetable refreshes the static sqliteDb
 * handle, raw SQL runs through the shared query and resultSet fields, and many methods close the
 * handle before returning. Language filters match language.designator through a bound parameter,
 * while numeric ids are concatenated into the SQL text. Favourites and shopping calls go to their
 * own helper databases.
 */
package com.galtetia.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.AttractionsJSON;
import com.galtetia.api.model.CategoriesJSON;
import com.galtetia.api.model.InfosJSON;
import com.galtetia.api.model.MediasJSON;
import com.galtetia.api.model.PanoramaJSON;
import com.galtetia.api.model.RatesJSON;
import com.galtetia.api.model.SchedulesJSON;
import com.galtetia.base64Encoder.Base64Coder;
import com.galtetia.model.ARList;
import com.galtetia.model.AboutInfo;
import com.galtetia.model.AboutList;
import com.galtetia.model.AttractionInfo;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.AttractionList;
import com.galtetia.model.AudioList;
import com.galtetia.model.CategoryList;
import com.galtetia.model.GuideMenuList;
import com.galtetia.model.ImageList;
import com.galtetia.model.MapList;
import com.galtetia.model.MarkerList;
import com.galtetia.model.MenuList;
import com.galtetia.model.NotificationList;
import com.galtetia.model.PanoramaList;
import com.galtetia.model.PropertiesItem;
import com.galtetia.model.RateList;
import com.galtetia.model.ScheduleList;
import com.galtetia.prestashop.database.ShoppingDatabase;
import com.galtetia.store.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The constructor is private, so the only way to get an object is getInstance, which builds at
 * most one instance per process until cleanAGuideDatabase drops it.
 */
public class aGuideDatabase extends SQLiteOpenHelper {
	
	/**
	 * Directory the database file is copied into and opened from. setDatabaseVersion fills it from
	 * the app's data directory plus DATABASE_FOLDER, so it stays null until that call succeeds,
	 * and every path built by getDatabasePath depends on it.
	 */
	private static String MULTIUSER_DB_PATH;
	
	private static String DATABASE_FOLDER = "/databases/";
	/**
	 * Starts at 3, but setDatabaseVersion overwrites it with the package versionCode before the
	 * helper is built, so each new app version with a higher code makes SQLiteOpenHelper call
	 * onUpgrade on the next open.
	 */
	private static int DATABASE_VERSION = 3;
	/**
	 * Name of both the bundled asset and the copied database file; copyDataBase, checkDatabase and
	 * onUpgrade all read it, so the asset and the file on disk always share this name.
	 */
	private final static String DATABASE_NAME = "aguide.mp3";

	/**
	 * The process-wide object. It is null until initialize succeeds and again after
	 * cleanAGuideDatabase, and getReadable and getWritetable both return false while it is null,
	 * which turns every query method into a no-op returning its default.
	 */
	private static aGuideDatabase instance;
	/**
	 * Shared static handle reassigned by getReadable and getWritetable before each query and
	 * closed by most methods afterwards. Because it is static, a query method called from inside
	 * another one replaces and may close the handle the outer method is still reading from.
	 */
	private static SQLiteDatabase sqliteDb;
	/**
	 * Decoder for external URLs that are stored Base64-encoded. initialize creates it right after
	 * instance, so it is present whenever getReadable can succeed.
	 */
	private static Base64Coder b64;
	
	/**
	 * Set when copying the asset fails. While it is true, initialize never builds the instance,
	 * and nothing in this class clears it except setInstallError.
	 */
	private static boolean installError = false;
	
	/**
	 * Context used for assets, preferences and the delete path in onUpgrade; cleanAGuideDatabase
	 * sets it to null along with the other per-instance state.
	 */
	private Context context;

	// Auxiliar Database Controllers
	private FavouritesDatabase favouritesDatabase;
	/**
	 * Both helper databases are fetched once in the constructor; getShoppingDatabase hands this
	 * one out, and cleanAGuideDatabase cleans both before dropping the instance.
	 */
	private ShoppingDatabase shoppingDatabase;
	
	// Variables auxiliares para consultas
	private Cursor resultSet;
	/**
	 * Scratch fields shared by most query methods. Each method overwrites them, so no query method
	 * may call another query method while its own resultSet is still being read.
	 */
	private String query;
	
	// Tablas
	public static final String ABOUT_TABLE_NAME = "about";
	/**
	 * Table and column names for the about entries. Most SQL strings below spell these names
	 * inline instead of using the constants, so renaming a column means editing both the constant
	 * and each query text.
	 */
	public static final String ABOUT_ID = "_id";
	public static final String ABOUT_RANK = "rank";
	
	/**
	 * Attraction columns. fk_attraction points to a parent attraction and drives the
	 * sub-attraction queries; fk_category is a single direct category used by those queries, while
	 * the many-to-many category links live in category_attraction.
	 */
	public static final String ATTRACTION_TABLE_NAME = "attraction";
	public static final String ATTRACTION_ID = "_id";
	public static final String ATTRACTION_ADDRESS = "address";
	private static final String ATTRACTION_BUNDLE_PREPOPULATE = "bundle_prepopulate";
	public static final String ATTRACTION_EMAIL = "mail";
	public static final String ATTRACTION_FEATURED = "featured";
	public static final String ATTRACTION_FK_ATTRACTION = "fk_attraction";
	public static final String ATTRACTION_FK_CATEGORY = "fk_category";
	private static final String ATTRACTION_ID_MAPS = "id_maps";
	public static final String ATTRACTION_LAST_UPDATED_ATT_DET = "lastUpdatedAttDet";
	public static final String ATTRACTION_LATITUDE = "latitude";
	public static final String ATTRACTION_LONGITUDE = "longitude";
	public static final String ATTRACTION_PHONE = "phone";
	public static final String ATTRACTION_RANK_FEATURED = "rank_featured";
	public static final String ATTRACTION_SHOW_ICON = "show_icon";
	public static final String ATTRACTION_URL = "url";
	public static final String ATTRACTION_VIDEO_URL = "video_url";
	public static final String ATTRACTION_VISIBLE = "visible";
	
	/**
	 * Audio rows per attraction. localized_audio can replace the url for one language, which
	 * getAudiosFromAttraction prefers over the default url.
	 */
	public static final String AUDIO_TABLE_NAME = "audio";
	public static final String AUDIO_ID = "_id";
	public static final String AUDIO_EXTERNAL_URL = "external_url";
	public static final String AUDIO_FK_ATTRACTION = "fk_attraction";
	public static final String AUDIO_RANK = "rank";
	public static final String AUDIO_SIZE = "size";
	public static final String AUDIO_URL = "url";
	
	/**
	 * Link table between categories and attractions. attraction_rank orders attractions inside a
	 * category; category_rank orders the categories of one attraction and decides which category
	 * icon is used as a fallback.
	 */
	public static final String CATEGORY_ATTRACTION_TABLE_NAME = "category_attraction";
	public static final String CATEGORY_ATTRACTION_ATTRACTION_RANK = "attraction_rank";
	public static final String CATEGORY_ATTRACTION_CATEGORY_RANK = "category_rank";
	public static final String CATEGORY_ATTRACTION_FK_ATTRACTION = "fk_attraction";
	public static final String CATEGORY_ATTRACTION_FK_CATEGORY = "fk_category";
	
	/**
	 * Category columns. att_count is a stored count that getDatosCategoriesJSON and
	 * onlyOneCategoryDetailItem read directly instead of counting linked attractions.
	 */
	public static final String CATEGORY_TABLE_NAME = "category";
	public static final String CATEGORY_ID = "_id";
	public static final String CATEGORY_ATT_COUNT = "att_count";
	public static final String CATEGORY_ICON_EXTERNAL_URL = "icon_external_url";
	public static final String CATEGORY_ICON_URL = "icon_url";
	public static final String CATEGORY_LAST_UPDATED_CAT_DET = "lastUpdatedCatDet";
	public static final String CATEGORY_RANK = "rank";
	public static final String CATEGORY_VISIBLE = "visible";
	
	/**
	 * Columns of the guide table, which holds the guide-wide flags and keys. The settings readers
	 * loop over every guide row and keep the last row's values.
	 */
	public static final String GUIDE_TABLE_NAME = "guide";
	public static final String GUIDE_ID = "_id";
	public static final String GUIDE_ABOUT_US_HTML_URL = "html_url";
	private static final String GUIDE_ADMOB_KEY = "admob_key";
	public static final String GUIDE_ADS_ENABLED = "ads_enabled";
	private static final String GUIDE_API_ID = "api_id";
	public static final String GUIDE_BROWSE_ALL_ATTRACTIONS = "browse_all_attractions";
	private static final String GUIDE_BUNDLE_IMAGES_CONFIG = "android_bundle_images";
	public static final String GUIDE_CONNEXION_MODE_ENABLED = "connexion_mode_enabled";
	private static final String GUIDE_DEFAULT_LANGUAGE = "default_language";
	public static final String GUIDE_DEFUALT_CONNEXION_MODE = "connexion_mode_default";
	public static final String GUIDE_ENCRYPTION_ENABLED = "encryption";
	private static final String GUIDE_GOOGLE_MAPS_KEY = "google_maps_key";
	private static final String GUIDE_HIDE_DOWNLOAD_CONTENT = "hide_download_content";
	public static final String GUIDE_IMG_BG_LANDSCAPE = "bg_landscape";
	public static final String GUIDE_IMG_BG_PORTRAIT = "bg_portrait";
	private static final String GUIDE_IMG_SIZE = "img_size";
	public static final String GUIDE_LAST_UPDATED_ABOUT = "lastUpdatedAbout";
	public static final String GUIDE_LAST_UPDATED_CATEGORY = "lastUpdatedCategory";
	public static final String GUIDE_LAST_UPDATED_CAT_DET_ALL = "lastUpdatedCatDetAll";
	public static final String GUIDE_LAST_UPDATED_FEATURED = "lastUpdatedFeatured";
	public static final String GUIDE_MAPS_ENABLED = "maps_enabled";
	private static final String GUIDE_MBTILES_PATH = "mbtiles_path";
	private static final String GUIDE_OFFLINE_MAP_SIZE = "offline_map_size";
	public static final String GUIDE_PUSH_ENABLED = "push_enabled";
	
	/**
	 * Image rows per attraction. is_icon=1 marks icon images: the list queries use them as icons,
	 * and the detail queries leave them out of the image galleries.
	 */
	public static final String IMAGE_TABLE_NAME = "image";
	public static final String IMAGE_ID = "_id";
	public static final String IMAGE_EXTERNAL_URL = "external_url";
	public static final String IMAGE_FK_ATTRACTION = "fk_attraction";
	public static final String IMAGE_IS_ICON = "is_icon";
	public static final String IMAGE_RANK = "rank";
	public static final String IMAGE_URL = "url";
	
	/**
	 * Language table; the localized queries match the caller's string against designator to reach
	 * the language id used by every localized_* table.
	 */
	private static final String LANGUAGE_TABLE_NAME = "language";
	private static final String LANGUAGE_ID = "_id";
	private static final String LANGUAGE_DESIGNATOR = "designator";
	
	/**
	 * Per-language title, text and url for each about entry; an about entry without a row in the
	 * requested language is absent from that language's lists.
	 */
	public static final String LOCALIZED_ABOUT_TABLE_NAME = "localized_about";
	public static final String LOCALIZED_ABOUT_FK_ABOUT = "fk_about";
	public static final String LOCALIZED_ABOUT_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_ABOUT_TEXT = "text";
	public static final String LOCALIZED_ABOUT_TITLE = "title";
	public static final String LOCALIZED_ABOUT_URL = "url";
	
	/**
	 * Per-language name and description of each attraction. An attraction with no row in a
	 * language never appears in that language's lists, because every list query joins through this
	 * table.
	 */
	public static final String LOCALIZED_ATTRACTION_TABLE_NAME = "localized_attraction";
	public static final String LOCALIZED_ATTRACTION_DESCRIPTION = "description";
	public static final String LOCALIZED_ATTRACTION_FK_ATTRACTION = "fk_attraction";
	public static final String LOCALIZED_ATTRACTION_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_ATTRACTION_NAME = "name";
	
	/**
	 * Per-language audio overrides; only the url is read, by getAudiosFromAttraction and
	 * existsAudios.
	 */
	public static final String LOCALIZED_AUDIO_TABLE_NAME = "localized_audio";
	public static final String LOCALIZED_AUDIO_ID = "_id";
	public static final String LOCALIZED_AUDIO_DESCRIPTION = "description";
	public static final String LOCALIZED_AUDIO_EXTERNAL_URL = "external_url";
	public static final String LOCALIZED_AUDIO_FK_AUDIO = "fk_audio";
	public static final String LOCALIZED_AUDIO_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_AUDIO_NAME = "name";
	public static final String LOCALIZED_AUDIO_SIZE = "size";
	public static final String LOCALIZED_AUDIO_URL = "url";
	
	/**
	 * Per-language name and description of each category; categories are listed only in languages
	 * for which they have a row here.
	 */
	public static final String LOCALIZED_CATEGORY_TABLE_NAME = "localized_category";
	public static final String LOCALIZED_CATEGORY_DESCRIPTION = "description";
	public static final String LOCALIZED_CATEGORY_FK_CATEGORY = "fk_category";
	public static final String LOCALIZED_CATEGORY_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_CATEGORY_NAME = "name";
	
	/**
	 * Per-language guide names, read by getGuideName and getCustomizedMenuFromMultiGuide.
	 */
	private static final String LOCALIZED_GUIDE_TABLE_NAME = "localized_guide";
	private static final String LOCALIZED_GUIDE_FK_GUIDE = "fk_guide";
	private static final String LOCALIZED_GUIDE_FK_LANGUAGE = "fk_language";
	private static final String LOCALIZED_GUIDE_NAME = "name";
	
	/**
	 * Per-language menu labels; getCustomizedMenuFromGuide and getTitleFromMenuItem read them.
	 */
	public static final String LOCALIZED_MENU_ITEM_TABLE_NAME = "localized_menu_item";
	public static final String LOCALIZED_MENU_ITEM_ID = "_id";
	public static final String LOCALIZED_MENU_ITEM_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_MENU_ITEM_FK_MENU_ITEM_ANDROID = "fk_menu_item";
	public static final String LOCALIZED_MENU_ITEM_LABEL = "label";
	
	/**
	 * Per-language rate descriptions; a rate is listed only when this table has a row in the
	 * requested language.
	 */
	public static final String LOCALIZED_RATE_TABLE_NAME = "localized_rate";
	public static final String LOCALIZED_RATE_DESCRIPTION = "description";
	public static final String LOCALIZED_RATE_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_RATE_FK_RATE = "fk_rate";
	
	/**
	 * Map table. A map whose fk_attraction is 0 or NULL is treated as a general map; any other
	 * value ties the map to that attraction. The nivel column is read as an int level.
	 */
	private static final String MAP_TABLE_NAME = "map";
	private static final String MAP_ID = "_id";
	private static final String MAP_URL = "url";
	private static final String MAP_FK_ATTRACTION = "fk_attraction";
	private static final String MAP_LEVEL = "nivel";
	
	/**
	 * Marker placement of an attraction on a map as integer x and y offsets; marker lists are
	 * ordered by x, then y.
	 */
	private static final String MARKER_TABLE_NAME = "marker";
	private static final String MARKER_FK_MAP = "fk_map";
	private static final String MARKER_FK_ATTRACTION = "fk_attraction";
	private static final String MARKER_X_OFFSET = "x_offset";
	private static final String MARKER_Y_OFFSET = "y_offset";
	
	/**
	 * Icon file names of a menu item per screen density and state; each row becomes one icon of
	 * the menu item.
	 */
	public static final String MENU_ITEM_ICON_TABLE_NAME = "menu_item_icon";
	public static final String MENU_ITEM_ICON_ID = "_id";
	public static final String MENU_ITEM_ICON_FK_MENU_ITEM = "fk_menu_item";
	public static final String MENU_ITEM_ICON_HDPI = "hdpi";
	public static final String MENU_ITEM_ICON_LDPI = "ldpi";
	public static final String MENU_ITEM_ICON_MDPI = "mdpi";
	public static final String MENU_ITEM_ICON_STATE = "state";
	public static final String MENU_ITEM_ICON_XDPI = "xdpi";
	
	/**
	 * Menu items; rank sets the display order and visible=1 marks an enabled item.
	 */
	public static final String MENU_ITEM_TABLE_NAME = "menu_item";
	public static final String MENU_ITEM_ID = "_id";
	public static final String MENU_ITEM_RANK = "rank";
	public static final String MENU_ITEM_TYPE = "type";
	public static final String MENU_ITEM_VISIBLE = "visible";
	
	/**
	 * Stored notifications; time holds whatever string insertNotification received, and listings
	 * sort by _id instead of time.
	 */
	private static final String NOTIFICATION_TABLE_NAME = "notification";
	private static final String NOTIFICATION_ID = "_id";
	private static final String NOTIFICATION_TEXT = "text";
	private static final String NOTIFICATION_TITLE = "title";
	private static final String NOTIFICATION_TIME = "time";
	
	/**
	 * Panorama images per attraction and side; external_url is Base64-encoded and is decoded by
	 * getPanoramaSidesFromAttraction and getPanoramaExternalUrlFromLocalName.
	 */
	public static final String PANORAMA_TABLE_NAME = "panorama";
	public static final String PANORAMA_EXTERNAL_URL = "external_url";
	public static final String PANORAMA_FK_ATTRACTION = "fk_attraction";
	public static final String PANORAMA_SIDE = "panorama_side";
	private static final String PANORAMA_URL = "url";
	
	/**
	 * Rates per attraction; admission is read as a string by getRatesAttractionList and as a float
	 * by the JSON variants.
	 */
	public static final String RATE_TABLE_NAME = "rate";
	private static final String RATE_ID = "_id";
	public static final String RATE_ADMISSION = "admission";
	public static final String RATE_FK_ATTRACTION = "fk_attraction";
	public static final String RATE_RANK = "rank";
	
	/**
	 * Schedule periods per attraction. start_date and end_date are compared as text with SQLite's
	 * CURRENT_DATE, which has the YYYY-MM-DD form, so stored dates must use that form for the
	 * comparisons to order correctly.
	 */
	public static final String SCHEDULE_TABLE_NAME = "schedule";
	private static final String SCHEDULE_ID = "_id";
	public static final String SCHEDULE_END_DATE = "end_date";
	public static final String SCHEDULE_FK_ATTRACTION = "fk_attraction";
	public static final String SCHEDULE_START_DATE = "start_date";
	
	/**
	 * Lines inside a schedule, each holding weekday columns that are read as int flags plus start
	 * and end hour strings.
	 */
	public static final String SCHEDULE_LINE_TABLE_NAME = "schedule_line";
	public static final String SCHEDULE_LINE_END_HOUR = "end_hour";
	public static final String SCHEDULE_LINE_FK_SCHEDULE = "fk_schedule";
	public static final String SCHEDULE_LINE_FRIDAY = "friday";
	public static final String SCHEDULE_LINE_MONDAY = "monday";
	public static final String SCHEDULE_LINE_SATURDAY = "saturday";
	public static final String SCHEDULE_LINE_START_HOUR = "start_hour";
	public static final String SCHEDULE_LINE_SUNDAY = "sunday";
	public static final String SCHEDULE_LINE_THURSDAY = "thursday";
	public static final String SCHEDULE_LINE_TUESDAY = "tuesday";
	public static final String SCHEDULE_LINE_WEDNESDAY = "wednesday";

	// Constantes
	private static final String ICON = "icon_";
	/**
	 * ICON above is the prefix that marks local icon file names; the queries write the same
	 * "icon_" literal inline. This column holds the base url that getBaseUrl returns.
	 */
	private static final String GUIDE_BASE_URL_GAMES = "base_url_games";
	
	/**
	 * CONSTRUCTORES
	 */
	private aGuideDatabase(Context context) {
		// super reads DATABASE_VERSION at this moment, so setDatabaseVersion must run before the
		// constructor for the versionCode to become the version SQLiteOpenHelper compares with the
		// file.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.favouritesDatabase = FavouritesDatabase.getInstance(context);
		this.shoppingDatabase = ShoppingDatabase.getInstance(context);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	/**
	 * Sets the helper version and the database directory from the package info; initialize calls
	 * it first because both the constructor and every path lookup read these statics.
	 */
	public static void setDatabaseVersion(Context context) {
		try {
			// versionCode replaces the built-in 3. For example, versionCode 42 on a device whose
			// file is still at 41 makes the next open call onUpgrade(db, 41, 42), which replaces
			// the file with the bundled asset.
			DATABASE_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 128).versionCode;
			// Path ends with a slash, so getDatabasePath simply appends the file name, e.g.
			// dataDir plus "/databases/" plus "aguide.mp3".
			MULTIUSER_DB_PATH = context.getApplicationInfo().dataDir + DATABASE_FOLDER;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure both statics keep their previous values, so on a first run the directory
			// stays null.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the singleton at most once per life of instance: set version and path, copy the asset
	 * when needed, then create the helper. Every getInstance call enters here, and the whole body
	 * is skipped once instance exists.
	 */
	private static void initialize(Context context) {
		if (instance == null) {
			// Set database version
			setDatabaseVersion(context);

			// Database copy & retrieve
			if (!checkDatabase(context, DATABASE_NAME))
				try {
					// The copy runs only when checkDatabase could not open a file at the target
					// path; a file that exists but fails to open read-only is also overwritten.
					copyDataBase(context, DATABASE_NAME);
				} catch (IOException e) {
					// A failed copy leaves instance null, so getInstance returns null to its
					// caller.
					installError = true;
				}
			// Check if Sqlite has been retrieved correctly
			if (!installError) {
				instance = new aGuideDatabase(context);
				// Opening writable here triggers SQLiteOpenHelper's version check, so onUpgrade
				// runs at startup and not in the middle of a later query. The handle is closed at
				// once because every query method fetches it again.
				sqliteDb = instance.getWritableDatabase();
				sqliteDb.close();
				// Created only after the database opened, so panorama and image URL decoding can
				// rely on it whenever instance is set.
				b64 = new Base64Coder();
			}
		}
	}
	
	/**
	 * May return null when the asset copy failed; check isInstallError or the null result before
	 * calling anything on it.
	 */
	public static final aGuideDatabase getInstance(Context context) {
		// Build the database instance once
		initialize(context);
		return instance;
	}

	/**
	 * Clean the aguide common database
	 */
	public void cleanAGuideDatabase() {
		// Drops the singleton so the next getInstance rebuilds everything. The helper databases
		// are cleaned first while their references are still at hand.
		if(favouritesDatabase!=null){
			favouritesDatabase.cleanFavouritesDatabase();
		}
		if (shoppingDatabase != null) {
			shoppingDatabase.cleanShoppingDatabase();
		}
		// Any caller still holding the old object gets false from getReadable and getWritetable,
		// so its query methods return their empty defaults. sqliteDb is set to null here without a
		// close call.
		instance = null;
		context = null;
		resultSet = null;
		query = null;
		sqliteDb = null;
	}

	/**
	 * @return the installError
	 */
	public boolean isInstallError() {
		return installError;
	}

	/**
	 * @param installError the installError to set
	 */
	public void setInstallError(boolean installError) {
		// Writes the static flag, so it affects every later initialize call; clearing it lets the
		// next getInstance try again to build the instance once instance is null.
		aGuideDatabase.installError = installError;
	}

	/**
	 * Returns whatever handle the last getReadable or getWritetable call stored, which may already
	 * be closed, or null after cleanAGuideDatabase.
	 */
	public SQLiteDatabase getDatabase() {
		return sqliteDb;
	}

	/**
	 * Tables come from the copied asset file, so there is nothing to create here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Borramos la anterior bbdd
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		// Deletes the file at the context's database path for this name; the copy that follows
		// writes the asset to MULTIUSER_DB_PATH, so the new schema and content replace the old
		// ones wholesale and rows stored locally, such as notifications, are lost.
		dbFile.delete();
		// Volvemos a copiar la nueva bbdd
		try {
			// Copies through the static overload with the stored context, overwriting whatever
			// file exists at the target path.
			copyDataBase(context, DATABASE_NAME);
			
			// Reset the sharedPreferences to take effect on the new aguide mp3
			Preferences prefs = Preferences.getInstance(context);
			// The preference flags are reset so that state saved for the old file is not reused
			// with the new one; these writes only happen when the copy succeeded.
			prefs.setMediaDownloaded(false);
			prefs.setPropertiesLoaded(false);
			prefs.setFirstTimeSliding(true);
			prefs.enableWhatsNews(true);
			// Reset the appUserId
			prefs.setAppUserId(null);
			// Reset the Twitter session
			prefs.resetTwitterAuth();
		} catch (IOException e) {
			// Only the static flag records this failure; the instance built in initialize stays in
			// place, so isInstallError is how callers learn of it.
			installError = true;
		}
	}

	@Override
	public synchronized void close() {
		// Does nothing once cleanAGuideDatabase has cleared instance; otherwise closes the shared
		// handle and then the helper's own connection.
		if (instance != null) {
			sqliteDb.close();
			super.close();
		}
	}

	private void copyDataBase(String databaseName) throws IOException {
		// Instance convenience that copies with the stored context.
		copyDataBase(context, databaseName);
	}

	/**
	 * Copies the database from the local assets folder to the database folder
	 * of the app, from where it can be accessed and handled. This is done by
	 * transferring bytestream.
	 * */
	private static void copyDataBase(Context aContext, String databaseName) throws IOException {
		// Open your local db as the input stream
		InputStream myInput = aContext.getAssets().open(databaseName);
		// The asset stream is opened before the try, so when the asset is missing the IOException
		// propagates and no output file is created or truncated.
		OutputStream myOutput = null;
		try {
			// Path to the target db file
			String outFileName = getDatabasePath(aContext, databaseName);
		
			// make sure we have all need directory's created
			File file = new File(MULTIUSER_DB_PATH);
			// mkdirs returns false when the folder already exists, which is harmless here; its
			// result is not checked, and opening the output stream reports any real problem.
			file.mkdirs();

			// Open the target db as the output stream
			myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			// With 1,024-byte reads, a 10,000-byte asset whose reads fill the buffer takes nine
			// full writes followed by one write of 784 bytes.
			int length;
			// read returns -1 at end of stream, which ends the loop; FileOutputStream truncated
			// the target on open, so an older file is fully replaced.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			// Close the streams
			try {
				// The nested finally closes the input even when closing the output throws, so no
				// stream outlives the call.
				if (myOutput != null) {
					myOutput.close();
				}
			} finally {
				myInput.close();
			}
		}
	}

	public boolean checkDatabase(String databaseName) {
		// Instance convenience that checks with the stored context.
		return checkDatabase(context, databaseName);
	}
	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	public static boolean checkDatabase(Context aContext, String databaseName) {

		SQLiteDatabase checkDB = null;
		try {
			String myPath = getDatabasePath(aContext, databaseName);
			// Opening read-only is the existence test: a missing or unopenable file throws
			// SQLiteException, which is caught so checkDB stays null.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
			// The probe handle is closed right away; only the fact that the open worked matters.
			checkDB.close();
		} catch (SQLiteException e) {
			// database doesn't exist yet.
		}
		// True only when openDatabase returned a handle.
		return checkDB != null ? true : false;
	}
	
	private String getDatabasePath(String databaseName) {
		// Instance convenience using the stored context.
		return getDatabasePath(context, databaseName);
	}
	private static String getDatabasePath(Context aContext, String databaseName) {
		// The context parameter is not read; the path is the static directory plus the name, so a
		// null directory yields a path starting with "null".
		return MULTIUSER_DB_PATH + databaseName;
	}

	private void insertData(String query) {
		// Executes one raw statement on a freshly fetched writable handle and closes it; when
		// instance is null the statement is silently dropped. Callers build the SQL text and
		// escape text values themselves.
		if (getWritetable()) {
			sqliteDb.execSQL(query);
			sqliteDb.close();
		}
	}

	public String getGuideName(String idioma) {
		// Returns "" both when the database is unavailable and when the language has no guide
		// name.
		String name = "";
		if (getReadable()) {
			query = "SELECT " + LOCALIZED_GUIDE_TABLE_NAME + "."
					+ LOCALIZED_GUIDE_NAME + " FROM "
					+ LOCALIZED_GUIDE_TABLE_NAME + ", " + LANGUAGE_TABLE_NAME
					+ " WHERE " + LOCALIZED_GUIDE_TABLE_NAME + "."
					+ LOCALIZED_GUIDE_FK_LANGUAGE + "=" + LANGUAGE_TABLE_NAME
					+ "." + LANGUAGE_ID + " AND " + LANGUAGE_TABLE_NAME + "."
					+ LANGUAGE_DESIGNATOR + "=?";
			// The designator is bound as a parameter; String.valueOf turns a null idioma into the
			// text "null", which matches no designator.
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				// Each row overwrites name, so with several guides the last row returned wins.
				name = resultSet.getString(0);
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
			return name;
		}
		return name;
	}
	
	public String getDefaultLanguage(String idiomaMovil) {
		// Prefers the device language when it exactly matches a designator, otherwise the guide
		// default. Example: designators "es" and "en" with device "fr" return default_language;
		// device "en" returns "en"; "EN" does not match because equals is case-sensitive.
		String language = "";
		String idioma;
		if (getReadable()) {
			query = "SELECT " + GUIDE_TABLE_NAME + "." + GUIDE_DEFAULT_LANGUAGE + " FROM "
					+ GUIDE_TABLE_NAME;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				// The guide row's default language is kept as the fallback; with several guide
				// rows the last one wins.
				language = resultSet.getString(0);
				resultSet.moveToNext();
			}
			resultSet.close();
			query = "SELECT " + LANGUAGE_TABLE_NAME + "." + LANGUAGE_DESIGNATOR + " FROM "
					+ LANGUAGE_TABLE_NAME;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				idioma = resultSet.getString(0);
				// The first designator equal to idiomaMovil ends the method at once, closing the
				// cursor and the handle here because the cleanup below is skipped.
				if(idioma.equals(idiomaMovil)){
					query = null;
					resultSet.close();
					sqliteDb.close();
					return idioma;
				}
				resultSet.moveToNext();
			}			
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return language;
	}

	public int getGuideID() {
		// -1 marks "no guide row or database unavailable"; callers can test for it.
		int id = -1;
		if (getReadable()) {
			query = "SELECT " + GUIDE_TABLE_NAME + "." + GUIDE_ID + " FROM " + GUIDE_TABLE_NAME;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				// With several guide rows the last id returned wins.
				id = resultSet.getInt(0);
				resultSet.moveToNext();
			}

			query = null;
			resultSet.close();

			return id;
		}
		return id;
	}
	
	public String getGuideApiID() {
		// Returns null when the database is unavailable or the guide has no api id.
		String id = null;
		if (getReadable()) {
			query = "SELECT " + GUIDE_TABLE_NAME + "." + GUIDE_API_ID + " FROM " + GUIDE_TABLE_NAME;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				id = resultSet.getString(0);
				resultSet.moveToNext();
			}

			query = null;
			resultSet.close();

			return id;
		}
		return id;
	}

    public AboutList getDatosAboutList(String idioma) {
    	 // Lists about entries translated into idioma, ordered by rank and then by title, each as
    	 // an id and title pair.
    	 AboutList aboutlist = new AboutList();
    	 if (getReadable()) {
             query = "SELECT "+ABOUT_TABLE_NAME+"."+ABOUT_ID+", "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_TITLE+
             		" FROM "+ABOUT_TABLE_NAME+", "+LOCALIZED_ABOUT_TABLE_NAME+", "+LANGUAGE_TABLE_NAME+
             		" WHERE "+ABOUT_TABLE_NAME+"."+ABOUT_ID+"="+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_FK_ABOUT+
             		" AND "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_FK_LANGUAGE+"="+LANGUAGE_TABLE_NAME+"."+LANGUAGE_ID+
             		" AND "+LANGUAGE_TABLE_NAME+"."+LANGUAGE_DESIGNATOR+"=? "+
             		" ORDER BY "+ABOUT_TABLE_NAME+"."+ABOUT_RANK+", "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_TITLE;
             resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
             resultSet.moveToFirst();
             while (!resultSet.isAfterLast()) {
            	 aboutlist.addAboutItem(resultSet.getInt(0), resultSet.getString(1));
                 resultSet.moveToNext();
             }
             query = null;
             resultSet.close();               
             sqliteDb.close();
         }
    	 return aboutlist;
     }
    
    public AboutInfo getMasInfoAboutList(String idioma, int id) {
    	 // Returns null only when the database is unavailable; an id without a translation in
    	 // idioma gives an empty AboutInfo.
    	 if (getReadable()) {
    		 AboutInfo info = new AboutInfo();
             query = "SELECT "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_TEXT+", "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_URL+
             		" FROM "+ABOUT_TABLE_NAME+", "+LOCALIZED_ABOUT_TABLE_NAME+", "+LANGUAGE_TABLE_NAME+
             		" WHERE "+ABOUT_TABLE_NAME+"."+ABOUT_ID+"="+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_FK_ABOUT+
             		" AND "+ABOUT_TABLE_NAME+"."+ABOUT_ID+"="+id+
             		" AND "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_FK_LANGUAGE+"="+LANGUAGE_TABLE_NAME+"."+LANGUAGE_ID+
             		" AND "+LANGUAGE_TABLE_NAME+"."+LANGUAGE_DESIGNATOR+"=?"+
             		" ORDER BY "+ABOUT_TABLE_NAME+"."+ABOUT_RANK+", "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_TEXT;
             // The id is concatenated as an int and the language bound; both text and url come
             // from the translation.
             resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
             resultSet.moveToFirst();
             while (!resultSet.isAfterLast()) {
            	 info.setDescripcion(resultSet.getString(0));
            	 // A missing url becomes "", so callers can test for an empty string instead of
            	 // null.
            	 if (resultSet.getString(1)!=null) {
            		 info.setUrl(resultSet.getString(1));
             	}else {
             		info.setUrl("");
             	}
                resultSet.moveToNext();
             }
             query = null;
             resultSet.close();               
             sqliteDb.close();
             return info;
         }
    	 return null;
     }


	/**************************************************************************/
	
	/**
	 * Realiza una búsqueda devolviendo una estructura con todas las categorías
	 * existentes.<br><br>
	 * <b>Nota:</b> Devuelve solo las categorías visibles. 
	 * @param idioma Idioma por el que buscar los datos
	 * @return Retorna una estructura de tipo CategoryList con todas las
	 * categorías
	 */
	public CategoryList checkDatosCategoryList(String idioma) {
		//Estructura a devolver
		CategoryList categorias = new CategoryList();
		
		// Each item carries only id and name; description and icon are null and the attraction
		// count is 0, so this list is for names only.
		if (getReadable()) {
			//query sql
			query = "" +
					"SELECT category._id, localized_category.name " +
					"FROM category, localized_category, language " +
					"WHERE category._id=localized_category.fk_category AND " +
					"localized_category.fk_language=language._id AND " +
					"language.designator=? " +
					"AND category.visible = 1 " +
					"ORDER BY rank, localized_category.name";	
			
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			// ORDER BY uses the bare rank column, which among the joined tables belongs to
			// category.
			resultSet.moveToFirst();
			
			//Guardo todo el resultado en una estructura
			while (!resultSet.isAfterLast()) {
				
				//Nombre de las categorías
				categorias.addCategoryItem(resultSet.getInt(0), resultSet.getString(1), null, null, 0);
				
				resultSet.moveToNext();
			}
			//libero la query por si acaso
			query = null;
		
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return categorias;
	}

	/**
	 * Realiza una búsqueda devolviendo una estructura con los datos de las
	 * categorías visibles que tienen atracciones en el idioma pedido.
	 * @param idioma Idioma por el que buscar los datos
	 * @return Retorna una estructura de tipo CategoryList con todos los datos
	 */
	public CategoryList getDatosCategoryAttractionList(String idioma) {
		//Estructura a devolver
		CategoryList categorias = new CategoryList();
		
		// Each visible category is kept only if it has attractions translated into the same
		// language as the category, with that count attached; this takes one extra COUNT query per
		// category.
		if (getReadable()) {
			//Numero de atracciones en la categoría
			int numAttractions = 0;

			//query sql
			query = "" +
					"SELECT category._id, localized_category.name, localized_category.description, category.icon_url " +
					"FROM category, localized_category, language " +
					"WHERE category._id=localized_category.fk_category AND " +
					"localized_category.fk_language=language._id AND " +
					"language.designator=? "+
					"AND category.visible = 1 " +
					"ORDER BY category.rank, localized_category.name";
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			
			//Guardo todo el resultado en una estructura
			while (!resultSet.isAfterLast()) {

				//Query para contar las atracciones de cada categoria
				int category = resultSet.getInt(0);
				// Counts join rows for this category whose attraction is translated into the
				// category translation's language. Example: a category linked to three
				// attractions, two of them translated into "en", counts 2 for "en".
				String queryAux = "" +
						"SELECT COUNT(*) " +
						"FROM localized_category, category, category_attraction, attraction, localized_attraction, language " +
						"WHERE category._id=" + category + " AND " +
							  "localized_category.fk_category=category._id AND " +
							  "category._id=category_attraction.fk_category AND " +
							  "category_attraction.fk_attraction=attraction._id AND " +
							  "attraction._id=localized_attraction.fk_attraction AND " +
							  "localized_attraction.fk_language=localized_category.fk_language AND " +
							  "localized_category.fk_language=language._id AND " +
							  "language.designator=?";
					
				//muevo el cursor a la primera fila
				Cursor resultSetAux = sqliteDb.rawQuery(queryAux, new String[] { String.valueOf(idioma) });
				// Uses the same open handle as the outer cursor; it is closed before the outer
				// cursor advances.
				resultSetAux.moveToFirst();
	
				//Guardo todo el resultado en una estructura
				while (!resultSetAux.isAfterLast()) {
					// COUNT(*) always returns exactly one row, so numAttractions is overwritten
					// for every category even though it is declared outside the loop.
					numAttractions = resultSetAux.getInt(0);
					resultSetAux.moveToNext();
				}
				resultSetAux.close();				
				
				// Categories with a zero count are left out, so this list can be shorter than the
				// one from checkDatosCategoryList.
				if (numAttractions > 0) {
					// Guardo la categoría si tiene atracciones
					categorias.addCategoryItem(resultSet.getInt(0),
							resultSet.getString(1),	resultSet.getString(2),
							resultSet.getString(3),	numAttractions);
					
				}
				resultSet.moveToNext();
			}
			//libero la query por si acaso
			query = null;
		
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return categorias;
	}

	/**
	 * Realiza una búsqueda y cuenta todas las atracciones relacionadas con
	 * un idioma.
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna el número de atracciones
	 */
	public int getDatosCategoryAll(String idioma){
		// Counts translation rows in idioma, so each attraction with a translation counts once per
		// row it has in that language; 0 when the database is unavailable.
		int numAttractions = 0;

		if (getReadable()) {
			//guardo la query en una variable porque es muy larga
			String query = "" +
				"SELECT COUNT(*) " +
				"FROM attraction, localized_attraction, language " +
				"WHERE attraction._id=localized_attraction.fk_attraction " +
					"AND localized_attraction.fk_language=language._id " +
					"AND language.designator=?";
			//muevo el cursor a la primera fila
			Cursor resultSetAux = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSetAux.moveToFirst();

			//Guardo todo el resultado en una estructura
			while (!resultSetAux.isAfterLast()) {
				// COUNT(*) yields one row, so the loop body runs exactly once.
				numAttractions = resultSetAux.getInt(0);
				resultSetAux.moveToNext();
			}
			resultSetAux.close();

			//cierro base de datos
			sqliteDb.close();
		}
		return numAttractions;
	}
	
	/**
	 * Realiza una búsqueda devolviendo una estructura con todas las
	 * atracciones relacionadas con una categoría.
	 * @param ID ID de la categoría pedida
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna una estructura de tipo AttractionList con todas las
	 * atracciones
	 */
	public AttractionList getDatosAttractionByCategoryAttractionList(int ID, String idioma) {
		//Estructura a devolver
		AttractionList atracciones = new AttractionList();
		
		// Lists attractions of category ID translated into idioma, ordered by their rank inside
		// the category and then by name, each with an icon, an address and the bundle flag.
		if (getReadable()) {
			//query sql
			query = "" +
				"SELECT localized_attraction.fk_attraction, localized_attraction.name, attraction.address, " +
					"attraction.bundle_prepopulate " +
				"FROM attraction, localized_attraction, language, localized_category, category, category_attraction " +
				"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=category_attraction.fk_category AND " +
					"category_attraction.fk_attraction=attraction._id AND " +
					"localized_category.fk_category=category._id AND " +
					"category._id=" + ID + " AND " +
					"localized_attraction.fk_language=localized_category.fk_language " +
				// No muestro atracciones repetidas si se relacionan con varias traducciones
				"GROUP BY localized_attraction.name " +
				"ORDER BY category_attraction.attraction_rank, localized_attraction.name";
			
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			// An empty result skips the loop entirely; the cursor and handle are still closed
			// after it.
			if (resultSet.getCount() != 0) {
				resultSet.moveToFirst();
				
				//Guardo todo el resultado en una estructura
				while (!resultSet.isAfterLast()) {
					
					//query sql para cargar los iconos de las atracciones
					int attraction = resultSet.getInt(0);
					// Only icon images of this attraction; the id read from the outer row is
					// concatenated as an int.
					String queryImgs = "" +
						"SELECT image.url, image.external_url " +
						"FROM attraction, image " +
						"WHERE attraction._id=" + attraction + " AND " +
							"attraction._id=image.fk_attraction AND " +
							"image.is_icon=1";
					// muevo el cursor a la primera fila
					Cursor resultSet2 = sqliteDb.rawQuery(queryImgs, null);
					
					// With several icon images the loop keeps overwriting, so the last row
					// returned becomes the icon; rows "a.png" and "b.png" yield "icon_b.png".
					if (resultSet2.getCount() > 0){ //Si la atracción tiene al menos una imagen tipo icono
						
						// Obtener icono y externalUrlIcono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							// Own icons get the "icon_" prefix while the category fallback below
							// keeps the raw icon_url, so callers receive two naming forms.
							imgAtraccion.setIcono("icon_"+resultSet2.getString(0));	
							imgAtraccion.setExternalUrlIcono(resultSet2.getString(1));	
							resultSet2.moveToNext();
						}
						
						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  resultSet.getString(2),
													  imgAtraccion.getExternalUrlIcono(),
													  resultSet.getInt(3) == 1);
						// Each branch advances the outer cursor itself; a new branch that skips
						// moveToNext would repeat the same row forever.
						resultSet.moveToNext();					
						resultSet2.close();
						
					} else{ // la atracción no tiene imagenes propias -> se cogen las de la categoria
					
						//query sql para cargar los iconos de la categoria de la atraccion
						queryImgs = "" +
							"SELECT category.icon_url, category.icon_external_url " +
							"FROM attraction, category_attraction, category "+ 
							"WHERE attraction._id=" + attraction + " AND " +
								"attraction._id=category_attraction.fk_attraction AND " +
								"category_attraction.fk_category=category._id";
						
						//muevo el cursor a la primera fila
						resultSet2 = sqliteDb.rawQuery(queryImgs, null);
						
						// Obtener icono
						ImageList imgAtraccion = new ImageList();
						// Unlike the favourites and JSON lists, this fallback has no LIMIT, so
						// every category of the attraction is read and the last one decides the
						// icon.
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							imgAtraccion.addImageItem(resultSet2.getString(0));
							// Fallback path: the icon takes the raw category icon_url, without the
							// "icon_" prefix. With several categories, the last row wins.
							imgAtraccion.setIcono(resultSet2.getString(0));	
							imgAtraccion.setExternalUrlIcono(resultSet2.getString(1));	
							resultSet2.moveToNext();
						}
						
						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  resultSet.getString(2),
													  imgAtraccion.getExternalUrlIcono(),
													  resultSet.getInt(3) == 1);
						// Mirrors the icon branch: advance the outer row, then close the inner
						// cursor.
						resultSet.moveToNext();
						resultSet2.close();
					}
				}
			}
			//libero la query por si acaso
			query = null;
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return atracciones;
	}
	
	/**
	 * Realiza una búsqueda devolviendo una estructura con todas las
	 * atracciones y sub atracciones relacionadas con una categoria.
	 * @param ID ID de la categoria pedida
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna una estructura de tipo AttractionList con todas las
	 * atracciones
	 */
	public AttractionList getDatosAttractionAndSubAttractionsByCategoryList(int ID, String idioma) {
		//Estructura a devolver
		AttractionList atracciones = new AttractionList();
		
		// Uses attraction.fk_category, not category_attraction, so only attractions whose direct
		// category is ID appear, alphabetically, with the category's localized name as the fourth
		// field. Without GROUP BY, duplicate names are not collapsed.
		if (getReadable()) {
			//query sql
			query = "" +
				"SELECT localized_attraction.fk_attraction, localized_attraction.name, localized_category.name " +
				"FROM attraction, localized_attraction, language, localized_category, category " +
				"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=attraction.fk_category AND " +
					"localized_category.fk_category=category._id AND " +
					"category._id=" + ID + " AND " +
					"localized_attraction.fk_language=localized_category.fk_language " +
				"ORDER BY localized_attraction.name";
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			if (resultSet.getCount() != 0){
				resultSet.moveToFirst();
				
				//Guardo todo el resultado en una estructura
				while (!resultSet.isAfterLast()) {
					
					//query sql para cargar los iconos de las atracciones
					int attraction = resultSet.getInt(0);
					// Only the local url of icon images is read here; external urls are not part
					// of this list.
					String queryImgs = "" +
						"SELECT image.url " +
						"FROM attraction, image " +
						"WHERE attraction._id=" + attraction + " AND " +
							"attraction._id=image.fk_attraction AND " +
							"image.is_icon=1";
					// muevo el cursor a la primera fila
					Cursor resultSet2 = sqliteDb.rawQuery(queryImgs, null);
					
					// With several icon images the last one returned wins, prefixed with "icon_".
					if (resultSet2.getCount() > 0){ //Si la atracción tiene al menos una imagen tipo icono
						
						//obtengo el icono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							imgAtraccion.setIcono("icon_"+resultSet2.getString(0));	
							resultSet2.moveToNext();
						}
						
						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  resultSet.getString(2));
						// The category name from the outer row fills the field that other lists
						// use for the address.
						resultSet.moveToNext();					
						resultSet2.close();
						
					} else{ // la atracción no tiene imagenes propias -> se cogen las de la categoria
					
						//query sql para cargar los iconos de la categoria de la atraccion
						queryImgs = "" +
							"SELECT category.icon_url " +
							"FROM attraction, category " +
							"WHERE attraction._id=" + attraction + " AND " +
								"attraction.fk_category=category._id";
						//muevo el cursor a la primera fila
						resultSet2 = sqliteDb.rawQuery(queryImgs, null);
						
						//obtengo el icono
						ImageList imgAtraccion = new ImageList();
						// The fallback reads the direct category's icon_url without the prefix; an
						// attraction has one direct category, so this loop normally runs once.
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							imgAtraccion.addImageItem(resultSet2.getString(0));
							imgAtraccion.setIcono(resultSet2.getString(0));	
							resultSet2.moveToNext();
						}
						
						//guardo registro
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  resultSet.getString(2));
						// Same advance-then-close order as the other branch.
						resultSet.moveToNext();					
						resultSet2.close();
					}
				}
			}
			//libero la query por si acaso
			query = null;			
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return atracciones;
	}
	
	/**
	 * Realiza una búsqueda devolviendo una estructura con todas las
	 * atracciones relacionadas con una list de categorías.
	 * @param ID IDs de la categoría pedida
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna una estructura de tipo AttractionList con todas las
	 * atracciones
	 */
	public AttractionList getDatosAttractionAndSubAttractionsByCategoryAttractionList(int[] ID, String idioma) {
		//Estructura a devolver
		AttractionList atracciones = new AttractionList();
		
		// Lists attractions linked to any of the given categories, each with an icon and a
		// comma-joined list of its category names ordered by category_rank.
		if (getReadable()) {
			//query sql
			query = "" +
				"SELECT DISTINCT localized_attraction.fk_attraction, localized_attraction.name " +
				"FROM attraction, localized_attraction, language, localized_category, category, category_attraction " +
				"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=category_attraction.fk_category AND " +
					"category_attraction.fk_attraction=attraction._id AND " +
					"localized_category.fk_category=category._id AND " +
					"category._id IN (";
			// Appends ids comma-separated, e.g. {3, 7, 12} gives "category._id IN (3, 7, 12)"; the
			// check on the index leaves the separator out after the last id.
			for (int i=0; i < ID.length; i++) {
				query += ID[i];
				if (i != ID.length-1)
					query += ", ";
			}
			// No ORDER BY follows the GROUP BY, so the order of the returned list is not fixed by
			// this query.
			query += ") AND " +
				"localized_attraction.fk_language=localized_category.fk_language " +
					// No muestro atracciones repetidas si se relacionan con varias traducciones
					"GROUP BY localized_attraction.name";
			
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			if (resultSet.getCount() != 0){
				resultSet.moveToFirst();
				//Guardo todo el resultado en una estructura
				while (!resultSet.isAfterLast()) {
					
					//query sql para cargar los iconos de las atracciones
					int attraction = resultSet.getInt(0);
					// Icon images of the current attraction; only the local url is read.
					String queryImgs = "" +
						"SELECT image.url " +
						"FROM attraction, image " +
						"WHERE attraction._id=" + attraction + " AND " +
							"attraction._id=image.fk_attraction AND " +
							"image.is_icon=1";
					// muevo el cursor a la primera fila
					Cursor resultSet2 = sqliteDb.rawQuery(queryImgs, null);
					
					// When the attraction has its own icon, the category names are still fetched
					// so both branches fill the same four fields.
					if (resultSet2.getCount() > 0){ //Si la atracción tiene al menos una imagen tipo icono
						
						//obtengo el icono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							imgAtraccion.setIcono("icon_"+resultSet2.getString(0));	
							resultSet2.moveToNext();
						}
						// The icon cursor is closed before the variable is reused for the category
						// query, so only one inner cursor is open at a time.
						resultSet2.close();
						// Obtener el nombre de las categorias del item
						queryImgs = "" +
							"SELECT localized_category.name " +
							"FROM " +
								"attraction, " +
								"category_attraction, " +
								"category, " +
								"localized_category, " +
								"language " +
							"WHERE " +
							"attraction._id=" + attraction + " AND " +
								"attraction._id=category_attraction.fk_attraction AND " +
								"category_attraction.fk_category=category._id AND " +
								"category._id=localized_category.fk_category AND " +
								"category._id=localized_category.fk_category AND " +
								"localized_category.fk_language=language._id AND " +
								"language.designator=? " +
							"ORDER BY category_attraction.category_rank";
						//muevo el cursor a la primera fila
						resultSet2 = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
						resultSet2.moveToFirst();
						// Every name is followed by ", ", including the last, and the trim below
						// removes the final separator.
						String cats = ""; //categorias de la atraccion
						String separator = ", ";
						while (!resultSet2.isAfterLast()) {
							cats += resultSet2.getString(0);
							cats += separator;
							resultSet2.moveToNext();
						}
						// The trim cuts separator.length() = 2 characters, so "Museum, Park, "
						// becomes "Museum, Park"; with no categories cats stays "" and the trim is
						// skipped.
						if (!cats.equals("") )
							cats = cats.substring(0, cats.length() - separator.length());
						
						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1), 
													  imgAtraccion.getIcono(),
													  cats);
						// The outer cursor advances before the inner cursor is closed; the order
						// does not matter because they are separate cursors on one handle.
						resultSet.moveToNext();					
						resultSet2.close();
						
					} else{ // la atracción no tiene imagenes propias -> se cogen las de la categoria
					
						//query sql para cargar los iconos de la categoria de la atraccion
						queryImgs = "" +
							"SELECT category.icon_url " +
							"FROM attraction, category_attraction, category " +
							"WHERE attraction._id=" + attraction + " AND " +
								"attraction._id=category_attraction.fk_attraction AND " +
								"category_attraction.fk_category=category._id " +
								"ORDER BY category_attraction.category_rank " +
							"LIMIT 1";
						
						//muevo el cursor a la primera fila
						resultSet2.close();
						// LIMIT 1 with ORDER BY category_rank picks the top-ranked category's
						// icon_url as the raw fallback icon; the empty icon cursor was closed just
						// before.
						resultSet2 = sqliteDb.rawQuery(queryImgs, null);
						
						//obtengo el icono
						ImageList imgAtraccion = new ImageList();
						resultSet2.moveToFirst();
						while (!resultSet2.isAfterLast()) {
							imgAtraccion.addImageItem(resultSet2.getString(0));
							imgAtraccion.setIcono(resultSet2.getString(0));	
							resultSet2.moveToNext();
						}
						// Closed before the category-name query reuses the variable.
						resultSet2.close();
						
						// Obtener el nombre de las categorias del item
						queryImgs = "" +
							"SELECT localized_category.name " +
							"FROM " +
								"attraction, " +
								"category_attraction, " +
								"category, " +
								"localized_category, " +
								"language " +
							"WHERE " +
							"attraction._id=" + attraction + " AND " +
								"attraction._id=category_attraction.fk_attraction AND " +
								"category_attraction.fk_category=category._id AND " +
								"category._id=localized_category.fk_category AND " +
								"category._id=localized_category.fk_category AND " +
								"localized_category.fk_language=language._id AND " +
								"language.designator=? " +
							"ORDER BY category_attraction.category_rank";
						//muevo el cursor a la primera fila
						resultSet2 = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
						resultSet2.moveToFirst();
						String cats = ""; //categorias de la atraccion
						String separator = ", ";
						while (!resultSet2.isAfterLast()) {
							cats += resultSet2.getString(0);
							cats += separator;
							resultSet2.moveToNext();
						}
						// Same trailing-separator trim as in the icon branch.
						if (!cats.equals("") )
							cats = cats.substring(0, cats.length() - separator.length());

						//guardo el icono de la atraccion
						atracciones.addAttractionItem(resultSet.getInt(0), 
													  resultSet.getString(1),
													  imgAtraccion.getIcono(),
													  cats);
						// Both branches advance the outer cursor; leaving one out would never end
						// the loop.
						resultSet.moveToNext();
						resultSet2.close();
					}
				}
			}
			//libero la query por si acaso
			query = null;			
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return atracciones;
	}

	/**
	 * Comprueba si existe un marker para una atracción concreta.
	 *
	 * @param idAttraction id de la atracción
	 * @return Retorna si existe o no el marcador para esa atracción
	 */
	public boolean existsMarkerFromAttraction(int idAttraction) {
		// True when the attraction has at least one marker on any map; false also when the
		// database is unavailable.
		boolean existMarker = false;

		if (getReadable()) {
			//query sql
			query = "" +
					"SELECT 1 " +
					"FROM attraction, marker " +
					"WHERE attraction._id=" + idAttraction + " AND " +
						"attraction._id=marker.fk_attraction";

			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			// Existence is reported when the join yields at least one row.
			if (resultSet.getCount() >= 1) {
				existMarker= true;
			}
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return existMarker;
	}
	/**
	 * Realiza una búsqueda devolviendo una estructura con todos los nombres de
	 * las categorías.<br>
	 * <b>Nota:</b> Devuelve todas las categorías.
	 * @param idioma Idioma por el que filtrar
	 * @return Retorna una estructura de tipo CategoryList con todos los datos
	 */
	public CategoryList getDatosNameCategoryList(String idioma) {
		//Estructura a devolver
		CategoryList categorias = new CategoryList();
		
		// Unlike checkDatosCategoryList, hidden categories are included; each item carries only id
		// and name plus an empty third field.
		if (getReadable()) {
			//query sql
			query = "" +
					"SELECT category._id, localized_category.name " +
					"FROM category, localized_category, language " +
					"WHERE category._id=localized_category.fk_category AND " +
					"localized_category.fk_language=language._id AND " +
					"language.designator=? "+
					"ORDER BY category.rank, localized_category.name";
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			
			//Guardo todo el resultado en una estructura
			while (!resultSet.isAfterLast()) {
	
				//Guardar las categorías
				categorias.addCategoryItem(resultSet.getInt(0), resultSet.getString(1), "");
				
				resultSet.moveToNext();
			}
			//libero la query por si acaso
			query = null;
		
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return categorias;
	}

	/**
	 * Return if there are visible featured attractions
	 *
	 * @return Return if visible featured attractions exist
	 */
	public boolean existsFeatured() {
		// True when at least one attraction is both featured and visible; false also when the
		// database is unavailable.
		boolean ret = false;
		if (getReadable()) {
			//query sql
			query = "SELECT COUNT(*) FROM attraction " +
					"WHERE attraction.featured= 1 AND attraction.visible=1";
			
			//muevo el cursor a la primera fila
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			
			// COUNT(*) always yields one row, so reading column 0 right after moveToFirst is safe
			// even when nothing matches and the count is 0.
			if (resultSet.getInt(0) != 0) {
				ret = true;
			}
		
			//cierro base de datos
			resultSet.close();
			sqliteDb.close();
		}
		return ret;		
	}

	/**
	 * Obtener el listado de atracciones con su icono y sus categorias
	 * @param idioma String el idioma del usuario
	 * @param featured boolean si solo se obtienen las atracciones destacadas
	 * @return AttractionList con todos los datos
	 */
	public AttractionList getDatosCategoryAttractionList(String idioma, boolean featured)
	{
		
		// Lists visible attractions, optionally only featured ones, each with an icon, an external
		// icon url, its comma-joined category names and the bundle flag.
		AttractionList atracciones = new AttractionList();
		
		if (getReadable())
		{
		
			// Featured attractions follow rank_featured and then name; the full list is
			// alphabetical. Both require a category translation in the same language as the
			// attraction's.
			if (featured)
			{
				query = "SELECT localized_attraction.fk_attraction, localized_attraction.name, attraction.bundle_prepopulate FROM " +
					"attraction, localized_attraction, language, localized_category, category, category_attraction " +
					"WHERE attraction.featured= 1 AND attraction.visible= 1 AND " +
					"attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=category_attraction.fk_category AND " +
					"category_attraction.fk_attraction=attraction._id AND " +
					"localized_category.fk_category=category._id " +
					"AND localized_attraction.fk_language=localized_category.fk_language " +
					"GROUP BY localized_attraction.name " +
					"ORDER BY attraction.rank_featured, localized_attraction.name";
			}
			else
			{
				query = "SELECT localized_attraction.fk_attraction, localized_attraction.name, attraction.bundle_prepopulate FROM " +
					"attraction, localized_attraction, language, localized_category, category, category_attraction " + 
					"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"attraction.visible= 1 AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? AND " +
					"language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=category_attraction.fk_category AND " +
					"category_attraction.fk_attraction=attraction._id AND " +
					"localized_category.fk_category=category._id " +
					"AND localized_attraction.fk_language=localized_category.fk_language " +
					"GROUP BY localized_attraction.name " +
					"ORDER BY localized_attraction.name";
			}
			// Either query binds the language at a single placeholder.
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			
			while ( !resultSet.isAfterLast() )
			{
				
				Cursor resultSetImgs;
				// Attraction id of the current row, concatenated into the per-attraction queries.
				int pos = resultSet.getInt(0);
				String queryImgs = "SELECT image.url, image.external_url " +
									"FROM attraction, image " +
									"WHERE attraction._id=" + pos + " " +
									"AND attraction._id=image.fk_attraction " +
									"AND image.is_icon=1";
				resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
				// Attractions with their own icon images use the last such image; the others fall
				// back to their top-ranked category's icon.
				if (resultSetImgs.getCount() > 0)
				{
					/**
					 * Hay un icono asociado a la atraccion
					 */
					ImageList imgList = new ImageList();
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						// Local url gets the "icon_" prefix; the external url is kept as stored.
						imgList.setIcono("icon_" + resultSetImgs.getString(0));
						imgList.setExternalUrlIcono(resultSetImgs.getString(1));
						resultSetImgs.moveToNext();
					}
					resultSetImgs.close();
					
					/**
					 * Obtenemos las categorias
					 */
					queryImgs = "SELECT localized_category.name " +
								"FROM attraction, category_attraction, category, localized_category, language " +
								"WHERE attraction._id=" + pos + " " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"AND category._id=localized_category.fk_category " +
								"AND category._id=localized_category.fk_category " +
								"AND localized_category.fk_language=language._id " +
								"AND language.designator=? " +
								"ORDER BY category_attraction.category_rank";
					// Category names in idioma, ordered by the attraction's category_rank so the
					// first name is the top-ranked category.
					resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
					resultSetImgs.moveToFirst();
					String cats = "";
					String separator = ", ";
					while ( !resultSetImgs.isAfterLast() )
					{
						cats += resultSetImgs.getString(0);
						cats += separator;
						resultSetImgs.moveToNext();
					}
					// Drops the trailing ", " left by the loop; an attraction with no translated
					// categories keeps an empty string.
					if (!cats.equals(""))
					{
						cats = cats.substring(0,cats.length() - separator.length());						
					}
					
					// bundle_prepopulate becomes a boolean by comparing with 1, so 0 and any other
					// value give false.
					atracciones.addAttractionItem(resultSet.getInt(0), resultSet.getString(1), imgList.getIcono(), cats, imgList.getExternalUrlIcono(), (resultSet.getInt(2)==1) ? true : false);
					resultSet.moveToNext();
					resultSetImgs.close();
				}
				else
				{
					/******************
					 * NO ICONO
					 ******************/
					queryImgs = "SELECT category.icon_url, category.icon_external_url " +
								"FROM attraction, category_attraction, category " +
								"WHERE attraction._id=" + pos + " " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"ORDER BY category_attraction.category_rank " +
								"LIMIT 1";
					// The empty icon cursor is closed before the fallback query reuses the
					// variable.
					resultSetImgs.close();
					resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
					ImageList imgList = new ImageList();
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						// The fallback icon is the raw category icon_url, without the "icon_"
						// prefix used for own icons.
						imgList.addImageItem(resultSetImgs.getString(0));
						imgList.setIcono(resultSetImgs.getString(0));
						// In the fallback, the external URL is the category's icon_external_url.
						imgList.setExternalUrlIcono(resultSetImgs.getString(1));
						resultSetImgs.moveToNext();
					}
					resultSetImgs.close();
					
					
					/**
					 * Obtenemos las categorias
					 */
					queryImgs = "SELECT localized_category.name " +
								"FROM attraction, category_attraction, category, localized_category, language " +
								"WHERE attraction._id=" + pos + " " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"AND category._id=localized_category.fk_category " +
								"AND category._id=localized_category.fk_category " +
								"AND localized_category.fk_language=language._id " +
								"AND language.designator=? " +
								"ORDER BY category_attraction.category_rank";
					resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[] { String.valueOf(idioma) });
					resultSetImgs.moveToFirst();
					String cats = "";
					String separator = ", ";
					while ( !resultSetImgs.isAfterLast() )
					{
						cats += resultSetImgs.getString(0);
						cats += separator;
						resultSetImgs.moveToNext();
					}
					if (!cats.equals(""))
					{
						cats = cats.substring(0,cats.length() - separator.length());						
					}						
					// Same fields as the icon branch, so callers cannot tell from the item which
					// source the icon came from except by the prefix.
					atracciones.addAttractionItem(resultSet.getInt(0), resultSet.getString(1), imgList.getIcono(), cats, imgList.getExternalUrlIcono(), (resultSet.getInt(2)==1) ? true : false);
					
					resultSet.moveToNext();
					resultSetImgs.close();
				}

			}
			// Cleanup runs once after all rows, on the handle that every inner query shared.
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return atracciones;
		
	}	
	
	/**
	 * Obtener la informacion detallada de una atraccion
	 * @param idioma String el idioma del usuario
	 * @param id int el id de la atraccion
	 * @return AttractionInfo con todos los datos, o null si la base de datos no esta disponible
	 */
	public AttractionInfo getMasInfoAttractionList(String idioma, int id)
	{
		
		// info stays null only when the database is unavailable; an unknown id or a missing
		// translation returns an AttractionInfo with no fields set.
		AttractionInfo info = null;
		
		if (getReadable())
		{
			// The id is concatenated and the language bound; normally one translation row matches.
			query = "SELECT localized_attraction.description, attraction.address, attraction.url, attraction.phone, attraction.show_icon, attraction.mail FROM " +
					"attraction, localized_attraction, language " +
					"WHERE attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_attraction=" + id + " AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? " +					
					"ORDER BY localized_attraction.name";
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			
			
			info = new AttractionInfo();
			resultSet.moveToFirst();

			// Runs once per matching translation row; with several rows every field is
			// overwritten, so the last row's values remain.
			while ( !resultSet.isAfterLast() ) 
			{		
	
				/**
				 * Obtener las imagenes asociadas con la atraccion
				 */
				Cursor resultSetImgs;
				int pos = id;
				// Reads every image, icons included, ordered by rank; the loop below drops icons
				// so only gallery images are kept.
				String queryImgs = "SELECT image._id, image.url, image.is_icon FROM attraction, image WHERE attraction._id=" + pos + " AND attraction._id=image.fk_attraction ORDER BY image.rank";
				resultSetImgs = sqliteDb.rawQuery(queryImgs, null);

				ImageList imgList = new ImageList();
				
				if (resultSetImgs.getCount() > 0)
				{
					/**
					 * Si se encuentran imagenes (los iconos no se incluyen)
					 */
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						// Column 2 is is_icon; rows with value 1 are skipped.
						if (resultSetImgs.getInt(2)!=1)
						{
							imgList.addImageItem(resultSetImgs.getString(1));
						}
						resultSetImgs.moveToNext();
					}
					// A gallery that held only icon images becomes null, the same result as an
					// attraction with no images at all.
					if (imgList.getCount() == 0)
					{
						imgList = null;
					}

					/**
					 * Actualizamos los valores de AttractionInfo
					 */
					
					String direccionCompleta;
					// A missing address becomes a single space, url becomes "", phone becomes "-"
					// and email stays null; the no-image branch below must apply the same
					// defaults.
					if (resultSet.getString(1)!=null)
					{
						direccionCompleta = resultSet.getString(1);
					}
					else
					{
						direccionCompleta = " ";
					}
					info.setDireccion(direccionCompleta);
					info.setDescripcion(resultSet.getString(0));
					if (resultSet.getString(2)!=null)
					{
						info.setUrl(resultSet.getString(2));
					}
					else
					{
						info.setUrl("");
					}

					if (resultSet.getString(3)!=null)
					{
						info.setPhone(resultSet.getString(3));
					}
					else
					{
						info.setPhone("-");
					}
					if (resultSet.getString(5)!=null)
					{
						info.setEmail(resultSet.getString(5));
					}
					else
					{
						info.setEmail(null);
					}						
					// The filtered gallery, or null when only icons were found.
					info.setImagenes(imgList);
					
				}
				else
				{
					/**
					 * No se encontraron imagenes
					 */
					String direccionCompleta;
					if (resultSet.getString(1)!=null)
					{
						direccionCompleta = resultSet.getString(1);
					}
					else
					{
						direccionCompleta = " ";
					}
					
					info.setDireccion(direccionCompleta);
					info.setDescripcion(resultSet.getString(0));

					
					if (resultSet.getString(2)!=null)
					{
						info.setUrl(resultSet.getString(2));
					}
					else
					{
						info.setUrl("");
					}						
					if (resultSet.getString(3)!=null)
					{
						info.setPhone(resultSet.getString(3));
					}
					else
					{
						info.setPhone("-");
					}	
					if (resultSet.getString(5)!=null)
					{
						info.setEmail(resultSet.getString(5));
					}
					else
					{
						info.setEmail(null);
					}						

					// No images at all gives a null gallery rather than an empty list.
					info.setImagenes(null);
				}	
				resultSetImgs.close();
	
				/**
				 * Verificar si hay mapas para mostrar
				 */
				queryImgs = "SELECT map._id, map.url, map.nivel FROM map, marker, attraction WHERE attraction._id=" + pos + " AND attraction._id=marker.fk_attraction AND marker.fk_map=map._id AND (map.fk_attraction= 0  OR map.fk_attraction IS NULL)";
				// General maps (fk_attraction 0 or NULL) on which this attraction has a marker;
				// maps owned by the attraction come from getMapsFromAttraction instead.
				resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
				
				
				MapList mapList = new MapList();
				
				if (resultSetImgs.getCount() > 0)
				{
					/**
					 * Si se encuentran mapas
					 */
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						// Arguments follow column order 1, 2 and 0: map url, nivel as an int, then
						// map id, with a null last argument.
						mapList.addMapItem(resultSetImgs.getString(1), resultSetImgs.getInt(2), resultSetImgs.getInt(0),null);
						resultSetImgs.moveToNext();
					}
					/**
					 * Actualizamos los mapas de AttractionInfo
					 */
					info.setMapList(mapList);					
				}
				else
				{
					/**
					 * No se encontraron mapas
					 */
					info.setMapList(null);						
				}
				
				resultSetImgs.close();
				
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return info;
	}		
	
	/**
	 * Obtener los mapas generales
	 * @return MapList con los mapas generales
	 */
	public MapList getGeneralMaps()
	{		
		MapList mapList = new MapList();
		
		if (getReadable())
		{
			// General maps are those with fk_attraction 0 or NULL; an empty list means none exist
			// or the database is unavailable.
			query = "SELECT map._id, map.url, map.nivel FROM map WHERE (map.fk_attraction= 0  OR map.fk_attraction IS NULL)";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{		
				mapList.addMapItem(resultSet.getString(1), resultSet.getInt(2), resultSet.getInt(0),null);
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return mapList;
	}
	
	/**
	 * Obtener los mapas de una atraccion
	 * @param IDAtrac el id de la atraccion
	 * @return MapList con los mapas de la atraccion
	 */
	public MapList getMapsFromAttraction(int IDAtrac)
	{		
		MapList mapList = new MapList();
		
		if (getReadable())
		{
			// Only maps owned by this attraction through map.fk_attraction; general maps with a
			// marker for it are not included.
			query = "SELECT map._id, map.url, map.nivel FROM map, attraction WHERE attraction._id=" + IDAtrac + " AND attraction._id=map.fk_attraction";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{		
				mapList.addMapItem(resultSet.getString(1), resultSet.getInt(2), resultSet.getInt(0),null);
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return mapList;
	}	
	
	/**
	 * Existen mapas para una atraccion?
	 * @param IDAttrac el id de la atraccion
	 * @return boolean si existen mapas
	 */
	public boolean existsMapsFromAttraction(int IDAttrac)
	{		
		boolean existsMaps = false;
		
		if (getReadable())
		{
			// Counts only maps owned by the attraction; a general map carrying its marker does not
			// make this true.
			query = "SELECT 1  FROM map WHERE map.fk_attraction=" + IDAttrac;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{		
				existsMaps = true;
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return existsMaps;
	}	
	
	/**
	 * Existen mapas generales?
	 * @return boolean si existen mapas
	 */
	public boolean existsMaps()
	{		
		boolean existsMaps = false;
		
		if (getReadable())
		{
			// Same general-map condition as getGeneralMaps, used here only to test for any row.
			query = "SELECT 1  FROM map WHERE (map.fk_attraction= 0  OR map.fk_attraction IS NULL)";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{		
				existsMaps = true;
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return existsMaps;
	}			
	
	/**
	 * Obtener una lista de marcadores a partir de un mapa
	 * @param idMap el id del mapa
	 * @param idioma el idioma del usuario
	 * @return MarkerList con los datos
	 */
	public MarkerList getMarkersListFromMap(int idMap, String idioma)
	{		
		// Lists markers on one map with the localized name and id of each marked attraction,
		// ordered by x and then y offset.
		MarkerList markerList = new MarkerList();

		/**
		 * Si la base de datos esta lista
		 */
		if (getReadable())
		{

			/**
			 * Ejecutamos la query
			 */
			String queryMarkers = "SELECT marker.x_offset, marker.y_offset, localized_attraction.name, localized_attraction.fk_attraction FROM marker, map, attraction, localized_attraction, language " +
							   		"WHERE attraction._id=localized_attraction.fk_attraction " +
							   		"AND localized_attraction.fk_language=language._id " +
							   		"AND language.designator=? " +
							   		"AND attraction._id=marker.fk_attraction " +
							   		"AND marker.fk_map=map._id " +
							   		"AND map._id=" + idMap + " " +
							   		"ORDER BY marker.x_offset ASC, marker.y_offset ASC";				
			// Attractions without a translation in idioma drop out through the join, so their
			// markers are missing from the list.
			Cursor resultSetMarkers = sqliteDb.rawQuery(queryMarkers, new String[] { String.valueOf(idioma) });
			
			
			/**
			 * Si hubo algun resultado...
			 */
			if (resultSetMarkers.getCount()>0)
			{
				/**
				 * Hubo resultados...
				 */
				resultSetMarkers.moveToFirst();
				while ( !resultSetMarkers.isAfterLast() )
				{
					/**
					 * Agendamos en la lista con markerList.addMarkerItem
					 */
					markerList.addMarkerItem(resultSetMarkers.getInt(0), resultSetMarkers.getInt(1), resultSetMarkers.getString(2),  resultSetMarkers.getInt(3));
					// Each item takes x, y, the localized name and the attraction id in that
					// order.
					resultSetMarkers.moveToNext();
				}		
			}
			
			/**
			 * Cerramos la conexion
			 */
			resultSetMarkers.close();
			sqliteDb.close();
		}
		
		return markerList;
	}	
	
	/**
	 * Obtener una lista de marcadores a partir de un mapa de una atraccion
	 * @param idMap el id del mapa
	 * @param idAtrac el id de la atraccion duena del mapa
	 * @param idioma el idioma del usuario
	 * @return MarkerList con los datos
	 */
	public MarkerList getMarkersListFromMap(int idMap, int idAtrac, String idioma)
	{		
		// Same as the two-argument overload, but adds map.fk_attraction = idAtrac, so a general
		// map or a map owned by another attraction returns an empty list.
		MarkerList markerList = new MarkerList();
		
		
		
		/**
		 * Si la base de datos esta lista
		 */
		if (getReadable())
		{

			/**
			 * Ejecutamos la query
			 */
			String queryMarkers = "SELECT marker.x_offset, marker.y_offset, localized_attraction.name, localized_attraction.fk_attraction FROM marker, map, attraction, localized_attraction, language " +
							   		"WHERE attraction._id=localized_attraction.fk_attraction " +
							   		"AND localized_attraction.fk_language=language._id " +
							   		"AND language.designator=? " +
							   		"AND attraction._id=marker.fk_attraction " +
							   		"AND marker.fk_map=map._id " +
							   		"AND map._id=" + idMap + " " +
							   		"AND map.fk_attraction=" + idAtrac + " " +
							   		"ORDER BY marker.x_offset ASC, marker.y_offset ASC";				
			Cursor resultSetMarkers = sqliteDb.rawQuery(queryMarkers, new String[] { String.valueOf(idioma) });
			
			
			/**
			 * Si hubo algun resultado...
			 */
			if (resultSetMarkers.getCount()>0)
			{
				/**
				 * Hubo resultados...
				 */
				resultSetMarkers.moveToFirst();
				while ( !resultSetMarkers.isAfterLast() )
				{
					/**
					 * Agendamos en la lista con markerList.addMarkerItem
					 */
					markerList.addMarkerItem(resultSetMarkers.getInt(0), resultSetMarkers.getInt(1), resultSetMarkers.getString(2),  resultSetMarkers.getInt(3));
					resultSetMarkers.moveToNext();
				}		
			}
			/**
			 * Cerramos la conexion
			 */
			resultSetMarkers.close();
			sqliteDb.close();
		}
		return markerList;
	}
	
	/**
	 * Obtener la informacion de tarifas asociadas a una atraccion
	 * @param attractionID int el id de la atraccion
	 * @param idioma String el idioma del usuario
	 * @return RateList con todos los datos
	 */
	public RateList getRatesAttractionList(int attractionID, String idioma)
	{
		// Lists the attraction's rates in rank order, each with a description in idioma and its
		// admission value as a string.
		RateList rates = new RateList();
		
		if (getReadable())
		{
			// A rate is listed only when its translation is in the same language as the
			// attraction's translation found for the designator; rates without one are skipped.
			query = "SELECT localized_rate.description, rate.admission " +
					"FROM language, localized_attraction, attraction, rate, localized_rate " +
					"WHERE language.designator=? " +
					"AND language._id=localized_attraction.fk_language " +
					"AND localized_attraction.fk_attraction=attraction._id " + 
					"AND attraction._id=" + attractionID + " " +
					"AND localized_rate.fk_language=localized_attraction.fk_language " +
					"AND localized_rate.fk_rate=rate._id " +
					"AND rate.fk_attraction=attraction._id " +
					"ORDER BY rate.rank";
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			
			/**
			 * Limpiar la lista antes de almacenar
			 */
			rates.cleanList();
			// The list is rebuilt with the row count as its size before rows are added.
			rates = new RateList(resultSet.getCount());
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() ) 
			{
				// Admission is read as a string here, while the JSON variants read the same column
				// as a float.
				rates.addRateItem(resultSet.getString(0), resultSet.getString(1));
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		
		return rates;
	}
	
	
	/**
	 * Obtener la informacion de horarios asociados a una atraccion
	 * @param attractionID int el id de la atraccion
	 * @param idioma String el idioma del usuario
	 * @return ScheduleList con todos los datos
	 */
	public ScheduleList getScheduleAttractionList(int attractionID, String idioma)
	{
		// Builds the schedule lines that are in force today for one attraction, labelled using the
		// language passed to ScheduleList.
		ScheduleList schedule = new ScheduleList();

		
		if (getReadable())
		{
			// A schedule counts when start_date is on or before today and end_date is on or after
			// today or NULL for an open-ended one. DESC on the weekday flags puts lines covering
			// Monday first, e.g. monday=1, tuesday=0 before monday=0, tuesday=1, with ties broken
			// by later days and then start hour.
			query = "SELECT schedule_line.monday, schedule_line.tuesday, schedule_line.wednesday, schedule_line.thursday, schedule_line.friday, schedule_line.saturday, schedule_line.sunday, schedule_line.start_hour, schedule_line.end_hour " +
					"FROM schedule, schedule_line " +
					"WHERE schedule.fk_attraction=" + attractionID + " " +
					"AND ((schedule.start_date <= CURRENT_DATE AND schedule.end_date >= CURRENT_DATE) OR (schedule.start_date <= CURRENT_DATE AND schedule.end_date IS NULL)) " +
					"AND schedule._id=schedule_line.fk_schedule " +
					"ORDER BY schedule_line.monday DESC, " +
					"schedule_line.tuesday DESC, " +
					"schedule_line.wednesday DESC, " +
					"schedule_line.thursday DESC, " +
					"schedule_line.friday DESC, " +
					"schedule_line.saturday DESC, " +
					"schedule_line.sunday DESC, " +
					"schedule_line.start_hour ASC";
			resultSet = sqliteDb.rawQuery(query, null);
			
			/**
			 * Limpiar la lista antes de almacenar
			 */
			schedule.cleanList();
			
			/**
			 * Obtenemos los horarios
			 */
			schedule = new ScheduleList(resultSet.getCount(), idioma);
			// An empty result leaves the list sized 0 and returns it as is.
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() )
			{
				// Columns 0 to 6 are the Monday to Sunday flags and 7 and 8 the start and end
				// hours, passed to ScheduleList's own getDayTimes and getTime helpers.
				schedule.addScheduleItem(schedule.getDayTimes(resultSet.getInt(0), resultSet.getInt(1), resultSet.getInt(2), resultSet.getInt(3), resultSet.getInt(4), resultSet.getInt(5), resultSet.getInt(6)), schedule.getTime(resultSet.getString(7), resultSet.getString(8)));
				resultSet.moveToNext();
			}
			resultSet.close();
			sqliteDb.close();
		}
		return schedule;
	}	
	
	
	/**
	 * Obtener la ubicacion de una atraccion desde la base de datos
	 * @param idAttract el id de la atraccion
	 * @return double[] con los datos: latitud = array[0] y longitud = array[1]
	 */
	public double[] getLocationAtraction(int idAttract)
	{
		// Defaults to {0.0, 0.0} when the attraction is missing or the database is unavailable;
		// index 0 is latitude and index 1 longitude.
		double[] loc = new double[2];
		
		if (getReadable())
		{
			query = "SELECT attraction.latitude, attraction.longitude " +
					"FROM attraction " +
					"WHERE attraction._id=" + idAttract;
			resultSet = sqliteDb.rawQuery(query, null);
			
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() )
			{
				loc[0] = resultSet.getDouble(0);
				loc[1] = resultSet.getDouble(1);					
				resultSet.moveToNext();
			}			
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return loc;
	}
	
	/**
	 * Obtener el campo id_maps de una atraccion
	 * @param attractionID el id de la atraccion
	 * @return String con los id maps
	 */
	public String getMapAttractionItem(int attractionID)
	{
		// Returns the raw id_maps text, or null when the attraction is missing or the database is
		// unavailable.
		String idMap = null;
		
		if (getReadable())
		{
			query = "SELECT attraction.id_maps FROM attraction WHERE attraction._id=" + attractionID;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() )
			{
				idMap = resultSet.getString(0);
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return idMap;
	}	
	
	/**
	 * Obtener todas las subatracciones de una atraccion
	 * @param id el id de la atraccion
	 * @param idioma
	 * @return AttractionList con los datos
	 */
	public AttractionList getSubAttractionsFromAttraction(int id, String idioma)
	{
		// Lists the children of attraction id, alphabetically, each with an icon and the localized
		// name of its direct category.
		AttractionList subAttractionsList = new AttractionList();
		
		if (getReadable())
		{
			query = "SELECT localized_attraction.fk_attraction, localized_attraction.name, localized_category.name FROM " +
					"attraction, localized_attraction, language, localized_category, category " +
					"WHERE attraction.fk_attraction IS NOT NULL AND attraction.fk_attraction = " + id + " AND "+
					"attraction._id=localized_attraction.fk_attraction AND " +
					"localized_attraction.fk_language=language._id AND " +
					"language.designator=? " +
					"AND language._id=localized_category.fk_language AND " +
					"localized_category.fk_category=attraction.fk_category AND " +
					"localized_category.fk_category=category._id " +
					"AND localized_attraction.fk_language=localized_category.fk_language " +
					"ORDER BY localized_attraction.name";			
			
			
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while ( !resultSet.isAfterLast() )
			{
				
				Cursor resultSetImgs;
				int pos = resultSet.getInt(0);
				// Icon images of the child; with several, the last one returned wins.
				String queryImgs = "SELECT image.url FROM attraction, image WHERE attraction._id=" + pos + " AND attraction._id=image.fk_attraction AND image.is_icon=1";
				resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
				if (resultSetImgs.getCount() > 0)
				{
					/**
					 * Si hay icono...
					 */
					ImageList imgList = new ImageList();
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						// Own icons get the "icon_" prefix; the category fallback below does not.
						imgList.setIcono("icon_" + resultSetImgs.getString(0));						
						resultSetImgs.moveToNext();
					}
					subAttractionsList.addAttractionItem(resultSet.getInt(0), resultSet.getString(1), imgList.getIcono(), resultSet.getString(2));
					resultSet.moveToNext();
					resultSetImgs.close();
				}
				else
				{
					/**
					 * No hay icono, usar el icono de la categoria
					 */
					queryImgs = "SELECT category.icon_url FROM attraction, category WHERE attraction._id=" + pos + " AND attraction.fk_category=category._id";
					// The empty icon cursor is closed before the fallback query reuses the
					// variable.
					resultSetImgs.close();
					resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
					ImageList imgList = new ImageList();
					resultSetImgs.moveToFirst();
					while ( !resultSetImgs.isAfterLast() )
					{
						imgList.addImageItem(resultSetImgs.getString(0));
						imgList.setIcono(resultSetImgs.getString(0));						
						resultSetImgs.moveToNext();
					}
					subAttractionsList.addAttractionItem(resultSet.getInt(0), resultSet.getString(1), imgList.getIcono(), resultSet.getString(2));
					
					resultSet.moveToNext();
					resultSetImgs.close();
				}				
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
			
		}
		return subAttractionsList;
	}	

	/**
	 * Check's if there's one item in the resultSet from the query.
	 * 
	 * @param id
	 * @param idioma
	 * @return boolean isset
	 */
	public boolean existsSubAttractionsCategoriesFromAttraction(int id,
			String idioma) {
		// True when attraction id has at least one child whose direct category has a translation
		// in idioma.
		boolean exists = false;
		if (this.getReadable()) {
			this.query = "SELECT 1  FROM attraction, category, localized_category, language WHERE attraction.fk_attraction IS NOT NULL AND attraction.fk_attraction = "
					+ id
					+ " "
					+ "AND attraction.fk_category = category._id AND category._id=localized_category.fk_category "
					+ "AND localized_category.fk_language=language._id AND language.designator=?";
			this.resultSet = aGuideDatabase.sqliteDb.rawQuery(this.query,
					new String[] { idioma });

			// Any single row sets the flag; the rows themselves are not read.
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
		// Lists the distinct categories of attraction id's children, alphabetically, each with the
		// number of children in it translated into idioma.
		CategoryList categorias = new CategoryList();
		int count;
		if (this.getReadable()) {
			count = 0;
			// GROUP BY the localized name yields one row per distinct category name, so two
			// categories sharing a name appear once.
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
				// Counts the children of attraction id in category pos that have a translation in
				// the category translation's language; e.g. two children in the category with only
				// one translated into "en" gives 1.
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
					// COUNT(*) always returns one row, so count is overwritten for every category
					// even though it lives outside the loop.
					count = resultSet3.getInt(0);
				}
				resultSet3.close();

				// Each category item carries id, name, description, icon url and the count
				// computed above.
				categorias.addCategoryItem(this.resultSet.getInt(0),
						this.resultSet.getString(1),
						this.resultSet.getString(2),
						this.resultSet.getString(3), count);
			}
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
			// Children of IDAttrac whose direct category is ID, alphabetically, each with the
			// category name and the bundle flag.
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
			if (this.resultSet.getCount() != 0) {
				for (this.resultSet.moveToFirst(); this.resultSet.isAfterLast() == false; this.resultSet
						.moveToNext()) {

					pos = this.resultSet.getInt(0);
					String query2 = "SELECT image.url, image.external_url FROM attraction, image WHERE attraction._id="
							+ pos
							+ " AND attraction._id=image.fk_attraction AND image.is_icon=1";
					Cursor resultSet2 = aGuideDatabase.sqliteDb.rawQuery(
							query2, null);

					// With several icon images the last one returned wins, both for the prefixed
					// local icon and the external url.
					if (resultSet2.getCount() > 0) {
						ImageList imgAtraccion = new ImageList();
						for (resultSet2.moveToFirst(); resultSet2.isAfterLast() == false; resultSet2
								.moveToNext()) {

							imgAtraccion.setIcono("icon_"
									+ resultSet2.getString(0));
							imgAtraccion.setExternalUrlIcono(resultSet2
									.getString(1));
						}

						// bundle_prepopulate becomes true only for the value 1.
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
						// The fallback uses the child's direct category icon, raw, plus that
						// category's external icon url.
						query2 = "SELECT category.icon_url, category.icon_external_url FROM attraction, category WHERE "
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

		// String.valueOf turns null arguments into the text "null" before escaping, so a null
		// title is stored as that word. insertData fetches and closes the writable handle itself,
		// and stores nothing when instance is null.
		this.insertData(query);
	}

	/**
	 * 
	 * @return list of notifications
	 */
	public NotificationList getDatosNotificationList() {
		NotificationList notifList = new NotificationList();
		if (this.getReadable()) {
			// Ordered by _id descending, so rows with higher ids come first; each item takes time,
			// title and text in that order.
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
		// Only instance is checked; the shared handle is refreshed from the helper on every call,
		// and the caller is expected to close it after use.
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
		// Same contract as getWritetable, but asks the helper for a readable handle; every read
		// method starts with this call.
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
		// Must not be called before initialize or after cleanAGuideDatabase, because sqliteDb is
		// null then and the close call has no object to work on.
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
		// Writes an integer into one row, e.g. ("image", "rank", 5, 12) runs UPDATE 'image' SET
		// rank=5 WHERE _id=12; the table and column names are inserted as given.
		if (this.getWritetable()) {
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
			// A null image writes SQL NULL; any other value is escaped, so "a'b.png" is stored as
			// a'b.png through the literal 'a''b.png'.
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
		// Lists every panorama side of the attraction with its local url, side name and decoded
		// external url.
		PanoramaList pList = new PanoramaList();
		if (this.getReadable()) {
			this.query = "SELECT panorama.url, panorama.panorama_side, panorama.external_url "
					+ "FROM panorama "
					+ "WHERE panorama.fk_attraction="
					+ idAttraction;
			this.resultSet = aGuideDatabase.sqliteDb.rawQuery(this.query, null);
			for (this.resultSet.moveToFirst(); this.resultSet.isAfterLast() == false; this.resultSet
					.moveToNext()) {
				// The external url is Base64-decoded here, while getPanoramaAttractionList passes
				// the stored value through unchanged.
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
		// True when the attraction has at least one panorama row.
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
	 * 
	 * @param idioma
	 */
	public ARList getDatosARList(String idioma) {
		// Builds the list of localized attractions with coordinates, image, icon and category
		// names; any exception is printed and the items added so far are returned.
		ARList ARatracciones = new ARList();
		boolean readable = this.getReadable();
		try {

			if (readable) {
				// An attraction is listed only when its direct category has a translation in the
				// same language; the list is alphabetical.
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

							// image keeps the raw url of the last icon row, and icon its
							// "icon_"-prefixed form, updated only for non-null urls.
							image = resultSet2.getString(0);
							if (image != null) {
								icon = "icon_" + image;
							}
						}
						resultSet2.close();

						// Category names come from category_attraction here, not from the direct
						// category used by the outer filter.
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
							cats += resultSet2.getString(0);
							cats += separator;
						}

						if (!cats.equals("")) {
							cats = cats.substring(0,
									(cats.length() - separator.length()));
						}

						// Coordinates are packed latitude first, then longitude; the final 0.0 is
						// passed as is.
						ARatracciones.addARItem(pos,
								this.resultSet.getString(1), cats, image, icon,
								new double[] { this.resultSet.getDouble(2),
										this.resultSet.getDouble(3) }, 0.0);

						resultSet2.close();

					} else {
						// Fallback to the top-ranked linked category's icon_url; image and icon
						// both get the same raw value.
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
			// Without a favourites helper the method reports true without storing anything.
			return this.favouritesDatabase.addFavouriteItem(id);
		}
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
			// Also true when the helper is missing, so a true result does not prove a stored
			// favourite then.
			return this.favouritesDatabase.existsFavourite(id);
		}
		return true;
	}

	public int[] selectAllFavourites() {
		if (this.favouritesDatabase != null) {
			// Null both when the helper is missing and when the helper itself returns null;
			// callers must handle null.
			return this.favouritesDatabase.selectAllFavourites();
		}
		return null;
	}

	/**
	 * 
	 * @param idioma
	 */
	public AttractionList getDatosCategoryAttractionByFavouriteList(
			String idioma) {
		// Must run before getReadable: it calls existsAttractionID, which reuses the shared query
		// and resultSet fields and closes the shared handle, so running it later would leave this
		// method reading from a closed handle.
		this.checkFavourites();
		AttractionList atracciones = new AttractionList();
		if (this.getReadable()) {
			// Read after the clean-up, so favourites whose attraction has gone are no longer
			// included.
			int[] favourites = this.selectAllFavourites();
			if (favourites != null) {
				for (int i = 0; i < favourites.length; i++) {
					// One query per favourite; the result follows the order of the favourites
					// array, and the ORDER BY only sorts rows within one favourite.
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

						// Own icon images give the prefixed local icon plus the external url of
						// the last icon row.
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
							// bundle_prepopulate is column 2 here and becomes true only for the
							// value 1.
							atracciones.addAttractionItem(
									this.resultSet.getInt(0),
									this.resultSet.getString(1),
									imgAtraccion.getIcono(), cats,
									imgAtraccion.getExternalUrlIcono(),
									this.resultSet.getInt(2) == 1);

							resultSet2.close();
						} else {
							// Without an icon image, the top-ranked category's icon_url is used
							// unprefixed for the icon, and its icon_external_url for the external url.
							query2 = "SELECT category.icon_url, category.icon_external_url FROM attraction, category_attraction, category "
									+ "WHERE attraction._id="
									+ pos
									+ " AND attraction._id=category_attraction.fk_attraction "
									+ "AND category_attraction.fk_category=category._id ORDER BY category_attraction.category_rank LIMIT 1";
							// The empty icon cursor is closed before the fallback reuses the
							// variable.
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
							atracciones.addAttractionItem(
									this.resultSet.getInt(0),
									this.resultSet.getString(1),
									imgAtraccion.getIcono(), cats,
									imgAtraccion.getExternalUrlIcono(),
									this.resultSet.getInt(2) == 1);

							resultSet2.close();
						}
					}
					// Each favourite's cursor is closed before the next favourite's query replaces
					// the field.
					this.resultSet.close();
				}

				this.query = null;
				this.resultSet.close();

				aGuideDatabase.sqliteDb.close();
			}
		}
		return atracciones;
	}

	/**
	 * Metodo que obtiene las atracciones con sus categorias asociadas de mi lista de favoritos en BBDD
	 * @param idioma
	 * @return
	 */
	public AttractionsJSON getDatosJSONCategoryAttractionByFavouriteList(String idioma) {
		
		//Inicialmente recorre la lista de favoritos y si existe alguno cuyo id de atraccion ya no existe en la BBDD lo elimina de la lista de
		//favoritos
		this.checkFavourites();
		//Instanciamos un nuevo objeto AttractionsJSON
		AttractionsJSON atracciones = new AttractionsJSON();
		
		if(this.getReadable()){
			//obtenemos listado de ids favoritos
			int[] idFavouriteAttractionItems = this.selectAllFavourites();
			//Select Query para las columnas  y los datos de la tabla Elementos
			if (idFavouriteAttractionItems != null){
				//Recorremos todos los ids de la lista de favoritos, para cada uno obtendremos sus datos (title, categoria, url de la imagen, etc) y lo introduciremos en un objeto AttractionItem y dicho objeto en el objeto List<AttractionItem>
				for (int idIArray=0; idIArray<idFavouriteAttractionItems.length; idIArray++){
					// The LEFT JOIN keeps attractions whose category link row is missing; GROUP BY
					// name still collapses rows to one per localized name.
					query = "SELECT " +
				  			"localized_attraction.fk_attraction, " +
				  			"localized_attraction.name, " +
				  			"attraction.bundle_prepopulate, " +
				  			"attraction.latitude, " +
				  			"attraction.longitude " +
				  			"FROM " +
				  			"localized_attraction, " +
				  			"language, " +
				  			"localized_category, " +
				  			"category, " +
				  			"attraction " +
				  			"LEFT JOIN category_attraction ON " +
				  			"localized_category.fk_category=category_attraction.fk_category " +
				  			"AND category_attraction.fk_attraction=attraction._id " +
				  			"WHERE " +
				  			"attraction._id=" + idFavouriteAttractionItems[idIArray]  +" " +
				  			"AND attraction._id=localized_attraction.fk_attraction " +
				  			"AND localized_attraction.fk_language=language._id " +
				  			"AND language.designator=? " +
				  			"AND language._id=localized_category.fk_language " +
				  			"AND localized_category.fk_category=category._id "+
				  			"AND localized_attraction.fk_language=localized_category.fk_language "+
				  			"GROUP BY localized_attraction.name "+				  			
				  			"ORDER BY localized_attraction.name";
					resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
	
					
					resultSet.moveToFirst();
	
					//Para cada atraccion obtenemos su icono y sus categorias
					while (!resultSet.isAfterLast()) {
						int pos = resultSet.getInt(0);
						String queryImgs = "SELECT " +
								"image.url, " +
								"image.external_url " +
								"FROM " +
								"attraction, " +
								"image " +
								"WHERE " +
								"attraction._id=" + pos +" AND "+
								"attraction._id=image.fk_attraction AND "+
								"image.is_icon=1";
						Cursor resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
						
						// The items built here use only the external icon url; the local icon name
						// is computed but not passed on.
						if(resultSetImgs.getCount()>0){
							//ImageList
							//Como icono queda la ultima imagen marcada como icono del elemento
							ImageList imgAtraccion = new ImageList();
							resultSetImgs.moveToFirst();
							while(!resultSetImgs.isAfterLast()){
								imgAtraccion.setIcono("icon_"+resultSetImgs.getString(0));
								imgAtraccion.setExternalUrlIcono(resultSetImgs.getString(1));
								resultSetImgs.moveToNext();
							}
							resultSetImgs.close();
							//buscar las categorias de cada atraccion
							queryImgs = "SELECT localized_category.name FROM attraction, category_attraction, category, " +
									"localized_category, language WHERE attraction._id="+ pos + " AND " +
									"attraction._id=category_attraction.fk_attraction AND " +
									"category_attraction.fk_category=category._id AND "+
									"category._id=localized_category.fk_category AND "+
									"category._id=localized_category.fk_category AND "+
									"localized_category.fk_language=language._id AND language.designator=? ORDER BY category_attraction.category_rank";
							resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[]{String.valueOf(idioma)});
							
							resultSetImgs.moveToFirst();
							String cats = "";
							String separator = ", ";
							while (!resultSetImgs.isAfterLast()){
								cats += resultSetImgs.getString(0);
								cats += separator;
								resultSetImgs.moveToNext();
							}
							
							// After the trim, cats goes into the item together with the id, name
							// and coordinates; column 4 (longitude) is passed before column 3
							// (latitude), the same order as in the other AttractionsJSON builders.
							if (!cats.equals("")){
								cats = cats.substring(0, cats.length()-separator.length());
							}
							
							//Añadimos el nuevo AttractionItem a nuestro objeto atracciones
							atracciones.addAttractionItem(null, 0, 0, imgAtraccion.getExternalUrlIcono(), null, null, resultSet.getInt(0), null, null, resultSet.getString(1), resultSet.getDouble(4), resultSet.getDouble(3), cats, false, null, null);
							
								
							resultSet.moveToNext();
							resultSetImgs.close();
						}else{
							//Si no se ha identificado un icono para el item cogemos el de su primera categoria
							//obtendremos las categorias a las que pertenece el elemento
							queryImgs = "SELECT category.icon_url, category.icon_external_url FROM attraction, category_attraction, category WHERE attraction._id="+ pos +
									" AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id "
									+ "ORDER BY category_attraction.category_rank LIMIT 1";
							// The empty icon cursor is closed before the fallback query; the
							// fallback's external url is the top-ranked category's
							// icon_external_url.
							resultSetImgs.close();
							resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
							ImageList imgAtraccion = new ImageList();
							resultSetImgs.moveToFirst();
							while(!resultSetImgs.isAfterLast()){
								imgAtraccion.addImageItem(resultSetImgs.getString(0));
								imgAtraccion.setIcono(resultSetImgs.getString(0));
								imgAtraccion.setExternalUrlIcono(resultSetImgs.getString(1));
								resultSetImgs.moveToNext();
							}
							resultSetImgs.close();
							//buscar las categorias de cada atraccion
							queryImgs = "SELECT localized_category.name FROM attraction, category_attraction, category, " +
									"localized_category, language WHERE attraction._id="+ pos + " AND " +
									"attraction._id=category_attraction.fk_attraction AND " +
									"category_attraction.fk_category=category._id AND "+
									"category._id=localized_category.fk_category AND "+
									"category._id=localized_category.fk_category AND "+
									"localized_category.fk_language=language._id AND language.designator=? ORDER BY category_attraction.category_rank";
							resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[]{String.valueOf(idioma)});
							
							resultSetImgs.moveToFirst();
							String cats = "";
							String separator = ", ";
							while (!resultSetImgs.isAfterLast()){
								cats += resultSetImgs.getString(0);
								cats += separator;
								resultSetImgs.moveToNext();
							}
							
							if (!cats.equals("")){
								cats = cats.substring(0, cats.length()-separator.length());
							}
							
							//Añadimos el nuevo AttractionItem a nuestro objeto atracciones
							atracciones.addAttractionItem(null, 0, 0, imgAtraccion.getExternalUrlIcono(), null, null, resultSet.getInt(0), null, null, resultSet.getString(1), resultSet.getDouble(4), resultSet.getDouble(3), cats, false, null, null);
							resultSet.moveToNext();
							resultSetImgs.close();
						}

					}
					resultSet.close();
				}
				// The favourites loop already closed each cursor; the handle is closed once at the
				// end.
				query = null;
				//Cerramos el DataBase
				resultSet.close();
				sqliteDb.close();
			}			
		}
		return atracciones;
	}

	/**
	 * Metodo que elimina de mi lista de favoritos los elementos que ya no existan en BBDD
	 */
	private void checkFavourites(){
		// Check if Database defined
		if (this.favouritesDatabase != null){
			// Reads the ids straight from the helper; every existsAttractionID call opens and
			// closes the shared handle, so this method performs one query per favourite.
			int[] idFavouriteAttractionItems = this.favouritesDatabase.selectAllFavourites();
			// If there are favourites
			if (idFavouriteAttractionItems != null){
				for (int idIArray=0; idIArray<idFavouriteAttractionItems.length; idIArray++){					
					if (!this.existsAttractionID(idFavouriteAttractionItems[idIArray])){
						// Removes favourites whose attraction row no longer exists, so later
						// favourite lists never query missing ids.
						this.favouritesDatabase.deleteFavouriteItem(idFavouriteAttractionItems[idIArray]);
					}
				}
			}
		}
	}	
		
	/**
	 * Metodo que indica si se deben visualizar todas las atracciones de la App
	 * @return:True->Se deben mostrar todas, False->Se muestran segun destacables
	 */
	
	public boolean getShowAllAttractions(){
		// True only when the last guide row holds 1; any other value, no row, or an unavailable
		// database gives false.
		boolean setAllAttractions = false;
		if(this.getReadable()){
			query = "SELECT guide.browse_all_attractions FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					setAllAttractions=true;
				}else{
					setAllAttractions=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return setAllAttractions;		
	}
	
	/** 
	 * Metodo que obtiene MenuList con todos los elementos de menu de la aplicacion asi como la configuracion de sus iconos
	 * en el orden de la configuracion de AGUIDE.
	 * @param lang
	 * @return
	 */
	public MenuList getMenuOrderFromGuide(String lang){
		 // Lists menu items that have a label in lang, ordered by rank, each with its visibility
		 // and icon sets.
		 MenuList menuList = new MenuList();
		//Realizamos la select Query de los items de menu con su label para el idioma dado
		if (this.getReadable()){
			query = "SELECT " +
					//Bajamos la id del item del menu
			  		"menu_item._id, " +
			  		//Bajamos el tipo del item del menu
			  		"menu_item.type, " +
			  		//Bajamos el estado visible del item del menu
			  		"menu_item.visible, " +			  		
			  		//La label por las dudas
			  		"localized_menu_item.label " +
			  		"FROM " +
			  		"menu_item, " +
			  		"localized_menu_item, " +
			  		"language " +
				  	"WHERE " +
				  	//Con la condicion de que la traduccion se haga coincidir con el language del item y al mismo tiempo se traten del mismo item del menu
				  	"localized_menu_item.fk_language=language._id " +
			  		"AND language.designator=? " +
				  	//Continuamos la condicion con que ambos tienen que ser fk del item del menu principal
				  	"AND localized_menu_item.fk_menu_item=menu_item._id "+
			  		"ORDER BY menu_item.rank";
			
			resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang)});
			resultSet.moveToFirst();
			//Iniciamos el bucle para recorrer todas las filas dadas por la Query
			while (!resultSet.isAfterLast()) {
				//Agregamos elemento de menu
				menuList.addMenuItem(resultSet.getString(1),resultSet.getInt(2)==1);
				//Bajamos el Id del item actual del menu para leer sus datos de iconos anegados
				int pos = resultSet.getInt(0);
				//Construimos la query
				String queryIcons = "SELECT " +
						"menu_item_icon.ldpi, " +
						"menu_item_icon.mdpi, " +
						"menu_item_icon.hdpi, " +
						"menu_item_icon.xdpi, " +
						"menu_item_icon.state " +
						"FROM " +
						"menu_item_icon, " +
						"menu_item " +
						"WHERE " +
						"menu_item_icon.fk_menu_item = menu_item._id "+
				  		"AND menu_item_icon.fk_menu_item = " + pos;
				// Icons for the current item; each icon row is attached to getLastMenuItem, which
				// is the item added just above, so the add must stay before this loop.
				Cursor resultSetIcons = sqliteDb.rawQuery(queryIcons, null);
				resultSetIcons.moveToFirst();
				while(!resultSetIcons.isAfterLast()){
					// Icon columns pass in order ldpi, mdpi, hdpi, xdpi and state.
					menuList.getLastMenuItem().addMenuIcon(resultSetIcons.getString(0), resultSetIcons.getString(1), resultSetIcons.getString(2), resultSetIcons.getString(3), resultSetIcons.getString(4));
					resultSetIcons.moveToNext();
				}
				//Avanzamos a la siguiente fila del conjunto de resultados leidos del item de menu
				resultSet.moveToNext();	
				//Cerramos el conjunto de resultados de iconos del item de menu
				resultSetIcons.close();
			}
			query=null;
			resultSet.close();
			//Cerramos el DataBase
			sqliteDb.close();			
		}
		return menuList;		
	}
    /**
	 * Metodo que indica si existen items de menu asociados al IDIOMA actual
	 * @return:defaultOrder=TRUE:->No existe, se cargará el orden por defecto
	 * 			defaultOrder=FALSE-> Si existe asociación entre items de menu e idioma actual, se cargará el OrdenMenuFromGuide
	 * 
	 */
	public boolean loadDefaultDashboardOrder(String lang){
		//Declaración
		boolean defaultOrder = true;						
		//Realizamos la select Query
		if(this.getReadable()){
            query = "SELECT " +
                    "1 " +
                    " FROM " +
                    "menu_item, " +
                    "localized_menu_item " +
                    "WHERE " +
                    "localized_menu_item.fk_language=? " +
                    "AND localized_menu_item.fk_menu_item=menu_item._id";
			resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang)});
			// Returns true, meaning the default order applies, when the query yields no row or the
			// database is unavailable.
			resultSet.moveToFirst();
			//Iniciamos el bucle para recorrer todas las filas dadas por la Query
			while (!resultSet.isAfterLast()) {
				// Any single row flips the result to false; the rows themselves are not read.
				defaultOrder = false;
				resultSet.moveToNext();
			}
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();			
		}
		return defaultOrder;		
	}				
	
	/** 
	 * Metodo que obtiene MenuList con todos los elementos de menu y su estado visible segun la configuracion de la aplicacion
	 * incluyendo la configuracion de sus iconos y sus labels traducidas
	 * @param lang
	 * @return
	 */
	public MenuList getCustomizedMenuFromGuide(String lang){
		 MenuList menuList = new MenuList();
		//Realizamos la select Query de los items de menu
		if (this.getReadable()){
			query = "SELECT " +
					//Bajamos la id del item del menu
			  		"menu_item._id, " +
			  		//Bajamos el tipo del item del menu
			  		"menu_item.type, " +
			  		//Bajamos el estado visible del item del menu
			  		"menu_item.visible " +			  		
			  		"FROM " +
			  		"menu_item " +
			  		"ORDER BY menu_item.rank"; 
			  		
			// First pass lists every menu item in rank order regardless of translation, so the
			// item count and order are fixed before labels are applied.
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			//Iniciamos el bucle para recorrer todas las filas dadas por la Query
			//Obtenemos los items de MENU sin traducir
			while (!resultSet.isAfterLast()) {
				//Agregamos elemento de menu
				menuList.addMenuItem(resultSet.getString(1),resultSet.getInt(2)==1);
				//Bajamos el Id del item actual del menu para leer sus datos de iconos anegados
				int pos = resultSet.getInt(0);
				//Construimos la query
				String queryIcons = "SELECT " +
						"menu_item_icon.ldpi, " +
						"menu_item_icon.mdpi, " +
						"menu_item_icon.hdpi, " +
						"menu_item_icon.xdpi, " +
						"menu_item_icon.state " +
						"FROM " +
						"menu_item_icon, " +
						"menu_item " +
						"WHERE " +
						"menu_item_icon.fk_menu_item = menu_item._id "+
				  		"AND menu_item_icon.fk_menu_item = " + pos;
				Cursor resultSetIcons = sqliteDb.rawQuery(queryIcons, null);
				resultSetIcons.moveToFirst();
				while(!resultSetIcons.isAfterLast()){
					// Icons go to the item just added, as in getMenuOrderFromGuide.
					menuList.getLastMenuItem().addMenuIcon(resultSetIcons.getString(0), resultSetIcons.getString(1), resultSetIcons.getString(2), resultSetIcons.getString(3), resultSetIcons.getString(4));
					resultSetIcons.moveToNext();
				}
				//Avanzamos a la siguiente fila del conjunto de resultados leidos del item de menu
				resultSet.moveToNext();	
				//Cerramos el conjunto de resultados de iconos del item de menu
				resultSetIcons.close();
			}
			//Cerramos el conjunto de items de menu
			resultSet.close();
			//Iniciamos la nueva lectura de traducciones
			query = "SELECT " +
			  		//La label por las dudas
			  		"localized_menu_item.label " +
			  		"FROM " +
			  		"menu_item " +
				  	//Each menu item yields one row, with a null label when it has no translation in lang
				  	"LEFT JOIN localized_menu_item ON localized_menu_item.fk_menu_item=menu_item._id " +
			  		"AND localized_menu_item.fk_language IN (SELECT language._id FROM language WHERE language.designator=?) " +
			  		"ORDER BY menu_item.rank";
			// Labels are assigned by position, not by id. The LEFT JOIN returns one row per menu
			// item in the same rank order as the first query, with a null label where lang has
			// none, so this relies on at most one label in lang per menu item.
			resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang)});
			resultSet.moveToFirst();
			// pos counts rows of the second pass; the third row's label goes to getMenuItem(2),
			// which is the third item added in the first pass because both queries sort by
			// menu_item.rank.
			int pos = 0;
			while (!resultSet.isAfterLast()) {
				//Agregamos elemento de menu con traduccion
				if (resultSet.getString(0) != null) {
					// A null label leaves the item as the first pass created it.
					menuList.getMenuItem(pos).setTitulo(resultSet.getString(0));
				}
				resultSet.moveToNext();
				pos++;
			}
			query=null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();			
		}
		return menuList;		
	}						
	
	/**
	 * Metodo que obtiene el label del elemento de menu localizado
	 * @param type
	 * @param lang
	 * @return
	 */
	public String getTitleFromMenuItem(String type, String lang){
		// Returns the label in lang of the menu item with this type; with several matches the last
		// row wins, and null means none was found.
		String title = null;
		if (this.getReadable()){
			 query = "SELECT " +
					  		//La label por las dudas
					  		"localized_menu_item.label " +
					  		"FROM " +
					  		"menu_item, " +
					  		"localized_menu_item, " +
					  		"language " +
						  	"WHERE " +
						  	//Con la condicion de que la traduccion se haga coincidir con el language del item y al mismo tiempo se traten del mismo item del menu
						  	"localized_menu_item.fk_language=language._id " +
					  		"AND language.designator=? " +
						  	//Continuamos la condicion con que ambos tienen que ser fk del item del menu principal
						  	"AND localized_menu_item.fk_menu_item=menu_item._id "+
					  		"AND menu_item.type=?";
			 resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang), String.valueOf(type)});
			 resultSet.moveToFirst();
			 //Iniciamos el bucle para recorrer todas las filas dadas por la Query
			 while (!resultSet.isAfterLast()) {
				 title= resultSet.getString(0);
				 resultSet.moveToNext();
			 }
			 query = null;
			 resultSet.close();
			//Cerramos el DataBase
			 sqliteDb.close();					 
		}
		return title;		
	}
	
	/**
	 * Metodo que obtiene las URL (locales) de los fondos personalizados (portraint y landscape) de la App
	 * 
	 */
	public String[] getCustomBackground(){
		// Returns {portrait, landscape} from the guide row, or null when the database is
		// unavailable, there is no row, or the portrait is null or empty; the landscape may still
		// be null in a returned array.
		String[] bgDashboard = null;
		if(this.getReadable()){
			query = "SELECT guide.bg_portrait, guide.bg_landscape FROM guide";
			 resultSet = sqliteDb.rawQuery(query, null);
			 bgDashboard = new String[2];
			 resultSet.moveToFirst();
			 while (!resultSet.isAfterLast()) {
				 	bgDashboard[0]=resultSet.getString(0);
				 	bgDashboard[1]=resultSet.getString(1);					
					resultSet.moveToNext();
			 }
			// Only the portrait value decides whether a background is returned.
			if(bgDashboard[0]==null){
				bgDashboard = null;
			}else if(bgDashboard[0].equals("")){
				bgDashboard = null;
			}
			query=null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();					
		}
		return bgDashboard;
	}
	
	/**
	 * Metodo que indica si en la App existen Push Notifications
	 * @return:True->Son Usados, False->No usados
	 */
	public boolean isPushEnabled(){
		// True only when the last guide row's push_enabled is 1.
		boolean existePushNotif = false;
		if(this.getReadable()){
			query = "SELECT guide.push_enabled FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					existePushNotif=true;
				}else{
					existePushNotif=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return existePushNotif;  
	}
	
	/**
	 * Metodo que indica si la App encripta los datos que recibe de BBDD y de APi.
	 * @return:True->Son encriptados, False->No lo son
	 */
	public boolean isEncriptationEnabled(){
		// True only when the last guide row's encryption is 1.
		boolean existeEncriptation = false;
		if(this.getReadable()){
			query = "SELECT guide.encryption FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					existeEncriptation=true;
				}else{
					existeEncriptation=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return existeEncriptation;  
	}
	
	/**
	 * Metodo que indica si la App debe usar ADS
	 * @return:True->Usa ADS, False->No incluye ADS
	 */
	public boolean isADSEnabled(){
		// True only when the last guide row's ads_enabled is 1.
		boolean adsEnables = false;
		if(this.getReadable()){
			query = "SELECT guide.ads_enabled FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					adsEnables=true;
				}else{
					adsEnables=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return adsEnables;  		
	}
	
	/**
	 * Metodo que indica si la App debe usar Maps
	 * @return:True->Usa Maps, False->No usa Maps
	 */
	public boolean isMapsEnabled(){
		// True only when the last guide row's maps_enabled is 1.
		boolean mapsEnabled = false;
		if(this.getReadable()){
			query = "SELECT guide.maps_enabled FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					mapsEnabled=true;
				}else{
					mapsEnabled=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return mapsEnabled;  		
	}		
	
	/**
	 * Metodo que indica si la App dispone de seleccion online/ofline
	 * @return:True->Usa selccion, False->No usa selccion
	 */
	public boolean isConnexionModeEnabled(){
		// True only when the last guide row's connexion_mode_enabled is 1.
		boolean connModeEnabled = false;
		if(this.getReadable()){
			query = "SELECT guide.connexion_mode_enabled FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				if(resultSet.getInt(0)==1){
					connModeEnabled=true;
				}else{
					connModeEnabled=false;
				}
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return connModeEnabled;  		
	}		
	
	/**
	 * Metodo que permite recuperar de bbdd el modo de conexion por defecto
	 * @return valor de connexion_mode_default (0 si no hay registro)
	 */
	public int getDefaultConnexionMode(){
		// Returns the stored int as is, or 0 when there is no row or the database is unavailable.
		int defConnMode = 0;
		if(this.getReadable()){
			query = "SELECT guide.connexion_mode_default FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				defConnMode = resultSet.getInt(0);
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return defConnMode;  		
	}		
	
	/**
	 * Metodo que indica si en la App existe un item de menu concreto y si ha sido activado
	 * @return:True->Existe y visible, False->No existe o no visible
	 */
	public boolean isMenuItemEnabled(String MenuItem){
		// True when some menu item has exactly this type and visible = 1; the type is bound as a
		// parameter.
		boolean existe = false;
		if(this.getReadable()){
			query = "SELECT " +
		            "1 " +
                    " FROM " +
                    "menu_item " +
                    "WHERE " +
                    "menu_item.type=? AND menu_item.visible= 1";
			resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(MenuItem)});
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				existe = true;
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return existe;
	}
	
	/**
	 * Metodo que nos indica si existe un ID de una atracción en BBDD
	 * @param idAttractionItem
	 * @return
	 */
	public boolean existsAttractionID(int idAttractionItem){
		// checkFavourites relies on this for each stored favourite; each call opens and closes the
		// shared handle.
		boolean existeID = false;
		if(this.getReadable()){
			query = "SELECT " +
                    "1 " +
                    " FROM " +
                    "attraction " +
                    "WHERE " +
                    "attraction._id=" + idAttractionItem;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				existeID = true;
				resultSet.moveToNext();
			}
			query = null;
			//Cerramos el DataBase
			resultSet.close();
			sqliteDb.close();				
		}
		return existeID;		
	}
	
	/**
	 * Metodo que obtiene el PATH del mapa local (mbtiles) de la BBDD
	 * @return
	 */
	public String getLocalMapPath(){
		// Returns the stored path, possibly empty, or null when there is no guide row.
		String mapPath = null;
		if (this.getReadable()){
			query="SELECT  mbtiles_path FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				mapPath= resultSet.getString(0);
				resultSet.moveToNext();
			}		
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return mapPath;		
	}
	
	/**
	 * Metodo que indica si existe un registro mbtiles_path en la BBDD
	 * @return TRUE-> Si Existe path
	 * 		   FALSE-> No Existe path
	 */
	public boolean existsLocalMapPath(){
		// True only when some guide row has a non-null, non-empty path; unlike getLocalMapPath, an
		// empty string counts as missing.
		boolean existsMapPath = false;
		if (this.getReadable()){
			query="SELECT  mbtiles_path FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				String mapPath = resultSet.getString(0);
				if (mapPath != null){
					if (!mapPath.equals("")){
						existsMapPath = true;
					}
				}
				resultSet.moveToNext();
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return existsMapPath;
	}
	
	/**
	 * Metodo que obtiene las propiedades que determinan como debe funcionar la App
	 * @return
	 */
	public PropertiesItem getAppProperties(){
		
		PropertiesItem prop;
		prop = new PropertiesItem();
		if (this.getReadable()){
			
			// The column order here fixes the indices read below, 0 for push_enabled through 10
			// for html_url; adding a column in the middle shifts every later index.
			query="SELECT " +
					" guide.push_enabled," +
					" guide.encryption," +
					" guide.ads_enabled,"+
					" guide.maps_enabled," +
					" guide.connexion_mode_enabled," +
					" guide.connexion_mode_default," +
					" guide.admob_key," +
					" guide.google_maps_key," +
					" guide.android_bundle_images," +
					" guide.hide_download_content," +
                    " guide.html_url" +
					" FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				//Leemos PushEnable
				if(resultSet.getInt(0)==1){
					prop.setPush(true);
				}else{
					prop.setPush(false);
				}
				
				//Leemos Encription
				if(resultSet.getInt(1)==1){
					prop.setEncrypt(true);
				}else{
					prop.setEncrypt(false);
				}
				
				//Leemos Ads
				if(resultSet.getInt(2)==1){
					prop.setAds(true);
				}else{
					prop.setAds(false);
				}
				
				//Leemos Maps
				if(resultSet.getInt(3)==1){
					prop.setMaps(true);
				}else{
					prop.setMaps(false);
				}
				
				//Leemos ConnectionMode
				if(resultSet.getInt(4)==1){
					prop.setConnMode(true);
				}else{
					prop.setConnMode(false);
				}
				
				//Leemos DefaultConnexionMode
				prop.setDefConnMode(resultSet.getInt(5));				
								
				//Leemos AdmobKey
				prop.setAdmobKey(resultSet.getString(6));				

				//Leemos GmapsKey
				prop.setGmapsKey(resultSet.getString(7));				
				
				//Leemos la configuracion de imagenes del bundle (android_bundle_images)
				prop.setBundleConfig(resultSet.getInt(8));								
				
				//Comprobamos el leido de la columna hide_download_content (para ocultar las pantallas de LoadingDownloadResources y Downloadable Content)
				if(resultSet.getInt(9)==1){
					prop.setHideDownloadContent(true);
				}else{
					prop.setHideDownloadContent(false);
				}

                //Recuperar html_url "About Us" (WebView)
                if (resultSet.getString(10) != null) {
                    // A null html_url leaves whatever the new PropertiesItem started with.
                    prop.setAboutUsHtmlUrl(resultSet.getString(10));
                }
                resultSet.moveToNext();
				
			}
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return prop;				
	}
	
	/**
	 * Metodo que obtiene el valor indicado como el size total de las imagenes de la App
	 * @return
	 */
	public int getTotalSizeImgs(){
		// Returns the stored int or 0 when there is no guide row.
		int sizeImgs = 0;
		if (this.getReadable()){
			query="SELECT  img_size FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				sizeImgs= resultSet.getInt(0);
					
				resultSet.moveToNext();
			}		
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return sizeImgs;		
	}	
	
	/**
	 * Metodo que obtiene el valor indicado como el size total del mapa offline de la App
	 * @return
	 */
	public int getTotalSizeOfflineMap(){
		// Returns the stored int or 0 when there is no guide row.
		int offMap = 0;
		if (this.getReadable()){
			query="SELECT  offline_map_size FROM guide";
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {
				offMap= resultSet.getInt(0);
					
				resultSet.moveToNext();
			}		
			query = null;
			resultSet.close();
			sqliteDb.close();
		}
		return offMap;		
	}		
			
	/**
	 * Metodo que obtiene la External Url de una imagen dado el nombre del elemento (SIN DISTINGUIR SI ES ICONO/LOGO).
	 * @param localName
	 * @return
	 */
	public String getImageExternalUrlFromLocalName(String localName){
		//Definimos el extURL a regresar (sino existe entrada en BBDD regresará null)
		String extURL = null;
		//Query para obtenr la External URL
	    if (this.getReadable()){

			query = "SELECT " +
			" " +
			"external_url " +
			"FROM " +
			"image " +
			"WHERE " +
			"url= ?";

	    	resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(localName)});
		
	    	resultSet.moveToFirst();
		
	    	//La URL externa se guarda codificada en Base64
	    	while (!resultSet.isAfterLast()) {
	    		// With several images sharing the local name, the decoded url of the last row
	    		// returned wins; null means no match or an unavailable database.
	    		extURL=b64.decodeString(resultSet.getString(0));		
	    		resultSet.moveToNext();
	    	}
	    	query = null;
	    	resultSet.close();
	    	sqliteDb.close();
	    }
		return extURL;		
	}	
	
	/**
	 * Metodo que obtiene la External Url de un Panorama dado el nombre del elemento.
	 * @param localName
	 * @return
	 */
	public String getPanoramaExternalUrlFromLocalName(String localName){
		//Definimos el extURL a regresar (sino existe entrada en BBDD regresará null)
		String extURL = null;
		//Query para obtenr la External URL
	    if (this.getReadable()){

			query = "SELECT " +
			" " +
			"external_url " +
			"FROM " +
			"panorama " +
			"WHERE " +
			"url= ?";

	    	resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(localName)});
		
	    	resultSet.moveToFirst();
		
	    	//La URL externa se guarda codificada en Base64
	    	while (!resultSet.isAfterLast()) {
	    		// Same lookup against panorama rows, decoded the same way.
	    		extURL=b64.decodeString(resultSet.getString(0));		
	    		resultSet.moveToNext();
	    	}
	    	query = null;
	    	resultSet.close();
	    	sqliteDb.close();
	    }
		return extURL;		
	}			

	/**
	 * Lists the attraction's audio urls in rank order, choosing for each audio either its
	 * translation's url in idioma or, when it has no translation at all, its default url.
	 */
	public AudioList getAudiosFromAttraction(int id, String idioma) {
		AudioList audioList = new AudioList();

		if (getReadable()) {
			// LEFT JOINs give one row per audio translation, or one row with NULLs when an audio
			// has none. Example: audio 4 with "es" and "en" translations and idioma "en" yields
			// two rows; the "es" row is skipped and the "en" row adds the localized url.
			query = "SELECT audio._id AS audio_id, audio.url AS audio_url, localized_audio._id AS loc_audio_id, localized_audio.url AS loc_audio_url, language.designator FROM audio LEFT JOIN localized_audio ON localized_audio.fk_audio=audio._id LEFT JOIN attraction ON audio.fk_attraction=attraction._id LEFT JOIN language ON localized_audio.fk_language=language._id WHERE audio.fk_attraction=attraction._id AND attraction._id="
					+ id + " ORDER BY audio.rank";

			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				// Rows without a language or in the requested one; the localized url wins over the default one
				if (resultSet.getString(4) == null
						|| (resultSet.getString(4) != null && resultSet
								.getString(4).equalsIgnoreCase(idioma))) {
					// An audio translated only into other languages yields rows for those
					// languages only, all skipped, so it is missing from the list.
					if (resultSet.getString(3) == null) {
						// Only the url is passed; the other two fields stay null.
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
			sqliteDb.close();
			return audioList;
		}

		return audioList;
	}

	/**
	 * True when the attraction has an audio translated into idioma, or failing that any audio at
	 * all.
	 */
	public boolean existsAudios(int id, String idioma) {
		boolean existsAudios = false;
		if (getReadable()) {
			query = "SELECT 1 "
					+ " FROM audio, localized_audio, attraction, language "
					+ "WHERE (audio._id=localized_audio.fk_audio AND localized_audio.fk_language=language._id AND language.designator=? "
					+ "AND audio.fk_attraction=" + id + ")";
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				existsAudios = true;
				resultSet.moveToNext();
			}
			resultSet.close();
			// The second query runs only when no translated audio was found.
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
		// Fetches the writable handle into the shared field; the caller is responsible for closing
		// it.
		return getWritetable();
	}

	public void updateValuesFromTable(SQLiteDatabase db, String table,
			ContentValues cv, String where, String[] whereValues) {
		// An empty ContentValues is skipped, since an UPDATE needs at least one column to set; the
		// handle belongs to the caller and is not closed.
		if (cv.size() != 0) {
			db.update(table, cv, where, whereValues);
		}
	}

	public long insertData(SQLiteDatabase db, String tabla, ContentValues cv) {
		// Returns -1 for empty values, the same value SQLiteDatabase.insert returns on failure;
		// since empty values never reach insert, the null-column argument never comes into play.
		if (cv.size() == 0) {
			return -1;
		}
		return (db.insert(tabla, "NULL", cv));
	}

	public boolean isUpdateSentence(SQLiteDatabase db, String table, int id) {
		boolean isUpdate = false;

		// SQLite column names are case-insensitive, so _ID matches the _id column.
		query = "SELECT 1 FROM " + table + " WHERE _ID = " + id;

		resultSet = db.rawQuery(query, null);

		resultSet.moveToFirst();

		// True only when exactly one row has this id; no row and several rows both give false.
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

		// Same exactly-one-row rule for an arbitrary key column.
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

		// Both keys must match; e.g. key1 fk_attraction = 5 and key2 fk_language = 2 checks for
		// one such translation row.
		if (resultSet.getCount() == 1)
			isUpdate = true;
		resultSet.close();

		return isUpdate;
	}

	public boolean isUpdateSentence(SQLiteDatabase db, String table,
			String key1, int id1, String key2, String id2) {
		boolean isUpdate = false;
		query = "SELECT 1 FROM " + table + " WHERE " + key1 + " = " + id1
				+ " AND " + key2 + " = ?";

		// The second value is bound as a parameter, while the first is concatenated as an int.
		resultSet = db.rawQuery(query, new String[] { String.valueOf(id2) });

		resultSet.moveToFirst();

		if (resultSet.getCount() == 1)
			isUpdate = true;
		resultSet.close();

		return isUpdate;
	}

	public int getLanguageIDFromDesginator(SQLiteDatabase db,
			String designator) {
		// Returns 0 when no language has this designator; with several matches the last id wins.
		// The handle is the caller's.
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
		// An empty base url is returned as null, so callers only need to test for null.
		if (baseUrl != null && baseUrl.equals("")) {
			baseUrl = null;
		}
		return baseUrl;
	}

	public AttractionItem getAttractionDataFromNM(int id, String idioma) {
		// Fills one AttractionItem with id, title, icon and category names; when several rows
		// match, each overwrites the previous values, and with no row the item stays as
		// constructed.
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
						// Own icons get the "icon_" prefix; the category fallback below keeps the
						// raw icon_url.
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
					if (!cats.equals("")) {
						cats = cats.substring(0,
								cats.length() - separator.length());
					}
					// The fields are set from the outer row before it advances.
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

					// The empty icon cursor is closed before the fallback reuses the variable.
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

	public GuideMenuList getCustomizedMenuFromMultiGuide(String lang) {
		// One entry per guide that has a name in lang, ordered by guide id; the fourth argument is
		// left null.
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

	public AttractionJSON getAttractionJSONDataFromNM(int id, String idioma) {
		// Like getAttractionDataFromNM, but the icon is the external url of the icon image without
		// prefix, while the fallback uses the category's local icon_url.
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
						// The external url is stored as read; with several icon images the last
						// one wins.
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

					// The empty icon cursor is closed before the fallback reuses the variable.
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

	public AttractionJSON getMasInfoAttractionList(AttractionJSON attItem,
			String idioma, int id) {

		// Returns attItem unchanged when it is null or the database is unavailable; otherwise
		// fills address, description, url, phone, email and media from the translation row.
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
						// Column 2 is is_icon; only non-icon images are added, as their external
						// urls.
						if (!(resultSetImgs.getInt(2) == 1)) {

							medias.addMediaItem(resultSetImgs.getString(3));
						}

						resultSetImgs.moveToNext();
					}

					// Media holding no non-icon image becomes null, matching the no-image branch.
					if (medias.getCount() == 0) {
						medias = null;
					}

					String direccionCompleta;

					if (resultSet.getString(1) != null) {
						direccionCompleta = resultSet.getString(1);
					} else {
						direccionCompleta = " ";
					}

					// Same defaults as the AttractionInfo variant: address " ", url "", phone "-",
					// email null.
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

	public AttractionJSON getRatesAttractionList(AttractionJSON attItem,
			int attractionID, String idioma) {
		// Returns attItem unchanged when it is null or the database is unavailable.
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

			// rates stays null when no row matches; the loop body then never runs, so null is
			// stored on the item rather than an empty list.
			if (resultSet.getCount() > 0) {
				rates = new RatesJSON();
			}

			resultSet.moveToFirst();

			while (!resultSet.isAfterLast()) {

				// Admission is read as a float here, unlike the string read in
				// getRatesAttractionList.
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

	/**
	 * Metodo encargado de extraer los HORARIOS de la atraccion con id= IdAttraction
	 * 
	 */
	public AttractionJSON getScheduleAttractionList (AttractionJSON attItem, int idAttraction, String idioma)   
	{
		if(getReadable()) 
		{
			// Both a null item and an unavailable database return attItem untouched; note the
			// handle fetched by getReadable is not closed when attItem is null.
			if (attItem!= null)
			{ 
				this.query="SELECT schedule_line.monday, schedule_line.tuesday, schedule_line.wednesday, " +
						"schedule_line.thursday, schedule_line.friday, schedule_line.saturday, " +
						"schedule_line.sunday, schedule_line.start_hour, schedule_line.end_hour " +
						"FROM schedule, schedule_line " +
						"WHERE schedule.fk_attraction="+idAttraction+" " +
						"AND ((schedule.start_date <= CURRENT_DATE AND schedule.end_date >= CURRENT_DATE) OR (schedule.start_date <= CURRENT_DATE AND schedule.end_date IS NULL)) " +
						"AND schedule._id=schedule_line.fk_schedule " +
						"ORDER BY schedule_line.monday DESC, schedule_line.tuesday DESC, " +
						           "schedule_line.wednesday DESC, schedule_line.thursday DESC, " +
						           "schedule_line.friday DESC, schedule_line.saturday DESC, " +
						           "schedule_line.sunday DESC, " +
						           "schedule_line.start_hour ASC";

				resultSet= sqliteDb.rawQuery(query, null);
				
				// load the vector
				SchedulesJSON schedule = null;
				// The schedule object exists only when rows were found, so setSchedules receives
				// null for an attraction with no schedule in force today.
				if (resultSet.getCount()>0)
					schedule = new SchedulesJSON (resultSet.getCount(),idioma);
				resultSet.moveToFirst();  
				while (!resultSet.isAfterLast()) 
				{ 
					// Column layout and ordering are the same as in getScheduleAttractionList.
					schedule.addScheduleJSON	(
											schedule.getDayTimes	(
																resultSet.getInt(0), 
																resultSet.getInt(1), 
																resultSet.getInt(2), 
																resultSet.getInt(3), 
																resultSet.getInt(4), 
																resultSet.getInt(5), 
																resultSet.getInt(6)
																),
											schedule.getTime		(
																resultSet.getString(7), 
																resultSet.getString(8)
																)
											);
					
					resultSet.moveToNext(); 
				}
				
				//Set schedule to attraction
				attItem.setSchedules(schedule);
				
				resultSet.close();
				sqliteDb.close();
			}					
		}
		return attItem;	
	}
	
	
	/** 
	 * Metodo encargado de recuperar las imagenes de las diferentes panoramicas de la atraccion indicada
	 * 
	 */
	public AttractionJSON getPanoramaAttractionList(AttractionJSON attItem, int idAttraction)
	{
		if(getReadable()) 
		{
			if (attItem!= null)
			{
				
					this.query="SELECT panorama.url, panorama.panorama_side, panorama.external_url " +
							   "FROM panorama " +
							   "WHERE panorama.fk_attraction="+idAttraction;
					resultSet= sqliteDb.rawQuery(this.query, null);
					
					// load the vector
					PanoramaJSON pano = null;
					// pano stays null when the attraction has no panorama rows, and the item then
					// receives null.
					if (resultSet.getCount()>0) 
					{
						pano = new PanoramaJSON();
					}
					resultSet.moveToFirst();  
					while (!resultSet.isAfterLast()) 
					{ 
						// Passes side and the stored external url without Base64 decoding, unlike
						// getPanoramaSidesFromAttraction.
						pano.setUrlPanoramaSide(resultSet.getString(1), resultSet.getString(2));

						resultSet.moveToNext(); 
					}
					//Set panoramas to attraction
					attItem.setPanorama(pano);
					
					resultSet.close();
					sqliteDb.close();
			}
		}
		return attItem;
	}
	
	/**
	 *  Metodo encargado de receibir los parametros para proceder al borrado de datos en la base de datos	
	 *  
	 */
	public void deleteValuesFromTable(SQLiteDatabase db, String table, String clausula, String[] clausulaValues) 
	{
		// A null clause skips the delete entirely, so this method never removes every row of a
		// table through a null where.
		if (clausula!=null)
			db.delete(table, clausula, clausulaValues);
		
	}
	
	/**
	 * Metodo que comprueba si existe el about con el id indicado
	 * 
	 */
	public boolean existAbout(int id)
	{
		boolean existAbout = false;
		if(getReadable()) 
		{
			// guide is joined without a condition, so rows appear only while guide has at least
			// one row; the quoted id is still compared as a number because SQLite applies the
			// column's integer affinity.
			query="SELECT  about._id " +
				  "FROM about, guide " +
				  "WHERE about._id= '"+id+"'";
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			if (resultSet.getCount()>0)
				existAbout=true;
			
			query=null;
			resultSet.close();
		}
		return existAbout;
	}
	
	
	/**
	 * Metodo encargado de extraer los id's de Informacion de una bbdd
	 * 
	 */
	public Vector<Integer>  getInfosID(String idioma)   
	{
		// Ids of about entries translated into idioma, in rank then title order; the handle is
		// left to later calls.
		Vector<Integer> infoList = new Vector<Integer>();
		
		if(getReadable()) 
		{
			this.query="SELECT about._id " +
					   "FROM about, localized_about, language " +
					   "WHERE about._id=localized_about.fk_about " +
					   		"AND localized_about.fk_language=language._id " +
					   		"AND language.designator=? " +
					   "ORDER BY about.rank, localized_about.title";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				infoList.add(resultSet.getInt(0));	
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}		
		return infoList;	
	}
	
	
	/**
	 * Metodo encargado de mostrar los id's de Informacion de una bbdd
	 * 
	 */
	public void  showDatosInfos()   
	{
		if(getReadable()) 
		{
			// Logs each about id and rank at verbose level under the tag "Cache".
			this.query="SELECT about._id, about.rank FROM about ORDER BY about.rank";
			
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				Log.v("Cache","about_id: "+resultSet.getInt(0));
				Log.v("Cache","about_rank: "+resultSet.getString(1));
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}				
	}
	
	/**
	 * Metodo encargado de extraer los id's de categorias de una bbdd
	 * 
	 */
	public Vector<Integer>  getCategoriesID(String idioma)   
	{
		// Ids of categories translated into idioma, in rank then name order, hidden ones included.
		Vector<Integer> categoriesList = new Vector<Integer>();
		
		if(getReadable()) 
		{
			this.query="SELECT category._id " +
						"FROM category, localized_category, language " +
						"WHERE category._id=localized_category.fk_category " +
							"AND localized_category.fk_language=language._id " +
							"AND language.designator=? " +
						"ORDER BY category.rank, localized_category.name";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				categoriesList.add(resultSet.getInt(0));	
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}		
		return categoriesList;	
	}
	
	/**
	 * Metodo que comprueba si existe la category con el id indicado
	 * 
	 */
	public boolean existCategory(int id)
	{
		boolean existCategory = false;
		if(getReadable()) 
		{
			// Quoted id compared with the integer column through SQLite's type affinity, so "5"
			// and 5 match the same row.
			query="SELECT  category._id " +
				  "FROM category " +
				  "WHERE category._id= '"+id+"'";
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			if (resultSet.getCount()>0)
				existCategory=true;
			
			query=null;
			resultSet.close();
		}
		return existCategory;
	}
	
	
	/**
	 * Metodo encargado de mostrar los id's de categorias de una bbdd
	 * 
	 */
	public void  showDatosCategories()   
	{
		if(getReadable()) 
		{
			// Logs each category id and rank at verbose level under the tag "Cache".
			this.query="SELECT category._id, category.rank FROM category ORDER BY category.rank";
			
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				Log.v("Cache","category_id: "+resultSet.getInt(0));
				Log.v("Cache","category_rank: "+resultSet.getInt(1));
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}				
	}
	
	
	
	/**
	 * Metodo encargado de mostrar los id's de las atracciones de una bbdd
	 * 
	 */
	public Vector<Integer> getIDAttractionsByCategory (int categoryID, String idioma)  
	{
		Vector<Integer> attractionList = new Vector<Integer>();
		
		if(getReadable()) 
		{
			// An attraction appears once per translation in idioma and per link to the category,
			// ordered by its rank in the category.
			this.query="SELECT attraction._id " +
						"FROM attraction, category_attraction, category, localized_attraction, language " +
						"WHERE attraction._id=category_attraction.fk_attraction " +
							"AND category_attraction.fk_category=category._id " +
							"AND category_attraction.fk_category="+categoryID+" " +
							"AND localized_attraction.fk_attraction=attraction._id " +
							"AND fk_language=language._id " +
							"AND language.designator=? " +
						"ORDER BY category_attraction.attraction_rank, category_attraction.category_rank";
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				attractionList.add(resultSet.getInt(0));	
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}	
		return attractionList;	
	}
	
	/**
	 * Metodo encargado de mostrar los id's de las atracciones de una bbdd
	 * 
	 */
	public void  showDatosAttractions()   
	{
		if(getReadable()) 
		{
			// Logs each attraction id and featured rank at verbose level under the tag "Cache".
			this.query="SELECT attraction._id, attraction.rank_featured FROM attraction ORDER BY attraction.rank_featured";
			
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				Log.v("Cache","attraction_id: "+resultSet.getInt(0));
				Log.v("Cache","attraction_rank: "+resultSet.getInt(1));
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}				
	}
	
	
	
	/**
	 * Metodo encargado de extraer las Info de una bbdd
	 * 
	 */
	public InfosJSON getDatosInfosJSON(String idioma) 
	{
		InfosJSON	aboutlist = new InfosJSON();
		
		if(getReadable()) 
		{
			// Entries with a url get that url and intern = true; entries without one get their
			// text as the url and intern = false. Example: url NULL with some text yields the text
			// plus false.
			this.query="SELECT about._id, localized_about.title, localized_about.url, localized_about.text " +
						"FROM about, localized_about, language " +
						"WHERE about._id=localized_about.fk_about " +
						   "AND localized_about.fk_language=language._id " +
						   "AND language.designator=? " +
						"ORDER BY about.rank, localized_about.title";
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 							
				String url=null;
				boolean intern;
				if (resultSet.getString(2)!=null)
				{
					url = resultSet.getString(2);
					intern = true;
				}
				else
				{
					url = resultSet.getString(3);
					intern = false;
				}
				aboutlist.addAboutItem (resultSet.getInt(0),
										resultSet.getString(1), //title
										url,
										intern
										);
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
			sqliteDb.close();
		}		
		return aboutlist;	
	}
	
	/**
	 * Metodo encargado de mostrar las atracciones (id's de una bbdd)
	 * que pertenecen a la categoria indicada
	 * 
	 */
	public void  showDatosAttractionsFromCategory(int category_id,String idioma)   
	{
		if(getReadable()) 
		{
			// Same query as getIDAttractionsByCategory, but each id is only logged.
			this.query="SELECT attraction._id " +
						"FROM attraction, category_attraction, category, localized_attraction, language " +
						"WHERE attraction._id=category_attraction.fk_attraction " +
							"AND category_attraction.fk_category=category._id " +
							"AND category_attraction.fk_category="+category_id+" " +
							"AND localized_attraction.fk_attraction=attraction._id " +
							"AND fk_language=language._id " +
							"AND language.designator=? " +
						"ORDER BY category_attraction.attraction_rank, category_attraction.category_rank";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				Log.v("Cache","attraction_id: "+resultSet.getInt(0));
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}				
	}
	
	
	/**
	 * Metodo que comprueba si la atraccion con el id indicado
	 * pertenece a la categoria indicada
	 * 
	 */
	public boolean existAttractionFromCategory(int id_category, int id_attraction)
	{
		boolean existAttraction = false;
		if(getReadable()) 
		{
			// True when the attraction is linked to the category through category_attraction;
			// direct fk_category links do not count.
			query="SELECT  attraction._id " +
					"FROM attraction, category, category_attraction " +
					"WHERE category._id= '"+id_category+"' " +
					"AND category._id=category_attraction.fk_category " +
					"AND category_attraction.fk_attraction=attraction._id " +
					"AND attraction._id='"+id_attraction+"'";
			this.resultSet = sqliteDb.rawQuery(this.query, null);
			resultSet.moveToFirst();
			if (resultSet.getCount()>0)
				existAttraction=true;
			query=null;
			resultSet.close();
		}
		return existAttraction;
	}
	
	/**
	 * Metodo encargado de devolver el rank de la categoria con
	 * el id indicado.
	 * 
	 */
	public int getRankFromCategory(int idCategory)
	{
		int rank = 0;
		if(getReadable()) 
		{
			// Returns 0 when the category is missing, the same as a stored rank of 0.
			this.query="SELECT category.rank " +
					"FROM category " +
					"WHERE category._id='"+idCategory+"'";
			this.resultSet = sqliteDb.rawQuery(this.query, null);	
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				rank = resultSet.getInt(0);
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
		}
		return rank;		
	}
	
	
	
	/**
	 * Metodo encargado de extraer las atracciones de una bbdd
	 * Pertenecientes a una categoria, por lo tanto rellenará 
	 * un objeto de atracciones scope-category
	 * 
	 */
	public AttractionsJSON getDatosAttractionByCategoryAttractionJSON (int IdCategory, String idioma) 
	{
		AttractionsJSON atracciones= new AttractionsJSON();
		if(getReadable()) 
		{
			// Attractions of the category in idioma, one per localized name, ordered by their rank
			// in the category and then by name.
			this.query="SELECT localized_attraction.fk_attraction, " +
							  "localized_attraction.name, " +
							  "attraction.address, " +
							  "attraction.bundle_prepopulate, " +
							  "attraction.latitude, " +
							  "attraction.longitude " +
						"FROM attraction, category_attraction, category, localized_attraction, language " +
						"WHERE attraction._id=category_attraction.fk_attraction " +
							"AND category_attraction.fk_category=category._id " +
							"AND category_attraction.fk_category="+IdCategory+" " +
							"AND localized_attraction.fk_attraction=attraction._id " +
							"AND localized_attraction.fk_language=language._id " +
							"AND language.designator=? " +
						"GROUP BY localized_attraction.name " +
						"ORDER BY category_attraction.attraction_rank, localized_attraction.name";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			// An empty result closes everything right away and returns the empty list.
			if (resultSet.getCount() == 0)
			{
				query=null;
				resultSet.close();
				sqliteDb.close();
			}
			else
			{
				resultSet.moveToFirst();
				
				while (!resultSet.isAfterLast()) 
				{
					ImageList imgAtraccion;
					//IMAGES of attraction
					int pos = resultSet.getInt(0);
					String query2;
					Cursor resultSetimges;
					query2="SELECT image.url, image.external_url " +
							"FROM attraction, image " +
							"WHERE attraction._id="+pos+" " +
								"AND attraction._id=image.fk_attraction " +
								"AND image.is_icon=1";
					resultSetimges = sqliteDb.rawQuery(query2, null);
					if (resultSetimges.getCount()>0)
					{	
						imgAtraccion= new ImageList();
						resultSetimges.moveToFirst();
						while (!resultSetimges.isAfterLast()) 
						{
							// The local icon name is stored without the "icon_" prefix here; only
							// the external url reaches the item.
							imgAtraccion.setIcono(resultSetimges.getString(0));
							imgAtraccion.setExternalUrlIcono(resultSetimges.getString(1));
							
							resultSetimges.moveToNext();
						}
						// Column 5 (longitude) is passed before column 4 (latitude), matching the
						// other AttractionsJSON builders; column 2, the address, fills the eighth
						// argument.
						atracciones.addAttractionItem(null,
													0,
													0,
													imgAtraccion.getExternalUrlIcono(),
													null,
													null,
													resultSet.getInt(0),
													resultSet.getString(2),
													null,
													resultSet.getString(1),
													resultSet.getDouble(5),
													resultSet.getDouble(4),
													null,
													false,
													null,
													null);
						resultSet.moveToNext(); 
						resultSetimges.close();
					}
					else
					{
						resultSetimges.close();
						// No LIMIT here, so every linked category is read and the last one
						// returned supplies the fallback icon urls.
						query2="SELECT category.icon_url, category.icon_external_url " +
								"FROM attraction, category_attraction, category " +
								"WHERE attraction._id="+pos+" " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id";
						resultSetimges = sqliteDb.rawQuery(query2, null);
						imgAtraccion= new ImageList();
						resultSetimges.moveToFirst();
						while (!resultSetimges.isAfterLast()) 
						{
							imgAtraccion.addImageItem(resultSetimges.getString(0));
							imgAtraccion.setIcono(resultSetimges.getString(0));
							imgAtraccion.setExternalUrlIcono(resultSetimges.getString(1));
							resultSetimges.moveToNext();
						}
						atracciones.addAttractionItem(null,
								0,
								0,
							imgAtraccion.getExternalUrlIcono(),
								null,
								null,
								resultSet.getInt(0),
								resultSet.getString(2),
								null,
								resultSet.getString(1),
								resultSet.getDouble(5),
								resultSet.getDouble(4),
								null,
								false,
								null,
								null);
						resultSet.moveToNext();
						resultSetimges.close();
					}
				}
				query=null;
				resultSet.close();
				sqliteDb.close();
			}
		}		
		return atracciones;	
	}
	
	
	/**
	 * Metodo encargado de extraer las categorias de una bbdd
	 * 
	 */
	public CategoriesJSON getDatosCategoriesJSON(String idioma) 
	{
		CategoriesJSON	categorias = new CategoriesJSON();
		
		if(getReadable()) 
		{
			// Visible categories translated into idioma, in rank then name order; att_count and
			// icon_external_url come from the category row.
			this.query="SELECT localized_category.fk_category, " +
							  "localized_category.name, " +
							  "localized_category.description, " +
							  "category.icon_url, " +
							  "category.visible, " +
							  "category.att_count, " +
							  "category.icon_external_url " +
						"FROM category, localized_category, language " +
						"WHERE category._id=localized_category.fk_category " +
							"AND category.visible = "+1+" " +
							"AND localized_category.fk_language=language._id " +
							"AND language.designator=? " +
						"ORDER BY category.rank, localized_category.name";
			
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			
			// load the list
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{ 
				//num of attractions
				int num=resultSet.getInt(5);
				
				// Categories whose stored att_count is 0 or less are skipped; the count is not
				// recomputed from links.
				if (num>0)
					categorias.addCategoryItem (resultSet.getInt(0),
													resultSet.getString(1),
													resultSet.getString(2),
													resultSet.getString(6),
													null,
													num,
													null,
													resultSet.getInt(4)==1?true:false);
				resultSet.moveToNext(); 
			}
			query=null;
			resultSet.close();
			sqliteDb.close();
		}


		return categorias;	
	}
	
	
	
	/**
	 * Metodo encargado de extraer las atracciones de una bbdd,
	 * como solo las necesitamos para scope_list, solo extraeremos
	 * id, nombre y coordenadas
	 * 
	 */
	public AttractionsJSON getDatosCategoryAttractionJSON(String idioma, boolean featured) 
	{
		// Lists visible attractions, optionally only featured ones, with external icon url,
		// coordinates and category names, one per localized name.
		AttractionsJSON atracciones = new AttractionsJSON();
		
		if(getReadable()) 
		{
			
			if (featured)
			{
				//only the featured
				this.query="SELECT localized_attraction.fk_attraction, " +
								  "localized_attraction.name, " +
								  "attraction.bundle_prepopulate, " +
								  "attraction.latitude, " +
								  "attraction.longitude " +
							"FROM localized_attraction, language, localized_category, category, attraction " +
									"LEFT JOIN category_attraction ON localized_category.fk_category=category_attraction.fk_category AND category_attraction.fk_attraction=attraction._id " + 
							"WHERE attraction.featured= 1 " +
								"AND attraction.visible= 1 " +
								"AND attraction._id=localized_attraction.fk_attraction " +
								"AND localized_attraction.fk_language=language._id " +
								"AND language.designator=? " +
								"AND language._id=localized_category.fk_language " +
								"AND localized_category.fk_category=category._id " +
								"AND localized_attraction.fk_language=localized_category.fk_language " +
							"GROUP BY localized_attraction.name " +
							"ORDER BY attraction.rank_featured, localized_attraction.name";
			}
			else
			{
				this.query="SELECT localized_attraction.fk_attraction, " +
								  "localized_attraction.name, " +
								  "attraction.bundle_prepopulate, " +
								  "attraction.latitude, " +
								  "attraction.longitude " +
							"FROM localized_attraction, language, localized_category, category, attraction " +
									"LEFT JOIN category_attraction ON localized_category.fk_category=category_attraction.fk_category AND category_attraction.fk_attraction=attraction._id " + 
							"WHERE attraction.visible= 1 " +
								"AND attraction._id=localized_attraction.fk_attraction " +
								"AND localized_attraction.fk_language=language._id " +
								"AND language.designator=? " +
								"AND language._id=localized_category.fk_language " +
								"AND localized_category.fk_category=category._id " +
								"AND localized_attraction.fk_language=localized_category.fk_language " +
							"GROUP BY localized_attraction.name " +
							"ORDER BY localized_attraction.name";
			}
			
			// The LEFT JOIN keeps attractions without a matching category link row; ordering
			// follows rank_featured or name as chosen above.
			this.resultSet = sqliteDb.rawQuery(this.query, new String[] { String.valueOf(idioma) });
			Cursor resultSetimges;
			
			// load the list			
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) 
			{
				//IMAGES of attraction
				int pos = resultSet.getInt(0);
				String query2 = "SELECT image.url, image.external_url " +
						"FROM attraction, image " +
						"WHERE attraction._id="+pos+" " +
							"AND attraction._id=image.fk_attraction " +
							"AND image.is_icon=1";
				resultSetimges = sqliteDb.rawQuery(query2, null);
				if (resultSetimges.getCount()>0)
				{
					ImageList imgList = new ImageList();
					resultSetimges.moveToFirst();
					while (!resultSetimges.isAfterLast()) 
					{
						// The local icon name is not prefixed and is not passed to the item; only
						// the external url is.
						imgList.setIcono(resultSetimges.getString(0));
						imgList.setExternalUrlIcono(resultSetimges.getString(1));
						resultSetimges.moveToNext();
					}
					resultSetimges.close();
					
					query2="SELECT localized_category.name " +
							"FROM attraction, category_attraction, category, localized_category, language " +
							"WHERE attraction._id="+pos+" " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"AND category._id=localized_category.fk_category " +
								"AND localized_category.fk_language=language._id " +
								"AND language.designator=? " +
							"ORDER BY category_attraction.category_rank";
					resultSetimges = sqliteDb.rawQuery(query2, new String[] { String.valueOf(idioma) });
					resultSetimges.moveToFirst();
					String cats="";
					String separador = ", ";
					while (!resultSetimges.isAfterLast()) 
					{
						cats=cats+resultSetimges.getString(0);
						cats+=separador;
						resultSetimges.moveToNext();
					}
					// Same trailing ", " trim as the other category-name builders.
					if (!cats.equals(""))
						cats=cats.substring(0, cats.length()-separador.length());
					
					// Column 4 (longitude) goes before column 3 (latitude), as in the favourites
					// JSON list.
					atracciones.addAttractionItem (null,
											0,
											0,
											imgList.getExternalUrlIcono(),
											null,
											null,
											resultSet.getInt(0),
											null,
											null,
											resultSet.getString(1),
											resultSet.getDouble(4),
											resultSet.getDouble(3),
											cats,
											false,
											null,null);
					resultSet.moveToNext(); 
					resultSetimges.close();
				}
				else
				{
					// Fallback to the top-ranked category's icon and external icon url, limited to
					// one row.
					query2="SELECT category.icon_url, category.icon_external_url " +
							"FROM attraction, category_attraction, category " +
							"WHERE attraction._id="+pos+" " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"ORDER BY category_attraction.category_rank "+
								"LIMIT 1";
					resultSetimges.close();
					resultSetimges = sqliteDb.rawQuery(query2, null);
					ImageList imgList = new ImageList();
					resultSetimges.moveToFirst();
					while (!resultSetimges.isAfterLast()) 
					{
						imgList.addImageItem(resultSetimges.getString(0));
						imgList.setIcono(resultSetimges.getString(0));
						imgList.setExternalUrlIcono(resultSetimges.getString(1));
						resultSetimges.moveToNext();
					}
					resultSetimges.close();
					
					query2="SELECT localized_category.name " +
							"FROM attraction, category_attraction, category, localized_category, language " +
							"WHERE attraction._id="+pos+" " +
								"AND attraction._id=category_attraction.fk_attraction " +
								"AND category_attraction.fk_category=category._id " +
								"AND category._id=localized_category.fk_category " +
								"AND localized_category.fk_language=language._id " +
								"AND language.designator=? " +
							"ORDER BY category_attraction.category_rank";
					resultSetimges = sqliteDb.rawQuery(query2, new String[] { String.valueOf(idioma) });
					resultSetimges.moveToFirst();
					String cats="";
					String separador = ", ";
					while (!resultSetimges.isAfterLast()) 
					{
						cats=cats+resultSetimges.getString(0);
						cats+=separador;
						resultSetimges.moveToNext();
					}
					if (!cats.equals(""))
						cats=cats.substring(0, cats.length()-separador.length());
						
					atracciones.addAttractionItem (null,
					 							0,
												0,
												imgList.getExternalUrlIcono(),
												null,
												null,
												resultSet.getInt(0),
												null,
												null,
												resultSet.getString(1),
												resultSet.getDouble(4),
												resultSet.getDouble(3),
												cats,
												false,
												null,null);
					resultSet.moveToNext(); 
					resultSetimges.close();
				}
			}
			query=null;
			resultSet.close();
			sqliteDb.close();
		}	
		
		return atracciones;	
	}

	/**
     * Gets the id of Attractions featured
     * returns Vector<Integer>
     * @param idioma
     */
    public Vector<Integer> getIDAttractionsFeatured(String idioma){
		// Ids of visible featured attractions, one per translation in idioma, in name order; the
		// handle is left to later calls.
		Vector<Integer> attractionList = new Vector<Integer>();
    	if(getReadable()){
    		query = "SELECT attraction._id FROM attraction, localized_attraction, language WHERE attraction.featured=1 AND attraction.visible=1 AND localized_attraction.fk_attraction=attraction._id AND localized_attraction.fk_language=language._id AND language.designator=? ORDER BY localized_attraction.name";
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {
    			attractionList.add(resultSet.getInt(0));
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
    		return attractionList;
    	}
    	return attractionList;
    }
    
    /**
     * Logs the featured Attractions in Attractions table
     */
    public void showAttractionsFeatured(String idioma){
    	// Logs each visible featured attraction's id and name at verbose level under the tag
    	// "Cache".
    	if(getReadable()){
    		query = "SELECT attraction._id, localized_attraction.name FROM attraction, localized_attraction, language WHERE attraction.featured=1 AND attraction.visible=1 AND localized_attraction.fk_attraction=attraction._id AND localized_attraction.fk_language=language._id AND language.designator=? ORDER BY localized_attraction.name";
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {
    			Log.v("Cache", "featAttraction_id: "+resultSet.getInt(0));
    			Log.v("Cache", "featAttraction_name: "+ resultSet.getString(1));
        		resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
    	}
    }
    
    /**
     * Comprobar si existe el id en la base de datos de una atraccion
     * @param idAttraction
     * @return boolean
     */
    public boolean existAttraction(int idAttraction){
		boolean existAttraction = false;
    	if(getReadable()){
    		// True when a row with this id exists; the quoted id still matches through integer
    		// affinity.
    		query = "SELECT  attraction._id FROM attraction WHERE attraction._id='" + idAttraction + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existAttraction = true;
    		}
    		query = null;
    		resultSet.close();
    	}
		return existAttraction;	
    }
    
    /**
     * Obtiene el campo att_count de la categoria con el id catId
     * @param catId
     * @return int
     */
    public int getAttractionCountFromCategory(int catId){
    	int attCount = 0;
    	if(getReadable()){
    		// Returns the stored att_count, or 0 when the category is missing or the database is
    		// unavailable.
    		query = "SELECT category.att_count FROM category WHERE category._id='" + catId + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {
    			attCount = resultSet.getInt(0);
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
    		return attCount;
    	}
    	return attCount;
    }
    
    /**
     * Actualiza el campo lastUpdatedPTR de la tabla pasada por parámetro
     * @param table
     * @param atribute
     * @param time
     */
    public void updateLastUpdatedPTRFromTable (String table, String atribute, long time){
    	if(getWritetable()){
    		// No WHERE clause, so every row of the table gets the value; e.g. ("guide",
    		// "lastUpdatedFeatured", t) writes t into all guide rows.
    		insertData("UPDATE '"+table+"' SET " + atribute + "=" + time);
    		sqliteDb.close();
    	}
    }
    
    /**
     * Actualiza el campo lastUpdatedPTR de la tabla pasada por parámetro
     * @param table
     * @param atribute
     * @param time
     * @param ID
     */
    public void updateLastUpdatedPTRFromTable (String table, String atribute, long time, int ID){
    	if(getWritetable()){
    		// Same update limited to the row whose _id equals ID; the table and column names are
    		// inserted as given.
    		insertData("UPDATE '"+table+"' SET " + atribute + "=" + time + " WHERE _id=" + ID);
    		sqliteDb.close();
    	}
    }
    
    /**
     * Gets the value from the guide.lastUpdatedFeatured field in the database
     * @return long
     */
    public long getLastUpdatedFeatured(){
    	// Returns 0 when there is no guide row or the database is unavailable; with several rows
    	// the last value wins.
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT guide.lastUpdatedFeatured FROM guide";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the guide.lastUpdatedCategory field in the database
     * @return long
     */
    public long getLastUpdatedCategory(){
    	// Same pattern for the category timestamp of the guide row.
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT guide.lastUpdatedCategory FROM guide";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the category.lastUpdatedCatDet field in the database for the category with the id catID
     * @param catID
     * @return long
     */
    public long getLastUpdatedCatDet(int catID){
    	// Per-category timestamp; 0 when the category is missing.
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT category.lastUpdatedCatDet FROM category WHERE category._id='" + catID + "'";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the guide.lastUpdatedCatDetAll field in the database
     * @return long
     */
    public long getLastUpdatedCatDetAll(){
    	// Same pattern for the all-categories detail timestamp of the guide row.
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT guide.lastUpdatedCatDetAll FROM guide";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the attraction.lastUpdatedAttDet field in the database for the attraction with the id attID
     * @param attID
     * @return long
     */
    public long getLastUpdatedAttDet(int attID){
    	// Per-attraction timestamp; 0 when the attraction is missing.
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT attraction.lastUpdatedAttDet FROM attraction WHERE attraction._id='" + attID + "'";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Gets the value from the guide.lastUpdatedAbout field in the database
     * @return long
     */
    public long getLastUpdatedAbout(){
    	// Same pattern for the about timestamp of the guide row.
    	long time = 0L;
    	if(getReadable()){
    		query = "SELECT guide.lastUpdatedAbout FROM guide";
 
        	resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		while (!resultSet.isAfterLast()) {    
    			time = resultSet.getLong(0);				
    			resultSet.moveToNext();
    		}
    		query = null;
    		resultSet.close();
            sqliteDb.close();
    		return time;    			
    	}
    	return time;
    }
    
    /**
     * Obtiene los datos de la atracción con los datos del idioma = idioma
     * @param "id"		id de la atracción
     * @param "idioma" 	designator
     * @return AttractionJSON
     */
    public AttractionJSON getAttractionJSONDataMacroFromNM(int id, String idioma) {
    	// Assembles a full AttractionJSON in one open session: basic data with icon and
    	// categories, then details with media, then rates, schedules and panorama, closing the
    	// handle only at the end.
    	AttractionJSON atraccion = new AttractionJSON();
    	if(getReadable()){
    		
    		query = "SELECT localized_attraction.fk_attraction, localized_attraction.name FROM attraction, localized_attraction, language WHERE attraction._id=" + id + " AND attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_language=language._id AND language.designator=? ORDER BY localized_attraction.name";
        	
	    	resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
	    		
				int pos = resultSet.getInt(0); 
				// The icon is the external url of the attraction's last icon image; the fallback
				// below uses the top-ranked category's local icon_url.
				String queryImgs = "SELECT image.external_url FROM attraction, image WHERE attraction._id=" + pos + " AND attraction._id=image.fk_attraction AND image.is_icon=1";
				Cursor resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
    			
    			if(resultSetImgs.getCount()>0){ // the attraction has its own icon image, otherwise the category icon is used
    				
    				ImageList imgList = new ImageList();
    				resultSetImgs.moveToFirst();
    				while (!resultSetImgs.isAfterLast()) {
	    				
    					imgList.setIcono(resultSetImgs.getString(0));
						resultSetImgs.moveToNext();
    				}
        			resultSetImgs.close();
    				
    				queryImgs = "SELECT localized_category.name FROM attraction, category_attraction, category, localized_category, language WHERE attraction._id=" + pos + " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND category._id=localized_category.fk_category AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id AND language.designator=? ORDER BY category_attraction.category_rank";
        			resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[]{String.valueOf(idioma)});
        			resultSetImgs.moveToFirst();
    				
        			String cats = "";
    				String separator = ", ";
    				while(!resultSetImgs.isAfterLast()) {
	    				
        				cats += resultSetImgs.getString(0);
        				cats += separator;
						resultSetImgs.moveToNext();
    				}
				
    				if(!cats.equals("")){
    					cats = cats.substring(0, cats.length() - separator.length());
    				}
    				
					atraccion.setId(resultSet.getInt(0));
					atraccion.setName(resultSet.getString(1));
					atraccion.setIconUrl(imgList.getIcono());
					atraccion.setCategories(cats);
    				
					resultSet.moveToNext();
					resultSetImgs.close();
    			}
    			else{
    				queryImgs = "SELECT category.icon_url FROM attraction, category_attraction, category WHERE attraction._id=" + pos + " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id ORDER BY category_attraction.category_rank LIMIT 1";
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
    				
    				queryImgs = "SELECT localized_category.name FROM attraction, category_attraction, category, localized_category, language WHERE attraction._id=" + pos + " AND attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND category._id=localized_category.fk_category AND category._id=localized_category.fk_category AND localized_category.fk_language=language._id AND language.designator=? ORDER BY category_attraction.category_rank";
        			resultSetImgs = sqliteDb.rawQuery(queryImgs, new String[]{String.valueOf(idioma)});
        			resultSetImgs.moveToFirst();
        			
        			String cats = "";
    				String separator = ", ";
    				while (!resultSetImgs.isAfterLast()) {
	    				
        				cats += resultSetImgs.getString(0);
        				cats += separator;
						resultSetImgs.moveToNext();
    				}
				
    				if(!cats.equals("")){
    					cats = cats.substring(0, cats.length() - separator.length());
    				}
    					        			
					atraccion.setId(resultSet.getInt(0));
					atraccion.setName(resultSet.getString(1));
					atraccion.setIconUrl(imgList.getIcono());
					atraccion.setCategories(cats);
    				
					resultSet.moveToNext();
					resultSetImgs.close();
    			}
    		}
			query =  null;
    		resultSet.close();
    		
    		// Second stage: detail columns, now including video_url at index 6, fill the same item
    		// the first stage created.
    		query =  "SELECT localized_attraction.description, attraction.address, attraction.url, attraction.phone, attraction.show_icon, attraction.mail, attraction.video_url FROM attraction, localized_attraction, language WHERE attraction._id=localized_attraction.fk_attraction AND localized_attraction.fk_attraction=" + id + " AND localized_attraction.fk_language=language._id AND language.designator=? ORDER BY localized_attraction.name";
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
	    		
				int pos = id;
				String queryImgs = "SELECT image._id, image.url, image.is_icon, image.external_url FROM attraction, image WHERE attraction._id="+pos+" AND attraction._id=image.fk_attraction ORDER BY image.rank";

				Cursor resultSetImgs = sqliteDb.rawQuery(queryImgs, null);
    			MediasJSON medias = new MediasJSON();
    			if(resultSetImgs.getCount()>0){
    				
    				resultSetImgs.moveToFirst();
    				while (!resultSetImgs.isAfterLast()) {
	    				
    					if(resultSetImgs.getInt(2)!=1){ // el id=2 es el campo is_icon por lo que no se muestra en la galeria de imagenes
        					medias.addMediaItem(resultSetImgs.getString(3));
    					}
						resultSetImgs.moveToNext();
    				}
    				if(medias.getCount()==0){
    					medias = null;
    				}
					String direccionCompleta;
					if(resultSet.getString(1)!= null){
						direccionCompleta = resultSet.getString(1);
					}else{
						direccionCompleta = " ";
					}
    				atraccion.setAddress(direccionCompleta);
    				atraccion.setDescription(resultSet.getString(0));
    				if(resultSet.getString(2)!=null){
    					atraccion.setUrl(resultSet.getString(2));
    				}else{
    					atraccion.setUrl("");
    				}
    				if(resultSet.getString(3)!=null){
    					atraccion.setPhone(resultSet.getString(3));
    				}else{
    					atraccion.setPhone("-");
    				}
    				if(resultSet.getString(5)!=null){
    					atraccion.setEmail(resultSet.getString(5));
    				}else{
    					atraccion.setEmail(null);
    				}
    				// A missing video url stays null, unlike url and phone which get placeholder
    				// strings.
    				if(resultSet.getString(6)!=null){
    					atraccion.setVideoUrl(resultSet.getString(6));
    				}else{
    					atraccion.setVideoUrl(null);
    				}
    				atraccion.setMedias(medias);
    			}
    			else{
    				String direccionCompleta;
					if(resultSet.getString(1)!= null){
						direccionCompleta = resultSet.getString(1);
					}else{
						direccionCompleta = " ";
					}
    				atraccion.setAddress(direccionCompleta);
    				atraccion.setDescription(resultSet.getString(0));
    				if(resultSet.getString(2)!=null){
    					atraccion.setUrl(resultSet.getString(2));
    				}else{
    					atraccion.setUrl("");
    				}
    				if(resultSet.getString(3)!=null){
    					atraccion.setPhone(resultSet.getString(3));
    				}else{
    					atraccion.setPhone("-");
    				}
    				if(resultSet.getString(5)!=null){
    					atraccion.setEmail(resultSet.getString(5));
    				}else{
    					atraccion.setEmail(null);
    				}
    				if(resultSet.getString(6)!=null){
    					atraccion.setVideoUrl(resultSet.getString(6));
    				}else{
    					atraccion.setVideoUrl(null);
    				}
    				atraccion.setMedias(null);
    			}
    			resultSetImgs.close();
				
				// Maps are collected into a local list in the same way as
				// getMasInfoAttractionList.
				String queryMaps = "SELECT map._id, map.url, map.nivel FROM map, marker, attraction WHERE attraction._id="+pos+" AND attraction._id=marker.fk_attraction AND marker.fk_map=map._id AND (map.fk_attraction= 0  OR map.fk_attraction IS NULL)";
    			resultSetImgs = sqliteDb.rawQuery(queryMaps, null);
    			MapList mapList = new MapList();
    			if(resultSetImgs.getCount()>0){
    				resultSetImgs.moveToFirst();
    				while (!resultSetImgs.isAfterLast()) {
	    				
    						mapList.addMapItem(resultSetImgs.getString(1), resultSetImgs.getInt(2), resultSetImgs.getInt(0), null);
						resultSetImgs.moveToNext();
    				}
    			}
    			resultSetImgs.close();
    			
				resultSet.moveToNext();
    		}
			query =  null;
    		resultSet.close();
    		
			query = "SELECT localized_rate.description, rate.admission FROM language, localized_attraction, attraction, rate, localized_rate WHERE language.designator=? AND language._id=localized_attraction.fk_language AND localized_attraction.fk_attraction=attraction._id AND attraction._id="+id+" AND localized_rate.fk_language=localized_attraction.fk_language AND localized_rate.fk_rate=rate._id AND rate.fk_attraction=attraction._id ORDER BY rate.rank";
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(idioma)});
			RatesJSON rates = null;
			// rates stays null when no row matches, so the loop below never runs on a null object.
			if(resultSet.getCount()>0){
				rates = new RatesJSON();
			}
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
	    		
				rates.addRateItem(resultSet.getString(0), resultSet.getFloat(1));
				resultSet.moveToNext();
    		}
			atraccion.setRates(rates);
    		
			query = null;
    		resultSet.close();
    		
    		//Schedules
    		query = "SELECT schedule_line.monday, schedule_line.tuesday, schedule_line.wednesday, schedule_line.thursday, schedule_line.friday, schedule_line.saturday, schedule_line.sunday, schedule_line.start_hour, schedule_line.end_hour FROM schedule, schedule_line WHERE schedule.fk_attraction="+id+" AND ((schedule.start_date <= CURRENT_DATE AND schedule.end_date >= CURRENT_DATE) OR (schedule.start_date <= CURRENT_DATE AND schedule.end_date IS NULL)) AND schedule._id=schedule_line.fk_schedule ORDER BY schedule_line.monday DESC, schedule_line.tuesday DESC, schedule_line.wednesday DESC, schedule_line.thursday DESC, schedule_line.friday DESC, schedule_line.saturday DESC, schedule_line.sunday DESC, schedule_line.start_hour ASC";
    		// Schedule stage, same date filter and ordering as getScheduleAttractionList; schedule
    		// stays null without rows.
    		resultSet = sqliteDb.rawQuery(query, null);
			SchedulesJSON schedule = null;
			if(resultSet.getCount()>0){
				schedule = new SchedulesJSON(resultSet.getCount(), idioma);
			}
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
	    		
				schedule.addScheduleJSON(schedule.getDayTimes(resultSet.getInt(0), resultSet.getInt(1), resultSet.getInt(2), resultSet.getInt(3), resultSet.getInt(4), resultSet.getInt(5), resultSet.getInt(6)), schedule.getTime(resultSet.getString(7), resultSet.getString(8)));
				resultSet.moveToNext();
    		}
			atraccion.setSchedules(schedule);
    		
			query = null;
    		resultSet.close();
    		
    		//Panorama
    		query = "SELECT panorama.url, panorama.panorama_side, panorama.external_url FROM panorama WHERE panorama.fk_attraction="+id;
    		// Panorama stage; external urls are passed through without decoding and pano stays
    		// null without rows.
    		resultSet = sqliteDb.rawQuery(query, null);
    		PanoramaJSON pano = null;
			if(resultSet.getCount()>0){
				pano = new PanoramaJSON();
			}
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				
				pano.setUrlPanoramaSide(resultSet.getString(1), resultSet.getString(2));
				resultSet.moveToNext();
    		}
			atraccion.setPanorama(pano);
			
			query = null;
    		resultSet.close();
    		sqliteDb.close();
	    	return atraccion;
    	}    	
    	return atraccion;
    }
	
    /**
     * Obtiene el único item del detalle de categoria si category.att_count=1
     * @param idCategory
     * @param lang
     * @return AttractionItem
     */
	public AttractionItem onlyOneCategoryDetailItem(int idCategory, String lang) {
		
		// Returns the single attraction of a category whose stored att_count is 1 and that has a
		// translation in lang; otherwise null.
		AttractionItem att = null;
		
		if(getReadable()){
			
			// The WHERE conditions on category_attraction and language make the LEFT JOINs behave
			// as inner joins, so a row appears only when all links exist.
			query = "SELECT category_attraction.fk_attraction, localized_attraction.name FROM " +
					"category LEFT JOIN category_attraction ON category._id=category_attraction.fk_category " +
					"LEFT JOIN localized_attraction ON category_attraction.fk_attraction=localized_attraction.fk_attraction " +
					"LEFT JOIN language ON language._id=localized_attraction.fk_language " +
					"WHERE category_attraction.fk_category="+idCategory+" AND category.att_count=1 AND language.designator=?";
    		resultSet = sqliteDb.rawQuery(query, new String[]{String.valueOf(lang)});
    		resultSet.moveToFirst();

			// Exactly one row is required; several translations matching the designator also give
			// null.
			if(resultSet.getCount() == 1) {
				
				att = new AttractionItem();
				att.setId(resultSet.getInt(0));
				att.setTitulo(resultSet.getString(1));
				resultSet.moveToNext();
			}
			resultSet.close();
			sqliteDb.close();
		}
			
		return att;
	}
	
	/**
     * Comprobar si existe el id en la base de datos de un localizedAttraction
     * @param idAtt, idLang
     * @return boolean
     */
    public boolean existLocalizedAttraction(int idAtt, int idLang){
		boolean existLocAtt = false;
    	if(getReadable()){
    		// True when the attraction has a translation for the language id; both ids are
    		// compared through integer affinity.
    		query = "SELECT  1  FROM localized_attraction WHERE localized_attraction.fk_attraction= '" + idAtt + "' AND localized_attraction.fk_language= '" + idLang + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existLocAtt = true;
    		}
    		query = null;
    		resultSet.close();
    	}
    	return existLocAtt;	
    }
    
    /**
     * Comprobar si existe el id en la base de datos de un localizedCategory
     * @param idCat, idLang
     * @return boolean
     */
    public boolean existLocalizedCategory(int idCat, int idLang){
		boolean existLocCat = false;
    	if(getReadable()){
    		// True when the category has a translation for the language id.
    		query = "SELECT  1  FROM localized_category WHERE localized_category.fk_category= '" + idCat + "' AND localized_category.fk_language= '" + idLang + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existLocCat = true;
    		}
    		query = null;
    		resultSet.close();
    	}
		return existLocCat;	
    }
    
    /**
     * Comprobar si existe el id en la base de datos de un localizedAbout
     * @param idAbout, idLang
     * @return boolean
     */
    public boolean existLocalizedAbout(int idAbout, int idLang){
		boolean existLocCat = false;
    	if(getReadable()){
    		// True when the about entry has a translation for the language id.
    		query = "SELECT  1  FROM localized_about WHERE localized_about.fk_about= '" + idAbout + "' AND localized_about.fk_language= '" + idLang + "'";
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existLocCat = true;
    		}
    		query = null;
    		resultSet.close();
    	}
		return existLocCat;	
    }
    
    /**
     * Comprobar si existe el id de la atraccion relacionada con el id de la categoria
     * @param idCategory, idAttraction
     * @return boolean
     */
    public boolean existCategoryAttraction(int idCategory, int idAttraction){
		boolean existAttraction = false;
    	if(getReadable()){    		
    		// True when category_attraction links this attraction to this category.
    		query = "SELECT  1 FROM category_attraction WHERE category_attraction.fk_attraction=" + idAttraction + " AND category_attraction.fk_category=" + idCategory;
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		if (resultSet.getCount() > 0){
    			existAttraction = true;
    		}
    		query = null;
    		resultSet.close();
    	}
		return existAttraction;	
    }
    
    /**
     * Comprobar la cantidad de categorias relacionadas con una atraccion determinada
     * @param idCat, idAtt
     * @return int
     * 		devuelve 0 si existe mas de una categoria relacionada con la atraccion seleccionada
     * 		devuelve 1 si existe una categoria relacionada con la atraccion seleccionada y es la pasada por parámetro
     * 		devuelve -1 en el resto de los casos
     */
    public int getCategoryAttractionCount(int idCat, int idAtt){
    	if(getReadable()){
    		// Counts links through category_attraction. Example: attraction 9 linked to categories
    		// 2 and 4 gives 0; linked only to 2, asking with idCat 2 gives 1 and with idCat 4
    		// gives -1; no link at all gives -1.
    		query = "SELECT category._id FROM attraction, category_attraction, category WHERE attraction._id=category_attraction.fk_attraction AND category_attraction.fk_category=category._id AND attraction._id=" + idAtt;
    		resultSet = sqliteDb.rawQuery(query, null);
    		resultSet.moveToFirst();
    		int result = -1;
    		if (resultSet.getCount() > 1){
    			result = 0;
    		}else{
    			if (resultSet.getCount() == 1){
    				if(resultSet.getInt(0) == idCat){
    					result = 1;
    				}
    			}
    		}
    		query = null;
    		resultSet.close();
    		return result;
    	}
    	return -1;	
    }

}
