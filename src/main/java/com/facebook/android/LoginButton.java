/*
 * A button that signs in when there is no session token and signs out when there is one, both
 * through the shared FacebookInstance; both constructors label it for sign-in.
 */
package com.facebook.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.galtetia.makeapp.R;

/**
 * The Facebook sign-in / sign-out button of the shared FacebookInstance.
 */
public class LoginButton extends Button implements View.OnClickListener {

	public LoginButton(Context context) {
		super(context);
		init(false);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false);
	}

	void init(boolean logged) {
		// Called again by FacebookInstance whenever the session changes, to swap the label.
		setText(logged ? R.string.facebook_logout : R.string.facebook_auth);
		setOnClickListener(this);
	}

	public void onClick(View v) {
		// The null activity has no effect once the instance exists; the session's token alone
		// picks the action.
		FacebookInstance fb = FacebookInstance.getInstance(null);
		if (fb.getAccessToken() != null)
			fb.logoutFacebook();
		else
			fb.loginFacebook();
	}
}
