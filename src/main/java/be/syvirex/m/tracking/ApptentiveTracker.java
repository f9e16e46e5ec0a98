package be.syvirex.m.tracking;

import android.app.Activity;

import be.syvirex.m.Logger;

/**
 * In-app feedback events. The feedback service itself can't be had here: the events go to the log.
 */
public class ApptentiveTracker {

	private static final String TAG = "Apptentive";

	public void onStart(Activity activity) {
		Logger.d(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void onStop(Activity activity) {
		Logger.d(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public void engage(Activity activity, String event) {
		Logger.i(TAG, event + " on " + activity.getClass().getSimpleName());
	}
}
