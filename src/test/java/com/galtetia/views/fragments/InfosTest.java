/*
 * Robolectric tests that open the infos screen from the sliding menu and check what it shows
 * against the guide database, queried directly. Offline, the plain list and its text detail are
 * compared with the localized_about rows. Online, a guide server is started and the about
 * timestamp is set back so the list refreshes from it, and its rows open a WebDetailFragment whose
 * loaded URL is checked. The last test serves a page from a loopback HttpServer and passes its
 * link to the WebView's client, because the shadowed WebView never fetches anything.
 */
package com.galtetia.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.galtetia.TestGuide;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The menu's "infos" job in SlidingMenuFragmentActivity, and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class InfosTest extends TestGuide {

	/**
	 * Shared prefix of the title queries: titles of the about rows in the language bound to its
	 * one placeholder. It ends with a space after the WHERE clause so callers can append "AND ..."
	 * filters or an ORDER BY directly.
	 */
	private static final String TITLES = "SELECT la.title FROM about a JOIN localized_about la ON la.fk_about=a._id "
			+ "JOIN language l ON l._id=la.fk_language WHERE l.designator=? ";

	private Context ctx;
	private Preferences prefs;
	private String lang;
	/**
	 * Set only by the loopback page test and null in the others, which is why tearDown checks it
	 * before stopping.
	 */
	private HttpServer web;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// offlineGuide prepares the guide and returns the language designator that every TITLES
		// query binds.
		lang = offlineGuide();
		prefs = Preferences.getInstance(ctx);
	}

	@After
	public void tearDown() throws Exception {
		// stop(0) closes the server without waiting for open exchanges to finish.
		if (web != null) web.stop(0);
	}

	@Test
	public void offlineTheListShowsTheGuideInfosAndARowWithoutUrlShowsItsText() {
		SlidingMenuFragmentActivity a = openMenuItem("infos");
		InfoFragment infos = content(a, InfoFragment.class);
		ListView lv = (ListView) infos.getView().findViewById(R.id.listview_info);
		// Ordered by rank, then title, which is the order the list must show.
		List<String> titles = column(TITLES + "ORDER BY a.rank, la.title", lang);
		// An empty result would let the equality below pass trivially.
		assertFalse(titles.isEmpty());
		assertEquals(titles, texts(lv.getAdapter(), lv, android.R.id.text1));

		// First about row without a URL in this language; such a row is expected to open its text
		// locally.
		String title = column(TITLES + "AND la.url IS NULL", lang).get(0);
		// In the offline list, click positions match the query's indices directly, with no row
		// before them.
		lv.performItemClick(null, titles.indexOf(title), 0);
		InfoDetailFragment detail = content(a, InfoDetailFragment.class);
		WebView page = (WebView) detail.getView().findViewById(R.id.webView);
		String text = column("SELECT text FROM localized_about WHERE title=?", title).get(0);
		// The offline detail renders the stored text through loadDataWithBaseURL, so the HTML it
		// loaded must contain the row's text column.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text));
	}

	@Test
	public void offlineARowWithAUrlOpensNothing() {
		SlidingMenuFragmentActivity a = openMenuItem("infos");
		ListView lv = (ListView) content(a, InfoFragment.class).getView().findViewById(R.id.listview_info);
		String title = column(TITLES + "AND la.url IS NOT NULL", lang).get(0);
		// A row that has a URL needs the network, so offline the click is expected to show the
		// offline_desc toast and open no detail.
		lv.performItemClick(null, texts(lv.getAdapter(), lv, android.R.id.text1).indexOf(title), 0);
		content(a, InfoFragment.class);
		assertEquals(ctx.getString(R.string.offline_desc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlineAStaleListComesFromTheServerAndARowOpensItsPage() throws Exception {
		// The server's copy renames the titles of rows that have a URL, so finding the new title
		// on screen shows the list was fetched rather than read from the local rows.
		guideServer("UPDATE localized_about SET title='Renamed on the server' WHERE url IS NOT NULL");
		// Setting lastUpdatedAbout to 1 marks the local list as stale, so the online fragment
		// requests it from the server when it opens.
		aGuideDatabase.getInstance(ctx).updateLastUpdatedPTRFromTable("guide", "lastUpdatedAbout", 1L);
		prefs.setPreferences(Preferences.MODE_ONLINE);
		SlidingMenuFragmentActivity a = openMenuItem("infos");
		final PullToRefreshInfoFragment infos = content(a, PullToRefreshInfoFragment.class);
		// The fetch completes asynchronously, so the test polls until the renamed title is among
		// the adapter's rows.
		waitFor(new Callable<Boolean>() { public Boolean call() {
			return texts(infos.getListAdapter(), infos.getListView(), android.R.id.text1).contains("Renamed on the server"); } });
		// The refresh also stored the renamed row in the local database exactly once.
		assertEquals(1, column("SELECT title FROM localized_about WHERE title='Renamed on the server'").size());

		int row = texts(infos.getListAdapter(), infos.getListView(), android.R.id.text1).indexOf("Renamed on the server");
		// In the pull-to-refresh list, click positions run one ahead of the adapter's indices, so
		// the click adds one.
		infos.getListView().performItemClick(null, row + 1, 0);
		WebDetailFragment page = content(a, WebDetailFragment.class);
		WebView view = (WebView) page.getView().findViewById(R.id.webview_screen);
		// Online, a row with a URL loads that URL itself rather than local HTML.
		assertEquals(column("SELECT url FROM localized_about WHERE title='Renamed on the server'").get(0),
				shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void aTextInfoIsItsServedPageOnlineAndStaysItsTextOfflineAfterARefresh() throws Exception {
		// With the server data unchanged, a text row opens a page served for it while online;
		// after switching to offline, the same row must still show its stored text.
		guideServer();
		aGuideDatabase.getInstance(ctx).updateLastUpdatedPTRFromTable("guide", "lastUpdatedAbout", 1L);
		prefs.setPreferences(Preferences.MODE_ONLINE);
		final String title = column(TITLES + "AND la.url IS NULL", lang).get(0);
		String text = column("SELECT text FROM localized_about WHERE title=?", title).get(0);
		SlidingMenuFragmentActivity a = openMenuItem("infos");
		final PullToRefreshInfoFragment infos = content(a, PullToRefreshInfoFragment.class);
		// Waits both for the timestamp to move off 1, meaning the refresh wrote its data, and for
		// the title to be listed.
		waitFor(() -> !"1".equals(column("SELECT lastUpdatedAbout FROM guide").get(0))
				&& texts(infos.getListAdapter(), infos.getListView(), android.R.id.text1).contains(title));
		infos.getListView().performItemClick(null, texts(infos.getListAdapter(), infos.getListView(), android.R.id.text1).indexOf(title) + 1, 0);
		WebView view = (WebView) content(a, WebDetailFragment.class).getView().findViewById(R.id.webview_screen);
		String page;
		// Robolectric's WebView fetches nothing, so the test reads the URL itself; the "\\A"
		// delimiter makes the Scanner return the whole body as one token.
		try (Scanner s = new Scanner(new URL(shadowOf(view).getLastLoadedUrl()).openStream(), "UTF-8")) { page = s.useDelimiter("\\A").next(); }
		// The page is used as the failure message, so a mismatch shows what was served.
		assertTrue(page, page.contains(text));

		prefs.setPreferences(Preferences.MODE_OFFLINE);
		// A new activity opened after the switch shows the offline list, built from the rows the
		// refresh stored.
		SlidingMenuFragmentActivity b = openMenuItem("infos");
		ListView lv = (ListView) content(b, InfoFragment.class).getView().findViewById(R.id.listview_info);
		lv.performItemClick(null, texts(lv.getAdapter(), lv, android.R.id.text1).indexOf(title), 0);
		WebView local = (WebView) content(b, InfoDetailFragment.class).getView().findViewById(R.id.webView);
		assertTrue(shadowOf(local).getLastLoadDataWithBaseURL().data.contains(text));
	}

	@Test
	public void aWebPageFromTheLoopbackLoadsAndItsAttractionLinkOpensTheAttraction() throws Exception {
		// Lowest attraction id, embedded in the page's custom-scheme link and expected back as the
		// detail's int extra.
		final String id = column("SELECT MIN(_id) FROM attraction").get(0);
		// Port 0 lets the system pick a free loopback port, which is read back from getAddress
		// below.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/page.html", ex -> {
			byte[] body = ("<html><body><a href='lig://attraction/" + id + "'>See it</a></body></html>").getBytes("UTF-8");
			// The exact body length is announced, so the client reads the response to its end.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		web.start();
		String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/page.html";

		// The activity is given a title and the page URL through these extras.
		Intent open = new Intent(ctx, WebDetailActivity.class).putExtra("titulo", "Page").putExtra("webPage", url);
		WebDetailActivity a = Robolectric.buildActivity(WebDetailActivity.class, open).setup().get();
		WebView view = (WebView) a.findViewById(R.id.webview_screen);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());

		// Robolectric's WebView fetches nothing: read the served page and tap its link as the WebView would.
		String html;
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) { html = s.useDelimiter("\\A").next(); }
		Matcher link = Pattern.compile("href='([^']+)'").matcher(html);
		assertTrue(link.find());
		// A result of true means the app's WebViewClient handled the link itself instead of
		// letting the WebView follow it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(AttractionDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
		// getIntExtra returns 0 when the extra is missing, so an absent id fails this comparison.
		assertEquals(Integer.parseInt(id), detail.getIntExtra("id", 0));
	}
}
