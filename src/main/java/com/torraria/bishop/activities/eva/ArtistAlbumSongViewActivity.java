/*
 * Shows a genre's top-100 artists, albums or songs (genre "0" for the overall chart) in one list
 * view, with three tab buttons that each start a network request. Replies arrive in
 * netResultReceived, which refills the shared napList and creates or refreshes that tab's adapter
 * on the UI thread, then re-binds the row click handlers. Tapping a song row opens
 * CustomMenuActivity, whose choice adds songs to MusicPlayerService's static queue and shuffle
 * queue, saves the queue and posts preparePlayback, or prepares a playlist save. Only searchType
 * is saved across state restore; the list itself is fetched again.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.eva.NapListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

/**
 * The activity is its own network callback and its own listener for the tab buttons (click, touch,
 * focus) and for dialog buttons, so every callback reads and writes the same fields below.
 */
public class ArtistAlbumSongViewActivity extends BishopActivity implements NetResultHandler,	View.OnClickListener,DialogInterface.OnClickListener, View.OnTouchListener,	View.OnFocusChangeListener {
	
	/**
	 * One list backs all three adapters, because each adapter is built over this instance. It is
	 * cleared and refilled on every successful reply. On the song tab, index 0 is the Play All row
	 * and real songs start at 1.
	 */
	private ArrayList<NapTrack> napList = null;
	
	/**
	 * Aliases of this, so the anonymous runnables and listeners below can pass the activity as a
	 * Context.
	 */
	final	Context	context	=	this;
	final ArtistAlbumSongViewActivity instance	= this;

	/**
	 * One adapter per tab. Each is built on that tab's first reply and reused after that, so
	 * switching tabs swaps adapters instead of rebuilding them.
	 */
	private NapListAdapter artistListAdapter;
	private NapListAdapter albumListAdapter;
	private NapListAdapter trackListAdapter;
	
	/**
	 * The tab last requested. It is saved in onSaveInstanceState and chooses the request that
	 * loadList sends.
	 */
	private int	searchType;
	private	int	errorCode;
	/**
	 * The latest alert shown by this class. onClick(DialogInterface, int) copies it into the
	 * superclass field of the same name before delegating.
	 */
	private AlertDialog errorDialog;
	
	/**
	 * Copied from AppVariables in onCreate, and decides the title, the side image and genreId.
	 */
	int	reqType;
	String genreId;
	String	viewTitle;
	/**
	 * Used only to delay preparePlayback by 100 ms after songs are queued, so the loading dialog
	 * from showDialogBox can show first.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Plays the entry at MusicPlayerService.currentSongIndex, so callers must set that index and
	 * fill the queue before posting this runnable. Users whose authId is "anonymous_user" (case
	 * ignored) get loginRequired instead.
	 */
	private	Runnable preparePlayback = new Runnable(){
		public void run()
		{
			try
			{
				if(!AppVariables.user.authId.equalsIgnoreCase("anonymous_user"))
				{
					// acService is a remote interface, so a failure comes back as RemoteException.
					// The catch below only logs it and does not open the player.
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
					
					
                    Intent intent = new Intent();   	 
               	 	// CLEAR_TOP brings back an existing MusicPlayerActivity in the task, dropping
               	 	// activities above it, instead of stacking a second copy.
               	 	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(context, MusicPlayerActivity.class);        
                    startActivity(intent);
				}
				else {
					
					loginRequired();
					
				}
			}
			catch (RemoteException  e)
			{
				Log.e(this.getClass().getName(), e.toString());
			}
		}		
	};	
	/**
	 * Passed to alerts shown from runnables, so their buttons come back to
	 * onClick(DialogInterface, int).
	 */
	final	DialogInterface.OnClickListener dialogListener	=	this;
	/**
	 * Set by the song-row click handler: true when row 0 (Play All) was tapped. The menu actions
	 * then apply to every song rather than to longClickedTrackId.
	 */
	private	boolean	isPlayAll	=	false;
	/**
	 * Index into napList of the tapped song row. -1 means no row, and the context-menu actions
	 * return early on it.
	 */
	private int	longClickedTrackId	=	-1;
	/**
	 * The View Album action only goes ahead when both this and longClickedAlbumUrl are non-null.
	 */
	private	String	longClickedAlbumId;
	private	String	longClickedAlbumUrl;

	@Override
    public void onSaveInstanceState(Bundle state) {
		// Only the tab is saved. After restore, onRestoreInstanceState asks for the list again
		// through loadList.
		state.putInt("searchType", searchType);
	        super.onSaveInstanceState(state);
	    }   
    
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // getInt returns 0 when the key is missing, and loadList treats 0 as the artist request.
	    searchType = savedInstanceState.getInt("searchType");
	    // onCreate skips loadList when a saved state exists, so a restore sends exactly one
	    // request, from here.
	    loadList();
	}

	
	@Override
	public void onResume()	{
		// Registered again on every resume, as in onCreate, so the nav bar reports to this
		// activity again after another screen has been in front.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		((Button)findViewById(R.id.napList_basic_view_List_button1)).requestFocus();
		super.onResume();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set. It enables the title-bar spinner that updateNapListAdapter turns on.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.list_view_with_3tabs);
		
		reqType	=	AppVariables.artistAlbumSongView_reqType;
		
		// With a reqType other than these two, viewTitle and genreId stay null and that null genre
		// is sent with every request.
		if(reqType==AppConstants.type_top100ByTorraria)
		{
			//set title to top 100
			viewTitle	="Torraria Top 100s";
			// The overall chart is requested as genre "0".
			genreId="0";
			((ImageView)findViewById(R.id.napList_basic_view_List_title_image)).setBackgroundResource(R.drawable.torraria_top_100s_side);
		}
		else if(reqType==AppConstants.type_genre)
		{
			//get title from playlistTitle
			viewTitle	=	AppVariables.playlistTitle;
			genreId	=	AppVariables.artistAlbumSongView_genreId;
			((ImageView)findViewById(R.id.napList_basic_view_List_title_image)).setBackgroundResource(R.drawable.explore_by_genre_side);
		}
		
		((TextView)findViewById(R.id.napList_basic_view_text)).setText(viewTitle);
		
		((Button)findViewById(R.id.napList_basic_view_List_button1)).setOnClickListener(this);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setOnClickListener(this);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setOnClickListener(this);

		((Button)findViewById(R.id.napList_basic_view_List_button1)).setOnTouchListener(this);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setOnTouchListener(this);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setOnTouchListener(this);
		((Button)findViewById(R.id.napList_basic_view_List_button1)).setOnFocusChangeListener(this);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setOnFocusChangeListener(this);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setOnFocusChangeListener(this);
		
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);

		redirectActivity(this);
		// Must exist before loadList, because a reply clears and refills this list.
		napList	=	new	ArrayList<NapTrack>();
		// When restoring, the list is fetched by onRestoreInstanceState instead of here.
		if(savedInstanceState == null)
			loadList();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	
	@Override
	public void	onDestroy()
	{
		super.onDestroy();
		// The network is only closed while a request is still pending. The flag is cleared
		// afterwards, so a late reply is ignored by netResultReceived.
		if(this.isInConnectingState)
		{
		networkController.closeNetwork();
		}
		isInConnectingState 	= 	 false;		
		
		// Both dialogs are dismissed so no window outlives the activity.
		// MusicPlayerService.progressDialog is static and shared with showDialogBox.
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
		}
		
		if(MusicPlayerService.progressDialog!=null)
		{
			MusicPlayerService.progressDialog.dismiss();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	

	/**
	 * Shows a loading dialog whose cancel button reports to onClick(DialogInterface, int), records
	 * the tab, and asks for the artist chart with this activity as the callback. All three tabs
	 * are then reset to btn_off, with cyan text marking the active one, the same colour
	 * setImageFocusChanged uses for an active tab without focus.
	 */
	public void doArtistSearch()
	{
		Log.d("", "------doArtistSearch");
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),getText(R.string.cancel_text), this);
		searchType	=	AppConstants.listType_artist;
		networkController	= NetworkController.getInstance();
		networkController.artistTop100ByGenreTransaction_(genreId,this);
		// netResultReceived only handles a reply while this flag is true.
		isInConnectingState = true;
	
		((Button)findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setBackgroundResource(R.drawable.btn_off);
		
		((Button)findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.CYAN);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.WHITE);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setTextColor(Color.WHITE);
	}
	
	/**
	 * Same steps as doArtistSearch, for the album chart and the second tab.
	 */
	public void doAlbumSearch()
	{
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),getText(R.string.cancel_text), this);
		searchType	=	AppConstants.listType_album;
		networkController	= NetworkController.getInstance();
		networkController.albumTop100ByGenreTransaction_(genreId,this);
		isInConnectingState = true;
	
		((Button)findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setBackgroundResource(R.drawable.btn_off);
		
		
		((Button)findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.WHITE);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.CYAN);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setTextColor(Color.WHITE);
	}
	
	/**
	 * Same steps as doArtistSearch, for the song chart and the third tab. Its reply gets the Play
	 * All row.
	 */
	public void doSongSearch()
	{
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),getText(R.string.cancel_text), this);
		searchType	=	AppConstants.listType_track;
		networkController	= NetworkController.getInstance();
		networkController.trackTop100ByGenreTransaction_(genreId,this);
		isInConnectingState = true;
	
		((Button)findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setBackgroundResource(R.drawable.btn_off);
		
		
		((Button)findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.WHITE);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.WHITE);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setTextColor(Color.CYAN);
	}
	
	
	/**
	 * A success reply that carries artistName only shows the favourite toast and leaves the list
	 * alone. Any other reply closes the loading dialog and is handled only if a request is
	 * pending. A failure with "401 UNAUTHORIZED" calls sessionError, other named failures show an
	 * alert, and a failure with no name is dropped. Every other status counts as success. UI work
	 * goes through runOnUiThread, so this method can run off the main thread.
	 */
	@Override
	public void	netResultReceived(final NetworkResponse netres) {
				
        if(netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null){
                showFavoriteToast();      
        } else{
	        
	        if( progressDialog != null && progressDialog.isShowing() ){
	        	progressDialog.dismiss();      
			}
	          
	        if( isInConnectingState	) {
		    	
				isInConnectingState	 = false;	
				
				if (netres.responseStatus ==  NetworkController.NET_RES_FAILURE){
					if (netres.errorCodeName!=null){
						
						// Both sides are trimmed and compared ignoring case, so "401 unauthorized
						// " also counts as a session error.
						if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())){
							sessionError();
						}
						else
						{
							final	String	errorMessage	= netres.errorCodeName;
							Runnable runnable = new Runnable() {
							    public void run() {
							    	errorDialog = NapUtils.showAlertDialogWithButton(context,errorMessage , getText(R.string.ok_button_text),dialogListener); 
							    }
							};
							
							runOnUiThread(runnable);
						}
		    		}
				}
				else
				{
					
					Log.d("","=============="+((ArrayList<NapTrack>)netres.response).size());
					
					// The list is refilled in place instead of being replaced, so adapters already
					// built over it see the new rows after notifyDataSetChanged.
					napList.clear();
					napList.addAll((ArrayList<NapTrack>)netres.response);
					
					// The tab is chosen by the reply's requestType, not by searchType, so a late
					// reply fills the tab it was requested for.
					if(netres.requestType == NetworkController.CMD_ARTIST_TOP100_BY_GENRE)
					{
						// for artist
						if(artistListAdapter==null)
						{
							// The field is still null here. createNapListAdapter builds the
							// adapter and stores it in the field itself.
							createNapListAdapter(AppConstants.listType_artist, artistListAdapter);
						}
						else
						{
							updateNapListAdapter(AppConstants.listType_artist, artistListAdapter);
						}
					}
					else if(netres.requestType==NetworkController.CMD_ALBUM_TOP100_BY_GENRE)
					{
						// for album
						if(albumListAdapter==null)
						{
							createNapListAdapter(AppConstants.listType_album, albumListAdapter);
						}
						else
						{
							updateNapListAdapter(AppConstants.listType_album, albumListAdapter);
						}						
					}
					else if(netres.requestType==NetworkController.CMD_TRACK_TOP100_BY_GENRE)
					{
						// for track
						if(trackListAdapter==null)
						{
							createNapListAdapter(AppConstants.listType_track,trackListAdapter);
						}
						else
						{
							// On a refresh the first song is copied to index 0 to stand in for the
							// Play All row. For example, [A,B,C] becomes [A,A,B,C]: position 0 is
							// Play All and positions 1 to 3 are A, B and C, which is why the play
							// and save loops start at 1. An empty reply gets no extra row.
							if(!napList.isEmpty())
								napList.add(0, napList.get(0)); // the 'Play All' row, as the adapter adds it
							updateNapListAdapter(AppConstants.listType_track,trackListAdapter);
						}
					}
				}
		    }
		}
	}

       
	/**
	 * Runs on the UI thread. It builds a new adapter over napList for the given type, stores it in
	 * that type's field, sets it on the list view and binds the click handlers. Only the song
	 * adapter gets true as its last argument.
	 */
	private void createNapListAdapter(final int listType, final NapListAdapter adapter)
	{
		Runnable runnable2 = new Runnable() {
    		NapListAdapter napListAdapter	= adapter;
    		int	type	=	listType;
		    public void run() {
		    	if(listType == AppConstants.listType_artist)
		    	{
		    		napListAdapter		= new NapListAdapter(context,napList, listType,false);
		    		artistListAdapter	= napListAdapter;  
		    	}
		    	else if(listType == AppConstants.listType_album)
		    	{
		    		napListAdapter		= new NapListAdapter(context,napList, listType,false);
		    		albumListAdapter	= napListAdapter;
		    	}
		    	else if(listType == AppConstants.listType_track)
		    	{
		    		napListAdapter		= new NapListAdapter(context,napList, listType,true);
		    		trackListAdapter	= napListAdapter;
		    	}
			    

	   	   	   	((CustomListView)findViewById(R.id.napList_basic_view_List)).setAdapter(napListAdapter);
	   	   	   	registerAdapterListener(listType);
		    }

		};
		
		runOnUiThread(runnable2);
	}

	/**
	 * Sets the existing adapter back on the list view, since that view shows only the last adapter
	 * set, re-binds the click handlers for this type and then redraws. It also turns on the
	 * title-bar spinner enabled in onCreate.
	 */
	private void updateNapListAdapter(final int listType, final NapListAdapter adapter)
	{
		   Runnable runnable2 = new Runnable() {
			    NapListAdapter napListAdapter	= adapter;
			    public void run() {
		    		   	   	   	((CustomListView)findViewById(R.id.napList_basic_view_List)).setAdapter(napListAdapter);
		    		   	   	   	// The handlers are bound again because the item-click listener
		    		   	   	   	// holds the list type it was made for.
		    		   	   	   	registerAdapterListener(listType);
		    		   	   	   	napListAdapter.notifyDataSetChanged();
		   		
		   		   	   	   	setProgressBarIndeterminateVisibility(true);
		    }

		};
		runOnUiThread(runnable2);
	}

	
	/**
	 * Replaces any earlier playback loading dialog, keeping it in the static MusicPlayerService
	 * field so onDestroy can close it too.
	 */
	private void showDialogBox()
	{
		if(MusicPlayerService.progressDialog!=null)
		{
			MusicPlayerService.progressDialog.dismiss();
		}
		MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this, getText(R.string.progress_dialog_loading_text), this);	
	}
	
	/**
	 * Opens CustomMenuActivity for a result. bt_index 0 plays now, 1 only adds to the queue, and 2
	 * goes to the playlist save. A missing extra reads as 3 and does nothing, as does a cancel.
	 * isPlayAll decides whether the whole list or longClickedTrackId is used.
	 */
	private void launchCustomMenu()
	{
		launchSubActivity(CustomMenuActivity.class,
                new ResultCallbackIF()
                {
                public void resultOk(Intent data)
                {
                        Log.i("", "***********subactivity completed successfully, result="
                                + data.getIntExtra("bt_index", 3));
                        switch(data.getIntExtra("bt_index", 3))
                        {
                        case 0:
                        	if(isPlayAll)
    						{
                        		playAllSongs(true);
    						}
    						else
    						{
    							playSelectedSong(longClickedTrackId,true);
    						}
                        	break;
                        case 1:
                        	if(isPlayAll)
    						{
                        		playAllSongs(false);
    						}
    						else
    						{
    							playSelectedSong(longClickedTrackId,false);
    						}
                        	break;
                        case 2:
							goToSaveToPlaylist();
                                break;
                        default:
                        	break;
                        }
                }
                
    	public void resultCancel(Intent data)
    	{
    		
        }
} );
	}
	
	/**
	 * Replaces the list view's click and selection listeners each time it is called. An artist or
	 * album row opens that item's detail screen. Song row 0 opens the menu for all songs, and any
	 * other song row opens it for that one song. The row id is used as the napList index.
	 */
	private void registerAdapterListener(final int listType)
	{
		((CustomListView)findViewById(R.id.napList_basic_view_List)).setOnItemClickListener(new AdapterView.OnItemClickListener() {			

	    	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
	    		
	    		// An empty list ignores taps.
	    		if(napList.size()>0)
				{
		    		if(listType == AppConstants.listType_artist )
		    		{
		    			Intent intent = new Intent();   	 
				   	 	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			
		    			// Only the class of this instance is used as the intent target. The intent
		    			// itself carries no extras.
		    			ArtistDetailActivity ada = new ArtistDetailActivity(napList.get((int)(id)));
		                intent.setClass(context, ada.getClass());
		                
		                startActivity(intent);
		    		}
		    		else if(listType == AppConstants.listType_track)
		    		{
		    			if(position==0)
		    			{
					    		if(napList.size()>=1)
					    		{		    				
						    		isPlayAll	=	true;
					    			launchCustomMenu();
					    		}
		    			}
		    			else
		    			{
		    					isPlayAll	=	false;
		    					// The id is kept as a napList index for the play and save actions,
		    					// so it already includes the Play All offset.
		    					longClickedTrackId	=	(int)id;
		    					launchCustomMenu();
		    			}
		    		}
		    		else if(listType == AppConstants.listType_album)
		    		{
			    		Intent intent = new Intent();   	 
			   	 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   	 		AlbumDetailActivity ada = new AlbumDetailActivity(napList.get((int)(id)).albumId,napList.get((int)(id)).albumDetailUrl);
			        	intent.setClass(context, ada.getClass());    
			        	startActivity(intent);  
		    		}
				}
	    	    
	    	}
	    });

		
		((CustomListView)findViewById(R.id.napList_basic_view_List)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView parentView, View childView, int position,long id) {
		    	// Any change of selection resets the global gTimer to 0.
		    	AppVariables.gTimer  	= 0;
		    }
		    public void onNothingSelected(AdapterView parentView) {
		         
		    }
		});
	}
	
	/**
	 * Each tap sends a new request, even for the tab that is already shown.
	 */
	public void onClick(View S) 
	{
		if(S.getId()	== R.id.napList_basic_view_List_button1)
		{
			doArtistSearch();
			
		}
		else if(S.getId() == R.id.napList_basic_view_List_button2)
		{
			doAlbumSearch();
		}
		else if(S.getId() == R.id.napList_basic_view_List_button3)
		{
			doSongSearch();
		}

	}
	
	/**
	 * This class's errorDialog hides the superclass field of the same name, so it is copied across
	 * before the superclass handles the click. The same handler gets the cancel button of the
	 * loading dialogs.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		super.errorDialog=errorDialog;
		super.onClick(dialog, which);
		
	}

	
	/**
	 * 0, 1 and 2 request artists, albums and songs. Any other value falls back to artists.
	 */
	private void loadList()
	{
		
		switch(searchType)
		{
		
		case 0:
			doArtistSearch();
			break;
		case 1:
			doAlbumSearch();
			break;
		case 2:
			doSongSearch();
			break; 
		default:
			doArtistSearch();
			break;
			
		}
		
	}
	
	/**
	 * The song plays at once when the queue is empty, whatever playSongNow says. It is appended to
	 * the queue, the queue is saved, and its new queue index is added to shuffleQueue. For
	 * example, with 3 queued songs the new one lands at index 3, shuffleQueue gets 3, and when
	 * playing, currentSongIndex becomes 3.
	 */
	private	void playSelectedSong(int songIndex, boolean playSongNow)
	{
		boolean play	=	false;
		if(MusicPlayerService.playerQueue.size()<1)
		{
			play	=	true;
			
		}
		else
		{
			play	=	playSongNow;				
		}
		
		// songIndex indexes napList directly, so for the song tab it already allows for the Play
		// All row.
		NapTrack track	=	napList.get(songIndex);
		track.trackEventType	=	"5001";
		MusicPlayerService.addTrackIntoQueue(track);
		
		saveQueueIntoDb();
		
		// Computed after the append, so size-1 is the index of the song just added.
		MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
		
		if(play)
		{				
			MusicPlayerService.currentSongIndex	=	MusicPlayerService.playerQueue.size()-1;
			
			// Without the service the song stays queued and saved, and only a retry alert is
			// shown.
			if(acService==null)
			{
				Log.d(this.getClass().getName(), "=============acService null");
		    	
		    	Runnable runnable = new Runnable() {
				    public void run() {
				    	errorDialog = NapUtils.showAlertDialogWithButton(context,"Unable to play at this moment. Try again" , "OK",dialogListener); 
				    }
				};
				
				runOnUiThread(runnable);
				
			}
			else
			{
				showDialogBox();
				mHandler.postDelayed(preparePlayback,100);		
			}
		}

	}
	
	/**
	 * Queues every real song (index 1 onward). Playback starts now if the queue was empty or
	 * playSongNow is true. Nothing happens when napList is empty.
	 */
	private	void playAllSongs(boolean playSongNow)
	{
		boolean play	=	true;
		
		if(napList.size()>=1)
		{
			if(MusicPlayerService.playerQueue.size()<1)
			{
				play	=	true;
			}
			else
				play	=	playSongNow;
			
			
			// The queue-only path saves and returns without changing currentSongIndex or starting
			// playback.
			if(play==false)
			{
				//add the list to the queue and next
				for(int i=1;i<napList.size();i++)
				{
					MusicPlayerService.addTrackIntoQueue(napList.get(i));
					MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
				}
				saveQueueIntoDb();
				return;
			}
			// Set before the appends, so it points at the first appended song. For example, with 5
			// queued songs and napList [A,A,B,C], the songs A, B and C land at 5, 6 and 7, and
			// playback starts at 5.
			MusicPlayerService.currentSongIndex	=	MusicPlayerService.playerQueue.size();
			
			for(int i=1;i<napList.size();i++)
			{
				MusicPlayerService.addTrackIntoQueue(napList.get(i));
				MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
			}
			saveQueueIntoDb();
				
			if(acService==null)
			{
				Log.d(this.getClass().getName(), "=============acService null");
		    	
		    	Runnable runnable = new Runnable() {
				    public void run() {
				    	errorDialog = NapUtils.showAlertDialogWithButton(context,"Unable to play at this moment. Try again" , "OK",dialogListener); 
				    }
				};
				
				runOnUiThread(runnable);
				
			}
			else
			{
				showDialogBox();
				mHandler.postDelayed(preparePlayback,100);
			}						
		}
	}

	
	/**
	 * Rebuilds AppVariables.playlistToSave from scratch, with either every real song (from index
	 * 1) or only the tapped one, and then opens SavePlaylistActivity. Nothing happens when napList
	 * is empty.
	 */
	private void	goToSaveToPlaylist()
	{
		if(napList.size()>=1)
		{
		
			// set up the tracks to be saved 
			if(AppVariables.playlistToSave!=null)
			{
				if(AppVariables.playlistToSave.size()>0)
				{
					// The old list is emptied before the reference is dropped, so any other holder
					// of that same list also sees it empty.
					AppVariables.playlistToSave.clear();
				}
				AppVariables.playlistToSave	=	null;
			}
			
			AppVariables.playlistToSave	=	new ArrayList<NapTrack>();
			
			
			if(isPlayAll)
			{
				// save all
				for(int i=1;i<napList.size();i++)
				{
					AppVariables.playlistToSave.add(napList.get(i));
				}
			}
			else
			{
				AppVariables.playlistToSave.add(napList.get(longClickedTrackId));
			}
			
            Intent intent = new Intent();   	 
       	 	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, SavePlaylistActivity.class);        
            startActivity(intent);
		}
	}

	
	/**
	 * Opens the album screen for the given id and URL, in the same way as an album row tap.
	 */
	private void	goToSelectedAlbumDetail(String albumId,String url)
	{
		Intent intent = new Intent();   	 
	 	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 	AlbumDetailActivity ada = new AlbumDetailActivity(albumId,url);
    	intent.setClass(context, ada.getClass());    
    	startActivity(intent); 
	}
	
	
	/**
	 * Builds a menu only on the song tab. Its item ids 4, 9, 6, 7 and 8 are the ones
	 * onContextItemSelected handles, and View Album (7) is left out for Play All.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {    
		
		if(searchType	==	AppConstants.listType_track)
		{
			if(isPlayAll)
			{
				menu.setHeaderTitle("Play All Songs");
			}
			else
			{
				menu.setHeaderTitle("Play Song");
			}
		
	        menu.add(0, 4, Menu.NONE, "  Play Now").setIcon(R.drawable.menu_play_now);       
	        menu.add(0, 9, Menu.NONE, "  Add to Queue").setIcon(R.drawable.menu_play_now);
	        menu.add(0, 6, Menu.NONE, "  Save to Playlist").setIcon(R.drawable.menu_play_now);
	        
	        if(!isPlayAll)
	        {
	        	menu.add(0, 7, Menu.NONE, "  View Album").setIcon(R.drawable.menu_play_now);   
	        }
	        menu.add(0, 8, Menu.NONE, "  Cancel").setIcon(R.drawable.menu_cancel);     
		}

	}


	
	/**
	 * On any tab other than songs, every item is consumed and ignored. Ids 4 and 9 play now or
	 * only queue, 6 saves to a playlist, 7 needs both album fields, 8 cancels, and unknown ids go
	 * to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		
		if(searchType	!=	AppConstants.listType_track)
		{
			return true;
		}
		
	    switch (item.getItemId()) {
	        case	4: //Play Song
	        	
	        	if(isPlayAll)
				{
	        		playAllSongs(true);
				}
				else
				{
					if(longClickedTrackId==-1)
					{
						return true;
					}
					else
					{
						playSelectedSong(longClickedTrackId,true);	
					}
				}
	        	
	            return true;
	        case	6: // Save to playlist
	        	goToSaveToPlaylist();
	        	
	        	return true;
	        case	7: // View album
	        	
	        	if(longClickedAlbumId==null)
	        		return true;
	        	
	        	if(longClickedAlbumUrl==null)
	        		return true;
	        	
	        	
	        	goToSelectedAlbumDetail(longClickedAlbumId,longClickedAlbumUrl);
	             
	            return true;	               
	        case	9 :
	        	
	        	if(isPlayAll)
				{
	        		playAllSongs(false);
	        		
				}
				else
				{
					if(longClickedTrackId==-1)
					{
						return true;
					}
					else
					{
						playSelectedSong(longClickedTrackId,false);			
					}
				}
	        	
            	return true;
	        case 	8 :
	        	//cancel
	        	break;
	        default:
	            return super.onContextItemSelected(item);
	    }

	    
		return true;
		
		
	}	
	/**
	 * A focused tab gets btn_over with black text if it is the active tab and white otherwise. An
	 * unfocused tab gets btn_off with cyan text if active and white otherwise, matching the
	 * colours set by the search methods.
	 */
	private void setImageFocusChanged(int buttonId, boolean isFocused)
	{
		if(buttonId == R.id.napList_basic_view_List_button1)
		{
			if(isFocused == true  )
			{
				if(searchType == AppConstants.listType_artist)
				{
					((Button)findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.BLACK);	
				}
				else
				{
					((Button)findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.WHITE);
				}
				
				((Button)findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_over);
				
			}
			else
			{
				
				if(searchType == AppConstants.listType_artist)
				{
					((Button)findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.CYAN);	
				}
				else
				{
					((Button)findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.WHITE);
				}
				((Button)findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
			}
		}
		else if(buttonId == R.id.napList_basic_view_List_button2)
		{
			if(isFocused == true  )
			{
				if(searchType == AppConstants.listType_album)
				{
					((Button)findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.BLACK);	
				}
				else
				{
					((Button)findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.WHITE);
				}
				
				((Button)findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_over);				
			}
			else
			{
				if(searchType == AppConstants.listType_album)
				{
					((Button)findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.CYAN);	
				}
				else
				{
					((Button)findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.WHITE);
				}
				
				((Button)findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
			}
				
			
		}
		else if(buttonId == R.id.napList_basic_view_List_button3)
		{
			if(isFocused == true  )
			{
				if(searchType == AppConstants.listType_track)
				{
					((Button)findViewById(R.id.napList_basic_view_List_button3)).setTextColor(Color.BLACK);	
				}
				else
				{
					((Button)findViewById(R.id.napList_basic_view_List_button3)).setTextColor(Color.WHITE);
				}
				
				((Button)findViewById(R.id.napList_basic_view_List_button3)).setBackgroundResource(R.drawable.btn_over);
								
			}
			else
			{
				if(searchType == AppConstants.listType_track)
				{
					((Button)findViewById(R.id.napList_basic_view_List_button3)).setTextColor(Color.CYAN);	
				}
				else
				{
					((Button)findViewById(R.id.napList_basic_view_List_button3)).setTextColor(Color.WHITE);
				}
				
				((Button)findViewById(R.id.napList_basic_view_List_button3)).setBackgroundResource(R.drawable.btn_off);
			}
				
		}
		
		
	}
		
	/**
	 * Focus moves, including those caused by onTouch, restyle the tab that gained or lost focus.
	 */
	public	void	onFocusChange(View v, boolean isFocused)
	{
		setImageFocusChanged(v.getId(),isFocused);
	}	
	
	
	// Gives a touched button the focus
    public boolean onTouch(View v, MotionEvent   event )
    {
    
          // Only ACTION_DOWN moves focus. Returning false leaves the touch to the button, so its
          // click still fires after the focus restyle.
          if(event.getAction() == MotionEvent.ACTION_DOWN )
          {
        	  if(v.hasFocus()	==	false)
        	  {
        		  v.requestFocus();
        	  }
          }
          
          return false;
    }
	
}
