/*
 * Presents six menu buttons that each open a browsing screen, and all six share this activity as
 * their click, touch and focus listener. A click records an origin code in
 * AppVariables.trackEventOrigin and starts the target activity with FLAG_ACTIVITY_CLEAR_TOP. New
 * releases is the exception: it first fetches data through NetworkController and continues in
 * netResultReceived once the result arrives, with reqType carrying the request type between the
 * two calls. Focus drives how each button looks, and touches are turned into focus, so touch and
 * key navigation highlight buttons the same way.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

public class ExploreActivity extends BishopActivity
		implements NetResultHandler,View.OnTouchListener,View.OnClickListener,DialogInterface.OnClickListener,View.OnFocusChangeListener {

	/**
	 * Both fields alias this so the anonymous Runnable in netResultReceived can reach the activity
	 * and its dialog listener; inside that Runnable a bare this would mean the Runnable itself.
	 */
	final Context context                    = this;
	final DialogInterface.OnClickListener dialogListener = this;
	private int errorCode;
	/**
	 * Assigned by requestWithId and read when the network result comes back, so it has to be set
	 * before the transaction starts.
	 */
	private int reqType;
	/**
	 * Kept apart from the base class field of the same name and handed to the base class only when
	 * a dialog button is pressed.
	 */
	private AlertDialog errorDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explore_screen);

		((Button) findViewById(R.id.image_new_releases)).setOnClickListener(this);
		((Button) findViewById(R.id.image_torraria_playlists)).setOnClickListener(this);
		((Button) findViewById(R.id.image_torraria_top_100s)).setOnClickListener(this);
		((Button) findViewById(R.id.image_automix)).setOnClickListener(this);
		((Button) findViewById(R.id.image_explore_by_genre)).setOnClickListener(this);
		((Button) findViewById(R.id.image_billboard)).setOnClickListener(this);
		((Button) findViewById(R.id.image_new_releases)).setOnTouchListener(this);
		((Button) findViewById(R.id.image_torraria_playlists)).setOnTouchListener(this);
		((Button) findViewById(R.id.image_torraria_top_100s)).setOnTouchListener(this);
		((Button) findViewById(R.id.image_automix)).setOnTouchListener(this);
		((Button) findViewById(R.id.image_explore_by_genre)).setOnTouchListener(this);
		((Button) findViewById(R.id.image_billboard)).setOnTouchListener(this);
		((Button) findViewById(R.id.image_new_releases)).setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_torraria_playlists)).setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_torraria_top_100s)).setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_automix)).setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_explore_by_genre)).setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_billboard)).setOnFocusChangeListener(this);
		redirectActivity(this);		
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onStart() {
		super.onStart();

	}

	private void requestWithId(int id){
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this );

		networkController = NetworkController.getInstance();
		// networkController, progressDialog and isInConnectingState are inherited fields, updated
		// here before any transaction is issued.
		isInConnectingState = true;

		reqType = id;
		// Only the new-releases id issues a transaction, with the key newreleases and this
		// activity as the result handler.
		if (id == AppConstants.type_newReleases)
			networkController.newReleasesByGenreTransaction_("newreleases", this);			

	}


	/**
	 * A success that carries an artist name only calls showFavoriteToast. Every other result first
	 * dismisses the progress dialog. A success for a new-releases request then becomes the album
	 * list. A failure with an error name either calls sessionError for 401 UNAUTHORIZED or shows
	 * that name in an alert.
	 */
	public void netResultReceived (NetworkResponse netres){
		if(netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null){			
			showFavoriteToast();
		}
		else{
		
		// Checked for null and for showing, so a result that arrives with no dialog created, or
		// with the dialog already gone, does not fail here.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {


			
			if (reqType == AppConstants.type_newReleases) {

				// the response must be a list; anything else closes the screen
				try{
					@SuppressWarnings("unused")
					int i = ((ArrayList<?>) netres.response).size();
				}
				catch (Exception e){
					// A null response also lands here, because calling size() on null throws, so
					// the screen closes instead of opening the album view.
					finish();
					return;
				}
				// The list, its type and its title are stored in AppVariables statics before
				// startActivity runs, rather than being put on the intent.
				AppVariables.albumView_list = (ArrayList) netres.response;
				AppVariables.albumViewType = AppConstants.type_newReleases;
				AppVariables.albumViewTitle = "New Releases";
			
				Intent next = new Intent();
				next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				next.setClass(context, AlbumViewActivity.class);
				startActivity(next);				
			}

		} else if (netres.errorCodeName != null) {

			// Both sides are trimmed and compared ignoring case, so a name such as " 401
			// unauthorized " also goes to sessionError.
			if(netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())){
				sessionError();
			}
			else{
				final String errorMessage = netres.errorCodeName;

				// Posted with runOnUiThread so the alert is built on the UI thread, whichever
				// thread delivers the result. The dialog it creates is kept in errorDialog for the
				// button handler.
				runOnUiThread(new Runnable() {
					public void run() {
						errorDialog = NapUtils.showAlertDialogWithButton(context,  errorMessage , getText(R.string.ok_button_text), dialogListener);
					}
				});
			}

		}
		}

	}


	public void onResume() {
		// The nav bar handler and the highlighted tab are re-applied on every resume, before
		// super.onResume runs.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(R.id.explore_button_tab);
		super.onResume();
		// Requesting focus makes new releases the starting point for key navigation. When it gains
		// focus, onFocusChange draws it in its over state.
		View initial = findViewById(R.id.image_new_releases);
		initial.requestFocus();

		
	}

	/**
	 * Each branch sets an origin code string before leaving the screen, and some codes are shared:
	 * 54 is used for new releases and playlists, and 55 for top 100s and genres.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.image_new_releases) {
			AppVariables.trackEventOrigin = "54";
			requestWithId(AppConstants.type_newReleases);
		}

		else if (view.getId() == R.id.image_torraria_playlists) {
			AppVariables.trackEventOrigin = "54";
			Intent next = new Intent();
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			next.setClass(context, NapPlayListViewActivity.class);
			startActivity(next);
		}

		else if (view.getId() == R.id.image_torraria_top_100s) {
			AppVariables.trackEventOrigin = "55";
			// Top 100s reuses ArtistAlbumSongViewActivity and selects its content through
			// artistAlbumSongView_reqType rather than an intent extra.
			AppVariables.artistAlbumSongView_reqType = AppConstants.type_top100ByTorraria;
			Intent next = new Intent();
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			next.setClass(context, ArtistAlbumSongViewActivity.class);
			startActivity(next);
		}

		else if (view.getId() == R.id.image_automix) {
			AppVariables.trackEventOrigin = "51";
			Intent next = new Intent();
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			next.setClass(context, AutomixViewActivity.class);
			startActivity(next);
		}

		else if (view.getId() == R.id.image_explore_by_genre) {
			AppVariables.trackEventOrigin = "55";
			Intent next = new Intent();
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			next.setClass(context, GenreViewActivity.class);
			startActivity(next);
		}
		else if (view.getId() == R.id.image_billboard) {
			AppVariables.trackEventOrigin = "56";
			Intent next = new Intent();
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			next.setClass(context, BillboardViewActivity.class);
			startActivity(next);
		}

	}

	/**
	 * Error alerts opened by netResultReceived use this listener. The locally held errorDialog is
	 * copied into the base class field before the base handler runs.
	 */
	public void onClick(DialogInterface dialog, int which) {
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);

	}


	/**
	 * Swaps the background, text colour and top drawable of the button with the given id between
	 * its over resources and its off resources. An id that matches none of the six buttons changes
	 * nothing.
	 */
	private void setImageFocusChanged(int id,boolean hasFocus){		

		if(id == R.id.image_new_releases){
			if(hasFocus){
				((Button) findViewById(R.id.image_new_releases)).setBackgroundResource(R.drawable.over_state);
				((Button) findViewById(R.id.image_new_releases)).setTextColor(-12632002);
				((Button) findViewById(R.id.image_new_releases)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.new_releases_over, 0, 0);
			}
			else{
				((Button) findViewById(R.id.image_new_releases)).setBackgroundResource(R.drawable.off_state);
				((Button) findViewById(R.id.image_new_releases)).setTextColor(-1);
				((Button) findViewById(R.id.image_new_releases)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.new_releases_off, 0, 0);
			}
		}

		else if(id == R.id.image_torraria_playlists){
			if(hasFocus){
				((Button) findViewById(R.id.image_torraria_playlists)).setBackgroundResource(R.drawable.over_state);	
				((Button) findViewById(R.id.image_torraria_playlists)).setTextColor(-12632002);
				((Button) findViewById(R.id.image_torraria_playlists)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.torraria_playlists_over, 0, 0);
			}
			else{
				((Button) findViewById(R.id.image_torraria_playlists)).setBackgroundResource(R.drawable.off_state);	
				((Button) findViewById(R.id.image_torraria_playlists)).setTextColor(-1);
				((Button) findViewById(R.id.image_torraria_playlists)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.torraria_playlists_off, 0, 0);
			}
		}

		else if(id == R.id.image_torraria_top_100s){
			if(hasFocus){
				((Button) findViewById(R.id.image_torraria_top_100s)).setBackgroundResource(R.drawable.over_state);		
				((Button) findViewById(R.id.image_torraria_top_100s)).setTextColor(-12632002);
				((Button) findViewById(R.id.image_torraria_top_100s)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.torraria_top_100s_over, 0, 0);
			}
			else{
				((Button) findViewById(R.id.image_torraria_top_100s)).setBackgroundResource(R.drawable.off_state);		
				((Button) findViewById(R.id.image_torraria_top_100s)).setTextColor(-1);
				((Button) findViewById(R.id.image_torraria_top_100s)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.torraria_top_100s_off, 0, 0);	
			}
		}

		else if(id == R.id.image_automix){
			if(hasFocus){
				((Button) findViewById(R.id.image_automix)).setBackgroundResource(R.drawable.over_state);			
				((Button) findViewById(R.id.image_automix)).setTextColor(-12632002);	
				((Button) findViewById(R.id.image_automix)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.automix_over, 0, 0);	
			}
			else{

				((Button) findViewById(R.id.image_automix)).setBackgroundResource(R.drawable.off_state);			
				((Button) findViewById(R.id.image_automix)).setTextColor(-1);	
				((Button) findViewById(R.id.image_automix)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.automix_off, 0, 0);	
			}

		}

		else if(id == R.id.image_explore_by_genre){
			if(hasFocus){
				((Button) findViewById(R.id.image_explore_by_genre)).setBackgroundResource(R.drawable.over_state);		
				((Button) findViewById(R.id.image_explore_by_genre)).setTextColor(-12632002);		
				((Button) findViewById(R.id.image_explore_by_genre)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.explore_by_genre_over, 0, 0);		
			}
			else{

				((Button) findViewById(R.id.image_explore_by_genre)).setBackgroundResource(R.drawable.off_state);		
				((Button) findViewById(R.id.image_explore_by_genre)).setTextColor(-1);		
				((Button) findViewById(R.id.image_explore_by_genre)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.explore_by_genre_off, 0, 0);		
			}

		}
		else if(id == R.id.image_billboard){
			
			if(hasFocus){
				((Button) findViewById(R.id.image_billboard)).setBackgroundResource(R.drawable.over_state);		
				((Button) findViewById(R.id.image_billboard)).setTextColor(-12632002);		
				((Button) findViewById(R.id.image_billboard)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.billboard_over, 0, 0);		
			}
			else{

				((Button) findViewById(R.id.image_billboard)).setBackgroundResource(R.drawable.off_state);		
				((Button) findViewById(R.id.image_billboard)).setTextColor(-1);		
				((Button) findViewById(R.id.image_billboard)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.billboard_off, 0, 0);		
			}
			
		}
	}


	/**
	 * Called for every button when it gains or loses focus, so the button losing focus returns to
	 * its off look and the one gaining focus switches to its over look.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		setImageFocusChanged(v.getId(), hasFocus);
	}

	/**
	 * On ACTION_DOWN an unfocused button takes focus, so a touch highlights it the same way key
	 * navigation does. Returning false leaves the event unconsumed, so the click listener still
	 * fires.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if ( event.getAction() == MotionEvent.ACTION_DOWN )if ( !v.hasFocus() ) v.requestFocus();
		return false;
	}
}
