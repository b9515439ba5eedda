/*
 * Shows a list of tracks held in the shared AppVariables.songView_list and lets the user play
 * them, queue them, save them to a playlist, open an album, share them, or save a user playlist
 * for offline play. onCreate picks one of two layouts from AppVariables.songViewType: the recently
 * played view gets Saved/All tabs, and every other type gets a single list with a play-all button
 * plus, for user playlists, a save-offline button. loadTracksToListView is the central refresh: it
 * sets each track's saved flag from the file cache, drops unsaved tracks on the Saved tab, and
 * then either binds the adapter or shows a cold-start message. Player-service broadcasts and
 * network replies come back through mHandler and netResultReceived, which re-run the list load and
 * validateSaveButton. Playback appends to MusicPlayerService.playerQueue, saves the queue, shows a
 * loading dialog and posts preparePlayback, which starts the track and opens the player screen.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapListAdapter;
import com.torraria.bishop.controllers.DBTaskManager;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.controls.TabButton;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.CacheUtils;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own network result callback, view click listener and dialog click listener,
 * so the two onClick overloads below serve every button and dialog on this screen.
 */
public class SongViewActivity extends BishopActivity
						 implements NetResultHandler, 
						 View.OnClickListener,
						 DialogInterface.OnClickListener{
	
	// Show the song list
    private CustomListView list;
    /**
     * Kept as final fields so the anonymous runnables and listeners below can pass the activity
     * and its dialog listener without writing SongViewActivity.this each time; alert dialogs built
     * with dialogListener report their button presses to onClick(DialogInterface, int).
     */
    final Context context = this;
    final DialogInterface.OnClickListener dialogListener = this; 
    /**
     * Created on the first load that has tracks to show and reused afterwards; later loads only
     * rebind it and call notifyDataSetChanged.
     */
    private NapListAdapter napListAdapter;
    /**
     * Holds the most recent alert dialog; onClick(DialogInterface, int) hands it to the base class
     * before delegating.
     */
    private AlertDialog errorDialog;
    /**
     * Album details of the last long-pressed row, set by the item long-click listener and read by
     * the view-album menu entry; all stay null until a row has been long-pressed.
     */
    private String longClickedAlbumId;
    private String longClickedAlbumUrl;
    private String longClickedReleased;
    private String longClickedArtistName;
    private String longClickedGenre;
    private int errorCode;
    private int prev_item_position;
    /**
     * Current tab of the recently played layout, "Saved" or "All"; loadTracksToListView compares
     * it with "Saved" to decide whether tracks without a cached file are hidden.
     */
    private String buttonSelected;
    /**
     * Message codes for mHandler. NEW_TRACK_LOADING has no case in handleMessage and would fall to
     * the default branch.
     */
    private static final int REFRESH = 1;	
    private static final int ERROR = 2;	
    private static final int NEW_TRACK_LOADING = 3;
    private static final int NEW_TRACK_LOADED = 4;
	/**
	 * Set to true in onCreate when the launching intent carries the "fromSaved" extra.
	 */
	private boolean isOffline = false;
	
    /**
     * Saves the tab under "buttonSelected" before the base class writes its own state; onCreate
     * reads the same key when the activity is recreated.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	savedInstanceState.putString("buttonSelected",buttonSelected); 
    	super.onSaveInstanceState(savedInstanceState);
    }

    
	/**
	 * Called after onStart, so it overwrites the tab that onCreate chose, but it does not reload
	 * the list.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState){
	    buttonSelected = savedInstanceState.getString("buttonSelected");
	    super.onRestoreInstanceState(savedInstanceState);
	}
    
    /** Handles list refreshes, errors and track loading updates */
    private final Handler mHandler = new Handler() {		    
        // Built as a field initializer, so it binds to the thread that constructs the activity
        // (the main thread); broadcasts and runnables post here to touch views safely.
        @Override
        public void handleMessage(Message msg) {
        	 switch (msg.what){ 	    
         	 	case REFRESH:         	 		
                	// Rebuilds the list from whatever AppVariables.songView_list holds now; the
                	// broadcast receiver sends this only for the recently played view.
                	loadTracksToListView(); 
                	break;
                	
         	 	case ERROR:         	 	
         	 		// Built on the main thread because the handler runs there; the dialog cannot
         	 		// be cancelled, so OK, which finishes the activity, is the only way out.
         	 		AlertDialog.Builder builder = new AlertDialog.Builder(SongViewActivity.this);
	                builder.setTitle(R.string.error);
	                builder.setMessage(R.string.unexpected_error);
	                builder.setPositiveButton(R.string.ok_button_text, 
	                		new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                                finish();
	                            }
	                        });
	                builder.setCancelable(false);
	                builder.show();
                	break;
         	 	
         	 	case NEW_TRACK_LOADED:
        	    	// The progress dialog is a static field on the service, shared by every screen
        	    	// that starts playback, so whichever screen gets this message closes it.
        	    	if(MusicPlayerService.progressDialog != null)
        	    		MusicPlayerService.progressDialog.dismiss();
        	    	break;
         	 		
         	 	default:
         	 		break;
                }
        } 
	};		
	
 public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState); 
	 // Inflate our UI from its XML layout description.
	 if(AppVariables.songViewType != AppConstants.type_myRecentlyPlayed){
		 setContentView(R.layout.song_view_screen);
		 list = (CustomListView) findViewById(R.id.song_view_List);
		 
		 Intent intent = getIntent();
		 // Arrival from saved content on a user playlist with connectivity re-fetches that
		 // playlist's tracks; netResultReceived then compares them with the list already shown and
		 // resyncs the cache when they differ.
		 if(intent!=null && intent.getBooleanExtra("fromSaved", false)){
			isOffline = true; 
			if( AppVariables.songViewType == AppConstants.type_myPlaylists && haveInternet())
				requestTracksByPlaylist(AppVariables.playlistDetailId);
		 }
		 
		 ((Button) findViewById(R.id.image_play_song_view)).setOnClickListener(
		    		new View.OnClickListener() {
			    		// While something is playing, a tap opens the context menu (play now, add
			    		// to queue, and so on) for the whole list instead of replacing playback;
			    		// otherwise all tracks start at once. Exceptions from the service call are
			    		// swallowed.
			    		public void onClick(View v) {
			    			try{
								if(acService.isPlaying()) {
									isPlayAll = true;
									v.showContextMenu();
								}
				    			else {
				    				playAllSongs(true);
				    			}
			    			} catch (Exception ex) {}		
			       	 	}
			          }
		  );
		 
		 ((Button) findViewById(R.id.image_play_song_view)).setOnLongClickListener(new View.OnLongClickListener() {
			// A long press marks the menu as acting on the whole list and returns false so the
			// registered context menu still opens.
			public boolean onLongClick(View v) {
				isPlayAll = true;
				return false;
			}
		});
		 
		  // The save-offline button is shown only for user playlists; validateSaveButton later
		  // sets its text, colour and clickability.
		  if((AppVariables.songViewType == AppConstants.type_myPlaylists) && (findViewById(R.id.song_view_cache_button) != null)){
			  (((Button) findViewById(R.id.song_view_cache_button))).setVisibility(View.VISIBLE);
		  }
			 
		 ((Button) findViewById(R.id.song_view_cache_button)).setOnClickListener(this);
		 
		 //Show the context menu for playing, adding to playlist etc...
		 registerForContextMenu((Button) findViewById(R.id.image_play_song_view));
	  }
	  else{
		   setContentView(R.layout.list_view_with_2tabs_playall);
		  
		   // Show the song list
	       list = (CustomListView) findViewById(R.id.list_view_2tabs_playall_list);
		  
		   ((TabButton) findViewById(R.id.list_view_2tabs_playall_button1)).setOnClickListener(this);
		   ((TabButton) findViewById(R.id.list_view_2tabs_playall_button1)).setText(R.string.saved);
		   ((TabButton) findViewById(R.id.list_view_2tabs_playall_button2)).setOnClickListener(this);
		   ((TabButton) findViewById(R.id.list_view_2tabs_playall_button2)).setText(R.string.all);
		
		   
		   // The tab defaults to Saved, a saved bundle overrides it, and the choice is copied into
		   // buttonSelected for loadTracksToListView to filter on.
		   AppVariables.songViewTabSelected = "Saved";
		   if(savedInstanceState!=null){   
			      AppVariables.songViewTabSelected  = savedInstanceState.getString("buttonSelected");   		 
		   }		        	
	  			
	       buttonSelected = AppVariables.songViewTabSelected;
	    		   
			
		  ((Button) findViewById(R.id.list_view_2tabs_playall_play_all)).setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
	    			try{
						if(acService.isPlaying()) {
							isPlayAll = true;
							v.showContextMenu();
						}
		    			else {
		    				playAllSongs(true);
		    			}
	    			} catch (Exception ex) {}
	       	 	}
		          }
		  );
		
		  ((Button) findViewById(R.id.list_view_2tabs_playall_play_all)).setOnLongClickListener(new View.OnLongClickListener() {
			    public boolean onLongClick(View v) {
			    	isPlayAll = true;
			    	return false;
		    	}
		  });
		
	      //Show the context menu for playing, adding to playlist etc...
	      registerForContextMenu((Button) findViewById(R.id.list_view_2tabs_playall_play_all));	
	  }
	  

	  //Set the title
	  String title = "";
	  
	  // Chart, top songs, recently played and playlist views take their title from
	  // AppVariables.songViewTitle. Any other type needs a non-empty list: the first track's
	  // artist name becomes the title, with a second "songs" line and a smaller, shifted main
	  // title. A null or empty list sends the user back to ExploreActivity.
	  if((AppVariables.songViewType == AppConstants.type_billlboard)|| (AppVariables.songViewType == AppConstants.type_myTopSongs) || (AppVariables.songViewType == AppConstants.type_myRecentlyPlayed) || (AppVariables.songViewType == AppConstants.type_myPlaylists))
		  title = AppVariables.songViewTitle;
	  else if(AppVariables.songView_list == null){
		  Intent n = new Intent();
		  n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  n.setClass(context, ExploreActivity.class);
		  startActivity(n);
		  // Leaves onCreate before the nav bar, list load and context menu listener are set up.
		  return;
	  }
	  else if(AppVariables.songView_list.size() > 0 ){	      
		  NapTrack songItem = AppVariables.songView_list.get(0);
	      title = songItem.artistName;
	      
	      ((TextView) findViewById(R.id.title_bar_title2)).setVisibility(View.VISIBLE);
	      ((TextView) findViewById(R.id.title_bar_title2)).setText(R.string.songs);	      
	      ((TextView) findViewById(R.id.title_bar_title)).setTextSize(18);	      
	      ((TextView) findViewById(R.id.title_bar_title)).setPadding(0, -1, 0, 0);
	    }      
  	  else {
  		  Intent n = new Intent();
  		  n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		  n.setClass(context, ExploreActivity.class);
  		  startActivity(n);
  		  return;
  		}
	  
	  // Set the View Title
	  TextView tv = (TextView) findViewById(R.id.title_bar_title);
	  tv.setText(title);
	  
	  // Repeated in onResume so the shared nav bar reports to this screen again after the user
	  // comes back from another one.
	  bishop.setNavBarHandler(this);  
	  bishop.getnavBarListener().setOnIconID(-1);  
	  
		
	  redirectActivity(this); 
	  
	  // First fill of the list; the context menu listener comes next so long-pressed rows open the
	  // same menu as the play button.
	  loadTracksToListView();		
	  list.setOnCreateContextMenuListener(this);
	  
	  if(findViewById(R.id.btn_reg_upgrade) != null)
	  	findViewById(R.id.btn_reg_upgrade).setOnClickListener(this);
	  
	  validateUserPrivileges();
	}	 
	
    

    /**
     * Closes any pending network transaction and dismisses both this screen's dialog and the
     * service's shared dialog, so neither is left on screen for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isInConnectingState)
        	networkController.closeNetwork();
        isInConnectingState = false;
        
        if(progressDialog != null)
        	progressDialog.dismiss();
        
        if(MusicPlayerService.progressDialog != null)
        	MusicPlayerService.progressDialog.dismiss();
    }
    
    /**
     * Pairs with the registerReceiver call in onStart; queued REFRESH messages are dropped so no
     * reload runs while the screen is stopped.
     */
    public void onStop() {
    	 mHandler.removeMessages(REFRESH);
        unregisterReceiver(mStatusListener);
        super.onStop();
    }
    
    @Override
    public void onResume() {
    	// The recently played tabs have their button state reapplied each time the screen returns
    	// to the front.
    	if(AppVariables.songViewType == AppConstants.type_myRecentlyPlayed)
    		setButtonState();
    	bishop.setNavBarHandler(this);  
    	bishop.getnavBarListener().setOnIconID(-1);
        super.onResume();
    }
	
	@Override
	public void onStart() {
        super.onStart();
        // The receiver is only registered between onStart and onStop, so broadcasts sent while the
        // screen is hidden are missed and the list is only rebuilt by later loads.
        IntentFilter f = new IntentFilter();
        // Actions that we are interested in receiving
        f.addAction("com.torraria.bishop.service.metachanged");
        f.addAction("com.torraria.bishop.service.playbackcomplete");
        f.addAction("com.torraria.bishop.service.trackbuffering");
        f.addAction("com.torraria.bishop.service.trackbuffercomplete");
        f.addAction("com.torraria.bishop.service.downloadupdated");
        registerReceiver(mStatusListener, new IntentFilter(f));
    }
	
	@Override
    public void onRestart() {
        super.onRestart();
    }
    
    // Broadcastreceiver for the MusicPlayerService
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A new track start changes only the recently played view, so only that view reloads.
            if (action.equals("com.torraria.bishop.service.metachanged")) {// When it is changed
            	if(AppVariables.songViewType == AppConstants.type_myRecentlyPlayed)
            		mHandler.sendEmptyMessage(REFRESH);
            	
            } else if (action.equals("com.torraria.bishop.service.playbackcomplete")) {
            	// No action needed
        	}
            else if (action.equals("com.torraria.bishop.service.trackbuffering")) {          	
            	// No action needed
            } else if (action.equals("com.torraria.bishop.service.trackbuffercomplete")) {
          		// The shared loading dialog is dismissed both here and, a little later, through
          		// the NEW_TRACK_LOADED message on the main thread.
          		mHandler.sendEmptyMessage(NEW_TRACK_LOADED);
          		if(MusicPlayerService.progressDialog != null)
        	    	MusicPlayerService.progressDialog.dismiss();
        	    if(AppVariables.songViewType == AppConstants.type_myRecentlyPlayed)
            		mHandler.sendEmptyMessage(REFRESH);
 
            } else if (action.equals("com.torraria.bishop.service.downloadupdated")) {
            	// Debounced: each download update cancels the pending check and schedules a new
            	// one 5 s later, so a burst of updates at 0 s, 1 s and 2 s runs validateSaveButton
            	// once, at about 7 s.
            	if(AppVariables.songViewType == AppConstants.type_myPlaylists){          		
            		mHandler.removeCallbacks(checkSaveState);
            		mHandler.postDelayed(checkSaveState, 5000);
            	}
            }
            
        }
    };
 
	
	private View pre_selected_view = null;

	/**	To go to the player page */
    private Runnable preparePlayback = new Runnable() {
        // Posted 100 ms after the loading dialog appears. Anonymous users are sent to login;
        // anyone else has the service load the track at currentSongIndex in playerQueue, and then
        // the player screen opens. A RemoteException is only logged.
        public void run() {
    		try{
    			if(!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")){
    				acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
    						
    				Intent n = new Intent();
    				n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				n.setClass(context, MusicPlayerActivity.class);
    				startActivity(n);
    							        	    				
    			}
    			else{
    				loginRequired();        	    				
    			}			 	    	    			 
			} catch (RemoteException ex) {
				Log.e(getClass().getName(), ex.toString());
			}//catch						           			
        }//run
    };

	/**
	 * Either binds AppVariables.songView_list to the list view or shows the cold-start text that
	 * suits the view type, tab and account.
	 */
	protected void loadTracksToListView() {
		// Made visible first and hidden again only when nothing is left to show.
		list.setVisibility(View.VISIBLE);
		
		// A null shared list is replaced with an empty one so the size checks below never see
		// null.
		if(AppVariables.songView_list == null)
			AppVariables.songView_list = new ArrayList<NapTrack>();
		
		// An empty list shows cold-start text for recently played and top songs; users without an
		// account (anonymous or empty authId) get a longer text that adds a header about their
		// first songs. Other view types just hide the list.
		if(AppVariables.songView_list.size() < 1) {
			
			//based on cold start messages used for Recently Played page
			if(AppVariables.songViewType == AppConstants.type_myRecentlyPlayed){
				if("Saved".equals(buttonSelected)){

					if(AppVariables.user.authId != "anonymous_user" && (AppVariables.user.authId.length()) != 0)
						showColdStartMessage(true, getString(R.string.offline_recently_played_cold_start_message));
					else
						showColdStartMessage(true, getString(R.string.listen_to_your_first_25_songs)+"\n\n"+getString(R.string.saved_songs_cold_header)+"\n"+getString(R.string.offline_recently_played_cold_start_message));
				}
				else{
					if(AppVariables.user.authId != "anonymous_user" && (AppVariables.user.authId.length()) != 0)
						showColdStartMessage(true, getString(R.string.recently_played_cold_start_message));
					else
						showColdStartMessage(true, getString(R.string.listen_to_your_first_25_songs)+"\n\n"+getString(R.string.all_songs_cold_header)+"\n"+getString(R.string.recently_played_cold_start_message));
				}
			}
			else if(AppVariables.songViewType == AppConstants.type_myTopSongs){
				if(AppVariables.user.authId != "anonymous_user" && (AppVariables.user.authId.length()) != 0)
					showColdStartMessage(true, getString(R.string.my_top_song_cold_start_message));
				else
					showColdStartMessage(true, getString(R.string.listen_to_your_first_25_songs)+"\n\n"+getString(R.string.top_played_songs_cold_header)+"\n"+getString(R.string.my_top_song_cold_start_message));
			}
			
			list.setVisibility(View.GONE);

		}
		else{
			showColdStartMessage(false, "");
			
			//Offline play of items in Recently played
			if(((AppVariables.user.canCache && !AppVariables.user.exceededAllowedDevices) && (AppVariables.user.authId != "anonymous_user" && (AppVariables.user.authId.length()) != 0)) || (AppVariables.songViewType != AppConstants.type_myRecentlyPlayed) || (!"Saved".equals(buttonSelected))){
				// Tracks are listed when the user may cache offline, or the view is not recently
				// played, or the All tab is selected; only the Saved tab of recently played for a
				// user without caching rights gets the offline message in the else branch.
				// runOnUiThread runs the block at once when already on the main thread.
				runOnUiThread(new Runnable() {
					public void run() {
												
						// Each track's saved flag comes from whether the file cache has a URL for
						// its id. On the Saved tab of recently played an unsaved track is removed
						// and i steps back so the shifted element is still checked: for [A
						// unsaved, B saved], A is removed at i=0, i becomes -1 then 0, and B is
						// checked at index 0.
						for(int i=0; i < AppVariables.songView_list.size(); i++)
					    	if(NapFileUtils.cachedSongUrlForId(AppVariables.songView_list.get(i).trackId) != null)
					    		AppVariables.songView_list.get(i).saved = true;
					    	else{
					    		AppVariables.songView_list.get(i).saved = false;
					    		if((AppVariables.songViewType == AppConstants.type_myRecentlyPlayed) && ((SongViewActivity.this.buttonSelected.equalsIgnoreCase("Saved")) ))
					    				AppVariables.songView_list.remove(i--);
					    	}
						
						
						// The filter above may have emptied the list, which brings back the
						// offline cold-start text.
						if((AppVariables.songView_list.size() < 1) && (AppVariables.songViewType == AppConstants.type_myRecentlyPlayed) && ("Saved".equals(buttonSelected)))
						{
							showColdStartMessage(true, getString(R.string.offline_recently_played_cold_start_message));
						}
						else{
							
							// The listeners are attached only once, together with the adapter;
							// they read AppVariables.songView_list when they fire, so they still
							// work after later reloads change its contents.
							if(napListAdapter == null){
								napListAdapter = new NapListAdapter(context, AppVariables.songView_list, AppConstants.listType_track);                
								list.setAdapter(napListAdapter);
								
								//To play the selected song
								list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									// The id passed in is used as the index into songView_list;
									// during playback the tap opens the menu for the whole list
									// rather than for this track.
									public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
										try{
											if(acService.isPlaying()) {
												isPlayAll = true;
												v.showContextMenu();
											}
							    			else {
							    				playSelectedSong((int)id, true);
							    			}
										} catch (Exception ex) {}
									}
								});
								
								//To show the context menu for playing, adding to playlist etc...
								list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
									// Records the row index and its album fields for the context
									// menu and clears isPlayAll so menu actions target this single
									// track; returning false lets the menu open.
									public boolean onItemLongClick(AdapterView<?> lv, View v, int position, long id) {
										isPlayAll = false;
										longClickedTrackId = (int)id;
										longClickedAlbumId =AppVariables.songView_list.get((int)id).albumId;
										longClickedAlbumUrl =AppVariables.songView_list.get((int)id).albumDetailUrl;
										longClickedArtistName =AppVariables.songView_list.get((int)id).artistName;
										longClickedGenre = AppVariables.songView_list.get((int)id).genre;
										longClickedReleased = AppVariables.songView_list.get((int)id).albumReleased;
										return false;
									}
								});
							}
							else{
								// The shared list was changed in place above, so the existing
								// adapter is rebound and notified instead of being rebuilt.
								list.setAdapter(napListAdapter);
								napListAdapter.notifyDataSetChanged();
								setProgressBarIndeterminateVisibility(true);
								
							}
							
							// On a playlist the save-offline button must match the saved flags
							// just computed.
							if(AppVariables.songViewType == AppConstants.type_myPlaylists){	  
								validateSaveButton();
							}
						}
					
					}
				});	
			}
			else{
				// Saved tab of recently played for a user without caching rights.
				showColdStartMessage(true, getString(R.string.saved_album_offline_message));
				list.setVisibility(View.GONE);
			}
		}
		
	}

 	//Shows or hides the cold start message of whichever layout is in use
	private void showColdStartMessage(boolean show, final String coldStartMessage){
		// Only one of the two layouts is inflated, so whether the tabbed layout's message view
		// exists decides which message and scroll view pair is toggled; if neither exists nothing
		// changes. Message and scroll view are always shown or hidden together.
		runOnUiThread(new Runnable() {
			public void run() {
				if(findViewById(R.id.list_view_2tabs_playall_coldstart_message) == null){
					if(findViewById(R.id.song_view_coldstart_message) != null){
						if(show == false){
							((TextView) findViewById(R.id.song_view_coldstart_message)).setVisibility(View.GONE);
							findViewById(R.id.song_view_scrollview).setVisibility(View.GONE);
						}
						else{
							((TextView) findViewById(R.id.song_view_coldstart_message)).setText(coldStartMessage);
							((TextView) findViewById(R.id.song_view_coldstart_message)).setVisibility(View.VISIBLE);
							findViewById(R.id.song_view_scrollview).setVisibility(View.VISIBLE);
						}
					}
				}
				else{
					if(show == false){
						((TextView) findViewById(R.id.list_view_2tabs_playall_coldstart_message)).setVisibility(View.GONE);
						findViewById(R.id.list_view_2tabs_playall_scrollview).setVisibility(View.GONE);
					}
					else{
						((TextView) findViewById(R.id.list_view_2tabs_playall_coldstart_message)).setText(coldStartMessage);
						((TextView) findViewById(R.id.list_view_2tabs_playall_coldstart_message)).setVisibility(View.VISIBLE);
						findViewById(R.id.list_view_2tabs_playall_scrollview).setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Closes any loading dialog already stored on the service and stores a new one, so the static
	 * field never points at an earlier dialog that is still open.
	 */
	private void showDialogBox(){
   	  if(MusicPlayerService.progressDialog != null)
   	    MusicPlayerService.progressDialog.dismiss();
   	  MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this, getText(R.string.progress_dialog_loading_text), this);
	}

	/** Play selected song in the list */
	private void playSelectedSong(final int songIndex, final boolean willPlay){
		boolean willPlayFinal;
		
		// Add-to-queue (willPlay false) still starts playback when the queue was empty, because
		// there would be nothing else to play.
		if(MusicPlayerService.playerQueue.size() < 1){
			if(willPlay == false){
				willPlayFinal = true;
			}
			else
				willPlayFinal = willPlay;
		}
		else
			willPlayFinal = willPlay;
		
		//Add the selected song	in to the playerQueue
		NapTrack songItem = AppVariables.songView_list.get(songIndex);
		songItem.trackEventType = "5001";
		MusicPlayerService.playerQueue.add(songItem);
		saveQueueIntoDb();
		
		if(willPlayFinal){
			            MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size() - 1;
			            
			            // Without a bound player service an unable-to-play alert is shown; the
			            // track stays queued and saved.
			            if (acService == null) {
			                runOnUiThread(new Runnable() {
			                    public void run() {
			                        errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text), dialogListener);
			                    }
			                });
			            }
			            else{
			            	showDialogBox();
			            	// Playback starts from preparePlayback 100 ms later, after the loading
			            	// dialog has been shown.
			            	mHandler.postDelayed(preparePlayback, 100);
			            }
			}
	}
	
	/** To play all songs in playlist */
	private void playAllSongs(boolean willPlay){
		// A null or empty list returns without touching the queue. The same empty-queue rule as
		// playSelectedSong forces playback on an add-to-queue request.
		if(AppVariables.songView_list == null) return;
		else if(AppVariables.songView_list.size() < 1) return;
				
		boolean willPlayFinal = true;
		
		if(MusicPlayerService.playerQueue.size() < 1){
			if(willPlay == false){
				willPlayFinal = true;
			}
			else
				willPlayFinal = willPlay;
		}
		else
			willPlayFinal = willPlay;
		
		if(willPlayFinal == false){
  			MusicPlayerService.playerQueue.addAll(AppVariables.songView_list);  			
  			saveQueueIntoDb();
		}
		else{
            // Set to the old queue size before appending, which is the index of the first appended
            // track: a queue of 2 plus 5 list tracks gives currentSongIndex 2 and a queue of 7.
            MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
  			MusicPlayerService.playerQueue.addAll(AppVariables.songView_list);
  			saveQueueIntoDb();
            if (acService == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text), dialogListener);
                    }
                });
            }
            else{
            	showDialogBox();
            	mHandler.postDelayed(preparePlayback, 100);
            }
		}
             
	}
	
	/**
	 * An AlbumDetailActivity is built through its constructor with the album values, and its class
	 * becomes the intent target; the intent itself carries no extras.
	 */
	private void goToSelectedAlbumDetail(String albumId, String albumDetailurl, String artist_name, String genre, String released){
  		Intent n = new Intent();
		n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AlbumDetailActivity ada = new AlbumDetailActivity(albumId, albumDetailurl, artist_name, genre, released);
		n.setClass(context, ada.getClass());
		startActivity(n);
	}
		
  /**
   * Handles every view registered with this as listener, choosing the branch by view id.
   */
  public void onClick(View view) {
	if (view.getId() == R.id.btn_reg_upgrade){// smart: register / upgrade
		// Users without an account go to login; others open the upgrade page in a browser with
		// their session key formatted into the query.
		String upgradeURL;
		//direct to the login page
		if((AppVariables.user.authId == "anonymous_user") || ((AppVariables.user.authId.length()) == 0)){			
        	Intent n = new Intent();
        	n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	n.setClass(this, LoginActivity.class);
        	startActivity(n);
			return;
		}
		else{//direct to the upgrade page
			// Go to upgrade page
	    	upgradeURL = String.format("https://sms.example/ns/registration/smart_phone/mobile_upgrade.html?&sessionKey=%s&naps_app_id=APP_ID&affiliate_id=7&promo_id=MARKET",
	    			AppVariables.user.sessionKey
	        		);
			Intent upgradeIntent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse(upgradeURL));
			startActivity(upgradeIntent);
		}
	}
	
	else if(view.getId() == R.id.list_view_2tabs_playall_button2){
		 // The All tab works only online: the shared list is cleared in place and refilled from
		 // the database's recently played records. An exception leaves it empty, a null list is
		 // replaced with an empty one, and then the tab state and list are refreshed. Offline, the
		 // tap does nothing.
		 if(haveInternet()){
			 buttonSelected = "All"; 
			 AppVariables.songViewTabSelected = buttonSelected;
			
			 try {
				 if(AppVariables.songView_list != null) {
					 AppVariables.songView_list.clear();
				 }
				 DatabaseController dbc = DatabaseController.getInstance(this);				
				 AppVariables.songView_list.addAll(dbc.getRecentlyPlayed());
			 } catch (Exception ex){
			 }
			 if(AppVariables.songView_list == null){
				 AppVariables.songView_list = new ArrayList<NapTrack>();
			 }
			 setButtonState();
			 loadTracksToListView();
		 }
	}		
	else if(view.getId() == R.id.list_view_2tabs_playall_button1){
		// The Saved tab needs no network and reloads from the current list, where
		// loadTracksToListView removes tracks without a cached file; they stay removed until the
		// All tab refills the list from the database.
		buttonSelected = "Saved"; 
		AppVariables.songViewTabSelected = buttonSelected;
	    if(AppVariables.songView_list != null){
	      setButtonState();
	      loadTracksToListView();
	    }
	    
	}
	else if(view.getId() == R.id.song_view_cache_button){
		// Saving offline needs cache and stream rights, the device limit not exceeded, and an
		// account; otherwise the message names the failing condition: device limit, membership
		// level, or no account.
		if(AppVariables.user.canCache && AppVariables.user.canStream && (!AppVariables.user.exceededAllowedDevices) && AppVariables.user.authId != "anonymous_user" && (AppVariables.user.authId.length()) != 0){ 
			//There are songs not yet cached
			enqueueForCaching();		
		}
		else{
			if(AppVariables.user.authId != "anonymous_user" && (AppVariables.user.authId.length()) != 0){	
				if(AppVariables.user.exceededAllowedDevices)
					showMessage(""+getText(R.string.device_limit));
				else
					showMessage(""+getText(R.string.upgrade_membership_for_offline_play));
			}
			else
				showMessage(""+getText(R.string.anonymous_user_save_playlist_offline_msg));
		}	
	  }
  }	
  
  /**
   * Gives the base class this screen's current error dialog before it handles the button press.
   */
  public void onClick(DialogInterface dialog, int which){
		 super.errorDialog = errorDialog;
		 super.onClick(dialog,which);  
	}

  /**	To save playlist */
  private void goToSaveToPlaylist(){
  	  //direct to the registration page
  	  if((AppVariables.user.authId == "anonymous_user") || ((AppVariables.user.authId.length()) == 0)){
  		// Users without an account are asked to sign up instead of saving.
  		confirmSignupTorraria(""+getText(R.string.anonymous_user_save_playlist_msg));
  		return;
  	  }
  	  
  	  // An empty or null list has nothing to save.
  	  if(AppVariables.songView_list == null) return;
  	  else if(AppVariables.songView_list.size() < 1) return;
  	  
  	  //To save collected selected tracks
  	  if(AppVariables.playlistToSave != null){
  		  // The shared selection is cleared and replaced with a fresh list before the save screen
  		  // starts.
  		  if(AppVariables.playlistToSave.size() > 0)
  			AppVariables.playlistToSave.clear();
  		  AppVariables.playlistToSave = null;
  	  }
  	  AppVariables.playlistToSave = new ArrayList<NapTrack>();
  	  
  	  // isPlayAll decides between the whole list and the last long-pressed track.
  	  if(isPlayAll) 
  	    AppVariables.playlistToSave.addAll(AppVariables.songView_list);
  	  else 
  		AppVariables.playlistToSave.add(AppVariables.songView_list.get(longClickedTrackId));
  	  
  	    Intent n = new Intent();
  		n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		n.setClass(this, SavePlaylistActivity.class);
    	startActivity(n);
		
  }

  /**
   * Markers that netResultReceived uses to route a reply; it checks didDeletePlaylist first, then
   * didSyncPlaylistTracks, then savingToPlaylist, so if more than one is set the first one checked
   * wins.
   */
  private boolean didSyncPlaylistTracks = false;
  private boolean savingToPlaylist = false;
  private boolean didDeletePlaylist = false;
  private boolean didValidateSaveButton = false;
  private boolean failedToSaveDB = false;
  
  /**
   * The sync flag and connecting state are set before the request so its reply is handled as a
   * playlist sync; an exception from the request is swallowed and the flags stay set.
   */
  private void requestTracksByPlaylist(String playlistid) {
  	didSyncPlaylistTracks = true;
  	isInConnectingState = true;
  	networkController = NetworkController.getInstance();
  	try {
  		isInConnectingState = true;
  		networkController.tracksByMyPlaylistIdTransaction_(playlistid, this);
  	} catch (Exception ex) {	
  	}
  }

  /**
   * If an edit empties the playlist it is deleted on the server instead of saved; otherwise the
   * whole current list is sent under the playlist title using the networkController assigned
   * earlier.
   */
  private void saveRevisedPlaylist(String playlist_id){
  	if(AppVariables.songView_list.size() < 1)
  		requestDeletePlaylist(playlist_id);
  	else{
  	  savingToPlaylist = true;
      isInConnectingState = true;
      networkController.savePlaylistTransaction_(AppVariables.user.authId, playlist_id, AppVariables.songViewTitle, AppVariables.songView_list, this);
  	}
  }

  /**
   * A cancellable progress dialog is shown during the delete; netResultReceived finishes the
   * activity when the reply arrives.
   */
  private void requestDeletePlaylist(String playlist_id){
  	didDeletePlaylist = true;
    networkController = NetworkController.getInstance();
    try {
    	isInConnectingState = true;
      	progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
  	  
  	  networkController.deleteMyPlaylistTransaction_(playlist_id, this);
    } catch (Exception ex) {}

  }

  /**
   * Handles replies to the sync, save and delete requests in this order: dismiss the progress
   * dialog, stop on a network error, reload after a login if needed, then act only if a request is
   * marked as pending.
   */
  public void netResultReceived(NetworkResponse netres) {
      try {
    	  if(progressDialog != null && progressDialog.isShowing())
    		progressDialog.dismiss();
  	  } catch (Exception ex) {}
  	
  	if(checkNetworkError(netres)) return;
  	
      if (reloadAfterLogin(netres)) {
          reload();
      } else {
          // Replies arriving when no request is marked pending are ignored, and the mark is
          // cleared before the reply is handled.
          if(isInConnectingState) {
          	isInConnectingState = false;
            // Once past the network-error check, any delete reply closes the screen so the user
            // returns to the playlists.
            if(didDeletePlaylist){//Navigate to the playlists with refresh
  	  		  finish();
    	    }else if (netres.responseStatus == NetworkController.NET_RES_SUCCESS){   
    	    	if(didSyncPlaylistTracks){
    	    		didSyncPlaylistTracks = false;

    	    		//Save the tracks with the new playlistId
    	    		int cnt = 0;
    	    		// A response that is not a track list ends handling quietly and leaves the
    	    		// displayed tracks as they are.
    	    		try{
    	    			cnt = ((ArrayList<NapTrack>) (netres.response)).size();  
    	    		}  
                	catch(Exception e){                		
                		return;
                	}  
    	    		boolean modified = false;

    	    		// The server list counts as modified if its size differs or any position holds
    	    		// a different track id (compared ignoring case); local [a,b,c] against server
    	    		// [a,c,b] differs at index 1, so reordering also counts.
    	    		if(cnt != AppVariables.songView_list.size()){
    	    			modified = true;
    					Log.i("", "** modified 1");
    	    		}
    	    		if(!modified)
	    	    		for(int i = 0; i < cnt; i++){
		        	    	if(!(AppVariables.songView_list.get(i).trackId).equalsIgnoreCase(((NapTrack)(((ArrayList<NapTrack>) (netres.response)).get(i))).trackId)){
		        	    		modified = true;
		        	    		Log.i("", "** modified 2");
		        	    		break;
		        	    	}
	    	    		}

    	    		if(modified){
		  		  		// The playlist's cache entries are deleted before the shared list is
		  		  		// replaced; playlistDetailId must be a numeric string or parseInt throws
		  		  		// here.
		  		  		CacheUtils.deleteTracksFromListOnly(Integer.parseInt(AppVariables.playlistDetailId.trim()), AppConstants.listType_playlists);
		  		  		if(AppVariables.songView_list != null){
		  		  			AppVariables.songView_list.clear();
		  		  			AppVariables.songView_list.addAll((ArrayList<NapTrack>) (netres.response));
		  		  		}
		  		  		else
		  		  			AppVariables.songView_list = (ArrayList<NapTrack>) (netres.response);
		  		  		
		  		  		cnt = AppVariables.songView_list.size();
		  		  		
		  		  		final ArrayList<NapTrack> tempSavedList = new ArrayList<NapTrack>();
		   	    		
		  		  		// Each server track is tagged with the playlist id, title and
		  		  		// isNapPlaylist 0, queued for download when it is not in the cache, added
		  		  		// to the service's saved playlists, and collected for the database.
		  		  		for(int i=0; i < cnt ; i++){
		  		  			AppVariables.songView_list.get(i).savedByPlaylistId = Integer.parseInt(AppVariables.playlistDetailId.trim());
		  		  			AppVariables.songView_list.get(i).playlistDesc = AppVariables.songViewTitle;
		  		  			AppVariables.songView_list.get(i).playlistId = AppVariables.playlistDetailId+"";
		  		  			AppVariables.songView_list.get(i).isNapPlaylist = 0;
		   	    			if(!CacheUtils.trackExistsInCache(AppVariables.songView_list.get(i).trackId))
		   	    				MusicPlayerService.downloadQueue.add(AppVariables.songView_list.get(i));
		   	    			MusicPlayerService.savedPlaylists.add(AppVariables.songView_list.get(i));
		  		  			tempSavedList.add(AppVariables.songView_list.get(i));
		  		  		}
		                
		  		  		loadTracksToListView();
		  		  		//Trigger downloads:         	    				
		  		  		mHandler.removeCallbacks(downloadTrigger);
		  		  		// Any pending download trigger is cancelled and a new one is set for 2 s
		  		  		// later, so repeated syncs start caching only once.
		  		  		mHandler.postDelayed(downloadTrigger, 2000);
		  		  		
		  		  		// Copied into a final local so the posted runnable queries the database
		  		  		// with the id current at this point.
		  		  		final String id = AppVariables.playlistDetailId;
		  		  		
		  		  		runOnUiThread(new Runnable() {
		        			public void run() {
		        				DatabaseController dbc = DatabaseController.getInstance(context);
		        				try {
		        					// Starts two database tasks on the main thread, the second
		        					// only when there are tracks to record; an exception is only
		        					// printed.
		        					new DBTaskManager(context, 2).execute("");
		        					if(tempSavedList.size() > 0)
		        						new DBTaskManager(context, 11, tempSavedList).execute("");

		        				} catch (Exception ex) {
		        					ex.printStackTrace();
		        				}
		        				ArrayList<NapTrack> napList = new ArrayList<NapTrack>();
		        				try {
		        					napList.addAll(dbc.getSavedTracksInPlaylist(id));
		        				} catch (Exception ex){
		        				}
		        				
		        				validateSaveButton();
		        	}});
    	    		}//modified
    	    	}
    	    	else if(savingToPlaylist){	
    	    		
    	    		// A save reply only clears its flag and reloads the list.
    	    		savingToPlaylist = false;
    	    		
    	    		loadTracksToListView();
    	    		
    	    	};    	    	
    	    } else { // error will be shown	    	
          String errorCodeName = netres.errorCodeName;
          // "401 UNAUTHORIZED" triggers the session error handling; any other named failure is
          // shown as an alert, and a failure without a code name shows nothing.
          if ((netres.responseStatus == NetworkController.NET_RES_FAILURE) && (netres.errorCodeName != null)){          	
            if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {						
              sessionError();
		    } else{   	     	   	        	    	
		    	final String errorMessage = netres.errorCodeName;
		        runOnUiThread(new Runnable() {
		            public void run() {
		                errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(R.string.ok_button_text), dialogListener);
		            }
		        });		
		      }
           } //error message shown
          } //if success
        } 
      }
  }
  
	/**
	 * Synchronized on the activity so overlapping calls do not interleave their button updates.
	 * The button starts grey and disabled with the save-offline text. If the playlist is in the
	 * saved queue it reads saved once every track is saved, or saving while tracks are ready to
	 * download. Otherwise it is enabled in cyan: save-offline if every track can be saved, hidden
	 * if none can, and save-available in between.
	 */
	public void validateSaveButton(){
		synchronized(this)
		{
		// With no list or no playlist id there is nothing to judge, and the button is left
		// unchanged.
		if((AppVariables.songView_list == null) || (AppVariables.playlistDetailId == null)) return;
		
		boolean allSaved = false;
		boolean canSaveAll = false;
		
		int noTracksSaved = CacheUtils.getNumberOfTracksSaved(AppVariables.songView_list);
		int noTracksToSave = CacheUtils.getNumberOfTracksToSave(AppVariables.songView_list);		
		
		if(noTracksToSave == (AppVariables.songView_list.size()))
			canSaveAll = true;
		else
			canSaveAll = false;
		
		// allSaved is true once the saved count reaches the saveable count; with zero saveable
		// tracks it is already true. Example: 10 tracks, 6 saveable, 2 saved and not queued gives
		// save-available, enabled.
		if(noTracksSaved >= noTracksToSave)
			allSaved = true;
		else
			allSaved = false;
		
		if(findViewById(R.id.song_view_cache_button) != null)
			((Button) findViewById(R.id.song_view_cache_button)).setVisibility(View.VISIBLE);
		
			if(AppVariables.playlistDetailId != null){
				
				if(findViewById(R.id.song_view_cache_button) != null){
					((Button) findViewById(R.id.song_view_cache_button)).setClickable(false);
					((Button) findViewById(R.id.song_view_cache_button)).setTextColor(Color.GRAY);
					((Button) findViewById(R.id.song_view_cache_button)).setText(R.string.save_offline);
				}
				
				// Any exception here, including a non-numeric playlistDetailId, is swallowed, and
				// the button keeps the grey default set above.
				try{
					if(CacheUtils.trackExistsInSavedQueue(Integer.parseInt(AppVariables.playlistDetailId.trim()), AppConstants.listType_playlists)){
						if(allSaved){
							if(findViewById(R.id.song_view_cache_button) != null)
								((Button) findViewById(R.id.song_view_cache_button)).setText(R.string.saved);
							
						}
						else{
								if(CacheUtils.TracksReadyForDownloading(Integer.parseInt(AppVariables.playlistDetailId.trim()), AppConstants.listType_playlists)){
									int no = noTracksSaved;
									if(findViewById(R.id.song_view_cache_button) != null)
										((Button) findViewById(R.id.song_view_cache_button)).setText(R.string.saving);
								}							
								else{
									if(findViewById(R.id.song_view_cache_button) != null){
										((Button) findViewById(R.id.song_view_cache_button)).setClickable(true);
										((Button) findViewById(R.id.song_view_cache_button)).setTextColor(Color.CYAN);
										if(canSaveAll)
											((Button) findViewById(R.id.song_view_cache_button)).setText(R.string.save_offline);
										else if(noTracksToSave == 0)
											((Button) findViewById(R.id.song_view_cache_button)).setVisibility(View.INVISIBLE);
										else
											((Button) findViewById(R.id.song_view_cache_button)).setText(R.string.save_available);									
									}
								}
								
							}
					}
					else{
						if(findViewById(R.id.song_view_cache_button) != null){
							((Button) findViewById(R.id.song_view_cache_button)).setClickable(true);
							((Button) findViewById(R.id.song_view_cache_button)).setTextColor(Color.CYAN);
							if(canSaveAll)
								((Button) findViewById(R.id.song_view_cache_button)).setText(R.string.save_offline);
							else if(noTracksToSave == 0)
								((Button) findViewById(R.id.song_view_cache_button)).setVisibility(View.INVISIBLE);
							else
								((Button) findViewById(R.id.song_view_cache_button)).setText(R.string.save_available);
						}
					}
				} catch(Exception ex){}
				
				didValidateSaveButton = true;
			}
		}
	}
	
	/**
	 * Builds the alert on the main thread and stores it as errorDialog, so it can be called from
	 * any thread.
	 */
	public void showMessage(final String msg){
		runOnUiThread(new Runnable() {
			public void run() {
				errorDialog = NapUtils.showAlertDialogWithButton(context, msg, getText(R.string.ok_button_text), dialogListener);
			}
		});
	}
	
	/**
	 * Marks every track in the current playlist for offline saving, queues the uncached ones for
	 * download, records new playlist entries in the database and schedules the service to start
	 * caching.
	 */
	public void enqueueForCaching() {

		boolean invalidAccess = false;		
		try{
						
			// The cache directory is created if missing; if that fails or throws, an SD card error
			// is shown and nothing is queued.
			if (!(new File(AppVariables.cachedSongSDCardDir)).exists()){
				if(!(new File(AppVariables.cachedSongSDCardDir)).mkdirs())
					invalidAccess = true;
				else
					invalidAccess = false;
			}
		}catch(Exception ex){
			ex.printStackTrace();			
			invalidAccess = true;
		}finally{
			if(invalidAccess){
				runOnUiThread(new Runnable() {
					public void run() {		
						errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_access_sd), getText(R.string.ok_button_text), dialogListener);
					}
				});
				return;
			}
		}
		
		final ArrayList<NapTrack> tempSavedList = new ArrayList<NapTrack>();
 		
		int cnt = AppVariables.songView_list.size();
		
		//Enqueue for caching
		for(int i=0; i < cnt ; i++){

				// Each track is tagged with the numeric playlist id and title before the duplicate
				// check, which compares on that same id.
				AppVariables.songView_list.get(i).savedByPlaylistId = Integer.parseInt( AppVariables.playlistDetailId.trim());
				AppVariables.songView_list.get(i).playlistDesc = AppVariables.songViewTitle;
	    		AppVariables.songView_list.get(i).playlistId = AppVariables.playlistDetailId;
	    		AppVariables.songView_list.get(i).isNapPlaylist = 0;
				
	    		if(!CacheUtils.trackExistsInCache(AppVariables.songView_list.get(i).trackId))
	    				MusicPlayerService.downloadQueue.add(AppVariables.songView_list.get(i));
	    			
	    		//Save from each playlist
	    		boolean alreadyExists = false;
	    		
	    		// A track joins savedPlaylists and the database batch only once per pair of track
	    		// id (ignoring case) and playlist: a track already saved for playlist 12 is tagged
	    		// again but not added a second time.
	    		for(int j = 0; j < MusicPlayerService.savedPlaylists.size(); j++)
	    			if((MusicPlayerService.savedPlaylists.get(j).trackId).equalsIgnoreCase(AppVariables.songView_list.get(i).trackId) && (MusicPlayerService.savedPlaylists.get(j).savedByPlaylistId == AppVariables.songView_list.get(i).savedByPlaylistId)){
	    				alreadyExists = true;
	    				break;
	    			}
	    		
	    		if(!alreadyExists){	    		
		    		tempSavedList.add(AppVariables.songView_list.get(i));	    		
		    		MusicPlayerService.savedPlaylists.add(AppVariables.songView_list.get(i));
	    		}
			
		  }

		// The database tasks run on the main thread; a failure sets failedToSaveDB and is logged.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					new DBTaskManager(context, 2).execute("");
					if(tempSavedList.size() > 0)
						new DBTaskManager(context, 11, tempSavedList).execute("");
				} catch (Exception ex) {
					failedToSaveDB = true;
					Log.e("", "DB error: Failed to save playlist");					
					ex.printStackTrace();
				}
			}

		});	
		// Debounced like the sync path: caching starts 2 s after the last enqueue.
		mHandler.removeCallbacks(downloadTrigger);
		mHandler.postDelayed(downloadTrigger, 2000);
		
		// The button is refreshed at once to reflect the newly queued tracks.
		validateSaveButton();
	}
	
	
	//Asks the player service to start caching the queued downloads
	private Runnable downloadTrigger = new Runnable() {
		// Does nothing when no player service is bound; errors from the request are ignored.
		public void run() {
			if(acService != null)
				try{
					acService.notifyToCache();
				}catch(Exception ex){}
	  }
	};
	
	/**
	 * Runs checkSaveState through mHandler, so validation happens on the main thread after the
	 * caller returns.
	 */
	public void runCheckingSaveState(){
	      mHandler.postDelayed(checkSaveState, 1);
  }
	
  private Runnable checkSaveState = new Runnable(){
	  public void run(){
	    	validateSaveButton();
	  }
  };
  
  /**
   * True when the menu comes from the play-all button or from a row tap during playback, false
   * after a row long-press; it decides whether menu actions use the whole list or
   * longClickedTrackId.
   */
  private boolean isPlayAll = false;
  /**
   * Stays -1 until a row is long-pressed; the play actions skip a single-track request while it is
   * -1.
   */
  private int longClickedTrackId = -1;
  
 //Methods for the context menu
 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn){
	 	// The header defaults to the play-song text; a whole-list menu on the chart view names the
	 	// chart by country code, US, DE, or a general title for any other code.
	 	String title = "" + getText(R.string.play_song);
	 
    	if(isPlayAll && AppVariables.songViewType == AppConstants.type_billlboard){
    		 if(AppVariables.country_code.equalsIgnoreCase("US"))
      		  title = "" + getText(R.string.play_billboard_chart_us);
      	  else if(AppVariables.country_code.equalsIgnoreCase("DE"))
      		  title = "" + getText(R.string.play_billboard_chart_de);
      	  else
      		  title = "" + getText(R.string.play_billboard_chart);
    	}
        
	 menu.setHeaderTitle(title);
     // Item ids 4, 9, 6, 7, 8 and 16 to 18 must match the cases in onContextItemSelected; view
     // album (7) appears only for a single long-pressed track.
     menu.add(0, 4, 0, "  " + getText(R.string.play_now)).setIcon(R.drawable.menu_play_now); 
     menu.add(0, 9, 0, "  " + getText(R.string.add_to_queue)).setIcon(R.drawable.menu_play_now);
     menu.add(0, 6, 0, "  " + getText(R.string.save_to_playlist)).setIcon(R.drawable.menu_play_now);
     if(!isPlayAll)
    	 menu.add(0, 7, 0, "  " + getText(R.string.view_album)).setIcon(R.drawable.menu_play_now); 
     // Share targets sit in a submenu, ids 16 to 18.
     SubMenu sm = menu.addSubMenu("  " + getText(R.string.share));
     sm.add(0, 16, 0, "  Email");
     sm.add(0, 17, 0, "  Facebook");
     sm.add(0, 18, 0, "  Twitter");
     menu.add(0, 8, 0, "  " + getText(R.string.cancel)).setIcon(R.drawable.menu_cancel);
 }
 
 /**
  * Runs the menu item chosen by the user; handled ids return true and unknown ids go to the base
  * class.
  */
 public boolean onContextItemSelected(MenuItem item){
	  switch(item.getItemId()){
	  case 4: // play now
		  // Play now plays the whole list or the long-pressed track; with no track recorded it
		  // does nothing.
		  if(isPlayAll)
    		  playAllSongs(true);
    	  else if(longClickedTrackId == -1) ;
    	  else
    		  playSelectedSong(longClickedTrackId, true);
		  break;
	  case 9: // add to queue
		  // Add to queue passes willPlay false, which still starts playback when the queue was
		  // empty.
		  if(isPlayAll)
			  playAllSongs(false);
    	  else if(longClickedTrackId == -1) ; 
    	  else
    		  playSelectedSong(longClickedTrackId, false);   	  
		  break;
	  case 6: // save to playlist
		  goToSaveToPlaylist();
		  break;	  
	  // Removes the long-pressed track and returns early if its index is past the end of the list.
	  // Outside playlists it deletes the cache entry, removes the track and finishes when the list
	  // becomes empty. In a playlist it also sends the revised list, which deletes the playlist on
	  // the server when it is empty.
	  case 11: // remove from playlist
		  if(AppVariables.songView_list.size() - 1 < longClickedTrackId) return true;
		  
		  if(AppVariables.songViewType != AppConstants.type_myPlaylists){
			  CacheUtils.deleteATrackFromCache(AppVariables.songView_list.get(longClickedTrackId).trackId, AppVariables.songView_list.get(longClickedTrackId).savedByPlaylistId, AppConstants.listType_playlists);
              AppVariables.songView_list.remove(longClickedTrackId);
              if(AppVariables.songView_list.size() < 1)
            	  finish();
              loadTracksToListView();
		  }
		  else {
			  CacheUtils.deleteATrackFromCache(AppVariables.songView_list.get(longClickedTrackId).trackId, AppVariables.songView_list.get(longClickedTrackId).savedByPlaylistId, AppConstants.listType_playlists);
		      // Read before the removal, since removing the only track would leave no element to
		      // read the playlist id from.
		      String playlistId = AppVariables.songView_list.get(0).enqueuedFrom;
              AppVariables.songView_list.remove(longClickedTrackId);
              loadTracksToListView();
              saveRevisedPlaylist(playlistId);
		  }
		  break;
	  
	  case 7: // view album
		  // Viewing the album needs both the id and the URL from the last long-press.
		  if(longClickedAlbumId == null)
			  return true;
		  
		  if(longClickedAlbumUrl == null)
			  return true;
		  
		  goToSelectedAlbumDetail(longClickedAlbumId, longClickedAlbumUrl, longClickedArtistName, longClickedGenre, longClickedReleased);
		  break;
		  
	  // Cancel just consumes the selection.
	  case 8: // cancel
		  return true;
		  
	  // Sharing returns false on a null or empty list. A single track shares its id together with
	  // its album id; a whole-list share uses the first track's album outside user playlists and
	  // the playlist id inside them.
	  case 16: // share by email
		  if(AppVariables.songView_list == null )
			  return false;
		   
		  if(AppVariables.songView_list.size() < 1)
			  return false;
		  if(!isPlayAll)
			  shareSong(AppVariables.songView_list.get(longClickedTrackId).trackId, AppConstants.type_email, AppConstants.type_share_song, AppVariables.songView_list.get(longClickedTrackId).albumId);
		  else if(AppVariables.songViewType != AppConstants.type_myPlaylists)
			  shareSong(AppVariables.songView_list.get(0).albumId, AppConstants.type_email, AppConstants.type_share_album, AppVariables.songView_list.get(0).albumId);
		  else
			  shareSong(AppVariables.playlistDetailId, AppConstants.type_email, AppConstants.type_share_user_playlist, null);
		  break;
		  
	  // Same choice of song, album or playlist as the email case, for the second share target.
	  case 17: // share on Facebook
		  
		  if(AppVariables.songView_list == null )
			  return false;
		  
		  if(AppVariables.songView_list.size() < 1)
			  return false;
		  if(!isPlayAll)
		  shareSong(AppVariables.songView_list.get(longClickedTrackId).trackId, AppConstants.type_facebook, AppConstants.type_share_song, AppVariables.songView_list.get(longClickedTrackId).albumId);
		  else if(AppVariables.songViewType != AppConstants.type_myPlaylists)
			  shareSong(AppVariables.songView_list.get(0).albumId, AppConstants.type_facebook, AppConstants.type_share_album, AppVariables.songView_list.get(0).albumId);
		  else
			  shareSong(AppVariables.playlistDetailId, AppConstants.type_facebook, AppConstants.type_share_user_playlist, null);
		  break;
		  
	  // Same choice again for the third share target.
	  case 18: // share on Twitter
		  if(AppVariables.songView_list == null )
			  return false;
		  
		  if(AppVariables.songView_list.size() < 1)
			  return false;
		  if(!isPlayAll)
			  shareSong(AppVariables.songView_list.get(longClickedTrackId).trackId, AppConstants.type_twitter, AppConstants.type_share_song, AppVariables.songView_list.get(longClickedTrackId).albumId);
		  else if(AppVariables.songViewType != AppConstants.type_myPlaylists)
			  shareSong(AppVariables.songView_list.get(0).albumId, AppConstants.type_twitter, AppConstants.type_share_album, AppVariables.songView_list.get(0).albumId);
		  else
			  shareSong(AppVariables.playlistDetailId, AppConstants.type_twitter, AppConstants.type_share_user_playlist, null);
		  break;
		  
	  default:
		  // Unknown ids fall through to the base activity's menu handling.
		  return super.onContextItemSelected(item);
	  }
	  return true;
  }
}
