/*
 * Drives the cart menu item of SlidingMenuFragmentActivity over the guide installed by
 * offlineGuide. The order list must show each cart_order date with the newest first, and a row
 * click must replace the list with that order's lines. Back must then bring the list back.
 * Expected texts are read with SQL from the same database file, so they follow whatever the guide
 * holds; only the unit labels are fixed values.
 */
package com.galtetia.prestashop.ui;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.galtetia.TestGuide;
import com.galtetia.makeapp.R;
import com.galtetia.views.fragments.SlidingMenuFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The menu's "cart" job: past orders and their lines, in SlidingMenuFragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class HistoricalCarryTest extends TestGuide {

	@Before
	public void setUp() throws Exception {
		offlineGuide();
	}

	@Test
	public void theCartListsTheOrdersAndARowShowsThatOrdersLines() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(guidePath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Sets the Audio guide line to price 1.1 and quantity 3. The lbl_unit texts checked below
		// expect 3.3€ for that line.
		db.execSQL("UPDATE cart_order_line SET price=1.1, quantity=3 WHERE name='Audio guide'");
		// Closes this handle before the app opens the same file for the screen.
		db.close();
		SlidingMenuFragmentActivity a = openMenuItem("cart");
		ListView orders = content(a, HistoricalCarryFragment.class).getListView();
		// Expected order: newest date first, with ties broken by the higher _id.
		List<String> dates = column("SELECT date FROM cart_order ORDER BY date DESC, _id DESC");
		assertEquals(2, dates.size());
		assertEquals(dates, texts(orders.getAdapter(), orders, android.R.id.text1));

		// Position 1 is the second order in that sort, whose id the same query reads again below.
		orders.performItemClick(null, 1, 0);
		ListFragment lines = content(a, HistoricalCarryDetailFragment.class);
		String order = column("SELECT _id FROM cart_order ORDER BY date DESC, _id DESC").get(1);
		assertEquals(column("SELECT name FROM cart_order_line WHERE fk_order=? ORDER BY _id", order),
				texts(lines.getListAdapter(), lines.getListView(), android.R.id.text1));
		assertEquals(Arrays.asList("10.0€", "3.3€"), texts(lines.getListAdapter(), lines.getListView(), R.id.lbl_unit));
	}

	@Test
	public void backFromAnOrderReturnsToTheList() {
		SlidingMenuFragmentActivity a = openMenuItem("cart");
		// Opens the first order's lines so that Back has something to leave.
		content(a, HistoricalCarryFragment.class).getListView().performItemClick(null, 0, 0);
		content(a, HistoricalCarryDetailFragment.class);

		// A true return means the activity handled Back itself, putting the order list back
		// instead of closing.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ListView orders = content(a, HistoricalCarryFragment.class).getListView();
		// Both orders are listed again.
		assertEquals(2, orders.getAdapter().getCount());
	}
}
