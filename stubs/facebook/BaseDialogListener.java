/*
 * Stands in for the Facebook SDK example's BaseDialogListener: nothing to do on a dialog's
 * error or cancel, leaving onComplete to the subclass.
 */
package com.torraria.bishop.controllers.facebook;

public abstract class BaseDialogListener implements Facebook.DialogListener {

	public void onFacebookError(FacebookError e) {
	}

	public void onError(DialogError e) {
	}

	public void onCancel() {
	}
}
