package com.twitter.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.galtetia.makeapp.R;

/**
 * The Twitter sign-in / sign-out button. A click opens the Twitter screen of the shared
 * TwitterInstance, which signs in, or signs out when already signed in.
 */
public class ShareOnTwitterButton extends Button implements View.OnClickListener {

	public ShareOnTwitterButton(Context context) {
		super(context);
		init(false);
	}

	public ShareOnTwitterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false);
	}

	/**
	 * Shows the state of the account: sign out while authorized, sign in otherwise.
	 */
	public void init(boolean authorized) {
		setText(authorized ? R.string.twitter_logout : R.string.twitter_login);
		setOnClickListener(this);
	}

	public void onClick(View v) {
		TwitterInstance.getInstance(null).startShareTwitter();
	}
}
