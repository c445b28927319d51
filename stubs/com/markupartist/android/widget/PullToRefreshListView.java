// Stand-in for johannilsson's android-pulltorefresh PullToRefreshListView (the fork with label and
// header-selector setters): a ListView whose row 0 is a refresh header. Pulling the list down past
// the header (or tapping the header) fires OnRefreshListener.onRefresh(); the app then calls
// onRefreshComplete(). Written from the app's calls.
package com.markupartist.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds its header in code, without the arrow image that the library's inflated header layout
 * rotates.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/** Called when the user asks for a refresh. */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener onRefreshListener;
	private AbsListView.OnScrollListener onScrollListener;

	private final LinearLayout refreshView;
	private final ProgressBar progress;
	private final TextView label;
	private final TextView lastUpdated;

	private CharSequence pullLabel = "Pull to refresh";
	private CharSequence releaseLabel = "Release to refresh";
	private CharSequence refreshingLabel = "Loading...";
	private CharSequence tapLabel = "Tap to refresh";

	private int state = TAP_TO_REFRESH;
	private float downY = -1;
	private final int releaseDistance;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		releaseDistance = (int) (60 * density);
		int pad = (int) (10 * density);

		refreshView = new LinearLayout(context);
		refreshView.setOrientation(LinearLayout.HORIZONTAL);
		refreshView.setGravity(Gravity.CENTER);
		refreshView.setPadding(pad, pad, pad, pad);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(View.GONE);
		refreshView.addView(progress);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		texts.setPadding(pad, 0, 0, 0);
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		lastUpdated = new TextView(context);
		lastUpdated.setGravity(Gravity.CENTER);
		lastUpdated.setVisibility(View.GONE);
		texts.addView(label);
		texts.addView(lastUpdated);
		refreshView.addView(texts);
		refreshView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state != REFRESHING) {
					prepareForRefresh();
					onRefresh();
				}
			}
		});
		addHeaderView(refreshView);
		super.setOnScrollListener(this);
		resetHeader();
	}

	/** The refresh header, adapter row 0. */
	public View getRefreshHeader() {
		return refreshView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** The app's scroll listener is chained; the list keeps its own. */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		onScrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// The library calls setSelection(1) unconditionally; this guard skips it for a null or
		// empty adapter.
		if (adapter != null && adapter.getCount() > 0) setSelection(1);
	}

	public void setPullLabel(int resId) {
		pullLabel = getResources().getText(resId);
		if (state == PULL_TO_REFRESH) label.setText(pullLabel);
	}

	public void setReleaseLabel(int resId) {
		releaseLabel = getResources().getText(resId);
		if (state == RELEASE_TO_REFRESH) label.setText(releaseLabel);
	}

	public void setRefreshingLabel(int resId) {
		refreshingLabel = getResources().getText(resId);
		if (state == REFRESHING) label.setText(refreshingLabel);
	}

	public void setTapLabel(int resId) {
		tapLabel = getResources().getText(resId);
		if (state == TAP_TO_REFRESH) label.setText(tapLabel);
	}

	/** Background (a selector) of the header row. */
	public void setHeaderSelector(int resId) {
		try {
			refreshView.setBackgroundResource(resId);
		} catch (Resources.NotFoundException e) {
			// not a drawable: the header keeps its background
		}
	}

	public void setLastUpdated(CharSequence text) {
		lastUpdated.setText(text);
		lastUpdated.setVisibility(text != null ? View.VISIBLE : View.GONE);
	}

	/** Shows the header in its refreshing state. */
	public void prepareForRefresh() {
		state = REFRESHING;
		refreshView.setPadding(refreshView.getPaddingLeft(), refreshView.getPaddingBottom(),
				refreshView.getPaddingRight(), refreshView.getPaddingBottom());
		progress.setVisibility(View.VISIBLE);
		label.setText(refreshingLabel);
	}

	/** Tells the listener to refresh, as a pull or a tap on the header does. */
	public void onRefresh() {
		if (onRefreshListener != null) onRefreshListener.onRefresh();
	}

	public void onRefreshComplete(CharSequence lastUpdatedText) {
		setLastUpdated(lastUpdatedText);
		onRefreshComplete();
	}

	public void onRefreshComplete() {
		resetHeader();
		if (getFirstVisiblePosition() == 0 && getCount() > getHeaderViewsCount()) {
			invalidateViews();
			setSelection(1);
		}
	}

	private void resetHeader() {
		state = TAP_TO_REFRESH;
		downY = -1;
		refreshView.setPadding(refreshView.getPaddingLeft(), refreshView.getPaddingBottom(),
				refreshView.getPaddingRight(), refreshView.getPaddingBottom());
		progress.setVisibility(View.GONE);
		label.setText(tapLabel);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (state != REFRESHING && downY >= 0 && getFirstVisiblePosition() == 0) {
				// The pull state here comes from half the finger's travel measured against 60 dp,
				// not from the header's laid-out position as in the library.
				int pulled = (int) (ev.getY() - downY) / 2;
				if (pulled > 0) {
					refreshView.setPadding(refreshView.getPaddingLeft(), refreshView.getPaddingBottom() + pulled,
							refreshView.getPaddingRight(), refreshView.getPaddingBottom());
					state = pulled > releaseDistance ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					label.setText(state == RELEASE_TO_REFRESH ? releaseLabel : pullLabel);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (state == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
				prepareForRefresh();
				onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				resetHeader();
				if (getCount() > getHeaderViewsCount()) setSelection(1);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only forwards; the library's onScroll also switches the header label during touch
		// scrolling and hides the header after a fling.
		if (onScrollListener != null) onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (onScrollListener != null) onScrollListener.onScrollStateChanged(view, scrollState);
	}
}
