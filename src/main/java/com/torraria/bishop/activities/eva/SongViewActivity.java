/*
 * Shows the shared track list AppVariables.songView_list, whose row 0 is a "Play All" entry that
 * repeats the first track, and lets the user play, queue or save one track or all of them. A row
 * click or a context-menu choice records the pick in fields. The CustomMenuActivity result or the
 * menu item id then routes it to playSelectedSong, playAllSongs, goToSaveToPlaylist or the album
 * screen. Playback appends to MusicPlayerService's static queues, shows a progress dialog and 100
 * ms later runs preparePlayback, which hands the current entry to the service and opens the
 * player. With season buttons, each button re-requests the chart and netResultReceived refills the
 * shared list in place before reloading the adapter.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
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
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The activity is its own listener for the season buttons (click, touch, focus), for dialog
 * buttons and for network results, so each handler checks which view or state it was called for.
 */
public class SongViewActivity extends BishopActivity implements NetResultHandler, View.OnClickListener,
		DialogInterface.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener {

	/**
	 * Kept so anonymous Runnables and listeners, where "this" is the inner object, can still pass
	 * the activity as a Context.
	 */
	final Context context = this;

	/**
	 * Same reason as context: gives inner classes the activity as the dialog listener, so dialog
	 * buttons reach onClick(DialogInterface, int).
	 */
	final DialogInterface.OnClickListener dialogListener = this;

	private CustomListView list;

	private TextView tvTitle;

	private ImageView ivSideTitle;

	private NapListAdapter napListAdapter;

	private AlertDialog errorDialog;

	private ImageView ivPlayAll;

	private int errorCode;

	/**
	 * Album id and detail URL of the last clicked single-track row, read by the "View Album" menu
	 * item; null means that item does nothing.
	 */
	private String longClickedAlbumId;

	private String longClickedAlbumUrl;

	private int prev_item_position;

	private View pre_selected_view = null;

	private boolean hasListViewFocused = false;

	/**
	 * True when row 0 was clicked, so the menu result applies to every track from index 1 on
	 * instead of longClickedTrackId.
	 */
	private boolean isPlayAll = false;

	/**
	 * Index into songView_list of the last clicked single track; -1 until a row other than row 0
	 * is clicked, and the menu handlers return early on -1.
	 */
	private int longClickedTrackId = -1;

	private static final int REFRESH = 0x1;

	private static final int ERROR = 0x2;

	private static final int NEW_TRACK_LOADING = 0x3;

	private static final int NEW_TRACK_LOADED = 0x4;

	/**
	 * Set only when the season-button layout was loaded; the click and focus handlers do nothing
	 * while it is false, because the plain layout has no such buttons.
	 */
	private boolean withLeftControls = false;

	/**
	 * Season code of the highlighted button, one of WI, SP, SU or FA; it starts as WI so the first
	 * button counts as selected before any request.
	 */
	private String season = "WI";

	/**
	 * Chart and year codes come from the launching intent; requestBySeason sends nothing unless
	 * both are non-null.
	 */
	private String chartCode = null;

	private String yearCode = null;

	/**
	 * The no-argument Handler binds to the thread that builds the activity, so REFRESH work and
	 * the delayed preparePlayback run there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				// The type is checked again here because the global view type can change between
				// posting the message and handling it.
				if (AppVariables.songViewType == AppConstants.type_myRecentlyPlayed) {
					loadTracksToListView();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Registered in onStart and unregistered in onStop, so track-change broadcasts reload the list
	 * only while the activity is started.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.torraria.bishop.service.metachanged")) {
				if (AppVariables.songViewType == AppConstants.type_myRecentlyPlayed) {
					// Goes through the handler rather than reloading directly, so onStop can drop
					// a pending refresh with removeMessages.
					mHandler.sendEmptyMessage(REFRESH);
				}
			}
		}
	};

	@Override
	public void onResume() {
		// Claims the nav bar again on every resume, since another screen may have taken it while
		// this one was hidden.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		
		try {
			// The list id depends on which layout onCreate loaded; in the season layout this
			// lookup gives null and requestFocus throws, so the catch tries the top-view list id
			// instead.
			findViewById(R.id.napList_song_view_List).requestFocus();
		} catch (Exception e) {

			try {
				findViewById(R.id.napList_basic_top_view_List).requestFocus();
			} catch (Exception ex) {
				
			}
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SongViewActivity", " SongViewActivity created");
		String title;

		// For the chart and personal-list types the title comes from the globals; for any other
		// type it is the artist of entry 0, which needs the shared list to be non-empty.
		if (AppVariables.songViewType == AppConstants.type_billlboard
				|| AppVariables.songViewType == AppConstants.type_myTopSongs
				|| AppVariables.songViewType == AppConstants.type_myRecentlyPlayed
				|| AppVariables.songViewType == AppConstants.type_myPlaylists) {
			title = AppVariables.songViewTitle;
		} else {
			title = AppVariables.songView_list.get(0).artistName;
		}

		// The plain layout is always loaded first, and its views are fetched; the season branch
		// below may replace both the layout and these references.
		setContentView(R.layout.song_view_screen);

		tvTitle = (TextView) findViewById(R.id.napList_song_view_List_title_text);
		ivSideTitle = (ImageView) findViewById(R.id.napList_song_view_List_title_image);
		list = (CustomListView) findViewById(R.id.napList_song_view_List);

		Intent intent = this.getIntent();
		if (intent != null) {

			// The season layout shows a fourth button labelled Fall, and each of the four buttons
			// gets click, touch and focus callbacks routed to this activity.
			if (intent.getBooleanExtra("withSeasonButtons", false) == true) {
				chartCode = intent.getStringExtra("chartCode");
				yearCode = intent.getStringExtra("yearCode");

				setContentView(R.layout.song_top_view_screen);

				tvTitle = (TextView) findViewById(R.id.napList_basic_top_view_text);
				ivSideTitle = (ImageView) findViewById(R.id.napList_basic_top_view_List_title_image);
				list = (CustomListView) findViewById(R.id.napList_basic_top_view_List);				
				withLeftControls = true;
				
				((Button) findViewById(R.id.napList_basic_top_view_List_button4)).setVisibility(View.VISIBLE);

				((Button) findViewById(R.id.napList_basic_top_view_List_button1)).setText("Winter");
				((Button) findViewById(R.id.napList_basic_top_view_List_button2)).setText("Spring");
				((Button) findViewById(R.id.napList_basic_top_view_List_button3)).setText("Summer");
				((Button) findViewById(R.id.napList_basic_top_view_List_button4)).setText("Fall");

				((Button) findViewById(R.id.napList_basic_top_view_List_button1)).setOnClickListener(this);
				((Button) findViewById(R.id.napList_basic_top_view_List_button1)).setOnTouchListener(this);
				((Button) findViewById(R.id.napList_basic_top_view_List_button1))
						.setOnFocusChangeListener(this);

				((Button) findViewById(R.id.napList_basic_top_view_List_button2)).setOnClickListener(this);
				((Button) findViewById(R.id.napList_basic_top_view_List_button2)).setOnTouchListener(this);
				((Button) findViewById(R.id.napList_basic_top_view_List_button2))
						.setOnFocusChangeListener(this);

				((Button) findViewById(R.id.napList_basic_top_view_List_button3)).setOnClickListener(this);
				((Button) findViewById(R.id.napList_basic_top_view_List_button3)).setOnTouchListener(this);
				((Button) findViewById(R.id.napList_basic_top_view_List_button3))
						.setOnFocusChangeListener(this);

				((Button) findViewById(R.id.napList_basic_top_view_List_button4)).setOnClickListener(this);
				((Button) findViewById(R.id.napList_basic_top_view_List_button4)).setOnTouchListener(this);
				((Button) findViewById(R.id.napList_basic_top_view_List_button4))
						.setOnFocusChangeListener(this);
			}
		}

		tvTitle.setText(title);

		// Each known view type gets its side image; for any other type the image is hidden.
		if (AppVariables.songViewType == AppConstants.type_billlboard) {
			ivSideTitle.setBackgroundResource(R.drawable.billboard_side);

		} else if (AppVariables.songViewType == AppConstants.type_myTopSongs) {
			ivSideTitle.setBackgroundResource(R.drawable.my_top_songs_side);
		} else if (AppVariables.songViewType == AppConstants.type_myRecentlyPlayed) {
			ivSideTitle.setBackgroundResource(R.drawable.my_play_history_side);
		} else if (AppVariables.songViewType == AppConstants.type_myPlaylists) {
			ivSideTitle.setBackgroundResource(R.drawable.my_playlists_side);
		} else {
			ivSideTitle.setVisibility(View.GONE);
		}

		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		
		redirectActivity(this);

		// Fills the list from whatever songView_list already holds; only a season request below
		// changes it later.
		loadTracksToListView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending season request is closed so its result cannot reach a destroyed activity, and
		// the flag is cleared for the same reason.
		if (isInConnectingState)
			networkController.closeNetwork();
		isInConnectingState = false;
		if (progressDialog != null)
			progressDialog.dismiss();

		// The playback progress dialog is a static field of MusicPlayerService, so it is dismissed
		// here or it would stay tied to this finished activity.
		if (MusicPlayerService.progressDialog != null)
			MusicPlayerService.progressDialog.dismiss();
	}

	public void onStop() {
		// Drops queued refreshes before the receiver goes away, so nothing reloads the list after
		// the activity stops.
		mHandler.removeMessages(REFRESH);
		unregisterReceiver(mStatusListener);
		super.onStop();
	}

	public void onStart() {
		super.onStart();
		IntentFilter f = new IntentFilter();
		f.addAction("com.torraria.bishop.service.metachanged");
		// Listens only for the track-change action that the receiver checks for.
		registerReceiver(mStatusListener, new IntentFilter(f));
	}

	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Does nothing when songView_list is empty. Otherwise it works on the UI thread, since callers
	 * include the handler and the network callback.
	 */
	private void loadTracksToListView() {

		if (AppVariables.songView_list.size() >= 1) {
			this.runOnUiThread(new Runnable() {
				public void run() {

					// On the first call it builds the adapter over the shared list and wires the
					// row listeners once. Later calls reattach the same adapter and notify it,
					// which shows the contents netResultReceived wrote into that same list object.
					if (napListAdapter == null) {
						napListAdapter = new NapListAdapter(context, AppVariables.songView_list,
								AppConstants.listType_track, true);
						list.setAdapter(napListAdapter);
						
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
								// the first row plays the whole list
								if (position == 0) {
									Log.d("", "************size :" + AppVariables.songView_list.size());
									if (AppVariables.songView_list.size() >= 1){
										isPlayAll = true;
										launchCustomMenu();
									}
								} else {									
									isPlayAll = false;
									// The row id is used directly as the index into songView_list
									// for playing, saving and album lookup.
									longClickedTrackId = (int) id;
									longClickedAlbumId = AppVariables.songView_list.get((int) id).albumId;
									longClickedAlbumUrl = AppVariables.songView_list.get((int) id).albumDetailUrl;
									launchCustomMenu();
								}
							}
						});

						list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView parentView, View childView, int position,
									long id) {
								// Any selection change resets the global gTimer counter to 0.
								AppVariables.gTimer = 0;
							}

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

	/**
	 * Opens CustomMenuActivity and acts on its bt_index result: 0 plays now, 1 adds to the queue
	 * without starting, 2 saves to a playlist. A missing extra reads as 3, which falls to default
	 * and does nothing.
	 */
	private void launchCustomMenu() {
		Class<CustomMenuActivity> subActivityClass = CustomMenuActivity.class;
		ResultCallbackIF callback = new ResultCallbackIF() {
			@Override
			public void resultOk(Intent resultData) {
				Log.i("", "***********subactivity completed successfully, result="
						+ resultData.getIntExtra("bt_index", 3));
				switch (resultData.getIntExtra("bt_index", 3)) {
				case 0:
					if (isPlayAll) {
						playAllSongs(true);
					} else {
						playSelectedSong(longClickedTrackId, true);
					}

					break;
				case 1:
					if (isPlayAll) {
						playAllSongs(false);
					} else {
							playSelectedSong(longClickedTrackId, false);
					}

					break;
				case 2:
					goToSaveToPlaylist();
					break;
				default:
					break;
				}
			}

			@Override
			public void resultCancel(Intent resultData) {

			}
		};
		launchSubActivity(subActivityClass, callback);
	}

	/**
	 * Dismisses any earlier playback dialog before storing the new one in the same static field,
	 * so the field holds only the one that is showing.
	 */
	private void showDialogBox() {
		if (MusicPlayerService.progressDialog != null) {
			MusicPlayerService.progressDialog.dismiss();
		}
		MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this,
				this.getText(R.string.progress_dialog_loading_text), this);
	}

	/**
	 * Appends one track and starts it when asked to, or always when the queue was empty, since
	 * there is then nothing else to play.
	 */
	private void playSelectedSong(int songIndex, boolean willPlay) {
		if (MusicPlayerService.playerQueue.size() < 1) {
			willPlay = true;
		}

		NapTrack item = AppVariables.songView_list.get(songIndex);
		// Marks the track with event type "5001" before it is queued.
		item.trackEventType = "5001";
		MusicPlayerService.addTrackIntoQueue(item);
		saveQueueIntoDb();
		// The shuffle queue gets the index of the last queue entry, the position this code takes
		// the added track to occupy; e.g. a queue of 3 becomes 4 and index 3 is added.
		MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size() - 1);

		if (willPlay) {
			// The current index points at that same last entry, so preparePlayback starts the
			// track just added.
			MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size() - 1;

			if (acService == null) {
				Log.d(getClass().getName(), "=============acService null");
				this.runOnUiThread(new Runnable() {
					public void run() {
						errorDialog = NapUtils.showAlertDialogWithButton(context,
								"Unable to play at this moment. Try again", "OK", dialogListener);
					}
				});
			} else {
				showDialogBox();
				// The 100 ms delay lets the progress dialog appear before preparePlayback runs on
				// the handler's thread.
				mHandler.postDelayed(preparePlayback, 100);
			}
		}
	}
	
	/**
	 * Queues tracks 1 to size-1, skipping the Play All row. Playback starts when willPlay is true
	 * or the queue was empty; otherwise the tracks are only added.
	 */
	private void playAllSongs(boolean willPlay) {
		
		if (AppVariables.songView_list.size() >= 1) {
			boolean playNewTrack = true;
			if (MusicPlayerService.playerQueue.size() < 1) {
				playNewTrack = true;
			} else {
				if (!willPlay) {
					playNewTrack = false;
				}
			}
			if (playNewTrack) {
				// The current index is the queue size before the loop, which is the first track
				// about to be added; e.g. a queue of 2 and a list of 6 rows set index 2, then add
				// five tracks.
				MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
				for (int i = 1; i < AppVariables.songView_list.size(); i++) {
					MusicPlayerService.addTrackIntoQueue(AppVariables.songView_list.get(i));
					// Each added track's queue index also goes into the shuffle queue, kept in
					// step with playerQueue one entry at a time.
					MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size() - 1);
				}
				saveQueueIntoDb();
				
				if (acService == null) {
					Log.d(getClass().getName(), "=============acService null");
					this.runOnUiThread(new Runnable() {
						public void run() {
							errorDialog = NapUtils.showAlertDialogWithButton(context,
									"Unable to play at this moment. Try again", "OK", dialogListener);
						}
					});
				} else {
					showDialogBox();
					mHandler.postDelayed(preparePlayback, 100);
				}
				
			} else {
				for (int i = 1; i < AppVariables.songView_list.size(); i++) {
					MusicPlayerService.addTrackIntoQueue(AppVariables.songView_list.get(i));
					MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size() - 1);
				}
				saveQueueIntoDb();
			}
		}
	}

	/**
	 * The instance is created with the id and URL and used here only to get the class that the
	 * intent starts with CLEAR_TOP.
	 */
	private void goToSelectedAlbumDetail(String albumId, String albumDetailUrl){
		Intent fresh = new Intent();
		fresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AlbumDetailActivity ada = new AlbumDetailActivity(albumId, albumDetailUrl);
		fresh.setClass(context, ada.getClass());
		startActivity(fresh);
	}
	
	/**
	 * Sends the chart request for one season. Setting isInConnectingState is what lets
	 * netResultReceived handle the reply and onDestroy close the connection.
	 */
	private void requestBySeason(String season_code) {
		if (chartCode != null && yearCode != null) {

			// show a progress bar until the data arrives from the server.
			progressDialog = NapUtils.showProgressDialogWithButton(this,
					this.getText(R.string.progress_dialog_loading_text), this.getText(R.string.cancel_text), this);

			networkController = NetworkController.getInstance();
			networkController.chartsByBillboardTransaction_(true, chartCode, yearCode, season_code,
					(NetResultHandler) this);
			isInConnectingState = true;
		}
	}

	/**
	 * Resets all four buttons to white, then blackens the one matching season; an unknown code
	 * leaves all white.
	 */
	private void setButtonState() {
		((Button) findViewById(R.id.napList_basic_top_view_List_button1)).setTextColor(Color.WHITE);
		((Button) findViewById(R.id.napList_basic_top_view_List_button2)).setTextColor(Color.WHITE);
		((Button) findViewById(R.id.napList_basic_top_view_List_button3)).setTextColor(Color.WHITE);
		((Button) findViewById(R.id.napList_basic_top_view_List_button4)).setTextColor(Color.WHITE);

		if (season.equalsIgnoreCase("WI"))
			((Button) findViewById(R.id.napList_basic_top_view_List_button1)).setTextColor(Color.BLACK);
		else if (season.equalsIgnoreCase("SP"))
			((Button) findViewById(R.id.napList_basic_top_view_List_button2)).setTextColor(Color.BLACK);
		else if (season.equalsIgnoreCase("SU"))
			((Button) findViewById(R.id.napList_basic_top_view_List_button3)).setTextColor(Color.BLACK);
		else if (season.equalsIgnoreCase("FA"))
			((Button) findViewById(R.id.napList_basic_top_view_List_button4)).setTextColor(Color.BLACK);
	}

	@Override
	public void onClick(View v) {
		// The season is stored before the request so setButtonState and the focus styling show the
		// new choice at once, even before data arrives.
		if (withLeftControls) {
			if (v.getId() == R.id.napList_basic_top_view_List_button1) {

				season = "WI";
				requestBySeason("WI");
			} else if (v.getId() == R.id.napList_basic_top_view_List_button2) {
				season = "SP";
				requestBySeason("SP");
			} else if (v.getId() == R.id.napList_basic_top_view_List_button3) {
				season = "SU";
				requestBySeason("SU");
			} else if (v.getId() == R.id.napList_basic_top_view_List_button4) {
				season = "FA";
				requestBySeason("FA");
			}

			// Runs after any click while the season layout is shown, including clicks on views
			// other than the four buttons.
			setButtonState();
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Hands this activity's error dialog to the superclass field, so the inherited handler
		// acts on the dialog this class showed.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}

	/**
	 * Rebuilds AppVariables.playlistToSave from scratch and opens SavePlaylistActivity, which
	 * takes its tracks from that global.
	 */
	private void goToSaveToPlaylist() {
		if (AppVariables.songView_list.size() >= 1) {
			/* Directly go to save to playlist activity */
			
			if (AppVariables.playlistToSave != null) {
				if (AppVariables.playlistToSave.size() > 0) {
					AppVariables.playlistToSave.clear();
				}
				AppVariables.playlistToSave = null;
			}
			
			AppVariables.playlistToSave = new ArrayList<NapTrack>();

			if (isPlayAll) {
				// Play-all starts at 1 to leave out the duplicated Play All row; a single pick
				// adds only the track at longClickedTrackId.
				for (int i = 1; i < AppVariables.songView_list.size(); i++) {
					AppVariables.playlistToSave.add(AppVariables.songView_list.get(i));
				}
			} else {
				AppVariables.playlistToSave.add(AppVariables.songView_list.get((int) longClickedTrackId));
			}

			Intent fresh = new Intent();
			fresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			fresh.setClass(this, SavePlaylistActivity.class);
			startActivity(fresh);
		}
	}

	/**
	 * Analyze the response of a network check and perform appropriate action.
	 * Usually update the appropriate screen if no errors are received. In case
	 * of error, show the message in a dialog box.
	 * 
	 * @param netres
	 *            NetworkResponse object of a network call.
	 */
	@Override
	public void netResultReceived(NetworkResponse netres) {
		// A successful reply that carries an artist name is handled as a favourite result and only
		// shows a toast; the progress dialog and the pending-request state are left as they are.
		if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null) {
			showFavoriteToast();

		} else {

			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Replies are acted on only while a season request is pending, and the flag is cleared
			// first so one reply is handled once.
			if (isInConnectingState) {
				isInConnectingState = false;
				if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {

					// Checks that the response is a usable list: a null or a response of another
					// type throws here, and the activity then finishes rather than showing stale
					// data.
					try {
						((ArrayList<NapTrack>) netres.response).size();
					} catch (Exception e) {
						finish();
						return;
					}

					Log.d("", "==============" + ((ArrayList<NapTrack>) netres.response).size());
					// The shared list is refilled in place, not replaced, because the adapter was
					// built over this same object.
					AppVariables.songView_list.clear();					
					AppVariables.songView_list.addAll((Collection<? extends NapTrack>) netres.response);
					if (!AppVariables.songView_list.isEmpty()) {
						// Puts the first track in again at index 0 to act as the Play All row;
						// e.g. 10 tracks from the server give 11 rows, with rows 0 and 1 the same
						// track.
						AppVariables.songView_list.add(0, AppVariables.songView_list.get(0)); // the 'Play All' row, as the adapter adds it
					}

					loadTracksToListView();

				} else if (netres.errorCodeName != null) {
					// A 401 status ends the session through sessionError; any other named error is
					// shown in a dialog, and a reply with no error name shows nothing.
					if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {						
						sessionError();
					} else {
						final String errorMessage = netres.errorCodeName;
						this.runOnUiThread(new Runnable() {
							public void run() {
								errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(
										R.string.ok_button_text), dialogListener);
							}
						});

					}
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
		// Item ids map in onContextItemSelected: 4 play now, 9 add to queue, 6 save, 7 view album
		// (single track only), 8 cancel.
		menu.setHeaderTitle(isPlayAll ? "Play All Songs" : "Play Song");
		menu.add(0, 4, 0, "  Play Now").setIcon(R.drawable.menu_play_now);
		menu.add(0, 9, 0, "  Add to Queue").setIcon(R.drawable.menu_play_now);
		menu.add(0, 6, 0, "  Save to Playlist").setIcon(R.drawable.menu_play_now);
		if (isPlayAll == false)
			menu.add(0, 7, 0, "  View Album").setIcon(R.drawable.menu_play_now);
		menu.add(0, 8, 0, "  Cancel").setIcon(R.drawable.menu_cancel);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 4:
			if (isPlayAll) {
				playAllSongs(true);
			} else {
				// Guards against a menu opened before any track row was clicked, when no index is
				// set.
				if (longClickedTrackId == -1) {
					return true;
				}
				playSelectedSong(longClickedTrackId, true);
			}

			return true;
		case 6:
			goToSaveToPlaylist();
			return true;
		case 7:
			// Both album fields must be set before the album screen is opened; otherwise the
			// choice is consumed silently.
			if (longClickedAlbumId == null)
				return true;
			
			if (longClickedAlbumUrl == null)
				return true;

			goToSelectedAlbumDetail(longClickedAlbumId, longClickedAlbumUrl);
			return true;
		// Cancel is consumed here; only ids not listed fall through to the superclass.
		case 8:
			return true;
		case 9:
			if (isPlayAll) {
				playAllSongs(false);
			} else {
				if (longClickedTrackId == -1) {
					return true;
				}
				playSelectedSong(longClickedTrackId, false);
			}

			return true;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * A focused season button gets the "over" background and black text if it is the selected
	 * season, otherwise white. On losing focus it gets the "off" background, with cyan text for
	 * the selected season and white for the rest.
	 */
	private void setImageFocusChanged(int id, boolean hasFocus) {
		if (withLeftControls) {
			if (id == R.id.napList_basic_top_view_List_button1) {
				if (hasFocus) {
					if (season.equalsIgnoreCase("WI"))
						((Button) findViewById(R.id.napList_basic_top_view_List_button1))
								.setTextColor(Color.BLACK);
					else
						((Button) findViewById(R.id.napList_basic_top_view_List_button1))
								.setTextColor(Color.WHITE);

					((Button) findViewById(R.id.napList_basic_top_view_List_button1))
							.setBackgroundResource(R.drawable.btn_over);
				} else {
					if (season.equalsIgnoreCase("WI"))
						((Button) findViewById(R.id.napList_basic_top_view_List_button1))
								.setTextColor(Color.CYAN);
					else
						((Button) findViewById(R.id.napList_basic_top_view_List_button1))
								.setTextColor(Color.WHITE);

					((Button) findViewById(R.id.napList_basic_top_view_List_button1))
							.setBackgroundResource(R.drawable.btn_off);
				}
			} else if (id == R.id.napList_basic_top_view_List_button2) {
				if (hasFocus) {
					if (season.equalsIgnoreCase("SP"))
						((Button) findViewById(R.id.napList_basic_top_view_List_button2))
								.setTextColor(Color.BLACK);
					else
						((Button) findViewById(R.id.napList_basic_top_view_List_button2))
								.setTextColor(Color.WHITE);

					((Button) findViewById(R.id.napList_basic_top_view_List_button2))
							.setBackgroundResource(R.drawable.btn_over);
				} else {
					if (season.equalsIgnoreCase("SP"))
						((Button) findViewById(R.id.napList_basic_top_view_List_button2))
								.setTextColor(Color.CYAN);
					else
						((Button) findViewById(R.id.napList_basic_top_view_List_button2))
								.setTextColor(Color.WHITE);

					((Button) findViewById(R.id.napList_basic_top_view_List_button2))
							.setBackgroundResource(R.drawable.btn_off);
				}
			} else if (id == R.id.napList_basic_top_view_List_button3) {
				if (hasFocus) {
					if (season.equalsIgnoreCase("SU"))
						((Button) findViewById(R.id.napList_basic_top_view_List_button3))
								.setTextColor(Color.BLACK);
					else
						((Button) findViewById(R.id.napList_basic_top_view_List_button3))
								.setTextColor(Color.WHITE);

					((Button) findViewById(R.id.napList_basic_top_view_List_button3))
							.setBackgroundResource(R.drawable.btn_over);
				} else {
					if (season.equalsIgnoreCase("SU"))
						((Button) findViewById(R.id.napList_basic_top_view_List_button3))
								.setTextColor(Color.CYAN);
					else
						((Button) findViewById(R.id.napList_basic_top_view_List_button3))
								.setTextColor(Color.WHITE);

					((Button) findViewById(R.id.napList_basic_top_view_List_button3))
							.setBackgroundResource(R.drawable.btn_off);
				}
			} else if (id == R.id.napList_basic_top_view_List_button4) {
				if (hasFocus) {
					if (season.equalsIgnoreCase("FA"))
						((Button) findViewById(R.id.napList_basic_top_view_List_button4))
								.setTextColor(Color.BLACK);
					else
						((Button) findViewById(R.id.napList_basic_top_view_List_button4))
								.setTextColor(Color.WHITE);

					((Button) findViewById(R.id.napList_basic_top_view_List_button4))
							.setBackgroundResource(R.drawable.btn_over);
				} else {
					if (season.equalsIgnoreCase("FA"))
						((Button) findViewById(R.id.napList_basic_top_view_List_button4))
								.setTextColor(Color.CYAN);
					else
						((Button) findViewById(R.id.napList_basic_top_view_List_button4))
								.setTextColor(Color.WHITE);

					((Button) findViewById(R.id.napList_basic_top_view_List_button4))
							.setBackgroundResource(R.drawable.btn_off);
				}
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		setImageFocusChanged(v.getId(), hasFocus);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch-down moves focus to the button so the focus styling applies on touch screens
		// too; returning false lets the click still be delivered.
		if (event.getAction() == MotionEvent.ACTION_DOWN && (!v.hasFocus()))
			v.requestFocus();

		return false;
	}

	// starts playback of the current queue entry and opens the player screen
	private Runnable preparePlayback = new Runnable() {
		// Needs a non-null acService, which both callers check before posting. For a logged-in
		// user it plays the entry at currentSongIndex and opens MusicPlayerActivity; an anonymous
		// user gets loginRequired instead.
		public void run() {
			try {
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")) {
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue
							.get( MusicPlayerService.currentSongIndex).trackId, true);

					Intent fresh = new Intent();
					fresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					fresh.setClass(context, MusicPlayerActivity.class);
					startActivity(fresh);

				} else {
					loginRequired();
				}
			} catch (RemoteException e) {
				// A failed call into the service is only logged; the progress dialog shown before
				// posting stays open.
				Log.e(getClass().getName(), e.toString());
			}
		}
	};
}
