/*
 * Forwards transition animation overrides to the Activity given at construction.
 */
package com.torraria.bishop.util;

import android.app.Activity;

public class PreviousAPIHandler {

    private Activity activity;

    public PreviousAPIHandler() {}

    public PreviousAPIHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs the Activity constructor, because the no-argument one leaves activity null.
     */
    public void OverridePendingTransition(int anim1, int anim2) {

        activity.overridePendingTransition(anim1, anim2);

    }	
}
