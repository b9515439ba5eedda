/*
 * Stands in for the Facebook Android SDK's com.facebook.android.AsyncFacebookRunner (v1):
 * runs the stand-in Facebook's requests on a background thread and hands the answer to a listener.
 */
package com.torraria.bishop.controllers.facebook;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Only clears the token and expiry and always reports "true"; the SDK's logout
				// also asks the server to expire the session and can report onFacebookError.
				fb.mAccessToken = null;
				fb.mAccessExpires = 0;
				listener.onComplete("true");
			}
		}.start();
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(fb.request(graphPath));
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	public static interface RequestListener {

		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onFileNotFoundException(FileNotFoundException e);

		public void onMalformedURLException(MalformedURLException e);

		public void onFacebookError(FacebookError e);
	}
}
