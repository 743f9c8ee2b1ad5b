/*
 * Wraps android.util.Log so each level can be turned on per call and can put the current thread in
 * front of the message. Debug, info, verbose and warning calls log nothing unless logEnabled is
 * passed as true, while error calls log by default; publicAPI always logs at info level. Each
 * method returns what Log returns, or 0 when the message is suppressed.
 */
package com.velteno.liboffers.utils;

import android.util.Log;

public class OffersLog {

	private OffersLog() {

	}

	/**
	 * The two-argument form logs nothing, because it passes logEnabled as false.
	 */
	public static int d(String tag, String messageString) {
		return d(tag, messageString, false, false);
	}

	public static int d(String tag, String messageString, boolean logEnabled) {
		return d(tag, messageString, logEnabled, false);
	}

	public static int d(String tag, String messageString, boolean logEnabled, boolean logWithThreadName) {
		if (logEnabled) {
			// With the thread flag set, the message is prefixed by Thread.toString(), which
			// includes the thread's name, priority and group.
			return Log.d(tag, (logWithThreadName) ? Thread.currentThread().toString() + " " + messageString : messageString);
		} else {
			return 0;
		}
	}

	public static int e(String tag, String messageString) {
		// Unlike the other levels, the short error form passes logEnabled as true, so errors are
		// logged by default.
		return e(tag, messageString, true, false);
	}

	public static int e(String tag, String messageString, boolean logEnabled) {
		return e(tag, messageString, logEnabled, false);
	}

	public static int e(String tag, String messageString, boolean logEnabled, boolean logWithThreadName) {
		if (logEnabled) {
			return Log.e(tag, (logWithThreadName) ? Thread.currentThread().toString() + " " + messageString : messageString);
		} else {
			return 0;
		}
	}

	public static int i(String tag, String messageString) {
		return i(tag, messageString, false, false);
	}

	public static int i(String tag, String messageString, boolean logEnabled) {
		return i(tag, messageString, logEnabled, false);
	}

	public static int i(String tag, String messageString, boolean logEnabled, boolean logWithThreadName) {
		if (logEnabled) {
			return Log.i(tag, (logWithThreadName) ? Thread.currentThread().toString() + " " + messageString : messageString);
		} else {
			return 0;
		}
	}


	/**
	 * Takes no enable flag and always writes at info level.
	 */
	public static int publicAPI(String tag, String messageString) {
		return Log.i(tag, (messageString));
	}


	public static int v(String tag, String messageString) {
		return v(tag, messageString, false, false);
	}

	public static int v(String tag, String messageString, boolean logEnabled) {
		return v(tag, messageString, logEnabled, false);
	}

	public static int v(String tag, String messageString, boolean logEnabled, boolean logWithThreadName) {
		if (logEnabled) {
			return Log.v(tag, (logWithThreadName) ? Thread.currentThread().toString() + " " + messageString : messageString);
		} else {
			return 0;
		}
	}

	public static int w(String tag, String messageString) {
		return w(tag, messageString, false, false);
	}

	public static int w(String tag, String messageString, boolean logEnabled) {
		return w(tag, messageString, logEnabled, false);
	}

	public static int w(String tag, String messageString, boolean logEnabled, boolean logWithThreadName) {
		if (logEnabled) {
			return Log.w(tag, (logWithThreadName) ? Thread.currentThread().toString() + " " + messageString : messageString);
		} else {
			return 0;
		}
	}
}
