/*
 * Shows the registration screen with a left-aligned title, the white kitty-head icon and a visible
 * logo. Tapping the start-trial button hands a fixed registration web address to whatever app
 * handles ACTION_VIEW, and any click then closes this activity.
 */
package com.torraria.bishop.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torraria.bishop.R;

public class RegistrationActivity extends BishopActivity implements View.OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_screen);
		// Handling title bar text
		((TextView) findViewById(R.id.title_bar_title)).setText(R.string.registration_screen_title);
		
		((TextView) findViewById(R.id.title_bar_title)).setGravity(Gravity.LEFT);
		((TextView) findViewById(R.id.title_bar_title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.torraria_white_kittyhead, 0, 0, 0);
		((TextView) findViewById(R.id.title_bar_logo)).setVisibility(View.VISIBLE);
		
		// The activity itself is the listener, so clicks arrive in onClick below.
		findViewById(R.id.reg_start_trial).setOnClickListener(this);		
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			
			case R.id.reg_start_trial:
				// This is an implicit intent, so the system picks the app that opens the web
				// address.
				Intent registrationIntent = new Intent(Intent.ACTION_VIEW);
				registrationIntent.setData(Uri.parse("https://registration.example/ns/registration/smart_phone/mobile_registration.html?regflow_id=android&naps_app_id=APP_ID&affiliate_id=7&promo_id=MARKET"));
				startActivity(registrationIntent);
				break;
		
		}
		// finish runs for every clicked view, not only the trial button, so going back from the
		// browser does not return to this screen.
		finish();
	}
}
