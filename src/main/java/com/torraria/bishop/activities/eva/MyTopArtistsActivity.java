/*
 * Shows the user's artists in a list with two tabs. Favorite (buttonSelected "Favorite") requests
 * favorite artists, and Top Played ("All") requests the top-ten artists. A tab click sets
 * buttonSelected, starts the request through NetworkController with this activity as the handler,
 * and recolours the tabs. netResultReceived then refills napTrackList, and loadTracksToListView
 * binds that list to the view on the UI thread. When an "All" request fails, recently played
 * tracks from the local database, cut down to one per artist, are shown instead, and the focus and
 * touch handlers keep the tab colours in step with focus and with the selected tab.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.eva.NapListAdapter;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

public class MyTopArtistsActivity extends BishopActivity implements
		NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener,
		View.OnTouchListener, View.OnFocusChangeListener {

	private CustomListView list;
	private ArrayList<NapTrack> napTrackList;
	private ImageView ivSideTitle;
	/**
	 * The activity itself, kept for use inside the anonymous listeners and runnables.
	 */
	final Context context = this;
	private NapListAdapter napListAdapter;

	private String artistName;

	private int errorCode;

	private AlertDialog errorDialog;

	/**
	 * This activity, used as the listener for error dialogs so that their button reaches
	 * onClick(DialogInterface, int).
	 */
	final DialogInterface.OnClickListener dialogListener = this;

	/**
	 * Set to true in onCreate; the focus handlers do nothing while it is false.
	 */
	private boolean withLeftControls = false;

	private TextView tvTitle;

	/**
	 * The active tab: "Favorite" or "All", where "All" is the Top Played button. It is compared
	 * case-insensitively everywhere.
	 */
	private String buttonSelected = "Favorite";

	

	@Override
	public void onResume() {
		// Registers with the nav bar again on every resume, as onCreate does, and moves focus to
		// the list.
		bishop.setNavBarHandler(this);
	    bishop.getnavBarListener().setOnIconID(-1);
	    list.requestFocus();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("MyTopArtistsActivity", " MyTopArtistsActivity created");

		// This is the same list object as AppVariables.myTopArtistView_list, so every clear and
		// addAll below changes the shared list in place.
		napTrackList = AppVariables.myTopArtistView_list;

		setContentView(R.layout.list_view_with_3tabs);
		tvTitle = (TextView) findViewById(R.id.napList_basic_view_text);
		list = (CustomListView) findViewById(R.id.napList_basic_view_List);
		ivSideTitle = (ImageView) findViewById(R.id.napList_basic_view_List_title_image);
		withLeftControls = true;
		((Button) findViewById(R.id.napList_basic_view_List_button3))
				.setVisibility(View.GONE);
		((Button) findViewById(R.id.napList_basic_view_List_button4))
				.setVisibility(View.GONE);
		((Button) findViewById(R.id.napList_basic_view_List_button2))
				.setText("Top Played");
		((Button) findViewById(R.id.napList_basic_view_List_button1))
				.setText("Favorite");

		((Button) findViewById(R.id.napList_basic_view_List_button1))
				.setOnClickListener(this);
		((Button) findViewById(R.id.napList_basic_view_List_button1))
				.setOnTouchListener(this);
		((Button) findViewById(R.id.napList_basic_view_List_button1))
				.setOnFocusChangeListener(this);

		((Button) findViewById(R.id.napList_basic_view_List_button2))
				.setOnClickListener(this);
		((Button) findViewById(R.id.napList_basic_view_List_button2))
				.setOnTouchListener(this);
		((Button) findViewById(R.id.napList_basic_view_List_button2))
				.setOnFocusChangeListener(this);

		tvTitle.setText("My Artists");
		ivSideTitle.setBackgroundResource(R.drawable.my_artists_side);

		bishop.setNavBarHandler(this);
	    bishop.getnavBarListener().setOnIconID(-1);
		// Simulates a click on Favorite, so the first request goes out and the tab colours are set
		// during creation.
		onClick(findViewById(R.id.napList_basic_view_List_button1));

		redirectActivity(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void loadTracksToListView() {

		runOnUiThread(new Runnable() {
			public void run() {
				
				((TextView) findViewById(R.id.napList_basic_view_coldstart)).setText("");
				// The cold-start hint shows only for an empty Favorite list; an empty Top Played
				// list leaves the area blank.
				if(napTrackList.size() <= 0 && !buttonSelected.equalsIgnoreCase("All"))
					((TextView) findViewById(R.id.napList_basic_view_coldstart)).setText("When you add favorite artists using the Torraria app, Torraria web service, or Torraria TV app, we\u2019ll keep track of them here so you can quickly access their music. " +
									"\n\nTo add an artist, click the Favorite button located on any artist page.");
				
				// The adapter is built once over napTrackList. Later calls reattach it and notify
				// it, because the list it wraps is refilled in place.
				if (napListAdapter == null) {
					
					napListAdapter = new NapListAdapter(context, napTrackList,AppConstants.listType_artist);
					list.setAdapter(napListAdapter);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							// The row id, cast to int, is used as the index into napTrackList.
							goToSelectedArtistDetail(napTrackList
									.get((int) id));
						}
					});
				} else {
					list.setAdapter(napListAdapter);
					napListAdapter.notifyDataSetChanged();
					setProgressBarIndeterminateVisibility(true);
				}
			}
		});
		// Any change of selection resets the global gTimer to zero. This listener is set again on
		// every call.
		list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			

			public void onItemSelected(AdapterView parentView, View childView,
					int position, long id) {
				AppVariables.gTimer=0;
				
			}

			public void onNothingSelected(AdapterView parentView) {
				

			}
		});

		
	}

	private void goToSelectedArtistDetail(NapTrack napList) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only the class of this instance goes into the intent; the instance itself is not passed
		// to startActivity.
		ArtistDetailActivity ada = new ArtistDetailActivity(napList);
		intent.setClass(context, ada.getClass());
		startActivity(intent);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Copies this class's own errorDialog into the superclass field before handing the dialog
		// click to the superclass.
		super.errorDialog = errorDialog;
		super.onClick(dialog,which);

	}

	@Override
	public void netResultReceived(NetworkResponse netres) {
		// Responses that carry an artist name take the toast path and skip the list handling
		// entirely.
		if(netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null )
			showFavoriteToast();
		else
		{
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			// Results are ignored unless a request from requestByType is pending. The flag is
			// cleared first, so a second result for the same request is dropped.
			if (isInConnectingState) {
				isInConnectingState = false;
				if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
					try {
						// A response that is not a collection throws here, and the catch closes
						// the activity.
						Log.d("", "==============" + ((ArrayList) netres.response).size());
						napTrackList.clear();
						napTrackList.addAll( (Collection) netres.response);
						loadTracksToListView();
					} catch (Exception ex) {
						finish();
					}
				} else {
					// On failure the list is emptied, and only the Top Played tab gets the local
					// fallback.
					napTrackList.clear();
					if(buttonSelected.equalsIgnoreCase("All")){
						
						napTrackList.clear();
						try{
							DatabaseController d = DatabaseController.getInstance(this);
							// A database failure is swallowed, which leaves the list empty.
							napTrackList.addAll(d.getRecentlyPlayed());
						}catch(Exception ex){}
						
						// keep only the first track of each artist
						if(napTrackList.size()>0){
							// artistId is compared case-insensitively, and the first occurrence
							// wins. For example, artist ids A, b, a, C leave the tracks for A, b
							// and C, in that order. The scan is quadratic in the number of tracks.
							ArrayList<NapTrack> nList = new ArrayList<NapTrack>();
							boolean duplicateFound = false;
							for(int i=0;i<napTrackList.size();i++){
								duplicateFound = false;
								for(int j=0;j<nList.size();j++){
									
									if(nList.get(j).artistId.equalsIgnoreCase(napTrackList.get(i).artistId)){
										duplicateFound=true;
										break;
									}
									
								}
								
								if(!duplicateFound){
									nList.add(napTrackList.get(i));
								}
								
							}
							
							
							napTrackList.clear();
							if(nList.size()>0)
							napTrackList.addAll(nList);
						}
						
					}
				// The list is redrawn before any error is reported, so the fallback or empty list
				// is already in place when a dialog appears.
				loadTracksToListView();
					// "401 UNAUTHORIZED" goes to sessionError, any other error name is shown in a
					// dialog, and a null error name reports nothing.
					if (netres.errorCodeName != null) {
						if (netres.errorCodeName.trim().equalsIgnoreCase(
								"401 UNAUTHORIZED".trim())) {
							sessionError();
						} else {
							final String errorMessage = netres.errorCodeName;
							runOnUiThread(new Runnable() {
								public void run() {
									errorDialog = NapUtils.showAlertDialogWithButton(context,errorMessage,MyTopArtistsActivity.this.getText(R.string.ok_button_text),dialogListener);
								}
							});
						}
					}
				}
			}
		}
		
	}

	private void requestByType(String type) {
		// The cancel button of this progress dialog reports to this activity's
		// onClick(DialogInterface, int).
		progressDialog = NapUtils.showProgressDialogWithButton(this,getText(R.string.progress_dialog_loading_text),getText(R.string.cancel_text ),this);
		networkController = NetworkController.getInstance();
		// "All" asks for the top-ten artists; any other value asks for favorites.
		if (type.equalsIgnoreCase("All")) {
			networkController.artistMyTop10Transaction_(AppVariables.user.authId, this);
		} else {
			networkController.getFavoriteArtistTransaction_(AppVariables.user.authId, this);
		}
		// Marks the request as pending, so netResultReceived acts on its result.
		isInConnectingState = true;
	}

	

	/**
	 * Resets both tabs to white, then colours the selected tab black if it has focus and cyan if
	 * it does not.
	 */
	private void setButtonState() {
		((Button) findViewById(R.id.napList_basic_view_List_button1))
				.setTextColor(Color.WHITE);
		((Button) findViewById(R.id.napList_basic_view_List_button2))
				.setTextColor(Color.WHITE);
		if (buttonSelected.equalsIgnoreCase("All")) {

			if (((Button) findViewById(R.id.napList_basic_view_List_button2))
					.hasFocus()) {
				((Button) findViewById(R.id.napList_basic_view_List_button2))
						.setTextColor(Color.BLACK);
			} else {
				((Button) findViewById(R.id.napList_basic_view_List_button2))
					.setTextColor(Color.CYAN);
			}

		} else if (buttonSelected.equalsIgnoreCase("Favorite")) {

			if (((Button) findViewById(R.id.napList_basic_view_List_button1))
					.hasFocus()) {
				((Button) findViewById(R.id.napList_basic_view_List_button1))
						.setTextColor(Color.BLACK);
			} else {
				((Button) findViewById(R.id.napList_basic_view_List_button1))
					.setTextColor(Color.CYAN);
			}

		} 

	}

	@Override
	public void onClick(View arg0) {

		// Every tab click sends a new request, even when that tab is already selected.
		if (arg0.getId() == R.id.napList_basic_view_List_button2) {
			buttonSelected = "All";
			requestByType("All");
		} else if (arg0.getId() == R.id.napList_basic_view_List_button1) {
			buttonSelected = "Favorite";
			requestByType("Favorite");
		} 

		setButtonState();

	}

	/**
	 * The focused tab gets the btn_over background and the unfocused one btn_off. Text is black
	 * when the tab is focused and selected, cyan when it is unfocused and selected, and white when
	 * it is not selected.
	 */
	private void setImageFocusChanged(int id, boolean hasFocus) {
		if (withLeftControls) {
			if (id == R.id.napList_basic_view_List_button1) {
				if (hasFocus){
					if (buttonSelected.equalsIgnoreCase("Favorite")) {
						((Button) findViewById(R.id.napList_basic_view_List_button1))
						.setTextColor(Color.BLACK);
					} else {
						((Button) findViewById(R.id.napList_basic_view_List_button1))
						.setTextColor(Color.WHITE);
					}
					((Button) findViewById(R.id.napList_basic_view_List_button1))
							.setBackgroundResource(R.drawable.btn_over);
				}
				else{
					if (buttonSelected.equalsIgnoreCase("Favorite")) {
						((Button) findViewById(R.id.napList_basic_view_List_button1))
						.setTextColor(Color.CYAN);
					} else {
						((Button) findViewById(R.id.napList_basic_view_List_button1))
						.setTextColor(Color.WHITE);
					}
					((Button) findViewById(R.id.napList_basic_view_List_button1))
							.setBackgroundResource(R.drawable.btn_off);
				}
			} else if (id == R.id.napList_basic_view_List_button2) {
				if (hasFocus){
					if (buttonSelected.equalsIgnoreCase("All")) {
						((Button) findViewById(R.id.napList_basic_view_List_button2))
						.setTextColor(Color.BLACK);
					} else {
						((Button) findViewById(R.id.napList_basic_view_List_button2))
						.setTextColor(Color.WHITE);
					}
					((Button) findViewById(R.id.napList_basic_view_List_button2))
							.setBackgroundResource(R.drawable.btn_over);
				}
				else{
					if (buttonSelected.equalsIgnoreCase("All")) {
						((Button) findViewById(R.id.napList_basic_view_List_button2))
						.setTextColor(Color.CYAN);
					} else {
						((Button) findViewById(R.id.napList_basic_view_List_button2))
						.setTextColor(Color.WHITE);
					}
					((Button) findViewById(R.id.napList_basic_view_List_button2))
							.setBackgroundResource(R.drawable.btn_off);
				}
				} 
				}
			
	}

	@Override
	public void onFocusChange(View v, final boolean hasFocus) {
		if (withLeftControls) setImageFocusChanged(v.getId(), hasFocus);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching a tab gives it focus first, so the focus colours update. Returning false lets
		// the touch carry on to the click handler.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(!v.hasFocus())
				v.requestFocus();
		}
		return false;
	}

}
