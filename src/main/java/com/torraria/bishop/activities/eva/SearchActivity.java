/*
 * An Android screen that searches artists, albums or tracks for the typed text, shows results in
 * one shared list view, and hands chosen tracks to the static queues of MusicPlayerService. Each
 * do*Search method shows a cancellable progress dialog, records searchType and mSearchTerm, starts
 * the request through the NetworkController singleton with this activity as handler, and marks the
 * request as pending; netResultReceived then refills napList and attaches the adapter for the
 * response's request type. napList is the single list behind all three NapListAdapter fields, so
 * the adapter on screen always reflects the latest result. Track rows lead through a custom menu
 * or context menu to playSelectedSong, playAllSongs or goToSaveToPlaylist, which queue tracks,
 * save the queue and post preparePlayback to open the player. Saved search history from
 * DatabaseController fills the same list view while no results are held.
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.eva.NapListAdapter;
import com.torraria.bishop.adapters.eva.StringListAdapter;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Acts as its own handler for network results, button touches, view clicks, dialog buttons and
 * focus changes; the two onClick methods are overloads told apart only by their parameter types,
 * one for the tab buttons and one for dialog buttons.
 */
public class SearchActivity extends BishopActivity implements NetResultHandler, View.OnTouchListener, View.OnClickListener, DialogInterface.OnClickListener
	,View.OnFocusChangeListener {
	/**
	 * Results of the latest search, shared by reference with every NapListAdapter built here, so
	 * clearing and refilling it changes what each adapter shows. For track results, row 0 is
	 * handled as the play-all row and single tracks are looked up by row id.
	 */
	private ArrayList<NapTrack> napList = null;
	private NapListAdapter trackListAdapter;
	private NapListAdapter artistListAdapter;
	private NapListAdapter albumListAdapter;
	private EditText searchInput;
	/**
	 * Set true by every search call; netResultReceived takes its queue-and-play branch instead of
	 * showing rows only when this is false.
	 */
	private boolean requestSearch = true;
	/**
	 * Type of the last requested search; saved across recreation, decides which tab text is
	 * highlighted on focus changes, and gates the context menu to track results.
	 */
	private int searchType;
	private int errorCode;
	/**
	 * Last alert opened from this class; copied to the base class before a dialog button is
	 * processed.
	 */
	private AlertDialog errorDialog;
	/**
	 * Aliases of this for use inside anonymous Runnable and listener classes, where plain this
	 * would be the inner object.
	 */
	final Context context = this;
	final SearchActivity instance = this;
	/**
	 * Built on the first non-empty history load and reused afterwards; it wraps historyList by
	 * reference.
	 */
	private StringListAdapter historyListAdapter;
	private String searchInputText;
	/**
	 * When true as a result arrives, the term is not added to search history. Each do*Search
	 * resets it to false, and callers that rerun an existing term set it to true after the search
	 * call returns.
	 */
	private boolean clickedFromHistory;
	/**
	 * Refilled in place by loadHistoryList so historyListAdapter keeps seeing the same list
	 * object.
	 */
	private ArrayList<String> historyList = new ArrayList<String>();
	
    /**
     * Cancels a pending search and dismisses its dialog before saving, because
     * onRestoreInstanceState reruns the search from the saved text and type instead of waiting for
     * the old request.
     */
    @Override
	public void onSaveInstanceState(Bundle saveState) {
    	// Close any pending network request
    	if(isInConnectingState)
    	{
    		networkController.closeNetwork();
    	}
    	// Cleared even when nothing was pending, so any late response is ignored by
    	// netResultReceived.
    	isInConnectingState = false;
    	
    	if(progressDialog!=null)
    	{
    		progressDialog.dismiss();
    	}

    	// Save the search text and search type:
    	saveState.putString("searchInputText", ((EditText) findViewById(R.id.SearchInput)).getText().toString());
    	// Restored together with the text so the same kind of search can be repeated.
    	saveState.putInt("searchType", searchType);
    	super.onSaveInstanceState(saveState);
    }

	/**
	 * Puts the saved text back into the input and, only if it is non-empty, repeats the search:
	 * saved type 0 runs an artist search, 1 an album search, 2 a track search, and any other value
	 * falls back to an artist search.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the search text and rerun the last search:
		searchInputText = savedInstanceState.getString("searchInputText");
		((EditText) findViewById(R.id.SearchInput)).setText(searchInputText);
		if (((EditText) findViewById(R.id.SearchInput)).getText().toString()
				.length() > 0) {
			Log.d("", ((EditText) findViewById(R.id.SearchInput)).getText()
					.toString());
			// Read only when there is text; with an empty input searchType keeps whatever value it
			// already had.
			searchType = savedInstanceState.getInt("searchType");

			switch (searchType) {
			case 0:
				doArtistSearch(((EditText) findViewById(R.id.SearchInput))
						.getText().toString());
				break;
			case 1:
				doAlbumSearch(((EditText) findViewById(R.id.SearchInput))
						.getText().toString());
				break;
			case 2:
				doSongSearch(((EditText) findViewById(R.id.SearchInput))
						.getText().toString());
				break;
			default:
				doArtistSearch(((EditText) findViewById(R.id.SearchInput))
						.getText().toString());
			}
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android rejects window features requested after
        // content is set; it enables the title bar spinner later toggled by
        // setProgressBarIndeterminateVisibility.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.search_screen);
        
        searchInput = (EditText)findViewById(R.id.SearchInput);
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard on the input. Buttons 0 to 3 are then wired to this class for
        // click, touch and focus, so touching a button both focuses it for restyling and triggers
        // its search.
        mgr.showSoftInput(searchInput,InputMethodManager.SHOW_IMPLICIT);
     
        ((Button)findViewById(R.id.napList_search_view_List_button0)).setOnClickListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button0)).setOnTouchListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button0)).setOnFocusChangeListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button1)).setOnClickListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button2)).setOnClickListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button3)).setOnClickListener(this);
       
        ((Button)findViewById(R.id.napList_search_view_List_button1)).setOnTouchListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button2)).setOnTouchListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button3)).setOnTouchListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button1)).setOnFocusChangeListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button2)).setOnFocusChangeListener(this);
        ((Button)findViewById(R.id.napList_search_view_List_button3)).setOnFocusChangeListener(this);
        
        redirectActivity(this);
        
        // Created before any search or resume runs, since onResume reads its size and every
        // adapter wraps this same object.
        napList = new ArrayList<NapTrack>();
               
        // Enter in the input starts an artist search whatever tab is highlighted, and only while
        // no other search is pending; returning false leaves every other action, and Enter during
        // a pending search, to default handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		// Android passes a null event when the action does not come from a key press, such
        		// as a soft keyboard action button, so those actions are not handled here.
        		if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        		{
        			if(!isInConnectingState)
        			{
        				doArtistSearch(v.getText().toString());
        				return true;
        			}
        		}
        		
        		return false;
        	}
		});
        
        // A searchTerm extra opens the screen with that term already typed and searched as an
        // artist.
        Intent intent = getIntent();
        if(intent!=null)
        {
        	if(intent.getStringExtra("searchTerm")!=null)
        	{
        		searchInput.setText(intent.getStringExtra("searchTerm"));
        		doArtistSearch(intent.getStringExtra("searchTerm"));
        	}        	
        }
    }
    
    /**
     * Closes a pending request and dismisses both this screen's progress dialog and the one
     * MusicPlayerService holds statically, so neither is left attached to a destroyed window.
     */
    @Override
    public void onDestroy(){
    	super.onDestroy();    	
    	if(isInConnectingState)
    	{
    	    networkController.closeNetwork();
    	}	    	
    	isInConnectingState = false;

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
    public void onStop()
    {
    	super.onStop();
    }

    /**
     * Registers this screen with the navigation bar and marks the search tab before the base
     * resume runs.
     */
    @Override
    public void onResume() {
         bishop.setNavBarHandler(this);
         bishop.getnavBarListener().setOnIconID(R.id.search_button_tab);
         super.onResume();
         // Focus goes back to the input so typed keys land there on return.
         searchInput.requestFocus();
         
         // History replaces the list only for a user who passes these authId and sessionKey checks
         // and only while napList is empty; once a search has filled napList, coming back to the
         // screen keeps showing those results.
         if (AppVariables.user.authId != "anonymous_user"
 				&& AppVariables.user.authId.length() != 0
 				&& AppVariables.user.sessionKey != ""
 				&& napList.size() < 1) {
         	loadHistoryList();
		}
    }
    
    /**
     * Replaces historyList's contents in place so historyListAdapter still wraps the same object.
     * If the database read throws, the list stays cleared and bindHistoryList is not reached, so
     * the list view keeps its previous adapter.
     */
    private void loadHistoryList() {
		DatabaseController dbc = DatabaseController.getInstance(context);
		try {
			historyList.clear();
			historyList.addAll(dbc.getSearchHistory());
			bindHistoryList();
		} catch (Exception e) {
		}
	}
    
	/**
	 * Does nothing for an empty history. Otherwise, on the UI thread, puts historyListAdapter on
	 * the shared list view and reinstalls the history click listener, since result adapters
	 * replace that listener with their own.
	 */
	private void bindHistoryList() {
		if (historyList.size() >= 1) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (historyListAdapter == null) {
						historyListAdapter = new StringListAdapter(context,
								historyList);
						((CustomListView) findViewById(R.id.napList_search_view_List))
								.setAdapter(historyListAdapter);

						registerAdapterListener();

					} else {
						((CustomListView) findViewById(R.id.napList_search_view_List))
								.setAdapter(historyListAdapter);

						registerAdapterListener();

						// Needed on reuse because the adapter's list was refilled in place since
						// it was last drawn.
						historyListAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);
					}
				}
			});

		}
	}
	
	/**
	 * History-mode row handling: a click copies the chosen term into the input and reruns it as an
	 * artist search; clickedFromHistory is set after that call so the reused term is not stored in
	 * history a second time.
	 */
	private void registerAdapterListener() {

		((CustomListView) findViewById(R.id.napList_search_view_List))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> lv, View view,
							int position, long id) {

						// The row id, not the position, indexes historyList here and in the next
						// two lines.
						Log.d("", "****** "+historyList.get((int) id).toString());
						searchInput.setText(historyList.get((int) id)
								.toString());
						doArtistSearch(historyList.get((int) id).toString());
						clickedFromHistory = true;
					}
				});

		((CustomListView) findViewById(R.id.napList_search_view_List))
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView parentView,
							View childView, int position, long id) {
						// Any selection change in the list resets the global gTimer to 0.
						AppVariables.gTimer = 0;
					}

					public void onNothingSelected(AdapterView parentView) {
					}
				});
	}
    
    @Override
    public void onStart() {
         super.onStart();
    }
    
    /**
     * Ignores an empty term. Otherwise records the term for history, shows a cancellable progress
     * dialog whose button comes back to onClick(DialogInterface,int), requests an artist search
     * whose response arrives in netResultReceived, and restyles the tabs so only the artist tab
     * has cyan text.
     */
    public void doArtistSearch(String search_term)
    {
    	clickedFromHistory = false;
    	if(search_term.length() >= 1)
    	{
    		mSearchTerm = search_term;
    		AppVariables.trackEventOrigin = "53";
    		Log.d("","------doArtistSearch");
    		// Progress dialog with a cancel button
    		progressDialog = NapUtils.showProgressDialogWithButton(
    				this,
    		    	getText(R.string.progress_dialog_loading_text),
    		        getText(R.string.cancel_text),
    		        this
    		        );
    		// Set before the request so the focus styling and context menu already match the new
    		// search.
    		searchType=AppConstants.listType_artist;
    		
       		networkController = NetworkController.getInstance();
       		networkController.searchTransaction_(search_term, AppConstants.listType_artist, (NetResultHandler)this);
       		// Marked pending only after the request is started; netResultReceived resolves a
       		// search response only while this flag is true.
       		isInConnectingState = true;
       		requestSearch = true;
       		
       		   ((Button)findViewById(R.id.napList_search_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
       ((Button)findViewById(R.id.napList_search_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
       ((Button)findViewById(R.id.napList_search_view_List_button3)).setBackgroundResource(R.drawable.btn_off);
       
       ((Button)findViewById(R.id.napList_search_view_List_button1)).setTextColor(Color.CYAN);
       ((Button)findViewById(R.id.napList_search_view_List_button2)).setTextColor(Color.WHITE);
       ((Button)findViewById(R.id.napList_search_view_List_button3)).setTextColor(Color.WHITE);
    	}
    }
    
    /**
     * Same flow as doArtistSearch for albums, leaving only the album tab with cyan text.
     */
    public void doAlbumSearch(String search_term)
    {
    	clickedFromHistory = false;
    	if(search_term.length() >= 1)
    	{
    		mSearchTerm = search_term;
    		AppVariables.trackEventOrigin = "53";
    		// Progress dialog with a cancel button
    		progressDialog = NapUtils.showProgressDialogWithButton(
    				this,
    		    	getText(R.string.progress_dialog_loading_text),
    		        getText(R.string.cancel_text),
    		        this
    		        );
    		searchType=AppConstants.listType_album;
    		networkController = NetworkController.getInstance();
       		networkController.searchTransaction_(search_term, AppConstants.listType_album, (NetResultHandler)this);
       		isInConnectingState = true;
       		requestSearch = true;
       		   ((Button)findViewById(R.id.napList_search_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
       ((Button)findViewById(R.id.napList_search_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
       ((Button)findViewById(R.id.napList_search_view_List_button3)).setBackgroundResource(R.drawable.btn_off);
       
       ((Button)findViewById(R.id.napList_search_view_List_button1)).setTextColor(Color.WHITE);
       ((Button)findViewById(R.id.napList_search_view_List_button2)).setTextColor(Color.CYAN);
       ((Button)findViewById(R.id.napList_search_view_List_button3)).setTextColor(Color.WHITE);
    	}
    }
    
    /**
     * Same flow as doArtistSearch for tracks, leaving only the track tab with cyan text; track
     * results are the only ones that get the context menu and play actions.
     */
    public void doSongSearch(String search_term)
    {
    	clickedFromHistory = false;
    	if(search_term.length() >= 1)
    	{
    		mSearchTerm = search_term;
    		AppVariables.trackEventOrigin = "53";
    		// Progress dialog with a cancel button
    		progressDialog = NapUtils.showProgressDialogWithButton(
    				this,
    		    	getText(R.string.progress_dialog_loading_text),
    		        getText(R.string.cancel_text),
    		        this
    		        );
    		searchType=AppConstants.listType_track;
    		networkController = NetworkController.getInstance();
       		
    		networkController.searchTransaction_(search_term, AppConstants.listType_track, (NetResultHandler)this);
       		isInConnectingState = true;
       		requestSearch = true;
       		   ((Button)findViewById(R.id.napList_search_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
       ((Button)findViewById(R.id.napList_search_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
       ((Button)findViewById(R.id.napList_search_view_List_button3)).setBackgroundResource(R.drawable.btn_off);
       
       ((Button)findViewById(R.id.napList_search_view_List_button1)).setTextColor(Color.WHITE);
       ((Button)findViewById(R.id.napList_search_view_List_button2)).setTextColor(Color.WHITE);
       ((Button)findViewById(R.id.napList_search_view_List_button3)).setTextColor(Color.CYAN);
    	}
    
    }
    
    /**
     * Keeps at most one player progress dialog: any earlier one held in
     * MusicPlayerService.progressDialog is dismissed before a new one without a cancel button
     * replaces it; onDestroy dismisses it if it is still open.
     */
    private void showDialogBox() {
    	if(MusicPlayerService.progressDialog!=null)
		{
			MusicPlayerService.progressDialog.dismiss();
		}
		MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(
			this,
	    	getText(R.string.progress_dialog_loading_text),
	        this
	        );
    }

    /**
     * Copied from each non-empty search term; a successful result stores it in history only when
     * it is longer than one character.
     */
    private String mSearchTerm; // For history purposes
    /**
     * Single callback for every request this screen starts. A success carrying an artistName only
     * shows the favorite toast. Any other response dismisses the progress dialog and, if a search
     * is pending, resolves it: a 401 starts sessionError, other error names show an alert, and a
     * result list is either shown or, when requestSearch is false, queued for playback.
     */
    public void netResultReceived(NetworkResponse netres){
    
    	if(netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null) {
    		// Artist was added to favorites
    		showFavoriteToast();			
    	}
    	else {
	    	// Dismiss
    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    		
    		// If we hit an error, we are not in a connecting state anymore
    	    if(isInConnectingState){
	    	    // Cleared before handling so a second response for the same search falls through
	    	    // and is ignored.
	    	    isInConnectingState = false;
	    		// We got the list
	        	if(netres.errorCodeName != null) {
	        		// Error
	        		if( netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim()) ) {
	    	    		// Session timed out, ask for user to relogin
	    	    		sessionError();	    				
	    			}
	        		else {
	        	    	// Any error name other than the 401 is shown as-is in an alert on the UI
	        	    	// thread, whose OK reaches onClick(DialogInterface,int). The 401 check
	        	    	// above trims and ignores case, so " 401 unauthorized " also takes the
	        	    	// session path.
	        	    	final String errorMessage = netres.errorCodeName;        	    			        	    	
	        	    	runOnUiThread( new Runnable() {
	        	    		public void run() {
			        			errorDialog = NapUtils.showAlertDialogWithButton(
			        			   context,
			        		       errorMessage,
			        		       getText(R.string.ok_button_text),
			        		       dialogListener
			        		   );
	        	    		}	        		
	        	    	});
	        		}
	        	    
	        	}
	        	else {	
	        		// Queue branch: the returned tracks are appended to the player queue instead
	        		// of being listed.
	        		if(!requestSearch)
	        		{
	        			// Check the size of the feed
	        			try {
	        				// An empty list leaves the queue untouched. A null or non-list
	        				// response makes the size call or cast throw, which closes the screen.
	        				if(!(((ArrayList<NapTrack>)netres.response).size() > 0)) {
	        					return;
	        				}
	        			}
	        			catch(Exception e) {
	        				finish();
	        				return;
	        			}
	
				    	// Set to the old queue length before appending, so it points at the first
				    	// new track; with 3 already queued and 4 arriving, playback starts at
				    	// index 3.
				    	MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
	        	    	// Add into the queue
				    	MusicPlayerService.addTracksIntoQueue((Collection<NapTrack>)netres.response);

				    	saveQueueIntoDb();
	
	        	    	// Appends each new track's queue index to shuffleQueue in order; in the
	        	    	// same example, indexes 3 to 6.
	        	    	for(int i=MusicPlayerService.currentSongIndex; i < MusicPlayerService.playerQueue.size(); i++) {
	        	    		MusicPlayerService.shuffleQueue.add(i);
	        	    	}
	        	    	        
					    // Without the bound service nothing can play, so only an alert is shown;
					    // the tracks stay queued and saved.
					    if(acService==null)
					    {
					    	Log.d(getClass().getName(), "=============acService null");
					    	
					    	runOnUiThread( new Runnable() {
		        	    		public void run() {
	        	    		   errorDialog = NapUtils.showAlertDialogWithButton(
	        	    		   	context,
	        	    		   	"Unable to play at this moment. Try again",
	        	    		   	"OK",
	        	    		   	dialogListener
	        	    		   	);

		        	    		}	        		
		        	    	});	
					    }
					    else
					    {
					    
			        		// create dialog box here
			        		showDialogBox();
			    			// preparePlayback runs on the main thread 100 ms after the player
			    			// progress dialog is requested.
			    			mHandler.postDelayed(preparePlayback, 100);
					    }
					    
						// Ends here so a queued result never reaches the list display path below.
						return;			        
	        		}
	        		
	            	// Check the size of the feed
	        		int cnt=0;
	        		try {
	        			// A null or non-list response closes the screen; an empty list goes to the
	        			// not-found alert instead.
	        			cnt = ((ArrayList<NapTrack>)netres.response).size();
	        		}
	        		catch(Exception e) {
	        			finish();
	        			return;
	        		}
        		    // The keyboard is hidden for both found and not-found outcomes.
        		    InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        	        mgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);        	        
	            	
	        		if( cnt > 0)
	        		{
	        			Log.d("","result cnt: "+cnt);	
		        		// napList is refilled on the UI thread, where the adapters read it, and
		        		// every adapter that already exists is told the data changed.
		        		final Collection<NapTrack> results = (Collection<NapTrack>)netres.response;
		        		runOnUiThread( new Runnable() {
		        			public void run() {
		        				napList.clear();
		        				napList.addAll(results);
		        				if(artistListAdapter != null) artistListAdapter.notifyDataSetChanged();
		        				if(albumListAdapter != null) albumListAdapter.notifyDataSetChanged();
		        				if(trackListAdapter != null) trackListAdapter.notifyDataSetChanged();
		        			}
		        		});
		        			// Only a fresh search is stored: tab reruns and history rows set
		        			// clickedFromHistory after their call. The user checks match those in
		        			// onResume, and a term must be longer than one character, so "a" is
		        			// never saved but "ab" is.
		        			if(!clickedFromHistory)
		        			{
				        		if(AppVariables.user.authId != "anonymous_user" && AppVariables.user.authId.length()!= 0 && AppVariables.user.sessionKey != "") {
				        			DatabaseController dbc = DatabaseController.getInstance(context);
				        			if(mSearchTerm.length() > 1) {
				        				dbc.addSearchHistory(mSearchTerm);
				        			}
				        		}
		        			}
	        		
		        	// The adapter is chosen by the response's requestType rather than searchType.
		        	// The first result of a type builds its adapter; later results reattach the
		        	// existing one, which already wraps the refilled napList.
		        	if( netres.requestType == NetworkController.CMD_SEARCH_ARTIST){		        		 
		        		if(artistListAdapter == null) {
			        		// Create NapList object
			        		createNapListAdapter(AppConstants.listType_artist, artistListAdapter);
		        		}
		        		else {
		        			updateNapListAdapter(AppConstants.listType_artist, artistListAdapter);
		        		}
		        	}
		        	else if( netres.requestType == NetworkController.CMD_SEARCH_ALBUM){		        		
		        		if(albumListAdapter == null) {
			        		// Create NapList object
			        		createNapListAdapter(AppConstants.listType_album, albumListAdapter);
		        		}
		        		else {
		        			updateNapListAdapter(AppConstants.listType_album, albumListAdapter);
		        		}
		        	}
		        	else if( netres.requestType == NetworkController.CMD_SEARCH_SONG){		        		
		        		if(trackListAdapter == null) {
			        		// Create NapList object
			        		createNapListAdapter(AppConstants.listType_track, trackListAdapter);
		        		}
		        		else {
		        			updateNapListAdapter(AppConstants.listType_track, trackListAdapter);
		        		}
		        	}
	        		}
		        	else {
		        		// The server's message, when present, replaces the default text in the
		        		// not-found alert.
		        		String msg = "No Result Found";
		        		if(netres.message != null) {
		        			msg = netres.message;		
		        		}		        		
		        		
		        		Log.d("","NO RESULT FOUND");
		        		
		        		final String s = msg;
		        		
    			    	runOnUiThread( new Runnable() {
        	    			public void run() {
        	    				Log.d("","NO RESULT FOUND!!!!!!!!");
		        		        // Built with a null neutral listener, so OK only closes this alert
		        		        // and errorDialog is left unchanged.
		        		        new AlertDialog.Builder(instance)
		        		        .setMessage(s)
		        		        .setNeutralButton(getText(R.string.ok_button_text), null)
	        		        	.show();
        	    			}
        	    		});
		            } 
	        	}
	        }
		}        		        	
	}
    
    /**
     * On the UI thread, builds a NapListAdapter over napList for the given type, stores it in the
     * matching field, attaches it to the list view and installs that type's click handler. Only
     * tracks pass true as the last constructor argument. For a type that matches none of the
     * three, the passed adapter is attached unchanged.
     */
    private void createNapListAdapter(final int type, final NapListAdapter adapter) {
    	final int listType = type;
    	runOnUiThread( new Runnable() {
			public void run() {
				NapListAdapter listAdapter = adapter;
				if(type == AppConstants.listType_artist) {
					listAdapter = new NapListAdapter(context, napList, listType, false);
				    artistListAdapter = listAdapter;
				}      				    				    		
				else if(type == AppConstants.listType_album) {
					listAdapter = new NapListAdapter(context, napList, listType, false);
				    albumListAdapter = listAdapter;
				}
				else if(type == AppConstants.listType_track) {
					listAdapter = new NapListAdapter(context, napList, listType, true);
					trackListAdapter = listAdapter;
				}
				
				((CustomListView)findViewById(R.id.napList_search_view_List)).setAdapter(listAdapter);
				
				registerAdapterListener(type);
			}		
		});
	}
	
    /**
     * Reattaches an existing adapter on the UI thread. The click handler is reinstalled because
     * history or another result type may have replaced it, and notifyDataSetChanged makes the view
     * redraw the refilled napList.
     */
    private void updateNapListAdapter(final int listtype, NapListAdapter adapter) {
    	final NapListAdapter chkAdapter = adapter;
    	runOnUiThread( new Runnable() {
			public void run() {
					((CustomListView)findViewById(R.id.napList_search_view_List)).setAdapter(chkAdapter);
					
					//adds a listener
					registerAdapterListener(listtype);
					// updates data
					chkAdapter.notifyDataSetChanged();
					// updates the progress bar
					setProgressBarIndeterminateVisibility(true);
			}		
		});
	}
    
    /**
     * Opens CustomMenuActivity and acts on the bt_index it returns, for all tracks when isPlayAll
     * is set or for longClickedTrackId otherwise. A result without the extra defaults to 3, which
     * matches no case, and a cancel does nothing.
     */
    private void launchCustomMenu()
    {					 					
		launchSubActivity(CustomMenuActivity.class, 
		    new ResultCallbackIF()
		    {
		       public void resultOk(Intent data) {
		    	   Log.i("","***********subactivity completed successfully, result="+data.getIntExtra("bt_index", 3));
		    	   switch(data.getIntExtra("bt_index", 3))
		    	   {
		    	   		case 0: // Play Now
		    	   			if(isPlayAll)
		    	   			{
		    	   				playAllSongs(true);
		    	   			}
		    	   			else
		    	   			{
		    	   				playSelectedSong(longClickedTrackId, true);
		    	   			}
		    	   		break;
		    	   		case 1: // Add To Queue
		    	   			if(isPlayAll)
		    	   			{
		    	   				playAllSongs(false);
		    	   			}
		    	   			else
		    	   			{
		    	   				playSelectedSong(longClickedTrackId, false);
		    	   			}
		    	   		break;
		    	   		case 2: // Save to Playlist
		    	   			goToSaveToPlaylist();
		    	   		break;
		    	   }
		       }
		       
		       public void resultCancel(Intent data) {
		    
		       };
		    }
	    );
    }
    
	/**
	 * Results-mode row handling, doing nothing while napList is empty: artist rows open
	 * ArtistDetailActivity, album rows open the album detail screen, and track rows open the
	 * custom menu, row 0 for all tracks and any other row for that single track.
	 */
	private void registerAdapterListener(final int listType) {
		
		((CustomListView)findViewById(R.id.napList_search_view_List)).setOnItemClickListener(new AdapterView.OnItemClickListener() {     
	        public void onItemClick(AdapterView<?> lv, View view, int position, 
	          long id) {
	        	if(napList.size() > 0)
	        	{
		        	if(listType == AppConstants.listType_artist)
		        	{
			    			Intent next = new Intent ();          
				    		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					   		
					   		// Only the class of this instance goes into the intent, which carries
					   		// no extras.
					   		ArtistDetailActivity ada = new ArtistDetailActivity(napList.get((int)id));           
					   		next.setClass(context, ada.getClass());
					   		
					   		startActivity(next);           
		        	}
		        	else if(listType == AppConstants.listType_track)
		        	{
		        		// The first row plays all songs
		        		if(position == 0)
		        		{		        		
		        			if(napList.size() >= 1)
		        			{
		        				isPlayAll = true;
		        				launchCustomMenu();
		        			}
		        		}
		        		else
		        		{
		        			isPlayAll = false;
		        			// The row id is kept as the napList index later used by
		        			// playSelectedSong and goToSaveToPlaylist.
		        			longClickedTrackId = (int)id;
					    	launchCustomMenu();
		        		}
		        	}
		        	else if(listType == AppConstants.listType_album)
		        	{
		        			// Album id and detail URL both come from the clicked row's track.
		        			goToSelectedAlbum(((NapTrack)napList.get((int)id)).albumId, ((NapTrack)napList.get((int)id)).albumDetailUrl);
		        	}
	        	}
	        }
		});
		
	    ((CustomListView)findViewById(R.id.napList_search_view_List)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {          
	        public void onItemSelected(AdapterView parentView, View childView, int position, 
	          long id) {          
	        	AppVariables.gTimer = 0;	        	           
	        }          
	          
	        public void onNothingSelected(AdapterView parentView) {          
	        }          
	          
	    });
	}
	    
    /**
     * Does nothing while the input is empty. Buttons 1 to 3 rerun the current text as an artist,
     * album or track search and then set clickedFromHistory, so the term is not stored again;
     * button 0 is a fresh artist search whose term may be stored.
     */
    public void onClick(View v) {
    	if( (((EditText) findViewById(R.id.SearchInput)).getText() != null) &&
    		(((EditText) findViewById(R.id.SearchInput)).getText().toString().length() >= 1) ) 
    	{
	    	if ( v.getId() == R.id.napList_search_view_List_button1 ) {
	    		doArtistSearch(((EditText)findViewById(R.id.SearchInput)).getText().toString());
	    		clickedFromHistory = true;
	    	}
	    	else if ( v.getId() == R.id.napList_search_view_List_button2 ) {
	    		doAlbumSearch(((EditText)findViewById(R.id.SearchInput)).getText().toString());
	    		clickedFromHistory = true;
	    	}
	    	else if ( v.getId() == R.id.napList_search_view_List_button3 ) {
	    		doSongSearch(((EditText)findViewById(R.id.SearchInput)).getText().toString());
	    		clickedFromHistory = true;
	    	}
	    	else if ( v.getId() == R.id.napList_search_view_List_button0 ) {
	    		clickedFromHistory = false;
	    		doArtistSearch(((EditText)findViewById(R.id.SearchInput)).getText().toString());
	    	}
    	}	    	
    }
    
    /**
     * Hands the last alert to the base class before delegating, so its handler works on the dialog
     * this screen opened most recently.
     */
    public void onClick(DialogInterface dialog, int which)
    {
    	super.errorDialog = errorDialog;
    	super.onClick(dialog, which);
    }
    
    /**
     * Passed to alerts so their buttons reach onClick(DialogInterface,int); as a field it is set
     * at construction, before any method here can run.
     */
    final DialogInterface.OnClickListener dialogListener = this;
    
    /**
     * Appends the track at index songId of napList to the player queue, saves the queue, and
     * records its queue index in shuffleQueue; when playing now it also points currentSongIndex at
     * it and starts playback as in the queue branch of netResultReceived.
     */
    private void playSelectedSong(int songId, boolean isPlayNow)
    {
    	// Nothing queued yet, so play the song right away
    	if(MusicPlayerService.playerQueue.size() < 1)
		{
			isPlayNow = true;
		}
    	
    	NapTrack track = napList.get(songId);
    	track.trackEventType = "5001";
    	MusicPlayerService.addTrackIntoQueue(track);
    	saveQueueIntoDb();
    	// The new track is last in the queue, so its index is size minus one; a queue of 5 after
    	// adding gives index 4.
    	MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
    	
	    if(isPlayNow) {
	    	MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size()-1;
	    	
			if(acService==null)
			{
				Log.d(getClass().getName(), "=============acService null");								
				runOnUiThread( new Runnable() {
    	    		public void run() {
        	    	   errorDialog = NapUtils.showAlertDialogWithButton(
       	    		   		context,
       	    		   		"Unable to play at this moment. Try again",
       	    		   		"OK",
       	    		   		dialogListener
	    	    		   );
	    			}	        		
	    		});
			}
			else
			{

	    		// create dialog box here
				showDialogBox();
				
    			// Same delayed start as in netResultReceived, reading the index set just above.
    			mHandler.postDelayed(preparePlayback, 100);
			}
    	}        		
    }
    
	/**
	 * Created during construction on the main thread, so runnables posted to it run there.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Reads MusicPlayerService.currentSongIndex, so callers set it before posting. For a
	 * non-anonymous authId it asks the bound service to load that track and then opens
	 * MusicPlayerActivity; an anonymous user gets loginRequired. If the service throws
	 * RemoteException, it is logged and the player screen is not opened.
	 */
	private Runnable preparePlayback = new Runnable()
	{	
		public void run() {
			try {
		    	// Compared ignoring case, so any capitalization of "anonymous_user" counts as
		    	// anonymous.
		    	if(!AppVariables.user.authId.equalsIgnoreCase("anonymous_user") ) {
		    		acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
		    		
		    		Intent next = new Intent ();           	   
			    	next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					   	
			    	next.setClass(context, MusicPlayerActivity.class);					   	
					startActivity(next);		
		    	}
		    	else {
		    		loginRequired();
				}    		    										
			} catch (RemoteException e) {
				Log.e(this.getClass().getName(), e.toString());
			}				
		}	
	};
	
    /**
     * Queues every napList entry from index 1 on, adding each new queue index to shuffleQueue,
     * then saves the queue. When playing now, currentSongIndex is first set to the old queue
     * length: with 2 queued and 5 rows, tracks land at indexes 2 to 5 and playback starts at 2.
     */
    private void playAllSongs(boolean isPlayNow)
    {
    	if(napList.size() >= 1)
    	{
    		// With nothing queued, adding to the queue is turned into playing now.
    		if(MusicPlayerService.playerQueue.size() < 1)
    		{
    			isPlayNow = true;
    		}
    		
    		// The first row is the "play all" entry, so tracks start at index 1
    		if(!isPlayNow)
    		{
    			for(int i=1; i<napList.size(); i++)
    			{
    				MusicPlayerService.addTrackIntoQueue(napList.get(i));
    				MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
	 	    	}
    			saveQueueIntoDb();
    		}
    		else
    		{
    			MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
    			
        	    for(int i=1; i<napList.size(); i++)
        	    {
        	    	MusicPlayerService.addTrackIntoQueue(napList.get(i));
        	    	MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
        	    }
        	    saveQueueIntoDb();
        	    
    			if(acService==null)
    			{
    				Log.d(getClass().getName(), "=============acService null");						
    				
				    	runOnUiThread( new Runnable() {
		    	    		public void run() {
		        	    	   errorDialog = NapUtils.showAlertDialogWithButton(
		       	    		   		context,
		       	    		   		"Unable to play at this moment. Try again",
		       	    		   		"OK",
		       	    		   		dialogListener
			    	    		   );
		    			}	        		
		    		});
    			}
    			else
    			{    				
    				showDialogBox();
	    			mHandler.postDelayed(preparePlayback, 100);
    			}	    		
    		}
    	}
    }
    
    /**
     * Opens the album detail screen; as with artists, only the class of the built instance reaches
     * the intent.
     */
    private void goToSelectedAlbum(String albumId, String albumDetailUrl)
    {
    	Intent next = new Intent ();          
   		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	   		
	   	AlbumDetailActivity ada = new AlbumDetailActivity(albumId, albumDetailUrl);             	   		
	    next.setClass(context, ada.getClass());
	        	   		
	    startActivity(next);
    }
    
    /**
     * Does nothing while napList is empty. Otherwise fills a fresh global
     * AppVariables.playlistToSave with every entry from index 1 when isPlayAll is set, or with the
     * single row at longClickedTrackId, then opens SavePlaylistActivity, which reads that global.
     */
    private void goToSaveToPlaylist()
    {
    	if(napList.size() >= 1)
    	{
	    	if(AppVariables.playlistToSave != null)
	    	{
	    		if(AppVariables.playlistToSave.size() > 0)
	    		{
	    			// The old list is emptied before the field is replaced, so anything still
	    			// holding that same list object sees it empty.
	    			AppVariables.playlistToSave.clear();
	    		}
	    		
	    		AppVariables.playlistToSave = null;
	    	}
	    	
	    	AppVariables.playlistToSave = new ArrayList<NapTrack>();
	    
		    if(isPlayAll)
		    {
		    	for(int i=1; i<napList.size(); i++)
		    	{
		    		AppVariables.playlistToSave.add(napList.get(i));
		    	}
		    }
		    else
		    {
		    	AppVariables.playlistToSave.add(napList.get(longClickedTrackId));
		    }
		    
			Intent next = new Intent ();          
			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				   		
			next.setClass(this, SavePlaylistActivity.class);
			startActivity(next);
    	}
    }
    
	/**
	 * Index into napList of the last single track row clicked; -1 until then, which the context
	 * menu handler treats as no track chosen.
	 */
	private int longClickedTrackId = -1;
	/**
	 * True when the last track row clicked was row 0; tells the menu handlers to act on all tracks
	 * instead of one.
	 */
	private boolean isPlayAll = false;
	/**
	 * The View Album action runs only when both this and longClickedAlbumUrl are non-null.
	 */
	private String longClickedAlbumId;
	private String longClickedAlbumUrl;
	
    /**
     * Builds a menu only for track results. Its item ids 4, 9, 6, 7 and 8 are the cases
     * onContextItemSelected switches on, and View Album is left out in play-all mode.
     */
    @Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
	    if(searchType == AppConstants.listType_track)
	    {
		    menu.setHeaderTitle(isPlayAll ? "Play All Songs" : "Play Song");	 
		    		    
		    menu.add(0,4,0,"  Play Now").setIcon(R.drawable.menu_play_now);
		    menu.add(0,9,0,"  Add to Queue").setIcon(R.drawable.menu_play_now);
		    menu.add(0,6,0,"  Save to Playlist").setIcon(R.drawable.menu_play_now);
		    if(!isPlayAll)
		    {
		    	menu.add(0,7,0,"  View Album").setIcon(R.drawable.menu_play_now);
		    }
		    menu.add(0,8,0,"  Cancel").setIcon(R.drawable.menu_cancel);
	    }
	 }
	 
	 /**
	  * For track results, runs the chosen action and returns true to consume it, passing unknown
	  * ids to the base class. For any other search type every item is consumed with no action.
	  */
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
	   	 if(searchType == AppConstants.listType_track)
	     {
	    	switch (item.getItemId()) {
		    	case 4: // Play Now
		    		if(isPlayAll)
		    		{
		    			playAllSongs(true);
		    		}
		    		else
		    		{
		    			// No single track has been clicked yet, so the item is consumed without
		    			// playing.
		    			if(longClickedTrackId == -1)
		    			{
		    				return true;
		    			}
		    			playSelectedSong(longClickedTrackId, true);
		    		}
		    		return true;
		    	case 9: // Add to Queue
		    		if(isPlayAll)
		    		{
		    			playAllSongs(false);
		    		}
		    		else
		    		{
		    			if(longClickedTrackId == -1)
		    			{
		    				return true;
		    			}
		    			playSelectedSong(longClickedTrackId, false);
		    		}
		    		return true;
		    	case 6: // Save to Playlist
		    		goToSaveToPlaylist();
		    		return true;
		    	case 7: // View Album
		    		// Both album fields must be set before the album screen can be opened.
		    		if(longClickedAlbumId == null)
		    		{
		    			return true;
		    		}
		    		if(longClickedAlbumUrl == null)
		    		{
		    			return true;
		    		}
		    		
		    		goToSelectedAlbum(longClickedAlbumId, longClickedAlbumUrl);
		    		return true;	   
		    	case 8: // Cancel
		    		return true;
		    	default:
		    		return super.onContextItemSelected(item);
	    	}
	     }
	     else
	     {
	    	 return true;
	     }
       }
	 
	 /**
	  * Restyles a tab button on focus change. Focused tabs get the btn_over background and
	  * unfocused ones btn_off; the tab matching searchType shows black text when focused and cyan
	  * when not, while every other tab stays white. Button 0 instead swaps its own background,
	  * icon and text color.
	  */
	 private void setImageFocusChanged  (int id,boolean hasfocus){
			if ( id == R.id.napList_search_view_List_button1) {
				if ( hasfocus) {
					if(searchType == AppConstants.listType_artist)
					{
						((Button)findViewById(R.id.napList_search_view_List_button1)).setTextColor(Color.BLACK);
					}
					else
					{
						((Button)findViewById(R.id.napList_search_view_List_button1)).setTextColor(Color.WHITE);	
					}
				
					((Button)findViewById(R.id.napList_search_view_List_button1)).setBackgroundResource(R.drawable.btn_over);
				} else {
					if(searchType == AppConstants.listType_artist)
					{
						((Button)findViewById(R.id.napList_search_view_List_button1)).setTextColor(Color.CYAN);
					}
					else
					{
						((Button)findViewById(R.id.napList_search_view_List_button1)).setTextColor(Color.WHITE);
					}
					
					((Button)findViewById(R.id.napList_search_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
				}
			}
			else if ( id == R.id.napList_search_view_List_button2) {
				if ( hasfocus) {	
					if(searchType == AppConstants.listType_album)
					{
						((Button)findViewById(R.id.napList_search_view_List_button2)).setTextColor(Color.BLACK);
					}
					else
					{
						((Button)findViewById(R.id.napList_search_view_List_button2)).setTextColor(Color.WHITE);
					}
					((Button)findViewById(R.id.napList_search_view_List_button2)).setBackgroundResource(R.drawable.btn_over);
				} else {
					if(searchType == AppConstants.listType_album)
					{
						((Button)findViewById(R.id.napList_search_view_List_button2)).setTextColor(Color.CYAN);
					}
					else
					{
						((Button)findViewById(R.id.napList_search_view_List_button2)).setTextColor(Color.WHITE);
					}
					((Button)findViewById(R.id.napList_search_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
				}	
			}
			else if ( id == R.id.napList_search_view_List_button3) {
				if ( hasfocus) {	
					if(searchType == AppConstants.listType_track)
					{
						((Button)findViewById(R.id.napList_search_view_List_button3)).setTextColor(Color.BLACK);
					}
					else
					{
						((Button)findViewById(R.id.napList_search_view_List_button3)).setTextColor(Color.WHITE);
					}
					((Button)findViewById(R.id.napList_search_view_List_button3)).setBackgroundResource(R.drawable.btn_over);
				} else {
					if(searchType == AppConstants.listType_track)
					{
						((Button)findViewById(R.id.napList_search_view_List_button3)).setTextColor(Color.CYAN);
					}
					else
					{
						((Button)findViewById(R.id.napList_search_view_List_button3)).setTextColor(Color.WHITE);
					}
					((Button)findViewById(R.id.napList_search_view_List_button3)).setBackgroundResource(R.drawable.btn_off);
				}	
		
			}
			else if ( id == R.id.napList_search_view_List_button0) {
				if ( hasfocus) {	
					((Button)findViewById(R.id.napList_search_view_List_button0)).setBackgroundResource(R.drawable.search_btn_over);
					((Button)findViewById(R.id.napList_search_view_List_button0)).setTextColor(0xff3f403e);
					((Button)findViewById(R.id.napList_search_view_List_button0)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon_search_btn_over, 0, 0, 0);
				} else {
					((Button)findViewById(R.id.napList_search_view_List_button0)).setTextColor(Color.WHITE);
					((Button)findViewById(R.id.napList_search_view_List_button0)).setBackgroundResource(R.drawable.search_btn_off);
					((Button)findViewById(R.id.napList_search_view_List_button0)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon_search_btn_off, 0, 0, 0);

				}	
		

			}
		}
	 
	 /**
	  * Every button wired in onCreate sends its focus changes through setImageFocusChanged.
	  */
	 public void onFocusChange(View v, boolean hasFocus) {
			setImageFocusChanged (v.getId(), hasFocus);
	 		
		}

		/**
		 * On press, moves focus to the touched button so onFocusChange restyles it; returning
		 * false leaves the touch unconsumed, so the click still reaches onClick.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			 int action = event.getAction();
			 if ( action== MotionEvent.ACTION_DOWN) {
		            if ( !v.hasFocus()) {
		                    v.requestFocus();
		            }
			 }			
				return false;
		}

}
