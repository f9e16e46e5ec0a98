/*
 * Exposes the SDK login button's internal click-listener setter as public. It also remembers the
 * callback most recently passed to registerCallback, which getLastRegisteredCallback returns; it
 * is null before any registration.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

/**
 * Simple wrapper class for the LoginButton class to make parts of it testable.
 **/
public class TestableFacebookLoginButton extends LoginButton {

	private FacebookCallback<LoginResult> lastCallback;

	public TestableFacebookLoginButton(Context context) {
		super(context);
	}

	public TestableFacebookLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TestableFacebookLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setInternalOnClickListener(View.OnClickListener l) {
		super.setInternalOnClickListener(l);
	}

	@Override
	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		super.registerCallback(callbackManager, callback);
		// Recorded after the base registration; each call replaces the previous callback, so only
		// the latest is kept.
		lastCallback = callback;
	}

	public FacebookCallback<LoginResult> getLastRegisteredCallback() {
		return lastCallback;
	}
}
