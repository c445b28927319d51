package com.galtetia.database;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.galtetia.base64Encoder.Base64Coder;
import com.galtetia.model.AboutInfo;
import com.galtetia.model.AboutList;
import com.galtetia.prestashop.database.ShoppingDatabase;
import com.galtetia.store.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class aGuideDatabase extends SQLiteOpenHelper {
	
	private static String MULTIUSER_DB_PATH;
	
	private static String DATABASE_FOLDER = "/databases/";
	/**
	 * Replaced by versionCode in setDatabaseVersion before the helper is built.
	 */
	private static int DATABASE_VERSION = 3;
	/**
	 * The same name is used for the asset and for the file in the databases folder.
	 */
	private final static String DATABASE_NAME = "aguide.mp3";

	private static aGuideDatabase instance;
	private static SQLiteDatabase sqliteDb;
	private static Base64Coder b64;
	
	private static boolean installError = false;
	
	private Context context;

	// Auxiliar Database Controllers
	private FavouritesDatabase favouritesDatabase;
	private ShoppingDatabase shoppingDatabase;
	
	// Variables auxiliares para consultas
	private Cursor resultSet;
	private String query;
	
	// Tablas
	public static final String ABOUT_TABLE_NAME = "about";
	public static final String ABOUT_ID = "_id";
	public static final String ABOUT_RANK = "rank";
	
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
	
	public static final String AUDIO_TABLE_NAME = "audio";
	public static final String AUDIO_ID = "_id";
	public static final String AUDIO_EXTERNAL_URL = "external_url";
	public static final String AUDIO_FK_ATTRACTION = "fk_attraction";
	public static final String AUDIO_RANK = "rank";
	public static final String AUDIO_SIZE = "size";
	public static final String AUDIO_URL = "url";
	
	public static final String CATEGORY_ATTRACTION_TABLE_NAME = "category_attraction";
	public static final String CATEGORY_ATTRACTION_ATTRACTION_RANK = "attraction_rank";
	public static final String CATEGORY_ATTRACTION_CATEGORY_RANK = "category_rank";
	public static final String CATEGORY_ATTRACTION_FK_ATTRACTION = "fk_attraction";
	public static final String CATEGORY_ATTRACTION_FK_CATEGORY = "fk_category";
	
	public static final String CATEGORY_TABLE_NAME = "category";
	public static final String CATEGORY_ID = "_id";
	public static final String CATEGORY_ATT_COUNT = "att_count";
	public static final String CATEGORY_ICON_EXTERNAL_URL = "icon_external_url";
	public static final String CATEGORY_ICON_URL = "icon_url";
	public static final String CATEGORY_LAST_UPDATED_CAT_DET = "lastUpdatedCatDet";
	public static final String CATEGORY_RANK = "rank";
	public static final String CATEGORY_VISIBLE = "visible";
	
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
	
	public static final String IMAGE_TABLE_NAME = "image";
	public static final String IMAGE_ID = "_id";
	public static final String IMAGE_EXTERNAL_URL = "external_url";
	public static final String IMAGE_FK_ATTRACTION = "fk_attraction";
	public static final String IMAGE_IS_ICON = "is_icon";
	public static final String IMAGE_RANK = "rank";
	public static final String IMAGE_URL = "url";
	
	private static final String LANGUAGE_TABLE_NAME = "language";
	private static final String LANGUAGE_ID = "_id";
	private static final String LANGUAGE_DESIGNATOR = "designator";
	
	public static final String LOCALIZED_ABOUT_TABLE_NAME = "localized_about";
	public static final String LOCALIZED_ABOUT_FK_ABOUT = "fk_about";
	public static final String LOCALIZED_ABOUT_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_ABOUT_TEXT = "text";
	public static final String LOCALIZED_ABOUT_TITLE = "title";
	public static final String LOCALIZED_ABOUT_URL = "url";
	
	public static final String LOCALIZED_ATTRACTION_TABLE_NAME = "localized_attraction";
	public static final String LOCALIZED_ATTRACTION_DESCRIPTION = "description";
	public static final String LOCALIZED_ATTRACTION_FK_ATTRACTION = "fk_attraction";
	public static final String LOCALIZED_ATTRACTION_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_ATTRACTION_NAME = "name";
	
	public static final String LOCALIZED_AUDIO_TABLE_NAME = "localized_audio";
	public static final String LOCALIZED_AUDIO_ID = "_id";
	public static final String LOCALIZED_AUDIO_DESCRIPTION = "description";
	public static final String LOCALIZED_AUDIO_EXTERNAL_URL = "external_url";
	public static final String LOCALIZED_AUDIO_FK_AUDIO = "fk_audio";
	public static final String LOCALIZED_AUDIO_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_AUDIO_NAME = "name";
	public static final String LOCALIZED_AUDIO_SIZE = "size";
	public static final String LOCALIZED_AUDIO_URL = "url";
	
	public static final String LOCALIZED_CATEGORY_TABLE_NAME = "localized_category";
	public static final String LOCALIZED_CATEGORY_DESCRIPTION = "description";
	public static final String LOCALIZED_CATEGORY_FK_CATEGORY = "fk_category";
	public static final String LOCALIZED_CATEGORY_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_CATEGORY_NAME = "name";
	
	private static final String LOCALIZED_GUIDE_TABLE_NAME = "localized_guide";
	private static final String LOCALIZED_GUIDE_FK_GUIDE = "fk_guide";
	private static final String LOCALIZED_GUIDE_FK_LANGUAGE = "fk_language";
	private static final String LOCALIZED_GUIDE_NAME = "name";
	
	public static final String LOCALIZED_MENU_ITEM_TABLE_NAME = "localized_menu_item";
	public static final String LOCALIZED_MENU_ITEM_ID = "_id";
	public static final String LOCALIZED_MENU_ITEM_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_MENU_ITEM_FK_MENU_ITEM_ANDROID = "fk_menu_item";
	public static final String LOCALIZED_MENU_ITEM_LABEL = "label";
	
	public static final String LOCALIZED_RATE_TABLE_NAME = "localized_rate";
	public static final String LOCALIZED_RATE_DESCRIPTION = "description";
	public static final String LOCALIZED_RATE_FK_LANGUAGE = "fk_language";
	public static final String LOCALIZED_RATE_FK_RATE = "fk_rate";
	
	private static final String MAP_TABLE_NAME = "map";
	private static final String MAP_ID = "_id";
	private static final String MAP_URL = "url";
	private static final String MAP_FK_ATTRACTION = "fk_attraction";
	private static final String MAP_LEVEL = "nivel";
	
	private static final String MARKER_TABLE_NAME = "marker";
	private static final String MARKER_FK_MAP = "fk_map";
	private static final String MARKER_FK_ATTRACTION = "fk_attraction";
	private static final String MARKER_X_OFFSET = "x_offset";
	private static final String MARKER_Y_OFFSET = "y_offset";
	
	public static final String MENU_ITEM_ICON_TABLE_NAME = "menu_item_icon";
	public static final String MENU_ITEM_ICON_ID = "_id";
	public static final String MENU_ITEM_ICON_FK_MENU_ITEM = "fk_menu_item";
	public static final String MENU_ITEM_ICON_HDPI = "hdpi";
	public static final String MENU_ITEM_ICON_LDPI = "ldpi";
	public static final String MENU_ITEM_ICON_MDPI = "mdpi";
	public static final String MENU_ITEM_ICON_STATE = "state";
	public static final String MENU_ITEM_ICON_XDPI = "xdpi";
	
	public static final String MENU_ITEM_TABLE_NAME = "menu_item";
	public static final String MENU_ITEM_ID = "_id";
	public static final String MENU_ITEM_RANK = "rank";
	public static final String MENU_ITEM_TYPE = "type";
	public static final String MENU_ITEM_VISIBLE = "visible";
	
	private static final String NOTIFICATION_TABLE_NAME = "notification";
	private static final String NOTIFICATION_ID = "_id";
	private static final String NOTIFICATION_TEXT = "text";
	private static final String NOTIFICATION_TITLE = "title";
	private static final String NOTIFICATION_TIME = "time";
	
	public static final String PANORAMA_TABLE_NAME = "panorama";
	public static final String PANORAMA_EXTERNAL_URL = "external_url";
	public static final String PANORAMA_FK_ATTRACTION = "fk_attraction";
	public static final String PANORAMA_SIDE = "panorama_side";
	private static final String PANORAMA_URL = "url";
	
	public static final String RATE_TABLE_NAME = "rate";
	private static final String RATE_ID = "_id";
	public static final String RATE_ADMISSION = "admission";
	public static final String RATE_FK_ATTRACTION = "fk_attraction";
	public static final String RATE_RANK = "rank";
	
	public static final String SCHEDULE_TABLE_NAME = "schedule";
	private static final String SCHEDULE_ID = "_id";
	public static final String SCHEDULE_END_DATE = "end_date";
	public static final String SCHEDULE_FK_ATTRACTION = "fk_attraction";
	public static final String SCHEDULE_START_DATE = "start_date";
	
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
	private static final String GUIDE_BASE_URL_GAMES = "base_url_games";
	
	/**
	 * CONSTRUCTORES
	 */
	private aGuideDatabase(Context context) {
		// DATABASE_VERSION must already hold versionCode here, or the upgrade check uses the
		// default value.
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
	
	public static void setDatabaseVersion(Context context) {
		try {
			// The app's versionCode becomes the schema version, so every release with a higher
			// versionCode makes SQLiteOpenHelper call onUpgrade, which replaces the file with the
			// copy bundled in assets. The flags argument has no effect on versionCode.
			DATABASE_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 128).versionCode;
			// Ends in a slash so a file name can be appended directly. This and DATABASE_VERSION
			// must be set before any path is built or the helper is constructed, because the
			// constructor and getDatabasePath read these static fields.
			MULTIUSER_DB_PATH = context.getApplicationInfo().dataDir + DATABASE_FOLDER;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs in a fixed order: set the version and path, copy the asset if no openable file exists,
	 * then open once. If a copy fails, installError stays true and no instance is built, so
	 * getInstance keeps returning null until the flag is cleared.
	 */
	private static void initialize(Context context) {
		if (instance == null) {
			// Set database version
			setDatabaseVersion(context);

			// Database copy & retrieve
			if (!checkDatabase(context, DATABASE_NAME))
				try {
					copyDataBase(context, DATABASE_NAME);
				} catch (IOException e) {
					installError = true;
				}
			// Check if Sqlite has been retrieved correctly
			if (!installError) {
				instance = new aGuideDatabase(context);
				// Opening for writing here makes SQLiteOpenHelper compare the stored version with
				// versionCode and run onUpgrade and onOpen before any query. The handle is closed
				// right away, so later queries must reopen it.
				sqliteDb = instance.getWritableDatabase();
				sqliteDb.close();
				b64 = new Base64Coder();
			}
		}
	}
	
	public static final aGuideDatabase getInstance(Context context) {
		// Build the database instance once
		initialize(context);
		return instance;
	}

	/**
	 * Clean the aguide common database
	 */
	public void cleanAGuideDatabase() {
		if(favouritesDatabase!=null){
			favouritesDatabase.cleanFavouritesDatabase();
		}
		if (shoppingDatabase != null) {
			shoppingDatabase.cleanShoppingDatabase();
		}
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
		aGuideDatabase.installError = installError;
	}

	/**
	 * Returns the static handle, which may already be closed or be null after cleanAGuideDatabase.
	 */
	public SQLiteDatabase getDatabase() {
		return sqliteDb;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Borramos la anterior bbdd
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		dbFile.delete();
		// Volvemos a copiar la nueva bbdd
		try {
			copyDataBase(context, DATABASE_NAME);
			
			// Reset the sharedPreferences to take effect on the new aguide mp3
			Preferences prefs = Preferences.getInstance(context);
			prefs.setMediaDownloaded(false);
			prefs.setPropertiesLoaded(false);
			prefs.setFirstTimeSliding(true);
			prefs.enableWhatsNews(true);
			// Reset the appUserId
			prefs.setAppUserId(null);
			// Reset the Twitter session
			prefs.resetTwitterAuth();
		} catch (IOException e) {
			// The instance already exists at this point, so a failed recopy shows only through
			// isInstallError.
			installError = true;
		}
	}

	@Override
	public synchronized void close() {
		// Closes only while a singleton exists. Both the static handle and the helper's own handle
		// are closed.
		if (instance != null) {
			sqliteDb.close();
			super.close();
		}
	}

	private void copyDataBase(String databaseName) throws IOException {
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
		// Path to the target db file
		String outFileName = getDatabasePath(aContext, databaseName);
		
		// make sure we have all need directory's created
		File file = new File(MULTIUSER_DB_PATH);
		// FileOutputStream fails if the parent folder is missing, and on a fresh install the
		// databases folder may not exist yet. Existing folders are left as they are.
		file.mkdirs();

		// Open the target db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the input file to the output file
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which stops the loop. Each chunk is at most 1024 bytes
		// and only the bytes read are written.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public boolean checkDatabase(String databaseName) {
		return checkDatabase(context, databaseName);
	}
	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	public static boolean checkDatabase(Context aContext, String databaseName) {

		// Stays null when openDatabase throws. A missing file or one SQLite cannot open therefore
		// returns false, and initialize then overwrites it with the asset.
		SQLiteDatabase checkDB = null;
		try {
			String myPath = getDatabasePath(aContext, databaseName);
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
			checkDB.close();
		} catch (SQLiteException e) {
			// database doesn't exist yet.
		}
		return checkDB != null ? true : false;
	}
	
	private String getDatabasePath(String databaseName) {
		return getDatabasePath(context, databaseName);
	}
	private static String getDatabasePath(Context aContext, String databaseName) {
		return MULTIUSER_DB_PATH + databaseName;
	}

	/**
	 * Closes the handle after each statement.
	 */
	private void insertData(String query) {
		if (getWritetable()) {
			sqliteDb.execSQL(query);
			sqliteDb.close();
		}
	}

	/**
	 * Matches the guide name by language designator, passed as a bound argument. If several rows
	 * match, the last one wins. Returns an empty string when nothing matches or the database
	 * cannot be read.
	 */
	public String getGuideName(String idioma) {
		String name = "";
		if (getReadable()) {
			query = "SELECT " + LOCALIZED_GUIDE_TABLE_NAME + "."
					+ LOCALIZED_GUIDE_NAME + " FROM "
					+ LOCALIZED_GUIDE_TABLE_NAME + ", " + LANGUAGE_TABLE_NAME
					+ " WHERE " + LOCALIZED_GUIDE_TABLE_NAME + "."
					+ LOCALIZED_GUIDE_FK_LANGUAGE + "=" + LANGUAGE_TABLE_NAME
					+ "." + LANGUAGE_ID + " AND " + LANGUAGE_TABLE_NAME + "."
					+ LANGUAGE_DESIGNATOR + "=?";
			resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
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
	
	/**
	 * Returns idiomaMovil when the language table lists exactly that designator. Otherwise it
	 * returns the guide's default_language, taken from the last guide row, or an empty string when
	 * there is none.
	 */
	public String getDefaultLanguage(String idiomaMovil) {
		String language = "";
		String idioma;
		if (getReadable()) {
			query = "SELECT " + GUIDE_TABLE_NAME + "." + GUIDE_DEFAULT_LANGUAGE + " FROM "
					+ GUIDE_TABLE_NAME;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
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
				// The comparison is exact and case-sensitive, so a designator such as "es" does
				// not match "es_ES".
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

	/**
	 * Returns -1 when the guide table is empty or the database cannot be read. With several rows,
	 * the last id read is returned.
	 */
	public int getGuideID() {
		int id = -1;
		if (getReadable()) {
			query = "SELECT " + GUIDE_TABLE_NAME + "." + GUIDE_ID + " FROM " + GUIDE_TABLE_NAME;
			resultSet = sqliteDb.rawQuery(query, null);
			resultSet.moveToFirst();
			while (!resultSet.isAfterLast()) {
				id = resultSet.getInt(0);
				resultSet.moveToNext();
			}

			query = null;
			resultSet.close();

			return id;
		}
		return id;
	}
	
	/**
	 * Returns null when there is no guide row or the database cannot be read.
	 */
	public String getGuideApiID() {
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

    /**
     * Items are ordered by about rank and then by title. Returns an empty list, not null, when the
     * database cannot be read.
     */
    public AboutList getDatosAboutList(String idioma) {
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
    
    /**
     * Returns null only when the database cannot be read. When no row matches, it returns an
     * AboutInfo with nothing set.
     */
    public AboutInfo getMasInfoAboutList(String idioma, int id) {
    	 if (getReadable()) {
    		 AboutInfo info = new AboutInfo();
             query = "SELECT "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_TEXT+", "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_URL+
             		" FROM "+ABOUT_TABLE_NAME+", "+LOCALIZED_ABOUT_TABLE_NAME+", "+LANGUAGE_TABLE_NAME+
             		" WHERE "+ABOUT_TABLE_NAME+"."+ABOUT_ID+"="+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_FK_ABOUT+
             		" AND "+ABOUT_TABLE_NAME+"."+ABOUT_ID+"="+id+
             		" AND "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_FK_LANGUAGE+"="+LANGUAGE_TABLE_NAME+"."+LANGUAGE_ID+
             		" AND "+LANGUAGE_TABLE_NAME+"."+LANGUAGE_DESIGNATOR+"=?"+
             		" ORDER BY "+ABOUT_TABLE_NAME+"."+ABOUT_RANK+", "+LOCALIZED_ABOUT_TABLE_NAME+"."+LOCALIZED_ABOUT_TEXT;
             resultSet = sqliteDb.rawQuery(query, new String[] { String.valueOf(idioma) });
             resultSet.moveToFirst();
             while (!resultSet.isAfterLast()) {
            	 info.setDescripcion(resultSet.getString(0));
            	 // A null url is stored as an empty string, so callers do not need to check the
            	 // url for null.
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

}
