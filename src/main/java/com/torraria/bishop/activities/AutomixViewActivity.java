/*
 * Shows the radio genres and recently played stations, and turns a chosen station or an artist
 * search into a track list that is played, appended to the player queue or handed to the
 * playlist-saving screen. Each network call goes through the NetworkController singleton with this
 * activity as result handler, after setting requestType and isInConnectingState; netResultReceived
 * then reads requestType to decide what the returned list means. State is shared through static
 * lists in AppVariables and the queue, current index and progress dialog in MusicPlayerService.
 * requestRadioTracks must set mState before track results arrive, because
 * playOrEnqueueOrPlaylistAll switches on it.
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.TorrariaRadioAdapter;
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
import java.util.Collection;

/**
 * Radio screen: lists the radio genres and recently played stations, runs
 * artist automix searches and plays, enqueues or saves radio station tracks.
 */
public class AutomixViewActivity extends BishopActivity implements NetResultHandler,DialogInterface.OnClickListener
{
    /**
     * Selected item.
     */
    private NapTrack selectedNaptrack;
    /**
     * Adapter for rendering and binding Genre list.
     */
    private TorrariaRadioAdapter genreListAdapter;
    /**
     * ArrayList to hold the genres.
     */
    private ArrayList<NapTrack> genreList = new ArrayList<NapTrack>();
    /**
     * Error code of the last network response.
     */
    private int errorCode;
    
    /**
     * Displays error dialog.
     */
    private AlertDialog errorDialog;
    
    /**
     * Context of the view handled.
     */
    final Context context = this;
    /**
     * DialogListener.
     */
    final DialogInterface.OnClickListener dialogListener = this;
    
    /**
     * Search EditText reference.
     */
    private EditText searchInput;
    
    ImageButton playButton;
    private int prev_item_position;
    private View pre_selected_view = null;
    
    /**
     * defining the REQUESTTYPE values.
     */
    private final int SEARCH =0;
    /**
     * These codes tell netResultReceived which transaction the current reply belongs to; only one
     * is tracked at a time, so each new request overwrites the previous code.
     */
    private final int REQUEST_GENRES =1;
    private final int REQUEST_STATIONS =2;
    private final int REQUEST_AUTOMIX =3;
    private final int REQUEST_TRACKS_IN_STATION =4;
    /**
     * Defines the type of request.
     */
    private int requestType;
    
    /**
     * Text for search.
     */
    private String inputText;
    
    /**
     * Boolean value to check for play.
     */
    private boolean willPlay=false;
    
    /**
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
	    // Records whether a request was in flight so onRestoreInstanceState can re-run the search,
	    // then closes any open request and clears the flag and progress dialog before the
	    // superclass saves its state.
	    savedInstanceState.putBoolean("isInConnectingState", this.isInConnectingState);
        if (isInConnectingState) {
            networkController.closeNetwork();
        }
        isInConnectingState = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The search text is saved only while a search field reference is held; without it
        // inputText stays absent and restore does nothing further.
        if(searchInput != null) {
        	savedInstanceState.putString("inputText", searchInput.getText().toString());
        }
		super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * 
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		// A search is re-run only when text was saved, is non-empty and a request was in flight at
		// save time; passing null as the EditText takes the willPlay path, so the result starts an
		// automix instead of opening the artist list.
		this.inputText = savedInstanceState.getString("inputText");

		if (this.inputText != null) 
		{
			if (searchInput != null)
			{
				searchInput.setText(this.inputText);
			}

			if (savedInstanceState.getBoolean("isInConnectingState")) 
			{
				if(this.inputText.length() > 0)
				{
					doArtistSearch(this.inputText, null);	
				}
			}
		}
	}
  /**
   * 
   * @see com.torraria.bishop.activities.BishopActivity#onCreate(android.os.Bundle)
   */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_station_screen);
		((TextView) findViewById(R.id.title_bar_title)).setText(R.string.radio_station_title);
        // onResume repeats these two calls, so the navigation bar handler points back at this
        // screen each time it comes to the front.
        bishop.setNavBarHandler(this);
        bishop.getnavBarListener().setOnIconID(-1);
		redirectActivity(this);
		requestType=SEARCH;
		// Genres are fetched only while the shared cache is empty; a later creation binds straight
		// from AppVariables.radioGenresList without a network call.
		if(AppVariables.radioGenresList.size()<1){
			requestStationGenres();
		}else{
			//do the binding of genres;
			genreList.addAll(AppVariables.radioGenresList);
			bindGenreList();
		}
	}
    
    
    /**
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
	public void onDestroy() 
    {
		super.onDestroy();
        if (isInConnectingState) {
            networkController.closeNetwork();
        }
        isInConnectingState = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        
        // Also dismisses the service's static progress dialog, which showDialogBox opens when
        // playback starts from this screen.
        if(MusicPlayerService.progressDialog != null)
        {
        	MusicPlayerService.progressDialog.dismiss();
        }
	}
    
 
    
	 /**
     * 
     * @see android.app.Activity#onStop()
     */
	public void onStop()
	{
		if (progressDialog != null) {
            progressDialog.dismiss();
        }
		super.onStop();
	}

	 /**
     * 
     * @see android.app.Activity#onResume()
     */
	public void onResume()
	{
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		super.onResume();
	}

	 /**
     * 
     * @see android.app.Activity#onPause()
     */
	public void onPause()
	{		
		super.onPause();
	}

	 /**
     * 
     * @see android.app.Activity#onStart()
     */
	public void onStart()
	{		
		super.onStart();
	}
	

	
	/**
	 * Starts an artist search and returns at once on a null or empty term. A non-null EditText
	 * means the user typed the search: the keyboard is hidden, the trimmed text goes into
	 * AppVariables.artistAutomixSearchTerm and willPlay is cleared, so the result opens the artist
	 * list. A null EditText (restore, or replaying a saved automix station) sets willPlay, so the
	 * result is fed into requestAutomix.
	 */
	public void doArtistSearch(String searchTerm,EditText et) 
	{
		if (searchTerm == null || searchTerm.length() < 1) 
			{
				return;
			}
		if(et!=null)
		{
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
	        willPlay=false;
	        AppVariables.artistAutomixSearchTerm = "" + et.getText();
	        AppVariables.artistAutomixSearchTerm =AppVariables.artistAutomixSearchTerm.trim();
		}else{
			willPlay = true;
		}
		
        progressDialog = NapUtils.showProgressDialogWithButton(AutomixViewActivity.this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), AutomixViewActivity.this); 

        // Builds the station record that preparePlayback adds to the radio history. The "NAP"
        // prefix gives these ids a first character 'N', which requestRadioTracks checks to send
        // them back here; for the term " Adele " the id is "NAPAdele" and the description "Adele".
        NapTrack naptrack = new NapTrack();
		naptrack.stationId = "NAP"+searchTerm.trim();
		naptrack.stationDesc = searchTerm.trim();
		
		Calendar c = Calendar.getInstance();
	  	int mYear = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 gives the usual 1 to 12; the date below is
		// written month/day/year with no zero padding.
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		
		naptrack.automixedDate =  mMonth+"/"+mDay+"/"+mYear;
		napTrackToSave = naptrack;
        
        requestType = SEARCH;
        networkController = NetworkController.getInstance();
        // The artist list type asks for artist matches; the reply reaches netResultReceived while
        // requestType is SEARCH.
        networkController.searchTransaction_(searchTerm, AppConstants.listType_artist, this);
        isInConnectingState = true;
	}
	 /**
     * 
     * @param automixNapTrack Artist search result; its first artist is the automix seed.
     */
	private void requestAutomix(ArrayList<NapTrack> automixNapTrack) 
    {
		// Precondition: the list is non-empty, which netResultReceived ensures by calling this
		// only when listSize is above 0. Only the first artist's id seeds the automix, and
		// REQUEST_AUTOMIX makes the returned tracks go to playOrEnqueueOrPlaylistAll tagged
		// "5006".
		networkController = NetworkController.getInstance();
		//Add to first artist id found in the search result as seedArtist id.
		String firstArtistIdFound = automixNapTrack.get(0).artistId;
		networkController.autoMixByArtistTransaction_(firstArtistIdFound, this);
        isInConnectingState = true;
        requestType = REQUEST_AUTOMIX;
    }
    
    /**
     * Shows a cancellable progress dialog with this activity as its listener, then asks for the
     * genre list; the reply is appended to both the shared cache and genreList.
     */
    private void requestStationGenres(){
    	progressDialog = NapUtils.showProgressDialogWithButton(AutomixViewActivity.this, 
    			getText(R.string.progress_dialog_loading_text), 
    			getText(R.string.cancel_text), AutomixViewActivity.this); 
    	
		networkController = NetworkController.getInstance();
		networkController.radioStationGenresTransaction_(this);
		isInConnectingState = true;
		requestType = REQUEST_GENRES;
    }
    
    
    /**
     * The reply to this request replaces AppVariables.radioStationsList and opens
     * RadioStationViewActivity.
     */
    private void requestRadioStations(String genreId){
    	progressDialog = NapUtils.showProgressDialogWithButton(AutomixViewActivity.this, 
    			getText(R.string.progress_dialog_loading_text), 
    			getText(R.string.cancel_text), AutomixViewActivity.this); 
    	
		networkController = NetworkController.getInstance();
		networkController.radioStationsTransaction_(genreId, this);
		isInConnectingState = true;
		requestType = REQUEST_STATIONS;
    }
    
    // posts the playback start, which also records the radio history
  	private final Handler mHandler = new Handler();
  	
	  
    /**
     * History insertion
     * @param radioNapTrack station to put first in the recently played list
     */
    private void addRadioHistory(NapTrack radioNapTrack){
    	
		// Skips all work when the station is already first in the history, comparing stationId
		// without case. Otherwise every entry with the same id is dropped and the station is put
		// at index 0, keeping the list most recent first; history [B, A, C] with A played becomes
		// [A, B, C].
		if(AppVariables.recentlyPlayedRadioList.size()<=0 || !radioNapTrack.stationId.equalsIgnoreCase(AppVariables.recentlyPlayedRadioList.get(0).stationId)) 
	    {
	  		//before adding check whether the current station is in the list or not
	    	//if it contains then remove and add as the first in the list.
	    	ArrayList<NapTrack> tempList = new ArrayList<NapTrack>();
	    	tempList.addAll(AppVariables.recentlyPlayedRadioList);
	    	
	    	for(int i = 0; i < AppVariables.recentlyPlayedRadioList.size(); i++)
	    	{
	    		if(AppVariables.recentlyPlayedRadioList.get(i).stationId.equalsIgnoreCase(radioNapTrack.stationId))
	    		{
	    			tempList.remove(i);
	    		}
	    	}
	    	
	    	AppVariables.recentlyPlayedRadioList.clear();
	    	AppVariables.recentlyPlayedRadioList.addAll(tempList);
	    	AppVariables.recentlyPlayedRadioList.add(0,radioNapTrack);
	    
	    	try{
	    		  runOnUiThread(new Runnable() {
	    			  
	    			  public void run() {
	    				  // Persists the station through DBTaskManager with task code 3; an
	    				  // exception while posting is only printed, and the in-memory history is
	    				  // already updated either way.
	    				  DBTaskManager tempDBManager = new DBTaskManager(context,3,radioNapTrack);
	    				  tempDBManager.execute("");
	    			   }
	    		  });
	    		  
	    	}
	    	catch(Exception ex){
	    		ex.printStackTrace();
	    	}
	    }

    }
    
    /**
     * Copy of the shared history given to the adapter; loadRecentlyPlayedList refills this same
     * instance rather than replacing it, so the object passed to the adapter constructor is the
     * one updated.
     */
    ArrayList<NapTrack> recentlyPlayedList = new ArrayList<NapTrack>();
    
    private void loadRecentlyPlayedList()
    {
    	recentlyPlayedList.clear();
    	
    	if(AppVariables.recentlyPlayedRadioList.size()>0)
    	{
			recentlyPlayedList.addAll(AppVariables.recentlyPlayedRadioList);
    	}
    }
    
    /**
     * Refreshes the history copy first, then stops if no genres are loaded. The adapter is created
     * once and reused; both branches attach it and the click listener to the list view, and the
     * reuse branch also notifies it of data changes.
     */
    private void bindGenreList(){
		loadRecentlyPlayedList();
		
    	if(genreList.size() < 1)
    	{
    		return;
    	}
    	
    		// View work is posted with runOnUiThread, which runs it at once when already on the UI
    		// thread.
    		runOnUiThread(new Runnable() 
    		{
    			public void run() 
    			{
    				if(genreListAdapter==null)
    				{
    					genreListAdapter = 
    						new TorrariaRadioAdapter(context, genreList, recentlyPlayedList);
    					((CustomListView) findViewById(R.id.list_torraria_radio)).setAdapter(genreListAdapter);
    					registerAdapterListener();
    				}
    				else
    				{
    					((CustomListView) findViewById(R.id.list_torraria_radio)).setAdapter(genreListAdapter);
    					registerAdapterListener();
    					genreListAdapter.notifyDataSetChanged();
    					setProgressBarIndeterminateVisibility(true);
        			
    				}
    			}
    		});
    	
    }
    
    
    private void registerAdapterListener(){
  	  
    	((CustomListView) findViewById(R.id.list_torraria_radio)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
    			// The row id, not the position, is the index into genreList; the genre name is
    			// stored in AppVariables.radioGenreTitle before its stations are requested.
    			AppVariables.radioGenreTitle = genreList.get((int)id).genreName;
    			requestRadioStations(genreList.get((int)id).genreId);
    		}
    	});
    	
    }
    
    /**
     * Closes this screen's and the service's progress dialogs, then opens a buttonless one stored
     * in MusicPlayerService.progressDialog, the field onDestroy also dismisses.
     */
    private void showDialogBox()
    {
    	if(progressDialog != null)
    	{
    		progressDialog.dismiss();
    	}
    	if(MusicPlayerService.progressDialog != null)
    	{
    		MusicPlayerService.progressDialog.dismiss();
    	}
    	
		runOnUiThread(new Runnable() {
			
			public void run() 
			{
				MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(context, getText(R.string.progress_dialog_loading_text), dialogListener);
			}
		});
		
    }

    /**
     * 
     * @see com.torraria.bishop.controllers.NetResultHandler#netResultReceived(com.torraria.bishop.model.NetworkResponse)
     */
	public void netResultReceived(NetworkResponse netres) 
	{
		if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
		errorCode = netres.errorCode;
		// A reply is acted on only while isInConnectingState is still set, so one arriving after
		// saving state or destruction closed the request is ignored. checkNetworkError handles
		// network failures and reloadAfterLogin may re-run the request through reload.
		if (isInConnectingState){
			isInConnectingState = false;
			if (!checkNetworkError(netres)) {
				if(reloadAfterLogin(netres)){
					reload();
				}
				else{
					// A non-null errorCodeName marks a server error: "401 UNAUTHORIZED" in any
					// case leads to sessionError, any other text is shown in an OK dialog whose
					// clicks reach onClick.
					if (netres.errorCodeName != null) {
						if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
	                        sessionError();
	                    }else{
	                    	final String errorMessage = netres.errorCodeName;
	                        runOnUiThread(new Runnable() {
	            				public void run() {
	            					errorDialog = NapUtils.showAlertDialogWithButton(AutomixViewActivity.this, errorMessage, getText(R.string.ok_button_text),dialogListener);
	            				}
	            			});
	                    }
	                }
					else{
	                    // A response that is not a list makes the cast throw, and the screen is
	                    // finished.
	                    int listSize = 0;
	                    try{
	                    	listSize = ((ArrayList<NapTrack>)netres.response).size();
	                    }
	                    catch(Exception e){
	                    	finish();
	                    	return;
	                    }
	                    if (listSize > 0) {
	                    	// Station tracks and automix tracks are copied into a new list and
	                    	// passed to playOrEnqueueOrPlaylistAll; any exception there finishes
	                    	// the activity.
	                    	if(requestType==REQUEST_TRACKS_IN_STATION || requestType==REQUEST_AUTOMIX){
	                    		try 
	                    		{
	                    			if(progressDialog != null && progressDialog.isShowing())
	                    			{
	                    				progressDialog.dismiss();
	                    			}
	                    		} 
	                    		catch (Exception e) {
	                    		}
	                    		
	                    		try 
	                    		{
	                    			ArrayList<NapTrack> napList = new ArrayList<NapTrack>();
	                    			
	                    			if(((ArrayList<NapTrack>)netres.response).size() <= 0)
	                    			{
	                    				return;
	                    			}
	                    			
	                    			if(napList != null)
	                    			{
	                    				napList.clear();
	                    			}
	                    			napList.addAll((ArrayList<NapTrack>) netres.response);
	                    			playOrEnqueueOrPlaylistAll(napList);
	                    		} 
	                    		catch (Exception e) 
	                    		{
	                    			finish();
	                    		}
	                    	}
	                    	else if(requestType==REQUEST_GENRES){
	                    		// Genres are appended, not replaced, both to the shared cache and
	                    		// to this screen's list, and then bound to the view.
	                    		AppVariables.radioGenresList.addAll((ArrayList<NapTrack>) netres.response);
	                    		genreList.addAll((ArrayList<NapTrack>) netres.response);
	                    		for(int i=0;i<genreList.size();i++){
	                    			Log.d("",genreList.get(i).genreName);
	                    		}
	                    		bindGenreList();
	                    	}
	                    	else if(requestType==REQUEST_STATIONS){
	                    		 // The shared station list is replaced by this reply before the
	                    		 // station screen opens.
	                    		 AppVariables.radioStationsList.clear();
	                    		 AppVariables.radioStationsList.addAll((ArrayList<NapTrack>) netres.response);
	                    		 
	                    		 Intent next = new Intent();
	 		                     next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		                     next.setClass(context, RadioStationViewActivity.class);
	 		                     startActivity(next);
	                    	}
	                    	else if(requestType==SEARCH){
	                  		  	if (progressDialog != null && progressDialog.isShowing()) 
	                  		  	{
	                  		  		progressDialog.dismiss();
	                  		  	}
	                  		  	// With willPlay set the search chains straight into an automix
	                  		  	// request for the first artist under a new progress dialog;
	                  		  	// otherwise the artists are stored in
	                  		  	// AppVariables.artistAutomixList and ArtistAutomixViewActivity
	                  		  	// opens.
	                  		  	if(willPlay)
	                  		  	{
	                  		  		runOnUiThread(new Runnable() 
	                  		  		{
	                  		  			public void run() 
	                  		  			{
	                  		  				progressDialog = NapUtils.showProgressDialogWithButton(AutomixViewActivity.this, 
	                  		                        getText(R.string.progress_dialog_loading_text), 
	                  		                        getText(R.string.cancel_text), AutomixViewActivity.this); 
	                  		  			}
	                  		  		});
	                  		  		requestAutomix((ArrayList <NapTrack>)netres.response);
	                  		  	}else{
		                    		  AppVariables.artistAutomixList.clear();
		                    		  AppVariables.artistAutomixList.addAll((ArrayList<NapTrack>) netres.response);
			                    	  Intent next = new Intent();
			                    	  next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					                  next.setClass(context, ArtistAutomixViewActivity.class);
					                  startActivity(next); 
	                  		  	}  
	                    	 }
	                    }else{
	                    	// An empty list ends here: only a non-null errorCodeName gives
	                    	// feedback, using the same 401 and dialog rules as above; with no
	                    	// error name the dialog is just closed.
	                    	if (progressDialog != null && progressDialog.isShowing()) {
	        		            progressDialog.dismiss();
	        		        }
	                    	if (netres.errorCodeName != null) {
	    						if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
	    	                        sessionError();
	    	                    }else{
	    	                    	final String errorMessage = netres.errorCodeName;
	    	                        runOnUiThread(new Runnable() {
	    	            				public void run() {
	    	            					errorDialog = NapUtils.showAlertDialogWithButton(AutomixViewActivity.this, errorMessage, getText(R.string.ok_button_text),dialogListener);
	    	            				}
	    	            			});
	    	                    }
	    	                }
	                    }
	                        
	                }
	                }
	            }
			
		}
		
		
	}

	
	 /**
     * Plays / or enqueues/ or add to a playlist when "Play X tracks", "Enqueue", or "Add to a Playlist" buttons are pressed
     * @param naplist This contains the array of tracks to be enqueued / add / insert into the playList.
     */
    private void playOrEnqueueOrPlaylistAll(ArrayList<NapTrack> naplist)
    {	
		// Does nothing for an empty list. Each track is tagged with an event type and a source:
		// for automix "5006" with the first track's artistId, otherwise "5003" with the selected
		// station's id. mState then decides whether the tracks start playing, join the queue or
		// become a playlist.
		if(naplist.size()>=1){
    		int cnt=naplist.size();
    		for(int i=0;i<cnt;i++){
    			if(requestType==REQUEST_AUTOMIX){
    				naplist.get(i).trackEventType="5006";
    				naplist.get(i).enqueuedFrom=naplist.get(0).artistId;
    			}else{
    				naplist.get(i).trackEventType="5003";
    				naplist.get(i).enqueuedFrom=selectedNaptrack.stationId;
    			}
    		}
    		// Enqueueing onto an empty player queue is turned into play-all, so Add to Queue with
    		// nothing queued starts playback.
    		if(MusicPlayerService.playerQueue.size()<1&&mState==1)
    		{
    			mState=0;
    		}
    		
			switch(mState)
			{
			case 0: // play all
				// Playback starts at the first new track because the index is set to the old queue
				// size before appending; with 3 tracks queued and 10 added, the index becomes 3.
				MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
				MusicPlayerService.playerQueue.addAll(naplist);
				saveQueueIntoDb();
				if(acService == null) { // no player service bound
					runOnUiThread(new Runnable() {

						@Override
						public void run() { // Display error if unable to play track
							errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text),dialogListener);
					}});
					return;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() 
					{
						showDialogBox();	
												
					}});

				// preparePlayback runs 100 ms later on mHandler, after the loading dialog has been
				// posted to the UI thread.
				mHandler.postDelayed(preparePlayback, 100);

				break;
			case 1: // enqueue
				MusicPlayerService.playerQueue.addAll(naplist);
				saveQueueIntoDb();
				break;
			case 2: // save as playlist
				// Anonymous users, or an empty authId, get a sign-up prompt instead of a saved
				// playlist.
				if(AppVariables.user.authId.equals("anonymous_user") || AppVariables.user.authId.length() == 0)
				{
					confirmSignupTorraria(getText(R.string.anonymous_user_save_playlist_msg) + "");
					break;
				}
				
				if(naplist.size()>=1 ){
					// The shared AppVariables.playlistToSave is cleared and replaced by a fresh
					// list holding these tracks before SavePlaylistActivity opens.
					if(AppVariables.playlistToSave!=null){
		    			if(AppVariables.playlistToSave.size()>0){
		    				AppVariables.playlistToSave.clear();
		    			}
		    			AppVariables.playlistToSave = null;
		    		}
					AppVariables.playlistToSave = new ArrayList<NapTrack>();
		            AppVariables.playlistToSave.addAll(naplist);
		            Intent next = new Intent();
		            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            next.setClass(this, SavePlaylistActivity.class);
		            startActivity(next);
				}
				break;
			}
    	}
    }
	    /**
	     * The seednaptrack to be saved to db.
	     */
	    private NapTrack napTrackToSave;
	   
	   /**
	     * Prepares the collected player naptracks for playing.
	     */
	    private Runnable preparePlayback = new Runnable() {

			@Override
			public void run() {
					
					try {		
						// Anonymous users are sent to loginRequired and nothing plays. Otherwise
						// the pending station goes into the radio history, skipped while
						// napTrackToSave is null, the service is told to play the track at
						// currentSongIndex, and the player screen opens.
						if(!AppVariables.user.authId.equalsIgnoreCase("anonymous_user"))
						{	
							if(napTrackToSave != null)
							{
								addRadioHistory(napTrackToSave);
							}
								
							// If this remote call throws, the exception is logged below and the
							// player screen is not opened.
							acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
							Intent next = new Intent();
							next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							next.setClass(context, MusicPlayerActivity.class);
							startActivity(next);
						}else{
							loginRequired();
						}
					}
					catch (RemoteException ex) 
					{
						Log.e(getClass().getName(), ex.toString());
					}
			}
			};
    
    /**
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) 
    {
    	// Hands this screen's error dialog to the superclass before delegating, so the shared
    	// click handling acts on the dialog shown here.
    	super.errorDialog = errorDialog;
    	super.onClick(dialog, which);
    }
    
    /**
     * Remembers which station the row refers to before opening the menu, because
     * onContextItemSelected receives only the menu item and reads selectedNaptrack.
     */
    public void invokeContextMenu(View v, NapTrack naptrack){
    	selectedNaptrack = naptrack;
        v.showContextMenu();
    }
    
   /**
    * Opens the station list with the recently played radio stations, if there are any.
    */
    public void goToRecentlyPlayedView()
    {
    	// Does nothing when the history is empty; otherwise the history is copied into the shared
    	// station list under a fixed title and the station screen opens, the same path a genre's
    	// stations take.
    	if(AppVariables.recentlyPlayedRadioList.size() >= 1)
		{
			AppVariables.radioGenreTitle = "Recently Played Radio";
			AppVariables.radioStationsList.clear();
	    	AppVariables.radioStationsList.addAll(AppVariables.recentlyPlayedRadioList);
	    	Intent next = new Intent();
	    	next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				   
	    	next.setClass(context, RadioStationViewActivity.class);
	    	startActivity(next);
		}
    	
    	return;
    }

    /**
     * mState stores the state of the activity: whether or not PLAY ALL, ENQUEUE, or SAVE AS PLAYLIST is selected.
     */
    private int mState;
    
    /**
     * These values match the case labels 0, 1 and 2 in playOrEnqueueOrPlaylistAll's switch on
     * mState.
     */
    private final int PLAY_ALL = 0;
    private final int ADD_TO_QUEUE = 1;
    private final int SAVE_TO_PLAYLISTS = 2;
    
     /**
     * Plays station / enqueues/ or adds to a playlist sent by the radio station request from server.
     * @param state stores the state of the activity: whether or not PLAY ALL, ENQUEUE, or SAVE AS PLAYLIST is selected.
     * @param naptrack the radio station; ids starting with 'N' are artist automix stations
     */
    private void requestRadioTracks(int state,NapTrack naptrack)
    {
    	// mState is set first on both paths, because it is read only when the tracks come back.
    	// stationId must be non-empty, or charAt(0) throws; ids starting with 'N' are replayed by
    	// a fresh artist search with willPlay set, others fetch the station's tracks.
    	// napTrackToSave is cleared for save-to-playlist, so no history entry is made.
    	mState = state;
    	if(naptrack.stationId.charAt(0) == 'N' )
    	{
    		doArtistSearch(naptrack.stationDesc, null);
    	}
    	else{
	    	requestType = REQUEST_TRACKS_IN_STATION;
	    	progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this); 
			
	    	 if(state!=SAVE_TO_PLAYLISTS){
				 napTrackToSave=naptrack;
			 }else{
					napTrackToSave = null;
			 }
	    	 
	    	 networkController = NetworkController.getInstance();
	    	 networkController.tracksInRadioStationTransaction_(naptrack.stationId, this);
	    	 isInConnectingState = true;
    	}	
	 }
    
    /**
     * To create a contextmenu for the station artist names in the view.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn){
    	String title="";
    	
    	title = ""+getText(R.string.play_torraria_radio);
    	menu.setHeaderTitle(title);
    	
    	// Item ids 4, 9, 6 and 8 are the ones onContextItemSelected switches on; changing one here
    	// needs the same change there.
    	menu.add(0, 4, 0, ("  "+getText(R.string.play_now))).setIcon(R.drawable.menu_play_now);
    	menu.add(0, 9, 0, ("  "+getText(R.string.add_to_queue))).setIcon(R.drawable.menu_play_now);
    	menu.add(0, 6, 0, ("  "+getText(R.string.save_to_playlist))).setIcon(R.drawable.menu_play_now);
    	menu.add(0, 8, 0, ("  "+getText(R.string.cancel))).setIcon(R.drawable.menu_cancel);
    }
	
    
    @Override
    /**
     *  On selection of any context menu items from onCreateContextMenu(ContextMenu,View,ContextMenuInfo) method.
     */
    public boolean onContextItemSelected(MenuItem item){ 
    	boolean returnState = true;
    	// Each handled id returns true, and cancel (8) only closes the menu; any other id goes to
    	// the superclass.
    	switch(item.getItemId()){
    	case 4:
    		requestRadioTracks(PLAY_ALL, selectedNaptrack);
    		returnState = true;
    		break;
    	case 9:
    		requestRadioTracks(ADD_TO_QUEUE, selectedNaptrack);
    		returnState = true;
    		break;
    	case 6:
    		requestRadioTracks(SAVE_TO_PLAYLISTS, selectedNaptrack);
    		returnState = true;
    		break;
    	case 8:
    		returnState = true;
    		break;    	
    	default:
    		returnState = super.onContextItemSelected(item);
    	}
    	return returnState;
    }
    

}
