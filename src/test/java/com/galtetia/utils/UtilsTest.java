package com.galtetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtetia.api.model.SchedulesJSON;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Utils rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void openingHoursAreShownWithoutSeconds() {
		// Only the seconds of a start given as hh:mm:ss are dropped; an end already in hh:mm is
		// kept as it is.
		assertEquals("09:30 / 20:00", new SchedulesJSON(0, "en").getTime("09:30:00", "20:00"));
		// Day 2 in French gives the two-letter Me.
		assertEquals("Me", new SchedulesJSON(0, "fr").getDiaIdioma(2));
		assertEquals("Tous les jours", new SchedulesJSON(0, "fr").getAllDaysIdioma());
	}

	@Test
	public void appLinksOpenAttractionsAndProfiles() {
		assertTrue(Utils.isLIGProtocolLink("lig://attraction/4"));
		assertFalse(Utils.isLIGProtocolLink("http://www.example.org/"));
		// An attraction link yields its trailing number, while a link of another kind gives -1.
		assertEquals(4, Utils.getAttractionFromLIGProtocol("lig://attraction/4"));
		assertEquals(-1, Utils.getAttractionFromLIGProtocol("lig://profile/7"));
		assertEquals(7, Utils.getProfileFromLIGProtocol("lig://profile/7"));
	}

	@Test
	public void serverRepliesTellAnExpiredFacebookSession() {
		// A reply without an error object gives -1, and one with an error code gives that code. An
		// error without a code, or no reply at all, gives 0.
		assertEquals(-1, Utils.checkIsFacebookSessionValid("{\"id\":3}"));
		assertEquals(10000, Utils.checkIsFacebookSessionValid("{\"error\":{\"code\":10000,\"message\":\"expired\"}}"));
		assertEquals(0, Utils.checkIsFacebookSessionValid("{\"error\":{\"message\":\"Log in to vote\"}}"));
		assertEquals(0, Utils.checkIsFacebookSessionValid(null));
	}

	@Test
	public void aCommentVoteBodyIsJson() throws Exception {
		// The string "null" for the flag comes out as a JSON null. With these two booleans only
		// the Twitter tokens go into appUser, as the asserts below check.
		JSONObject body = new JSONObject(Utils.createJSONUserComment(RuntimeEnvironment.getApplication(), null,
				"tok", "sec", "12", "-1", "null", false, true));
		// The comment id goes in as the string "12" and comes back as a number inside a comment
		// object.
		assertEquals(12, body.getJSONObject("comment").getInt("id"));
		assertEquals(-1, body.getInt("vote"));
		assertTrue(body.isNull("flag"));
		assertFalse(body.getJSONObject("appUser").has("facebookAccessToken"));
		assertEquals("tok", body.getJSONObject("appUser").getString("twitterOAuthToken"));
	}

	@Test
	public void widerSearchesZoomTheMapOut() {
		assertTrue(Utils.setZoomFromDistance(1f) > Utils.setZoomFromDistance(10f));
		// A distance of 10000 gives zoom 1.
		assertEquals(1, Utils.setZoomFromDistance(10000f));
	}
}
