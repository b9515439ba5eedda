/*
 * Runs the home screen, a grid of six buttons that each open a list screen of the user's music.
 * Clicks on favourite artists and recently played open their screens directly. The other four go
 * through requestWithId, which stores the request kind in reqType and starts a network
 * transaction; the reply comes back to netResultReceived. That method stores the returned list in
 * the shared AppVariables fields and starts the matching activity, or shows an error, and for top
 * songs and albums it can fall back to the local database. Focus changes swap each button's
 * background, text colour and icon, and a touch first moves focus to the touched button so the
 * highlight follows the finger.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One instance serves as the network result handler, the touch, click and focus listener of every
 * button, and the dialog button listener, so each callback below must tell its sources apart by
 * view id, reqType or dialog.
 */
public class HomeActivity extends BishopActivity implements
		NetResultHandler, View.OnTouchListener, View.OnClickListener, DialogInterface.OnClickListener, View.OnFocusChangeListener {
	
    /**
     * Holds the kind of the pending network request, one of the AppConstants type values;
     * netResultReceived reads it to decide which list to fill and which screen to open.
     */
    private int reqType;
    /**
     * The activity itself, named so the anonymous Runnable and the intents below can use it where
     * this would mean the Runnable.
     */
    final Context context = this;
    /**
     * Last alert built here; onClick(DialogInterface, int) hands it to the superclass before
     * delegating.
     */
    private AlertDialog errorDialog;
    private int errorCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  
		// The layout must be set before any findViewById below, or the lookups return null and the
		// chained calls throw.
		setContentView(R.layout.myhome_screen);

		((Button) findViewById(R.id.image_my_favorite_artists))
				.setOnClickListener(this);
		((Button) findViewById(R.id.image_my_playlists))
				.setOnClickListener(this);
		((Button) findViewById(R.id.image_my_top_10_albums))
				.setOnClickListener(this);
		((Button) findViewById(R.id.image_new_arrivals))
				.setOnClickListener(this);
		((Button) findViewById(R.id.image_my_top_10_songs))
				.setOnClickListener(this);
		((Button) findViewById(R.id.image_recently_played))
				.setOnClickListener(this);

		((Button) findViewById(R.id.image_my_favorite_artists))
				.setOnTouchListener(this);
		((Button) findViewById(R.id.image_my_playlists))
				.setOnTouchListener(this);
		((Button) findViewById(R.id.image_my_top_10_albums))
				.setOnTouchListener(this);
		((Button) findViewById(R.id.image_new_arrivals))
				.setOnTouchListener(this);
		((Button) findViewById(R.id.image_my_top_10_songs))
				.setOnTouchListener(this);
		((Button) findViewById(R.id.image_recently_played))
				.setOnTouchListener(this);

		((Button) findViewById(R.id.image_my_favorite_artists))
				.setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_my_playlists))
				.setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_my_top_10_albums))
				.setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_new_arrivals))
				.setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_my_top_10_songs))
				.setOnFocusChangeListener(this);
		((Button) findViewById(R.id.image_recently_played))
				.setOnFocusChangeListener(this);
	
		// onResume repeats these two calls, so coming back to this screen registers it with the
		// nav bar again and re-marks the home tab.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(R.id.home_button_tab);
		redirectActivity(this);
	}

	 @Override
    public void onStop() {
	        super.onStop();
	   
    }
	 
	 @Override
	 public void onStart(){
		 super.onStart();
	}   

 /**
  * Shows a progress dialog whose cancel button reports to this activity, then starts the
  * transaction that matches id; the answer arrives later in netResultReceived. An id that matches
  * none of the five branches leaves the dialog showing and sends nothing.
  */
 private void requestWithId(int id) {
 	progressDialog = NapUtils.showProgressDialogWithButton(this, getText(
				R.string.progress_dialog_loading_text), getText(
				R.string.cancel_text), this);
 	networkController = NetworkController.getInstance();

	isInConnectingState = true;
	// Set before the transaction starts, because the reply handler branches on this value.
	reqType = id;
	if (reqType == AppConstants.type_myFavoriteArtists) {
		networkController.getFavoriteArtistTransaction_(
						AppVariables.user.authId, this);
	} else if (reqType == AppConstants.type_myPlaylists) {
		networkController.myPlaylistsTransaction_(
						AppVariables.user.authId, this);
	} else if (reqType == AppConstants.type_myTopAlbums) {
		networkController.albumMyTop10Transaction_(
						AppVariables.user.authId, this);
	} else if (reqType == AppConstants.type_myNewArrivals) {
		networkController.myNewArrivalsTransaction_(
						AppVariables.user.authId, this);
	} else if (reqType == AppConstants.type_myTopSongs) {
		networkController.trackMyTop10Transaction_(
						AppVariables.user.authId, this);
	}
}

/**
 * Handles every reply to requestWithId: success with a list opens a screen, a 401 calls
 * sessionError, other named errors show an alert, and an error with no name tries local data
 * before showing a message.
 */
@Override
public void netResultReceived(NetworkResponse netres) {
		// A successful reply that carries an artist name only shows the favourite toast; the
		// progress dialog is not dismissed here and no screen opens.
		if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null) {
			showFavoriteToast();
		} else {
			// The loading dialog is closed before any navigation or error dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
				// Probes the response type: if it is null or not an ArrayList, size() throws, and
				// the catch finishes this activity instead of opening a list screen.
				try {
					((ArrayList) netres.response).size();
				} catch (Exception e) {
					finish();
					return;
				}

				if (reqType == AppConstants.type_myFavoriteArtists) {
					// clear() empties the old list object, then the field is pointed at the
					// response list itself.
					AppVariables.myTopArtistView_list.clear();
					AppVariables.myTopArtistView_list = (ArrayList) netres.response;
					Intent nextScreen = new Intent();
					// FLAG_ACTIVITY_CLEAR_TOP makes Android reuse the target activity if it is
					// already in the task, removing the activities above it; every navigation in
					// this class uses it.
					nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					nextScreen.setClass(context, MyTopArtistsActivity.class);
					startActivity(nextScreen);
				} else if (reqType == AppConstants.type_myPlaylists) {
					
					// Unlike the other cases, the playlist list instance is kept and refilled with
					// addAll rather than replaced.
					AppVariables.playlistType = AppConstants.type_myPlaylists;
					AppVariables.playlistsNapTrack.clear();
					AppVariables.playlistsNapTrack.addAll((Collection) netres.response);
					  Intent nextScreen = new Intent();
					  nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					  nextScreen.setClass(context, PlayListViewActivity.class);
					  startActivity(nextScreen); 
				} else if (reqType == AppConstants.type_myTopAlbums) {
					AppVariables.albumView_list.clear();
					AppVariables.albumView_list = (ArrayList) netres.response;
					// New arrivals below open the same AlbumViewActivity; only the type and title
					// set here tell the two cases apart.
					AppVariables.albumViewType = AppConstants.type_myTopAlbums;
					AppVariables.albumViewTitle = "My Top Albums";
					Intent nextScreen = new Intent();
					nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					nextScreen.setClass(context, AlbumViewActivity.class);
					startActivity(nextScreen);
				} else if (reqType == AppConstants.type_myNewArrivals) {
					AppVariables.albumView_list.clear();
					AppVariables.albumView_list = (ArrayList) netres.response;
					AppVariables.albumViewType = AppConstants.type_myNewArrivals;
					AppVariables.albumViewTitle = "Recommended";
					Intent nextScreen = new Intent();
					nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					nextScreen.setClass(context, AlbumViewActivity.class);
					startActivity(nextScreen);

				} else if (reqType == AppConstants.type_myTopSongs) {

					AppVariables.songView_list.clear();
					AppVariables.songView_list = (ArrayList) netres.response;
					AppVariables.songViewType = AppConstants.type_myTopSongs;
					AppVariables.songViewTitle = "My Top Songs";
					Intent nextScreen = new Intent();
					nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					nextScreen.setClass(context, SongViewActivity.class);
					startActivity(nextScreen);
				}
			} else {
				// A non-null errorCodeName means the server answered with an error; a null one is
				// treated as an empty result.
				if (netres.errorCodeName != null) {
					// Both sides are trimmed and compared case-insensitively, so " 401
					// unauthorized " also counts as a session error.
					if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {  // Session Error
						sessionError();
					} else {
						final String errorMessage = netres.errorCodeName;
						// Dialogs have to be built on the UI thread, so the alert is posted there
						// rather than created in this callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage,
										getText(R.string.ok_button_text),
										dialogListener);
							}
						});
					}
				} else {
					// With no error name, top songs and top albums fall back to tracks from the
					// local database; other request kinds go straight to the message dialog,
					// except favourite artists.
					if (reqType == AppConstants.type_myTopSongs) {
						AppVariables.songView_list.clear();

						// Any database failure is swallowed, which leaves the list empty, so the
						// code falls through to the "No Result Found" dialog.
						try {
							DatabaseController dbc = DatabaseController
									.getInstance(this);
							AppVariables.songView_list.addAll(dbc
									.getRecentlyPlayed());
						} catch (Exception e) {
						}

						// Navigates only when at least one local track exists; with none, the user
						// gets the message dialog below.
						if (AppVariables.songView_list.size() > 0) {
							AppVariables.songViewType = AppConstants.type_myTopSongs;
							AppVariables.songViewTitle = "My Top Songs";
							Intent nextScreen = new Intent();
							nextScreen
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							nextScreen.setClass(context, SongViewActivity.class);
							startActivity(nextScreen);
							return;
						}
					} else if (reqType == AppConstants.type_myFavoriteArtists) {
						// Favourite artists always open their screen with an empty list and show
						// no message.
						AppVariables.myTopArtistView_list.clear();

						Intent nextScreen = new Intent();
						nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						nextScreen.setClass(context, MyTopArtistsActivity.class);
						startActivity(nextScreen);
						return;
					} else if (reqType == AppConstants.type_myTopAlbums) {
						AppVariables.albumView_list.clear();
						try {
							DatabaseController dbc = DatabaseController
									.getInstance(this);
							AppVariables.albumView_list.addAll(dbc
									.getRecentlyPlayed());
						} catch (Exception e) {
						}
						// The loop keeps the first track for each albumId, compared
						// case-insensitively, in the original order; for example, tracks with
						// album ids "A1", "a1", "B2" reduce to the "A1" track and the "B2" track.
						if (AppVariables.albumView_list.size() > 0) {
							// keep only the first track of each album
							ArrayList<NapTrack> tmpList = new ArrayList<NapTrack>();
							for (int i = 0; i < AppVariables.albumView_list
									.size(); i++) {
								boolean duplicate = false;
								for (int j = 0; j < tmpList.size(); j++) {
									if (tmpList.get(j).albumId
											.equalsIgnoreCase(AppVariables.albumView_list
													.get(i).albumId)) {
										duplicate = true;
										break;
									}
								}

								if (!duplicate) {
									tmpList.add(AppVariables.albumView_list
											.get(i));
								}
							}
							// The reduced list is copied back into the same list instance rather
							// than assigned.
							AppVariables.albumView_list.clear();
							AppVariables.albumView_list.addAll(tmpList);

							AppVariables.albumViewType = AppConstants.type_myTopAlbums;
							AppVariables.albumViewTitle = "My Top Albums";
							Intent nextScreen = new Intent();
							nextScreen
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							nextScreen.setClass(context, AlbumViewActivity.class);
							startActivity(nextScreen);
							return;
						}
					}

					// The default text is replaced by the server's message when the reply carries
					// one.
					String msg = "No Result Found";
					if (netres.message != null) {
						msg = netres.message;
					}
					final String s = msg;

					Log.d("", "NO RESULT FOUND");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("", "NO RESULT FOUND!!!!!!!!");
							// A null listener on the neutral button means tapping it only closes
							// the dialog.
							new AlertDialog.Builder(
									HomeActivity.this).setMessage(s)
									.setNeutralButton(
											getText(R.string.ok_button_text),
											null).show();
						}
					});
				}
			}
		}
}

/**
 * The nav bar is registered again before super.onResume, and focus is requested after it.
 */
@Override
public void onResume(){
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(R.id.home_button_tab);
		super.onResume();
		// Giving the first button focus fires onFocusChange, so it shows its highlighted look each
		// time the screen resumes.
		findViewById(R.id.image_my_favorite_artists).requestFocus();
}

@Override
public void onClick(View arg0) {
		// Set on every click, including buttons that never reach the network.
		AppVariables.trackEventOrigin = "52"; // from home screen
		// Favourite artists open their screen directly, without a network request.
		if(arg0.getId()==R.id.image_my_favorite_artists){
			Intent nextScreen = new Intent();
			nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			nextScreen.setClass(context, MyTopArtistsActivity.class);
			startActivity(nextScreen);
		} else if(arg0.getId()==R.id.image_my_playlists){
			requestWithId(AppConstants.type_myPlaylists);
		} else if(arg0.getId()==R.id.image_my_top_10_albums){
			requestWithId(AppConstants.type_myTopAlbums);
		} else if(arg0.getId()==R.id.image_new_arrivals){
			requestWithId(AppConstants.type_myNewArrivals);
		} else if(arg0.getId()==R.id.image_my_top_10_songs){
			requestWithId(AppConstants.type_myTopSongs);
		} else if(arg0.getId()==R.id.image_recently_played){
			// Play history comes only from the local database, with no progress dialog or reqType
			// change.
			DatabaseController dbc = DatabaseController.getInstance(this);
			// If the list is null, clear is skipped and addAll throws; the catch turns that into
			// the "No recently played track found" alert.
			if (AppVariables.songView_list != null)
				AppVariables.songView_list.clear();
			try {
				AppVariables.songView_list.addAll(dbc
						.getRecentlyPlayed());
			} catch (Exception e) {
				errorDialog = NapUtils.showAlertDialogWithButton(this, "No recently played track found",
								"OK", dialogListener);
				return;
			}

			if (AppVariables.songView_list == null) {
				errorDialog = NapUtils.showAlertDialogWithButton(this, "No recently played track found",
						"OK", dialogListener);
			} else {
					// An empty database result still opens the song screen, since only null is
					// checked.
					AppVariables.songViewType = AppConstants.type_myRecentlyPlayed;
					AppVariables.songViewTitle = "My Play History";
					Intent nextScreen = new Intent();
					nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					nextScreen.setClass(context, SongViewActivity.class);
					startActivity(nextScreen);
			}
		}
}

/**
 * Handles buttons of both the error alerts and the progress dialog, which requestWithId gives this
 * activity as its listener; the current errorDialog is copied into the superclass field so the
 * superclass handler works on the dialog shown here.
 */
@Override
public void onClick(DialogInterface dialog, int which) {
	super.errorDialog = errorDialog;
	super.onClick(dialog, which);
}


/**
 * Focused buttons get over_state, opaque dark grey text (ARGB 0xff3f403e) and their "_over" top
 * icon; unfocused ones get off_state, opaque white text and the "_off" icon. An id that matches
 * none of the six buttons changes nothing.
 */
private void setImageFocusChanged(int id,boolean bHasFocus){
	
		if(id==R.id.image_my_favorite_artists){
			if (bHasFocus) {
				((Button) findViewById(R.id.image_my_favorite_artists)).setBackgroundResource(R.drawable.over_state);
				((Button) findViewById(R.id.image_my_favorite_artists)).setTextColor(0xff3f403e);
				((Button) findViewById(R.id.image_my_favorite_artists)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_artists_over, 0, 0); 
			} else {
				((Button) findViewById(R.id.image_my_favorite_artists)).setBackgroundResource(R.drawable.off_state);
				((Button) findViewById(R.id.image_my_favorite_artists)).setTextColor(0xffffffff);
				((Button) findViewById(R.id.image_my_favorite_artists)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_artists_off, 0, 0); 
			}
		}
		
		else if(id==R.id.image_my_playlists){
			if (bHasFocus) {
				((Button) findViewById(R.id.image_my_playlists)).setBackgroundResource(R.drawable.over_state);
				((Button) findViewById(R.id.image_my_playlists)).setTextColor(0xff3f403e);
				((Button) findViewById(R.id.image_my_playlists)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_playlists_over, 0, 0);

			} else {
				((Button) findViewById(R.id.image_my_playlists)).setBackgroundResource(R.drawable.off_state);
				((Button) findViewById(R.id.image_my_playlists)).setTextColor(0xffffffff);
				((Button) findViewById(R.id.image_my_playlists)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_playlists_off, 0, 0);
			}
		}
		
		else if(id==R.id.image_my_top_10_albums){
			if (bHasFocus) {
				((Button) findViewById(R.id.image_my_top_10_albums)).setBackgroundResource(R.drawable.over_state);
				((Button) findViewById(R.id.image_my_top_10_albums)).setTextColor(0xff3f403e);
				((Button) findViewById(R.id.image_my_top_10_albums)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_albums_over, 0, 0);
			} else {
				((Button) findViewById(R.id.image_my_top_10_albums)).setBackgroundResource(R.drawable.off_state);
				((Button) findViewById(R.id.image_my_top_10_albums)).setTextColor(0xffffffff);
				((Button) findViewById(R.id.image_my_top_10_albums)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_albums_off, 0, 0);
			}
		}
		
		else if(id==R.id.image_new_arrivals){
			if (bHasFocus) {
				((Button) findViewById(R.id.image_new_arrivals)).setBackgroundResource(R.drawable.over_state);
				((Button) findViewById(R.id.image_new_arrivals)).setTextColor(0xff3f403e);
				((Button) findViewById(R.id.image_new_arrivals)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.recommended_over, 0, 0);
			} else {
				((Button) findViewById(R.id.image_new_arrivals)).setBackgroundResource(R.drawable.off_state);
				((Button) findViewById(R.id.image_new_arrivals)).setTextColor(0xffffffff);
				((Button) findViewById(R.id.image_new_arrivals)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.recommended_off, 0, 0);
			}
		}
		
		else if(id==R.id.image_my_top_10_songs){
			if (bHasFocus) {
				((Button) findViewById(R.id.image_my_top_10_songs)).setBackgroundResource(R.drawable.over_state);
				((Button) findViewById(R.id.image_my_top_10_songs)).setTextColor(0xff3f403e);
				((Button) findViewById(R.id.image_my_top_10_songs)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_songs_over, 0, 0);
			} else {
				((Button) findViewById(R.id.image_my_top_10_songs)).setBackgroundResource(R.drawable.off_state);
				((Button) findViewById(R.id.image_my_top_10_songs)).setTextColor(0xffffffff);
				((Button) findViewById(R.id.image_my_top_10_songs)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_songs_off, 0, 0);
			}
		}
		
		else if(id==R.id.image_recently_played){
			if (bHasFocus) {
				((Button) findViewById(R.id.image_recently_played)).setBackgroundResource(R.drawable.over_state);
				((Button) findViewById(R.id.image_recently_played)).setTextColor(0xff3f403e);
				((Button) findViewById(R.id.image_recently_played)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_play_history_over, 0, 0);
			} else {
				((Button) findViewById(R.id.image_recently_played)).setBackgroundResource(R.drawable.off_state);
				((Button) findViewById(R.id.image_recently_played)).setTextColor(0xffffffff);
				((Button) findViewById(R.id.image_recently_played)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my_play_history_off, 0, 0);
			}
		}
		
}


@Override
public void onFocusChange(View v, boolean hasFocus) {
		
		// Each button registers this listener in onCreate, so v is always one of the six buttons.
		setImageFocusChanged(v.getId(),hasFocus);
}

/**
 * On ACTION_DOWN the touched button takes focus if it does not have it, which runs
 * setImageFocusChanged through onFocusChange.
 */
@Override
public boolean onTouch(View v, MotionEvent event) {

	if(event.getAction()==MotionEvent.ACTION_DOWN){
		if(!v.hasFocus()){
			v.requestFocus();
		}
	}
	// Returning false leaves the event unconsumed, so the button still handles the touch itself
	// and onClick still fires.
	return false;
}

/**
 * The activity itself typed as a dialog listener, so code inside the anonymous Runnable can pass
 * it where this would be the Runnable.
 */
final DialogInterface.OnClickListener dialogListener = this;
}
