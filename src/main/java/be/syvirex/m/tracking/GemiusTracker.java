package be.syvirex.m.tracking;

import android.app.Activity;

import be.syvirex.m.Logger;

/**
 * Audience measurement of screen views. The measurement service itself can't be had here: the
 * views go to the log.
 */
public class GemiusTracker {

	public void reportScreenView(Activity activity) {
		Logger.i("Gemius", "screen view " + activity.getClass().getSimpleName());
	}
}
