/*
 * Stand-in for the beta-test logger library (com.testflightapp.lib.core.Logger), which no package
 * registry serves: only the call the app makes, writing to the Android log.
 */
package com.testflightapp.lib.core;

import android.util.Log;

public class Logger {

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
