/*
 * Static wrapper around one shared ADMS_Measurement instance that reports app events, skipped
 * entirely when AppDordeZo.DEBUG is true. startActivity creates and configures the instance on
 * first use, so it must run before any track call. Until then measurement stays null, and a track
 * call fails inside its try and is dropped. Each track method sends one named event with a single
 * context-data entry holding the given value.
 */
package hu.privavio.android.ubmgla.utils;

import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;

import hu.privavio.android.ubmgla.AppDordeZo;

import java.util.Hashtable;

public class TrackingHelper {

	private static final String TRACKING_SERVER = "tracking.example";
	private static final String TRACKING_RSID = "YOUR_REPORT_SUITE_ID";
	/**
	 * Shared by all activities; it is created once and never reset.
	 */
	private static ADMS_Measurement measurement;

	public static void startActivity(Activity activity){
		configureAppMeasurement(activity);
		// A debug build configures no measurement.
		if(measurement != null)
			measurement.startActivity(activity);
	}

	/**
	 * Does nothing when no measurement was configured, as in debug builds.
	 */
	public static void stopActivity(){
		if(measurement != null)
			measurement.stopActivity();
	}

	public static void configureAppMeasurement(Activity activity){

		if( AppDordeZo.DEBUG == false ){
			// The null check makes configuration run once per process, even though every
			// startActivity call comes through here.
			if(measurement == null){
				measurement = ADMS_Measurement.sharedInstance(activity);
				measurement.configureMeasurement(TRACKING_RSID, TRACKING_SERVER);
				measurement.setDebugLogging(true);
			}
		}
	}

	public static void trackLoginEvent(String username_value){
		if(AppDordeZo.DEBUG == false){
			// The catch also absorbs a null measurement and a null value, since Hashtable rejects
			// null values.
			try{
				Hashtable<String, Object> contextData= new Hashtable<String, Object>();
				contextData.put("user_name", username_value);
				measurement.trackEvents("login", contextData);
			}catch (Exception e) {
				// tracking failures are ignored
			}
		}
	}

	public static void trackMenuClickEvent(String menuname_value){
		if( AppDordeZo.DEBUG == false ){
			try{
				Hashtable<String, Object> contextData= new Hashtable<String, Object>();
				contextData.put("menu_clicked", menuname_value);
				measurement.trackEvents("menu", contextData);
			}catch (Exception e) {
				// tracking failures are ignored
			}
		}
	}

	public static void trackScanEvent(String barcode_value){
		if( AppDordeZo.DEBUG == false ){
			try{
				Hashtable<String, Object> contextData= new Hashtable<String, Object>();
				contextData.put("barcode", barcode_value);
				measurement.trackEvents("barcode_scan", contextData);
			}catch (Exception e) {
				// tracking failures are ignored
			}
		}
	}


	public static void trackSearchEvent(String search_value){
		if( AppDordeZo.DEBUG == false ){
			try{
				Hashtable<String, Object> contextData= new Hashtable<String, Object>();
				contextData.put("searching", search_value);
				measurement.trackEvents("search", contextData);
			}catch (Exception e) {
				// tracking failures are ignored
			}
		}
	}


	/**
	 * Same pattern as the other track methods, with the event name advertisement and the key
	 * advertisement_id.
	 */
	public static void trackAdClickEvent(String ad_id_value){
		if( AppDordeZo.DEBUG == false ){
			try{
				Hashtable<String, Object> contextData= new Hashtable<String, Object>();
				contextData.put("advertisement_id", ad_id_value);
				measurement.trackEvents("advertisement", contextData);
			}catch (Exception e) {
				// tracking failures are ignored
			}
		}
	}
}
