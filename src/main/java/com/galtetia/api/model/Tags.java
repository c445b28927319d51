/*
 * The JSON keys the guide-content parsers read from the guide server's answers. The panorama faces
 * match PanoramaItem's side names, so the database sides and the JSON keys are the same strings.
 */
package com.galtetia.api.model;

/**
 * Holds only string constants and cannot be instantiated, so callers read the keys as static
 * fields.
 */
public final class Tags {

	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_TITLE = "title";
	public static final String TAG_URI = "uri";
	public static final String TAG_URL = "url";
	public static final String TAG_ICON_URL = "iconUrl";
	public static final String TAG_CATEGORIES = "categories";
	/**
	 * The keys must match the server's spelling exactly, since they are read as JSON member names.
	 */
	public static final String TAG_CATEGORIES_ID = "categoriesId";
	public static final String TAG_ADDRESS = "address";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_LATITUDE = "latitude";
	public static final String TAG_LONGITUDE = "longitude";
	public static final String TAG_FEATURED = "featured";
	public static final String TAG_PHONE = "phone";
	public static final String TAG_EMAIL = "email";
	public static final String TAG_VIDEO_URL = "videoUrl";
	public static final String TAG_POSITIVE_VOTES = "positiveVotes";
	public static final String TAG_NEGATIVE_VOTES = "negativeVotes";
	public static final String TAG_IMAGES = "images";
	public static final String TAG_PANORAMA = "panorama";
	/**
	 * The six face keys appear in the same order as AttractionDetailCache's SIDES array, front,
	 * back, left, right, top, bottom, whose strings it stores as panorama_side values.
	 */
	public static final String TAG_PANORAMA_FRONT = "front";
	public static final String TAG_PANORAMA_BACK = "back";
	public static final String TAG_PANORAMA_LEFT = "left";
	public static final String TAG_PANORAMA_RIGHT = "right";
	public static final String TAG_PANORAMA_TOP = "top";
	public static final String TAG_PANORAMA_BOTTOM = "bottom";
	public static final String TAG_RATES = "rates";
	public static final String TAG_ADMISSION = "admission";
	public static final String TAG_SCHEDULES = "schedules";
	/**
	 * The start and end keys, for both dates and hours, describe a schedule's range.
	 */
	public static final String TAG_START_DATE = "startDate";
	public static final String TAG_END_DATE = "endDate";
	public static final String TAG_START_HOUR = "startHour";
	public static final String TAG_END_HOUR = "endHour";
	/**
	 * There is one key for each weekday, Monday through Sunday.
	 */
	public static final String TAG_MONDAY = "monday";
	public static final String TAG_TUESDAY = "tuesday";
	public static final String TAG_WEDNESDAY = "wednesday";
	public static final String TAG_THURSDAY = "thursday";
	public static final String TAG_FRIDAY = "friday";
	public static final String TAG_SATURDAY = "saturday";
	public static final String TAG_SUNDAY = "sunday";
	public static final String TAG_ATTRACTIONS = "attractions";
	public static final String TAG_DISTANCE = "distance";
	public static final String TAG_COUNT = "count";
	/**
	 * Both are category-list keys; CategoryCache sets the guide's browse_all_attractions flag from
	 * the browse-all count being above zero.
	 */
	public static final String TAG_BROWSE_ALL_ATTRACTIONS = "browseAllAttractions";
	public static final String TAG_CATEGORY_ATTRACTIONS = "categoryAttractions";
	public static final String TAG_MENU = "menu";
	public static final String TAG_INFOS = "infos";
	public static final String TAG_PROFILES = "profiles";
	public static final String TAG_FACEBOOK_NAME = "facebookName";
	public static final String TAG_TWITTER_NAME = "twitterName";
	public static final String TAG_PHOTO_URL = "photoUrl";
	public static final String TAG_GAME_CENTER_ID = "gameCenterId";
	public static final String TAG_BIRTH_DATE = "birthDate";
	public static final String TAG_GENDER = "gender";
	public static final String TAG_LOCATION = "location";
	public static final String TAG_LAST_SEEN = "lastSeen";
	public static final String TAG_MEMBER_FOR = "memberFor";
	public static final String TAG_UNREAD_MENTIONS = "unreadMentions";
	public static final String TAG_MODERATOR = "moderator";
	public static final String TAG_SUBSCRIBED = "subscribed";
	/**
	 * formatted_address is the only key here written with an underscore; the rest are camelCase,
	 * so it must keep that spelling to match its source.
	 */
	public static final String TAG_RESULTS = "results";
	public static final String TAG_FORMATTED_ADDRESS = "formatted_address";

	/**
	 * The private constructor stops any instance from being made.
	 */
	private Tags() {
	}
}
