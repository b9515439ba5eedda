/*
 * Lets the user type an artist name and turns it into an instant mix that is added to the shared
 * player queue. Each search makes two network requests, and both answers come back to
 * netResultReceived. The first asks for matching artists. The first artist found is then passed to
 * requestAutomix, whose track list is appended to MusicPlayerService's static queue before
 * preparePlayback opens the player screen. isRequestSearch tells the callback which request an
 * answer belongs to, and a list or error is only handled while isInConnectingState is true. Past
 * search terms are stored through DatabaseController and shown as a tappable history list for
 * signed-in users.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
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

public class AutomixViewActivity extends BishopActivity implements NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener  {

	final Context context = this;
	final DialogInterface.OnClickListener dialogListener = this;
	/**
	 * Holds the error code of the last failed response; it is overwritten on every response that
	 * is not a successful artist-name answer.
	 */
	private int errorCode;
	/**
	 * This field shadows the superclass errorDialog, so the dialog callback copies it upward
	 * before delegating.
	 */
	private AlertDialog errorDialog;
	private String mSearchTerm;
	/**
	 * True while the pending request is the artist search and false while it is the automix
	 * request; netResultReceived branches on it.
	 */
	private boolean isRequestSearch;
	private EditText searchInput;
	private StringListAdapter historyListAdapter;
	private ArrayList<String> historyList = new ArrayList<String>();
	private String inputText;
	ImageButton playButton;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The connecting flag is saved and the pending request is closed, so
		// onRestoreInstanceState can resend the search instead of waiting for a callback to a
		// destroyed instance.
		savedInstanceState.putBoolean("isInConnectingState", isInConnectingState);
		if (isInConnectingState) {
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// The typed text is saved so that a resent search has a term to use.
		savedInstanceState.putString("inputText", ((EditText) findViewById(R.id.PlaylistInput)).getText().toString());
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	     super.onRestoreInstanceState(savedInstanceState);
	     inputText = savedInstanceState.getString("inputText");
	     ((EditText) findViewById(R.id.PlaylistInput)).setText(inputText);
	     
	     // The text is written back before the search because doArtistSearch checks the EditText,
	     // not its argument; an empty restored field skips the search.
	     if (savedInstanceState.getBoolean("isInConnectingState") && inputText.length() > 0) {
	    	 doArtistSearch(inputText);
	     }
   }
	
	public void onResume() {
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		super.onResume();
		findViewById(R.id.PlaylistInput).requestFocus();
		
		
		// History is only loaded for a signed-in user, meaning an authId that is not
		// "anonymous_user" and not empty, plus a non-empty session key.
		if(!"anonymous_user".equals(AppVariables.user.authId) && AppVariables.user.authId.length() != 0 && !"".equals(AppVariables.user.sessionKey)) 
		{
			loadHistoryList();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AutomixViewActivity", " AutomixViewActivity created");
		setContentView(R.layout.automix_screen);
		
		searchInput = (EditText) findViewById(R.id.PlaylistInput);
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
	
		
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		redirectActivity(this);	
		isRequestSearch = true;
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// Only an Enter key event starts a search; IME actions arriving with a null event
				// are not consumed.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
				{
					// Returning false while a request is pending leaves the key unconsumed and
					// prevents a second overlapping search.
					if (isInConnectingState) 
					{
						flag = false;
					} 
					else 
					{
						doArtistSearch(v.getText().toString());
						saveHistory(((EditText) findViewById(R.id.PlaylistInput)).getText().toString());
						flag = true;
					}
				}
					return flag;
			}
		});
		
		((EditText) findViewById(R.id.PlaylistInput)).setHint("Enter an Artist");
		((TextView) findViewById(R.id.PlaylistText)).setLines(2);
		((TextView) findViewById(R.id.PlaylistText)).setText("Play an instant related-artist mix");
		
		((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View arg0) {
				
				Log.d("","button_automix clicked");
				
				if(((EditText) findViewById(R.id.PlaylistInput)).getText().length()>=1)
				{
					doArtistSearch(((EditText) findViewById(R.id.PlaylistInput)).getText().toString());
				}		
						
				
			}
		});
		
		
		((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setBackgroundResource(R.drawable.automix_btn_off);
		((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.autom_icon_off, 0, 0, 0);
		((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setText("AUTOMIX");
		
		((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setOnClickListener(this);
		((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setOnTouchListener(this);
		((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setOnFocusChangeListener(this);
		
		((ImageView) findViewById(R.id.napList_playlistall_view_List_title_image)).setVisibility(View.VISIBLE);
		
	}
	
	private void loadHistoryList() {
		DatabaseController dbc = DatabaseController.getInstance(context);
		try 
		{		
			// The list is cleared before refilling, so repeated onResume calls do not duplicate
			// entries.
			historyList.clear();
			
			historyList.addAll(dbc.getAutomixHistory());
			
			bindHistoryList();
		}
		catch(Exception e) 
		{
			
		}
	}
	
	private void saveHistory(String mSearchTerm) {
		try
		{
			DatabaseController dbc = DatabaseController.getInstance(context);
			 // Terms of one character are not stored; two characters is the minimum kept.
			 if (mSearchTerm.length() > 1) {
			    dbc.addAutomixHistory(mSearchTerm);
			 }
		}
		catch(Exception e) 
		{
			
		}
		
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// An unfinished request is closed so that its callback does not run against this finished
		// activity.
		if (isInConnectingState) {
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if(MusicPlayerService.progressDialog != null) {
			MusicPlayerService.progressDialog.dismiss();
		}
	
	}
	
	@Override
	public void onStop() {
		// Only this activity's own progress dialog is dismissed here; the player service's shared
		// dialog is left for onDestroy.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	public void doArtistSearch(String searchTerm) {
		// The guard reads the live EditText, so a searchTerm passed while the field is empty is
		// ignored.
		if(((EditText) findViewById(R.id.PlaylistInput)).getText().length()>=1)
		{
			Log.d("","------doArtistSearch");
			requestArtistSearch(searchTerm);
		}
	}
	
	private void requestArtistSearch(String searchTerm) {
		mSearchTerm = searchTerm;
		// The same progress dialog stays up through both network requests and is dismissed by
		// showDialogBox or on error.
		progressDialog = NapUtils.showProgressDialogWithButton(AutomixViewActivity.this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
		networkController = NetworkController.getInstance();
		networkController.searchTransaction_(searchTerm, AppConstants.listType_artist, this);
		// Both flags must be set after the request so that the callback accepts the reply as an
		// artist search result.
		isInConnectingState = true;
		isRequestSearch = true;
	}
	
	
	
	/**
	 * Created during construction, so the posted Runnable runs on the main thread.
	 */
	final private Handler mHandler = new Handler();
	private Runnable preparePlayback = new Runnable() {
		public void run() {
			
			 try {
				 
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")) {
					// Playback starts at currentSongIndex, which netResultReceived set to the
					// first newly appended track.
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
					Intent next = new Intent();
					// CLEAR_TOP reuses an existing player activity in the back stack instead of
					// stacking another.
					next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					next.setClass(context, MusicPlayerActivity.class);
					startActivity(next);
				}
				else {
					loginRequired();
				}
			 }
			 catch (RemoteException re) {
				 Log.e(getClass().getName(), re.toString());
			 }
		}
	};
	
	private void requestAutomix(ArrayList<NapTrack> automixNapTrack) {
		networkController = NetworkController.getInstance();
		// Only the first search result is used; the caller ensures the list is non-empty.
		String firstArtistIdFound = automixNapTrack.get(0).artistId;
	
		networkController.autoMixByArtistTransaction_(firstArtistIdFound, this); 
		// The connecting flag is set again because netResultReceived cleared it when handling the
		// search reply; without this the automix reply would be ignored.
		isInConnectingState = true;
		isRequestSearch = false;
	}
	
	private void showDialogBox() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Any earlier shared dialog is closed before a new one is stored in the static field, so
		// none is left orphaned.
		if(MusicPlayerService.progressDialog != null) {
			MusicPlayerService.progressDialog.dismiss();
		}
		runOnUiThread(new Runnable() {
			public void run() {
				MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(context, getText(R.string.progress_dialog_loading_text), dialogListener);
			}
		});
	}
	
	@Override
	public void netResultReceived(final NetworkResponse netres) {

		// A successful reply with an artist name only shows a toast; track and artist lists arrive
		// without artistName and take the else path.
		if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null) {
			showFavoriteToast();
		} else {
			errorCode = netres.errorCode;
			// Replies arriving when no request is pending, such as after a cancel or close, are
			// dropped.
			if (isInConnectingState) {
				isInConnectingState = false;
				if (netres.errorCodeName != null) {
					// A 401 reply goes to the session handling in the base class rather than to a
					// plain message dialog.
					if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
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
					// A null or non-ArrayList response throws here and ends the activity instead
					// of crashing on the cast below.
					try {
						((ArrayList<?>)netres.response).size(); //try first to prevent crashes due to artist search empty result
					} catch(Exception e) {
						finish();
						return;
					}
					final int listSize = ((ArrayList<?>)netres.response).size();
					if (listSize > 0) {
						if(!isRequestSearch){
							// For example, if the queue holds 5 tracks and the mix returns 20,
							// currentSongIndex becomes 5, the queue grows to 25, and indices 5 to
							// 24 are added to shuffleQueue.
							MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
							MusicPlayerService.addTracksIntoQueue((Collection<NapTrack>) netres.response);
							saveQueueIntoDb();
							for (int i = MusicPlayerService.currentSongIndex; i < MusicPlayerService.playerQueue.size(); i++) {
								MusicPlayerService.shuffleQueue.add(i);
							}
							
							// Without the bound service, the tracks stay queued but playback
							// cannot be started.
							if (acService == null) {
								Log.d(getClass().getName(),"=============acService null");
								runOnUiThread(new Runnable() {
									public void run() {
										errorDialog = NapUtils.showAlertDialogWithButton(context, "Unable to play at this moment. Try again", "OK", dialogListener);
									}
								});
								return;
							}
							
							showDialogBox();
							// The delay lets the loading dialog be shown on the UI thread before
							// playback preparation runs.
							mHandler.postDelayed(preparePlayback, 100);
						 }else{
								Log.d("","result listSize: " + listSize);
								requestAutomix((ArrayList<NapTrack>) netres.response);						
						 }
					} else {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						final int error_code = netres.errorCode;
						runOnUiThread(new Runnable() {
							public void run() {
								String errorMsg = "Unexpected Error, Please try again later.";
								// This branch is only reached with an empty list, so the message
								// is "No Result Found." unless error code 405 replaces it with the
								// sign-out text.
								if (listSize == 0) errorMsg = "No Result Found.";
								switch (error_code) {
									case 405:
										errorMsg = "Your account was signed out due to either a long period of inactivity or being signed in on another computer or device. Please tap OK to sign in again.";
										break;
								}
								Log.d("",errorMsg);	
								errorDialog = NapUtils.showAlertDialogWithButton(context, errorMsg, "OK", dialogListener);
							}
						});
					}
				}
			} 
		}
	}
	
	private void bindHistoryList() {
		
		// An empty history leaves the list view untouched.
		if (historyList.size() >= 1){
		runOnUiThread(new Runnable() {
			public void run() {
		
				// The adapter is created once and wraps historyList directly, so later loads only
				// need notifyDataSetChanged.
				if(historyListAdapter == null) {
					historyListAdapter = new StringListAdapter(context, historyList, true);
					((CustomListView) findViewById(R.id.napList_playlistall_view_List)).setAdapter(historyListAdapter);
					registerAdapterListener();
					
				} else {
					((CustomListView) findViewById(R.id.napList_playlistall_view_List)).setAdapter(historyListAdapter);
					registerAdapterListener();
					historyListAdapter.notifyDataSetChanged();
					setProgressBarIndeterminateVisibility(true);
				}
			}
		});
	  }
	}
	
	
	private void registerAdapterListener() {
		((CustomListView) findViewById(R.id.napList_playlistall_view_List)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
				
				// The row id is cast to an index into historyList, which assumes the adapter's ids
				// match positions.
				Log.d("", "****** " + historyList.get((int)id).toString());
				// History taps skip doArtistSearch's empty-field check and are not saved again.
				requestArtistSearch(historyList.get((int)id).toString());
			}
		});
		((CustomListView) findViewById(R.id.napList_playlistall_view_List)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
				// Selecting a row resets the global gTimer to zero.
				AppVariables.gTimer = 0;
			}
			
			@Override
			public void onNothingSelected(AdapterView parentView) {
			}
			
		});
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The local dialog is copied into the superclass field so that the base click handling
		// sees the dialog this activity opened.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}
	
	@Override
	public void onClick(View arg0) {
		if(((EditText) findViewById(R.id.PlaylistInput)).getText() != null && ((EditText) findViewById(R.id.PlaylistInput)).getText().toString().length() >= 1){
			if (arg0.getId() == R.id.napList_playlistall_view_List_button0) {
				
				doArtistSearch(((EditText) findViewById(R.id.PlaylistInput)).getText().toString());
				// The term is searched first and then stored; saveHistory silently ignores
				// database failures.
				saveHistory(((EditText) findViewById(R.id.PlaylistInput)).getText().toString());
			}
		}
	}

	private void setImageFocusChanged(int id, boolean hasFocus) {
		
		// Only the automix button has over and off styles; other ids are ignored.
		if(id == R.id.napList_playlistall_view_List_button0){
			if (hasFocus) {
				
				((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setBackgroundResource(R.drawable.automix_btn_over);
				((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setTextColor(0xFF3F403E);
				((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.auto_icon_over, 0, 0, 0);
			} else {
				
				((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setTextColor(0xFFFFFFFF);					
				((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setBackgroundResource(R.drawable.automix_btn_off);
				((Button) findViewById(R.id.napList_playlistall_view_List_button0)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.autom_icon_off, 0, 0, 0);
					
			}
		}
		
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		setImageFocusChanged(v.getId(), hasFocus);		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press first gives the button focus so that onFocusChange applies the highlighted
		// style.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(!v.hasFocus()){
				v.requestFocus();
			}
		}
		// Returning false lets the normal click handling still run after the focus request.
		return false;
	}	
	
}
