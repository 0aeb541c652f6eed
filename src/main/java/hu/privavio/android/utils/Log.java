/*
 * Wraps android.util.Log so each level writes to the system log only when AppRoot.DEBUG is set.
 * Every call then passes the text to livelog regardless of the flag. Single-argument overloads
 * replace a null message with "(null)" and use AppRoot.TAG.
 */
package hu.privavio.android.utils;

import hu.privavio.android.AppRoot;

public class Log {

	/**
	 * The TAG-taking forms pass the message unchanged, so a null here gets no "(null)"
	 * substitution.
	 */
	public static void d(String TAG, String logMessage) {
		if (AppRoot.DEBUG) {
			android.util.Log.d(TAG, logMessage);
		}
		livelog(logMessage);
	}

	public static void i(String TAG, String logMessage) {
		if (AppRoot.DEBUG) {
			android.util.Log.i(TAG, logMessage);
		}
		livelog(logMessage);
	}

	public static void w(String TAG, String logMessage) {
		if (AppRoot.DEBUG) {
			android.util.Log.w(TAG, logMessage);
		}
		livelog(logMessage);
	}

	public static void e(String TAG, String logMessage) {
		if (AppRoot.DEBUG) {
			android.util.Log.e(TAG, logMessage);
		}
		livelog(logMessage);
	}

	public static void v(String TAG, String logMessage) {
		if (AppRoot.DEBUG) {
			android.util.Log.v(TAG, logMessage);
		}
		livelog(logMessage);
	}
	
	public static void d(String logMessage) {
		String message = logMessage == null ? "(null)" : logMessage;
		d(AppRoot.TAG, message);
	}

	public static void i(String logMessage) {
		String message = logMessage == null ? "(null)" : logMessage;
		i(AppRoot.TAG, message);
	}

	public static void w(String logMessage) {
		String message = logMessage == null ? "(null)" : logMessage;
		w(AppRoot.TAG, message);
	}

	public static void e(String logMessage) {
		String message = logMessage == null ? "(null)" : logMessage;
		e(AppRoot.TAG, message);
	}

	public static void v(String logMessage) {
		String message = logMessage == null ? "(null)" : logMessage;
		v(AppRoot.TAG, message);
	}

	private static void livelog(String msg) {
		if (AppRoot.getContext() != null) {
		}
	}

	public static void e(String TAG, Exception e) {
		if (AppRoot.DEBUG) {
			// Passing the exception as the third argument adds its stack trace to the system log;
			// livelog receives only toString().
			android.util.Log.e(TAG, e.toString(), e);
		}
		livelog(e.toString());
	}

	public static void e(Exception e) {
		e(AppRoot.TAG, e);
	}
}
