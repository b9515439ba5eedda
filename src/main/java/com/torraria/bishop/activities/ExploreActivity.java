/*
 * Implements the explore hub screen, which picks a layout by orientation and country code and
 * wires six tile buttons plus an optional upgrade button to click handling. Most tiles set a
 * tracking origin in the static AppVariables and start another screen directly. The new-releases
 * tile instead shows a progress dialog and issues a network request. The reply comes back through
 * netResultReceived, which either stores the list in AppVariables and opens the album screen, or
 * shows an error. Dialog button clicks return through onClick(DialogInterface, int), which passes
 * the current error dialog to the superclass before delegating.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.BitmapButton;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;
import com.torraria.bishop.util.PreviousAPIHandler;

import java.util.ArrayList;

public class ExploreActivity extends BishopActivity implements NetResultHandler,View.OnClickListener,DialogInterface.OnClickListener{

	private int errorCode;
	

	final Context context = this;
	final DialogInterface.OnClickListener dialogListener = this;
	/**
	 * Kept so the dialog click handler can pass it to the superclass; set on the UI thread when an
	 * error reply arrives.
	 */
	private AlertDialog errorDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Runs only on API levels above 4, passing 0,0 as the transition; onStop repeats the same
		// call.
		if (Build.VERSION.SDK_INT > 4) {
			PreviousAPIHandler ph = new PreviousAPIHandler(this);
			ph.OverridePendingTransition(0,0);
		}
		
		// The layout depends on orientation and on a case-insensitive country match: GB and DE
		// have their own layouts, and any other code falls to the US variant. For example, "fr" in
		// portrait loads explore_screen_us.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			if (AppVariables.country_code.equalsIgnoreCase("GB")) {
				setContentView(R.layout.explore_screen_landscape);
			} else if (AppVariables.country_code.equalsIgnoreCase("DE")) {
				setContentView(R.layout.explore_screen_landscape_de);
			}else{
				setContentView(R.layout.explore_screen_landscape_us);
			}
		}
		else{
			if (AppVariables.country_code.equalsIgnoreCase("GB")) {
				setContentView(R.layout.explore_screen);
			} else if (AppVariables.country_code.equalsIgnoreCase("DE")) {
				setContentView(R.layout.explore_screen_de);
			}else{
				setContentView(R.layout.explore_screen_us);
			}
		}
		
		((TextView)findViewById(R.id.title_bar_title)).setText(R.string.explore_screen_title);
		((TextView)findViewById(R.id.title_bar_title)).setGravity(Gravity.LEFT);
		((TextView)findViewById(R.id.title_bar_title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.torraria_white_kittyhead, 0, 0, 0);
		((TextView)findViewById(R.id.title_bar_logo)).setVisibility(View.VISIBLE);
		((BitmapButton)findViewById(R.id.image_new_releases)).setOnClickListener(this);
		((BitmapButton)findViewById(R.id.image_torraria_playlists)).setOnClickListener(this);
		((BitmapButton)findViewById(R.id.image_torraria_top_100s)).setOnClickListener(this);
		((BitmapButton)findViewById(R.id.image_automix)).setOnClickListener(this);
		((BitmapButton)findViewById(R.id.image_explore_by_genre)).setOnClickListener(this);
		((BitmapButton)findViewById(R.id.image_billboard)).setOnClickListener(this);
		redirectActivity(context);
		// Only some layouts include the upgrade button, so it is looked up and null-checked before
		// a listener is attached.
		if(findViewById(R.id.btn_reg_upgrade)!=null)
			findViewById(R.id.btn_reg_upgrade).setOnClickListener(this);
		
		validateUserPrivileges();
	}
	
	// Hook for orientation-specific layout adjustments; nothing to adjust on this screen
	private void reOrganizeScreenByOrientation(int orientation){
		
	}
	
	@Override
	public void onConfigurationChanged(final Configuration conf) {
		super.onConfigurationChanged(conf);
		// Any orientation other than landscape, including square or undefined, is forwarded as
		// portrait.
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			reOrganizeScreenByOrientation(Configuration.ORIENTATION_LANDSCAPE);
		}else{
			reOrganizeScreenByOrientation(Configuration.ORIENTATION_PORTRAIT);
		}
	}
	
	
	public void onStop() { 
	      super.onStop();  // Always call the superclass method first
	      if (Build.VERSION.SDK_INT > 4) {
				PreviousAPIHandler ph = new PreviousAPIHandler(this);
				ph.OverridePendingTransition(0,0);
			}	
	        
	 }
	
	public void onStart() { 
	      super.onStart(); 
	      
	     
	}
	
	
	private int reqType;
	private void requestWithId(int id) {
		    // The progress dialog's cancel button uses this activity as its listener, so a cancel
		    // arrives at onClick(DialogInterface, int).
		    progressDialog=NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
			networkController = NetworkController.getInstance();
			isInConnectingState = true; 
			
			// The request type is saved so netResultReceived can tell which request a reply
			// belongs to. Only the new-releases id sends a request from here.
			reqType = id;
			if(id == AppConstants.type_newReleases){
				networkController.newReleasesByGenreTransaction_("newreleases",this);
			}
				
			
	}

	
	public void netResultReceived(NetworkResponse netres) {
		// The branch order matters: a reload after login is checked first, then a successful login
		// reply, which re-runs the privilege check without dismissing the progress dialog. Only
		// other replies reach the dismissal and result handling below.
		if(reloadAfterLogin(netres)){
			reload();
		}else if(netres.responseStatus == NetworkController.NET_RES_SUCCESS &&  netres.requestType == NetworkController.CMD_LOGIN) {
			validateUserPrivileges();
		}else{
			if (progressDialog != null && progressDialog.isShowing())												
				progressDialog.dismiss(); 
			
			//To check session Error										
			if(checkNetworkError(netres))		return;
			
			
			// The size() call checks the reply's type. A null response throws
			// NullPointerException, and a non-list throws ClassCastException; both are caught as
			// Exception and close the screen.
			if(netres.responseStatus == NetworkController.NET_RES_SUCCESS) {	
				
				// The response must be a list; otherwise close this screen
				try {
					((ArrayList)netres.response).size();
				  }
				catch(Exception e) {
					this.finish();
					return;
				  }
				if(reqType==AppConstants.type_newReleases)
				{
					// The list, view type and title are written to shared static state before the
					// album screen is started.
					AppVariables.albumView_list = (ArrayList) netres.response;			       
					AppVariables.albumViewType = AppConstants.type_newReleases;
					AppVariables.albumViewTitle = ""+getText(R.string.btn_explore_new_releases);
					Intent next = new Intent(); 
					// With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task,
					// the activities above it are closed instead of a second copy being stacked.
					next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					next.setClass(context, AlbumViewActivity.class);     
					startActivity(next);
				}
			}
			else
			{
				if(netres.errorCodeName!=null){

					// Both sides are trimmed and compared case-insensitively, so " 401
					// unauthorized " is treated as a session error rather than shown as a message.
					if(netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())){
						sessionError();
						return;
					}else
					{
						final String errorMessage = netres.errorCodeName;
		        		// The dialog is created on the UI thread, and the field is assigned there,
		        		// so the dialog listener sees the dialog that is currently shown.
		        		runOnUiThread(new Runnable() {
		        			public void run() {
		        					errorDialog =NapUtils.showAlertDialogWithButton(context, errorMessage,getText(R.string.ok_button_text),dialogListener);
		        			}
		        		});
					}
				}
				
			}
		}
	}
		
	public void onResume(){
		// Each time the screen resumes, it registers itself as the nav bar handler and marks the
		// explore tab, before the superclass resume runs.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(R.id.explore_button_tab);
		super.onResume();		
	}
	


	public void onClick(View v) {
		if (v.getId() == R.id.image_new_releases) {
			// The origin code is set before any navigation so whatever runs next can read it. Both
			// the new-releases and playlists tiles use 54.
			AppVariables.trackEventOrigin="54";// usage tracker
			requestWithId(AppConstants.type_newReleases);
			
		} else if (v.getId() == R.id.image_torraria_playlists) {
			AppVariables.trackEventOrigin="54";// usage tracker
			Intent next = new Intent(); 
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			next.setClass(context, NapPlayListViewActivity.class);     
			startActivity(next);
			
		} else if (v.getId() == R.id.image_torraria_top_100s) {
			AppVariables.trackEventOrigin="55";// usage tracker
			AppVariables.artistAlbumSongView_reqType= AppConstants.type_top100ByTorraria;
			Intent next = new Intent(); 
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			next.setClass(context, ArtistAlbumSongViewActivity.class);     
			startActivity(next);
		} else if (v.getId() == R.id.image_automix) {
			AppVariables.trackEventOrigin="51";// usage tracker
			Intent next = new Intent(); 
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			next.setClass(context, AutomixViewActivity.class);     
			startActivity(next);
		} else if (v.getId() == R.id.image_explore_by_genre) {
			AppVariables.trackEventOrigin="55";// usage tracker
			Intent next = new Intent(); 
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			next.setClass(context, GenreViewActivity.class);     
			startActivity(next);
		} else if (v.getId() == R.id.image_billboard) {
			AppVariables.trackEventOrigin="56";// usage tracker
			Intent next = new Intent(); 
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			next.setClass(context, BillboardViewActivity.class);     
			startActivity(next);
		}else if (v.getId() == R.id.btn_reg_upgrade){
			// An authId of "anonymous_user" or an empty one leads to the login screen. Any other
			// authId opens the upgrade page in an external viewer, with the session key
			// substituted for %s.
			if("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0)
			{
			  Intent next = new Intent(); 
				next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				next.setClass(this, LoginActivity.class);     
				startActivity(next);
			}
			else
			{
	                String upgrade_url = String.format("https://upgrade.example/ns/registration/smart_phone/mobile_upgrade.html?&sessionKey=%s&naps_app_id=YOUR_APP_ID&affiliate_id=7&promo_id=MARKET",AppVariables.user.sessionKey);
	                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgrade_url));
	                startActivity(myIntent);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The superclass handler works on its own errorDialog field, so this activity's current
		// dialog is copied into it first.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
		
	}
}
