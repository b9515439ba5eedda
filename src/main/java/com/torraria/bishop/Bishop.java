/*
 * Application subclass holding one static navigation-bar listener; setNavBarHandler creates it on
 * first call and afterwards rebinds that same listener to the given Activity.
 */
package com.torraria.bishop;

import android.app.Activity;
import android.app.Application;

import com.torraria.bishop.activities.NavigationBarOnClickListener;

public class Bishop extends Application {

    public static NavigationBarOnClickListener navBarListener;

    @Override
    public void onCreate() {

    }

    @Override
	public void onTerminate() {

	}

    public void setNavBarHandler(Activity libActivity) {
    	if (navBarListener == null) {
    		navBarListener = new NavigationBarOnClickListener(libActivity);
		} else
			navBarListener.setActivity(libActivity);
    }

    public NavigationBarOnClickListener getnavBarListener() {
        return navBarListener;
    }
}
