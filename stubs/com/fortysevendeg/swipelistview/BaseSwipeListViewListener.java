// Stand-in for 47deg's SwipeListView BaseSwipeListViewListener: callbacks of a swipe list, all
// empty, for the app to override. Written from the app's calls.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

	public void onOpened(int position, boolean toRight) {
	}

	public void onClosed(int position, boolean fromRight) {
	}

	public void onListChanged() {
	}

	public void onMove(int position, float x) {
	}

	public void onStartOpen(int position, int action, boolean right) {
	}

	public void onStartClose(int position, boolean right) {
	}

	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}

	/** Positions in descending order. */
	public void onDismiss(int[] reverseSortedPositions) {
	}
}
