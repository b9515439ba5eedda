/*
 * Stands in for the Facebook SDK example's BaseRequestListener: logs the request errors,
 * leaving onComplete to the subclass.
 */
package com.torraria.bishop.controllers.facebook;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onFacebookError(FacebookError e) {
		Log.e("Facebook", e.toString());
	}

	public void onFileNotFoundException(FileNotFoundException e) {
		Log.e("Facebook", e.toString());
	}

	public void onIOException(IOException e) {
		Log.e("Facebook", e.toString());
	}

	public void onMalformedURLException(MalformedURLException e) {
		Log.e("Facebook", e.toString());
	}
}
