/*
 * Stands in for the Facebook SDK example's SessionStore: keeps the stand-in Facebook session
 * (access token and expiry) in the shared preferences "facebook-session".
 */
package com.torraria.bishop.controllers.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SessionStore {

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.mAccessToken);
		editor.putLong(EXPIRES, session.mAccessExpires);
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.mAccessToken = savedSession.getString(TOKEN, null);
		session.mAccessExpires = savedSession.getLong(EXPIRES, 0);
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
