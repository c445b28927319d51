package com.galtetia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.views.MediaDownloaderSettings;
import com.galtetia.views.fragments.social.UserProfileActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.UUID;

/**
 * Helpers shared by the screens: intents, the app's own link protocol, the JSON bodies and error
 * codes of the guide server, map maths and small formatters.
 */
public final class Utils {

	/** In-app links: lig://attraction/&lt;id&gt; and lig://profile/&lt;id&gt;. */
	private static final String LIG_PROTOCOL = "lig://";
	private static final String LIG_ATTRACTION = "attraction/";
	private static final String LIG_PROFILE = "profile/";
	/** Error code of a reply telling that the Facebook session expired. */
	private static final int FACEBOOK_SESSION_EXPIRED = 10000;

	private Utils() {
	}

	public static Intent createIntent(Context context, Class<?> cls) {
		return new Intent(context, cls);
	}

	/**
	 * Opens the profile screen of a user, or the user's own profile.
	 */
	public static void loadProfile(Activity activity, int idProfile, boolean myProfile) {
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(activity, UserProfileActivity.class);
		intent.putExtra("idProfile", idProfile);
		intent.putExtra("myProfile", myProfile);
		activity.startActivity(intent);
	}

	public static boolean isLIGProtocolLink(String url) {
		return url != null && url.toLowerCase().startsWith(LIG_PROTOCOL);
	}

	/**
	 * @return the attraction id of a lig://attraction/&lt;id&gt; link, else -1
	 */
	public static int getAttractionFromLIGProtocol(String url) {
		return getIdFromLIGProtocol(url, LIG_ATTRACTION);
	}

	/**
	 * @return the profile id of a lig://profile/&lt;id&gt; link, else -1
	 */
	public static int getProfileFromLIGProtocol(String url) {
		return getIdFromLIGProtocol(url, LIG_PROFILE);
	}

	private static int getIdFromLIGProtocol(String url, String kind) {
		if (!isLIGProtocolLink(url)) {
			return -1;
		}
		String rest = url.substring(LIG_PROTOCOL.length());
		if (!rest.toLowerCase().startsWith(kind)) {
			return -1;
		}
		String id = rest.substring(kind.length()).replaceAll("[/?#].*$", "");
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Reads a server reply: -1 when it holds no error, 10000 when the Facebook session expired,
	 * the error's code otherwise (0 for an error without a code or a reply that isn't JSON).
	 */
	public static int checkIsFacebookSessionValid(String jsonResponse) {
		if (jsonResponse == null) {
			return 0;
		}
		try {
			JSONObject response = new JSONObject(jsonResponse);
			if (response.isNull("error")) {
				return -1;
			}
			JSONObject error = response.optJSONObject("error");
			int code = (error != null) ? error.optInt("code", 0) : 0;
			return (code == -1) ? 0 : code;
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * Body of a like (vote "1"), dislike ("-1"), vote taken back ("0") or flag (flag "true") on a
	 * comment; "null" leaves the value out.
	 */
	public static String createJSONUserComment(Context context, String fbAccessToken, String twToken,
			String twSecret, String idComment, String vote, String flag, boolean shareFacebook,
			boolean shareTwitter) {
		try {
			JSONObject appUser = new JSONObject();
			if (fbAccessToken != null) {
				appUser.put("facebookAccessToken", fbAccessToken);
				appUser.put("facebookShare", shareFacebook);
			}
			if (twToken != null && twSecret != null) {
				appUser.put("twitterOAuthToken", twToken);
				appUser.put("twitterOAuthTokenSecret", twSecret);
				appUser.put("twitterShare", shareTwitter);
			}
			appUser.put("udid", getUniqueCode());
			appUser.put("device", "android");
			appUser.put("appVersion", getVersionCode(context));
			JSONObject body = new JSONObject();
			body.put("appUser", appUser);
			body.put("comment", new JSONObject().put("id", jsonValue(idComment)));
			body.put("vote", jsonValue(vote));
			body.put("flag", jsonValue(flag));
			return body.toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	/** "null" or null as JSON null, numbers and booleans as such, other text as a string. */
	private static Object jsonValue(String value) {
		if (value == null || value.equals("null")) {
			return JSONObject.NULL;
		}
		if (value.equals("true") || value.equals("false")) {
			return Boolean.valueOf(value);
		}
		return value.matches("-?[0-9]+") ? (Object) Integer.valueOf(value) : value;
	}

	/**
	 * A device id that stays the same across runs, made from the device's build fields.
	 */
	public static String getUniqueCode() {
		String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL
				+ Build.PRODUCT;
		return UUID.nameUUIDFromBytes(device.getBytes()).toString();
	}

	public static String getVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			return "0";
		}
	}

	/**
	 * The centre {lat, lon} of the box that holds all the points; {0, 0} when there are none.
	 */
	public static double[] calculateCenterMap(double[] lats, double[] lons) {
		if (lats == null || lons == null || lats.length == 0 || lons.length == 0) {
			return new double[] { 0, 0 };
		}
		double minLat = lats[0], maxLat = lats[0], minLon = lons[0], maxLon = lons[0];
		for (int i = 1; i < Math.min(lats.length, lons.length); i++) {
			minLat = Math.min(minLat, lats[i]);
			maxLat = Math.max(maxLat, lats[i]);
			minLon = Math.min(minLon, lons[i]);
			maxLon = Math.max(maxLon, lons[i]);
		}
		return new double[] { (minLat + maxLat) / 2, (minLon + maxLon) / 2 };
	}

	/**
	 * The map zoom level (1..18) at which a circle of the given radius in km fits the screen: each
	 * level halves the ground a screen shows, about the earth's circumference at level 0.
	 */
	public static int setZoomFromDistance(float km) {
		if (km <= 0) {
			return 18;
		}
		int zoom = (int) Math.floor(Math.log(40075d / (2 * km)) / Math.log(2));
		return Math.max(1, Math.min(18, zoom));
	}

	public static int dipsToPixels(Context context, int dips) {
		return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * An item count with the locale's grouping (1,234).
	 */
	public static String formatearContador(int count) {
		return NumberFormat.getIntegerInstance().format(count);
	}

	/**
	 * "HH:mm:ss" to "HH:mm"; a time without seconds is kept, null gives "".
	 */
	public static String setTimeToShortTime(String time) {
		if (time == null) {
			return "";
		}
		String[] parts = time.trim().split(":");
		return (parts.length >= 2) ? parts[0] + ":" + parts[1] : time.trim();
	}

	/**
	 * The lower-case extension of a file name or url ("jpg"), "" when it has none.
	 */
	public static String getExtension(String nameOrUrl) {
		if (nameOrUrl == null) {
			return "";
		}
		String name = nameOrUrl.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return (dot >= 0) ? name.substring(dot + 1).toLowerCase() : "";
	}

	/**
	 * A new local file name for an image: the current time in ms plus the url's extension.
	 */
	public static String getCurrentTimeMilisFromImg(String url) {
		String ext = getExtension(url);
		return System.currentTimeMillis() + (ext.length() > 0 ? "." + ext : "");
	}

	public static Bitmap getFacebookUserProfileImage(String url) {
		return AssetsUtils.downloadImage(url);
	}

	public static Bitmap getTwitterUserProfileImage(String url) {
		return AssetsUtils.downloadImage(url);
	}

	/**
	 * Offers to download the guide's media now, or to stop asking.
	 */
	public static void alertDownloadImages(final Activity activity, final Preferences prefs) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.settings_media_download)
				.setMessage(R.string.media_download_images)
				.setPositiveButton(R.string.settings_media_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, MediaDownloaderSettings.class));
					}
				})
				.setNeutralButton(R.string.media_download_hide, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.setHideDownloadContent(true);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
