/*
 * Lists playlists and acts on them: the user's own playlists on two tabs, "Saved" and "All", or a
 * single untabbed list when isTorrariaPlaylist is set. Saved playlists and their tracks come
 * synchronously from DatabaseController. The All list and any track list fetched from the server
 * arrive later in netResultReceived, which uses the flags didDeletePlaylist, didLoadAllPlaylists,
 * didLoadPlaylistTracks, didSyncPlaylistTracks and playPlaylistClicked to tell which request the
 * response answers. A row tap or long press stores the selected playlist's fields; the context
 * menu then sets mState, and playOrEnqueueOrPlaylistAll acts on it. State is shared through
 * AppVariables and MusicPlayerService's static queues.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapListAdapter;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.controls.TabButton;
import com.torraria.bishop.model.AdapterObjectHandler;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.CacheUtils;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

/**
 * Activity class- to list all the user's playlist.
 */
public class PlayListViewActivity extends BishopActivity implements
		NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener,AdapterObjectHandler {

	/**
	 * Action codes kept in mState and switched on in playOrEnqueueOrPlaylistAll; they differ from
	 * the context menu item ids (4, 9, 6, 12, 11, 16 to 18, 8) that onContextItemSelected maps
	 * onto them.
	 */
	private static final int PLAY_ALL = 0;
	private static final int ADD_TO_QUEUE = 1;
	private static final int SAVE_TO_PLAYLISTS = 2;
	private static final int VIEW_TRACKS = 3;

	/**
	 * Aliases of this, so the anonymous Runnables and listeners below can pass the activity where
	 * their own this would be the inner object.
	 */
	final Context context = this;
	final DialogInterface.OnClickListener dialogListener = this;

	private CustomListView list;
	/**
	 * playListAdapter_saved serves the Saved tab and playListAdapter serves the All tab and
	 * untabbed lists; both wrap the same AppVariables.playlistsNapTrack list, so refilling that
	 * list and calling notifyDataSetChanged is enough to refresh either one.
	 */
	private NapListAdapter playListAdapter, playListAdapter_saved;
	private AlertDialog errorDialog, confirmDialog;

	/**
	 * selectedIndex is the row id of the last tapped or long-pressed playlist, used to drop that
	 * row after a delete and to find its albumId when sharing; mState holds the action that will
	 * run once the tracks are available.
	 */
	private int selectedIndex, mState;
	/**
	 * Fields of the selected playlist, captured on tap or long press. The context menu handler and
	 * the later network callback read them, because both run after the selection is made.
	 */
	private String selectedPlaylistId, selectedPlaylistDesc,
			selectedPlaylistUrl, selectedPlaylistImageUrl,
			selectedPlaylistFullDesc;
	/**
	 * Set once in onCreate. It chooses the untabbed layout and the transaction used to fetch a
	 * playlist's tracks.
	 */
	private boolean isTorrariaPlaylist;
	/**
	 * Handed to each NapListAdapter so a row's own button calls back into onClickFromApapter.
	 */
	private AdapterObjectHandler oHander = this;
	private int errorCode;
	/**
	 * True when tracks were requested through an adapter row button, so the response is queued and
	 * played. False when a row tap asked to see details, so the response opens a track list
	 * screen.
	 */
	private boolean playPlaylistClicked = false;
	/**
	 * On each download-update broadcast, while the user's playlists are showing on the Saved tab,
	 * schedules checkSaveState. Removing any pending copy first collapses a burst of broadcasts
	 * into a single reload five seconds after the last one.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.torraria.bishop.service.downloadupdated")) {
				if (AppVariables.playlistType == AppConstants.type_myPlaylists
						&& "Saved".equals(buttonSelected)) {
					mHandler.removeCallbacks(checkSaveState);
					mHandler.postDelayed(checkSaveState, 5000);
				}
			}
		}
	};
	/**
	 * Asks acService to start caching queued downloads. It is skipped while acService is null, and
	 * any failure is ignored.
	 */
	private Runnable downloadTrigger = new Runnable() {
		@Override
		public void run() {
			if (acService != null) {
				try {
					
					acService.notifyToCache();
				} catch (Exception e) {
				}
			}
		}
	};
	/**
	 * Reloads the saved playlists from the database. It is posted on mHandler by the broadcast
	 * receiver; a failure is only logged.
	 */
	private Runnable checkSaveState = new Runnable() {
		@Override
		public void run() {
			try {
				getSavedPlaylist();
			} catch (Exception ex) {
				Log.e(this.getClass().getName(), ex.toString());
			}
		}
	};

	/**
	 * Either "Saved" or "All". It is checked with equals throughout and kept across recreation by
	 * onSaveInstanceState.
	 */
	private String buttonSelected = "Saved";
	/**
	 * Set when a saved playlist's tracks are fetched again from the server so that
	 * netResultReceived compares them with the database copy kept in savedNapList.
	 */
	private boolean didSyncPlaylistTracks = false;
	/**
	 * Database copy of a saved playlist's tracks, held while the server list is fetched. It is
	 * replaced by the server list when the two differ.
	 */
	private ArrayList<NapTrack> savedNapList = new ArrayList<NapTrack>();
	

	/**
	 * Keeps the selected tab across recreation; onCreate and onRestoreInstanceState read the same
	 * "buttonSelected" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("buttonSelected", buttonSelected);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls onRestoreInstanceState after onStart, so this value replaces whatever
		// buttonSelected was set to during onCreate.
		buttonSelected = savedInstanceState.getString("buttonSelected").intern();
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sets up the layout for the current playlist type and loads the
	 * selected tab's playlists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// A launch from the widget forces the user's-playlists mode and empties the shared
			// list, so entries left over from another list are not bound.
			if (intent.getBooleanExtra("from_widget", false)) {
				AppVariables.playlistType = AppConstants.type_myPlaylists;
				if (AppVariables.playlistsNapTrack != null) {
					AppVariables.playlistsNapTrack.clear();
				}
			}
		}
		
		// Defaults to the Saved tab unless a tab was saved before recreation.
		AppVariables.playlistViewTabSelected = "Saved";
		if (savedInstanceState != null) {
			
			AppVariables.playlistViewTabSelected = savedInstanceState.getString("buttonSelected");
		}
		isTorrariaPlaylist = AppVariables.playlistType == AppConstants.type_torrariaPlaylists;

		// The untabbed layout keeps "All", so bindPlayList picks playListAdapter and a row tap
		// fetches details from the network rather than the database.
		buttonSelected = "All";
		if (isTorrariaPlaylist) {
			setContentView(R.layout.basic_list_view);
			list = (CustomListView) findViewById(R.id.basic_list_view_list);
			((TextView) findViewById(R.id.title_bar_title)).setText(AppVariables.playlistTitle + " "
					+ getText(R.string.playlists));
		} else {
			setContentView(R.layout.list_view_with_2tabs);
			
			// Only the tabbed layout uses the remembered tab.
			buttonSelected = AppVariables.playlistViewTabSelected;
			
			list = (CustomListView) findViewById(R.id.list_view_2tabs_list);
			((TabButton) findViewById(R.id.list_view_2tabs_button1))
					.setOnClickListener(this);
			((TabButton) findViewById(R.id.list_view_2tabs_button1))
					.setText(getText(R.string.saved));
			((TabButton) findViewById(R.id.list_view_2tabs_button2))
					.setOnClickListener(this);
			((TabButton) findViewById(R.id.list_view_2tabs_button2))
					.setText(getText(R.string.all));

			((TextView) findViewById(R.id.title_bar_title))
					.setText(getText(R.string.my_playlists));
			
			// Anonymous users see the cold-start text for the current tab and return at the check
			// below. The list is never loaded for them, and nothing after that check in onCreate
			// runs.
			anonymousUserColdStartMsg();
			if(findViewById(R.id.btn_reg_upgrade) != null){
			findViewById(R.id.btn_reg_upgrade).setOnClickListener(this);
			}
			validateUserPrivileges();
			if(AppVariables.user.authId == "anonymous_user" || AppVariables.user.authId.length() == 0){
				return;
			}
				
			// Without network the Saved tab is forced even if All was remembered. Saved loads
			// synchronously from the database; All starts an asynchronous request that ends in
			// netResultReceived.
			if(buttonSelected.equalsIgnoreCase("Saved") || !haveInternet()){
				buttonSelected = "Saved";
				AppVariables.playlistViewTabSelected = buttonSelected;
				didLoadAllPlaylists = false;
				
				getSavedPlaylist();
				setButtonState();
			} else{
				didLoadAllPlaylists = true;
				buttonSelected = "All";
				AppVariables.playlistViewTabSelected = buttonSelected;
				requestAll();
				setButtonState();
			}	   			
			// Prompts caching two seconds after start; removing the pending copy first keeps a
			// single run scheduled.
			mHandler.removeCallbacks(downloadTrigger);
			mHandler.postDelayed(downloadTrigger, 2000);
		   
		}

		// Registers the list for context menus. The long-click listener set in bindPlayList
		// returns false, so a long press both captures the selection and opens this menu.
		this.list.setOnCreateContextMenuListener(this);
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		redirectActivity(this);
		// Binds whatever playlistsNapTrack holds now. On the All path the list is bound again when
		// the network response arrives.
		bindPlayList();
	}

	/**
	 * Shows the cold-start text only for anonymous users in the user's-playlists mode, with
	 * wording chosen by the current tab.
	 */
	private void anonymousUserColdStartMsg() {
		if (AppVariables.user.authId == "anonymous_user"
				|| AppVariables.user.authId.length() == 0) {
			if (AppVariables.playlistType == AppConstants.type_myPlaylists) {
				if ("Saved".equals(buttonSelected)) {
					showColdStartMessage(true, getString(R.string.listen_to_your_first_25_songs)+"\n\n"
							+getString(R.string.saved_playlists_cold_header)+"\n"
							+getString(R.string.saving_playlists_for_offline_play)+"\n"
							+ getString(R.string.saved_playlist_offline_message));
				} else {
					showColdStartMessage(true, getString(R.string.listen_to_your_first_25_songs)+"\n\n"
							+getString(R.string.my_playlists_cold_header)+"\n"
							+getString(R.string.my_playlist_cold_start_message));
				}
			}
		}
	}

	/**
	 * Closes the network request only if one is still in flight, then dismisses this activity's
	 * progress dialog and the static one in MusicPlayerService.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (isInConnectingState) {
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (MusicPlayerService.progressDialog != null)
			MusicPlayerService.progressDialog.dismiss();

	}

	/**
	 * Paired with the registration in onStart, so the receiver is only registered while the
	 * activity is started.
	 */
	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mStatusListener);
	}

	/**
	 * Only the tabbed layout has tab buttons to restore.
	 */
	@Override
	public void onResume() {
		if(!isTorrariaPlaylist)
		setButtonState();
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter f = new IntentFilter();
		f.addAction("com.torraria.bishop.service.downloadupdated");
		registerReceiver(mStatusListener, new IntentFilter(f));
	}

	/**
	 * Null when the untabbed layout is in use. Otherwise exactly one of the two tabs is marked
	 * selected, according to buttonSelected.
	 */
	private void setButtonState() {
		if((TabButton) findViewById(R.id.list_view_2tabs_button1) != null){
		if ("Saved".equals(buttonSelected)) {
			((TabButton) findViewById(R.id.list_view_2tabs_button1))
					.setSelected(true);
			((TabButton) findViewById(R.id.list_view_2tabs_button2))
					.setSelected(false);
		} else {
			((TabButton) findViewById(R.id.list_view_2tabs_button1))
					.setSelected(false);
			((TabButton) findViewById(R.id.list_view_2tabs_button2))
					.setSelected(true);
		}
		}

	}

	/**
	 * Controls the coldstart msg UI
	 * 
	 * @param show
	 */
	private void showColdStartMessage(final boolean show,
			final String coldStartMessage) {
		// Posted to the UI thread so it can also be called from the network callback. The message
		// and scroll views exist only in the tabbed layout, which is why they are checked for
		// null.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (findViewById(R.id.coldstart_message) != null) {
					if (!show) {
						((TextView) findViewById(R.id.coldstart_message))
								.setVisibility(View.GONE);
						findViewById(R.id.list_view_2tabs_scrollview)
								.setVisibility(View.GONE);
					} else {
						((TextView) findViewById(R.id.coldstart_message))
								.setText(coldStartMessage);
						((TextView) findViewById(R.id.coldstart_message))
								.setVisibility(View.VISIBLE);
						findViewById(R.id.list_view_2tabs_scrollview)
								.setVisibility(View.VISIBLE);

					}
				}
			}
		});
	}
	/**
	 * True from the moment an All request starts until its response is handled, so
	 * netResultReceived treats that response as a list of playlists.
	 */
	private boolean didLoadAllPlaylists = false;

	/**
	 * Binds the list of items in the list by using customised list adapter
	 * including the image fetched Also sets the list onClickListener.
	 */
	protected void bindPlayList() {
		// An empty list shows a cold-start message chosen by mode and tab and hides the list.
		// Otherwise the matching adapter is created once and reused afterwards, being reattached
		// and notified on later calls.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On click of each individual item the detail of that
				// particular item is retrieved.
				list.setVisibility(View.VISIBLE);
				if (AppVariables.playlistsNapTrack.size() < 1 ) {
					if (AppVariables.playlistType == AppConstants.type_myPlaylists) {
						if("Saved".equals(buttonSelected)) {
							showColdStartMessage(
									true,
									getString(R.string.saved_playlist_offline_message));
						} else {
							showColdStartMessage(
									true,
									getString(R.string.my_playlist_cold_start_message));
						}
						
					} else {
						showColdStartMessage(false, "");
					}

					list.setVisibility(View.GONE);
				} else {
					showColdStartMessage(false, "");
					// On the Saved tab, users who cannot cache, have exceeded their allowed
					// devices or are anonymous see the offline message instead of saved rows.
					if (AppVariables.user.canCache == false || AppVariables.user.exceededAllowedDevices ||  
							(AppVariables.user.authId == "anonymous_user" || AppVariables.user.authId.length() == 0)) {
						if (AppVariables.playlistType == AppConstants.type_myPlaylists && "Saved".equals(buttonSelected)) {

							showColdStartMessage(
									true,
									getString(R.string.saved_album_offline_message));
							list.setVisibility(View.GONE);

							return;
						}

					}

					// The condition reduces to user's-playlists mode with the Saved tab selected.
					if (AppVariables.playlistType == AppConstants.type_myPlaylists
							&& (AppVariables.playlistType == AppConstants.type_myPlaylists && "Saved".equals(buttonSelected))) {// "Saved"=My
						// Playlist
						if (playListAdapter_saved == null) {
							playListAdapter_saved = new NapListAdapter(context,
									AppVariables.playlistsNapTrack,
									AppConstants.listType_playlists_saved,
									oHander);
							list.setAdapter(playListAdapter_saved);
						} else {
							list.setAdapter(playListAdapter_saved);
							playListAdapter_saved.notifyDataSetChanged();
							setProgressBarIndeterminateVisibility(true);
						}
					} else {
						if (playListAdapter == null) {
							playListAdapter = new NapListAdapter(context,
									AppVariables.playlistsNapTrack,
									AppConstants.listType_playlists, oHander)
									;
							list.setAdapter(playListAdapter);
						} else {
							list.setAdapter(playListAdapter);
							playListAdapter.notifyDataSetChanged();
							setProgressBarIndeterminateVisibility(true);
						}
					}

					// Uses the adapter row id, not position, as the index into playlistsNapTrack,
					// and records every selected field before acting.
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							selectedIndex = (int) id;
							selectedPlaylistId = AppVariables.playlistsNapTrack
									.get((int) id).playlistId;
							selectedPlaylistDesc = AppVariables.playlistsNapTrack
									.get((int) id).playlistDesc;
							selectedPlaylistUrl = AppVariables.playlistsNapTrack
									.get((int) id).playlistTracksUrl;
							selectedPlaylistImageUrl = AppVariables.playlistsNapTrack
									.get((int) id).playlistImageUrl;
							selectedPlaylistFullDesc = AppVariables.playlistsNapTrack
									.get((int) id).playlistFullDesc;
							// Saved rows read their tracks from the database in VIEW_TRACKS mode;
							// other rows request them from the server for the detail screen.
							if (AppVariables.playlistType == AppConstants.type_myPlaylists
									&& (AppVariables.playlistType == AppConstants.type_myPlaylists && "Saved".equals(buttonSelected))) {
								getSavedPlaylistTracks(VIEW_TRACKS);
							} else {
								goToSelectedItemDetail(selectedPlaylistUrl);
							}

						}
					});

					// Captures the same fields as a tap. Returning false leaves the press
					// unconsumed, so the context menu opens with these values already set.
					list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							selectedIndex = (int) id;
							selectedPlaylistId = AppVariables.playlistsNapTrack
									.get((int) id).playlistId;
							selectedPlaylistDesc = AppVariables.playlistsNapTrack
									.get((int) id).playlistDesc;
							selectedPlaylistUrl = AppVariables.playlistsNapTrack
									.get((int) id).playlistTracksUrl;
							selectedPlaylistImageUrl = AppVariables.playlistsNapTrack
									.get((int) id).playlistImageUrl;
							selectedPlaylistFullDesc = AppVariables.playlistsNapTrack
									.get((int) id).playlistFullDesc;
							return false;
						}
					});
				}

			}
		});

	}
	
	/**
	 * Loads the selected saved playlist's tracks from the database, syncing
	 * them with the server first when playing or enqueueing online.
	 * 
	 * @param state
	 */
	private void getSavedPlaylistTracks(int state) {
		// For PLAY_ALL or ADD_TO_QUEUE with network, it keeps the database copy in savedNapList
		// and fetches the server list, which netResultReceived compares with it. Offline, or for
		// saving or viewing, it uses the database list directly. For every state except
		// VIEW_TRACKS it first drops tracks with no cached file, since those cannot play offline.
		didLoadPlaylistTracks = true;
		mState = state;
		DatabaseController dbc = DatabaseController
				.getInstance(PlayListViewActivity.this.context);

		try {
			ArrayList<NapTrack> napList = new ArrayList<NapTrack>();
			napList.addAll(dbc.getSavedTracksInPlaylist(selectedPlaylistId));

			if ((mState == PLAY_ALL || mState == ADD_TO_QUEUE)
					&& (haveInternet())) {

				didSyncPlaylistTracks = true;
				savedNapList.clear();
				savedNapList.addAll(napList);
				requestTracksByPlaylist(selectedPlaylistUrl, mState);
			} else {
				if (mState != VIEW_TRACKS) {
					// remove songs that are not in the cache
					int i = 0;
					while (i < napList.size()) {
						if (NapFileUtils.cachedSongUrlForId(napList.get(i).trackId) == null) {
							napList.remove(i--);
						}
						i++;
					}
				}

				playOrEnqueueOrPlaylistAll(napList);
			}

		} catch (Exception ex) {
			// A database failure ends the action quietly, with nothing queued or opened.
			ex.printStackTrace();

		}
	}

	/**
	 * Anonymous users get nothing. Otherwise the shared list is cleared and refilled from the
	 * database under the activity's monitor, then rebound. A database failure leaves the list
	 * empty, so the cold-start message shows.
	 */
	public void getSavedPlaylist() {
		if (AppVariables.user.authId.length() == 0
				|| AppVariables.user.authId == "anonymous_user") {
			return;
		}
		synchronized (this) {
			if (AppVariables.playlistsNapTrack != null) {
				AppVariables.playlistsNapTrack.clear();
				
			} 
			DatabaseController dbc = null;
			try {
				dbc = DatabaseController.getInstance(this);
				AppVariables.playlistsNapTrack.addAll(
						 dbc.getSavedPlaylistWithTracks());
			} catch (Exception e) {
				
			}
			
			bindPlayList();
		}
	}

	/**
	 * Shows a cancellable progress dialog and starts the user's-playlists transaction. Clearing
	 * didLoadPlaylistTracks keeps the response from being read as track data; callers set
	 * didLoadAllPlaylists.
	 */
	private void requestAll() {
		if (AppVariables.user.authId.length() == 0
				|| AppVariables.user.authId == "anonymous_user") {
			return;
		}

		didLoadPlaylistTracks = false;
		progressDialog = NapUtils.showProgressDialogWithButton(this,
				getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text), this);
		networkController = NetworkController.getInstance();
		networkController.myPlaylistsTransaction_(AppVariables.user.authId,
				this);
		isInConnectingState = true;
	}
	
	/**
	 * Touch event handler class method- redirects to required UI based on the
	 * selected option.
	 */
	@Override
	public void onClick(View view) {
		// The upgrade button sends anonymous users to login. Other users get the upgrade page
		// opened in a browser, with their session key put into the %s placeholder.
		if (view.getId() == R.id.btn_reg_upgrade) {
			if (AppVariables.user.authId == "anonymous_user"
					|| AppVariables.user.authId.length() == 0) {
				Intent next = new Intent();
				next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				next.setClass(this, LoginActivity.class);
				startActivity(next);
			} else {
				String upgradeURL = "https://sms.registration-service.example/ns/registration/smart_phone/"
						+ "mobile_upgrade.html?"
						+ "&sessionKey=%s"
						+ "&naps_app_id=YOUR_APP_ID" + "&affiliate_id=7"
						+ "&promo_id=MARKET";
				upgradeURL = String.format(upgradeURL, AppVariables.user.sessionKey);
				Intent upgradeIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(upgradeURL));
				startActivity(upgradeIntent);
			}

		} else {

			list.setVisibility(View.VISIBLE);
			if (view.getId() == R.id.list_view_2tabs_button2) {
				
				// The All tab needs network; without it the tap changes nothing.
				if(!haveInternet()) return;
				didLoadAllPlaylists = true;
				buttonSelected = "All";
				AppVariables.playlistViewTabSelected = buttonSelected;
				requestAll();
				setButtonState();
			} else if (view.getId() == R.id.list_view_2tabs_button1) {
				buttonSelected = "Saved";
				AppVariables.playlistViewTabSelected = buttonSelected;
				didLoadAllPlaylists = false;
				getSavedPlaylist();
				setButtonState();
			}
			// Refreshes the cold-start text for the newly chosen tab.
			anonymousUserColdStartMsg();
		}

	}

	/**
	 * Helper method to display the progress dialog box.
	 */
	private void showDialogBox() {
		// Replaces the static dialog in MusicPlayerService, so at most one such dialog is
		// referenced there at a time.
		if (MusicPlayerService.progressDialog != null) {
			MusicPlayerService.progressDialog.dismiss();
		}
		MusicPlayerService.progressDialog = NapUtils
				.showProgressDialogWithoutButton(this,
						getText(R.string.progress_dialog_loading_text), this);
	}

	/**
	 * Set by requestDeletePlaylist so that the next response is handled as a delete confirmation.
	 */
	private boolean didDeletePlaylist = false;
	private boolean didLoadPlaylistTracks = false;
	/**
	 * Context menu id for "play now", separate from the PLAY_ALL action code it leads to.
	 */
	private final int PLAY_LIST_ALL = 4;

	/**
	 * When checkNetworkError returns true nothing more is done. Otherwise the response is handled
	 * only while a request is marked in flight, checked in this order: delete, failure, All
	 * playlists, tracks for an action, then tracks for a detail screen or an adapter play.
	 */
	@Override
	public void netResultReceived(NetworkResponse netres) {
		try {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
		}
		if(checkNetworkError(netres)){
			
		}else if (reloadAfterLogin(netres)) {
			reload();
		} else {
			if (isInConnectingState) {
				isInConnectingState = false;

				// Removes the deleted row if selectedIndex is still in range, and deletes cached
				// tracks if the playlist was in the saved queue.
				if (didDeletePlaylist) {
					didDeletePlaylist = false;
					if (selectedIndex < (AppVariables.playlistsNapTrack.size())) {

						AppVariables.playlistsNapTrack.remove(selectedIndex);
					}
					// also delete the songs from this playlist from the cache
					if (CacheUtils.trackExistsInSavedQueue(
							Integer.parseInt(selectedPlaylistId.trim()),
							AppConstants.listType_playlists)) {
						CacheUtils.deleteTracksFromCache(
								Integer.parseInt(selectedPlaylistId.trim()),
								AppConstants.listType_playlists);
					}

					bindPlayList();

				} else if (netres.responseStatus == NetworkController.NET_RES_FAILURE) {
					// A 401 status ends the session. Any other error text is shown in a dialog,
					// and a failure with no text just rebinds the current list.
					if (netres.errorCodeName != null ) {
						if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED")) {
							sessionError();
						} else {
							final String errorMessage = netres.errorCodeName;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									errorDialog = NapUtils
											.showAlertDialogWithButton(context, errorMessage,
													getText(R.string.ok_button_text), dialogListener);
								}
							});
						}
					} else {
						bindPlayList();
					}
				} else {
					try {
						// A response that is not a list rebinds the old entries unchanged. An
						// empty list clears the entries, so bindPlayList shows the cold-start
						// message.
						if (didLoadAllPlaylists) {
							int cnt;
							try {
								cnt = ((ArrayList) netres.response).size();
							} catch (Exception e) {
								didLoadAllPlaylists = false;
								bindPlayList();
								return;
							}
							if (AppVariables.playlistsNapTrack != null) {
								AppVariables.playlistsNapTrack.clear();
							}
							if (cnt > 0) {
								AppVariables.playlistsNapTrack
										.addAll((ArrayList) netres.response);
							}
							
							didLoadAllPlaylists = false;
							bindPlayList();
							return;
						}
						
					} catch (Exception ex) {
						ex.printStackTrace();
						finish();
						return;
					}

					// Tracks fetched for an action; a response that cannot be read as a list ends
					// handling here.
					if (didLoadPlaylistTracks) {
						int cnt;
						try{
							cnt = ((ArrayList<NapTrack>) netres.response).size();
						} catch(Exception e){
							return;
						}
						if(didSyncPlaylistTracks){
							didSyncPlaylistTracks = false;
							//now compare this with the newly downloaded list
							boolean modified = false;
							
							//if count varies then they have been modified
							if(cnt != savedNapList.size()){
								modified = true;
							}
							
							//if they are the same compare one by one
							if (!modified) {
								for (int i = 0; i < cnt; i++) {
									if (!savedNapList.get(i).trackId
											.equalsIgnoreCase(((ArrayList<NapTrack>) netres.response).get(i).trackId)) {
										modified = true;
										break;
									}
								}
							}
							
							// if the lists are different then delete the old
							// list and copy/download/save the new one
							if (modified) {
								// For a changed playlist, the old list entries are removed and
								// each new track is tagged with this playlist's id and description
								// and isNapPlaylist 0. Uncached tracks are queued for download,
								// and the new tracks are persisted to the database on the UI
								// thread.
								CacheUtils
										.deleteTracksFromListOnly(
												Integer.parseInt(selectedPlaylistId
														.trim()),
												AppConstants.listType_playlists);
								 
								if(savedNapList != null) {
									savedNapList.clear();
									savedNapList.addAll((ArrayList<NapTrack>) netres.response);
								} else {
									savedNapList = (ArrayList<NapTrack>) netres.response;
								}

								cnt = savedNapList.size();
								final ArrayList<NapTrack> tempSavedListFinal = new ArrayList<NapTrack>();
								for (int i = 0; i < cnt; i++) {
									savedNapList.get(i).savedByPlaylistId = Integer
											.parseInt(selectedPlaylistId.trim());
									savedNapList.get(i).playlistDesc = selectedPlaylistDesc;
									savedNapList.get(i).playlistId = selectedPlaylistId
											+ "";
									savedNapList.get(i).isNapPlaylist = 0;

									// add items to list only if they haven't
									// already been
									// downloaded
									if (!CacheUtils
											.trackExistsInCache(savedNapList
													.get(i).trackId)) {
										MusicPlayerService.downloadQueue
												.add(savedNapList.get(i));
									}									
									MusicPlayerService.savedPlaylists
											.add(savedNapList.get(i));
									tempSavedListFinal.add(savedNapList.get(i));
								}
								
								// Starts caching two seconds later, after the new downloads have
								// been queued.
								mHandler.removeCallbacks(downloadTrigger);
								mHandler.postDelayed(downloadTrigger, 2000);

								final String playlistDetailId = AppVariables.playlistDetailId;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										DatabaseController dbc = DatabaseController
												.getInstance(PlayListViewActivity.this.context);
										try{
										dbc.addDownloadQueueTracks();
										if (tempSavedListFinal.size() > 0)
											dbc.addSavedPlaylistTracks(tempSavedListFinal);
										
										}catch(Exception ex){
											ex.printStackTrace();
											
										} 
									
									}
								});
							}
							
							// Acts on the server version if it changed, otherwise on the database
							// copy.
							this.playOrEnqueueOrPlaylistAll(savedNapList);
							
						} else {
							this.playOrEnqueueOrPlaylistAll((ArrayList<NapTrack>) netres.response);
						}

					} else {
						int cnt;
						// A row tap on the untabbed list opens PlayListDetailsActivity, and on the
						// user's playlists opens SongViewActivity. Each track is tagged with
						// enqueuedFrom so later screens know its source playlist.
						if (!playPlaylistClicked) {
							if (isTorrariaPlaylist) {
								AppVariables.playlistDetailId = selectedPlaylistId;
								AppVariables.playlistDetailDesc = selectedPlaylistDesc;
								AppVariables.playlistDetailFullDesc =  selectedPlaylistFullDesc;
								AppVariables.playlistDetailImageUrl = selectedPlaylistImageUrl;
								if (AppVariables.playlistDetailNapTrack != null) {
									AppVariables.playlistDetailNapTrack
											.clear();
								}

								AppVariables.playlistDetailNapTrack
										.addAll((ArrayList<NapTrack>) netres.response);
								cnt = ((ArrayList<NapTrack>) netres.response)
										.size();
								for (int i = 0; i < cnt; i++) {

									AppVariables.playlistDetailNapTrack.get(i).enqueuedFrom = selectedPlaylistId;
								}
								Intent next = new Intent();
								next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								next.setClass(context,
										PlayListDetailsActivity.class);
								startActivity(next);
							} else {
								if (AppVariables.songView_list != null) {
									AppVariables.songView_list.clear();
								}
								AppVariables.songView_list = (ArrayList<NapTrack>) netres.response;

								cnt = ((ArrayList<NapTrack>) netres.response)
										.size();
								for (int i = 0; i < cnt; i++) {
									AppVariables.songView_list.get(i).enqueuedFrom = selectedPlaylistId;
								}

								AppVariables.songViewType = AppConstants.type_myPlaylists;
								AppVariables.songViewTitle = selectedPlaylistDesc;
								AppVariables.playlistDetailId = selectedPlaylistId;
								Intent next = new Intent();
								next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								next.setClass(context, SongViewActivity.class);
								startActivity(next);
							}
						} else {
							if (AppVariables.songView_list != null) {
								AppVariables.songView_list.clear();
							}
							AppVariables.songView_list = (ArrayList<NapTrack>) netres.response;
							if (AppVariables.songView_list != null) {
								cnt = AppVariables.songView_list.size();
								for (int i = 0; i < cnt; i++) {
									AppVariables.songView_list.get(i).enqueuedFrom = selectedPlaylistId;
								}
								// Playback starts at the first appended track: if the queue held 5
								// tracks, currentSongIndex becomes 5, the index of the first new
								// track.
								MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue
										.size();
								MusicPlayerService.playerQueue
										.addAll(AppVariables.songView_list);

								saveQueueIntoDb();

								if (acService == null) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											errorDialog = NapUtils
													.showAlertDialogWithButton(
															context,
															getText(R.string.unable_to_play),
															getText(R.string.ok_button_text),
															dialogListener);
										}
									});

								} else {

									// Playback is prepared 100 ms later through mHandler rather
									// than inline.
									mHandler.postDelayed(preparePlayback, 100);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing for an empty list. ADD_TO_QUEUE on an empty player queue is turned into
	 * PLAY_ALL, so the tracks start playing instead of waiting in the queue.
	 */
	private void playOrEnqueueOrPlaylistAll(ArrayList<NapTrack> naplist) {
		if (naplist.size() >= 1) {

			if (MusicPlayerService.playerQueue.size() < 1
					&& mState == ADD_TO_QUEUE) {
				mState = PLAY_ALL;
			}

			switch (mState) {
			case PLAY_ALL:
				// Same indexing as the adapter play path: the old queue size becomes the index of
				// the first appended track.
				MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue
						.size();
				MusicPlayerService.playerQueue.addAll(naplist);

				saveQueueIntoDb();

				if (acService == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							errorDialog = NapUtils
									.showAlertDialogWithButton(
											context,
											getText(R.string.unable_to_play),
											getText(R.string.ok_button_text),
											dialogListener);
						}
					});

				} else {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialogBox();
						}
					});

					mHandler.postDelayed(preparePlayback, 100);
				}
				break;
			case ADD_TO_QUEUE:
				// Appends and persists the queue without changing currentSongIndex or starting
				// playback.
				MusicPlayerService.playerQueue.addAll(naplist);
				saveQueueIntoDb();

				break;

			// Signed-in users get a fresh playlistToSave copy of the tracks and the save screen;
			// anonymous users get a sign-up prompt instead.
			case SAVE_TO_PLAYLISTS:
				if (AppVariables.user.authId != "anonymous_user"
						&& AppVariables.user.authId.length() != 0) {
					if (naplist.size() >= 1) {
						if (AppVariables.playlistToSave != null) {
							if (AppVariables.playlistToSave.size() > 0) {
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
				} else {

					confirmSignupTorraria("" + 
							getText(R.string.anonymous_user_save_playlist_msg));
				}

				break;
			case VIEW_TRACKS:
				// The first track's isNapPlaylist decides the screen: 1 opens the playlist detail
				// screen, any other value opens the song list. "fromSaved" is added when the list
				// came from the Saved tab.
				if (naplist.get(0).isNapPlaylist == 1) {
					AppVariables.playlistDetailId = selectedPlaylistId;
					AppVariables.playlistDetailDesc = selectedPlaylistDesc;
					if (AppVariables.playlistDetailNapTrack != null) {
						AppVariables.playlistDetailNapTrack
								.clear();
					}
					AppVariables.playlistDetailNapTrack
					.addAll(naplist);
					int cnt = naplist.size();
					for(int i = 0; i < cnt; i++){
						naplist.get(i).enqueuedFrom = selectedPlaylistId;
					}
					
					Intent next = new Intent();
					next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if(buttonSelected.equalsIgnoreCase("Saved") && AppVariables.playlistType == AppConstants.type_myPlaylists)
						next.putExtra("fromSaved", true);
					next.setClass(context,
							PlayListDetailsActivity.class);
					startActivity(next);
				} else {
					if (AppVariables.songView_list != null) {
						AppVariables.songView_list.clear();
					}
					// songView_list now refers to the caller's list itself, so tagging
					// enqueuedFrom also changes naplist.
					AppVariables.songView_list = (ArrayList<NapTrack>) naplist;

					int cnt = naplist.size();
					for (int i = 0; i < cnt; i++) {
						AppVariables.songView_list.get(i).enqueuedFrom = selectedPlaylistId;
					}

					AppVariables.songViewType = AppConstants.type_myPlaylists;
					AppVariables.songViewTitle = selectedPlaylistDesc;
					AppVariables.playlistDetailId = selectedPlaylistId;
					Intent next = new Intent();
					next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if(buttonSelected.equalsIgnoreCase("Saved") && AppVariables.playlistType == AppConstants.type_myPlaylists)
						next.putExtra("fromSaved", true);
					next.setClass(context, SongViewActivity.class);
					startActivity(next);
				}

				break;
			}
		}
	}

	/**
	 * Runs preparePlayback, downloadTrigger and checkSaveState on the thread that constructed the
	 * activity.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * For signed-in users, it points acService at the track at currentSongIndex and opens the
	 * player; anonymous users are asked to log in. A RemoteException is only logged.
	 */
	private Runnable preparePlayback = new Runnable() {
		@Override
		public void run() {
			try {
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")) {
					acService.setTrackSourceWithId(
							MusicPlayerService.playerQueue.get(
									MusicPlayerService.currentSongIndex).trackId,
							true);

					Intent next = new Intent();
					next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					next.setClass(PlayListViewActivity.this.context,
							MusicPlayerActivity.class);
					startActivity(next);
				} else {
					loginRequired();
				}

			} catch (RemoteException ex) {
				Log.e(this.getClass().getName(), ex.toString());
			}

		}
	};

	/**
	 * Fetches a playlist's tracks for a detail screen or an adapter play. Clearing
	 * didLoadPlaylistTracks routes the response to the navigation branch. The transaction is keyed
	 * by selectedPlaylistId, and the untabbed mode uses its own transaction.
	 */
	private void requestTracksByPlaylist(String playlistTracksUrl) {
		didLoadPlaylistTracks = false;
		isInConnectingState = true;
		networkController = NetworkController.getInstance();
		try {
			isInConnectingState = true;
			progressDialog = NapUtils.showProgressDialogWithButton(this,
					getText(R.string.progress_dialog_loading_text),
					getText(R.string.cancel_text), this);
			if (isTorrariaPlaylist)
			networkController.tracksByNapPlaylistIdTransaction_(
					selectedPlaylistId, this);
			else{
				networkController.tracksByMyPlaylistIdTransaction_(selectedPlaylistId, this);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Marks the next response as a delete confirmation before starting the delete transaction for
	 * selectedPlaylistId.
	 */
	private void requestDeletePlaylist() {
		didDeletePlaylist = true;
		networkController = NetworkController.getInstance();
		try {
			isInConnectingState = true;
			progressDialog = NapUtils.showProgressDialogWithButton(this,
					getText(R.string.progress_dialog_loading_text),
					getText(R.string.cancel_text), this);
			
			networkController.deleteMyPlaylistTransaction_(selectedPlaylistId, this);
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches tracks for the action in state; setting didLoadPlaylistTracks makes
	 * netResultReceived pass them to playOrEnqueueOrPlaylistAll.
	 */
	private void requestTracksByPlaylist(String playlistTracksUrl, int state) {
		didLoadPlaylistTracks = true;
		mState = state;
		networkController = NetworkController.getInstance();
		try {
			isInConnectingState = true;
			progressDialog = NapUtils.showProgressDialogWithButton(this,
					getText(R.string.progress_dialog_loading_text),
					getText(R.string.cancel_text), this);
			if (isTorrariaPlaylist) {
				networkController.tracksByNapPlaylistIdTransaction_(
					selectedPlaylistId, this);
			} else{
				networkController.tracksByMyPlaylistIdTransaction_(selectedPlaylistId, this);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Requests the tracks of the selected playlist to show its details.
	 * 
	 * @param itemUrl
	 *            - item url link
	 */
	private void goToSelectedItemDetail(String itemUrl) {
		// Clearing the flag makes the response open a detail screen instead of playing.
		playPlaylistClicked = false;
		requestTracksByPlaylist(itemUrl);
	}

	/**
	 * Sets only selectedPlaylistId from pos; the other selected fields keep their earlier values.
	 * The flag makes the response be queued and played.
	 */
	@Override
	public void onClickFromApapter(int pos, int id) {
		playPlaylistClicked = true;
		selectedPlaylistId = AppVariables.playlistsNapTrack.get(pos).playlistId;
		requestTracksByPlaylist(AppVariables.playlistsNapTrack.get(pos).playlistTracksUrl);
		
	}

	/**
	 * Context Menu creation is implemented here by setting header title and
	 * menu items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		String selectedPlaylistDesc = this.selectedPlaylistDesc;
		String title = "" + getText(R.string.play_playlist);
		menu.setHeaderTitle(title);
		menu.add(0, PLAY_LIST_ALL, 0, "  " + (getText(R.string.play_now)))
				.setIcon(R.drawable.menu_play_now);
		menu.add(0, 9, 0, "  "  + (getText(R.string.add_to_queue)))
				.setIcon(R.drawable.menu_play_now);
		menu.add(0, 6, 0, "  "  + (getText(R.string.save_to_playlist)))
				.setIcon(R.drawable.menu_play_now);
		menu.add(0, 12, 0, "  "  + (getText(R.string.view_playlist)))
				.setIcon(R.drawable.menu_play_now);
		SubMenu shareMenu = menu.addSubMenu("  "  + (getText(R.string.share)));
		shareMenu.add(0, 16, 0, "  Email");
		shareMenu.add(0, 17, 0, "  Facebook");
		shareMenu.add(0, 18, 0, "  Twitter");
		if (AppVariables.playlistType == AppConstants.type_myPlaylists) {
			if("Saved".equals(buttonSelected))
				menu.add(0, 11, 0, "  " +
						(getText(R.string.remove)))
						.setIcon(R.drawable.menu_play_now);
			else 
				menu.add(0, 11, 0, "  " +
						(getText(R.string.delete)))
						.setIcon(R.drawable.menu_play_now);
		}
		menu.add(0, 8, 0,"  " +  (getText(R.string.cancel)))
				.setIcon(R.drawable.menu_cancel);

	}

	/**
	 * Handles the selected context menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// On the user's Saved tab, actions read tracks from the database; otherwise they fetch
		// them from the server with the matching action code.
		switch (item.getItemId()) {
		case PLAY_LIST_ALL:
					if (AppVariables.playlistType == AppConstants.type_myPlaylists
							&& "Saved".equals(buttonSelected)) {//"Save" = My Playlist
						getSavedPlaylistTracks(PLAY_ALL);
					} else {
						requestTracksByPlaylist(selectedPlaylistUrl, PLAY_ALL);
					}

			return true;

		case 9:
			if (AppVariables.playlistType == AppConstants.type_myPlaylists
					&& "Saved".equals(buttonSelected)) {
				getSavedPlaylistTracks(ADD_TO_QUEUE);
			} else {
				requestTracksByPlaylist(selectedPlaylistUrl, ADD_TO_QUEUE);
			}

			return true;

		case 6:
			if (AppVariables.playlistType == AppConstants.type_myPlaylists
					&& "Saved".equals(buttonSelected)) {
				getSavedPlaylistTracks(SAVE_TO_PLAYLISTS);
			} else {
				requestTracksByPlaylist(selectedPlaylistUrl,
						SAVE_TO_PLAYLISTS);
				
			}
			return true;

		// "View" uses the database only for the user's Saved tab; every other case fetches details
		// from the server.
		case 12:
			if (AppVariables.playlistType != AppConstants.type_myPlaylists) {
				goToSelectedItemDetail(selectedPlaylistUrl);
			} else if ("Saved".equals(buttonSelected)) {
				getSavedPlaylistTracks(VIEW_TRACKS);
			} else {
				goToSelectedItemDetail(selectedPlaylistUrl);
			}

			return true;

		// On the Saved tab, removal deletes the cached tracks and reloads at once with no server
		// call. On the All tab it first asks for confirmation before deleting on the server.
		case 11:
			if (selectedPlaylistId == null)
				return true;
			
			if (AppVariables.playlistType == AppConstants.type_myPlaylists
					&& "Saved".equals(buttonSelected)) {
				
				CacheUtils.deleteTracksFromCache(
						Integer.parseInt(selectedPlaylistId.trim()),
						AppConstants.listType_playlists);
				
				getSavedPlaylist();
				setButtonState();
				
			} else {
				confirmDelete();
			}
	
			return true;

		// Share items 16 to 18 need a selection. For the untabbed list, 16 and 18 pass the albumId
		// of the row at selectedIndex while 17 passes the playlist id.
		case 16:
			if (selectedPlaylistId == null)
				return false;
			if (isTorrariaPlaylist) {
				shareSong(selectedPlaylistId,
						AppConstants.type_email,
						AppConstants.type_share_torraria_playlist,
						AppVariables.playlistsNapTrack.get(selectedIndex).albumId);
			} else {
				shareSong(selectedPlaylistId,
						AppConstants.type_email,
						AppConstants.type_share_user_playlist, null);
			}

			return true;
		case 17:
			if (selectedPlaylistId == null)
				return false;
			if (isTorrariaPlaylist) {
				shareSong(selectedPlaylistId,
						AppConstants.type_facebook,
						AppConstants.type_share_torraria_playlist,
						selectedPlaylistId);
			} else {
				shareSong(selectedPlaylistId,
						AppConstants.type_facebook,
						AppConstants.type_share_user_playlist, null);
			}

			return true;
		case 18:
			if (selectedPlaylistId == null)
				return false;
			if (isTorrariaPlaylist) {
				shareSong(selectedPlaylistId,
						AppConstants.type_twitter,
						AppConstants.type_share_torraria_playlist,
						AppVariables.playlistsNapTrack.get(selectedIndex).albumId);
			} else {
				shareSong(selectedPlaylistId,
						AppConstants.type_twitter,
						AppConstants.type_share_user_playlist, null);
			}

			return true;

		// Cancel only closes the menu.
		case 8:
			return true;

		}
		return super.onContextItemSelected(item);
	}

	private boolean isConfirmDialog = false;

	/**
	 * The warning also mentions files when the playlist is in the saved queue. isConfirmDialog
	 * marks the next dialog click as belonging to this confirmation.
	 */
	public void confirmDelete() {
		isConfirmDialog = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String msg = "" + getText(R.string.playlist_will_be_deleted);

				if (CacheUtils.trackExistsInSavedQueue(
						Integer.parseInt(selectedPlaylistId.trim()),
						AppConstants.listType_playlists)) {
					msg = "" + getText(R.string.playlist_and_file_will_be_deleted);
				}

				confirmDialog = NapUtils.showAlertDialogWith2Buttons(context,
						msg, "" + getText(R.string.cancel), 
						"" + getText(R.string.continue_text), dialogListener);
			}
		});
	}

	/**
	 * For the delete confirmation, only BUTTON_NEGATIVE starts the delete, and any button clears
	 * the flag. Other dialog clicks are passed to the base class after its errorDialog field is
	 * set to this one's.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (isConfirmDialog) {
			isConfirmDialog = false;
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				requestDeletePlaylist();
			}
		} else {
			super.errorDialog = this.errorDialog;
			super.onClick(dialog, which);
		}
	}
}
