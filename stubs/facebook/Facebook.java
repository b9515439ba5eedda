/*
 * Stands in for the Facebook Android SDK's com.facebook.android.Facebook (v1), which the app
 * carried as controllers.facebook. Facebook can't be reached here: signing in answers at once
 * as a signed-in session, and Graph requests are answered locally as Facebook would answer a
 * wall post. What is posted is kept in {@link #posts}.
 */
package com.torraria.bishop.controllers.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class Facebook {

	// the signed-in member of this stand-in
	private static final String USER_ID = "100000000000001";
	private static final String USER_NAME = "Torraria Listener";
	// a session lasts as long as Facebook's did (60 days)
	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

	// every wall post made, with the parameters sent and the "id" it got
	public static final ArrayList<Bundle> posts = new ArrayList<Bundle>();

	private String mAppId;
	String mAccessToken = null;
	long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/*
	 * the sign-in dialog: answers as the member signing in and granting the permissions
	 */
	public void authorize2(Activity activity, String[] permissions, DialogListener listener) {
		// This answers at once on the calling thread, whereas the SDK's sign-in opens Facebook's
		// dialog or app and reports to the listener later.
		mAccessToken = mAppId + "|" + USER_ID + "|" + System.currentTimeMillis();
		mAccessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", "" + SESSION_SECONDS);
		Log.d("Facebook-authorize", "Login Success! access_token=" + mAccessToken);
		listener.onComplete(values);
	}

	/*
	 * the answer of a sign-in activity (request code 32665); the stand-in's sign-in starts none
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/*
	 * answers a Graph API call: "me", a POST to "me/feed" (a wall post) or the id of a post
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
		try {
			if (!isSessionValid()) {
				return error("An active access token must be used to query information about the current user.");
			}
			if (graphPath.equals("me")) {
				return new JSONObject().put("id", USER_ID).put("name", USER_NAME).toString();
			}
			if (graphPath.equals("me/feed") && httpMethod.equals("POST")) {
				Bundle post = new Bundle(params);
				synchronized (posts) {
					post.putString("id", USER_ID + "_" + (posts.size() + 1));
					posts.add(post);
				}
				Log.d("Facebook", "posted " + post.getString("id") + ": " + post.getString("message"));
				return new JSONObject().put("id", post.getString("id")).toString();
			}
			synchronized (posts) {
				for (Bundle post : posts) {
					if (post.getString("id").equals(graphPath)) {
						JSONObject json = new JSONObject();
						for (String key : post.keySet()) {
							json.put(key, post.getString(key));
						}
						return json.toString();
					}
				}
			}
			return error("Unknown path components: /" + graphPath);
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", "OAuthException").put("message", message)).toString();
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
