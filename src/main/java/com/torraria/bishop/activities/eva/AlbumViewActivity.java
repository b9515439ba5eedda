/*
 * Shows a list of albums held in the shared AppVariables.albumView_list, with a title and side
 * image picked from AppVariables.albumViewType. When the launching intent sets
 * "withSeasonButtons", it switches to a layout with four season buttons. Each button re-requests
 * the billboard chart for its season through NetworkController. netResultReceived refills the same
 * list and refreshes the adapter. The focus and touch handlers restyle the season buttons from the
 * current season, and tapping a row opens AlbumDetailActivity.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

public class AlbumViewActivity extends BishopActivity implements NetResultHandler, View.OnClickListener,
		DialogInterface.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener {

	private ArrayList<NapTrack> napTrackList;
	private NapListAdapter napListAdapter;
	private CustomListView list;
	private TextView tvTitle;
	private ImageView ivSideTitle;
	/**
	 * Alias of this, so anonymous Runnables and listeners, where this means the inner object, can
	 * still reach the activity as a Context.
	 */
	final Context context = this;
	/**
	 * Alias of this as the dialog listener, passed to the error dialog built inside a Runnable.
	 */
	final DialogInterface.OnClickListener dialogListener = this;

	private AlertDialog errorDialog;
	private int errorCode;
	
	/**
	 * True only when the season-button layout is in use; it gates the focus styling so the default
	 * layout never looks up the season buttons.
	 */
	private boolean withLeftControls = false;
	/**
	 * Current season code, one of WI, SP, SU or FA; it starts as WI, which matches button1.
	 */
	private String season = "WI";
	
	/**
	 * Billboard chart and year codes from the intent; both stay null unless withSeasonButtons is
	 * set, and then requestBySeason sends nothing.
	 */
	private String chartCode = null;
	private String yearCode = null;

	@Override
	public void onResume() {
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		// Only one of the two list ids exists in the inflated layout; findViewById returns null
		// for the other, so requestFocus throws and the catch tries the season layout's list id.
		try {
			findViewById(R.id.napList_view_List).requestFocus();
		} catch (Exception e) {
			try {
				findViewById(R.id.napList_basic_view_List).requestFocus();
			} catch (Exception e2) {}
		}
		super.onResume();
	}

	private String artistName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AlbumViewActivity"," AlbumViewActivity created");
		
		// Same object as the shared static list, so the clear and addAll in netResultReceived also
		// change AppVariables.albumView_list.
		napTrackList = AppVariables.albumView_list;
		
		// Requires at least one track in the shared list, since element 0 is read before anything
		// else.
		artistName = AppVariables.albumView_list.get(0).artistName;
		String title = artistName;
		
		// The title defaults to the first track's artist; for these four list types
		// AppVariables.albumViewTitle replaces it.
		if ((AppVariables.albumViewType == AppConstants.type_billlboard)
				|| (AppVariables.albumViewType == AppConstants.type_newReleases)
				|| (AppVariables.albumViewType == AppConstants.type_myNewArrivals)
				|| (AppVariables.albumViewType == AppConstants.type_myTopAlbums)) {
			title = AppVariables.albumViewTitle;
		}

		// The default layout's views are looked up first; the withSeasonButtons branch replaces
		// the layout and looks them up again under the other layout's ids.
		setContentView(R.layout.album_view_screen);
		tvTitle = (TextView) findViewById(R.id.napList_view_title_text);
		ivSideTitle = (ImageView)findViewById(R.id.napList_view_List_title_image);
		list = (CustomListView) findViewById(R.id.napList_view_List);
		
		Intent intent = this.getIntent();
		if (intent != null) {
			if (intent.getBooleanExtra("withSeasonButtons", false)) {
				// Get billboard params
				chartCode = intent.getStringExtra("chartCode");
				yearCode = intent.getStringExtra("yearCode");
				
				setContentView(R.layout.list_view_with_3tabs);
				
				tvTitle = (TextView) findViewById(R.id.napList_basic_view_text);
				ivSideTitle = (ImageView)findViewById(R.id.napList_basic_view_List_title_image);
				list = (CustomListView) findViewById(R.id.napList_basic_view_List);
		
				withLeftControls = true;
				
				((Button)this.findViewById(R.id.napList_basic_view_List_button4)).setVisibility(View.VISIBLE);
				
				// Set season
				((Button)this.findViewById(R.id.napList_basic_view_List_button1)).setText("Winter");
				((Button)this.findViewById(R.id.napList_basic_view_List_button2)).setText("Spring");
				((Button)this.findViewById(R.id.napList_basic_view_List_button3)).setText("Summer");
				((Button)this.findViewById(R.id.napList_basic_view_List_button4)).setText("Fall");
	
				((Button)this.findViewById(R.id.napList_basic_view_List_button1)).setOnClickListener(this);
				((Button)this.findViewById(R.id.napList_basic_view_List_button1)).setOnTouchListener(this);
				((Button)this.findViewById(R.id.napList_basic_view_List_button1)).setOnFocusChangeListener(this);
	
				((Button)this.findViewById(R.id.napList_basic_view_List_button2)).setOnClickListener(this);
				((Button)this.findViewById(R.id.napList_basic_view_List_button2)).setOnTouchListener(this);
				((Button)this.findViewById(R.id.napList_basic_view_List_button2)).setOnFocusChangeListener(this);
	
				((Button)this.findViewById(R.id.napList_basic_view_List_button3)).setOnClickListener(this);
				((Button)this.findViewById(R.id.napList_basic_view_List_button3)).setOnTouchListener(this);
				((Button)this.findViewById(R.id.napList_basic_view_List_button3)).setOnFocusChangeListener(this);
	
				((Button)this.findViewById(R.id.napList_basic_view_List_button4)).setOnClickListener(this);
				((Button)this.findViewById(R.id.napList_basic_view_List_button4)).setOnTouchListener(this);
				((Button)this.findViewById(R.id.napList_basic_view_List_button4)).setOnFocusChangeListener(this);
			}
		}

		tvTitle.setText(title);

		// The side image uses the same four types as the title; for any other type it is hidden
		// with GONE, so it takes no space.
		if (AppVariables.albumViewType == AppConstants.type_billlboard) {
			ivSideTitle.setBackgroundResource(R.drawable.billboard_side);
		} else if (AppVariables.albumViewType == AppConstants.type_newReleases) {
			ivSideTitle.setBackgroundResource(R.drawable.new_releases_side);
		} else if (AppVariables.albumViewType == AppConstants.type_myNewArrivals) {
			ivSideTitle.setBackgroundResource(R.drawable.recommended_side_text);
		} else if (AppVariables.albumViewType == AppConstants.type_myTopAlbums) {
			ivSideTitle.setBackgroundResource(R.drawable.my_top_albums_side);
		} else {
			ivSideTitle.setVisibility(View.GONE);
		}
		
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		this.redirectActivity(this);
		
		loadTracksToListView();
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
		// An empty list leaves the ListView untouched. The adapter and listeners are created only
		// on the first call. Later calls, such as after a season reload, reattach the existing
		// adapter and notify it.
		if (napTrackList.size() >= 1) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (napListAdapter == null) {
						napListAdapter = new NapListAdapter(context, napTrackList, AppConstants.listType_album);
						list.setAdapter(napListAdapter);
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> lv, View v, int position, long id) {

								// The clicked row's id, cast to int, is used as the index into
								// napTrackList to fetch the album id and detail URL.
								goToSelectedAlbumDetail(napTrackList.get((int)id).albumId,napTrackList.get((int)id).albumDetailUrl);
							}

						});
						list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
								// Any change of selected row resets the shared gTimer to 0.
								AppVariables.gTimer = 0;
							}

							@Override
							public void onNothingSelected(AdapterView parentView) {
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

	private void goToSelectedAlbumDetail(String albumId, String albumDetailUrl){
		Intent next = new Intent();
		// With CLEAR_TOP, if an AlbumDetailActivity is already in the task, the activities above
		// it are removed rather than stacking a new copy.
		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The instance is used here only for getClass(). albumId and albumDetailUrl go to its
		// constructor and are not put on the intent.
		AlbumDetailActivity ada = new AlbumDetailActivity(albumId, albumDetailUrl);
		next.setClass(this.context, ada.getClass());
		startActivity(next);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This class's errorDialog hides the superclass field of the same name, so it is copied up
		// before delegating; the superclass handler then sees the dialog created in
		// netResultReceived.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}


	@Override
	public void netResultReceived(final NetworkResponse netres) {
		// A successful response that carries an artistName is handled only as a favorite
		// confirmation: it shows the toast and leaves the list and the progress dialog alone.
		if(netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null){
			showFavoriteToast();
		}else{
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Only a response to a request from requestBySeason, which sets this flag, reloads the
			// list. The flag is cleared first, so a repeated response is ignored.
			if (isInConnectingState) {
				isInConnectingState = false;
				if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
					try {
						Log.d("","=============="+((ArrayList<NapTrack>) netres.response).size());
						// The list is emptied before the new tracks are added, so the old season's
						// albums never mix with the new ones. Any exception here, including a
						// failed cast of the response, closes the activity.
						napTrackList.clear();
						napTrackList.addAll(((Collection<NapTrack>) netres.response));
						
						loadTracksToListView();
					} catch (Exception e) {
						finish();
					}
				} else {
					if (netres.errorCodeName != null) {
						// Both sides are trimmed and compared ignoring case, so " 401
						// unauthorized" also leads to sessionError. A null errorCodeName shows
						// nothing at all.
						if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
							sessionError();
						} else {
							final String errorMessage = netres.errorCodeName;
							// The dialog is built inside runOnUiThread, so it is created on the UI
							// thread whichever thread delivers the callback; the message is copied
							// to a final local for the Runnable.
							this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(R.string.ok_button_text),
											dialogListener);
								}
							});
						}
					}
				}
			}
		}
	}
	
	private void requestBySeason(String season_code) {
		// Without both codes, no dialog is shown and no request is sent; onClick still updates
		// season and the button colors.
		if ((chartCode != null) && (yearCode != null)) {
			// The progress dialog is shown before the request and closed in netResultReceived on
			// any response that is not a favorite confirmation.
			progressDialog = NapUtils.showProgressDialogWithButton(this,
					getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
			networkController = NetworkController.getInstance();
			networkController.chartsByBillboardTransaction_(false,
					chartCode, yearCode, season_code, this);
			// Marks the pending season request that netResultReceived then consumes.
			isInConnectingState = true;
		}
	}
	
	/**
	 * Every button is reset to white, then only the current season's button is set to black. For
	 * example, season "SP" leaves button2 black and the other three white.
	 */
	private void setButtonState() {
		((Button)findViewById(R.id.napList_basic_view_List_button1)).setTextColor(0xFFFFFFFF);
		((Button)findViewById(R.id.napList_basic_view_List_button2)).setTextColor(0xFFFFFFFF);
		((Button)findViewById(R.id.napList_basic_view_List_button3)).setTextColor(0xFFFFFFFF);
		((Button)findViewById(R.id.napList_basic_view_List_button4)).setTextColor(0xFFFFFFFF);
		
		// Codes map to buttons in the order of the labels set in onCreate: WI to button1, SP to
		// button2, SU to button3, FA to button4.
		if (season.equalsIgnoreCase("WI")) {
			((Button)findViewById(R.id.napList_basic_view_List_button1)).setTextColor(0xFF000000);
		} else if (season.equalsIgnoreCase("SP")) {
			((Button)findViewById(R.id.napList_basic_view_List_button2)).setTextColor(0xFF000000);
		} else if (season.equalsIgnoreCase("SU")) {
			((Button)findViewById(R.id.napList_basic_view_List_button3)).setTextColor(0xFF000000);
		} else if (season.equalsIgnoreCase("FA")) {
			((Button)findViewById(R.id.napList_basic_view_List_button4)).setTextColor(0xFF000000);
		}
	}

	@Override
	public void onClick(View v) {
		// The season is stored before the request, so setButtonState below highlights the new
		// choice even when requestBySeason sends nothing.
		if (v.getId() == R.id.napList_basic_view_List_button1) {
			season = "WI";
			requestBySeason("WI");
		} else if (v.getId() == R.id.napList_basic_view_List_button2) {
			season = "SP";
			requestBySeason("SP");
		} else if (v.getId() == R.id.napList_basic_view_List_button3) {
			season = "SU";
			requestBySeason("SU");
		} else if (v.getId() == R.id.napList_basic_view_List_button4) {
			season = "FA";
			requestBySeason("FA");
		}
		
		setButtonState();
	}

	/**
	 * Handles only the four season buttons. A focused button gets btn_over and black text if it is
	 * the current season, white otherwise. An unfocused one gets btn_off and cyan text
	 * (0xFF00FFFF) if current, white otherwise.
	 */
	private void setImageFocusChanged(int v_id, boolean hasFocus) {
		if (withLeftControls) {
			if (v_id == R.id.napList_basic_view_List_button1) {
				if (hasFocus) {
					if (season.equalsIgnoreCase("WI")) {
						((Button) this.findViewById(R.id.napList_basic_view_List_button1)).setTextColor(0xFF000000);
					} else {
						((Button) this.findViewById(R.id.napList_basic_view_List_button1)).setTextColor(0xFFFFFFFF);
					}
					((Button) this.findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_over);
				} else {
					if (season.equalsIgnoreCase("WI")) {
						((Button) this.findViewById(R.id.napList_basic_view_List_button1)).setTextColor(0xFF00FFFF);
					} else {
						((Button) this.findViewById(R.id.napList_basic_view_List_button1)).setTextColor(0xFFFFFFFF);
					}
					((Button) this.findViewById(R.id.napList_basic_view_List_button1)).setBackgroundResource(R.drawable.btn_off);
				}
			} else if (v_id == R.id.napList_basic_view_List_button2) {
				if (hasFocus) {
					if (season.equalsIgnoreCase("SP")) {
						((Button) this.findViewById(R.id.napList_basic_view_List_button2)).setTextColor(0xFF000000);
					} else {
						((Button) this.findViewById(R.id.napList_basic_view_List_button2)).setTextColor(0xFFFFFFFF);
					}
					((Button) this.findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_over);
				} else {
					if (season.equalsIgnoreCase("SP")) {
						((Button) this.findViewById(R.id.napList_basic_view_List_button2)).setTextColor(0xFF00FFFF);
					} else {
						((Button) this.findViewById(R.id.napList_basic_view_List_button2)).setTextColor(0xFFFFFFFF);
					}
					((Button) this.findViewById(R.id.napList_basic_view_List_button2)).setBackgroundResource(R.drawable.btn_off);
				}
			} else if (v_id == R.id.napList_basic_view_List_button3) {
				if (hasFocus) {
					if (season.equalsIgnoreCase("SU")) {
						((Button) this.findViewById(R.id.napList_basic_view_List_button3)).setTextColor(0xFF000000);
					} else {
						((Button) this.findViewById(R.id.napList_basic_view_List_button3)).setTextColor(0xFFFFFFFF);
					}
					((Button) this.findViewById(R.id.napList_basic_view_List_button3)).setBackgroundResource(R.drawable.btn_over);
				} else {
					if (season.equalsIgnoreCase("SU")) {
						((Button) this.findViewById(R.id.napList_basic_view_List_button3)).setTextColor(0xFF00FFFF);
					} else {
						((Button) this.findViewById(R.id.napList_basic_view_List_button3)).setTextColor(0xFFFFFFFF);
					}
					((Button) this.findViewById(R.id.napList_basic_view_List_button3)).setBackgroundResource(R.drawable.btn_off);
				}
			} else if (v_id == R.id.napList_basic_view_List_button4) {
				if (hasFocus) {
					if (season.equalsIgnoreCase("FA")) {
						((Button) this.findViewById(R.id.napList_basic_view_List_button4)).setTextColor(0xFF000000);
					} else {
						((Button) this.findViewById(R.id.napList_basic_view_List_button4)).setTextColor(0xFFFFFFFF);
					}
					((Button) this.findViewById(R.id.napList_basic_view_List_button4)).setBackgroundResource(R.drawable.btn_over);
				} else {
					if (season.equalsIgnoreCase("FA")) {
						((Button) this.findViewById(R.id.napList_basic_view_List_button4)).setTextColor(0xFF00FFFF);
					} else {
						((Button) this.findViewById(R.id.napList_basic_view_List_button4)).setTextColor(0xFFFFFFFF);
					}
					((Button) this.findViewById(R.id.napList_basic_view_List_button4)).setBackgroundResource(R.drawable.btn_off);
				}
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Skipped in the default layout, where withLeftControls is false and the season buttons do
		// not exist.
		if (withLeftControls) {
			setImageFocusChanged(v.getId(), hasFocus);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch-down moves focus to the touched button, so touch input gets the same focus
		// styling as key navigation.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!v.hasFocus()) {
				v.requestFocus();
			}
		}
		// Returning false leaves the event unconsumed, so the normal click still reaches onClick.
		return false;
	}
}
