package com.fenrozo.recommend.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Hands the library's log lines at or above the filter level to android.util.Log.
 */
public class Log {

	/**
	 * Until init or setFilterLevel runs, every level passes.
	 */
	private static int sFilterLevel = android.util.Log.VERBOSE;

	/**
	 * A release build (not debuggable) keeps only warnings and errors.
	 */
	public static void init(Context context) {
		boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// The filter is a minimum level: with WARN, d and v are dropped and e still passes.
		setFilterLevel(debuggable ? android.util.Log.VERBOSE : android.util.Log.WARN);
	}

	public static void setFilterLevel(int level) {
		sFilterLevel = level;
	}

	public static void v(String tag, String msg) {
		if (sFilterLevel <= android.util.Log.VERBOSE) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (sFilterLevel <= android.util.Log.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		// ERROR is the highest level here, so e passes under both filters that init sets.
		if (sFilterLevel <= android.util.Log.ERROR) {
			android.util.Log.e(tag, msg);
		}
	}
}
