/*
 * Stands in for the Facebook Android SDK's Util: parses a Graph API answer.
 */
package com.torraria.bishop.controllers.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/*
	 * the answer as JSON; an error answer throws FacebookError
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (response.equals("true")) {
			response = "{value : true}";
		}
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"));
		}
		return json;
	}
}
