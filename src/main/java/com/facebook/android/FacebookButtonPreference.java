package com.facebook.android;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A preference row holding the Facebook sign-in button. The button exists from the start, so
 * the settings screen can hand it to FacebookInstance before the row is drawn.
 */
public class FacebookButtonPreference extends Preference {

	private LoginButton facebookButton;

	public FacebookButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		facebookButton = new LoginButton(context);
	}

	public LoginButton getFacebookButton() {
		return facebookButton;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The button can be in one row only; a new row takes it from the old one.
		if (facebookButton.getParent() != null)
			((ViewGroup) facebookButton.getParent()).removeView(facebookButton);
		LinearLayout row = new LinearLayout(getContext());
		row.addView(facebookButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}
}
