package com.galtetia.prestashop.ui;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galtetia.TestGuide;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.SlidingMenuFragmentActivity;
import com.galtetia.views.fragments.listener.ABSSlidingMenuListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The menu's "cart" job: past orders and their lines, in SlidingMenuFragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class HistoricalCarryTest extends TestGuide {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		aGuideDatabase bd = aGuideDatabase.getInstance(ctx);
		Preferences prefs = Preferences.getInstance(ctx);
		prefs.setIdGuide(bd.getGuideApiID());
		prefs.setDefaultLanguage(bd.getDefaultLanguage("en"));
		prefs.setPreferences(Preferences.MODE_OFFLINE);
	}

	@Test
	public void theCartListsTheOrdersAndARowShowsThatOrdersLines() {
		SlidingMenuFragmentActivity a = openCart();
		ListView orders = content(a, HistoricalCarryFragment.class).getListView();
		List<String> dates = column("SELECT date FROM cart_order ORDER BY date DESC, _id DESC");
		assertEquals(2, dates.size());
		assertEquals(dates, texts(orders.getAdapter(), orders, android.R.id.text1));

		orders.performItemClick(null, 1, 0);
		ListFragment lines = content(a, HistoricalCarryDetailFragment.class);
		String order = column("SELECT _id FROM cart_order ORDER BY date DESC, _id DESC").get(1);
		assertEquals(column("SELECT name FROM cart_order_line WHERE fk_order=? ORDER BY _id", order),
				texts(lines.getListAdapter(), lines.getListView(), android.R.id.text1));
	}

	@Test
	public void backFromAnOrderReturnsToTheList() {
		SlidingMenuFragmentActivity a = openCart();
		content(a, HistoricalCarryFragment.class).getListView().performItemClick(null, 0, 0);
		content(a, HistoricalCarryDetailFragment.class);

		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ListView orders = content(a, HistoricalCarryFragment.class).getListView();
		assertEquals(2, orders.getAdapter().getCount());
	}

	private SlidingMenuFragmentActivity openCart() {
		SlidingMenuFragmentActivity a = Robolectric.setupActivity(SlidingMenuFragmentActivity.class);
		a.switchContent(new ABSSlidingMenuListener(a, a.getDatabase(), a.getPreferences(), null).loadActivity(a, "cart"));
		return a;
	}

	private <T extends Fragment> T content(SlidingMenuFragmentActivity a, Class<T> type) {
		idle();
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(String.valueOf(f), type.isInstance(f));
		return type.cast(f);
	}

	private static List<String> texts(ListAdapter adapter, ListView parent, int textId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(((TextView) adapter.getView(i, null, parent).findViewById(textId)).getText().toString());
		}
		return out;
	}

	private List<String> column(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("aguide.mp3").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> out = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		db.close();
		return out;
	}
}
