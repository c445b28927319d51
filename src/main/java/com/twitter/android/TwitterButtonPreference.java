package com.twitter.android;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A preference row holding the Twitter sign-in button. The button exists from the start, so
 * the settings screen can hand it to TwitterInstance before the row is drawn.
 */
public class TwitterButtonPreference extends Preference {

	private ShareOnTwitterButton twitterButton;

	public TwitterButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		twitterButton = new ShareOnTwitterButton(context);
	}

	public ShareOnTwitterButton getTwitterButton() {
		return twitterButton;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The button can be in one row only; a new row takes it from the old one.
		if (twitterButton.getParent() != null)
			((ViewGroup) twitterButton.getParent()).removeView(twitterButton);
		LinearLayout row = new LinearLayout(getContext());
		row.addView(twitterButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}
}
