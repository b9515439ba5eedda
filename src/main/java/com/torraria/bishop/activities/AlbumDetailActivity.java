package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapControlsAdapter;
import com.torraria.bishop.controllers.DBTaskManager;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.CacheUtils;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;
import com.torraria.bishop.util.animation.BasicAnimation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class AlbumDetailActivity extends BishopActivity implements NetResultHandler, View.OnClickListener, android.content.DialogInterface.OnClickListener, Animation.AnimationListener {

    /**
     * Tracks shown in the list; null until a load path assigns it. Row ids from the adapter are
     * used directly as indexes into this list, and index 0 is skipped by row clicks, play-all and
     * playlist saving, while the album title, artwork and artist lookup read their data from it.
     */
    private ArrayList<NapTrack> napList = null;
    /**
     * Kept as a field so the anonymous Runnables and listeners below can reach the activity as a
     * Context.
     */
    final Context context = this;
    CustomListView listView;
    ImageButton playButton;
    /**
     * Filled only by the no-argument constructor from AppVariables.album_id, and it is the id sent
     * with the network request.
     */
    String albumId;
    String albumDetailUrl;
    private NapControlsAdapter napControlsAdapter;
    // For alert view
    private int errorCode;
    private AlertDialog errorDialog;
    /**
     * True when the screen lists tracks saved on the device; it selects the offline adapter and
     * adds the Delete menu item.
     */
    private boolean isOffline = false;

    // Save offline
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {

        // Each download update cancels the pending check and schedules a new one 5 seconds later,
        // so a burst of updates leads to a single validateSaveButton call 5 seconds after the last
        // one.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.torraria.bishop.service.downloadupdated")) {
                mHandler.removeCallbacks(checkSaveState);
                mHandler.postDelayed(checkSaveState, 5000);
            }
        }
    };
    private boolean didValidateSaveButton = false;
    private boolean failedToSaveDB = false;
    private Runnable checkSaveState = new Runnable() {
        public void run() {
            validateSaveButton();
        }
    };
    /**
     * Asks the bound service to start caching; enqueueForCaching posts this 2 seconds after
     * queueing, and any failure is dropped.
     */
    private Runnable downloadTrigger = new Runnable() {
        public void run() {
            if (acService != null) {
                try {
                    acService.notifyToCache();
                } catch (Exception ex) {
                    // Do nothing
                }
            }
        }
    };
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the activity.
     */
    private final Handler mHandler = new Handler();
    /**
     * Runs 100 ms after showDialogBox. Anonymous users get the login prompt; otherwise the track
     * at MusicPlayerService.currentSongIndex is given to the service by id and the player screen
     * is opened. With a null acService nothing happens.
     */
    private Runnable preparePlayback = new Runnable() {
        public void run() {
            try {
                if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")) {
                    if (acService != null) {
                        acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(
                                MusicPlayerService.currentSongIndex).trackId, true);

                        Intent nextIntent = new Intent();
                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        nextIntent.setClass(context, MusicPlayerActivity.class);
                        startActivity(nextIntent);
                    }
                } else {
                    loginRequired();
                }
            } catch (RemoteException ex) {
                Log.e(this.getClass().getName(), ex.toString());
            }
        }
    };
    private View pre_selected_view = null;
    private int prev_item_position;
    private final Handler handler = new Handler();
    /**
     * Lets the anonymous Runnables pass this activity as the dialog button listener.
     */
    final DialogInterface.OnClickListener dialogListener = this;
    Animation animeFadeIn, animeFadeOut;
    /**
     * True when the pending context-menu action covers the whole album rather than the
     * long-clicked row.
     */
    private boolean isPlayAll = false;
    /**
     * Index into napList of the last long-clicked row; -1 means no row has been chosen, and the
     * menu handlers check for it.
     */
    private int longClickedTrackId = -1;
    private String longClickedAlbumId;
    private String longClickedAlbumUrl;

    /**
     * Reads the album id that the other constructors or callers left in AppVariables.album_id.
     */
    public AlbumDetailActivity() {
	albumId = AppVariables.album_id;
    }

    /**
     * Only stores the id in the shared static field; albumId stays null on this instance, and a
     * later instance made with the no-argument constructor reads it back.
     */
    public AlbumDetailActivity(String id) {
	AppVariables.album_id = id;
    }

    /**
     * Records the album id, detail URL and metadata in static fields so the screen built later by
     * the system can read them; enqueueForCaching later copies the genre and release date onto
     * each track.
     */
    public AlbumDetailActivity(String id, String albumDetailUrl, String artist_name, String genre,
	    String released) {
	AppVariables.album_id = id;
	AppVariables.album_detail_url = albumDetailUrl;
	AppVariables.album_artist_name = artist_name;
	AppVariables.album_genre = genre;
	AppVariables.album_released = released;
    }

    /**
     * Builds the layout, wires the view-artist link and navigation bar, then loads tracks from the
     * database when the intent carries fromSaved=true and from the network otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.album_detail_screen);
	((TextView) findViewById(R.id.title_bar_title)).setText(R.string.album);
	listView = (CustomListView) findViewById(R.id.list_album_deatil);

	findViewById(R.id.album_detail_view_artist).setOnClickListener(this);

	bishop.setNavBarHandler(this);
	bishop.getnavBarListener().setOnIconID(-1);
	redirectActivity(this);

	// To show saved tracks
	Intent receivedIntent = getIntent();
	if (receivedIntent != null) {
	    boolean limitToSavedSongs = receivedIntent.getBooleanExtra("fromSaved", false);
	    if (limitToSavedSongs == false) {
		requestAlbumTracks();
	    } else {
		isOffline = true;
		getSavedTracksInAlbum();
	    }
	}
	listView.setOnCreateContextMenuListener(this);
    }

    // ##################################### Activity life cycle #########################################
    @Override
    public void onDestroy() {
	// Closes a request that is still in flight and dismisses both progress dialogs, including the
	// one kept in the static MusicPlayerService field, so no dialog outlives this window.
	super.onDestroy();

	if (isInConnectingState)
	    networkController.closeNetwork();
	isInConnectingState = false;
	if (progressDialog != null) {
	    progressDialog.dismiss();
	}
	if (MusicPlayerService.progressDialog != null) {
	    MusicPlayerService.progressDialog.dismiss();
	}
    }

    @Override
    public void onStop() {
	super.onStop();

	// Must pair with the registration in onStart; unregistering a receiver that is not registered
	// throws IllegalArgumentException.
	unregisterReceiver(mStatusListener);

	// Remove bitmap
	ImageView bmpImageView = (ImageView) findViewById(R.id.album_detail_full_album);
	if (bmpImageView != null) {
	    bmpImageView.setImageBitmap(null);
	}
	bmpImageView = null;
	System.gc();
    }

    @Override
    public void onResume() {
	bishop.setNavBarHandler(this);
	bishop.getnavBarListener().setOnIconID(-1);
	// Hides the full-artwork overlay so the screen returns to the track list.
	if (findViewById(R.id.album_detail_full_relative_layout) != null) {
	    findViewById(R.id.album_detail_full_relative_layout).setVisibility(View.GONE);
	}
	// A new request is made only when a list exists but is empty; a null napList throws inside the
	// try, and that exception is ignored.
	try {
	    if (napList.size() < 1) {
		requestAlbumTracks();
	    }
	} catch (Exception ex) {
	    // Do nothing
	}

	super.onResume();
    }

    @Override
    public void onStart() {
	super.onStart();

	// Save offline
	IntentFilter f = new IntentFilter();
	f.addAction("com.torraria.bishop.service.downloadupdated");
	registerReceiver(mStatusListener, new IntentFilter(f));
    }

    public void goToArtistDetail() {
	// Needs at least one track, because the artist is taken from napList.get(0). The
	// ArtistDetailActivity instance is used only for its class; the Intent starts a separate
	// instance.
	if (napList != null) {
	    if (napList.size() >= 1) {
		Intent nextIntent = new Intent();
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ArtistDetailActivity ada = new ArtistDetailActivity(napList.get(0));
		nextIntent.setClass(this.context, ada.getClass());
		startActivity(nextIntent);
	    }
	}
    }

    // ##################################### Requesting APIs ############################################
    public void requestAlbumTracks() {
	// Shows a cancellable progress dialog and starts the album-track request; isInConnectingState
	// marks it in flight so netResultReceived handles the reply and onDestroy can close it.
	progressDialog = NapUtils.showProgressDialogWithButton(this,
		getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
	networkController = NetworkController.getInstance();
	networkController.trackByAlbumTransaction_(albumId, this);
	isInConnectingState = true;
    }

    private void getSavedTracksInAlbum() {
	// Offline path: reads the saved tracks for AppVariables.album_id from the database. Any
	// failure closes the screen instead of showing an empty list.
	DatabaseController dbc = DatabaseController.getInstance(context);
	try {
	    napList = new ArrayList<NapTrack>();
	    napList.addAll(dbc.getSavedTracksInAlbum(AppVariables.album_id));
	    loadControlsToListView();
	} catch (Exception ex) {
	    ex.printStackTrace();
	    finish();
	}
    }

    // ################################## Network response ###################################
    @Override
    public void netResultReceived(NetworkResponse netres) {
	// Dismisses the loading dialog first, since every branch below ends the wait.
	try {
	    if (progressDialog != null && progressDialog.isShowing()) {
		progressDialog.dismiss();
	    }
	} catch (Exception ex) {
	    // Ignore
	}
	if (checkNetworkError(netres)) {
	    return;
	}
	// A successful reply that followed a login after session timeout reloads the screen instead of
	// reading tracks.
	if (netres.responseStatus == NetworkController.NET_RES_SUCCESS
		&& netres.loginAfterSessionTimeout == 1) {
	    reload();
	} else if (isInConnectingState) {
	    isInConnectingState = false;
	    if (netres.responseStatus == NetworkController.NET_RES_FAILURE) {
		if (netres.errorCodeName != null) {
		    // An unauthorized status goes to the session error handling; any other named error is
		    // shown in a dialog on the UI thread.
		    if (netres.errorCodeName.trim().equalsIgnoreCase(
			    "401 UNAUTHORIZED".trim())) {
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
	    } else {
		napList = new ArrayList<NapTrack>();
		try {
		    // An empty response leaves napList as an empty list, so onResume will request again; a
		    // response that is not an ArrayList throws and closes the screen.
		    if (((ArrayList) netres.response).size() <= 0) {
			return;
		    }
		} catch (Exception ex) {
		    finish();
		    return;
		}
		if (napList != null)
		    napList.clear();
		else
		    napList = new ArrayList<NapTrack>();
		napList.addAll((Collection) netres.response);

		// Remove the last track
		if (napList.size() > 1) {
		    napList.remove(napList.size() - 1);
		}
		loadControlsToListView();
	    }
	}
    }

    /**
     * Decides the save button state from the counts CacheUtils reports for napList. With 8 tracks
     * and 8 to save, canSaveAll is true and the text is save_offline; with 0 to save on a
     * non-empty list, the button is hidden; an empty list gives 0 == 0, so canSaveAll is true.
     */
    public void validateSaveButton() {
	// Calls come from the handler runnable and directly from enqueueForCaching; the lock keeps two
	// of them from setting the button at once.
	synchronized (this) {
	    if (napList == null || AppVariables.album_id == null) {
		return;
	    }
	    int noTracksSaved = CacheUtils.getNumberOfTracksSaved(napList);
	    int noTracksToSave = CacheUtils.getNumberOfTracksToSave(napList);
	    boolean canSaveAll = (noTracksToSave == napList.size()) ? true : false;
	    boolean allSaved = (noTracksSaved >= noTracksToSave) ? true : false;

	    if (findViewById(R.id.album_detail_cache_button) != null) {
		((Button) findViewById(R.id.album_detail_cache_button)).setVisibility(View.VISIBLE);
	    }

	    // The button starts greyed and unclickable; only the branches below make it clickable
	    // again.
	    if (AppVariables.album_id != null) {
		if (findViewById(R.id.album_detail_cache_button) != null) {
		    ((Button) findViewById(R.id.album_detail_cache_button)).setClickable(false);
		    ((Button) findViewById(R.id.album_detail_cache_button)).setTextColor(Color.GRAY);
		    ((Button) findViewById(R.id.album_detail_cache_button)).setText(R.string.save_offline);
		}
		try {
		    // Album already in the saved queue: Saved when the saved count reaches the to-save
		    // count, Saving while its tracks are ready for downloading, otherwise the same
		    // clickable choices as an unsaved album.
		    if (CacheUtils.trackExistsInSavedQueue(
			    Integer.parseInt(AppVariables.album_id.trim()), AppConstants.listType_album)) {
			if (allSaved) {
			    if (findViewById(R.id.album_detail_cache_button) != null) {
				((Button) findViewById(R.id.album_detail_cache_button))
					.setText(R.string.saved);
			    }
			} else {

			    if (CacheUtils.TracksReadyForDownloading(
				    Integer.parseInt(AppVariables.album_id.trim()),
				    AppConstants.listType_album)) {
				int no = noTracksSaved - 1;

				if (findViewById(R.id.album_detail_cache_button) != null) {
				    ((Button) findViewById(R.id.album_detail_cache_button))
					    .setText(R.string.saving);
				}

			    } else {
				if (findViewById(R.id.album_detail_cache_button) != null) {
				    ((Button) findViewById(R.id.album_detail_cache_button)).setClickable(true);
				    ((Button) findViewById(R.id.album_detail_cache_button))
					    .setTextColor(Color.CYAN);
				    // save_offline when every track can be saved, save_available when only some
				    // can, and hidden when none can.
				    if (canSaveAll) {
					((Button) findViewById(R.id.album_detail_cache_button))
						.setText(R.string.save_offline);
				    } else {
					if (noTracksToSave == 0) {
					    ((Button) findViewById(R.id.album_detail_cache_button))
						    .setVisibility(View.INVISIBLE);
					} else {
					    ((Button) findViewById(R.id.album_detail_cache_button))
						    .setText(R.string.save_available);
					}
				    }
				}
			    }
			}
		    } else {
			if (findViewById(R.id.album_detail_cache_button) != null) {
			    ((Button) findViewById(R.id.album_detail_cache_button)).setClickable(true);
			    ((Button) findViewById(R.id.album_detail_cache_button))
				    .setTextColor(Color.CYAN);
			    if (canSaveAll) {
				((Button) findViewById(R.id.album_detail_cache_button))
					.setText(R.string.save_offline);
			    } else {
				if (noTracksToSave == 0) {
				    ((Button) findViewById(R.id.album_detail_cache_button))
					    .setVisibility(View.INVISIBLE);
				} else {
				    ((Button) findViewById(R.id.album_detail_cache_button))
					    .setText(R.string.save_available);
				}
			    }
			}
		    }

		} catch (Exception ex) {
		    // Ignore
		}

		// Set even when the checks above failed.
		didValidateSaveButton = true;
	    }
	}
    }

    /**
     * Shows the dialog on the UI thread, so it may be called from any thread.
     */
    public void showMessage(final String msg) {
	runOnUiThread(new Runnable() {
	    public void run() {
		errorDialog = NapUtils.showAlertDialogWithButton(context, msg,
			getText(R.string.ok_button_text), dialogListener);
	    }
	});
    }

    // SAVE OFFLINE FEATURE
    public void enqueueForCaching() {
	// Ensures the cache directory exists first; if it cannot be created or checking throws, an
	// error dialog is shown and the return inside finally stops all queuing.
	boolean invalidAccess = false;
	try {

	    if (!new File(AppVariables.cachedSongSDCardDir).exists()) {
		if (new File(AppVariables.cachedSongSDCardDir).mkdirs()) {
		    invalidAccess = false;
		} else {
		    invalidAccess = true;
		}
	    }
	} catch (Exception ex) {
	    invalidAccess = true;
	    ex.printStackTrace();
	} finally {
	    if (invalidAccess) {
		Log.e("", "SD Card is not available.");
		runOnUiThread(new Runnable() {
		    public void run() {
			errorDialog = NapUtils.showAlertDialogWithButton(context,
				getText(R.string.unable_to_access_sd),
				getText(R.string.ok_button_text), dialogListener);
		    }
		});
		return;
	    }
	}

	// Every track, index 0 included, is stamped with the album id, release date and genre. Tracks
	// not in the cache are added to the download queue, and tracks not yet in savedAlbums under
	// the same trackId and savedByAlbumId are added there and to tempSavedList; with 3 tracks of
	// which one is already saved for this album, tempSavedList holds 2.
	ArrayList<NapTrack> tempSavedList = new ArrayList<NapTrack>();
	int cnt = napList.size();
	for (int i = 0; i < cnt; i++) {
	    napList.get(i).savedByAlbumId = Integer.parseInt(AppVariables.album_id.trim());
	    napList.get(i).albumReleasedDate = AppVariables.album_released;
	    napList.get(i).genre = AppVariables.album_genre;

	    if (CacheUtils.trackExistsInCache(napList.get(i).trackId) == false) {
		MusicPlayerService.downloadQueue.add(napList.get(i));
	    }

	    // check from savedAlbums
	    boolean found = false;
	    // A match needs both the track id, compared ignoring case, and the same album id, so a
	    // track already saved through another album is added again.
	    for (int j = 0; j < MusicPlayerService.savedAlbums.size(); j++) {
		if (MusicPlayerService.savedAlbums.get(j).trackId.equalsIgnoreCase(napList.get(i).trackId)) {
		    if (MusicPlayerService.savedAlbums.get(j).savedByAlbumId == napList.get(i).savedByAlbumId) {
			found = true;
			break;
		    }
		}
	    }

	    if (!found) {
		tempSavedList.add(napList.get(i));
		MusicPlayerService.savedAlbums.add(napList.get(i));
	    }
	}

	final ArrayList<NapTrack> tempSavedList_ = tempSavedList;
	// DBTaskManager task 2 always runs; task 1 runs only when new entries were added, and it gets
	// just those entries.
	runOnUiThread(new Runnable() {
	    public void run() {
		// Save to database
		try {
		    new DBTaskManager(context, 2).execute("");
		    // save to db
		    if (tempSavedList_.size() > 0) {
			new DBTaskManager(context, 1, tempSavedList_)
				.execute("");
		    }
		} catch (Exception ex) {
		    failedToSaveDB = true;
		    Log.e("", "2 DB error: Failed to save album");
		    ex.printStackTrace();
		}
	    }
	});

	// Removing first collapses repeated taps into one caching request 2 seconds after the last.
	mHandler.removeCallbacks(downloadTrigger);
	mHandler.postDelayed(downloadTrigger, 2000);

	// Runs right away so the button reflects the new queue without waiting for a broadcast.
	validateSaveButton();
    }

    public void runCheckingSaveState() {
	// Posts the check to the handler with a 1 ms delay instead of running it in the caller's
	// stack.
	mHandler.postDelayed(checkSaveState, 1);
    }

    // ######################################### User interface setup ######################################
    private void showDialogBox() {
	// Dismisses any earlier dialog in the static field first, so only one loading dialog stays
	// open at a time.
	if (MusicPlayerService.progressDialog != null) {
	    MusicPlayerService.progressDialog.dismiss();
	}
	MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this,
		getText(R.string.progress_dialog_loading_text), this);
    }

    private void loadControlsToListView() {
	// Runs on the UI thread because callers include the network reply and the context menu. Each
	// call refreshes every track's saved flag from the cache before binding.
	runOnUiThread(new Runnable() {
	    public void run() {
		for (int i = 0; i < napList.size(); i++) {
		    if (CacheUtils.trackExistsInCache(napList.get(i).trackId)) {
			napList.get(i).saved = true;
		    } else {
			napList.get(i).saved = false;
		    }
		}

		// The adapter and click listeners are created only once; later calls rebind the existing
		// adapter and notify it of changes.
		if (napControlsAdapter == null) {
		    if (!isOffline) {
			napControlsAdapter = new NapControlsAdapter(context, napList, AppConstants.album_detail);
		    } else {
			napControlsAdapter = new NapControlsAdapter(context, napList, AppConstants.album_detail, true);
		    }
		    listView.setAdapter(napControlsAdapter);

		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Row id 0 is ignored. While something is playing, the click opens the context menu so
			// the user chooses between playing now and queueing; otherwise the row plays at once.
			// A null acService throws inside the try and the click does nothing.
			public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
			    if ((int) id != 0) {
				try {
				    if (acService.isPlaying()) {
					isPlayAll = true;
					v.showContextMenu();
				    } else {
					playSelectedSong((int) id, true);
				    }
				} catch (Exception ex) {
				    // Ignore
				}
			    }
			}
		    });

		    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// Records the row and its album data for the context menu handlers; returning false
			// lets the long press go on to open the context menu.
			public boolean onItemLongClick(AdapterView<?> lv, View v, int position, long id) {
			    if ((int) id != 0) {
				isPlayAll = false;
				longClickedTrackId = (int) id;
				longClickedAlbumId = napList.get((int) id).albumId;
				longClickedAlbumUrl = napList.get((int) id).albumDetailUrl;
			    }
			    return false;
			}
		    });
		} else {
		    listView.setAdapter(napControlsAdapter);
		    napControlsAdapter.notifyDataSetChanged();
		    setProgressBarIndeterminateVisibility(true);
		}
	    }
	});
    }

    // ##################################### Full artwork animation ##################################
    public void showFullAlbumScreen(boolean willShow) {
	// Needs a non-empty napList for the title and artwork. Running out of memory while decoding
	// leaves the previous image in place, and the overlay is still faded in.
	if (willShow) {
	    ((TextView) findViewById(R.id.album_detail_full_album_name)).setText(napList.get(0).albumTitle);
	    Bitmap albumImageBitmap = null;
	    try {
		albumImageBitmap = NapFileUtils.cachedImageForId(napList.get(0).albumId, false);
	    } catch (OutOfMemoryError ex) {
		albumImageBitmap = null;
	    } catch (Exception ex) {
		albumImageBitmap = null;
		ex.printStackTrace();
	    }
	    if (albumImageBitmap != null) {
		((ImageView) findViewById(R.id.album_detail_full_album)).setImageBitmap(albumImageBitmap);
	    }
	    if (findViewById(R.id.album_detail_full_relative_layout) != null) {
		findViewById(R.id.album_detail_full_relative_layout).setVisibility(View.VISIBLE);
	    }
	    animeFadeIn = BasicAnimation.runFadeIn3AnimationOn(this,
		    findViewById(R.id.album_detail_full_relative_layout));
	    // The listener lets onAnimationEnd make the overlay clickable only after it has fully
	    // faded in.
	    animeFadeIn.setAnimationListener(this);
	} else {
	    animeFadeOut = BasicAnimation.runFadeOut3AnimationOn(this,
		    findViewById(R.id.album_detail_full_relative_layout));
	    animeFadeOut.setAnimationListener(this);
	}
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
	// The two stored animations tell the end events apart: fade-out hides the overlay, fade-in
	// makes it clickable so a tap on it calls showFullAlbumScreen(false).
	if (animation.equals(animeFadeOut)) {
	    findViewById(R.id.album_detail_full_relative_layout).setVisibility(View.GONE);
	} else if (animation.equals(animeFadeIn)) {
	    if (findViewById(R.id.album_detail_full_relative_layout) != null) {
		findViewById(R.id.album_detail_full_relative_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.album_detail_full_relative_layout).setOnClickListener(this);
		findViewById(R.id.album_detail_full_relative_layout).setClickable(true);
		findViewById(R.id.album_detail_full_relative_layout).setFocusable(true);
	    }
	}
    }

    // ################################ Playing tracks ################################
    private void playSelectedSong(int songIndex, boolean willPlay) {
	// Appends the track to the player queue in every case and saves the queue; playback starts
	// when willPlay is true or the queue was empty. If the queue held 2 tracks, it now holds 3 and
	// currentSongIndex becomes 2, the new track.
	boolean startPlayback = (MusicPlayerService.playerQueue.size() < 1) ? true : willPlay;
	NapTrack track = napList.get(songIndex);
	// Track event type 5001 is set on the track before it joins the queue.
	track.trackEventType = "5001";
	MusicPlayerService.playerQueue.add(track);
	saveQueueIntoDb();

	if (startPlayback) {
	    // Play selected song
	    MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size() - 1;
	    // Without a bound service the track stays queued and only an error dialog is shown.
	    if (acService == null) {
		Log.d(this.getClass().getName(), "=============acService null");
		runOnUiThread(new Runnable() {
		    public void run() {
			errorDialog = NapUtils.showAlertDialogWithButton(context,
				getText(R.string.unable_to_play),
				getText(R.string.ok_button_text), dialogListener);
		    }
		});
	    } else {
		showDialogBox();
		mHandler.postDelayed(preparePlayback, 100L);
	    }
	}
    }

    /**
     * While something plays, the menu lets the user choose between playing now and queueing;
     * otherwise the album plays at once. Exceptions, including a null acService, are ignored.
     */
    public void playAllTracksClicked(View v) {
	try {
	    if (acService.isPlaying()) {
		isPlayAll = true;
		v.showContextMenu();
	    } else {
		playAllTracks(true);
	    }
	} catch (Exception ex) {
	    // ignore
	}
    }

    /**
     * Does nothing unless napList has at least 2 entries, since entry 0 is never queued. With 5
     * entries and 3 queued tracks, playing sets currentSongIndex to 3, then appends entries 1 to
     * 4, so index 3 points at entry 1 of a 7-track queue.
     */
    public void playAllTracks(boolean willPlay) {
	boolean startPlayback = true;

	if (napList.size() >= 2) {
	    // An empty queue forces playback even when the caller asked only to queue.
	    startPlayback = (MusicPlayerService.playerQueue.size() < 1) ? true : willPlay;
	    int cnt = napList.size();

	    if (startPlayback == false) {
		// Just add to queue
		for (int i = 1; i < cnt; i++) {
		    MusicPlayerService.playerQueue.add(napList.get(i));
		}
		saveQueueIntoDb();
		return;
	    } else {
		MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
		for (int i = 1; i < cnt; i++) {
		    MusicPlayerService.playerQueue.add(napList.get(i));
		}
		saveQueueIntoDb();

		if (acService == null) {
		    runOnUiThread(new Runnable() {
			public void run() {
			    errorDialog = NapUtils.showAlertDialogWithButton(context,
				    getText(R.string.unable_to_play),
				    getText(R.string.ok_button_text), dialogListener);
			}
		    });
		} else {
		    showDialogBox();
		    mHandler.postDelayed(preparePlayback, 100L);
		}
	    }

	}
    }

    @Override
    public void onClick(View arg0) {
	// A tap on the artwork overlay fades it out; the view-artist link opens the artist screen.
	if (arg0.getId() == R.id.album_detail_full_relative_layout) {
	    showFullAlbumScreen(false);
	} else if (arg0.getId() == R.id.album_detail_view_artist) {
	    goToArtistDetail();
	}
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	// Hands this activity's dialog to the base class before it handles the button.
	super.errorDialog = errorDialog;
	super.onClick(dialog, which);
    }

    // ###################################### SAVE TO PLAYLIST ####################################
    private void goToSaveToPlaylist() {
	// Anonymous users or an empty authId get the signup prompt instead. Otherwise a list is built
	// only when the action covers the album or a row was long-clicked.
	if ("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0) {
	    confirmSignupTorraria("" + getText(R.string.anonymous_user_save_playlist_msg));
	} else {
	    if (napList.size() >= 1 && (isPlayAll || longClickedTrackId != -1)) {
		// Replaces the shared AppVariables.playlistToSave list with a new one holding either
		// entries 1 onward of the album or the single long-clicked track.
		if (AppVariables.playlistToSave != null) {
		    if (AppVariables.playlistToSave.size() > 0) {
			AppVariables.playlistToSave.clear();
		    }
		    AppVariables.playlistToSave = null;
		}
		AppVariables.playlistToSave = new ArrayList<NapTrack>();

		if (isPlayAll) {
		    if (napList.size() < 2) {
			return;
		    }
		    int cnt = napList.size();
		    for (int i = 1; i < cnt; i++) {
			AppVariables.playlistToSave.add(napList.get(i));
		    }
		} else {
		    AppVariables.playlistToSave.add(napList.get(longClickedTrackId));
		}

		Intent nextIntent = new Intent();
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		nextIntent.setClass(this, SavePlaylistActivity.class);
		startActivity(nextIntent);
	    }
	}
    }

    public void setIsPlayAll(boolean playAll) {
	isPlayAll = playAll;
    }

    // ############### CONTEXT MENU #############################
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
	// The header shows Play album or Play song from isPlayAll. The item ids 4, 9, 6, 16 to 18, 11
	// and 8 must match the cases in onContextItemSelected; Delete is offered only in offline mode.
	menu.setHeaderTitle((isPlayAll) ? "" + getText(R.string.play_album) : ""
		+ getText(R.string.play_song));

	menu.add(0, 4, 0, "  " + getText(R.string.play_now)).setIcon(
		R.drawable.menu_play_now);
	menu.add(0, 9, 0, "  " + getText(R.string.add_to_queue)).setIcon(
		R.drawable.menu_play_now);
	menu.add(0, 6, 0,
		"  " + getText(R.string.save_to_playlist)).setIcon(R.drawable.menu_play_now);
	SubMenu shareMenu = menu.addSubMenu("  " + getText(R.string.share));
	{
	    shareMenu.add(0, 16, 0, "  Email");
	    shareMenu.add(0, 17, 0, "  Facebook");
	    shareMenu.add(0, 18, 0, "  Twitter");
	} // end of share submenu
	if (isOffline) {
	    menu.add(0, 11, 0, "  " + getText(R.string.delete))
		    .setIcon(R.drawable.menu_play_now);
	}
	menu.add(0, 8, 0, "  " + getText(R.string.cancel)).setIcon(
		R.drawable.menu_cancel);

    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
	// Play now and Add to queue cover the whole album when isPlayAll is set, otherwise the
	// long-clicked row, and do nothing when no row was recorded.
	switch (item.getItemId()) {
	case 4: // Play now
	    if (isPlayAll) {
		playAllTracks(true);
		break;
	    }
	    if (longClickedTrackId == -1) {
		break;
	    }
	    playSelectedSong(longClickedTrackId, true);
	    break;
	case 9: // Add to queue
	    if (isPlayAll) {
		playAllTracks(false);
		break;
	    }
	    if (longClickedTrackId == -1) {
		break;
	    }
	    playSelectedSong(longClickedTrackId, false);
	    break;
	case 6: // Save to playlist
	    goToSaveToPlaylist();
	    break;
	case 16: // Email
	{
	    // Share items need a non-empty list and, for a single song, a recorded row; a song is
	    // shared by its track id and album id, the album by its id given twice.
	    if (napList == null) {
		return false;
	    }
	    if (napList.size() < 1 || (!isPlayAll && longClickedTrackId == -1)) {
		return false;
	    }
	    if (!isPlayAll) {
		shareSong(napList.get(longClickedTrackId).trackId, AppConstants.type_email,
			AppConstants.type_share_song, napList.get(longClickedTrackId).albumId);
	    } else {
		shareSong(AppVariables.album_id, AppConstants.type_email, AppConstants.type_share_album,
			AppVariables.album_id);
	    }
	}
	    break;
	case 17: // Facebook
	{
	    if (napList == null) {
		return false;
	    }
	    if (napList.size() < 1 || (!isPlayAll && longClickedTrackId == -1)) {
		return false;
	    }
	    if (!isPlayAll) {
		shareSong(napList.get(longClickedTrackId).trackId, AppConstants.type_facebook,
			AppConstants.type_share_song, napList.get(longClickedTrackId).albumId);
	    } else {
		shareSong(AppVariables.album_id, AppConstants.type_facebook,
			AppConstants.type_share_album, AppVariables.album_id);
	    }
	}
	    break;
	case 18: // Twitter
	{
	    if (napList == null) {
		return false;
	    }
	    if (napList.size() < 1 || (!isPlayAll && longClickedTrackId == -1)) {
		return false;
	    }
	    if (!isPlayAll) {
		shareSong(napList.get(longClickedTrackId).trackId, AppConstants.type_twitter,
			AppConstants.type_share_song, napList.get(longClickedTrackId).albumId);
	    } else {
		shareSong(AppVariables.album_id, AppConstants.type_twitter,
			AppConstants.type_share_album, AppVariables.album_id);
	    }
	}
	    break;
	case 11: // Remove track
	{
	    // Delete accepts only an index within napList. The track is removed from the cache under
	    // its saving album and from the list; an emptied list finishes the screen, and the list
	    // view is rebuilt in any case.
	    if (napList.size() - 1 < longClickedTrackId || longClickedTrackId < 0) {
		break;
	    }

	    CacheUtils.deleteATrackFromCache(napList.get(longClickedTrackId).trackId,
		    napList.get(longClickedTrackId).savedByAlbumId, AppConstants.listType_album);

	    // remove from napList
	    napList.remove(longClickedTrackId);
	    if (napList.size() < 1) {
		finish();
	    }

	    // reset control list view
	    loadControlsToListView();

	}
	    break;
	// Cancel only closes the menu; it still counts as handled.
	case 8:
	    break;
	default:
	    // Ids not listed above go to the base class.
	    return super.onContextItemSelected(item);
	}

	return true;
    }
}
