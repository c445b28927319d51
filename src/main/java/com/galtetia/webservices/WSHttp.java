/*
 * Each public method builds a path relative to the server, plus key/value query pairs, and hands
 * them to get or post. Those build the absolute address with url, and send performs one HTTP
 * exchange and returns the body. The only shared state is the static baseUrl, which every request
 * reads except getFeaturedJSON and absolute conversation pages, so setBaseUrl has to run before
 * them. Token pairs are put first by tokens, and url drops any pair whose value is null, so
 * anonymous calls send no token keys at all.
 */
package com.galtetia.webservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the guide server. Every method returns the body of the reply as text (the callers
 * parse it); reads are GETs, writes POST the JSON the callers build. The server's address is the
 * guide database's base URL, set at start with {@link #setBaseUrl(String)}. When the server can't
 * be reached (or no base URL is set) an IOException is thrown, which every caller catches and
 * answers with its own default ("{}", "[]", "" or null). A reply with an error status still
 * returns its body, e.g. {"error":{"message":"..."}}, which the callers check.
 */
public class WSHttp {

	/**
	 * Milliseconds: 15 s to open the connection, and 30 s for each read while the reply is
	 * streamed.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Static and shared by every caller. It is null until setBaseUrl runs, and while it is null or
	 * empty, url throws IOException for every request built on it.
	 */
	private static String baseUrl;

	/** The guide server's base URL (aGuideDatabase.getBaseUrl()), e.g. http://127.0.0.1:8089/ */
	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	// ---- guide content ----

	public static String getCategoriesJSON(String idGuide, String lang, boolean full) throws IOException {
		return get(baseUrl, guide(idGuide, lang) + "categories", "full", String.valueOf(full));
	}

	public static String getAttractionsCategoriesJSON(String idGuide, String lang, int idCategory) throws IOException {
		return get(baseUrl, guide(idGuide, lang) + "categories/" + idCategory + "/attractions");
	}

	public static String getAllAttractionsJSON(String idGuide, String lang) throws IOException {
		return get(baseUrl, guide(idGuide, lang) + "attractions");
	}

	public static String getFeaturedAttractionsJSON(String idGuide, String lang) throws IOException {
		return get(baseUrl, guide(idGuide, lang) + "attractions/featured");
	}

	/** The games feed, read from the base URL the caller passes (the guide database's). */
	public static String getFeaturedJSON(String gamesBaseUrl) throws IOException {
		// Uses only the base passed in, so it does not depend on setBaseUrl; a null or empty base
		// still throws IOException from url.
		return get(gamesBaseUrl, "featured");
	}

	public static String getAttractionDetailJSON(String idGuide, String lang, int idAttraction) throws IOException {
		return get(baseUrl, guide(idGuide, lang) + "attractions/" + idAttraction);
	}

	public static String getFavoritesAttractionsDetailJSON(String idGuide, String lang, int idAttraction) throws IOException {
		// Sends exactly the same request as getAttractionDetailJSON; the server has no separate
		// path for favorites.
		return getAttractionDetailJSON(idGuide, lang, idAttraction);
	}

	public static String getNearByAttractionsDetailJSON(String idGuide, String lang, String latLon, String distanceKm,
			String categoryIds) throws IOException {
		// Null values are left out, so with categoryIds null the query ends after distance; the
		// comma inside latLon is encoded as %2C.
		return get(baseUrl, guide(idGuide, lang) + "attractions/nearby", "latlon", latLon, "distance", distanceKm,
				"categories", categoryIds);
	}

	public static String getInfosJSON(String idGuide, String lang) throws IOException {
		return get(baseUrl, guide(idGuide, lang) + "infos");
	}

	public static String searchItemsJSON(String idGuide, String search, int page, int max) throws IOException {
		// Unlike the guide() paths, this one has no language segment.
		return get(baseUrl, "guides/" + enc(idGuide) + "/attractions/search", "q", search, "page", String.valueOf(page),
				"max", String.valueOf(max));
	}

	public static String getNotifications(int localGuideId) throws IOException {
		return get(baseUrl, "guides/" + localGuideId + "/notifications");
	}

	// ---- comments and votes ----

	public static String getInfoAttraction(int idAttraction) throws IOException {
		// All three tokens are null here, so url drops them and the query string is empty.
		return getInfoAttraction(idAttraction, null, null, null);
	}

	public static String getInfoAttraction(int idAttraction, String fbToken, String twToken, String twSecret)
			throws IOException {
		return get(baseUrl, "attractions/" + idAttraction + "/votes", tokens(fbToken, twToken, twSecret));
	}

	public static String getComments(String idGuide, String lang, int idAttraction, String max, String page,
			String fbToken, String twToken, String twSecret) throws IOException {
		return get(baseUrl, guide(idGuide, lang) + "attractions/" + idAttraction + "/comments",
				tokens(fbToken, twToken, twSecret, "max", max, "page", page));
	}

	public static String getCommentsTop(String idGuide, String lang, String max, String page, String fbToken,
			String twToken, String twSecret) throws IOException {
		return get(baseUrl, guide(idGuide, lang) + "comments/top", tokens(fbToken, twToken, twSecret, "max", max, "page", page));
	}

	public static String getCommentsConversation(String idGuide, String lang, int idAttraction, String fbToken,
			String twToken, String twSecret, int idComment) throws IOException {
		return get(baseUrl, guide(idGuide, lang) + "attractions/" + idAttraction + "/comments/" + idComment
				+ "/conversation", tokens(fbToken, twToken, twSecret));
	}

	/** The older page of a conversation: the "prev" value of the last reply, a path on the server. */
	public static String getCommentsConversation(String prev) throws IOException {
		// An absolute "prev" is requested as given. Anything else is taken as a path under
		// baseUrl, and a null prev ends in url's IOException.
		if (prev != null && prev.startsWith("http"))
			return send("GET", prev, null);
		return get(baseUrl, prev);
	}

	public static String sendComments(String commentJSON) throws IOException {
		return post("comments", commentJSON);
	}

	public static String replyComments(String commentJSON, int idComment) throws IOException {
		return post("comments/" + idComment + "/replies", commentJSON);
	}

	public static String sendVote(String voteJSON) throws IOException {
		return post("votes", voteJSON);
	}

	public static String sendUserCommentVote(String json) throws IOException {
		return post("comments/votes", json);
	}

	// ---- user profiles ----

	public static String createUserProfile(String profileJSON, String idGuide) throws IOException {
		return post("guides/" + enc(idGuide) + "/profiles", profileJSON);
	}

	public static String updateUserProfile(String profileJSON, String fbToken, String twToken, String twSecret,
			int idProfile, String idGuide) throws IOException {
		// Sent directly rather than through post, because post takes no query parameters: the
		// tokens travel in the query while the body carries the profile JSON.
		return send("POST", url(baseUrl, "guides/" + enc(idGuide) + "/profiles/" + idProfile,
				tokens(fbToken, twToken, twSecret)), profileJSON);
	}

	public static String getProfileDetailJSON(int idProfile, String idGuide) throws IOException {
		return get(baseUrl, "guides/" + enc(idGuide) + "/profiles/" + idProfile);
	}

	public static String getProfileDetailWithSubscriptionsJSON(int idProfile, String idGuide, String myAppUserId)
			throws IOException {
		// subscriber is sent empty without a user, so that the server tells this call from getProfileDetailJSON
		return get(baseUrl, "guides/" + enc(idGuide) + "/profiles/" + idProfile, "subscriber",
				myAppUserId != null ? myAppUserId : "");
	}

	public static String sendUserSubscription(String json) throws IOException {
		return post("subscriptions", json);
	}

	public static String getProfileWallJSON(String fbToken, String twToken, String twSecret, int idProfile, int page,
			int max, String lang, String idGuide) throws IOException {
		return profileList("wall", fbToken, twToken, twSecret, idProfile, page, max, lang, idGuide);
	}

	public static String getProfileMentionsJSON(String fbToken, String twToken, String twSecret, int idProfile,
			int page, int max, String lang, String idGuide) throws IOException {
		return profileList("mentions", fbToken, twToken, twSecret, idProfile, page, max, lang, idGuide);
	}

	public static String getProfileActivityJSON(int idProfile, int page, int max, String lang, String idGuide)
			throws IOException {
		// Null tokens mean only page and max reach the query.
		return profileList("activity", null, null, null, idProfile, page, max, lang, idGuide);
	}

	public static String searchUserProfileJSON(String idGuide, String search, int page, int max) throws IOException {
		return get(baseUrl, "guides/" + enc(idGuide) + "/profiles/search", "q", search, "page", String.valueOf(page),
				"max", String.valueOf(max));
	}

	public static String getTopCommentersProfileJSON(String idGuide, int page, int max) throws IOException {
		return get(baseUrl, "guides/" + enc(idGuide) + "/profiles/top", "page", String.valueOf(page), "max",
				String.valueOf(max));
	}

	/** Reverse geocoding of a position, answered in the Google geocoder's form. */
	public static String getPositionMaps(double latitude, double longitude) throws IOException {
		// The double values are joined with Java's default formatting, e.g. 40.4 and -3.7 give
		// latlng=40.4%2C-3.7; the request goes to baseUrl like every other call.
		return get(baseUrl, "maps/api/geocode/json", "latlng", latitude + "," + longitude, "sensor", "true");
	}

	// ---- HTTP ----

	private static String profileList(String kind, String fbToken, String twToken, String twSecret, int idProfile,
			int page, int max, String lang, String idGuide) throws IOException {
		// With null tokens, kind "wall", profile 7, page 2, max 20, language "en" and guide "g1",
		// this gives guides/g1/en/profiles/7/wall?page=2&max=20.
		return get(baseUrl, guide(idGuide, lang) + "profiles/" + idProfile + "/" + kind,
				tokens(fbToken, twToken, twSecret, "page", String.valueOf(page), "max", String.valueOf(max)));
	}

	private static String guide(String idGuide, String lang) throws UnsupportedEncodingException {
		// Ends in a slash so callers append their segment directly; a null id or language becomes
		// the text "null" through enc.
		return "guides/" + enc(idGuide) + "/" + enc(lang) + "/";
	}

	private static String[] tokens(String fbToken, String twToken, String twSecret, String... more) {
		// Six fixed slots for the three token pairs, with keys at even indexes and values at odd
		// ones; the extra pairs follow in the same layout, so url can walk the array two by two.
		String[] p = new String[6 + more.length];
		p[0] = "fbToken"; p[1] = fbToken; p[2] = "twToken"; p[3] = twToken; p[4] = "twSecret"; p[5] = twSecret;
		System.arraycopy(more, 0, p, 6, more.length);
		return p;
	}

	private static String enc(String s) throws UnsupportedEncodingException {
		// String.valueOf turns null into "null" instead of throwing; URLEncoder turns spaces into
		// '+'.
		return URLEncoder.encode(String.valueOf(s), "UTF-8");
	}

	private static String url(String base, String path, String... params) throws IOException {
		// Thrown as IOException so the callers' existing catch answers a missing configuration
		// with the same default as a network failure.
		if (base == null || base.length() == 0 || path == null)
			throw new IOException("No guide server base URL or path");
		StringBuilder sb = new StringBuilder(base);
		if (!base.endsWith("/"))
			sb.append('/');
		sb.append(path);
		// If the path already carries a query, e.g. a conversation "prev" path, the new pairs are
		// joined with '&' instead of opening a second '?'.
		char sep = path.indexOf('?') < 0 ? '?' : '&';
		// A trailing key with no value is ignored. The separator only changes after a pair is
		// written, so skipped null pairs never leave a stray '&'.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				// Only values are encoded; keys are appended as written, since every caller passes
				// fixed ASCII names.
				sb.append(sep).append(params[i]).append('=').append(enc(params[i + 1]));
				sep = '&';
			}
		}
		return sb.toString();
	}

	private static String get(String base, String path, String... params) throws IOException {
		return send("GET", url(base, path, params), null);
	}

	private static String post(String path, String json) throws IOException {
		return send("POST", url(baseUrl, path), json);
	}

	private static String send(String method, String address, String body) throws IOException {
		// A malformed address throws MalformedURLException, which is an IOException and so reaches
		// the callers' catch like any network error.
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		try {
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
			con.setRequestMethod(method);
			con.setRequestProperty("Accept", "application/json");
			// Only POSTs carry a body; GETs pass null and never open the output stream.
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(bytes);
				out.close();
			}
			// This call sends the request (and the body written above) and blocks until the status
			// line arrives.
			int code = con.getResponseCode();
			// Statuses of 400 and above are read from the error stream, so the server's error JSON
			// is returned rather than thrown; that stream can be null when the reply has no body,
			// hence the check below.
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			if (in == null)
				throw new IOException("HTTP " + code + " from " + address);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Bytes are collected raw and decoded once at the end, so a UTF-8 character split
			// across two 4096-byte reads is still decoded correctly.
			for (int n; (n = in.read(buf)) != -1;)
				text.write(buf, 0, n);
			in.close();
			return text.toString("UTF-8");
		} finally {
			// Runs on success and on every exception after the connection object exists, releasing
			// it in both cases.
			con.disconnect();
		}
	}
}
