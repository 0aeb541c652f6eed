/*
 * Stand-in for the analytics library (com.adobe.adms.measurement), which no package registry
 * serves: only the calls TrackingHelper makes; each one logs what it is given and sends nothing.
 */
package com.adobe.adms.measurement;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class ADMS_Measurement {

	private static final String TAG = "ADMS_Measurement";
	private static ADMS_Measurement instance;

	private ADMS_Measurement() {
	}

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (instance == null) {
			instance = new ADMS_Measurement();
		}
		return instance;
	}

	public void configureMeasurement(String reportSuiteIds, String trackingServer) {
		Log.i(TAG, "configureMeasurement: " + reportSuiteIds + ", " + trackingServer);
	}

	public void setDebugLogging(boolean debugLogging) {
		Log.i(TAG, "setDebugLogging: " + debugLogging);
	}

	public void startActivity(Context context) {
		Log.i(TAG, "startActivity: " + context.getClass().getName());
	}

	public void stopActivity() {
		Log.i(TAG, "stopActivity");
	}

	public void trackEvents(String events, Hashtable<String, Object> contextData) {
		Log.i(TAG, "trackEvents: " + events + " " + contextData);
	}
}
