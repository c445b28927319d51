// Stand-in part of 47deg's SwipeListView: the row swiping shared by SwipeListView and
// PTRSwipeListView. A row's front view slides left to show its back view (with its buttons).
// Rows find them by android:tag="front" / android:tag="back"; otherwise the row's last child is the
// front and its first child the back (a FrameLayout with the back under the front).
package com.fortysevendeg.swipelistview;

import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows open and close at once by setting the front view's translation, with no sliding animation,
 * unlike the library's SwipeListView, which animates them. dismiss here only closes the row and
 * reports it to onDismiss, whereas the library animates the row away before reporting.
 */
class SwipeRows {

	static final int ACTION_LEFT = 1; // swipe action reported to onStartOpen

	private final ListView list;
	private final List<Integer> opened = new ArrayList<Integer>();
	private BaseSwipeListViewListener listener;
	private int swipeMode = SwipeListView.SWIPE_MODE_LEFT;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			opened.clear();
			if (listener != null) listener.onListChanged();
		}
	};

	private float downX, downY;
	private int downPosition = ListView.INVALID_POSITION;
	private boolean swiping;
	private final int slop;

	SwipeRows(ListView list) {
		this.list = list;
		slop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
	}

	void setListener(BaseSwipeListViewListener l) {
		listener = l;
	}

	void setSwipeMode(int mode) {
		swipeMode = mode;
	}

	void watch(ListAdapter newAdapter) {
		if (adapter != null) adapter.unregisterDataSetObserver(observer);
		adapter = newAdapter;
		opened.clear();
		if (adapter != null) adapter.registerDataSetObserver(observer);
	}

	void clean() {
		watch(null);
		listener = null;
	}

	boolean isOpened(int position) {
		return opened.contains(position);
	}

	void open(int position) {
		if (opened.contains(position)) return;
		if (listener != null) listener.onStartOpen(position, ACTION_LEFT, false);
		opened.add(position);
		apply(rowAt(position), true);
		if (listener != null) listener.onOpened(position, false);
	}

	void close(int position) {
		if (!opened.remove(Integer.valueOf(position))) return;
		if (listener != null) listener.onStartClose(position, false);
		apply(rowAt(position), false);
		if (listener != null) listener.onClosed(position, false);
	}

	void closeAllBut(int keep) {
		for (Integer p : new ArrayList<Integer>(opened)) {
			if (p != keep) close(p);
		}
	}

	void dismiss(int position) {
		close(position);
		if (listener != null) listener.onDismiss(new int[] { position });
	}

	/** Puts every visible row in its open or closed state and hooks its clicks (after layout). */
	void refreshRows() {
		for (int i = 0; i < list.getChildCount(); i++) {
			final int position = list.getFirstVisiblePosition() + i;
			View row = list.getChildAt(i);
			View front = front(row), back = back(row);
			if (front == null || back == null) continue;
			apply(row, opened.contains(position));
			front.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onClickFrontView(position);
				}
			});
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onClickBackView(position);
				}
			});
		}
	}

	private View rowAt(int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static View front(View row) {
		if (row == null) return null;
		View v = row.findViewWithTag("front");
		if (v == null && row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1)
			v = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
		return v;
	}

	private static View back(View row) {
		if (row == null) return null;
		View v = row.findViewWithTag("back");
		if (v == null && row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1)
			v = ((ViewGroup) row).getChildAt(0);
		return v;
	}

	private void apply(View row, boolean open) {
		View front = front(row), back = back(row);
		if (front == null || back == null) return;
		back.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
		front.setTranslationX(open ? -openDistance(row) : 0);
	}

	private int openDistance(View row) {
		int w = row.getWidth() > 0 ? row.getWidth() : list.getResources().getDisplayMetrics().widthPixels;
		return w * 3 / 4;
	}

	/** Horizontal drags on a row swipe it; returns true while a row is being swiped. */
	boolean onTouch(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			downPosition = list.pointToPosition((int) downX, (int) downY);
			return false;
		case MotionEvent.ACTION_MOVE: {
			if (swipeMode == SwipeListView.SWIPE_MODE_NONE || downPosition == ListView.INVALID_POSITION) return false;
			View row = rowAt(downPosition);
			if (front(row) == null || back(row) == null) return false;
			float dx = ev.getX() - downX;
			if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				back(row).setVisibility(View.VISIBLE);
			}
			if (swiping) {
				float base = opened.contains(downPosition) ? -openDistance(row) : 0;
				float x = Math.max(-openDistance(row), Math.min(0, base + dx));
				front(row).setTranslationX(x);
				if (listener != null) listener.onMove(downPosition, x);
			}
			return swiping;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (!swiping) return false;
			swiping = false;
			View row = rowAt(downPosition);
			float dx = ev.getX() - downX;
			boolean wasOpen = opened.contains(downPosition);
			if (!wasOpen && dx < -openDistance(row) / 3f) open(downPosition);
			else if (wasOpen && dx > openDistance(row) / 3f) close(downPosition);
			else apply(row, wasOpen);
			return true;
		}
		}
		return false;
	}
}
