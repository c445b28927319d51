/*
 * Runs WSHttp end to end against a local GuideServer serving the guide database the build
 * produces. startServer reads that guide's api id and default language, then points WSHttp's
 * static base URL at the server, and every test calls WSHttp and parses the JSON string it
 * returns. The server and database are shared by all tests, so comments, votes and profiles
 * written by one test stay visible to the others. For that reason each test acts as its own user
 * token: fb-ann, fb-bob, fb-cy, tw-dee, or none.
 */
package com.galtetia.webservices;

import static org.junit.Assert.*;

import com.galtetia.TestGuide;

import guideserver.GuideServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

/** WSHttp against the guide server stand-in, serving the guide database the build makes. */
public class WSHttpTest {

	private static GuideServer server;
	private static String guide, lang, base;

	@BeforeClass
	public static void startServer() throws Exception {
		String db = TestGuide.builtGuide().getPath();
		server = new GuideServer(0, db);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet rs = c.createStatement().executeQuery("SELECT api_id, default_language FROM guide")) {
			// Only the first row of the guide table is read, so the guide and language used are
			// those of that row.
			rs.next();
			guide = rs.getString(1);
			lang = rs.getString(2);
		}
		base = "http://127.0.0.1:" + server.getPort() + "/";
		// WSHttp keeps its base URL statically, so every call in every test goes to this server
		// until it is changed again.
		WSHttp.setBaseUrl(base);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// server is still null if startServer failed before creating it.
		if (server != null) server.stop();
	}

	@Test
	public void categoriesListTheirAttractionsAndNearByIsMeasuredFromTheRequest() throws Exception {
		JSONObject cat = new JSONObject(WSHttp.getCategoriesJSON(guide, lang, true)).getJSONArray("categories").getJSONObject(0);
		JSONArray atts = new JSONObject(WSHttp.getAttractionsCategoriesJSON(guide, lang, cat.getInt("id"))).getJSONArray("attractions");
		// A category's categoryAttractions count must match the number of attractions that are
		// listed for it.
		assertEquals(cat.getJSONObject("categoryAttractions").getInt("count"), atts.length());
		JSONObject att = atts.getJSONObject(0);
		// The request point is the attraction's own position, for example "40.41,-3.70", so that
		// attraction must come first within radius "0.1" with a distance of about 0, within 0.01.
		String here = att.getDouble("latitude") + "," + att.getDouble("longitude");
		JSONObject near = new JSONObject(WSHttp.getNearByAttractionsDetailJSON(guide, lang, here, "0.1", cat.getString("id")))
				.getJSONArray("attractions").getJSONObject(0);
		assertEquals(att.getInt("id"), near.getInt("id"));
		assertEquals(0.0, near.getDouble("distance"), 0.01);
	}

	@Test
	public void aCommentSentIsListedAndAReplyJoinsItsConversation() throws Exception {
		int att = firstAttraction();
		JSONObject sent = new JSONObject(WSHttp.sendComments(comment("fb-ann", att, "Worth the queue")));
		// The comment just sent must be the first entry returned for fb-ann.
		String list = WSHttp.getComments(guide, lang, att, "20", "1", "fb-ann", null, null);
		JSONObject first = new JSONObject(list).getJSONArray("comments").getJSONObject(0);
		assertEquals(sent.getInt("id"), first.getInt("id"));
		assertEquals("Worth the queue", first.getString("text"));

		// Replying with the sent comment's id puts both comments in one conversation: the original
		// first, then the reply.
		WSHttp.replyComments(comment("fb-bob", att, "@someone agreed"), sent.getInt("id"));
		JSONArray talk = new JSONObject(WSHttp.getCommentsConversation(guide, lang, att, null, null, null, sent.getInt("id")))
				.getJSONArray("comments");
		assertEquals(2, talk.length());
		assertEquals("@someone agreed", talk.getJSONObject(1).getString("text"));
		assertTrue(talk.getJSONObject(0).getBoolean("inConversation"));
	}

	@Test
	public void aVoteChangesTheCountAndIsTakenBackWithZero() throws Exception {
		int att = firstAttraction();
		// The count is taken before voting, so votes left by other runs or tests do not matter:
		// for example, 3 before, 4 after voting 1, and 3 again after voting 0.
		int before = new JSONObject(WSHttp.getInfoAttraction(att)).getInt("positiveVotes");
		WSHttp.sendVote(vote("fb-cy", att, 1));
		JSONObject mine = new JSONObject(WSHttp.getInfoAttraction(att, "fb-cy", null, null));
		assertEquals(before + 1, mine.getInt("positiveVotes"));
		// The user's own vote comes back as the string "1", not as a number.
		assertEquals("1", mine.getJSONObject("appUserAttractions").getJSONObject("userVote").getString("vote"));
		WSHttp.sendVote(vote("fb-cy", att, 0));
		assertEquals(before, new JSONObject(WSHttp.getInfoAttraction(att)).getInt("positiveVotes"));
	}

	@Test
	public void aProfileCreatedAndUpdatedIsFoundBySearch() throws Exception {
		String login = "{\"twitterOAuthToken\":\"tw-dee\",\"twitterOAuthTokenSecret\":\"s\",\"twitterShare\":false,"
				+ "\"udid\":\"u1\",\"device\":\"android\",\"appVersion\":\"1\"}";
		int id = new JSONObject(WSHttp.createUserProfile(login, guide)).getInt("id");
		WSHttp.updateUserProfile("{\"gameCenterId\":\"explorer42\", \"location\":\"Madrid\"}", null, "tw-dee", "s", id, guide);
		// The search term "EXPLORER" must match gameCenterId "explorer42" regardless of case and
		// as part of the id. Exactly one profile may match, so no other profile in the database
		// may contain that text.
		JSONArray found = new JSONObject(WSHttp.searchUserProfileJSON(guide, "EXPLORER", 1, 20)).getJSONArray("profiles");
		assertEquals(1, found.length());
		assertEquals(id, found.getJSONObject(0).getInt("id"));
		assertEquals("Madrid", found.getJSONObject(0).getString("location"));
	}

	@Test
	public void aServerThatIsDownOrAnAnonymousWriteGiveWhatTheCallersHandle() throws Exception {
		// A comment from a user without a Facebook token gets an error object with a message, not
		// an exception.
		assertTrue(new JSONObject(WSHttp.sendComments(comment(null, firstAttraction(), "hi")))
				.getJSONObject("error").has("message"));
		int closed;
		// A free port is bound and then closed, so nothing listens on it and the connection is
		// refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		WSHttp.setBaseUrl("http://127.0.0.1:" + closed + "/");
		try {
			WSHttp.getCategoriesJSON(guide, lang, true);
			fail("a refused connection must throw, so the callers keep their own default");
		} catch (IOException expected) {
		} finally {
			// The base URL is restored even when the test fails, since JUnit does not fix the
			// order of tests and later ones need the server.
			WSHttp.setBaseUrl(base);
		}
	}

	/**
	 * Every test that needs an attraction uses this same first one, so writes from different tests
	 * pile up on it.
	 */
	private static int firstAttraction() throws Exception {
		return new JSONObject(WSHttp.getAllAttractionsJSON(guide, lang)).getJSONArray("attractions").getJSONObject(0).getInt("id");
	}

	private static JSONObject appUser(String fbToken, int att) throws Exception {
		JSONObject u = new JSONObject().put("udid", "u").put("device", "android").put("appVersion", "1").put("fkAttraction", att);
		// With no token the user carries no facebookAccessToken, which makes it an anonymous
		// writer.
		return fbToken == null ? u : u.put("facebookAccessToken", fbToken).put("facebookShare", false);
	}

	private static String comment(String fbToken, int att, String text) throws Exception {
		return new JSONObject().put("appUser", appUser(fbToken, att)).put("attraction", new JSONObject().put("id", att))
				.put("language", new JSONObject().put("designator", lang)).put("text", text)
				.put("time", "01/01/2024 10:00:00").toString();
	}

	private static String vote(String fbToken, int att, int vote) throws Exception {
		return new JSONObject().put("appUser", appUser(fbToken, att)).put("attraction", new JSONObject().put("id", att))
				.put("vote", vote).toString();
	}
}
