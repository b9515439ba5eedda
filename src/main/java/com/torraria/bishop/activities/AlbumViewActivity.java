/*
 * Shows a list of albums in one of several modes chosen by the shared AppVariables.albumViewType,
 * filling it from AppVariables.albumView_list, from saved albums in the local database, or from a
 * network "top played" request. In the two-tab mode (type_myTopAlbums), the "Saved" tab is built
 * from the database and the other tab ("All") comes from NetworkController, whose replies arrive
 * in netResultReceived. A long press records the chosen album in the selected* fields. The context
 * menu then loads that album's tracks, from the database on the Saved tab or the network
 * otherwise, and passes them to playOrEnqueueOrPlaylistAll, which plays, queues or prepares a
 * playlist save through MusicPlayerService's static queue. State shared across these steps
 * includes buttonSelected, mState, didLoadAlbumTracks and napTrackList, which is changed in place
 * and handed to the list adapters.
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
import android.view.Menu;
import android.view.MenuItem;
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
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.CacheUtils;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

public class AlbumViewActivity extends BishopActivity implements
		NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener {
	/**
	 * Alias for the activity, used inside anonymous listeners and runnables where "this" would
	 * mean the inner object.
	 */
	final Context				context					= this;
	private String				artistName;
	private CustomListView	list;
	private NapListAdapter	napListAdapter;
	/**
	 * Adapter for the Saved tab, kept apart from napListAdapter so each tab reuses its own adapter
	 * when the user switches back to it.
	 */
	private NapListAdapter	napListAdapter_saved;
	private ArrayList<NapTrack>	napTrackList;
	private AlertDialog		errorDialog;
	private int					errorCode;
	/**
	 * The activity itself seen as a dialog listener, so error dialogs built inside runnables route
	 * their button clicks to onClick(DialogInterface, int).
	 */
	final DialogInterface.OnClickListener	dialogListener				= (DialogInterface.OnClickListener) this;
	/**
	 * Filled by the list's long-click listener and read later by the context menu handlers,
	 * because the menu item callback gets no row position.
	 */
	private String								selectedAlbumId, selectedAlbumDetailUrl, selectedAlbumName, selectedArtistName, selectedGenre,
															selectedAlbumReleased, selectedArtistId;
	/**
	 * Asks the bound service to start caching; posted two seconds after onCreate in the two-tab
	 * mode. A null service is skipped and any exception is ignored.
	 */
	private Runnable															downloadTrigger			= new Runnable() {
		public void run() {
			if ( acService != null ) {
				try {
					acService.notifyToCache();
				} catch ( Exception e ) {
				}
			}
		}
	};
	private final Handler													mHandler						= new Handler();
	/**
	 * On a download-update broadcast while the Saved tab of the top albums mode is showing, any
	 * pending checkSaveState is removed and a new one is posted five seconds later. A burst of
	 * broadcasts at 0 s, 2 s and 4 s therefore gives one reload, at 9 s.
	 */
	private BroadcastReceiver												mStatusListener				= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( action.equals("com.torraria.bishop.service.downloadupdated") ) {
				if ( (AppVariables.albumViewType == AppConstants.type_myTopAlbums) &&
						 ("Saved".equals(buttonSelected)) ) {
					mHandler.removeCallbacks(checkSaveState);
					mHandler.postDelayed(checkSaveState, 5000);
				}
			}
		}
	};
	/**
	 * Rebuilds the Saved list from the database; a failure is logged rather than thrown on the
	 * handler thread.
	 */
	private Runnable															checkSaveState				= new Runnable() {
		public void run() {
			try {
				getSavedAlbums();
			} catch ( Exception ex ) {
				Log.e(this.getClass().getName(), ex.toString());
			}
		}
	};
	/**
	 * The pending action (PLAY_ALL, ADD_TO_QUEUE or SAVE_TO_PLAYLISTS), stored before tracks load
	 * because network loads finish later in netResultReceived.
	 */
	private int																	mState;
	/**
	 * Either "Saved" or "All"; kept across instance state and mirrored in
	 * AppVariables.albumViewTabSelected.
	 */
	private String																buttonSelected				= "Saved";
	/**
	 * Tells netResultReceived what a reply holds: true means album tracks for a context menu
	 * action, false means the album list for the top played tab.
	 */
	private boolean															didLoadAlbumTracks		= false;
	/**
	 * Values used as mState and matched by the switch in playOrEnqueueOrPlaylistAll.
	 */
	private final int															PLAY_ALL							= 0;
	private final int															ADD_TO_QUEUE					= 1;
	private final int															SAVE_TO_PLAYLISTS			= 2;
	private View																	pre_selected_view			= null;
	private int																		prev_item_position;

	/*Runnable which will prepare the business logic for Music Player*/
	private Runnable															preparePlayback				= new Runnable() {
																														public void run() {
																															try {
																																// Anonymous users are sent to login. Otherwise the
																																// service is pointed at the queue entry at
																																// currentSongIndex, which playOrEnqueueOrPlaylistAll
																																// set to the first newly appended track, and the
																																// player screen is opened.
																																if ( !AppVariables.user.authId.equalsIgnoreCase("anonymous_user") ) {
																																	acService.setTrackSourceWithId(
																																			MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
																																	Intent next = new Intent();
																																	next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																																	next.setClass(context, MusicPlayerActivity.class);
																																	startActivity(next);
																																} else {
																																	loginRequired();
																																}
																															} catch ( RemoteException ex ) {
																																Log.e(this.getClass().getName(), ex.toString());
																															}
																														}
																													};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the tab so that onCreate and onRestoreInstanceState can bring it back after the
		// activity is recreated.
		savedInstanceState.putString("buttonSelected", buttonSelected);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		buttonSelected = savedInstanceState.getString("buttonSelected");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// napTrackList refers to the same list object as AppVariables.albumView_list, so clearing
		// or refilling it here also changes the shared list.
		napTrackList = AppVariables.albumView_list;
		Intent intent = getIntent();
		if ( intent != null ) {
			// A launch from the widget forces the two-tab top albums mode and its title, whatever
			// mode was set before.
			boolean from_widget = intent.getBooleanExtra("from_widget", false);
			if ( from_widget ) {
				AppVariables.albumViewType = AppConstants.type_myTopAlbums;
				AppVariables.albumViewTitle = (String) context.getText(R.string.my_top_album_screen_title);
			}
		}
		// Defaults to the Saved tab unless a saved bundle carries an earlier choice.
		AppVariables.albumViewTabSelected = "Saved";
		if ( savedInstanceState != null ) {
			AppVariables.albumViewTabSelected = savedInstanceState.getString("buttonSelected");
		}
		try {
			// The top albums mode uses the two-tab layout; every other mode uses the single album
			// list layout.
			if ( AppVariables.albumViewType != AppConstants.type_myTopAlbums ) {
				setContentView(R.layout.album_view_screen);
				list = ( CustomListView ) findViewById(R.id.album_view_List);
				list.setOnCreateContextMenuListener(this);
				// New arrivals needs a signed-in user with a non-empty authId; otherwise the cold
				// start message and the upgrade button are shown instead of the list.
				if ( AppVariables.albumViewType == AppConstants.type_myNewArrivals ) {
					if ( (!"anonymous_user".equals(AppVariables.user.authId)) &&
							 (AppVariables.user.authId.length() != 0) ) {
						loadTracksToCustomListView();
					} else {
						anonymousUserColdStartMsg();
						if ( findViewById(R.id.btn_reg_upgrade) != null ) {
							findViewById(R.id.btn_reg_upgrade).setOnClickListener(this);
						}
						validateUserPrivileges();
					}
				} else {
					loadTracksToCustomListView();
				}
			} else {
				setContentView(R.layout.list_view_with_2tabs);
				list = ( CustomListView ) findViewById(R.id.list_view_2tabs_list);
				list.setOnCreateContextMenuListener(this);
				(( TabButton ) findViewById(R.id.list_view_2tabs_button1)).setOnClickListener(this);
				(( TabButton ) findViewById(R.id.list_view_2tabs_button1)).setText(R.string.saved);
				(( TabButton ) findViewById(R.id.list_view_2tabs_button2)).setOnClickListener(this);
				(( TabButton ) findViewById(R.id.list_view_2tabs_button2)).setText(R.string.top_played);
				// Set before anonymousUserColdStartMsg because the message text depends on the
				// selected tab.
				buttonSelected = AppVariables.albumViewTabSelected;
				anonymousUserColdStartMsg();
				if ( findViewById(R.id.btn_reg_upgrade) != null ) {
					findViewById(R.id.btn_reg_upgrade).setOnClickListener(this);
				}
				validateUserPrivileges();
				if ( (AppVariables.user.authId != "anonymous_user") &&
						 (AppVariables.user.authId.length() != 0) ) {
					if ( buttonSelected.equalsIgnoreCase("Saved") ) {
						getSavedAlbums();
					} else {
						requestTopPlayed();
					}
					// Removing before posting keeps at most one caching trigger pending.
					mHandler.removeCallbacks(downloadTrigger);
					mHandler.postDelayed(downloadTrigger, 2000);
				}
			}
		} catch ( Exception e ) {
		}
		String title = "";
		// Modes other than the four listed show albums of a single artist: the title is the first
		// item's artist name with "Albums" as a second line. An empty list leaves the title blank.
		if ( (AppVariables.albumViewType != AppConstants.type_billlboard) &&
				 (AppVariables.albumViewType != AppConstants.type_newReleases) &&
				 (AppVariables.albumViewType != AppConstants.type_myNewArrivals) &&
				 (AppVariables.albumViewType != AppConstants.type_myTopAlbums) ) {
			if ( AppVariables.albumView_list.size() < 1 ) {
				title = "";
			} else {
				artistName = AppVariables.albumView_list.get(0).artistName;
				title = artistName;
				(( TextView ) findViewById(R.id.title_bar_title2)).setVisibility(View.VISIBLE);
				(( TextView ) findViewById(R.id.title_bar_title2)).setText("Albums");
				(( TextView ) findViewById(R.id.title_bar_title)).setTextSize(18);
				(( TextView ) findViewById(R.id.title_bar_title)).setPadding(0, -1, 0, 0);
			}
		} else {
			title = AppVariables.albumViewTitle;
		}
		if ( findViewById(R.id.title_bar_title) != null ) {
			(( TextView ) findViewById(R.id.title_bar_title)).setText(title);
		}
		// Makes this activity the nav bar's handler again; onResume does the same.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		redirectActivity(this);
	}

	/**
	 * Only for anonymous users or an empty authId. The message is the first-25-songs line, a blank
	 * line, a header, a newline, then a body chosen by mode and tab. Modes other than top albums
	 * and new arrivals show nothing.
	 */
	private void anonymousUserColdStartMsg() {
		if ( (AppVariables.user.authId == "anonymous_user") ||
				 (AppVariables.user.authId.length() == 0) ) {
			if ( AppVariables.albumViewType == AppConstants.type_myTopAlbums ) {
				if ( "Saved".equals(buttonSelected) ) {
					showColdStartMessage(true,
							getString(R.string.listen_to_your_first_25_songs) + "\n\n" +
									getString(R.string.saved_albums_cold_header) + "\n" +
									getString(R.string.saved_album_offline_message));
				} else {
					showColdStartMessage(true, getString(R.string.listen_to_your_first_25_songs) + "\n\n" +
							getString(R.string.top_played_albums_cold_header) + "\n" +
							getString(R.string.my_top_album_cold_start_message));
				}
			} else if ( AppVariables.albumViewType == AppConstants.type_myNewArrivals ) {
				showColdStartMessage(true,
						getString(R.string.listen_to_your_first_25_songs) + "\n\n" +
								getString(R.string.recommended_cold_header) + "\n" + getString(R.string.my_new_arrival_cold_start_message));
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, so the receiver is active only while the
		// activity is started.
		unregisterReceiver(mStatusListener);
	}

	@Override
	public void onResume() {
		// Restores the tab highlight in the two-tab mode, for example after the tab was restored
		// from instance state.
		if ( AppVariables.albumViewType == AppConstants.type_myTopAlbums ) {
			setButtonState();
		}
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter f = new IntentFilter();
		f.addAction("com.torraria.bishop.service.downloadupdated");
		// The action string matches the one checked in mStatusListener.
		registerReceiver(mStatusListener, new IntentFilter(f));
	}

	/**
	 * Only acts when the two-tab layout is present, detected by finding the first tab button; the
	 * single-list layout has neither button.
	 */
	private void setButtonState() {
		if ( (TabButton) findViewById(R.id.list_view_2tabs_button1) != null ) {
			if ( "Saved".equals(buttonSelected) ) {
				(( TabButton ) findViewById(R.id.list_view_2tabs_button1)).setSelected(true);
				(( TabButton ) findViewById(R.id.list_view_2tabs_button2)).setSelected(false);
			} else {
				(( TabButton ) findViewById(R.id.list_view_2tabs_button1)).setSelected(false);
				(( TabButton ) findViewById(R.id.list_view_2tabs_button2)).setSelected(true);
			}
		}
	}

	/**
	 * Loads the saved tracks of selectedAlbumId and drops any track without a cached file. After a
	 * removal the index is stepped back so the element that moved into that slot is checked. For
	 * [a, b, c] with a uncached, a is removed at 0, index becomes -1 and then 0, and b is checked
	 * next.
	 */
	private void getSavedAlbumTracks(int state) {
		didLoadAlbumTracks = true;
		mState = state;
		DatabaseController dbc = DatabaseController.getInstance(context);
		try {
			ArrayList<NapTrack> napList = new ArrayList<NapTrack>();
			napList.addAll(dbc.getSavedTracksInAlbum(selectedAlbumId));
			for ( int index = 0; index < napList.size(); index++ ) {
				if ( NapFileUtils.cachedSongUrlForId(napList.get(index).trackId) == null ) {
					napList.remove(index--);
				}
			}
			// The list may end up empty; playOrEnqueueOrPlaylistAll ignores an empty list.
			playOrEnqueueOrPlaylistAll(napList);
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts an asynchronous album track request; netResultReceived handles the reply, treating it
	 * as tracks because didLoadAlbumTracks is true. isInConnectingState must be set or the reply
	 * is ignored.
	 */
	private void requestAlbumTracks(int state) {
		didLoadAlbumTracks = true;
		mState = state;
		networkController = NetworkController.getInstance();
		try {
			networkController.trackByAlbumTransaction_(selectedAlbumId, this);
			isInConnectingState = true;
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
					getText(R.string.cancel_text), this);
		} catch ( Exception e ) {
		}
	}

	/**
	 * Requests the user's top albums for the "All" tab. didLoadAlbumTracks is cleared so the reply
	 * is treated as an album list. Anonymous or empty authIds send no request.
	 */
	private void requestTopPlayed() {
		if ( (AppVariables.user.authId.length() != 0) &&
				 (AppVariables.user.authId != "anonymous_user") ) {
			didLoadAlbumTracks = false;
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
					getText(R.string.cancel_text), this);
			networkController = NetworkController.getInstance();
			networkController.albumMyTop10Transaction_(AppVariables.user.authId, this);
			isInConnectingState = true;
		}
	}

	/**
	 * Runs on the UI thread and finds the layout by which message view exists: coldstart_message
	 * in the two-tab layout, album_view_coldstart_message in the album layout. The message and its
	 * scroll view are shown or hidden together. If neither view exists, nothing changes.
	 */
	private void showColdStartMessage(final boolean show, final String coldStartMessage) {
		runOnUiThread(new Runnable() {
			public void run() {
				if ( findViewById(R.id.coldstart_message) == null ) {
					if ( findViewById(R.id.album_view_coldstart_message) != null ) {
						if ( !show ) {
							(( TextView ) findViewById(R.id.album_view_coldstart_message)).setVisibility(View.GONE);
							findViewById(R.id.album_view_scrollview).setVisibility(View.GONE);
						} else {
							(( TextView ) findViewById(R.id.album_view_coldstart_message)).setText(coldStartMessage);
							(( TextView ) findViewById(R.id.album_view_coldstart_message)).setVisibility(View.VISIBLE);
							findViewById(R.id.album_view_scrollview).setVisibility(View.VISIBLE);
						}
					}
				} else {
					if ( !show ) {
						(( TextView ) findViewById(R.id.coldstart_message)).setVisibility(View.GONE);
						findViewById(R.id.list_view_2tabs_scrollview).setVisibility(View.GONE);
					} else {
						(( TextView ) findViewById(R.id.coldstart_message)).setText(coldStartMessage);
						(( TextView ) findViewById(R.id.coldstart_message)).setVisibility(View.VISIBLE);
						findViewById(R.id.list_view_2tabs_scrollview).setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * A null list only makes the list visible. An empty list shows a mode-specific message,
	 * without the header used by anonymousUserColdStartMsg, and hides the list. A non-empty list
	 * is bound to an adapter on the UI thread.
	 */
	protected void loadTracksToCustomListView() {
		list.setVisibility(View.VISIBLE);
		if ( napTrackList != null ) {
			if ( napTrackList.size() < 1 ) {
				if ( AppVariables.albumViewType == AppConstants.type_myTopAlbums ) {
					if ( "Saved".equals(buttonSelected) ) {
						showColdStartMessage(true, getString(R.string.saved_album_offline_message));
					} else {
						showColdStartMessage(true, getString(R.string.my_top_album_cold_start_message));
					}
				} else if ( AppVariables.albumViewType == AppConstants.type_myNewArrivals ) {
					showColdStartMessage(true, getString(R.string.my_new_arrival_cold_start_message));
				}
				list.setVisibility(View.GONE);
			} else {
				showColdStartMessage(false, "");
				// On the Saved tab of the top albums mode, users who cannot cache, have exceeded
				// allowed devices, or are anonymous see the offline message instead of their saved
				// albums.
				if ( (!AppVariables.user.canCache ||
						 (AppVariables.user.exceededAllowedDevices || AppVariables.user.authId == "anonymous_user") || (AppVariables.user.authId.length() == 0)) &&
						 ((AppVariables.albumViewType == AppConstants.type_myTopAlbums) &&
						 ("Saved".equals(buttonSelected))) ) {
					showColdStartMessage(true, getString(R.string.saved_album_offline_message));
					list.setVisibility(View.GONE);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							// True exactly when the mode is top albums and the Saved tab is
							// selected; this picks the saved adapter, and every other case uses
							// the regular adapter.
							if ( (AppVariables.albumViewType == AppConstants.type_myTopAlbums) &&
									 (AppVariables.albumViewType != AppConstants.type_myTopAlbums || "Saved".equals(buttonSelected)) ) {
								// The first time, the adapter and row listeners are created. Later
								// calls rebind the existing adapter and notify it, since
								// napTrackList was changed in place.
								if ( napListAdapter_saved == null ) {
									napListAdapter_saved = new NapListAdapter(context, napTrackList, AppConstants.listType_album_saved);
									list.setAdapter(napListAdapter_saved);
									list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
											// The row id is cast to an index into napTrackList to
											// pick the album opened in the detail screen.
											goToSelectedAlbumDetail(napTrackList.get(( int ) id).albumId,
													napTrackList.get(( int ) id).albumDetailUrl, napTrackList.get(( int ) id).artistName,
													napTrackList.get(( int ) id).genre, napTrackList.get(( int ) id).albumReleased);
										}
									});
									list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
										public boolean onItemLongClick(AdapterView<?> lv, View v, int position, long id) {
											selectedAlbumId = napTrackList.get(( int ) id).albumId;
											selectedAlbumDetailUrl = napTrackList.get(( int ) id).albumDetailUrl;
											selectedAlbumName = napTrackList.get(( int ) id).albumTitle;
											selectedArtistName = napTrackList.get(( int ) id).artistName;
											selectedArtistId = napTrackList.get(( int ) id).artistId;
											selectedGenre = napTrackList.get(( int ) id).genre;
											selectedAlbumReleased = napTrackList.get(( int ) id).albumReleased;
											// Returning false lets the long press go on to open
											// the context menu registered in onCreate, after the
											// selected album has been recorded.
											return false;
										}
									});
								} else {
									list.setAdapter(napListAdapter_saved);
									napListAdapter_saved.notifyDataSetChanged();
									setProgressBarIndeterminateVisibility(true);
								}
							} else {
								if ( napListAdapter == null ) {
									napListAdapter = new NapListAdapter(context, napTrackList, AppConstants.listType_album);
									list.setAdapter(napListAdapter);
									list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
											goToSelectedAlbumDetail(napTrackList.get(( int ) id).albumId,
													napTrackList.get(( int ) id).albumDetailUrl, napTrackList.get(( int ) id).artistName,
													napTrackList.get(( int ) id).genre, napTrackList.get(( int ) id).albumReleased);
										}
									});
									list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
										public boolean onItemLongClick(AdapterView<?> lv, View v, int position, long id) {
											selectedAlbumId = napTrackList.get(( int ) id).albumId;
											selectedAlbumDetailUrl = napTrackList.get(( int ) id).albumDetailUrl;
											selectedAlbumName = napTrackList.get(( int ) id).albumTitle;
											selectedArtistName = napTrackList.get(( int ) id).artistName;
											selectedArtistId = napTrackList.get(( int ) id).artistId;
											selectedGenre = napTrackList.get(( int ) id).genre;
											selectedAlbumReleased = napTrackList.get(( int ) id).albumReleased;
											return false;
										}
									});
								} else {
									list.setAdapter(napListAdapter);
									napListAdapter.notifyDataSetChanged();
									setProgressBarIndeterminateVisibility(true);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * The "fromSaved" extra is added only on the Saved tab of the top albums mode. The
	 * AlbumDetailActivity instance built here is used for getClass() to target the intent.
	 */
	private void goToSelectedAlbumDetail(String albumId, String albumDetailUrl, String artis_name, String genre, String released) {
		Intent next = new Intent();
		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		next.putExtra("artist_name", artis_name);
		if ( buttonSelected.equalsIgnoreCase("Saved") &&
				 AppVariables.albumViewType == AppConstants.type_myTopAlbums ) {
			next.putExtra("fromSaved", true);
		}
		AlbumDetailActivity ada = new AlbumDetailActivity(albumId, albumDetailUrl, artis_name, genre, released);
		next.setClass(context, ada.getClass());
		startActivity(next);
	}

	/**
	 * The upgrade button opens the upgrade page in a browser, passing the session key, for
	 * signed-in users and sends other users to login. The tab buttons switch tabs and reload, then
	 * the cold start message is refreshed.
	 */
	public void onClick(View view) {
		if ( view.getId() == R.id.btn_reg_upgrade ) {
			if ( (AppVariables.user.authId != "anonymous_user") &&
					 (AppVariables.user.authId.length() != 0) ) {
				String upgradeURL = String.format(
						"https://upgrade.example/ns/registration/smart_phone/mobile_upgrade.html?&sessionKey=%s&naps_app_id=YOUR_APP_ID&affiliate_id=7&promo_id=MARKET",
						AppVariables.user.sessionKey);
				Intent upgradeIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(upgradeURL));
				startActivity(upgradeIntent);
			} else {
				Intent next = new Intent();
				next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				next.setClass(this, LoginActivity.class);
				startActivity(next);
			}
		} else {
			list.setVisibility(View.VISIBLE);
			if ( view.getId() == R.id.list_view_2tabs_button2 ) {
				// Without internet the click returns early, leaving the tab, its highlight and the
				// list unchanged.
				if ( !haveInternet() ) {
					return;
				}
				buttonSelected = "All";
				AppVariables.albumViewTabSelected = buttonSelected;
				requestTopPlayed();
				setButtonState();
			} else if ( view.getId() == R.id.list_view_2tabs_button1 ) {
				buttonSelected = "Saved";
				AppVariables.albumViewTabSelected = buttonSelected;
				getSavedAlbums();
				setButtonState();
			}
			anonymousUserColdStartMsg();
		}
	}

	/**
	 * Copies this class's errorDialog into the superclass field before delegating, since the
	 * dialogs built here are stored only in the subclass field.
	 */
	public void onClick(DialogInterface dialog, int which) {
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}

	/**
	 * Holds the activity's monitor while the list is cleared, refilled from the database and
	 * rebound. A database failure leaves the list empty, so the empty-state message is shown.
	 * Anonymous users or an empty authId change nothing.
	 */
	public void getSavedAlbums() {
		if ( (AppVariables.user.authId.length() != 0) &&
				 (AppVariables.user.authId != "anonymous_user") ) {
			synchronized ( this ) {
				if ( napTrackList != null ) {
					napTrackList.clear();
				} else {
					napTrackList = new ArrayList<NapTrack>();
				}
				try {
					DatabaseController dbc = DatabaseController.getInstance(this);
					napTrackList.addAll(dbc.getSavedAlbumsWithTracks());
				} catch ( Exception e ) {
				}
				loadTracksToCustomListView();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void netResultReceived(NetworkResponse netres) {
		// Network errors are left to checkNetworkError. A reply is processed only while
		// isInConnectingState is set, and the flag is cleared first so a second reply is ignored.
		if ( !checkNetworkError(netres) ) {
			try {
				if ( progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
			} catch ( Exception e ) {
			}
			if ( isInConnectingState ) {
				isInConnectingState = false;
				if ( reloadAfterLogin(netres) ) {
					reload();
				} else {
					if ( netres.responseStatus == NetworkController.NET_RES_SUCCESS ) {
						try {
							// An album list reply replaces napTrackList only when it has at least
							// one item; an empty reply keeps the current list on screen.
							if ( !didLoadAlbumTracks ) {
								if ( ((ArrayList<NapTrack>) netres.response).size() >= 1 ) {
									if ( napTrackList != null ) {
										napTrackList.clear();
									} else {
										napTrackList = new ArrayList<NapTrack>();
									}
									napTrackList.addAll(( ArrayList<NapTrack> ) netres.response);
									loadTracksToCustomListView();
								}
								return;
							}
							ArrayList<NapTrack> napList = new ArrayList<NapTrack>();
							int size;
							try {
								// If the reply cannot be read as a track list, the method returns
								// and didLoadAlbumTracks stays true.
								size = ((ArrayList<NapTrack>) netres.response).size();
							} catch ( Exception e ) {
								return;
							}
							if ( size > 0 ) {
								if ( napList != null ) {
									napList.clear();
								} else {
									napList = new ArrayList<NapTrack>();
								}
								napList.addAll(( ArrayList<NapTrack> ) netres.response);
								// With more than one item the last one is dropped before use: 12
								// items give 11 tracks, while a single item is kept.
								if ( napList.size() > 1 ) {
									napList.remove(napList.size() - 1);
								}
								playOrEnqueueOrPlaylistAll(napList);
							}
							didLoadAlbumTracks = false;
							return;
						} catch ( Exception e ) {
						}
						// Reached only when an exception escapes the success handling above.
						finish();
					} else {
						// On a failed reply in the top albums mode, the "All" tab falls back to
						// recently played tracks from the database, keeping the first track of
						// each album by case-insensitive albumId: albums 7, 3, 7, 5 become 7, 3,
						// 5. On the Saved tab the list is simply cleared.
						if ( AppVariables.albumViewType == AppConstants.type_myTopAlbums ) {
							if ( napTrackList != null ) {
								napTrackList.clear();
							} else {
								napTrackList = new ArrayList<NapTrack>();
							}
							if ( buttonSelected.equalsIgnoreCase("All") ) {
								try {
									DatabaseController dbc = DatabaseController.getInstance(this);
									napTrackList.addAll(dbc.getRecentlyPlayed());
								} catch ( Exception e ) {
								}
								if ( napTrackList.size() > 0 ) {
									ArrayList<NapTrack> tmpList = new ArrayList<NapTrack>();
									for ( int i = 0; i < napTrackList.size(); i++ ) {
										boolean found = false;
										for ( int j = 0; j < tmpList.size(); j++ ) {
											if ( tmpList.get(j).albumId.equalsIgnoreCase(napTrackList.get(i).albumId) ) {
												found = true;
												break;
											}
										}
										if ( !found ) {
											tmpList.add(napTrackList.get(i));
										}
									}
									if ( napTrackList != null ) {
										napTrackList.clear();
									} else {
										napTrackList = new ArrayList<NapTrack>();
									}
									if ( tmpList.size() > 0 ) {
										napTrackList.addAll(tmpList);
									}
								}
							}
							loadTracksToCustomListView();
						}
						// A 401 name starts the session error flow; any other error name is shown
						// in a dialog with an OK button.
						if ( netres.errorCodeName != null ) {
							if ( netres.errorCodeName.trim().equalsIgnoreCase(
									"401 UNAUTHORIZED".trim()) ) {
								sessionError();
							} else {
								final String errorMessage = netres.errorCodeName;
								runOnUiThread(new Runnable() {
									public void run() {
										errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage,
												getText(R.string.ok_button_text), dialogListener);
									}
								});
							}
						}
					}
				}
			}
		}
	}

	/**
	 * An empty list does nothing. ADD_TO_QUEUE on an empty player queue becomes PLAY_ALL, so the
	 * tracks also start playing.
	 */
	private void playOrEnqueueOrPlaylistAll(ArrayList<NapTrack> naplist) {
		if ( naplist.size() >= 1 ) {
			if ( (MusicPlayerService.playerQueue.size() < 1) && (mState == ADD_TO_QUEUE) ) {
				mState = PLAY_ALL;
			}
			switch ( mState ) {
			case PLAY_ALL:
				// Set to the old queue length before appending, so it points at the first new
				// track: a queue of 3 plus a 10-track album gives index 3 and a queue of 13.
				MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
				MusicPlayerService.playerQueue.addAll(naplist);
				saveQueueIntoDb();
				// With no bound service an error dialog is shown. Otherwise a progress dialog
				// appears and preparePlayback runs 100 ms later.
				if ( acService == null ) {
					runOnUiThread(new Runnable() {
						public void run() {
							errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play),
									getText(R.string.ok_button_text), dialogListener);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							showDialogBox();
						}
					});
					mHandler.postDelayed(preparePlayback, 100);
				}
				break;
			case ADD_TO_QUEUE:
				MusicPlayerService.playerQueue.addAll(naplist);
				saveQueueIntoDb();
				break;
			// Anonymous users or an empty authId get the sign-up prompt. Otherwise the tracks are
			// copied into a new AppVariables.playlistToSave before SavePlaylistActivity opens, so
			// they reach it through that shared field, not through the intent.
			case SAVE_TO_PLAYLISTS:
				if ( (AppVariables.user.authId != "anonymous_user") &&
						 (AppVariables.user.authId.length() != 0) ) {
					if ( naplist.size() >= 1 ) {
						if ( AppVariables.playlistToSave != null ) {
							if ( AppVariables.playlistToSave.size() > 0 ) {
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
					confirmSignupTorraria("" + getText(R.string.anonymous_user_save_playlist_msg));
				}
			}
		}
	}

	/**
	 * Any earlier progress dialog held in the service's static field is dismissed before a new one
	 * replaces it.
	 */
	private void showDialogBox() {
		if ( MusicPlayerService.progressDialog != null ) {
			MusicPlayerService.progressDialog.dismiss();
		}
		MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this,
				getText(R.string.progress_dialog_loading_text), this);
	}

	/**
	 * Item ids are matched in onContextItemSelected: 4 play, 9 queue, 6 save to playlist, 7 view
	 * album, 11 delete (Saved tab of top albums only) and 8 cancel.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
		String title = "" + getText(R.string.play_album);
		menu.setHeaderTitle(title);
		menu.add(Menu.NONE, 4, Menu.NONE, "  " + getText(R.string.play_now)).setIcon(
				R.drawable.menu_play_now);
		menu.add(Menu.NONE, 9, Menu.NONE, "  " + getText(R.string.add_to_queue)).setIcon(
				R.drawable.menu_play_now);
		menu.add(Menu.NONE, 6, Menu.NONE, "  " + getText(R.string.save_to_playlist))
				.setIcon(R.drawable.menu_play_now);
		menu.add(Menu.NONE, 7, Menu.NONE, "  " + getText(R.string.view_album)).setIcon(
				R.drawable.menu_play_now);
		if ( (AppVariables.albumViewType == AppConstants.type_myTopAlbums) &&
				 (AppVariables.albumViewType == AppConstants.type_myTopAlbums) && "Saved".equals(buttonSelected) ) {
			menu.add(Menu.NONE, 11, Menu.NONE, "  " + getText(R.string.delete)).setIcon(
					R.drawable.menu_play_now);
		}
		menu.add(Menu.NONE, 8, Menu.NONE, "  " + getText(R.string.cancel)).setIcon(
				R.drawable.menu_cancel);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 4, 9 and 6 read the album's tracks from the database on the Saved tab and from the
		// network otherwise, storing the action in mState for when the tracks arrive.
		switch ( item.getItemId() ) {
		case 4:
			if ( (AppVariables.albumViewType == AppConstants.type_myTopAlbums) &&
					 (AppVariables.albumViewType == AppConstants.type_myTopAlbums) && "Saved".equals(buttonSelected) ) {
				getSavedAlbumTracks(PLAY_ALL);
			} else {
				requestAlbumTracks(PLAY_ALL);
			}
			return true;
		case 9:
			if ( (AppVariables.albumViewType == AppConstants.type_myTopAlbums) &&
					 (AppVariables.albumViewType == AppConstants.type_myTopAlbums) && "Saved".equals(buttonSelected) ) {
				getSavedAlbumTracks(ADD_TO_QUEUE);
			} else {
				requestAlbumTracks(ADD_TO_QUEUE);
			}
			return true;
		case 6:
			if ( (AppVariables.albumViewType == AppConstants.type_myTopAlbums) &&
					 (AppVariables.albumViewType == AppConstants.type_myTopAlbums) && "Saved".equals(buttonSelected) ) {
				getSavedAlbumTracks(SAVE_TO_PLAYLISTS);
			} else {
				requestAlbumTracks(SAVE_TO_PLAYLISTS);
			}
			return true;
		case 7:
			// Needs a long press to have set selectedAlbumId; without one the item is consumed and
			// nothing happens.
			if ( selectedAlbumId == null ) {
				return true;
			}
			goToSelectedAlbumDetail(selectedAlbumId, selectedAlbumDetailUrl, selectedArtistName, selectedGenre,
					selectedAlbumReleased);
			return true;
		case 8:
			return true;
		case 11:
			if ( selectedAlbumId == null ) {
				return true;
			}
			// The album id is trimmed and parsed as an int for the cache removal, then the saved
			// list is reloaded and rebound.
			CacheUtils.deleteTracksFromCache(Integer.parseInt(selectedAlbumId.trim()), AppConstants.listType_album);
			getSavedAlbums();
			loadTracksToCustomListView();
			return true;
		}
		// Any other id goes to the superclass handler.
		return super.onContextItemSelected(item);
	}

}
