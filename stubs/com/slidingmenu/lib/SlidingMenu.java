// Stand-in for jfeinstein10's SlidingMenu library (com.slidingmenu.lib.SlidingMenu): a menu view
// lying behind the content view that can be shown, hidden and toggled. Written from the app's calls.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** Called once the menu has closed and the content shows again. */
	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private boolean menuShowing;
	private int behindOffset;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private OnClosedListener onClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The view lying behind the content (the menu). */
	public void setMenu(View v) {
		behind.removeAllViews();
		behind.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The content view above the menu. */
	public void setContent(View v) {
		above.removeAllViews();
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		above.addView(v, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindOffset(int px) {
		behindOffset = px;
		behind.setPadding(0, 0, px, 0);
		if (menuShowing) slideContent();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		slideContent();
	}

	/** Closes the menu; the closed listener is told when the menu was open. */
	public void showContent() {
		boolean wasShowing = menuShowing;
		menuShowing = false;
		above.setTranslationX(0);
		behind.setVisibility(View.GONE);
		if (wasShowing && onClosedListener != null) onClosedListener.onClosed();
	}

	public void toggle() {
		if (menuShowing) showContent();
		else showMenu();
	}

	private void slideContent() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		above.setTranslationX(Math.max(0, width - behindOffset));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) slideContent();
	}

	/** While the menu shows, a tap on the visible edge of the content closes it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return menuShowing && ev.getX() >= above.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (menuShowing && ev.getAction() == MotionEvent.ACTION_UP && ev.getX() >= above.getTranslationX()) {
			showContent();
			return true;
		}
		return menuShowing || super.onTouchEvent(ev);
	}
}
