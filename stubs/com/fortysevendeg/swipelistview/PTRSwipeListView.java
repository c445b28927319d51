// Stand-in for the PTRSwipeListView the app uses with 47deg's SwipeListView: pull to refresh
// (PullToRefreshListView, header at row 0) and swipeable rows in one list. Positions count the
// header. See SwipeRows for the row views. Written from the app's calls.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.markupartist.android.widget.PullToRefreshListView;

public class PTRSwipeListView extends PullToRefreshListView {

	private SwipeRows rows;

	public PTRSwipeListView(Context context) {
		super(context);
	}

	public PTRSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PTRSwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private SwipeRows rows() {
		if (rows == null) rows = new SwipeRows(this);
		return rows;
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		rows().setListener(listener);
	}

	public void setSwipeMode(int mode) {
		rows().setSwipeMode(mode);
	}

	public boolean isOpened(int position) {
		return rows().isOpened(position);
	}

	public void openAnimate(int position) {
		rows().open(position);
	}

	public void closeOpenedItems() {
		rows().closeAllBut(INVALID_POSITION);
	}

	/** Closes every open row except the one at position. */
	public void closeOpenedItems(int position) {
		rows().closeAllBut(position);
	}

	public void dismiss(int position) {
		rows().dismiss(position);
	}

	/** Lets go of the adapter and the listener. */
	public void cleanAdapter() {
		rows().clean();
		setAdapter(null);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		rows().watch(adapter);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		rows().refreshRows();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return rows().onTouch(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!rows().onTouch(ev)) return super.onTouchEvent(ev);
		// a row is being swiped: the list itself neither scrolls nor clicks
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}
}
