/*
 * Static helpers that parse a JSON response string. One reads an integer from the top level or
 * else from the "data" object; the other returns "data" re-serialized as text. Both print parse
 * errors and fall back to -1 or null.
 */
package hu.privavio.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	public static final String TAG_RESULT_CODE = "result";
	public static final String TAG_ERROR_CODE = "error_code";
	public static final String TAG_DATA = "data";

	public static int getIntFromResult(String dataString, String objectName) {
		int value = -1;
		JSONObject json = null;
		try {

			json = new JSONObject(dataString);
			if (json.has(objectName)) {
				// optInt yields 0 for a present but non-numeric value, not the -1 fallback.
				value = json.optInt(objectName);
			} else {
				JSONObject data = json.getJSONObject(TAG_DATA);
				value = data.getInt(objectName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static String getDataFromResult(String dataString) {
		String data = null;
		JSONObject json = null;
		try {
			json = new JSONObject(dataString);

			JSONObject jdata = json.getJSONObject(TAG_DATA);
			data = jdata.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
}
