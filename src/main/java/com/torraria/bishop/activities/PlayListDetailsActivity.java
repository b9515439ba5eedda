/*
 * Shows the tracks of one playlist held in the shared AppVariables.playlistDetailNapTrack list,
 * and lets the user play them, queue them, save them offline, add them to another playlist, view a
 * track's album, share, or (for saved playlists) delete a track. Clicks and long clicks record
 * which track or whether the whole playlist is targeted, and a context menu then routes the chosen
 * action to the matching helper. Playback appends tracks to MusicPlayerService.playerQueue and
 * posts a delayed task that hands the current track to the service and opens the player. Offline
 * saving fills the service's download and saved-playlist lists, starts database tasks and nudges
 * the service to cache. Download broadcasts then refresh the save button through the shared
 * handler.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.PlayListDetailAdapter;
import com.torraria.bishop.controllers.DBTaskManager;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.CacheUtils;
import com.torraria.bishop.util.NapUtils;

import java.io.File;
import java.util.ArrayList;

public class PlayListDetailsActivity extends BishopActivity implements NetResultHandler, View.OnClickListener , DialogInterface.OnClickListener {

	final Context context = this;
	CustomListView listView;
	private int errorCode;
	ImageButton playButton;
	String playlistId;
	String playlistInfo;
	String playlistImageUrl;
	private int prev_item_position;

	private PlayListDetailAdapter playListDetailAdapter;
	private AlertDialog errorDialog;

	/**
	 * Set from the "fromSaved" intent extra; only when true does the context menu offer the delete
	 * item.
	 */
	private boolean isOffline = false;
	
	/**
	 * Registered in onStart and unregistered in onStop, so it only listens while the screen is
	 * visible.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.torraria.bishop.service.downloadupdated")) {

				// Dropping any pending check before posting a new one debounces bursts of download
				// updates into a single button refresh five seconds after the last broadcast.
				mHandler.removeCallbacks(checkSaveState);
				// and now give it some time to do that work then check to see
				// what happened.
				mHandler.postDelayed(checkSaveState, 5000);
			}
		}
	};

	private boolean didValidateSaveButton = false;
	private boolean failedToSaveDB = false;


	/**
	 * Shared by the broadcast receiver and runCheckingSaveState so both schedule the same button
	 * refresh and can cancel each other's pending run.
	 */
	private Runnable checkSaveState = new Runnable() {
		@Override
		public void run() {
			validateSaveButton();
		}
	};


	/**
	 * Asks the bound service to start caching the queued downloads; any failure is ignored, and
	 * nothing happens when the service is not bound.
	 */
	private Runnable downloadTrigger = new Runnable() {
		@Override
		public void run() {

			if (acService != null) {
				try {
					acService.notifyToCache();
				} catch (Exception e1) {

				}
			}
		}
	};

	private final Handler mHandler = new Handler();

	/**
	 * Posted 100 ms after a track is queued; hands the track at
	 * MusicPlayerService.currentSongIndex to the service and opens the player screen, but
	 * anonymous users get the login prompt instead.
	 */
	private Runnable preparePlayback = new Runnable() {
		@Override
		public void run() {
			try {
				if (!AppVariables.user.authId
						.equalsIgnoreCase("anonymous_user")) {

					acService.setTrackSourceWithId(
							MusicPlayerService.playerQueue.get(
									MusicPlayerService.currentSongIndex).trackId,
							true);

					Intent gotoPlayer = new Intent();
					gotoPlayer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					gotoPlayer.setClass(context, MusicPlayerActivity.class);
					startActivity(gotoPlayer);
				} else {
					loginRequired();
				}

			} catch (RemoteException re) {
				Log.e(this.getClass().getName(), re.toString());
			}
		}

	};


	/**
	 * A long-click id of -1 means no single track is selected, so menu actions on a single track
	 * do nothing.
	 */
	private View pre_selected_view = null;
	final DialogInterface.OnClickListener dialogListener = this;

	/**
	 * True when the context menu acts on the whole playlist rather than one track; it changes the
	 * menu title, hides "view album", and switches play, queue, save and share to their whole-list
	 * forms.
	 */
	private boolean isPlayAll = false;

	private int longClickedTrackId = -1;
	/**
	 * Captured on long click so the "view album" menu item can open the album without looking the
	 * track up again.
	 */
	private String longClickedAlbumId;
	private String longClickedAlbumUrl;
	private String longClickedArtistName;
	private String longClickedGenre;
	private String longClickedReleased;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_detail_screen);
		// hide the top portion of the layout
		findViewById(R.id.album_detail_relative_layout).setVisibility(
				View.GONE);
		// apply the playlist tab name
		((TextView) findViewById(R.id.title_bar_title))
				.setText(R.string.torraria_playlist_detail_screen_title);

		// A missing intent or missing extra leaves the screen in online mode.
		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("fromSaved", false)) {
			this.isOffline = true;
		}

		listView = ((CustomListView) findViewById(R.id.list_album_deatil));
		// The playlist identity comes from shared AppVariables, so the caller must fill them
		// before starting this activity.
		playlistId = AppVariables.playlistDetailId;
		playlistInfo = AppVariables.playlistDetailDesc;
		playlistImageUrl = AppVariables.playlistDetailImageUrl;

		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);

		// Interface redirect check
		redirectActivity(this);

		loadControlsToCustomListView();

		// With this listener set, a long click that returns false from the long-click handler
		// still opens the context menu built below.
		listView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only close the network link if a request is still in flight.
		if (isInConnectingState) {
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// The progress dialog is held statically by the service; dismissing it here stops it
		// outliving this activity.
		if (MusicPlayerService.progressDialog != null) {
			MusicPlayerService.progressDialog.dismiss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mStatusListener);
	}

	@Override
	public void onResume() {
		// Registers this activity again as the nav bar handler each time it returns to the front.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		
		super.onResume();
	}


	@Override
	public void onStart() {
		super.onStart();
		// The same action string is checked in mStatusListener; the two must stay equal or
		// refreshes stop.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torraria.bishop.service.downloadupdated");
		registerReceiver(mStatusListener, new IntentFilter(filter));
	}	
	
	/*
	 * NetResultHandler callback for a finished network call.
	 */
	@Override
	public void netResultReceived(NetworkResponse netResponse) {

		try {
			// The dialog may already be gone with the window, so dismissal errors are swallowed.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {

		}

		if (checkNetworkError(netResponse)) {
			// that is in case there is a network error
			return;
		}

		// Only responses that call for a reload after login re-run the request; all other
		// responses are ignored.
		if (reloadAfterLogin(netResponse)) {
			reload();
		}			
	}

	/**
	 * Sets the save button's visibility, enabled state, color and label from how many tracks are
	 * saved versus savable. Example: with 10 tracks and 6 savable, canSaveAll is false; if the
	 * playlist is not yet in the saved queue, the button turns cyan, becomes clickable and reads
	 * "save available"; with 0 savable it is hidden.
	 */
	public void validateSaveButton() {

		// Locks on the activity so overlapping refreshes from the handler and from
		// enqueueForCaching cannot interleave their button updates.
		synchronized (this) {

			if (AppVariables.playlistDetailNapTrack != null) {
				if (AppVariables.playlistDetailId != null) {
					boolean canSaveAll = false;
					boolean allSaved = false;

					int noTracksSaved = CacheUtils
							.getNumberOfTracksSaved(AppVariables.playlistDetailNapTrack);
					int noTracksToSave = CacheUtils
							.getNumberOfTracksToSave(AppVariables.playlistDetailNapTrack);

					if (noTracksToSave == AppVariables.playlistDetailNapTrack
							.size()) {
						canSaveAll = true;
					}

					// Uses >= so a saved count above the savable count still counts as fully
					// saved.
					if (noTracksSaved >= noTracksToSave) {
						allSaved = true;
					}

					if (findViewById(R.id.playlist_detail_cache_button) != null) {
						((Button) findViewById(R.id.playlist_detail_cache_button))
								.setVisibility(View.VISIBLE);
					}

					// see if we are currently cahcing some of the stuff for
					// this playlist or if it is all cached.
					if (AppVariables.playlistDetailId != null) {

						// The button is first greyed out and made unclickable with the default
						// label; the branches below either keep that state, relabel it, or enable
						// it again.
						if (findViewById(R.id.playlist_detail_cache_button) != null) {
							((Button) findViewById(R.id.playlist_detail_cache_button))
									.setClickable(false);
							((Button) findViewById(R.id.playlist_detail_cache_button))
									.setTextColor(Color.GRAY);

							((Button) findViewById(R.id.playlist_detail_cache_button))
									.setText(getText(R.string.save_offline));
						}

						// A non-numeric playlist id makes parseInt throw, which ends in the catch
						// and leaves the button greyed out.
						try {
							if (CacheUtils
									.trackExistsInSavedQueue(
											Integer.parseInt(AppVariables.playlistDetailId
													.trim()),
											AppConstants.listType_playlists)) {
								// Once every savable track is stored the button keeps its greyed,
								// unclickable state but reads "saved".
								if (allSaved) {
									if (findViewById(R.id.playlist_detail_cache_button) != null) {
										((Button) findViewById(R.id.playlist_detail_cache_button))
												.setText(getText(R.string.saved));
									}

								} else {

									// make sure they are even in the
									// download queue before telling them
									// they are being downloaded.

									if (CacheUtils
											.TracksReadyForDownloading(
													Integer.parseInt(AppVariables.playlistDetailId
															.trim()),
													AppConstants.listType_playlists)) {

										int no2 = noTracksSaved - 1;

										if (findViewById(R.id.playlist_detail_cache_button) != null) {
											((Button) findViewById(R.id.playlist_detail_cache_button))
													.setText(getText(R.string.saving));
										}

									} else {

										// The playlist is in the saved queue but nothing is
										// waiting to download, so the user may start saving again.
										if (findViewById(R.id.playlist_detail_cache_button) != null) {
											((Button) findViewById(R.id.playlist_detail_cache_button))
													.setClickable(true);
											((Button) findViewById(R.id.playlist_detail_cache_button))
													.setTextColor(Color.CYAN);

											if (canSaveAll) {
												((Button) findViewById(R.id.playlist_detail_cache_button))
														.setText(getText(R.string.save_offline));
											} else {
												if (noTracksToSave == 0) {
													// there are no tracks
													// available for saving.
													// do not show button
													((Button) findViewById(R.id.playlist_detail_cache_button))
															.setVisibility(View.INVISIBLE);
												} else {
													((Button) findViewById(R.id.playlist_detail_cache_button))
															.setText(getText(R.string.save_available));
												}
											}
										}
									}

								}
							} else {

								// Playlist not yet queued for saving: enable the button and label
								// it by whether all, some or none of the tracks can be saved.
								if (findViewById(R.id.playlist_detail_cache_button) != null) {
									((Button) findViewById(R.id.playlist_detail_cache_button))
											.setClickable(true);
									((Button) findViewById(R.id.playlist_detail_cache_button))
											.setTextColor(Color.CYAN);

									if (canSaveAll) {
										((Button) findViewById(R.id.playlist_detail_cache_button))
												.setText(getText(R.string.save_offline));
									} else {
										if (noTracksToSave == 0) {
											// there are no tracks available
											// for saving. do not show
											// button
											((Button) findViewById(R.id.playlist_detail_cache_button))
													.setVisibility(View.INVISIBLE);
										} else {
											((Button) findViewById(R.id.playlist_detail_cache_button))
													.setText(getText(R.string.save_available));
										}
									}
								}
							}
						} catch (Exception e) {
							// leave the button as it is
						}

						// Recorded only once the playlist-id branch has run, so it stays false
						// when the shared list or id was missing.
						didValidateSaveButton = true;
					}

				}
			}
		}

	}	

	/**
	 * Runs the dialog on the UI thread, so it may be called from any thread; the dialog is kept so
	 * onClick can pass it to the base class.
	 */
	public void showMessage(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				errorDialog = NapUtils
						.showAlertDialogWithButton(
								context,
								msg,
								getText(R.string.ok_button_text),
								dialogListener);
			}
		});
	}	

	/**
	 * Queues every playlist track for offline saving, links each to this playlist, adds new ones
	 * to the service's saved list, starts the database tasks and schedules the service to begin
	 * downloading.
	 */
	public void enqueueForCaching() {
		boolean permissionError = false;

		try {
			if (!new File(AppVariables.cachedSongSDCardDir).exists()) {

				// When mkdirs fails the flag is set, and the finally block shows the disk error
				// and returns before any track is touched.
				if (new File(AppVariables.cachedSongSDCardDir).mkdirs()) {
					permissionError = false;
				} else {
					permissionError = true;
				}
			}
		} catch (Exception e) {
			permissionError = true;
			e.printStackTrace();
		} finally {
			if (permissionError) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						errorDialog = NapUtils
								.showAlertDialogWithButton(
										context,
										getText(R.string.disc_access_not_available),
										getText(R.string.ok_button_text),
										dialogListener);
					}
				});

				// Returning from finally stops the whole method, so no track is queued when the
				// folder cannot be made.
				return;
			}
		}

		ArrayList<NapTrack> savedTracks = new ArrayList<NapTrack>();

		int cnt = AppVariables.playlistDetailNapTrack.size();

		for (int i = 0; i < cnt; i++) {
			// Tags each track with this playlist's id and description; the id must parse as an
			// integer or this loop throws.
			AppVariables.playlistDetailNapTrack.get(i).savedByPlaylistId = Integer
					.parseInt(AppVariables.playlistDetailId.trim());
			AppVariables.playlistDetailNapTrack.get(i).playlistDesc = AppVariables.playlistDetailDesc;
			AppVariables.playlistDetailNapTrack.get(i).playlistId = AppVariables.playlistDetailId;

			AppVariables.playlistDetailNapTrack.get(i).isNapPlaylist = 1;

			if (!CacheUtils
					.trackExistsInCache(AppVariables.playlistDetailNapTrack
							.get(i).trackId)) {
				// only add to download queue if we do not have the track
				// already
				MusicPlayerService.downloadQueue
						.add(AppVariables.playlistDetailNapTrack.get(i));
			}

			// A track counts as already saved only when both its trackId (ignoring case) and its
			// savedByPlaylistId match, so the same track may be saved once per playlist.
			boolean foundOne = false;

			for (int ix = 0; ix < MusicPlayerService.savedPlaylists.size(); ix++) {
				if (MusicPlayerService.savedPlaylists.get(ix).trackId
						.equalsIgnoreCase(AppVariables.playlistDetailNapTrack
								.get(i).trackId)
						&& MusicPlayerService.savedPlaylists.get(ix).savedByPlaylistId == AppVariables.playlistDetailNapTrack
								.get(i).savedByPlaylistId) {
					foundOne = true;
					break;
				}
			}

			// Only new pairs are added, so running this twice for one playlist does not duplicate
			// saved entries; savedTracks holds just those new ones for the database.
			if (!foundOne) {
				savedTracks.add(AppVariables.playlistDetailNapTrack.get(i));
				MusicPlayerService.savedPlaylists
						.add(AppVariables.playlistDetailNapTrack.get(i));
			}
		}


		// A final copy is needed for use inside the anonymous Runnable.
		final ArrayList<NapTrack> savedTracks1 = savedTracks;




		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					new DBTaskManager(PlayListDetailsActivity.this, 2).execute("");

					// The second database task runs only when at least one new track was recorded.
					if (savedTracks1.size() > 0) {

						new DBTaskManager(PlayListDetailsActivity.this, 11, savedTracks1).execute("");


					}

				} catch (Exception e) {
					// Database errors are logged and flagged rather than thrown, so the download
					// trigger below still runs.
					failedToSaveDB = true;
					Log.e("", "DB error: Failed to save playlist");
					e.printStackTrace();
				}
			}
		});


		
		// Resetting the 2-second trigger means repeated saves start caching only once, shortly
		// after the last one.
		mHandler.removeCallbacks(downloadTrigger);
		mHandler.postDelayed(downloadTrigger, 2000);
		validateSaveButton();

	}

	
	/**
	 * Posts the save-state check to run on the handler almost at once, so callers on any thread
	 * can request a button refresh.
	 */
	public void runCheckingSaveState(){
		mHandler.postDelayed(checkSaveState,1);
	}

	private void showDialogBox() {
		// Only one service-held progress dialog is kept; the old one is dismissed before it is
		// replaced.
		if (MusicPlayerService.progressDialog != null) {
			MusicPlayerService.progressDialog.dismiss();
		}
		MusicPlayerService.progressDialog = NapUtils
				.showProgressDialogWithoutButton(this,
						getText(R.string.progress_dialog_loading_text),this);
	}

	/**
	 * Does nothing for an empty list; on the first call it builds the adapter and click handlers,
	 * and later calls only rebind the adapter and refresh it.
	 */
	private void loadControlsToCustomListView() {
		if (AppVariables.playlistDetailNapTrack.size() >= 1) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					// Refreshes each track's saved flag from the cache so the rows reflect current
					// offline state.
					int cnt = AppVariables.playlistDetailNapTrack.size();
					
					for (int i = 0; i < cnt; i++) {
						if (CacheUtils
								.trackExistsInCache(AppVariables.playlistDetailNapTrack
										.get(i).trackId)) {
							AppVariables.playlistDetailNapTrack.get(i).saved = true;
						} else {
							AppVariables.playlistDetailNapTrack.get(i).saved = false;
						}
					}					

					if (playListDetailAdapter == null) {
						playListDetailAdapter = new PlayListDetailAdapter(
								context, AppVariables.playlistDetailNapTrack,
								playlistId, playlistInfo, playlistImageUrl);
						listView.setAdapter(playListDetailAdapter);

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int itemPosition, long selectedItemPosition) {



								// Uses the row id, not the view position, to index the shared
								// list; id 0 is never played.
								int position = (int) selectedItemPosition;

								if (position != 0) {

									try {
										// While something is playing, a tap opens the context menu
										// so the user picks play now or add to queue; otherwise
										// the track plays at once.
										if (acService.isPlaying()) {
											isPlayAll = true;
											view.showContextMenu();

										} else {
											playSelectedSong(position, true);
										}

									} catch (Exception e) {
									}

								}

							}

						});
						
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent,
									View view, int itemPosition,
									long id) {



								// The id indexes playlistDetailNapTrack and is kept for the menu
								// handlers; id 0 leaves the previous selection untouched.
								int position = (int) id;

								if (position != 0) {


									isPlayAll = false;
									longClickedTrackId = position;

									longClickedAlbumId = AppVariables.playlistDetailNapTrack
											.get(position).albumId;
									longClickedAlbumUrl = AppVariables.playlistDetailNapTrack
											.get(position).albumDetailUrl;
									longClickedArtistName = AppVariables.playlistDetailNapTrack
											.get(position).artistName;
									longClickedGenre = AppVariables.playlistDetailNapTrack
											.get(position).genre;
									longClickedReleased = AppVariables.playlistDetailNapTrack
											.get(position).albumReleased;
								}

								// Returning false lets the list go on to show the context menu for
								// this row.
								return false;


							}
						});

					} else {
						listView.setAdapter(playListDetailAdapter);
						playListDetailAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);
					}
				}
			});

		}

	}

	@Override
	public void onClick(View view) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The private errorDialog field hides the base class's field of the same name, so it is
		// copied up before the base class handles the click.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);

	}
	
	/**
	 * Appends one track to the player queue and saves the queue; with willPlay false it only
	 * queues it, unless the queue was empty, in which case it plays anyway.
	 */
	private void playSelectedSong(int position, boolean willPlay) {

		
		boolean tempPlayIt = willPlay;
		
		if (MusicPlayerService.playerQueue.size() < 1) {
			tempPlayIt = true;
		}

		NapTrack tmpNapTrack = null;
		tmpNapTrack = AppVariables.playlistDetailNapTrack.get(position);
		tmpNapTrack.trackEventType = "5001";
		// The track object from the shared list is put into the queue and its event type is set on
		// that object.
		MusicPlayerService.playerQueue.add(tmpNapTrack);

		saveQueueIntoDb();		
		
		
		if (!tempPlayIt) {
			return;
		}

		// Points the player at the track just appended. Example: a queue of 3 grows to 4, so the
		// index becomes 3.
		MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size() - 1;		


		// No bound service: the track stays queued but an error dialog is shown instead of
		// playing.
		if (acService == null) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					errorDialog = NapUtils.showAlertDialogWithButton(context,
							getText(R.string.unable_to_play),
							getText(R.string.ok_button_text), dialogListener);
				}
			});

		} else {

			showDialogBox();
			mHandler.postDelayed(preparePlayback, 100);
		}
		

	}	
	
	/**
	 * Bound to the play-all button; while something plays it offers the menu in whole-list mode
	 * instead of replacing playback.
	 */
	public void playAllTracksClicked(View v) {

		try {
			if (acService.isPlaying()) {
				isPlayAll = true;
				v.showContextMenu();

			} else {
				playAllSongs(true);
			}

		} catch (Exception e) {
		}
	}
	
	/**
	 * Appends playlist entries from index 1 onward; entry 0 is skipped here, as in
	 * goToSaveToPlaylist.
	 */
	public void playAllSongs(boolean willPlay) {

		if (AppVariables.playlistDetailNapTrack.size() < 1) {
			return;
		}

		boolean tempPlayIt = willPlay;
		if (MusicPlayerService.playerQueue.size() < 1) {
			tempPlayIt = true;
		}
		
		

		int cnt = AppVariables.playlistDetailNapTrack.size();
		
		// Queue-only path: tracks are appended and saved without moving the current index or
		// starting playback.
		if (!tempPlayIt) {
			for (int i = 1; i < cnt; i++) {
				MusicPlayerService.playerQueue.add(AppVariables.playlistDetailNapTrack.get(i));
			}
			
			saveQueueIntoDb();
			
			return;
		}


		// Set before appending, so it points at the first new track. Example: a queue of 3 gives
		// index 3, the first track added from this playlist.
		MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
		
		for (int i = 1; i < cnt; i++) {
			MusicPlayerService.playerQueue.add(AppVariables.playlistDetailNapTrack.get(i));			
		}
		
		saveQueueIntoDb();



		if (acService == null) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					errorDialog = NapUtils.showAlertDialogWithButton(context,
							getText(R.string.unable_to_play),
							getText(R.string.ok_button_text), dialogListener);
				}
			});

		} else {

			showDialogBox();
			mHandler.postDelayed(preparePlayback, 100);
		}
		
		
	}	
	
	/**
	 * Anonymous users or users with an empty auth id get a sign-up prompt instead of saving.
	 */
	private void goToSaveToPlaylist() {
		if ("anonymous_user".equals(AppVariables.user.authId)
				|| AppVariables.user.authId.length() == 0) {
			confirmSignupTorraria("" + getText(R.string.anonymous_user_save_playlist_msg));
			return;
		}

		// Needs a non-empty list and either whole-list mode or a long-clicked track.
		if (AppVariables.playlistDetailNapTrack.size() < 1 || (!isPlayAll && longClickedTrackId == -1)) {
			return;
		}

		// The shared save list is cleared and replaced each time, so it carries only this
		// request's tracks to SavePlaylistActivity.
		if (AppVariables.playlistToSave != null) {
			if (AppVariables.playlistToSave.size() > 0) {
				AppVariables.playlistToSave.clear();
			}
			AppVariables.playlistToSave = null;
		}
		
		AppVariables.playlistToSave = new ArrayList<NapTrack>();
		
		if (isPlayAll) {
			int cnt = AppVariables.playlistDetailNapTrack.size();
			for (int i = 1; i < cnt; i++) {
				AppVariables.playlistToSave.add(AppVariables.playlistDetailNapTrack.get(i));				
			}
		} else {
			AppVariables.playlistToSave.add(AppVariables.playlistDetailNapTrack.get(longClickedTrackId));
		}

		Intent gotoPlaylistsList = new Intent();
		gotoPlaylistsList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		gotoPlaylistsList.setClass(this, SavePlaylistActivity.class);
		startActivity(gotoPlaylistsList);
		
	}	
	
	/**
	 * The AlbumDetailActivity instance built from the album fields is used only for its class when
	 * building the intent.
	 */
	private void goToSelectedAlbumDetail(String albumId, String albumDetailUrl, String artistName, String genre, String released) {
		Intent gotoAdetail = new Intent();
		gotoAdetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		AlbumDetailActivity albumActivity = new AlbumDetailActivity(albumId, albumDetailUrl, artistName, genre, released);
		
		gotoAdetail.setClass(context, albumActivity.getClass());

		startActivity(gotoAdetail);			
	}
	
	public void setIsPlayAll(boolean isPlayAll) {
		this.isPlayAll = isPlayAll;
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The title shows whether the actions below apply to the whole playlist or to one song.
		menu.setHeaderTitle((isPlayAll) ? "" + getText(R.string.play_playlist)
				: "" + getText(R.string.play_song));

		menu.add(0, 4, 0, "  " + getText(R.string.play_now)).setIcon(
				R.drawable.menu_play_now);

		menu.add(0, 9, 0, "  " + getText(R.string.add_to_queue)).setIcon(
				R.drawable.menu_play_now);

		menu.add(0, 6, 0, "  " + getText(R.string.save_to_playlist)).setIcon(
				R.drawable.menu_play_now);

		
		// "View album" is only offered for a single track, since a playlist spans several albums.
		if (!isPlayAll) {
			menu.add(0, 7, 0, "  " + getText(R.string.view_album)).setIcon(
					R.drawable.menu_play_now);
		}
		
		SubMenu subMenu = menu.addSubMenu("  " + getText(R.string.share));

		subMenu.add(0, 16, 0, "  " + "Email");
		subMenu.add(0, 17, 0, "  " + "Facebook");
		subMenu.add(0, 18, 0, "  " + "Twitter");
		
		// Delete appears only for playlists opened from saved storage.
		if (isOffline) {
			menu.add(0, 11, 0, "  " + getText(R.string.delete)).setIcon(
					R.drawable.menu_play_now);
		}
		
		
		
		menu.add(0, 8, 0, "  " + getText(R.string.cancel)).setIcon(
				R.drawable.menu_cancel);

	}	
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Item ids must match those added in onCreateContextMenu; any other id falls through to
		// the base class.
		switch (item.getItemId()) {
		case 4:
			if (isPlayAll) {
				playAllSongs(true);
				return true;
			}
			// play now
			if (longClickedTrackId == -1) {
				return true;
			}

			playSelectedSong(longClickedTrackId, true);
			return true;

		case 6:
			// save to playlist
			goToSaveToPlaylist();
			return true;
			
		case 7:
			//view album
			if (longClickedAlbumId == null) return true;
			if (longClickedAlbumUrl == null) return true;
			
			goToSelectedAlbumDetail(longClickedAlbumId, longClickedAlbumUrl,longClickedArtistName,longClickedGenre,longClickedReleased);
			
			return true;	
		case 8:
			// cancel
			return true;

		// Add to queue: same as play now but with willPlay false, so playback is not started
		// unless the queue was empty.
		case 9:
			if (isPlayAll) {
				playAllSongs(false);
				return true;
			}
			// add to queue
			if (longClickedTrackId == -1) {
				return true;
			}

			playSelectedSong(longClickedTrackId, false);
			return true;
		case 11:
			// delete track
			// first make sure we're still within the list range.
			if (AppVariables.playlistDetailNapTrack.size() - 1 < longClickedTrackId || longClickedTrackId < 0) {
				return true;
			}

			CacheUtils
					.deleteATrackFromCache(
							AppVariables.playlistDetailNapTrack
									.get(longClickedTrackId).trackId,
							AppVariables.playlistDetailNapTrack
									.get(longClickedTrackId).savedByPlaylistId,
							AppConstants.listType_playlists);

			// The track is removed from the cache first, then from the shared list, so its trackId
			// and savedByPlaylistId are read before the entry is gone.
			AppVariables.playlistDetailNapTrack.remove(longClickedTrackId);

			// Emptying the list closes the screen; the reload below then does nothing because the
			// list is empty.
			if (AppVariables.playlistDetailNapTrack.size() < 1) {
				finish();
			}

			loadControlsToCustomListView();
			
			return true;
			
			
		case 16:
			
			if (AppVariables.playlistDetailNapTrack == null) {
				return false;
			}
			
			// Sharing needs a selected track unless the whole playlist is targeted; returning
			// false leaves the item unhandled.
			if (AppVariables.playlistDetailNapTrack.size() < 1 || (!isPlayAll && longClickedTrackId == -1)) {
				return false;
			}
			
			if (!isPlayAll) {
				shareSong(AppVariables.playlistDetailNapTrack.get(longClickedTrackId).trackId,AppConstants.type_email,AppConstants.type_share_song,AppVariables.playlistDetailNapTrack.get(longClickedTrackId).playlistId);
			} else {
				// In whole-list mode the playlist itself is shared, with its id in both the item
				// and playlist slots.
				shareSong(playlistId,AppConstants.type_email,AppConstants.type_share_torraria_playlist,playlistId);
			}
			
			return true;
			
		case 17:
			
			if (AppVariables.playlistDetailNapTrack == null) {
				return false;
			}
			
			if (AppVariables.playlistDetailNapTrack.size() < 1 || (!isPlayAll && longClickedTrackId == -1)) {
				return false;
			}
			
			if (!isPlayAll) {
				shareSong(AppVariables.playlistDetailNapTrack.get(longClickedTrackId).trackId,AppConstants.type_facebook,AppConstants.type_share_song,AppVariables.playlistDetailNapTrack.get(longClickedTrackId).playlistId);
		
				
			} else {
				// Facebook share follows the same song-or-playlist rule as email.
				shareSong(playlistId,AppConstants.type_facebook,AppConstants.type_share_torraria_playlist,playlistId);
			}
			
			return true;
		
		case 18:
			
			if (AppVariables.playlistDetailNapTrack == null) {
				return false;
			}
			
			if (AppVariables.playlistDetailNapTrack.size() < 1 || (!isPlayAll && longClickedTrackId == -1)) {
				return false;
			}
			
			if (!isPlayAll) {
				shareSong(AppVariables.playlistDetailNapTrack.get(longClickedTrackId).trackId,AppConstants.type_twitter,AppConstants.type_share_song,AppVariables.playlistDetailNapTrack.get(longClickedTrackId).playlistId);
			} else {
				// Twitter share follows the same song-or-playlist rule as email and Facebook.
				shareSong(playlistId,AppConstants.type_twitter,AppConstants.type_share_torraria_playlist,playlistId);
			}
			
			
			
			
			return true;	
		}
		// Ids not handled above, such as the share submenu entry itself, go to the base class.
		return super.onContextItemSelected(item);
	}	
}
