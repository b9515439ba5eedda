/*
 * Shows a list of artist tracks, first filled from the cached AppVariables.artistAutomixList, and
 * for a chosen artist asks the NetworkController for an automix by that artist's id. The automix
 * result is then played, appended to the player queue, or passed to the playlist-saving screen.
 * Each request path sets requestType and isInConnectingState before the network call, and
 * netResultReceived uses those flags to route the response. mState, set before an automix request,
 * decides in playOrEnqueueOrPlaylistAll what happens to the tracks. State shared with other
 * screens lives in MusicPlayerService.playerQueue, currentSongIndex and several AppVariables
 * lists.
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
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.ArtistAutomixAdapter;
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

public class ArtistAutomixViewActivity extends BishopActivity implements NetResultHandler,View.OnClickListener,DialogInterface.OnClickListener{

	private CustomListView list;
	private ArtistAutomixAdapter napListAdapter;
	final Context context = this;
    private String searchInputText;
    private AlertDialog errorDialog;
    private int errorCode;
    final DialogInterface.OnClickListener dialogListener = this;
	
    /**
     * Backing list for the adapter; rows are only ever appended here, never cleared, so search
     * results land after the rows already shown.
     */
    private ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
	private NapTrack napTrackToSave;
	
	/**
	 * Values of requestType, which tells netResultReceived what kind of response the pending
	 * request will return.
	 */
	private final int SEARCH = 0;
	private final int REQUEST_AUTOMIX = 1;
	private int requestType;
	private boolean willPlay = false;
	
	/**
	 * Values of mState, chosen when an automix is requested and read when its tracks arrive.
	 */
	private final int PLAY_ALL = 0;
	private final int ADD_TO_QUEUE=1;
	private final int SAVE_TO_PLAYLISTS = 2;
    private int mState;
    /**
     * Handler bound to the thread that creates the activity, used to delay the start of playback.
     */
    private final Handler mHandler = new Handler();
	private String artistName;
	/**
	 * Row last tapped or long-pressed; the context menu actions request an automix for this track.
	 */
	private NapTrack selectedNaptrack;
	
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.artist_automix_screen);
		 String title = ""+getText(R.string.radio_station_title);
		 ((TextView) this.findViewById(R.id.title_bar_title)).setText(title);
		 list = (CustomListView) findViewById(R.id.artist_automix_torraria_radio);
		 list.setOnCreateContextMenuListener(this);
		 bishop.setNavBarHandler(this);
	     bishop.getnavBarListener().setOnIconID(-1);
		 this.redirectActivity(this);
		 
		 // Copies the cached list so rows from an earlier automix appear at once, without a
		 // network request.
		 if(AppVariables.artistAutomixList.size()>=1)
		 {
			 napTrackList.addAll(AppVariables.artistAutomixList);
		 }
		 
		 loadTracksToCustomListView();
		 
	    
	}
	
	public void onStop()
	{
		super.onStop();
	}
	
    @Override
	public void onResume() {
        bishop.setNavBarHandler(this);
        bishop.getnavBarListener().setOnIconID(-1);
    	super.onResume();  
   	}
    
    public void onStart(){
    	super.onStart();
    }
	
    /**
     * Only a non-empty term starts a request. With an EditText the keyboard is hidden and the
     * trimmed text is cached in AppVariables, and willPlay is set false; without one willPlay is
     * set true. The response is handled under SEARCH.
     */
    public void doArtistSearch(String searchTerm,EditText et)
    {
    	if(searchTerm!=null && searchTerm.length()>=1)
        {
        	if(et!=null)
			{
	        	InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
				willPlay = false;
				AppVariables.artistAutomixSearchTerm = ""+et.getText();
				AppVariables.artistAutomixSearchTerm = AppVariables.artistAutomixSearchTerm.trim();
			}
			else
			willPlay = true;
			
			
			progressDialog = NapUtils.showProgressDialogWithButton(this,
		    		getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
			
			networkController = NetworkController.getInstance();
			networkController.searchTransaction_(searchTerm, AppConstants.listType_artist,this);
			// Both fields must be set before the response arrives: netResultReceived ignores
			// responses while isInConnectingState is false, and picks its branch by requestType.
			isInConnectingState = true;
			requestType = SEARCH;
        }
    }
    
    /**
     * Uses only the first element's artistId, so an empty list makes get(0) throw. Unlike the
     * single-track overload it does not build a station record and leaves napTrackToSave as it
     * was.
     */
    private void requestAutomix(int state,ArrayList<NapTrack> automixNapTrack)
    {
    	progressDialog = NapUtils.showProgressDialogWithButton(this,
	    		getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
		mState = state;
		networkController = NetworkController.getInstance();
		String firstArtistIdFound = automixNapTrack.get(0).artistId;
		networkController.autoMixByArtistTransaction_(firstArtistIdFound,this);
		
		
		isInConnectingState = true;
		requestType = REQUEST_AUTOMIX;
    }
    
    private void requestAutomix(int state,NapTrack automixNapTrack)
    {
    	progressDialog = NapUtils.showProgressDialogWithButton(this,
	    		getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
		mState = state;
		// Builds the station record added to radio history once the automix arrives; stationId is
		// "NAP" plus the trimmed artist name, so an artist " Foo " gives "NAPFoo", with
		// stationDesc "Foo".
		NapTrack naptrack = new NapTrack();
		naptrack.stationId = "NAP"+automixNapTrack.artistName.trim();
		naptrack.stationDesc = automixNapTrack.artistName.trim();
	 	final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so January gives 0 + 1 = 1; the stored date is
        // month/day/year with no zero padding.
        int mMonth = c.get(Calendar.MONTH) + 1;
        int mDay = c.get(Calendar.DAY_OF_MONTH);
     	naptrack.automixedDate = mMonth+"/"+mDay+"/"+mYear;
     	
     	napTrackToSave = naptrack;
     	
    	networkController = NetworkController.getInstance();
		String firstArtistIdFound = automixNapTrack.artistId;
		networkController.autoMixByArtistTransaction_(firstArtistIdFound,this);
		
		
		isInConnectingState = true;
		requestType = REQUEST_AUTOMIX;
    }
    
    /**
     * Works like the single-track requestAutomix but always uses PLAY_ALL; if showing the progress
     * dialog throws, the exception is only printed and the request is still sent.
     */
    public void playButtonClicked(NapTrack automixNapTrack,EditText et) {
    	try{
    	progressDialog = NapUtils.showProgressDialogWithButton(this,
	    		getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
    	}catch(Exception ex){ex.printStackTrace();}
    	mState = PLAY_ALL;
    	
    	if(et!=null)
		{
    		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
			
	        	AppVariables.artistAutomixSearchTerm = ""+et.getText();
	        	AppVariables.artistAutomixSearchTerm = AppVariables.artistAutomixSearchTerm.trim();
		}
    	
		NapTrack naptrack = new NapTrack();
		naptrack.stationId = "NAP"+automixNapTrack.artistName.trim();
		naptrack.stationDesc = automixNapTrack.artistName.trim();
	 	final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH) + 1;
        int mDay = c.get(Calendar.DAY_OF_MONTH);
     	naptrack.automixedDate = mMonth+"/"+mDay+"/"+mYear;
     	
     	napTrackToSave = naptrack;
		
		networkController = NetworkController.getInstance();
		String firstArtistIdFound = automixNapTrack.artistId;
		networkController.autoMixByArtistTransaction_(firstArtistIdFound,this);
		
		
		isInConnectingState = true;
		requestType = REQUEST_AUTOMIX;
    }
    
    
    /**
     * Puts the station at the front of the recently played list. If it is already first (stationId
     * compared ignoring case) nothing changes. Otherwise a copy of the list is filtered by
     * stationId, the shared list is refilled from it, the station is inserted at index 0, and
     * DBTaskManager task 3 is started on the UI thread to store it.
     */
    private void addRadioHistory(final NapTrack radioNapTrack) 
	{
		if((AppVariables.recentlyPlayedRadioList.size()<=0) ||
				!(radioNapTrack.stationId.equalsIgnoreCase(AppVariables.recentlyPlayedRadioList.get(0).stationId)))
		{
		 ArrayList<NapTrack> tempList = new ArrayList<NapTrack>();
		 tempList.addAll(AppVariables.recentlyPlayedRadioList);
		 for(int i=0;i<AppVariables.recentlyPlayedRadioList.size();i++)
		 {
			 if(AppVariables.recentlyPlayedRadioList.get(i).stationId.equalsIgnoreCase(radioNapTrack.stationId))
			 {
				 tempList.remove(i);
			 }
		 }
		 if(AppVariables.recentlyPlayedRadioList==null)
			 AppVariables.recentlyPlayedRadioList = new ArrayList<NapTrack>();
		 AppVariables.recentlyPlayedRadioList.clear();
		 AppVariables.recentlyPlayedRadioList.addAll(tempList);
		 AppVariables.recentlyPlayedRadioList.add(0, radioNapTrack);
		 try
		 {
			 runOnUiThread(new Runnable() {
	                public void run() {	
	                	new DBTaskManager(context, 3,radioNapTrack).execute("");
	   	   			  }
	   	    });
		 }
		 catch(Exception ex){ex.printStackTrace();}
		}
	}
	
	
	/**
	 * Does nothing for an empty list. The first call creates the adapter and both item listeners;
	 * later calls reattach the same adapter and notify it of the appended rows.
	 */
	protected void loadTracksToCustomListView(){
		if(napTrackList!=null && napTrackList.size()>=1){
			runOnUiThread(new Runnable() {
                public void run() {
                	if (napListAdapter == null) {
        				
        				napListAdapter = new ArtistAutomixAdapter(context,
        						napTrackList);
        				list.setAdapter(napListAdapter);
        				
        				list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        					@Override
        					public void onItemClick(AdapterView<?> lv, View v,
        							int position, long id) {
        						// The row id, cast to int, is used as an index into napTrackList,
        						// so adapter ids must match list positions.
        						selectedNaptrack = napTrackList.get((int) id);
        						try{
        							// While the service is playing, a tap opens the context menu
        							// so the user can choose to play, enqueue or save; otherwise
        							// the tap starts an automix with PLAY_ALL. Any exception,
        							// including a null service, is swallowed.
        							if(acService.isPlaying())
        								v.showContextMenu();
        							else
        							{
        								goToSelectedStationDetail(napTrackList.get((int) id));
        							}
        							
        						}
        						catch(Exception ex)
        						{}
        						
        					}
        				});
        				
        				list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

        					@Override
        					public boolean onItemLongClick(AdapterView<?> lv,
        							View v, int position, long id) {
        						// Returning false lets the long press go on to open the context
        						// menu registered in onCreate.
        						selectedNaptrack = napTrackList.get((int) id);
        						return false;
        					}
        				});
        			} else {
        				list.setAdapter(napListAdapter);
        				napListAdapter.notifyDataSetChanged();
        				setProgressBarIndeterminateVisibility(true);
        			}
                }
			});
		}
	}
	
	
	private void goToSelectedStationDetail(NapTrack naptrack) {
		requestAutomix(PLAY_ALL, naptrack);
	}

	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Hands this activity's error dialog to the base class before delegating, so the base
		// handler sees the dialog that was shown here.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}

	
	
	@Override
	public void netResultReceived(NetworkResponse netres) {
		// A response is acted on only while a request is pending; the flag is cleared first, so
		// each response is processed once.
		if(checkNetworkError(netres))
		{
			
		}
		else if( isInConnectingState )
        {
			isInConnectingState = false;
			if(reloadAfterLogin(netres))
			{
		    	reload();
			}
			else
			{
				if(netres.responseStatus==NetworkController.NET_RES_SUCCESS){
					if(requestType==REQUEST_AUTOMIX){
						
						try{
							if(progressDialog!=null && progressDialog.isShowing())
								progressDialog.dismiss();
						}catch(Exception ex){}
				    	
						// The response is copied into a fresh list before use. If it is not an
						// ArrayList the cast throws and the method returns after the progress
						// dialog was dismissed; an empty result does nothing.
						ArrayList<NapTrack> napList;
						try
						{
							napList = new ArrayList<NapTrack>();
						}
						catch(Exception ex)
						{
							finish();
							return;
						}
						int size;
						try
						{
							size = ((ArrayList<NapTrack>)netres.response).size();
						}
						catch(Exception ex)
						{
							return;
						}
						if(size>0)
						{
							try
							{
								if(napList!=null)
								napList.clear();
								napList.addAll((ArrayList<NapTrack>)netres.response);
								playOrEnqueueOrPlaylistAll(napList);
							}
							catch(Exception ex)
							{
								finish();
								return;
							}
						}
					}
					else if(requestType==SEARCH){
						try{
							if(progressDialog!=null && progressDialog.isShowing())
								progressDialog.dismiss();
						}catch(Exception ex){}
						// Search results are appended to the rows already shown rather than
						// replacing them.
						napTrackList.addAll((ArrayList<NapTrack>)netres.response);
						loadTracksToCustomListView();
					}
				}
				else{
					try{
						if(progressDialog!=null && progressDialog.isShowing())
							progressDialog.dismiss();
					}catch(Exception ex){}
				}
				// Runs for any status once the request was handled: a 401 UNAUTHORIZED error name
				// leads to sessionError, and any other name is shown in an alert on the UI thread.
				if(netres.errorCodeName!=null){
					if(netres.errorCodeName.trim().equalsIgnoreCase(("401 UNAUTHORIZED").trim()))
					{
						sessionError();
					}else{
						
						final String errorMessage = netres.errorCodeName;
						runOnUiThread(new Runnable() {
			                public void run() {
			                	errorDialog = NapUtils.showAlertDialogWithButton(context,
			               		 		errorMessage, getText(R.string.ok_button_text),dialogListener);
			                }
						});
					}
				}	
			}
        }
	}

	/**
	 * Marks every track with the first track's artistId in enqueuedFrom, then acts on mState.
	 * ADD_TO_QUEUE with an empty queue falls back to PLAY_ALL, so the tracks start playing.
	 */
	private void playOrEnqueueOrPlaylistAll(ArrayList<NapTrack> naplist){
		if(naplist.size()>=1){


			int cnt = naplist.size();
			for(int i=0;i<cnt;i++){
				naplist.get(i).enqueuedFrom = naplist.get(0).artistId;
			}

			if(MusicPlayerService.playerQueue.size()<1 && mState==ADD_TO_QUEUE)
				mState=PLAY_ALL;

			switch(mState)
			{
			
			case PLAY_ALL:
			{
				// The index is set to the queue's old size before appending, so it points at the
				// first new track; with 5 queued tracks it becomes 5, the first automix track
				// after addAll.
				MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
				MusicPlayerService.playerQueue.addAll(naplist);
				if(napTrackToSave!=null)
					addRadioHistory(napTrackToSave);
				saveQueueIntoDb();

				// The queue and history are already updated at this point; without a service
				// connection only an error dialog is shown and playback is not started.
				if(acService==null)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							errorDialog = NapUtils.showAlertDialogWithButton(context,
		                    		getText(R.string.unable_to_play), getText(R.string.ok_button_text),dialogListener);
						}
					});
					return;
				}

				runOnUiThread(new Runnable() {
					public void run() {
						showDialogBox();
					}
				});
				// Playback starts 100 ms later in preparePlayback, after the loading dialog has
				// been posted to the UI thread.
				mHandler.postDelayed(preparePlayback, 100);			
								
				break;
			}
			case ADD_TO_QUEUE:
			{
				MusicPlayerService.playerQueue.addAll(naplist);
				if(napTrackToSave!=null)
					addRadioHistory(napTrackToSave);
				saveQueueIntoDb();
				break;
			}
			case SAVE_TO_PLAYLISTS:
			{
				// An anonymous or empty auth id gets a sign-up prompt instead of saving.
				if(AppVariables.user.authId.equalsIgnoreCase("anonymous_user") || AppVariables.user.authId.length()==0)
				{
					confirmSignupTorraria(""+getText(R.string.anonymous_user_save_playlist_msg));
					break;
				}
				
    			if(naplist.size()>=1){
    				
    				// Replaces the shared playlistToSave with a new list holding these tracks
    				// before SavePlaylistActivity is opened.
    				if(AppVariables.playlistToSave!=null)
    				{
    					if(AppVariables.playlistToSave.size()>0)
    						AppVariables.playlistToSave.clear();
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
			default:
				break;
			}
		}
	}
	
	/**
	 * Loads the track at currentSongIndex into the service and opens the player screen; anonymous
	 * users get loginRequired instead. A RemoteException from the service is only logged.
	 */
	private Runnable preparePlayback = new Runnable()
	{
		public void run() {	
			try {
				
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user"))/* anonymous account */
				{	
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId,true);;
					Intent next = new Intent();
					next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					next.setClass(context, MusicPlayerActivity.class);
					startActivity(next);
				}
				else{
					loginRequired();
				}
			} catch (RemoteException ex) {
				Log.e(getClass().getName(), ex.toString());
			}
		}
	};
	
	/**
	 * Keeps at most one loading dialog in MusicPlayerService's static slot by dismissing the
	 * previous one first.
	 */
	private void showDialogBox()
	{
    	if(MusicPlayerService.progressDialog!=null)
    		MusicPlayerService.progressDialog.dismiss();
    	MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this,
    		getText(R.string.progress_dialog_loading_text),this);
	}
	

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
		String title = ""+getText(R.string.play_torraria_radio);
		 
		menu.setHeaderTitle(title);
	    // Item ids 4, 9, 6 and 8 are the ones matched in onContextItemSelected.
	    menu.add(0, 4, 0, "  "+getText(R.string.play_now)).setIcon(R.drawable.menu_play_now);
	    menu.add(0, 9, 0, "  "+getText(R.string.add_to_queue)).setIcon(R.drawable.menu_play_now);
	    menu.add(0, 6, 0, "  "+getText(R.string.save_to_playlist)).setIcon(R.drawable.menu_play_now);
	    menu.add(0, 8, 0, "  "+getText(R.string.cancel)).setIcon(R.drawable.menu_cancel);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean result = false;
	    switch(item.getItemId()) 
	    {

			// Each action only requests an automix for selectedNaptrack with its mode; the tracks
			// are handled when the response arrives.
			case 4:
			{
				requestAutomix(PLAY_ALL,selectedNaptrack);
				result = true;
				break;
			}

			case 9:
			{
				requestAutomix(ADD_TO_QUEUE,selectedNaptrack);
				result = true;
				break;
			}
			
			case 6:
			{
				requestAutomix(SAVE_TO_PLAYLISTS,selectedNaptrack);
				result = true;
				break;
			}
			// Cancel consumes the selection without doing anything.
			case 8:
			{
				result = true;
				break;
			}
			default:
			{
				result = super.onContextItemSelected(item);
				break;
			}
	    }
	    return result;
	}

}
