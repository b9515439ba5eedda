/*
 * Shows the playlists held in AppVariables.playlistsNapTrack and fetches a chosen playlist's
 * tracks from the NetworkController. A row tap clears playPlaylistClicked, and a click that the
 * adapter reports back through onClickFromApapter sets it; netResultReceived reads that flag when
 * the tracks arrive. With the flag clear, the tracks open PlayListDetailsActivity or
 * SongViewActivity, depending on isTorrariaPlaylist. With it set, the tracks are appended to the
 * MusicPlayerService queue and playback starts through preparePlayback. The selectedPlaylist*
 * fields carry the chosen row from the click to the result handler, and isInConnectingState marks
 * a request as still awaited.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.eva.NapListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.AdapterObjectHandler;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This activity shows list of playlists
 * from which one can select to view details of it or play the playlist
 */

public class PlayListViewActivity extends BishopActivity implements
		NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener,
		AdapterObjectHandler {

	/**
	 * Kept in fields so the anonymous Runnables and listeners below can reach the activity as a
	 * Context and as the dialog click listener.
	 */
	final Context context = this;
	final DialogInterface.OnClickListener dialogListener = this;
	private AlertDialog errorDialog;
	private String selectedPlaylistId;
	private String selectedPlaylistDesc;
	private String selectedPlaylistUrl;
	private String selectedPlaylistImageUrl;
	private String selectedPlaylistFullDesc;
	private NapListAdapter playListAdapter;
	/**
	 * Set once in onCreate; it picks the title and icon, the network transaction, and the screen
	 * opened after a row tap.
	 */
	private boolean isTorrariaPlaylist;
	private int errorCode;
	/**
	 * Handed to NapListAdapter so the adapter can call onClickFromApapter.
	 */
	private AdapterObjectHandler oHander = this;
	/**
	 * Chooses the branch in netResultReceived: true enqueues and plays the tracks, false opens a
	 * detail or song list screen.
	 */
	private boolean playPlaylistClicked = false;

	/**
	 * Used only to post preparePlayback 100 ms after tracks are queued.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Called on resume of Screen
	 */
	@Override
	public void onResume() {

		// Repeats the nav bar registration from onCreate each time the screen comes back to the
		// foreground.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		findViewById(R.id.napList_view_List).requestFocus();
		super.onResume();

	}

	/** Called on Creation of Layout */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PlayListViewActivity", " PlayListViewActivity created");
		setContentView(R.layout.basic_list_view);
		// The static AppVariables.playlistType must be set before this activity starts, because it
		// decides which kind of playlist is shown.
		isTorrariaPlaylist = (AppVariables.playlistType == AppConstants.type_torrariaPlaylists);
		if (isTorrariaPlaylist) {
			((TextView) findViewById(R.id.napList_view_title_text))
					.setText(AppVariables.playlistTitle + " Playlists");
			((ImageView) findViewById(R.id.napList_view_List_title_image))
					.setBackgroundResource(R.drawable.torraria_playlists_side);
		} else {
			((TextView) findViewById(R.id.napList_view_title_text))
					.setText("My Playlists");
			((ImageView) findViewById(R.id.napList_view_List_title_image))
					.setBackgroundResource(R.drawable.my_playlists_side);
		}
		Log.d("", "-------------------SIZE: " + AppVariables.playlistsNapTrack.size());
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		redirectActivity(this);

		bindPlayList();
	}

	/** Called on Destruction of Layout */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the network only while a request is awaited. Clearing the flag makes
		// netResultReceived ignore a result that arrives afterwards, except for the favorite
		// branch.
		if (isInConnectingState) {
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The static progress dialog in MusicPlayerService is shared, so it is dismissed here too.
		if (MusicPlayerService.progressDialog != null)
			MusicPlayerService.progressDialog.dismiss();
	}

	/** Called on stop of Layout */
	@Override

	public void onStop() {
		super.onStop();

	}

	/** Called on starting of Layout */
	@Override

	public void onStart() {
		super.onStart();

	}

	/**
	 * Binds the playlist with List Adapter
	 */
	private void bindPlayList() {
		// With an empty playlist list no adapter or listener is set, and the list stays blank.
		if (AppVariables.playlistsNapTrack.size() >= 1) {
			runOnUiThread(new Runnable() {
				public void run() {
					// The first call builds the adapter and the listeners. Later calls only
					// reattach the existing adapter and refresh it.
					if (playListAdapter == null) {
						playListAdapter = new NapListAdapter(context,
								AppVariables.playlistsNapTrack,
								AppConstants.listType_playlists, oHander);
						((CustomListView) PlayListViewActivity.this
								.findViewById(R.id.napList_view_List))
								.setAdapter(playListAdapter);
						((CustomListView) PlayListViewActivity.this
								.findViewById(R.id.napList_view_List))
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> lv, View v,
									int position, long id) {
								// The shared list is indexed by the row id, and the chosen row's
								// fields are copied for netResultReceived to use when the tracks
								// arrive.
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

								goToSelectedItemDetail(selectedPlaylistUrl);
							}
						});
						((CustomListView) PlayListViewActivity.this
								.findViewById(R.id.napList_view_List)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									public void onItemSelected(AdapterView parentView, View childView, int position, long id)
									{
										// Any change of selection resets the shared gTimer to
										// zero.
										AppVariables.gTimer = 0;
									}

									public void onNothingSelected(AdapterView parentView)
									{
									}
								});

					} else {
						((CustomListView) findViewById(R.id.napList_view_List))
								.setAdapter(playListAdapter);
						playListAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);

					}
				}
			});
		}
	}

	public void onClick(View v) {

	}

	/**
	 * Called when clicking OK button on Dialog Box
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Hands this screen's error dialog to the base class before delegating, so the base
		// handler works on this dialog.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}

	/**
	 * Shows Progress Dialog Box
	 */
	private void showDialogBox() {
		// Dismisses any earlier dialog first, so the static field holds only the newest one.
		if (MusicPlayerService.progressDialog != null) {
			MusicPlayerService.progressDialog.dismiss();
		}
		MusicPlayerService.progressDialog = NapUtils
				.showProgressDialogWithoutButton(this, getText(R.string.progress_dialog_loading_text),
						this);
	}

	/**
	 * Called on receiving the Track List based on Playlist Id, shows the search
	 * result on UI. Show error dialog, if search request fails to get response
	 * from server
	 */
	@SuppressWarnings("unchecked")
	public void netResultReceived(NetworkResponse netres) {

		// A successful response that carries an artistName is handled as a favorite result. The
		// progress dialog is left as it is.
		if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null) {
			showFavoriteToast();
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Results are handled only while a request is awaited. The flag is cleared at once, so
			// a repeated callback does nothing.
			if (isInConnectingState) {
				isInConnectingState = false;
				// Every status other than NET_RES_FAILURE is treated as a track list in
				// netres.response.
				if (netres.responseStatus != NetworkController.NET_RES_FAILURE) {
					if (playPlaylistClicked) {

						int count;

						AppVariables.songView_list.clear();
						AppVariables.songView_list.addAll((Collection) netres.response);
						count = AppVariables.songView_list.size();

						for (int i = 0; i < count; i++) {
							AppVariables.songView_list.get(i).enqueuedFrom = selectedPlaylistId;
						}

						// Fill the shuffle queue with the newly added tracks
						MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
						// currentSongIndex was set to the old queue length just before appending,
						// so it now points at the first new track.
						MusicPlayerService.addTracksIntoQueue(AppVariables.songView_list);
						saveQueueIntoDb();
						// For example, with 5 tracks already queued and 3 added, currentSongIndex
						// is 5 and shuffleQueue gains 5, 6 and 7.
						for (int j = MusicPlayerService.currentSongIndex; j < MusicPlayerService.playerQueue
								.size(); j++) {
							MusicPlayerService.shuffleQueue.add(j);
						}
						// The tracks remain queued even when this path shows the error and returns
						// without starting playback.
						if (acService == null) {
							Log.d(getClass().getName(), "=============acService null");
							runOnUiThread(new Runnable() {
								public void run() {

									errorDialog = NapUtils.showAlertDialogWithButton(context, "Unable to play at this moment. Try again", "OK", dialogListener);

								}
							});
							return;
						}

						// Playback starts after a 100 ms delay on the activity's handler instead
						// of inline.
						mHandler.postDelayed(preparePlayback, 100);

					} else {

						// Copies the selection into the AppVariables.playlistDetail* fields, which
						// is where the detail screen takes its data from.
						if (isTorrariaPlaylist) {

							AppVariables.playlistDetailId = selectedPlaylistId;
							AppVariables.playlistDetailDesc = selectedPlaylistDesc;
							AppVariables.playlistDetailFullDesc = selectedPlaylistFullDesc;
							AppVariables.playlistDetailImageUrl = selectedPlaylistImageUrl;
							AppVariables.playlistDetailNapTrack.clear();
							AppVariables.playlistDetailNapTrack
									.addAll((Collection) netres.response);

							// Because of the clear and addAll above, this count equals the list
							// size, so every track is tagged with the playlist id.
							int count = ((ArrayList) netres.response)
									.size();
							for (int i = 0; i < count; i++) {
								AppVariables.playlistDetailNapTrack.get(i).enqueuedFrom = selectedPlaylistId;
							}
							Intent playlistDetailIntent = new Intent();
							playlistDetailIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							playlistDetailIntent.setClass(context,
									PlayListDetailsActivity.class);
							startActivity(playlistDetailIntent);
						} else {
							int count;

							AppVariables.songView_list.clear();
							AppVariables.songView_list.addAll((Collection) netres.response);
							count = ((ArrayList) netres.response)
									.size();
							for (int i = 0; i < count; i++) {
								AppVariables.songView_list.get(i).enqueuedFrom = selectedPlaylistId;
							}
							// Marks the song list as a user playlist and titles it with the
							// playlist description.
							AppVariables.songViewType = AppConstants.type_myPlaylists;
							AppVariables.songViewTitle = selectedPlaylistDesc;

							Intent songViewIntent = new Intent();
							songViewIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							songViewIntent.setClass(context,
									SongViewActivity.class);
							startActivity(songViewIntent);
						}

					}
				} else {
					if (netres.errorCodeName != null) {
						// A trimmed, case-insensitive match on "401 UNAUTHORIZED" is routed to
						// sessionError instead of a message dialog.
						if (netres.errorCodeName
								.trim()
								.equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
							sessionError();
						} else {
							final String errorMessage = netres.errorCodeName;

							// The dialog is built inside runOnUiThread, so it is created on the UI
							// thread whatever thread delivers the result.
							runOnUiThread(new Runnable() {
								public void run() {
									errorDialog = NapUtils.showAlertDialogWithButton(context,
											errorMessage,
											getText(R.string.ok_button_text), dialogListener);
								}
							});
						}
					} else {
						String msg;
						if (netres.message != null) {
							msg = netres.message;
						} else {
							// A failure with neither an error code name nor a message falls back
							// to this default text.
							msg = "No Track Found";
						}
						Log.d("", "NO RESULT FOUND");
						final String s = msg;
						runOnUiThread(new Runnable() {
							public void run() {
								Log.d("", "NO RESULT FOUND!!!!!!!!");
								// The neutral button has a null listener, so it only closes the
								// dialog.
								new AlertDialog.Builder(PlayListViewActivity.this)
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
	 * Start Search request to get response
	 */
	private void requestTracksByPlaylist(String playlistTracksUrl) {
		// The cancel button reports to onClick(DialogInterface, int), which passes on to the base
		// class.
		progressDialog = NapUtils.showProgressDialogWithButton(this,
				getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text), this);
		networkController = NetworkController.getInstance();
		// Set before the transaction starts, so a result that comes back quickly still passes the
		// check in netResultReceived.
		isInConnectingState = true;
		// The request is keyed by selectedPlaylistId, so every caller must set that field first.
		if (isTorrariaPlaylist) {
			networkController.tracksByNapPlaylistIdTransaction_(
					selectedPlaylistId, this);
		} else {
			networkController.tracksByMyPlaylistIdTransaction_(
					selectedPlaylistId, this);
		}
	}

	private void goToSelectedItemDetail(String itemUrl) {
		playPlaylistClicked = false;
		requestTracksByPlaylist(itemUrl);
	}

	/**
	 * Only the playlist id is stored on this path, because the play branch uses just the id to tag
	 * enqueuedFrom.
	 */
	public void onClickFromApapter(int position, int sel) {
		playPlaylistClicked = true;
		selectedPlaylistId = AppVariables.playlistsNapTrack
				.get(position).playlistId;
		requestTracksByPlaylist(AppVariables.playlistsNapTrack.get(position).playlistTracksUrl);
	}

	private Runnable preparePlayback = new Runnable() {
		public void run() {
			try {
				// Playback needs a signed-in user; the anonymous account is sent to loginRequired
				// instead.
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")) {
					// Plays the track at currentSongIndex, which is the first track appended by
					// netResultReceived, then opens the player screen.
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setClass(context, MusicPlayerActivity.class);
					startActivity(i);
				} else {
					loginRequired();
				}
			} catch (RemoteException ex) {
				// A RemoteException is only logged, and no player screen is opened.
				Log.e(getClass().getName(), ex.toString());
			}
		}
	};
}
