/*
 * Each method passes its message to android.util.Log only when the fixed level allows that
 * priority, so at DEBUG the v calls are dropped and d, i, w and e are written.
 */
package be.syvirex.m;

import android.util.Log;

/**
 * Wrapper over android.util.Log that drops messages below the current level.
 */
public final class Logger {

	/**
	 * Compared against the Log priorities, which rise from VERBOSE to ERROR; raising it to WARN
	 * would also drop d and i.
	 */
	private static final int level = Log.DEBUG;

	private Logger() {}

	public static int getLevel() {
		return level;
	}

	public static void v(String tag, String msg) {
		if (level <= Log.VERBOSE) Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (level <= Log.DEBUG) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (level <= Log.INFO) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (level <= Log.WARN) Log.w(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		if (level <= Log.ERROR) Log.e(tag, msg, t);
	}
}
