/*
 * Shows playlist groups by genre or by category in one list, with two tab buttons to switch
 * between them. Tapping an entry requests that group's playlists from NetworkController. A reply
 * with playlist data is copied into AppVariables, and PlayListViewActivity is opened. onCreate
 * copies the static genre and category lists from AppVariables into local lists and binds the
 * genre list first. The isGenreSelected flag is shared state: the tab clicks set it, the
 * item-click listener reads it to choose the list and the selector string, and the focus handler
 * reads it to colour the buttons.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.eva.StringListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Acts as its own handler for tab touches, clicks and focus changes, dialog buttons and network
 * results, so every callback below runs on this one instance.
 */
public class NapPlayListViewActivity extends BishopActivity implements NetResultHandler, OnTouchListener, OnClickListener,DialogInterface.OnClickListener,OnFocusChangeListener{
	
	/**
	 * Captured as final fields so the anonymous Runnables and listeners below can reach the
	 * activity and dialog listener.
	 */
	final Context context = this;
	final DialogInterface.OnClickListener dialogListener = this;
	private StringListAdapter genreListAdapter;
	private StringListAdapter categoryListAdapter;
	/**
	 * Each entry is a String array: index 0 is the title stored in AppVariables.playlistTitle, and
	 * index 1 is the value sent as selectValue.
	 */
	private ArrayList<String[]> genreList = new ArrayList<String[]>();
	private ArrayList<String[]> categoryList = new ArrayList<String[]>();
	private int errorCode;
    /**
     * Kept here so the dialog click handler can pass it to the superclass before delegating.
     */
    private AlertDialog errorDialog;
    /**
     * Starts true because onCreate binds the genre list first.
     */
    private boolean isGenreSelected = true;
    
	/**
	 * Registers this activity again as the nav-bar handler with icon id -1, and puts focus back on
	 * the list each time the activity resumes.
	 */
	public void onResume() {
		bishop.setNavBarHandler(NapPlayListViewActivity.this);
		bishop.getnavBarListener().setOnIconID(-1);		
		findViewById(R.id.napList_basic_view_List).requestFocus();
		super.onResume();
	}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Log.d("PlayListViewActivity", " PlayListViewActivity created");
	setContentView(R.layout.list_view_with_3tabs);
	((TextView) findViewById(R.id.napList_basic_view_text)).setText("Torraria Playlists");
	((ImageView) findViewById(R.id.napList_basic_view_List_title_image)).setBackgroundResource(R.drawable.torraria_playlists_side);
	((Button) findViewById(R.id.napList_basic_view_List_button1)).setOnClickListener(this);	
	((Button) findViewById(R.id.napList_basic_view_List_button2)).setOnClickListener(this);	
	
	((Button) findViewById(R.id.napList_basic_view_List_button1)).setOnTouchListener(this);	
	((Button) findViewById(R.id.napList_basic_view_List_button2)).setOnTouchListener(this);	
	
	((Button) findViewById(R.id.napList_basic_view_List_button1)).setOnFocusChangeListener(this);	
	((Button) findViewById(R.id.napList_basic_view_List_button2)).setOnFocusChangeListener(this);

	((Button) findViewById(R.id.napList_basic_view_List_button3)).setVisibility(View.GONE);
	((Button) findViewById(R.id.napList_basic_view_List_button1)).setText("by Genre");
	((Button) findViewById(R.id.napList_basic_view_List_button2)).setText("by Category");
		
	bishop.setNavBarHandler(NapPlayListViewActivity.this);
	bishop.getnavBarListener().setOnIconID(-1);
	
	redirectActivity(this);
	
	// The static genre and category lists are copied right after loadConstants runs for the
	// current country code.
	AppVariables variables = new AppVariables();
	variables.loadConstants(this,AppVariables.country_code);
	
	genreList.addAll(AppVariables.genrePlayLists);
	categoryList.addAll(AppVariables.categoryPlayLists);
	// Passing false leaves the tab buttons' initial look to the layout and the focus handler; only
	// later tab switches restyle them here.
	bindGenreList(false);

}

/**
 * Automatically called when the activity is stopped
 */
public void onStop() {
	super.onStop();
}

/**
 * Automatically called when the activity is started
 */
public void onStart() {
	super.onStart();
}

/**
 * Does nothing when the genre list is empty. When isInitialized is true, button1 gets the active
 * look (btn_over, black text) and button2 the inactive one.
 */
private void bindGenreList(final boolean isInitialized) {
	if(genreList.size()>=1){
		if(isInitialized){
		((Button) findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_over);
		((Button) findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
		
		((Button) findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.BLACK);
		((Button) findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.WHITE);
		}
		Runnable run = new Runnable() {
			public void run() {
				// The adapter is built once and reused. Later calls put it back on the shared list
				// view and attach the listeners again.
				if (genreListAdapter == null) {
					genreListAdapter = new StringListAdapter(context,genreList,true);
					((CustomListView) findViewById(R.id.napList_basic_view_List)).setAdapter(genreListAdapter);
					registerAdapterListener();
				} else {
					((CustomListView) findViewById(R.id.napList_basic_view_List)).setAdapter(genreListAdapter);
					registerAdapterListener();
					genreListAdapter.notifyDataSetChanged();
					NapPlayListViewActivity.this.setProgressBarIndeterminateVisibility(true);
				}
			}
		};
		// Adapter changes go through runOnUiThread; when the caller is already on the UI thread,
		// the Runnable runs at once.
		runOnUiThread(run);
	}
}

/**
 * Only reached from a tab tap, so it always gives button2 the active look. Like the genre path, it
 * does nothing when the category list is empty.
 */
private void bindCategoryList() {
	if(categoryList.size()>=1){
		((Button) findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
		((Button) findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_over);
		
		((Button) findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.WHITE);
		((Button) findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.BLACK);
		Runnable run = new Runnable() {
			public void run() {
				if (categoryListAdapter == null) {
					categoryListAdapter = new StringListAdapter(context,categoryList,true);
					((CustomListView) findViewById(R.id.napList_basic_view_List)).setAdapter(categoryListAdapter);
					registerAdapterListener();
				} else {
					((CustomListView) findViewById(R.id.napList_basic_view_List)).setAdapter(categoryListAdapter);
					registerAdapterListener();
					categoryListAdapter.notifyDataSetChanged();
					NapPlayListViewActivity.this.setProgressBarIndeterminateVisibility(true);
				}
			}
		};
		runOnUiThread(run);
	}
}

/**
 * The same list view shows both adapters, so one click listener serves both. It casts the row id
 * to int and uses it as the index into whichever list isGenreSelected says is showing.
 */
private void registerAdapterListener() {
	((CustomListView) findViewById(R.id.napList_basic_view_List)).setOnItemClickListener(new OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	if(isGenreSelected){
	    	AppVariables.playlistTitle = genreList.get((int) id)[0].toString();
	    	requestPlaylists("genres",genreList.get((int) id)[1].toString());
	    	}else{
	    	AppVariables.playlistTitle = categoryList.get((int) id)[0].toString();
	    	requestPlaylists("categories",categoryList.get((int) id)[1].toString());	
	    	}
	    }
	});
	
	((CustomListView) findViewById(R.id.napList_basic_view_List)).setOnItemSelectedListener(new OnItemSelectedListener() {
	    public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
	    	// Every selection change resets AppVariables.gTimer to zero.
	    	AppVariables.gTimer = 0;
	    }

	    public void onNothingSelected(AdapterView parentView) {}
	});
}



/**
 * Opens a progress dialog with a cancel button that reports to this activity, then starts the
 * transaction with this activity as result handler. isInConnectingState stays true until
 * netResultReceived reaches its non-favourite branch.
 */
public void requestPlaylists(String selectBy,String selectValue) {
	progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
	networkController = NetworkController.getInstance();
	networkController.napPlaylistsTransaction_(selectBy,selectValue,this);
	isInConnectingState = true;
}


@Override
public void onClick(View v) {
	// button1 rebinds only when categories are showing. Any other clicked view is treated as
	// button2 and rebinds only when genres are showing. For example, tapping "by Genre" while
	// genres are shown does nothing.
	if(v.getId() == R.id.napList_basic_view_List_button1){
		if(!isGenreSelected){
		isGenreSelected = true;
		bindGenreList(true);
		}
	}else{
		if(isGenreSelected){
		isGenreSelected = false;
		bindCategoryList();
		}
	}
}

@Override
public void onClick(DialogInterface dialog, int which) {
	// Hands the most recent error dialog to the superclass field before its handler runs.
	super.errorDialog = errorDialog;
	super.onClick(dialog, which);
}

/**
 * A success that carries an artistName only shows the favourite toast and leaves the progress
 * dialog open. Every other reply dismisses the dialog and clears isInConnectingState first.
 */
public void netResultReceived(NetworkResponse netres) {
	if (netres.responseStatus == NetworkController.NET_RES_SUCCESS
			&& netres.artistName != null) {
		showFavoriteToast();
	} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				isInConnectingState = false;

				if (netres.errorCodeName != null) {
					// The comparison ignores case and surrounding spaces, so " 401 unauthorized"
					// also leads to sessionError.
					if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
						sessionError();
					} else { // any other status code
						final String errorMessage = netres.errorCodeName;
						// The error message is copied into a final local so the Runnable can show
						// it in an alert dialog on the UI thread.
						Runnable run = new Runnable() {
							public void run() {
								errorDialog = NapUtils
										.showAlertDialogWithButton(
												context,
												errorMessage,
												getText(R.string.ok_button_text),
												dialogListener);
							}
						};
						runOnUiThread(run);
					}
				} else if (netres.responseStatus != NetworkController.NET_RES_FAILURE) {
					try {
						AppVariables.playlistType = AppConstants.type_torrariaPlaylists;
					AppVariables.playlistsNapTrack.clear();
	    			// The response is cast to a raw Collection and replaces the whole shared track
	    			// list.
	    			AppVariables.playlistsNapTrack.addAll((Collection) netres.response);
	    			Intent next = new Intent();
	    			// FLAG_ACTIVITY_CLEAR_TOP brings an existing PlayListViewActivity instance to
	    			// the front instead of stacking another one.
	    			next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					next.setClass(context,PlayListViewActivity.class);
    				startActivity(next);
					} catch (Exception exep) {
					}
				}
			}
}

/**
 * A focused button gets btn_over, and an unfocused one gets btn_off. Text is black on the focused
 * active tab, cyan on the unfocused active tab and white on the inactive tab. For example, with
 * genres active and focus moving to button2, button1 becomes btn_off with cyan text and button2
 * btn_over with white text.
 */
private void setImageFocusChanged(int viewId,boolean hasFocus){
	
	if(viewId==R.id.napList_basic_view_List_button1){
		if(hasFocus){
			if(isGenreSelected){
				((Button) findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.BLACK);
			}else{
				((Button) findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.WHITE);
			}
			((Button) findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_over);
		}else{
			if(isGenreSelected){
				((Button) findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.CYAN);
			}else{
				((Button) findViewById(R.id.napList_basic_view_List_button1)).setTextColor(Color.WHITE);
			}
			((Button) findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
		}
	}else if(viewId == R.id.napList_basic_view_List_button2){
		if(hasFocus){
			if(!isGenreSelected){
				((Button) findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.BLACK);
			}else{
				((Button) findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.WHITE);
			}
			((Button) findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_over);
		}else{
			if(!isGenreSelected){
				((Button) findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.CYAN);
			}else{
				((Button) findViewById(R.id.napList_basic_view_List_button2)).setTextColor(Color.WHITE);
			}
			((Button) findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
		}
	}
	
}


@Override
public void onFocusChange(View v, boolean hasFocus) {
	setImageFocusChanged(v.getId(),hasFocus);	
}


@Override
public boolean onTouch(View v, MotionEvent event) {
	// On touch-down the button takes focus, so the focus handler restyles it. Returning false lets
	// the click still reach onClick.
	if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
	      if (!v.hasFocus()) {
	           v.requestFocus();
	          }
	     }
	     return false;
}

}
