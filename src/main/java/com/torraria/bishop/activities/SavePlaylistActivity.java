/*
 * Lets a signed-in user save either the player queue or the pending list in
 * AppVariables.playlistToSave, as a new named playlist or appended to one of their existing
 * playlists. onCreate requests the user's playlists and netResultReceived binds them into the
 * list. Typing a name and pressing save sends only the selected songs. Tapping a playlist first
 * fetches its tracks and then sends those tracks plus the selected songs. Because every request
 * answers through netResultReceived, the flags savingToPlaylist and isTracksRequest are set before
 * each call to tell that callback which kind of response it is handling.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

public class SavePlaylistActivity extends BishopActivity implements NetResultHandler,
		DialogInterface.OnClickListener {
	/**
	 * Copied from each response so the error runnable on the UI thread can read it after the
	 * callback returns.
	 */
	private int errorCode;
	public int errorCount = 0;
	/**
	 * Passed to the base class in onClick before the base class handles the click.
	 */
	private AlertDialog errorDialog;
	/**
	 * These two are captured so the anonymous runnables can pass the activity as both the dialog
	 * context and the dialog listener.
	 */
	final Context context = this;
	final android.content.DialogInterface.OnClickListener dialogListener = this;
	private int prev_item_position;
	private final android.os.Handler handler = new android.os.Handler();

	private boolean playPlaylistClicked = false;
	/**
	 * It is true only while a save request is pending, and it is checked first in
	 * netResultReceived, so a successful save finishes the activity.
	 */
	private boolean savingToPlaylist = false;
	/**
	 * For an existing playlist, this holds that playlist's fetched tracks followed by the selected
	 * songs.
	 */
	private ArrayList<NapTrack> listToSave = new ArrayList<NapTrack>();

	/**
	 * When no save is pending, this separates a tracks response from a playlists response.
	 */
	private boolean isTracksRequest = false;
	private View pre_selected_view = null;
	private NapListAdapter playListAdapter;
	/**
	 * This same list object is given to the adapter, so it is cleared and refilled rather than
	 * replaced, which lets notifyDataSetChanged pick up the new rows.
	 */
	private ArrayList<NapTrack> playlist = new ArrayList<NapTrack>();
	
	/**
	 * Captured when a playlist row is tapped; the id and the description are later passed to
	 * savePlaylists.
	 */
	private String selectedPlaylistId;
	private String selectedPlaylistDesc;	
	private String selectedPlaylistUrl;
	private String selectedPlaylistImageUrl;
	private String selectedPlaylistFullDesc;
	private boolean isTorrariaPlaylist;
	private String playlistInput;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {		
		// The pending request is closed and the flag cleared after the flag has been stored, so
		// the saved value records whether a request was pending.
		savedInstanceState.putBoolean("isInConnectingState", isInConnectingState);	
	    if (isInConnectingState) {
	    	networkController.closeNetwork();	
	    }	    
	    isInConnectingState = false;	    
	    
		if (progressDialog != null) {
			progressDialog.dismiss();
		}		
	    // The typed name is stored so onRestoreInstanceState can put it back into the field.
	    String txtPlaylistInput = (((EditText) findViewById(R.id.input_player_queue_playlist)).getText().toString());
	    savedInstanceState.putString("playlistInput", txtPlaylistInput);
	    super.onSaveInstanceState(savedInstanceState);	    
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.playlistInput = savedInstanceState.getString("playlistInput");
		((EditText) findViewById(R.id.input_player_queue_playlist)).setText(this.playlistInput);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int cnt;
		setContentView(R.layout.save_to_playlist_screen);
		// Handling title bar text
		((TextView) findViewById(R.id.title_bar_title))
				.setText(R.string.save_playlist_screen_title);
		
		// The source is chosen the same way as the flag in savePlaylists: the pending list when it
		// is set, otherwise the player queue.
		if(AppVariables.playlistToSave == null){
			cnt = MusicPlayerService.playerQueue.size() ;		
		}
		else {
			cnt = AppVariables.playlistToSave.size() ;
		}		
		
		String txt = "";
		// For example, cnt 3 gives the "you have selected" text, then 3, then the "songs to save"
		// text; 1 uses the singular string; 0 finishes the activity.
		if (cnt > 1){
			txt = txt + getText(R.string.you_have_selected) + cnt + getText(R.string.songs_to_save);		
		}
		else if (cnt == 1){
			txt = txt + getText(R.string.you_have_selected_song);
		}else{
			finish();
		}
		
		((TextView) findViewById(R.id.text_1_player_queue_playlist)).setText(txt);

		((Button)findViewById(R.id.image_save_player_queue_playlist)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int countOfChar = ((EditText)findViewById(R.id.input_player_queue_playlist)).getText().length();
				// An empty name does nothing; null arguments mean a new playlist named from the
				// field.
				if(countOfChar >= 1) {
					savePlaylists(null, null);
				}
			}
		});
			
		// A missing user, an empty auth id or the anonymous id leads to login, and no playlists
		// are requested.
		if(AppVariables.user == null) {
			this.needToLogin();
		}
		else if(AppVariables.user.authId.length() == 0 || "anonymous_user".equals(AppVariables.user.authId)) {

			this.needToLogin();
			
		} else {
			// The playlists come back in netResultReceived, which binds them into the list.
			requestPlaylistWithUserId();		
			((EditText)findViewById(R.id.input_player_queue_playlist)).setImeOptions(EditorInfo.IME_ACTION_DONE); 
			bishop.setNavBarHandler(this);
			this.bishop.getnavBarListener().setOnIconID(-1);
			
			this.redirectActivity(this);
		}		
	}
	
	@Override
	public void onStop (){
		super.onStop();
	}		
	
	@Override
	public void onResume() {
		// The nav bar setup is repeated from onCreate so it applies again each time the screen
		// returns.
		bishop.setNavBarHandler(this);
		this.bishop.getnavBarListener().setOnIconID(-1);
		super.onResume();		
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The same cleanup as in onSaveInstanceState: close any pending request and dismiss the
		// dialog.
		if(isInConnectingState) {
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}		
	
	/**
	 * Compares the name with the loaded playlist descriptions ignoring case, so "Road Trip"
	 * matches "road trip". On the first match it shows the duplicate dialog and returns true. With
	 * no playlists loaded it returns false.
	 */
	private boolean isPlaylistAlreadyExists(String playlistName1){
		
		boolean status = false;
		for(int i=0, count =playlist.size(); i<count; i++){
			String playlistName2 = playlist.get(i).playlistDesc;
			if(playlistName1.equalsIgnoreCase(playlistName2)) 
			{
				status = true;
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(SavePlaylistActivity.this)
								.setMessage(getText(R.string.duplicate_playlist_found))
								.setNeutralButton(getText(R.string.ok_button_text), null)
								.show();
						
					}
				});
				return status;
			}
		}
		return status;
	}	
		
	private void savePlaylists(String playlistIdFromList, String playlistNameFromList) {
		// The flag is true when the player queue is being saved.
		boolean flag = (AppVariables.playlistToSave == null); // true if queue playlist...
		// An empty source returns before any dialog is shown or request is sent.
		if ( (flag) && (MusicPlayerService.playerQueue.size() < 1)){
			return;
		} else if ((!flag) && (AppVariables.playlistToSave.size() < 1)){
			return;
		}
		
		String playlistName = playlistNameFromList;
		// Only a new playlist takes its name from the field and is checked for duplicates; an
		// existing playlist keeps the name passed in.
		if(playlistNameFromList == null) {
			playlistName = ((EditText) findViewById(R.id.input_player_queue_playlist)).getText()
				.toString();
			if(isPlaylistAlreadyExists(playlistName)) {
				return;	
			}	
		}
		// The dialog is posted to the UI thread because savePlaylists is also reached from
		// netResultReceived.
		runOnUiThread(new Runnable() {
			public void run() {
			progressDialog = NapUtils.showProgressDialogWithButton(context,
					getText(R.string.progress_dialog_loading_text),
					getText(R.string.cancel_text), dialogListener);
			}
		});
		// Set before the request so that the response is treated as the end of the save.
		savingToPlaylist = true;
		isInConnectingState = true;		
		// For an existing playlist, listToSave already holds its tracks, so the selected songs are
		// appended: a 5-track playlist plus 2 selected songs sends 7 tracks.
		if (playlistIdFromList == null) {
			// new playlist: start from an empty list
			listToSave.clear();
		}
		
		if (flag) {
			listToSave.addAll(MusicPlayerService.playerQueue); 
		} else {
			listToSave.addAll(AppVariables.playlistToSave);
		}			
		
		// playlistIdFromList is null for a new playlist.
		networkController.savePlaylistTransaction_(AppVariables.user.authId , playlistIdFromList, playlistName, listToSave, this);	
	}

	private void requestTracksByPlaylist(String playlistTracksUrl) {
		// These flags send the response to the tracks branch of netResultReceived.
		isTracksRequest = true;
		savingToPlaylist = false;
		runOnUiThread(new Runnable() {
			public void run() {
			progressDialog = NapUtils.showProgressDialogWithButton(context,
					getText(R.string.progress_dialog_loading_text),
					getText(R.string.cancel_text), dialogListener);
			}
		});
		// savePlaylists uses the controller assigned here or in requestPlaylistWithUserId.
		networkController = NetworkController.getInstance();
		isInConnectingState = true;		
		networkController.tracksByMyPlaylistIdTransaction_(selectedPlaylistId, this);
	}	
	
	private void requestPlaylistWithUserId() {
		isTracksRequest = false;
		runOnUiThread(new Runnable() {
			public void run() {
			progressDialog = NapUtils.showProgressDialogWithButton(context,
					getText(R.string.progress_dialog_loading_text),
					getText(R.string.cancel_text), dialogListener);
			}
		});
		networkController = NetworkController.getInstance();
		isInConnectingState = true;	
		savingToPlaylist = false;
		networkController.myPlaylistsTransaction_(AppVariables.user.authId, this);
	}	
	
	private void bindPlayList() {
		// With no playlists nothing is bound, so the list stays empty.
		if(playlist.size() >= 1) {
			runOnUiThread(new Runnable() {
				public void run() {
					
					// The adapter is built once, together with its click handler; later calls
					// reuse it and notify it of changes.
					if(playListAdapter == null) {
						playListAdapter = new NapListAdapter(context, playlist,
								AppConstants.listType_playlists_noImage, null);
						((CustomListView) findViewById(R.id.player_queue_list_playlist)).setAdapter(playListAdapter);
						((CustomListView) findViewById(R.id.player_queue_list_playlist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
							public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
								// Each field of the selected row is read from playlist using the
								// row id as the index.
								selectedPlaylistId = playlist.get((int)id).playlistId;
								selectedPlaylistDesc = playlist.get((int)id).playlistDesc;
								selectedPlaylistUrl = playlist.get((int)id).playlistTracksUrl;
								selectedPlaylistImageUrl = playlist.get((int)id).playlistImageUrl;
								selectedPlaylistFullDesc = playlist.get((int)id).playlistFullDesc;
								goToSelectedItemDetail(selectedPlaylistUrl);
							}					
						});						
					} else {

						((CustomListView) findViewById(R.id.player_queue_list_playlist)).setAdapter(playListAdapter);
						playListAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);
					}				
				}
			});
		}	
	}
	
	/**
	 * Dismisses the progress dialog, then handles the response in this order: network error,
	 * reload after login, success, failure.
	 */
	public void netResultReceived(NetworkResponse netres) {
		
		if(progressDialog != null) {
			progressDialog.dismiss();
		}			
		errorCode = netres.errorCode;
		isInConnectingState = false;
		
		if(checkNetworkError(netres)) {
			
		} else if(reloadAfterLogin(netres)) {
			reload();
		} else if(netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
			// On success, a save ends the activity, a playlists response refills the list, and a
			// tracks response goes on to the save.
			if(!savingToPlaylist){
				if(!isTracksRequest){
					AppVariables.playlistType = AppConstants.type_myPlaylists;
					if(playlist != null) {
						playlist.clear();
					}
					playlist.addAll((Collection<NapTrack>) netres.response);
					
					bindPlayList();
				} else {
						// The fetched tracks replace listToSave, and savePlaylists then appends
						// the selected songs to them under the chosen playlist's id and name.
						if(listToSave != null) {
							listToSave.clear();
						}
						listToSave.addAll((Collection<NapTrack>) netres.response);
						savePlaylists(selectedPlaylistId, selectedPlaylistDesc);
				}
			} else {	
				//it is done saving.
				finish();
			}
		} else { // response status != 1
			String errorCodeName = netres.errorCodeName;
			if(netres.responseStatus == NetworkController.NET_RES_FAILURE) {
				if(netres.errorCodeName != null){
					// A 401 name ends the session; any other name is shown as the message as it
					// is.
					if(netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())){
						sessionError();
					 } else {

					  final String errorMessage = netres.errorCodeName;
							runOnUiThread(new Runnable() {
								public void run() {
									errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(R.string.ok_button_text), dialogListener);
								}
							});						
					 }
				
				} else {
					
					// With no error name, a generic message is shown, and error code 405 adds the
					// session-timeout text.
					runOnUiThread(new Runnable() {
						public void run() {
							String errorMessage = "" + getText(R.string.unexpected_error);
							switch(errorCode) {
								case 405:
									errorMessage += getText(R.string.session_timeout_msg);
									
									break;
							}
							errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(R.string.ok_button_text), dialogListener);
						
						}
					});
			
				}
			}
		}
	}
	
	/**
	 * Copies this activity's error dialog into the base class field so the base handler can deal
	 * with it.
	 */
	public void onClick(DialogInterface dialog, int which){
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}

	/**
	 * Clears playPlaylistClicked and fetches the tracks of selectedPlaylistId, which is set just
	 * before this call.
	 */
	private void goToSelectedItemDetail(String itemUrl) {
	  playPlaylistClicked = false; 
	  requestTracksByPlaylist(itemUrl);
	}	
}
