/*
 * Lists the radio stations copied from AppVariables.radioStationsList and turns a chosen station
 * into a batch of tracks that is played, queued, or handed to the save-playlist screen. A tap or
 * context-menu choice reaches requestRadioTracks, which records the station in recent history and
 * sends a network request; a station whose id starts with 'N' instead runs an artist search, whose
 * results feed an automix request. Each request sets requestType and isInConnectingState, and
 * netResultReceived reads them to route the reply, dismiss the progress dialog and call
 * playOrEnqueueOrPlaylistAll with the mode held in mState. Playback starts afterwards through the
 * delayed preparePlayback runnable.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.RadioStationListAdapter;
import com.torraria.bishop.controllers.DBTaskManager;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class RadioStationViewActivity extends BishopActivity 
	implements NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener {

	private CustomListView list;
	final Context context = this;
	final DialogInterface.OnClickListener dialogListener = this;
	private RadioStationListAdapter napListAdapter;
	/**
	 * Set on any tap or long press of a row; the context-menu actions use it, and its stationId is
	 * stamped as enqueuedFrom on every fetched track.
	 */
	private NapTrack selectedNaptrack;
	private ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
	private String artistName;
	private AlertDialog errorDialog;
	private int errorCode;
	/**
	 * Holds SEARCH, REQUEST_AUTOMIX or REQUEST_TRACKS_IN_STATION and decides how netResultReceived
	 * treats the next reply.
	 */
	private int requestType;
	private final int SEARCH = 0;
	private final int REQUEST_AUTOMIX = 1;
	private final int REQUEST_TRACKS_IN_STATION = 2;
	/**
	 * Mode values stored in mState; they share the numbers 0 to 2 with the request constants but
	 * are never compared with requestType.
	 */
	private final int PLAY_ALL = 0;
	private final int ADD_TO_QUEUE = 1;
	private final int SAVE_TO_PLAYLISTS = 2;
	private int mState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_station_screen);
		
		String title = "" + getText(R.string.radio_station_title);
		
		((TextView)findViewById(R.id.title_bar_title2)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.title_bar_title2)).setText(AppVariables.radioGenreTitle);		
		((TextView)findViewById(R.id.title_bar_title)).setText(title);
		((TextView)findViewById(R.id.title_bar_title)).setTextSize(18);
		((TextView)findViewById(R.id.title_bar_title)).setPadding(0, -1, 0, 0);
        
        list = (CustomListView) findViewById(R.id.list_torraria_radio);
        list.setOnCreateContextMenuListener(this);
		
		// Passing -1 leaves the focused tab unchanged, since this screen is not itself a tab.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);

		redirectActivity(this);

		// The rows are copied into a list owned by this activity, and the adapter reads that copy.
		napTrackList.addAll(AppVariables.radioStationsList);
		
		loadTracksToCustomListView();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override 
	public void onResume() {
		// Repeats the onCreate nav bar binding each time the screen returns to the foreground.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	public void doArtistSearch(String artistName) {

		// A null or empty name returns before any progress dialog is shown.
		if(null == artistName || artistName.length()<1)			
			return;
		
		progressDialog = NapUtils.showProgressDialogWithButton(this,
				getText(R.string.progress_dialog_loading_text), getText(
						R.string.cancel_text), this);

		NapTrack naptrack = new NapTrack();

		// The "NAP" prefix marks a station built from an artist name; requestRadioTracks sends any
		// id starting with 'N' back through this method.
		naptrack.stationId = "NAP" + artistName.trim();
		naptrack.stationDesc = artistName.trim();

		// Get the current date to just record the automixed date
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so March is 2 and is stored as 3.
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		naptrack.automixedDate = mMonth + "/" + mDay + "/" + mYear;

		addRadioHistory(naptrack);

		networkController = NetworkController.getInstance();
		networkController.searchTransaction_(artistName,
				AppConstants.listType_artist, this);

		isInConnectingState = true;
		// Makes netResultReceived pass the search results on to requestAutomix.
		requestType = SEARCH;
	}
	
	private void requestAutomix(ArrayList<NapTrack> automixNapTrack) {

		// When no artist is found, only the open progress dialog is closed and no automix request
		// is made.
		if (null == automixNapTrack || automixNapTrack.isEmpty()) {
			try {
				if (null != progressDialog && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception ex) {}
			return;
		}

		networkController = NetworkController.getInstance();
		// Only the first artist in the search results seeds the automix.
		String firstArtistIdFound = automixNapTrack.get(0).artistId;
		networkController.autoMixByArtistTransaction_(firstArtistIdFound, this);

		isInConnectingState = true;
		requestType = REQUEST_AUTOMIX;
	}
	
	private void requestRadioTracks(int state, NapTrack naptrack) {
		
		// Set before the branch, so the artist route still ends in the mode chosen here.
		mState = state;
		
		// The test looks only at the first character of the station id.
		if(naptrack.stationId.charAt(0) == 'N')
		{
			doArtistSearch(naptrack.stationDesc);
			return;
		}
		
		requestType = REQUEST_TRACKS_IN_STATION;
		
		progressDialog = NapUtils.showProgressDialogWithButton(this,
				getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);

		// Saving a station to a playlist does not count as playing it, so the history is left
		// alone.
		if(mState != SAVE_TO_PLAYLISTS)
			addRadioHistory(naptrack);
		
		networkController = NetworkController.getInstance();
		networkController.tracksInRadioStationTransaction_(naptrack.stationId, this);

		isInConnectingState = true;
	}
	
	private void addRadioHistory(final NapTrack radioNapTrack) {
		
		// A station already at the top of the history causes no change and no database write.
		if(AppVariables.recentlyPlayedRadioList.size()>0) {
			if(radioNapTrack.stationId.equalsIgnoreCase(AppVariables.recentlyPlayedRadioList.get(0).stationId))
				return;
		}

		ArrayList<NapTrack> tempList = new ArrayList<NapTrack>();
		tempList.addAll(AppVariables.recentlyPlayedRadioList);
		
		// If this selected station is in the recently played list already, remove it.
		for(int i = 0; i<AppVariables.recentlyPlayedRadioList.size(); i++)
		{
			// Earlier entries for this station, compared case-insensitively, are dropped from the
			// copy so the station appears only at the front.
			if(AppVariables.recentlyPlayedRadioList.get(i).stationId.equalsIgnoreCase(radioNapTrack.stationId))
				tempList.remove(i);
		}
		
		// Clear the recently played radio list and add the tempList, then add
		// this newly selected station to the top of the list.
		AppVariables.recentlyPlayedRadioList.clear();
		AppVariables.recentlyPlayedRadioList.addAll(tempList);
		// The newest station always goes to index 0.
		AppVariables.recentlyPlayedRadioList.add(0, radioNapTrack);

		// now add this radio station to DB
		try {
			// The database task is created and started inside a runnable posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					new DBTaskManager(context, 3, radioNapTrack).execute("");
					
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void requestRadioTracksWithURL(int state, String url) {

		// requestType is left as it was, so the reply is handled according to the previous
		// request; no history entry is written here.
		mState = state;
		
		progressDialog = NapUtils.showProgressDialogWithButton(this,
				getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text), this);

		networkController = NetworkController.getInstance();
		networkController.tracksInRadioStationWithURLTransaction_(url, this);

		isInConnectingState = true;
	}

	protected void loadTracksToCustomListView() {

		if (null == napTrackList)
			return;

		runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {

				// The first call builds the adapter and the row listeners; later calls reuse the
				// adapter and only refresh it.
				if(null == napListAdapter) {
					napListAdapter = new RadioStationListAdapter(context, napTrackList);
					list.setAdapter(napListAdapter);
					        				
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
							
							// napTrackList is indexed by the row id rather than by position.
							selectedNaptrack = napTrackList.get((int) id);

							try {
								
								// While something is playing, the context menu lets the user
								// choose play, queue or save; otherwise the station plays at once
								// in mode 0, PLAY_ALL. Any exception here, such as an unbound
								// service, is swallowed.
								if(acService.isPlaying())
									v.showContextMenu();
								else
									goToSelectedStationDetail(napTrackList.get((int) id));
							} catch (Exception e) {}

							Log.d("", "stationId: "
									+ napTrackList.get((int) id).stationId);
							
						}
					});

					list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> lv,
								View v, int position, long id) {

							selectedNaptrack = napTrackList.get((int) id);
							// Returning false lets the context menu registered on the list still
							// open, with selectedNaptrack already set.
							return false;
						}
					});
				}
				else
				{
					list.setAdapter(napListAdapter);
					napListAdapter.notifyDataSetChanged();
					setProgressBarIndeterminateVisibility(true);
				}
			}
		});
	}
	
	private void goToSelectedStationDetail(NapTrack naptrack) {

		requestRadioTracks(0, naptrack);
	}
	
	private void goToSelectedStationDetailWithURL(String stationURL) {

		requestRadioTracksWithURL(0, stationURL);
	}
		
	public void onClick(View view) {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Passes this activity's error dialog to the base class so the base handler can recognize
		// it.
		super.errorDialog = this.errorDialog;
		
		super.onClick(dialog, which);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void netResultReceived(NetworkResponse netres) {

		if (checkNetworkError(netres))
			return;

		// Replies that arrive while no request is pending are dropped; the flag is cleared so a
		// second delivery is ignored.
		if (!isInConnectingState)
			return;
		isInConnectingState = false;
		
		if(reloadAfterLogin(netres)) {
			reload();
			return;
		}
		
		if(netres.responseStatus == NetworkController.NET_RES_SUCCESS)
		{

			// Both the station-track and automix replies carry the track list to act on.
			if(requestType == REQUEST_TRACKS_IN_STATION || requestType == REQUEST_AUTOMIX)
			{
				
				try {
					if (null != progressDialog && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch(Exception ex){}
				
				ArrayList<NapTrack> napList;
				
				try {
					napList = new ArrayList<NapTrack>();
				} catch (Exception ex1) {					
					finish();							
					return;
				}
				
				
				try {
					// An empty track list leaves the screen as it is after the dialog closes; an
					// exception while copying or acting on a non-empty list finishes the activity.
					if(((ArrayList<NapTrack>)netres.response).size() > 0) {
		
						try {
							if(null != napList)
								napList.clear();
						} catch (Exception ex) {								
							finish();							
							return;
						}
						
						try {
							napList.addAll((ArrayList<NapTrack>)netres.response);
							
							playOrEnqueueOrPlaylistAll(napList);
							
						} catch (Exception ex) {
							finish();
							return;
						}
						
						
					}
					
				} catch (Exception ex) {					
					return;
				}
			}
			else if(requestType == SEARCH)
				requestAutomix((ArrayList<NapTrack>)netres.response);
		}
		else
		{
			try {
				if (null != progressDialog && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception ex) {
				// This try-catch is to avoid the showing of "view not
				// attached to window manager" exception.
			}
		}

		// An error name is shown in an alert whenever the reply carries one, whatever its status.
		if (null != netres.errorCodeName) {
			
			final String errorMessage = netres.errorCodeName;			
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(R.string.ok_button_text), dialogListener);
				}
			});


		}

	}

	private void playOrEnqueueOrPlaylistAll(ArrayList<NapTrack> naplist) {
		
		if (naplist.size() >= 1) {
			
            int cnt = naplist.size();
            for(int i=0;i<cnt;i++) {
            	
            	// Set the track eventtype
            	naplist.get(i).trackEventType = "5003";
            	
            	// Record the station the track was enqueued from
            	naplist.get(i).enqueuedFrom = selectedNaptrack.stationId;
            	
            }
            
            // Adding to an empty queue is turned into playing, so the first fetched track starts.
            if((MusicPlayerService.playerQueue.size() < 1) && (mState == ADD_TO_QUEUE))
        		mState = PLAY_ALL;
            
            switch (mState) {
				case PLAY_ALL: {
		            
		            // Points at the first track about to be appended: with a queue of 5, the index
		            // becomes 5.
		            MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
		    		
		    		MusicPlayerService.playerQueue.addAll(naplist);
		    		
		    		saveQueueIntoDb();
		    		
		            if(acService == null) {
		            	
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text), dialogListener);
							}
						});
		            }else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
            					showDialogBox();
							}
						});
				        // Playback is posted 100 ms later on the main handler, after the loading
				        // dialog has been requested.
				        mHandler.postDelayed(preparePlayback, 100);		    		
		    		}
				}
				break;
				case ADD_TO_QUEUE: {
					
		    		MusicPlayerService.playerQueue.addAll(naplist);
		    		saveQueueIntoDb();
				}
				break;
				case SAVE_TO_PLAYLISTS: { // Save to Playlists
	
					// A user counts as logged in when authId is neither "anonymous_user" nor
					// empty.
					if(!"anonymous_user".equalsIgnoreCase(AppVariables.user.authId) && AppVariables.user.authId.length() != 0) { // if user is logged in
		            			                		
		            	if(naplist.size() >= 1) {
		                		
		            		if(null != AppVariables.playlistToSave) {
		            			if(AppVariables.playlistToSave.size() > 0) 
		            				AppVariables.playlistToSave.clear();

		            			// Any earlier pending list is cleared and replaced, so the save
		            			// screen sees only these tracks.
		            			AppVariables.playlistToSave = null;
		            		}
		            		
		            		AppVariables.playlistToSave = new ArrayList<NapTrack>();
		            		AppVariables.playlistToSave.addAll(naplist);
		            		
		            		Intent next = new Intent();
		            		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                   	next.setClass(this, SavePlaylistActivity.class);                    	                    
		                	startActivity(next);
		            	}
			                
					} else { // If user is not logged in
		            	// Anonymous users get a sign-up prompt instead of the save screen.
		            	confirmSignupTorraria("" + getText(R.string.anonymous_user_save_playlist_msg));	                	
		            }				
				}
				break;
				default: break;
            }
		}	
	}
	
	private final Handler mHandler = new Handler();

	// Starts playback of the current queue entry, or asks anonymous users to log in
	private Runnable preparePlayback = new Runnable() {
		@Override
		public void run() {
			try {
				// Anonymous users are sent to login instead of starting playback.
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")) {
					// Plays the track at currentSongIndex, which playOrEnqueueOrPlaylistAll
					// pointed at the first newly queued track.
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
					Intent next = new Intent();
					next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					next.setClass(context, MusicPlayerActivity.class);
					startActivity(next);
				} else {
					loginRequired();
				}
			} catch (RemoteException ex) {
				Log.e(getClass().getName(), ex.toString());
			}
		}
	};

	private void showDialogBox()
	{
	    // Only one service-wide loading dialog is kept; any earlier one is dismissed before the
	    // new one is stored.
	    if(MusicPlayerService.progressDialog != null)
	    {
	    	MusicPlayerService.progressDialog.dismiss();
	    }
	    MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this, getText(R.string.progress_dialog_loading_text), this);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn){
        
        String title = "" + getText(R.string.play_torraria_radio);			
		menu.setHeaderTitle(title);
        // The item ids 4, 9, 6 and 8 are the values matched in onContextItemSelected.
        menu.add(0, 4, Menu.NONE, ("  " + getText(R.string.play_now))).setIcon(R.drawable.menu_play_now);
        menu.add(0, 9, Menu.NONE, ("  " + getText(R.string.add_to_queue))).setIcon(R.drawable.menu_play_now);
        menu.add(0, 6, Menu.NONE, ("  " + getText(R.string.save_to_playlist))).setIcon(R.drawable.menu_play_now);
        menu.add(0, 8, Menu.NONE, ("  " + getText(R.string.cancel))).setIcon(R.drawable.menu_cancel);
        
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
			switch(item.getItemId())
	        {
	            case 4:
	            {
	            	requestRadioTracks(PLAY_ALL, selectedNaptrack);
	            	return true;
	            } case 9:
	            {
	            	requestRadioTracks(ADD_TO_QUEUE, selectedNaptrack);
	            	return true;
	            } case 6:
	            {
	            	requestRadioTracks(SAVE_TO_PLAYLISTS, selectedNaptrack);
	                return true;
	            } case 8:
	            {
	            	// Cancel consumes the selection and does nothing else.
	            	return true;
	            } default:
	            	return super.onContextItemSelected(item);
	        } 	        
		
	}

}
