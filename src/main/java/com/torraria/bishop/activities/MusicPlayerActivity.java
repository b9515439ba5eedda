/*
 * Runs the player screen. It plays, pauses and skips through the static queue kept in
 * MusicPlayerService, shows the current track's metadata, position and album art, and lets the
 * user view, reorder, clear and save that queue. Service status broadcasts, registered in onStart
 * and unregistered in onStop, are turned by mStatusListener into mHandler messages whose cases
 * refresh the controls. A track is started by posting preparePlayback, either through preparePlay
 * or directly; it copies the chosen queue entry into the service's static track fields and calls
 * playNewTrack, which hands the track id to acService. Share links in the launching intent become
 * album or playlist requests, and their results come back through netResultReceived to be queued.
 * currentSongIndex, shuffleQueue, shuffleMode and repeatMode are static service state that this
 * screen reads and changes directly.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapListAdapter;
import com.torraria.bishop.adapters.NapListEditAdapter;
import com.torraria.bishop.controllers.DBTaskManager;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.controls.CustomViewFlipper;
import com.torraria.bishop.controls.DndListView;
import com.torraria.bishop.model.AdapterObjectHandler;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.AudioUtils;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;
import com.torraria.bishop.util.PreviousAPIHandler;
import com.torraria.bishop.util.animation.BasicAnimation;
import com.torraria.bishop.util.animation.DisplayNextView;
import com.torraria.bishop.util.animation.FlipViewAnimation;

import java.util.ArrayList;
import java.util.Random;

/**
 * Player screen: controls playback of the player queue and shows, edits and
 * saves the queue (ArrayList<NapTrack>) through its list adapters.
 */
public class MusicPlayerActivity extends BishopActivity implements NetResultHandler, View.OnClickListener,
        DialogInterface.OnClickListener, AdapterObjectHandler, Animation.AnimationListener,
        View.OnFocusChangeListener, View.OnTouchListener {
    /**
     * Message codes for mHandler. The broadcast receiver maps each service action to one of these,
     * so the UI work in handleMessage runs on mHandler's thread. REFRESH is accepted, but its case
     * does nothing.
     */
    private static final int REFRESH = 1;
    private static final int ERROR = 2;
    private static final int NEW_TRACK_LOADING = 3;
    private static final int NEW_TRACK_LOADED = 4;
    private static final int TRACK_POS_CHANGED = 5;
    private static final int PLAYSTATE_CHANGED = 6;
    /**
     * Static reference to the live screen. init sets it, onDestroy clears it, and getInstance
     * returns it.
     */
    public static MusicPlayerActivity musicPlayerActivity = null;
    /**
     * Public flag that init resets to false every time; no method in this class reads it.
     */
    public static boolean willForcePlay = false;
    /**
     * Reset to zero in init; no other method shown here changes it.
     */
    public int errorCount = 0;
    Animation animeFadeIn, animeFadeOut;
    private ImageView albumIcon, listIcon, albumImage, albumAnimeImage;
    /**
     * Static, so it outlives a single instance. onStop clears the image views and then nulls this
     * field, so the bitmap is no longer held.
     */
    private static Bitmap albumImageBitmap = null;
    /**
     * Plain handler for UI runnables: the delayed back-button check, the removal of
     * runHidePlayerControls and the posting of downloaded album art. It is separate from mHandler,
     * so the removeMessages calls in onStop do not touch what is queued here.
     */
    private final Handler handler = new Handler();
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity, which is the main thread on Android. Besides the status messages, it also carries
     * the delayed popupDialogBox, preparePlayback, albumImageRequest and spinnerCloseTimer
     * runnables.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Buffering started: shows a loading dialog. popupDialogBox dismisses any earlier
                // dialog first, so repeated buffering events leave only one dialog open.
                case NEW_TRACK_LOADING:
                    popupDialogBox.run();
                    break;
                // Buffering finished: removes the service's dialog, then refreshes the text, the
                // art and the overlay fade, in that order.
                case NEW_TRACK_LOADED:
                    if (MusicPlayerService.progressDialog != null) {
                        MusicPlayerService.progressDialog.dismiss();
                    }
                    loadMetaData();
                    loadAlbumImage();
                    showPlayerControls();
                    break;
                // Position tick. Both labels are reset first, so if a service call throws, 00:00
                // is shown instead of stale times. The bar is not touched while the scrubber label
                // is visible (while the user drags), so the thumb does not jump back under the
                // finger.
                case TRACK_POS_CHANGED:
                    textDuration.setText("00:00");
                    textCurrentPos.setText("00:00");
                    if (textScrubberPos.getVisibility() != View.VISIBLE) {
                        progressBar.setProgress(0);
                    }
                    try {
                        // The update is skipped when the service reports -1. Positions and
                        // durations are milliseconds, divided by 1000 before formatting. For
                        // example, a duration of 185000 ms is formatted from 185 seconds.
                        if ((int) acService.getTrackPosition() != -1) {
                            progressBar.setMax((int) acService.getTrackDuration());
                            if (textScrubberPos.getVisibility() != View.VISIBLE) {
                                progressBar.setProgress((int) acService.getTrackPosition());
                            }
                            textDuration.setText(NapUtils.convertDurationSecondsToString(Math.round(acService
                                    .getTrackDuration() / 1000)));
                            textCurrentPos.setText(NapUtils.convertDurationSecondsToString(Math.round(acService
                                    .getTrackPosition() / 1000)));
                            // A formatted position longer than five characters, wider than 00:00,
                            // is replaced by 00:00.
                            if (textCurrentPos.getText().length() > 5) {
                                textCurrentPos.setText("00:00");
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                // Play-state change: setPlayerControls repaints the play/pause icon and reloads
                // the queue list if it is open.
                case PLAYSTATE_CHANGED:
                    setPlayerControls();
                    break;
                // Service error: the controls and the dialog are reset first. Then a
                // non-cancelable alert is shown whose only button finishes the screen.
                case ERROR:
                    setPlayerControls();

                    if (MusicPlayerService.progressDialog != null) {
                        MusicPlayerService.progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(MusicPlayerActivity.this).setTitle(getText(R.string.error)).setMessage(
                            getText(R.string.service_connection_error)).setPositiveButton(
                            getText(R.string.ok_button_text), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).setCancelable(false).show();
                    break;
                case REFRESH:
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Flipper that switches between the player view and the queue lists. onClick, editMode,
     * editDone and clearAll step it with showNext and showPrevious.
     */
    private CustomViewFlipper infoFlipper;
    private AudioManager audioManager;
    private SeekBar progressBar, volControl;
    private TextView textTrackName, textArtistName, textDuration, textCurrentPos, textDetailTrackName,
            textDetailArtistName, textDetailAlbumName, textScrubberPos;
    private ImageButton play_pauseButton;

    private AlertDialog confirmDialog;

    /**
     * True while the title bar offers the list icon, i.e. the player view is in front. False while
     * the queue list is shown. onClick and clearAll toggle it, and it decides whether status
     * events reload the list.
     */
    private boolean isListIconShowing = true;
    /**
     * Handed to the edit adapter, so a tap on a row's delete icon comes back through
     * onClickFromApapter.
     */
    private AdapterObjectHandler oHandler = this;
    /**
     * Track id from a share link. When it is null, the whole album or playlist from the result is
     * queued; otherwise only the track with this id is played.
     */
    private String mTrackId;
    /**
     * The track last chosen from the queue list or from a detail label; goToArtistDetail passes it
     * on.
     */
    private NapTrack clickedNapTrack;
    /**
     * Aliases of this for anonymous classes, where this means the inner object instead of the
     * activity.
     */
    final Context context = this;
    final DialogInterface.OnClickListener dialogListener = this;

    private OrientationEventListener myOrientationEventListener;
    private NapListAdapter napListAdapter;
    private NapListEditAdapter napListEditAdapter;
    /**
     * True while the draggable edit list is in front. loadTracksToListView chooses between the two
     * adapters by this flag.
     */
    private boolean editMode = false;

    /**
     * Details of the track last long-clicked in the queue, or of the current track when a detail
     * label is tapped. The context-menu actions read them. longClickedTrackId is a queue index and
     * stays -1 until a track is picked.
     */
    private String longClickedAlbumId;
    private String longClickedAlbumUrl;
    private String longClickedArtistName;
    private String longClickedGenre;
    private String longClickedReleased;
    private int longClickedTrackId = -1;
    /**
     * Marks the open two-button dialog as the clear-all confirmation. onClick(DialogInterface,
     * int) then sends its negative button to clearAll instead of the base handler.
     */
    private boolean isClearAllEvent = false;
    /**
     * Track that playbackCurrentTrack adds and plays. It is filled from network results and set to
     * null before each share-link request.
     */
    private NapTrack currentTrackInfo = null;

    private boolean showPlayQueue;
    private boolean isActivityAlive = false;

    private android.app.AlertDialog errorDialog;
    private int errorCode;
    /**
     * Saved in the instance state, so a recreated screen (for example after rotation) does not
     * parse and queue the same share link again.
     */
    private boolean didPlayFromShareLinkDone = false;
    /**
     * Set when checkNetworkError rejects a result. From then on, onResume skips loadAlbumImage,
     * which would otherwise ask the network for art on a cache miss.
     */
    private boolean hasNetworkError = false;

    /**
     * Declared with a void return type, so this is an ordinary method, not a constructor. Calling
     * it runs init on the instance it is called on.
     */
    public void MusicPlayerActivity() {
        this.init();
    }

    /**
     * Returns the static reference, and creates an object with new when none is set. An object
     * made this way has not gone through onCreate, so its views are not set up.
     */
    public static MusicPlayerActivity getInstance() {
        if (musicPlayerActivity == null) {
            return musicPlayerActivity = new MusicPlayerActivity();
        } else {
            return musicPlayerActivity;
        }
    }

    /**
     * Builds the screen in a fixed order: window feature, layout, views, then the queue list.
     * requestWindowFeature must come before setContentView, because the platform rejects features
     * requested after content is set. initControls needs the inflated layout for its view lookups.
     */
    private void init() {
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.player_screen);

        musicPlayerActivity = this;

        // init + load all needed contorls and views
        this.initControls();

        // load list of tracks if tracks avaiable
        try {
            // A failure while filling the list is swallowed, so the screen still opens with an
            // empty list.
            this.loadTracksToListView();
        } catch (Exception ex) {
        }
        // Reset on every init, so a newly set-up screen always starts outside edit mode.
        willForcePlay = false;
        this.errorCount = 0;
        editMode = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the share-link flag is saved; the queue itself lives in the service's static fields
        // and survives without it.
        savedInstanceState.putBoolean("didPlayFromShareLinkDone", this.didPlayFromShareLinkDone);
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The same flag is also read in onCreate before the intent is handled; this later restore
        // writes the same value again.
        this.didPlayFromShareLinkDone = savedInstanceState.getBoolean("didPlayFromShareLinkDone");
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the intent is handled, so a recreated screen skips a link it has already
        // queued.
        if (savedInstanceState != null) {
            this.didPlayFromShareLinkDone = savedInstanceState.getBoolean("didPlayFromShareLinkDone");
        }

        // On SDK levels above 4, PreviousAPIHandler is asked for a pending transition of 0, 0 when
        // the screen opens. Older levels skip the call.
        if (Build.VERSION.SDK_INT > 4) {
            final PreviousAPIHandler previousAPIHandler = new PreviousAPIHandler(this);
            previousAPIHandler.OverridePendingTransition(0, 0);
        }


        // Marked alive before init, so the flag is set while the views are built.
        this.isActivityAlive = true;
        this.init();

        Intent intent = this.getIntent();
        // A link is handled only once: after a request is started the flag is set, and the saved
        // state carries it into later recreations.
        if ((this.didPlayFromShareLinkDone == false) && (intent != null)) {
            boolean showList = intent.getBooleanExtra("showList", false);
            // A true showList extra acts like a tap on the title-bar list icon, so the screen
            // opens on the queue.
            if (showList) {
                ImageView ibtn = (ImageView) this.findViewById(R.id.title_bar_list_image);
                this.onClick(ibtn);
            }

            // If there is any data from outside this app
            if (intent.getDataString() != null) {
                Log.i("", "data: " + intent.getDataString());
                String album_id = null;
                String track_id = null;
                String playlist_id = null;
                // Example: data containing op=playTrack&album=A1&track=T9&countryCode=US gives
                // album A1 and track T9. Both must be found, or nothing is requested. The album's
                // tracks are then fetched, and netResultReceived queues only T9.
                if (intent.getDataString().contains("op=playTrack")) {
                    String tmp = intent.getDataString().split("album=")[1];
                    if (tmp.contains("&track=")) {
                        String[] sarr = tmp.split("&track=");
                        album_id = sarr[0];
                        tmp = sarr[1];
                        if (tmp.contains("&countryCode=")) {
                            track_id = tmp.split("&countryCode=")[0];
                        }
                    }
                    if ((album_id != null) && (track_id != null)) {
                        this.mTrackId = track_id;
                        this.currentTrackInfo = null;
                        this.didPlayFromShareLinkDone = true;
                        this.requestAlbumTracks(album_id);
                    }
                } else if (intent.getDataString().contains("op=playAlbum")) {
                    String tmp = intent.getDataString().split("album=")[1];
                    if (tmp.contains("&countryCode=")) {
                        album_id = tmp.split("&countryCode=")[0];
                    }
                    if (album_id != null) {
                        this.mTrackId = null;
                        this.currentTrackInfo = null;
                        this.didPlayFromShareLinkDone = true;
                        this.requestAlbumTracks(album_id);
                    }
                } else if (intent.getDataString().contains("op=userplaylist")) {
                    String tmp = intent.getDataString().split("playlistId=")[1];
                    if (tmp.contains("&countryCode=")) {
                        playlist_id = tmp.split("&countryCode=")[0];
                    }
                    if (playlist_id != null) {
                        this.mTrackId = null;
                        this.currentTrackInfo = null;
                        this.didPlayFromShareLinkDone = true;
                        this.requestTracksByPlaylist(false, playlist_id);
                    }
                } else if (intent.getDataString().contains("op=napsterplaylist")) {
                    String tmp = intent.getDataString().split("playlistId=")[1];
                    if (tmp.contains("&countryCode=")) {
                        playlist_id = tmp.split("&countryCode=")[0];
                    }
                    if (playlist_id != null) {
                        this.mTrackId = null;
                        this.currentTrackInfo = null;
                        this.didPlayFromShareLinkDone = true;
                        this.requestTracksByPlaylist(true, playlist_id);
                    }
                }

                // Any data containing op=, even an op not matched above, returns here. That skips
                // redirectActivity and the orientation handling; the tracks arrive later through
                // netResultReceived.
                if (intent.getDataString().contains("op=")) {
                    return;
                }
            }
        }
        // Reached when there is no intent, no data, no op, or the link was already handled.
        this.redirectActivity(this);

        // Passes the current orientation to reOrganizeScreenByOrientation; onConfigurationChanged
        // does the same on later changes.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reOrganizeScreenByOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            reOrganizeScreenByOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Starts the album track request with this activity as the result handler. It marks the
     * connection as open, so onDestroy closes it, and shows a loading dialog with a cancel button.
     * An exception is dropped; if the request call throws, no dialog appears.
     */
    private void requestAlbumTracks(String albumid) {
        networkController = NetworkController.getInstance();
        try {
            networkController.trackByAlbumTransaction_(albumid, this);
            isInConnectingState = true;
            progressDialog = NapUtils.showProgressDialogWithButton(MusicPlayerActivity.this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
        } catch (Exception ex) {
        }
    }

    /**
     * Works like requestAlbumTracks, but the dialog is shown before the request. The flag selects
     * tracksByNapPlaylistIdTransaction_ when true and tracksByMyPlaylistIdTransaction_ when false.
     */
    private void requestTracksByPlaylist(boolean isTorrariaPlaylist, String playlist) {
        networkController = NetworkController.getInstance();
        try {
            isInConnectingState = true;
            progressDialog = NapUtils.showProgressDialogWithButton(MusicPlayerActivity.this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
            if (isTorrariaPlaylist) {
                networkController.tracksByNapPlaylistIdTransaction_(playlist, this);
            } else {
                networkController.tracksByMyPlaylistIdTransaction_(playlist, this);
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Queues currentTrackInfo through addTrackIntoQueue and saves the queue. It then moves
     * currentSongIndex to the queue's last index and schedules the dialog and preparePlayback.
     * With no service bound, both wait 1000 ms instead of 100 ms. It does nothing without a track
     * or a queue.
     */
    private void playbackCurrentTrack() {
        if ((this.currentTrackInfo != null) && (MusicPlayerService.playerQueue != null)) {
            MusicPlayerService.addTrackIntoQueue(this.currentTrackInfo);
            this.saveQueueIntoDb();
            // Indices from the old current index up to the end go into shuffleQueue. For example,
            // old index 2 and a queue of 5 after the add appends 2, 3 and 4.
            for (int i = MusicPlayerService.currentSongIndex; i < MusicPlayerService.playerQueue.size(); i++) {
                MusicPlayerService.shuffleQueue.add(i);
            }

            // Set after the shuffle indices are added, because the loop starts from the old index.
            MusicPlayerService.currentSongIndex = (MusicPlayerService.playerQueue.size() - 1);
            if (acService == null) {
                this.mHandler.postDelayed(this.popupDialogBox, 1000);
                mHandler.postDelayed(preparePlayback, 1000);
            } else {
                this.mHandler.postDelayed(this.popupDialogBox, 100);
                mHandler.postDelayed(preparePlayback, 100);
            }
        }
    }

    private void reOrganizeScreenByOrientation(int orientation) {
    }


    @Override
    public void onConfigurationChanged(Configuration conf) {
        // Each configuration change is passed on as landscape or portrait only.
        super.onConfigurationChanged(conf);
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reOrganizeScreenByOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            reOrganizeScreenByOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns 1 when the display is portrait or square, 2 when it is landscape,
     * judged by the display's width and height.
     */
    public int getscrOrientation() {
        Display getOrient = this.getWindowManager().getDefaultDisplay();
        int orientation;

        orientation = getOrient.getOrientation();
        if (getOrient.getWidth() <= getOrient.getHeight()) {
            orientation = 1;
        } else {
            orientation = 2;
        }

        return orientation;
    }


    // Life Cycle

    @Override
    public void onDestroy() {
        // Clears the static reference so getInstance stops returning this screen. It closes any
        // network request still marked as connecting and removes the service's loading dialog.
        super.onDestroy();
        musicPlayerActivity = null;

        if (isInConnectingState == true) {
            networkController.closeNetwork();
        }
        isInConnectingState = false;
        if (MusicPlayerService.progressDialog != null) {
            MusicPlayerService.progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        // Drops queued status messages and unregisters the receiver that onStart registered, so no
        // broadcast reaches the views while the screen is hidden. removeMessages(int) does not
        // remove runnables queued with postDelayed. The unregister here must stay paired with the
        // register in onStart, since unregistering a receiver that is not registered throws.
        mHandler.removeMessages(REFRESH);
        mHandler.removeMessages(ERROR);
        mHandler.removeMessages(NEW_TRACK_LOADING);
        mHandler.removeMessages(NEW_TRACK_LOADED);
        mHandler.removeMessages(TRACK_POS_CHANGED);
        mHandler.removeMessages(PLAYSTATE_CHANGED);

        unregisterReceiver(mStatusListener);
        super.onStop();

        // Images are released while the screen is stopped; onResume loads the art again, from the
        // cache or the network.
        if (albumImage != null) {
            albumImage.setImageBitmap(null);
        }
        if (albumAnimeImage != null) {
            albumAnimeImage.setImageBitmap(null);
        }
        if (albumIcon != null) {
            albumIcon.setImageBitmap(null);
        }
        albumImageBitmap = null;

        System.gc();


    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers the service status actions that mStatusListener turns into mHandler messages.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torraria.bishop.service.metachanged");
        filter.addAction("com.torraria.bishop.service.playbackcomplete");
        filter.addAction("com.torraria.bishop.service.playbackerror");
        filter.addAction("com.torraria.bishop.service.trackbuffering");
        filter.addAction("com.torraria.bishop.service.trackbuffercomplete");
        filter.addAction("com.torraria.bishop.service.trackposchanged");
        filter.addAction("com.torraria.bishop.service.playstatechanged");
        registerReceiver(mStatusListener, new IntentFilter(filter));

        // If the service is still preparing or decrypting when the screen comes back, the loading
        // dialog is shown again.
        if ((MusicPlayerService.onPlaybackPreparing == true) || (MusicPlayerService.onDecrypting == true)) {
            this.popupDialogBox.run();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Refreshes the metadata each time the screen returns and hides the art spinner that a
        // pending request may have shown.
        this.loadMetaData();
        this.findViewById(R.id.full_album_loading_spinner).setVisibility(View.GONE);

        // After a network error the art is not loaded here, so the failing request is not
        // repeated; loadAlbumImageFromCache below still uses a cached image.
        if (hasNetworkError == false) {
            this.loadAlbumImage();
        }

        // Resets the three detail labels to white, in case one was left cyan by a tap before
        // leaving.
        this.setImageFocusChanged(R.id.text_detail_album_name_player, false);
        this.setImageFocusChanged(R.id.text_detail_artist_name_player, false);
        this.setImageFocusChanged(R.id.text_detail_track_name_player, false);
        this.showPlayerControls();
        // Sets the image views only when the cache has the bitmap, and otherwise leaves whatever
        // loadAlbumImage set.
        this.loadAlbumImageFromCache();

    }


    /**
     * Shows either the logo and title or the current track info in the title bar.
     *
     * @param isStatus true to always show the logo and title
     */
    private void setTitleBarControls(boolean isStatus) {
        // With an empty queue the name is blanked first, so the logo branch runs.
        if (MusicPlayerService.playerQueue.size() < 1) {
            textTrackName.setText("");
        }
        // Track info shows only when the name is non-empty and isStatus is false. For example, the
        // name "Song" with isStatus true still shows the logo and title.
        if (textTrackName.getText().toString().equalsIgnoreCase("") ? false : !isStatus) {
            ((TextView) this.findViewById(R.id.title_bar_logo)).setVisibility(View.GONE);
            ((TextView) this.findViewById(R.id.title_bar_title)).setVisibility(View.GONE);
            this.findViewById(R.id.main_title_bar_linear_layout3).setVisibility(View.VISIBLE);
        } else {
            ((TextView) this.findViewById(R.id.title_bar_logo)).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.title_bar_title)).setVisibility(View.VISIBLE);
            this.findViewById(R.id.main_title_bar_linear_layout3).setVisibility(View.GONE);
        }
    }

    /**
     * This function sets the play/pause button and the list's play icon to the
     * current playback state, and refreshes the queue list when it is shown
     */
    public void setPlayerControls() {
        try {
            // Any failure, such as a call on a missing service or adapter, is swallowed and the
            // icons stay as they were.
            if (acService.isPlaying()) {
                play_pauseButton.setImageResource(R.drawable.pause_large);
                napListAdapter.showPlayIcon(false);
            } else {
                play_pauseButton.setImageResource(R.drawable.play_large);
                napListAdapter.showPlayIcon(true);
            }
            // The list is reloaded only while it is in front, so the row icons match the new
            // state.
            if (!isListIconShowing) {
                loadTracksToListView();
            }


        } catch (Exception ex) {
        }
    }

    /**
     * Finds and wires the views of player_screen. It must run after setContentView, since every
     * lookup reads the inflated layout. The album image views and the track text views are found
     * before loadAlbumImage and loadMetaData run near the end.
     */
    private void initControls() {
        // title bar for player
        ((TextView) this.findViewById(R.id.title_bar_title)).setText(R.string.player_screen_title);
        ((TextView) this.findViewById(R.id.title_bar_title)).setGravity(Gravity.LEFT);
        ((TextView) this.findViewById(R.id.title_bar_title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.torraria_white_kittyhead, 0, 0, 0);

        ((TextView) this.findViewById(R.id.title_bar_logo)).setVisibility(View.VISIBLE);

        textTrackName = (TextView) this.findViewById(R.id.title_bar_title3);
        textArtistName = (TextView) this.findViewById(R.id.title_bar_title4);

        // Runs before any metadata is loaded, so the title bar starts from the name the layout
        // holds.
        setTitleBarControls(false);

        // The two title-bar icons that applyRotation flips; only the list icon is visible at
        // first.
        listIcon = (ImageView) this.findViewById(R.id.title_bar_list_image);
        albumIcon = (ImageView) this.findViewById(R.id.title_bar_album_image);
        albumIcon.setVisibility(View.GONE);

        albumImage = (ImageView) this.findViewById(R.id.image_album_player);
        albumAnimeImage = (ImageView) this.findViewById(R.id.image_anime_album_player);

        ((CustomListView) this.findViewById(R.id.player_queue_list)).setOnCreateContextMenuListener(this);

        ((ImageButton) this.findViewById(R.id.button_email)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shares the current queue track by its track and album ids. The guard skips the
                // action when the queue is empty or the index is past its end; the Facebook and
                // Twitter buttons below use the same guard.
                if ((MusicPlayerService.playerQueue != null) && (MusicPlayerService.playerQueue.size() != 0) && (MusicPlayerService.playerQueue.size() > MusicPlayerService.currentSongIndex)) {
                    MusicPlayerActivity.this.shareSong(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, AppConstants.type_email, AppConstants.type_share_song, MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumId);
                }
            }
        });
        ((ImageButton) this.findViewById(R.id.button_fb)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((MusicPlayerService.playerQueue != null) && (MusicPlayerService.playerQueue.size() != 0) && (MusicPlayerService.playerQueue.size() > MusicPlayerService.currentSongIndex)) {
                    MusicPlayerActivity.this.shareSong(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, AppConstants.type_facebook, AppConstants.type_share_song, MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumId);
                }
            }
        });

        ((ImageButton) this.findViewById(R.id.button_twitter)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if ((MusicPlayerService.playerQueue != null) && (MusicPlayerService.playerQueue.size() != 0) && (MusicPlayerService.playerQueue.size() > MusicPlayerService.currentSongIndex)) {
                    MusicPlayerActivity.this.shareSong(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, AppConstants.type_twitter, AppConstants.type_share_song, MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumId);
                }
            }
        });

        ((ImageButton) this.findViewById(R.id.button_player_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only finishes this screen; playback state lives in the service and is left
                // running.
                MusicPlayerActivity.this.finish();
            }
        });

        play_pauseButton = (ImageButton) this.findViewById(R.id.button_play_or_pause);
        play_pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MusicPlayerActivity.this.clickPlayPauseButton();
            }
        });
        // Clicks arrive both here and through onClick(View), which also handles this button's id.
        play_pauseButton.setEnabled(true);

        // a second click within 600 ms forces a skip to the previous track
        ((Button) this.findViewById(R.id.button_back_play)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The first click only arms forceSkipToPrev and schedules runBackClicked in 600
                // ms. If no second click comes, it calls backButtonClicked(false), which clears
                // the flag and may restart the current track.
                if (MusicPlayerActivity.this.forceSkipToPrev) {
                    MusicPlayerActivity.this.handler.removeCallbacks(MusicPlayerActivity.this.runBackClicked);
                    MusicPlayerActivity.this.backButtonClicked(true);
                } else {
                    MusicPlayerActivity.this.forceSkipToPrev = true;
                    MusicPlayerActivity.this.handler.removeCallbacks(MusicPlayerActivity.this.runBackClicked);
                    MusicPlayerActivity.this.handler.postDelayed(MusicPlayerActivity.this.runBackClicked, 600);
                }
            }
        });

        ((Button) this.findViewById(R.id.button_skip_play)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Skip does nothing on an empty queue.
                if (MusicPlayerService.playerQueue.size() != 0) {
                    // In shuffle mode the current index is taken out of shuffleQueue and a random
                    // remaining index is played. For example, with [0, 1, 2] and current 1, the
                    // next track is 0 or 2 and 1 is not picked again until the list refills.
                    if (MusicPlayerService.shuffleMode != 0) {
                        if (MusicPlayerService.shuffleQueue.size() > 0) {
                            // Remembered so that the back button in shuffle mode can return to
                            // this track.
                            MusicPlayerService.lastPlayedSongIndex = MusicPlayerService.currentSongIndex;
                            for (int i = 0; i < MusicPlayerService.shuffleQueue.size(); i++) {
                                if (MusicPlayerService.shuffleQueue.get(i) == MusicPlayerService.currentSongIndex) {
                                    MusicPlayerService.shuffleQueue.remove(i);
                                    break;
                                }
                            }

                            if (MusicPlayerService.shuffleQueue.size() > 0) {
                                Random rand = new Random();
                                int rIndex = rand.nextInt(MusicPlayerService.shuffleQueue.size());
                                MusicPlayerService.currentSongIndex = MusicPlayerService.shuffleQueue.get(rIndex);
                                MusicPlayerActivity.this.preparePlay();
                                return;
                            } else {
                                // Once every index has been used, all indices are put back and the
                                // sequential rules below run on the current index.
                                for (int i = 0; i < MusicPlayerService.playerQueue.size(); i++) {
                                    MusicPlayerService.shuffleQueue.add(i);
                                }
                            }
                        } else {
                            // An empty shuffleQueue at the start is filled the same way before
                            // falling through.
                            for (int i = 0; i < MusicPlayerService.playerQueue.size(); i++) {
                                MusicPlayerService.shuffleQueue.add(i);
                            }
                        }
                    }

                    // At the last track, skip stops playback and resets the position display
                    // instead of wrapping. For example, with 3 tracks, skipping from index 2
                    // stops.
                    if (MusicPlayerService.currentSongIndex == MusicPlayerService.playerQueue.size() - 1) {
                        if (acService != null) {
                            try {
                                acService.stop();
                                textCurrentPos.setText("00:00");
                                progressBar.setProgress(0);
                                play_pauseButton.setImageResource(R.drawable.play_large);
                                napListAdapter.showPlayIcon(true);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }

                    // The increment happens before the check; if the index passes the end, the
                    // check undoes it.
                    if (++MusicPlayerService.currentSongIndex > MusicPlayerService.playerQueue.size() - 1) {
                        MusicPlayerService.currentSongIndex--;
                        return;
                    } else {
                        MusicPlayerActivity.this.preparePlay();
                    }
                }
            }
        });

        ((Button) findViewById(R.id.image_save_player_queue)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving needs a signed-in user and a non-empty queue; both checks are in
                // goToSaveToPlaylist.
                goToSaveToPlaylist();
            }
        });

        ((Button) this.findViewById(R.id.image_edit_player_queue)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editMode();
            }
        });
        ((Button) this.findViewById(R.id.image_done_player_queue_edit)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editDone();
            }
        });

        ((Button) this.findViewById(R.id.image_clear_player_queue)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both clear buttons, on the normal list and on the edit list, only ask for
                // confirmation; the clearing happens in clearAll after the dialog.
                if ((MusicPlayerService.playerQueue != null) && (MusicPlayerService.playerQueue.size() != 0)) {
                    confirmClearAll();
                }
            }
        });
        ((Button) this.findViewById(R.id.image_clear_player_queue_edit)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ((MusicPlayerService.playerQueue != null) && (MusicPlayerService.playerQueue.size() != 0)) {
                    confirmClearAll();
                }
            }
        });
        ((Button) this.findViewById(R.id.image_shuffle_player_queue)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shuffle();
            }
        });
        ((Button) this.findViewById(R.id.image_repeat_player_queue)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                repeat();
            }
        });

        // Sets the shuffle and repeat icons from the service's modes, which can already be set
        // from an earlier visit.
        this.suffleRepeatValidate();

        ((ImageView) this.findViewById(R.id.image_anime_album_player)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping the overlay fades it out and reveals the controls; tapping the album
                // image fades the overlay back in.
                if (MusicPlayerService.playerQueue.size() > 0) {
                    MusicPlayerActivity.this.showPlayerControls();
                }
            }
        });

        ((ImageView) this.findViewById(R.id.image_album_player)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MusicPlayerService.playerQueue.size() > 0) {
                    MusicPlayerActivity.this.hidePlayerControls();
                }
            }
        });

        if (this.findViewById(R.id.track_info_relative_layout) != null) {
            this.findViewById(R.id.track_info_relative_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Tapping the track info area toggles: if the play icon is shown, the controls
                    // are revealed, otherwise they are hidden.
                    if (MusicPlayerService.playerQueue.size() >= 1) {
                        if (((ImageView) MusicPlayerActivity.this.findViewById(R.id.image_track_play_icon_player)).isShown()) {
                            MusicPlayerActivity.this.showPlayerControls();
                        } else {
                            MusicPlayerActivity.this.hidePlayerControls();
                        }
                    }
                }
            });
        }

        if (this.findViewById(R.id.player_layout) != null) {
            this.findViewById(R.id.player_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Tapping the player layout toggles on whether the track info part of the
                    // title bar is on screen.
                    if (MusicPlayerService.playerQueue.size() >= 1) {
                        if (MusicPlayerActivity.this.findViewById(R.id.main_title_bar_linear_layout3).isShown()) {
                            MusicPlayerActivity.this.showPlayerControls();
                        } else {
                            MusicPlayerActivity.this.hidePlayerControls();
                        }
                    }
                }
            });
        }

        ((ImageView) this.findViewById(R.id.title_bar_list_image)).setOnClickListener(this);
        ((ImageView) this.findViewById(R.id.title_bar_album_image)).setOnClickListener(this);

        // Both flip directions use the same push-left animations.
        infoFlipper = (CustomViewFlipper) this.findViewById(R.id.player_screen_flipper);

        infoFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        infoFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

        textDuration = (TextView) this.findViewById(R.id.total_duration_player);

        textDetailTrackName = (TextView) this.findViewById(R.id.text_detail_track_name_player);
        textDetailArtistName = (TextView) this.findViewById(R.id.text_detail_artist_name_player);
        textDetailAlbumName = (TextView) this.findViewById(R.id.text_detail_album_name_player);

        // Focus and touch on the three detail labels drive their cyan and white colouring through
        // setImageFocusChanged.
        textDetailTrackName.setOnFocusChangeListener(this);
        textDetailArtistName.setOnFocusChangeListener(this);
        textDetailAlbumName.setOnFocusChangeListener(this);

        textDetailTrackName.setOnTouchListener(this);
        textDetailArtistName.setOnTouchListener(this);
        textDetailAlbumName.setOnTouchListener(this);

        textDetailArtistName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if ((MusicPlayerService.playerQueue != null) && (MusicPlayerService.playerQueue.size() != 0) && (MusicPlayerService.playerQueue.size() > MusicPlayerService.currentSongIndex)) {
                    // Copies the current track into the long-click fields so goToArtistDetail and
                    // later menu actions see it, then opens the artist screen.
                    MusicPlayerActivity.this.setImageFocusChanged(view.getId(), true);

                    MusicPlayerActivity.this.longClickedTrackId = MusicPlayerService.currentSongIndex;
                    MusicPlayerActivity.this.longClickedAlbumId = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumId;
                    MusicPlayerActivity.this.longClickedAlbumUrl = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumDetailUrl;
                    MusicPlayerActivity.this.longClickedArtistName = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).artistName;
                    MusicPlayerActivity.this.longClickedGenre = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).genre;
                    MusicPlayerActivity.this.longClickedReleased = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumReleased;
                    MusicPlayerActivity.this.clickedNapTrack = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex);
                    MusicPlayerActivity.this.goToArtistDetail();
                }
            }
        });

        textDetailAlbumName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if ((MusicPlayerService.playerQueue != null) && (MusicPlayerService.playerQueue.size() != 0) && (MusicPlayerService.playerQueue.size() > MusicPlayerService.currentSongIndex)) {
                    // The album and the track labels both open the album detail screen for the
                    // current track, after filling the same fields.
                    MusicPlayerActivity.this.setImageFocusChanged(view.getId(), true);

                    MusicPlayerActivity.this.longClickedTrackId = MusicPlayerService.currentSongIndex;
                    MusicPlayerActivity.this.longClickedAlbumId = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumId;
                    MusicPlayerActivity.this.longClickedAlbumUrl = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumDetailUrl;
                    MusicPlayerActivity.this.longClickedArtistName = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).artistName;
                    MusicPlayerActivity.this.longClickedGenre = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).genre;
                    MusicPlayerActivity.this.longClickedReleased = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumReleased;
                    MusicPlayerActivity.this.clickedNapTrack = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex);
                    MusicPlayerActivity.this.goToSelectedAlbumDetail(MusicPlayerActivity.this.longClickedAlbumId, MusicPlayerActivity.this.longClickedAlbumUrl, MusicPlayerActivity.this.longClickedArtistName, MusicPlayerActivity.this.longClickedGenre, MusicPlayerActivity.this.longClickedReleased);
                }
            }
        });

        textDetailTrackName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if ((MusicPlayerService.playerQueue != null) && (MusicPlayerService.playerQueue.size() != 0) && (MusicPlayerService.playerQueue.size() > MusicPlayerService.currentSongIndex)) {
                    MusicPlayerActivity.this.setImageFocusChanged(view.getId(), true);

                    MusicPlayerActivity.this.longClickedTrackId = MusicPlayerService.currentSongIndex;
                    MusicPlayerActivity.this.longClickedAlbumId = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumId;
                    MusicPlayerActivity.this.longClickedAlbumUrl = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumDetailUrl;
                    MusicPlayerActivity.this.longClickedArtistName = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).artistName;
                    MusicPlayerActivity.this.longClickedGenre = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).genre;
                    MusicPlayerActivity.this.longClickedReleased = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).albumReleased;
                    MusicPlayerActivity.this.clickedNapTrack = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex);
                    MusicPlayerActivity.this.goToSelectedAlbumDetail(MusicPlayerActivity.this.longClickedAlbumId, MusicPlayerActivity.this.longClickedAlbumUrl, MusicPlayerActivity.this.longClickedArtistName, MusicPlayerActivity.this.longClickedGenre, MusicPlayerActivity.this.longClickedReleased);
                }
            }
        });

        textCurrentPos = (TextView) this.findViewById(R.id.current_duration_player);

        progressBar = (SeekBar) this.findViewById(R.id.progress_bar_player);

        volControl = (SeekBar) this.findViewById(R.id.progress_bar_volume_player);

        // The volume bar spans 0 to the music stream's maximum and starts at its current level.
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volControl.setMax(maxVolume);
        volControl.setProgress(curVolume);
        volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Every change, including those that onKeyDown makes with setProgress, is written
                // back to the music stream. The flags value 0 shows no system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // Art first, then metadata, which is loaded only when the queue has tracks.
        this.loadAlbumImage();

        if (MusicPlayerService.playerQueue.size() > 0) {
            this.loadMetaData();
        }

        // Found after loadMetaData has run once in this method.
        textScrubberPos = (TextView) MusicPlayerActivity.this.findViewById(R.id.text_scrubber_duration_player);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The bar's progress is in milliseconds (its max is the track duration), so it is
                // divided by 1000 before formatting.
                textScrubberPos.setText(NapUtils.convertDurationSecondsToString(seekBar.getProgress() / 1000));

                RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // Places the label above the thumb. For example, progress 90000 of max 180000
                // gives perc 50, a left margin of (int)(97.5) + 36 = 133, and a top margin of 145
                // in portrait or 65 otherwise.
                int offset1 = 145;
                if (getscrOrientation() != 1) {
                    offset1 = 65;
                }

                int perc = seekBar.getProgress() * 100 / seekBar.getMax();

                margin.setMargins((int) (perc * 1.95) + 36, offset1, 0, 0);

                textScrubberPos.setLayoutParams(margin);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The label appears only when the drag starts past zero. While it is visible,
                // position ticks leave the bar alone.
                if (seekBar.getProgress() > 0) {
                    MusicPlayerActivity.this.textScrubberPos.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the chosen millisecond position is shown, sent to the service and the
                // label is hidden. A failing seek is only logged.
                MusicPlayerActivity.this.textCurrentPos.setText(NapUtils.convertDurationSecondsToString(seekBar.getProgress() / 1000));

                try {
                    MusicPlayerActivity.this.acService.seekTo(seekBar.getProgress());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                MusicPlayerActivity.this.textScrubberPos.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Asks the user to confirm clearing all songs in the queue
     */
    public void confirmClearAll() {

        // Run on the UI thread because it creates a dialog. The flag is set in the same step, so
        // the dialog's button is routed to clearAll.
        runOnUiThread(new Runnable() {
            public void run() {
                isClearAllEvent = true;
                confirmDialog = NapUtils.showAlertDialogWith2Buttons(context, "Are you sure you want to clear all the songs in your queue?", getText(R.string.cancel), getText(R.string.clear_all), dialogListener);
            }
        });
    }

    /**
     * Restarts the current track when it has played more than 3 seconds,
     * otherwise (or when forced) goes to the previous track
     */
    private void backButtonClicked(boolean forceSkip) {
        // The flag is cleared first, so the next back click starts a new double-click window.
        this.forceSkipToPrev = false;
        if (MusicPlayerService.playerQueue.size() != 0) {
            try {
                if (acService != null) {
                    // Past three seconds into the track, back restarts the current track:
                    // preparePlay replays the unchanged index. For example, 5000 ms gives 5 and
                    // restarts, while 2000 ms gives 2 and moves back.
                    int trackPosInSecond = (int) (acService.getTrackPosition() / 1000);
                    if (!forceSkip && (trackPosInSecond > 3)) {
                        preparePlay();
                        return;
                    }
                }
            } catch (Exception e) {
            }
            // In shuffle mode back returns to the last played index, or to 0 when that index is no
            // longer in the queue. When no track has been played yet (-1), nothing happens.
            if (MusicPlayerService.shuffleMode != 0) {
                if (MusicPlayerService.lastPlayedSongIndex != -1) {
                    if (MusicPlayerService.lastPlayedSongIndex >= MusicPlayerService.playerQueue.size()) {
                        MusicPlayerService.currentSongIndex = 0;
                    } else {
                        MusicPlayerService.currentSongIndex = MusicPlayerService.lastPlayedSongIndex;
                    }

                    preparePlay();
                }
            } else {
                // In order mode back steps one index down; at index 0 it does nothing.
                if (MusicPlayerService.currentSongIndex != 0) {
                    if (--MusicPlayerService.currentSongIndex < 0) {
                        MusicPlayerService.currentSongIndex = 0;
                    }
                    preparePlay();
                }
            }
        }
    }

    private Runnable runHidePlayerControls = new Runnable() {
        public void run() {
            MusicPlayerActivity.this.hidePlayerControls();
        }
    };
    /**
     * Fired 600 ms after a single back click unless a second click cancels it.
     */
    private Runnable runBackClicked = new Runnable() {
        public void run() {
            MusicPlayerActivity.this.backButtonClicked(false);
        }
    };
    private boolean forceSkipToPrev = false;
    /**
     * Turns service broadcasts into mHandler messages so the views are updated in handleMessage.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Metadata change: only the queue list is reloaded, and only while it is in front.
            if (action.equals("com.torraria.bishop.service.metachanged")) {
                if (!isListIconShowing) {
                    loadTracksToListView();
                }
            } else if (action.equals("com.torraria.bishop.service.playbackcomplete")) {
                mHandler.sendEmptyMessage(PLAYSTATE_CHANGED);
            } else if (action.equals("com.torraria.bishop.service.trackbuffering")) {
                mHandler.sendEmptyMessage(NEW_TRACK_LOADING);
            } else if (action.equals("com.torraria.bishop.service.trackbuffercomplete")) {
                mHandler.sendEmptyMessage(NEW_TRACK_LOADED);
            } else if (action.equals("com.torraria.bishop.service.trackposchanged")) {
                mHandler.sendEmptyMessage(TRACK_POS_CHANGED);
            } else if (action.equals("com.torraria.bishop.service.playstatechanged")) {
                mHandler.sendEmptyMessage(PLAYSTATE_CHANGED);
            } else if (action.equals("com.torraria.bishop.service.playbackerror")) {
                if (MusicPlayerService.progressDialog != null) {
                    MusicPlayerService.progressDialog.dismiss();
                }
                mHandler.sendEmptyMessage(NEW_TRACK_LOADED);
                mHandler.sendEmptyMessage(PLAYSTATE_CHANGED);
                try {
                    textDuration.setText("00:00");
                    textCurrentPos.setText("00:00");
                    progressBar.setProgress(0);
                } catch (Exception e) {
                }
            } else if (action.equals("com.torraria.bishop.service.servicedisconnection")) {
                if (MusicPlayerService.progressDialog != null) {
                    MusicPlayerService.progressDialog.dismiss();
                }
                mHandler.sendEmptyMessage(NEW_TRACK_LOADED);
                mHandler.sendEmptyMessage(PLAYSTATE_CHANGED);
                try {
                    textDuration.setText("00:00");
                    textCurrentPos.setText("00:00");
                    progressBar.setProgress(0);
                } catch (Exception e) {
                }
                mHandler.postDelayed(preparePlayback, 1000);
            }
        }
    };

    /**
     * Fades out the album overlay to show the player controls
     */
    private void showPlayerControls() {
        // Both album views are made unclickable until onAnimationEnd turns them back on, so a tap
        // during the fade cannot start the opposite fade. The animation is kept in animeFadeOut so
        // onAnimationEnd can tell which fade ended.
        if (this.findViewById(R.id.image_anime_album_player) != null) {
            this.findViewById(R.id.image_anime_album_player).setClickable(false);
            this.findViewById(R.id.image_album_player).setClickable(false);

            animeFadeOut = BasicAnimation.runFadeOut3AnimationOn(this, (ImageView) this.findViewById(R.id.image_anime_album_player));
            animeFadeOut.setAnimationListener(this);
        }
    }

    /**
     * Fades in the album overlay to hide the player controls
     */
    private void hidePlayerControls() {
        // Cancels a pending hide runnable, sets the title bar, then fades the overlay in and keeps
        // that animation in animeFadeIn.
        handler.removeCallbacks(this.runHidePlayerControls);
        boolean isTrackInfoExists = textTrackName.getText().toString().equalsIgnoreCase("") ? false : true;

        setTitleBarControls(false);

        if (this.findViewById(R.id.image_anime_album_player) != null) {
            this.findViewById(R.id.image_anime_album_player).setClickable(false);
            this.findViewById(R.id.image_album_player).setClickable(false);

            animeFadeIn = BasicAnimation.runFadeIn3AnimationOn(this, (ImageView) this.findViewById(R.id.image_anime_album_player));
            animeFadeIn.setAnimationListener(this);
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
        // The album views take taps again once either fade has ended.
        this.findViewById(R.id.image_album_player).setClickable(true);
        this.findViewById(R.id.image_anime_album_player).setClickable(true);

        // The overlay's final visibility is set here, after the fade, because the animation alone
        // does not change it.
        if (animation.equals(animeFadeOut)) {
            ((ImageView) this.findViewById(R.id.image_anime_album_player)).setVisibility(View.GONE);
        } else if (animation.equals(animeFadeIn)) {
            ((ImageView) this.findViewById(R.id.image_anime_album_player)).setVisibility(View.VISIBLE);
            boolean isTrackInfoExists = textTrackName.getText().toString().equalsIgnoreCase("") ? false : true;
        }
        // True only after the fade-out, so the logo shows while the controls are visible and the
        // track info shows once the overlay is back.
        this.setTitleBarControls(animation.equals(this.animeFadeOut));
    }

    /**
     * Opens the screen for saving the player queue to a playlist
     */
    private void goToSaveToPlaylist() {
        String userId = AppVariables.user.authId;
        // An anonymous or empty user id gets the sign-up prompt instead of the save screen.
        if ("anonymous_user".equals(userId) || (userId.length() == 0)) {
            this.confirmSignupTorraria("" + getText(R.string.anonymous_user_save_playlist_msg));

        } else if (MusicPlayerService.playerQueue.size() >= 1) {
            if (AppVariables.playlistToSave != null) {
                if (AppVariables.playlistToSave.size() > 0) {
                    AppVariables.playlistToSave.clear();
                }
                // The shared list is emptied and set to null. In goToSaveToPlaylist_selected it is
                // filled with a single track, so the two entry points hand different values to
                // SavePlaylistActivity.
                AppVariables.playlistToSave = null;
            }
            Intent next = new Intent();
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            next.setClass(this, SavePlaylistActivity.class);
            MusicPlayerActivity.this.startActivity(next);
        }
    }

    private void goToSaveToPlaylist_selected(int trackId) {
        String userId = AppVariables.user.authId;
        if ("anonymous_user".equals(userId) || (userId.length() == 0)) {
            this.confirmSignupTorraria("" + getText(R.string.anonymous_user_save_playlist_msg));

        } else if (MusicPlayerService.playerQueue.size() >= 1) {
            if (AppVariables.playlistToSave != null) {
                if (AppVariables.playlistToSave.size() > 0) {
                    AppVariables.playlistToSave.clear();
                }
                AppVariables.playlistToSave = null;
            }
            AppVariables.playlistToSave = new ArrayList<NapTrack>();
            // trackId is a queue index here; the context menu passes longClickedTrackId.
            AppVariables.playlistToSave.add(MusicPlayerService.playerQueue.get(trackId));
            Intent next = new Intent();
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            next.setClass(this, SavePlaylistActivity.class);
            MusicPlayerActivity.this.startActivity(next);
        }
    }

    /**
     * Switches the queue list to edit mode
     */
    private void editMode() {
        // Edit mode needs at least one track. The first visible row of the normal list is carried
        // over, so the edit list opens at the same place.
        if (MusicPlayerService.playerQueue.size() >= 1) {
            editMode = true;
            int oldFirstItemPos = ((CustomListView) this.findViewById(R.id.player_queue_list)).getFirstVisiblePosition();
            loadTracksToListView();
            ((DndListView) this.findViewById(R.id.player_queue_list_edit)).setSelectionFromTop(oldFirstItemPos, 0);

            infoFlipper.showNext();
        }
    }

    /**
     * Leaves edit mode, rebinds the normal list, flips back, and saves the queue, since rows may
     * have been moved or removed.
     */
    private void editDone() {
        // if edit mode is setting off
        editMode = false;

        loadTracksToListView();
        infoFlipper.showPrevious();

        this.saveQueueIntoDb();
    }

    /**
     * Empties the queue and tears playback down in order: notify the service, clear the queue,
     * return the flipper to the player view, stop and unbind the service, reset the metadata, then
     * refresh the views. Exceptions anywhere are swallowed.
     */
    private void clearAll() {
        try {
            if (MusicPlayerService.playerQueue.size() >= 1) {
                try {
                    if (acService != null) {
                        // sendUserPlaybackEvents(false) is called while the queue still holds its
                        // tracks.
                        acService.sendUserPlaybackEvents(false);
                    }
                } catch (Exception ex) {
                }

                Log.d("", "button_clear clicked");
                if (MusicPlayerService.playerQueue != null) {
                    MusicPlayerService.playerQueue.clear();
                }

                // From the edit view the flipper moves forward instead of back, the same way
                // onClick leaves the list.
                if (!editMode) {
                    infoFlipper.showPrevious();
                } else {
                    infoFlipper.showNext();
                }
                editMode = false;

                // Rotates the icon back and toggles isListIconShowing, as leaving the list through
                // onClick does.
                applyRotation(0, -90);
                isListIconShowing = !isListIconShowing;

                // The service is stopped and unbound before stopService, and acService is set to
                // null, so later play clicks go through restartAudioService.
                try {
                    if (acService != null) {
                        acService.stop();
                        AudioUtils.unbindFromService(this);
                        acService = null;
                    }
                } catch (Exception ex) {
                }

                stopService(new Intent(this, MusicPlayerService.class));

                // After the reset, loadMetaData shows the no-track layout (the queue is empty) and
                // loadAlbumImage takes its placeholder or request path.
                MusicPlayerService.resetMetaData();
                loadMetaData();
                loadAlbumImage();

                ((LinearLayout) this.findViewById(R.id.player_controls)).setVisibility(View.VISIBLE);
                textCurrentPos.setText("00:00");
                progressBar.setProgress(0);
                setTitleBarControls(false);

                // Makes sure the database controller exists before a DBTaskManager task runs.
                DatabaseController.getInstance(context);
                DBTaskManager dbTaskManager = new DBTaskManager(context, 5);
                dbTaskManager.execute("");

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Debounces art requests: any pending request is cancelled and a new one is queued 5 s out.
     * For example, calls for albums A and B within 5 s send only B, 5 s after the second call.
     */
    private void requestAlbumImage(String albumId) {
        try {
            albumid = albumId;
            this.mHandler.removeCallbacks(albumImageRequest);
            this.mHandler.postDelayed(albumImageRequest, 5000);
        } catch (Exception ex) {
        }

    }

    private String albumid = "";
    /**
     * Hides the spinner 30 s after a request, in case no image has arrived to hide it earlier.
     */
    private Runnable spinnerCloseTimer = new Runnable() {
        public void run() {
            try {
                MusicPlayerActivity.this.findViewById(R.id.full_album_loading_spinner).setVisibility(View.GONE);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Sends the request for the stored album id and shows the spinner. If sending throws, the
     * spinner is hidden again at once.
     */
    private Runnable albumImageRequest = new Runnable() {
        public void run() {
            try {
                MusicPlayerActivity.this.albumImageTransaction();

                MusicPlayerActivity.this.findViewById(R.id.full_album_loading_spinner).setVisibility(View.VISIBLE);
                MusicPlayerActivity.this.mHandler.removeCallbacks(spinnerCloseTimer);
                MusicPlayerActivity.this.mHandler.postDelayed(spinnerCloseTimer, 30000);
            } catch (Exception ex) {
                MusicPlayerActivity.this.findViewById(R.id.full_album_loading_spinner).setVisibility(View.GONE);
            }

        }
    };

    private Runnable closeDialogBox = new Runnable() {
        public void run() {
            if (MusicPlayerService.progressDialog != null) {
                MusicPlayerService.progressDialog.dismiss();
            }
        }
    };

    /**
     * Dismisses any open service dialog before showing a new one, so only one loading dialog is up
     * at a time. The dialog is kept in the service's static field so other code can dismiss it.
     */
    private Runnable popupDialogBox = new Runnable() {
        public void run() {
            if (MusicPlayerService.progressDialog != null) {
                MusicPlayerService.progressDialog.dismiss();
            }
            MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(context, getText(R.string.progress_dialog_loading_text), dialogListener);
        }
    };


    /**
     * Requests the art for the album id saved by requestAlbumImage; the bitmap returns through
     * netResultReceived.
     */
    private void albumImageTransaction() {
        networkController = NetworkController.getInstance();
        networkController.albumImageTransaction_(albumid, this);
        networkController.closeNetwork();
        isInConnectingState = true;
    }

    // Network Handler

    @Override
    public void netResultReceived(NetworkResponse netres) {
        // Every result first closes the loading dialog and clears the connecting flag, whatever
        // kind of result it is.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        this.errorCode = netres.errorCode;
        isInConnectingState = false;

        // A result rejected by checkNetworkError stops here and blocks later art loads in
        // onResume.
        if (this.checkNetworkError(netres)) {
            hasNetworkError = true;
            return;
        }

        // After a re-login, a result without a bitmap stops the player, resets the position, and
        // replays the current queue track after 100 ms.
        if (this.reloadAfterLogin(netres)) {
            if (netres.bitmap == null) {
                try {
                    if (acService != null) {
                        acService.stop();
                    }

                } catch (Exception ex) {
                }
                textCurrentPos.setText("00:00");
                progressBar.setProgress(0);
                if (MusicPlayerService.playerQueue.size() > MusicPlayerService.currentSongIndex) {
                    this.currentTrackInfo = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex);
                    this.mHandler.postDelayed(this.popupDialogBox, 100);
                    mHandler.postDelayed(preparePlayback, 100);
                }
                return;
            }
        }

        // Art results carry a bitmap. It is posted to handler, so the three image views are set on
        // the main thread.
        if ((netres.responseStatus == NetworkController.NET_RES_SUCCESS) && (netres.bitmap != null)) {
            final Bitmap imageBitmap = netres.bitmap;
            Runnable updater = new Runnable() {
                @Override
                public void run() {
                    MusicPlayerActivity.this.findViewById(R.id.full_album_loading_spinner).setVisibility(View.GONE);

                    albumImage.setImageBitmap(imageBitmap);
                    albumAnimeImage.setImageBitmap(imageBitmap);
                    albumIcon.setImageBitmap(imageBitmap);
                }
            };
            handler.post(updater);

        } else if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
            // Track lists: currentTrackInfo is reset to an empty track and then filled from the
            // response.
            this.currentTrackInfo = new NapTrack();
            int cnt = ((ArrayList<NapTrack>) netres.response).size();
            // an album's tracks end with a repeat of the last one, as the album screens know
            if ((netres.requestType == NetworkController.CMD_TRACK_BY_ALBUM) && (cnt > 1)) {
                cnt--;
            }

            if (cnt > 0) {
                for (int i = 0; i < cnt; i++) {
                    // without a track id the whole list is queued, otherwise only the matching track
                    if (mTrackId == null) {
                        // The first track goes through playbackCurrentTrack, which moves
                        // currentSongIndex onto it. The others are appended afterwards and do not
                        // move that index, so the delayed playback starts at the first track.
                        // Every queued track gets trackEventType 5001, and the queue is saved
                        // after each append.
                        if (i == 0) {
                            this.currentTrackInfo = ((ArrayList<NapTrack>) netres.response).get(i);
                            this.currentTrackInfo.trackEventType = "5001";
                            this.playbackCurrentTrack();
                        } else {
                            NapTrack trackInfo = ((ArrayList<NapTrack>) netres.response).get(i);
                            trackInfo.trackEventType = "5001";
                            MusicPlayerService.playerQueue.add(trackInfo);
                            this.saveQueueIntoDb();
                        }
                    } else if (((ArrayList<NapTrack>) netres.response).get(i).trackId.equalsIgnoreCase(mTrackId)) {
                        this.currentTrackInfo = ((ArrayList<NapTrack>) netres.response).get(i);
                        this.currentTrackInfo.trackEventType = "5001";
                        this.playbackCurrentTrack();
                        break;
                    }
                }

            }
        } else {
            final int error_code = netres.errorCode;
            if (netres.responseStatus != NetworkController.NET_RES_SUCCESS) {
                if (netres.errorCodeName != null) {
                    // An unauthorized status goes to sessionError; any other named error is shown
                    // in a dialog on the UI thread.
                    if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
                        this.sessionError();
                    } else {
                        final String errorMessage = netres.errorCodeName;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(R.string.ok_button_text), dialogListener);
                            }
                        });
                    }
                } else {
                    // Without an error name, only a log line is written. Code 405 chooses the
                    // session-timeout text, anything else the unexpected-error text.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String errorMsg = getText(R.string.unexpected_error) + "";
                            switch (error_code) {
                                case 405:
                                    errorMsg = getText(R.string.session_timeout_msg) + "";
                                    break;
                            }
                            Log.d("", errorMsg);
                        }
                    });
                }
            }
        }
    }


    /**
     * This function loads the current album image from the cache into the
     * player image views, requesting it from the network when not cached.
     */
    private void loadAlbumImage() {
        // Needs a non-empty album id. The cached bitmap is tried first, and running out of memory
        // while decoding counts as a miss.
        if (!"".equals(MusicPlayerService.trackAlbumId) && (MusicPlayerService.trackAlbumId != null)) {
            try {
                albumImageBitmap = NapFileUtils.cachedImageForId(MusicPlayerService.trackAlbumId, false);
            } catch (OutOfMemoryError ex) {
                albumImageBitmap = null;
            } catch (Exception ex) {
                albumImageBitmap = null;
                ex.printStackTrace();
            }
            // On a miss the placeholders are shown and a network request is scheduled through the
            // 5 s debounce.
            if (albumImageBitmap == null) {
                albumImage.setImageResource(R.drawable.no_image_fs);
                albumAnimeImage.setImageResource(R.drawable.no_image_fs);
                albumIcon.setImageResource(R.drawable.no_image_list);

                if (MusicPlayerService.trackAlbumId != null) {
                    this.requestAlbumImage(MusicPlayerService.trackAlbumId);
                }

            } else {
                albumImage.setImageBitmap(albumImageBitmap);
                albumAnimeImage.setImageBitmap(albumImageBitmap);
                albumIcon.setImageBitmap(albumImageBitmap);
            }
        } else {
            // With no album id the placeholders are shown and the spinner hidden.
            albumImage.setImageResource(R.drawable.no_image_fs);
            albumAnimeImage.setImageResource(R.drawable.no_image_fs);
            albumIcon.setImageResource(R.drawable.no_image_list);
            this.findViewById(R.id.full_album_loading_spinner).setVisibility(View.GONE);
        }
    }

    /**
     * Like loadAlbumImage, but a cache miss leaves the views as they are and sends no request.
     */
    private void loadAlbumImageFromCache() {
        if (!"".equals(MusicPlayerService.trackAlbumId) && (MusicPlayerService.trackAlbumId != null)) {
            try {
                albumImageBitmap = NapFileUtils.cachedImageForId(MusicPlayerService.trackAlbumId, false);
            } catch (OutOfMemoryError ex) {
                albumImageBitmap = null;
            } catch (Exception ex) {
                albumImageBitmap = null;
                ex.printStackTrace();
            }
            if (albumImageBitmap != null) {
                albumImage.setImageBitmap(albumImageBitmap);
                albumAnimeImage.setImageBitmap(albumImageBitmap);
                albumIcon.setImageBitmap(albumImageBitmap);
            }
        } else {
            albumImage.setImageResource(R.drawable.no_image_fs);
            albumAnimeImage.setImageResource(R.drawable.no_image_fs);
            albumIcon.setImageResource(R.drawable.no_image_list);
            this.findViewById(R.id.full_album_loading_spinner).setVisibility(View.GONE);
        }
    }

    /**
     * This function shows the meta-data (title, artist, album) and the
     * playback position of the current track
     */
    private void loadMetaData() {
        // An empty queue shows the no-track layout instead of the detail texts.
        if (MusicPlayerService.playerQueue.size() < 1) {
            this.findViewById(R.id.player_detail_metadata).setVisibility(View.GONE);
            this.findViewById(R.id.text_no_track_layout).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.text_no_track_layout).setVisibility(View.GONE);
            this.findViewById(R.id.player_detail_metadata).setVisibility(View.VISIBLE);

            textTrackName.setText(MusicPlayerService.trackTitle);
            textArtistName.setText(getText(R.string.by) + ": " + MusicPlayerService.trackArtist);
            textDetailTrackName.setText(MusicPlayerService.trackTitle);
            textDetailArtistName.setText(getText(R.string.by) + ": " + MusicPlayerService.trackArtist);
            textDetailAlbumName.setText(getText(R.string.on) + ": " + MusicPlayerService.trackAlbum);

            // Called with true, so the title bar shows the logo and title until an overlay fade
            // changes it.
            setTitleBarControls(true);

            if (MusicPlayerService.duration == null) {
                textDuration.setText("");
            } else {
                textDuration.setText(MusicPlayerService.duration);
            }

            // With a service bound, the duration label is set to 00:00 here and is filled in again
            // by the next position tick.
            if (acService != null) {
                textDuration.setText("00:00");
                textCurrentPos.setText("00:00");
                if (textScrubberPos.getVisibility() != View.VISIBLE) {
                    progressBar.setProgress(0);
                }
                try {
                    // Milliseconds are divided by 1000 for the label. For example, 61000 ms
                    // becomes 61 seconds before formatting; the bar itself keeps milliseconds.
                    int trackPosInSecond = (int) (acService.getTrackPosition() / 1000);
                    if (trackPosInSecond != -1) {
                        progressBar.setMax((int) acService.getTrackDuration());
                        if (textScrubberPos.getVisibility() != View.VISIBLE) {
                            progressBar.setProgress((int) acService.getTrackPosition());
                        }
                        textCurrentPos.setText(NapUtils.convertDurationSecondsToString(trackPosInSecond));
                        if (textCurrentPos.getText().length() > 5) {
                            textCurrentPos.setText("00:00");
                        }
                    }
                } catch (Exception ex) {
                    textCurrentPos.setText("00:00");
                    progressBar.setProgress(0);
                }
            }
        }

    }

    /**
     * loads napTracks from local and update list-view
     */
    private void loadTracksToListView() {
        // Synchronized on the activity, so two callers cannot both create adapters. The view work
        // is posted with runOnUiThread because callers include the broadcast receiver and playback
        // paths.
        synchronized (this) {
            // Tracks extisted or not
            if (MusicPlayerService.playerQueue.size() >= 1) {
                // Nothing happens when the current index is past the end of the queue.
                if (MusicPlayerService.playerQueue.size() > MusicPlayerService.currentSongIndex) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!editMode) {
                                // if list is empty else update the list
                                if (napListAdapter == null) {
                                    // The adapter is created once from the service's queue and
                                    // reused. Later calls rebind it and call notifyDataSetChanged.
                                    napListAdapter = new NapListAdapter(context, MusicPlayerService.playerQueue, AppConstants.listType_player_queue);
                                    // set list adapte
                                    ((CustomListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list)).setAdapter(napListAdapter);

                                    // set selected click listners
                                    ((CustomListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> list,
                                                                View view,
                                                                int position,
                                                                long id) {
                                            // Tapping the current, error-free row toggles play and
                                            // pause. Any other row, or the current row when marked
                                            // withError, becomes the current index and is
                                            // prepared. The row id is used directly as the queue
                                            // index.
                                            if (((int) id == MusicPlayerService.currentSongIndex) && (MusicPlayerService.playerQueue.get((int) id).withError == false)) {
                                                MusicPlayerActivity.this.clickPlayPauseButton();
                                            } else {
                                                MusicPlayerService.currentSongIndex = (int) id;
                                                MusicPlayerActivity.this.preparePlay();
                                                MusicPlayerActivity.this.loadTracksToListView();
                                            }
                                        }
                                    });

                                    // remembers the long-clicked track for the context menu
                                    ((CustomListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                                        @Override
                                        public boolean onItemLongClick(
                                                AdapterView<?> list,
                                                View view,
                                                int position,
                                                long id) {
                                            // Returns false, so the long press goes on to the
                                            // context menu registered in initControls.
                                            longClickedTrackId = (int) id;
                                            longClickedAlbumId = MusicPlayerService.playerQueue.get((int) id).albumId;
                                            longClickedAlbumUrl = MusicPlayerService.playerQueue.get((int) id).albumDetailUrl;
                                            longClickedArtistName = MusicPlayerService.playerQueue.get((int) id).artistName;
                                            longClickedGenre = MusicPlayerService.playerQueue.get((int) id).genre;
                                            longClickedReleased = MusicPlayerService.playerQueue.get((int) id).albumReleased;
                                            clickedNapTrack = MusicPlayerService.playerQueue.get((int) id);
                                            return false;
                                        }
                                    });
                                } else {
                                    ((CustomListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list)).setAdapter(napListAdapter);

                                    napListAdapter.notifyDataSetChanged();
                                    MusicPlayerActivity.this.setProgressBarIndeterminateVisibility(true);
                                }
                            } else {
                                if (napListEditAdapter == null) {
                                    // The edit adapter gets oHandler, so its delete icons call
                                    // onClickFromApapter.
                                    napListEditAdapter = new NapListEditAdapter(context, MusicPlayerService.playerQueue, AppConstants.listType_player_queue_edit, oHandler);
                                    // set list adapte
                                    ((DndListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list_edit)).setAdapter(napListEditAdapter);

                                    // set selected click listners
                                    ((DndListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list_edit)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> list,
                                                                View view,
                                                                int position,
                                                                long id) {

                                        }
                                    });
                                    //drag and drop handler
                                    ((DndListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list_edit)).setDragListener(new DndListView.DragListener() {
                                        public void drag(int from, int to) {
                                        }
                                    });
                                    ((DndListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list_edit)).setDropListener(new DndListView.DropListener() {
                                        public void drop(int from, int to) {
                                            // A drop moves the track in the queue and fixes the
                                            // current index in moveItem.
                                            moveItem(from, to);
                                        }
                                    });
                                } else {

                                    ((DndListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list_edit)).setAdapter(napListEditAdapter);
                                    napListEditAdapter.notifyDataSetChanged();
                                    MusicPlayerActivity.this.setProgressBarIndeterminateVisibility(true);
                                }
                            }
                        }
                    });
                    ((CustomListView) this.findViewById(R.id.player_queue_list)).setSelectionFromTop(MusicPlayerService.currentSongIndex, 120);
                }
            }
        }
    }

    /**
     * Edit Mode: moving the item
     */
    private void moveItem(int from, int to) {
        // Moves a track and keeps currentSongIndex on the same track. For example, with current 3,
        // moving 1 to 4 gives current 2; moving 5 to 2 gives current 4; moving 3 itself makes the
        // target index current.
        NapTrack tmpNapTrack = MusicPlayerService.playerQueue.get(from);

        MusicPlayerService.playerQueue.remove(from);

        MusicPlayerService.playerQueue.add(to, tmpNapTrack);
        if (from == MusicPlayerService.currentSongIndex) {
            MusicPlayerService.currentSongIndex = to;
        } else if (from < MusicPlayerService.currentSongIndex) {
            if (to >= MusicPlayerService.currentSongIndex) {
                MusicPlayerService.currentSongIndex--;
            }
        } else if (from > MusicPlayerService.currentSongIndex) {
            if (to <= MusicPlayerService.currentSongIndex) {
                MusicPlayerService.currentSongIndex++;
            }
        }

        // The new order is saved right after each move.
        this.saveQueueIntoDb();

        // Keeps the edit list scrolled where it was after the reload.
        int oldFirstItemPos = ((DndListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list_edit)).getFirstVisiblePosition();

        loadTracksToListView();
        ((DndListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list_edit)).setSelectionFromTop(oldFirstItemPos, 0);
    }

    /**
     * Edit Mode: removing the item
     */
    private void removeItem(int pos) {
        // Removing a track before the current one shifts the index down to follow it. Removing the
        // current track keeps the index, which then points at the next track.
        if (pos < MusicPlayerService.currentSongIndex) {
            MusicPlayerService.currentSongIndex--;
        }

        MusicPlayerService.removeTrackFromQueue(pos);
        if (napListEditAdapter != null) {
            napListEditAdapter.notifyDataSetChanged();
        }

        int oldFirstItemPos = ((DndListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list_edit)).getFirstVisiblePosition();

        loadTracksToListView();
        ((DndListView) MusicPlayerActivity.this.findViewById(R.id.player_queue_list_edit)).setSelectionFromTop(oldFirstItemPos, 0);
    }

    /**
     * Does nothing while the service is still preparing a track. Without a service it restarts the
     * service and tells the user to try again. Otherwise preparePlayback runs after 100 ms.
     */
    private void preparePlay() {
        if (MusicPlayerService.onPlaybackPreparing == false) {
            if (acService == null) {
                restartAudioService();
                runOnUiThread(new Runnable() {
                    public void run() {
                        errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text), dialogListener);
                    }
                });
            } else {
                mHandler.postDelayed(preparePlayback, 100);
            }
        }
    }

    /**
     * Returns quietly for a missing or empty queue or an index past its end. Otherwise it copies
     * the current track's fields into the service's static fields, which loadMetaData and
     * loadAlbumImage read, and starts the track.
     */
    private Runnable preparePlayback = new Runnable() {
        public void run() {
            if (MusicPlayerService.playerQueue == null) {
                return;
            }
            if (MusicPlayerService.playerQueue.size() < 1) {
                return;
            }
            if (MusicPlayerService.playerQueue.size() <= MusicPlayerService.currentSongIndex) {
                return;
            }

            int index = MusicPlayerService.currentSongIndex;
            MusicPlayerService.track_id = MusicPlayerService.playerQueue.get(index).trackId;
            MusicPlayerService.duration = MusicPlayerService.playerQueue.get(index).duration;
            MusicPlayerService.trackTitle = MusicPlayerService.playerQueue.get(index).trackTitle;
            MusicPlayerService.trackArtist = MusicPlayerService.playerQueue.get(index).artistName;
            MusicPlayerService.trackAlbum = MusicPlayerService.playerQueue.get(index).albumTitle;
            MusicPlayerService.trackAlbumId = MusicPlayerService.playerQueue.get(index).albumId;
            // Example text for track "T" on album "A" by "B": T, a blank line, then "Album: A" and
            // "Artist: B" on separate lines, with the labels taken from resources.
            MusicPlayerService.trackInfo = MusicPlayerService.playerQueue.get(index).trackTitle + "\n\n" +
                    getText(R.string.album) + ": " + MusicPlayerService.playerQueue.get(index).albumTitle + "\n" +
                    getText(R.string.artist) + ": " + MusicPlayerService.playerQueue.get(index).artistName;

            MusicPlayerActivity.this.playNewTrack();
        }
    };

    /**
     * Handles the two title-bar icons and the play button.
     */
    public void onClick(View v) {
        if ((v.getId() == R.id.title_bar_list_image) || (v.getId() == R.id.title_bar_album_image)) {
            // To switch between list and normal play view
            setPlayerControls();
            // Opening the list needs a non-empty queue. The flipper moves forward, the icon
            // rotates to 90 degrees and the player controls are hidden.
            if (this.isListIconShowing) {
                // if player queue not empty
                if (MusicPlayerService.playerQueue.size() < 1) {
                    return;
                }
                infoFlipper.showNext();
                loadTracksToListView();

                // To set rotate
                applyRotation(0, 90);
                ((LinearLayout) this.findViewById(R.id.player_controls)).setVisibility(View.GONE);
            } else {
                ((LinearLayout) this.findViewById(R.id.player_controls)).setVisibility(View.VISIBLE);
                // From the edit view the flipper moves forward instead of back, and edit mode
                // ends.
                if (!editMode) {
                    infoFlipper.showPrevious();
                } else {
                    infoFlipper.showNext();
                }
                editMode = false;
                applyRotation(0, -90);
            }

            // Toggled only after a flip actually happened, since the empty-queue case returned
            // earlier.
            this.isListIconShowing = !this.isListIconShowing;

        } else if (v.getId() == R.id.button_play_or_pause) {
            this.clickPlayPauseButton();
        }
    }

    /**
     * Without a service, the service is restarted and the user is told to retry. With tracks, a
     * missing index or a track without a url does nothing.
     */
    private void clickPlayPauseButton() {
        if (acService == null) {
            restartAudioService();
            runOnUiThread(new Runnable() {
                public void run() {
                    errorDialog = NapUtils.showAlertDialogWithButton(context, "Unable to play at this moment. Try again", "OK", dialogListener);
                }
            });
        } else if (MusicPlayerService.playerQueue.size() >= 1) {
            try {
                // nothing playable at the current index
                if ((MusicPlayerService.playerQueue.size() <= MusicPlayerService.currentSongIndex)
                        || (MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackUrl == null)) {
                    return;
                }

                // A player that is not initialised goes through the full prepare path instead of
                // play.
                if (!acService.isInitialized()) {
                    preparePlay();
                } else if (acService.isPlaying()) {
                    acService.pause();
                } else {
                    acService.play();
                }
            } catch (Exception ex) {
            }

            // Refreshes the list icons while the list is in front.
            try {
                if (!isListIconShowing) {
                    loadTracksToListView();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Copies this screen's error dialog into the base field so the base handler sees it. The value
     * -2 is DialogInterface.BUTTON_NEGATIVE; only that button of the clear-all dialog clears the
     * queue, and every other click goes to the base handler.
     */
    public void onClick(DialogInterface dialog, int which) {
        super.errorDialog = this.errorDialog;
        if (isClearAllEvent == true && which == -2) {
            isClearAllEvent = false;
            this.clearAll();
        } else {
            super.onClick(dialog, which);
        }
    }


    /**
     * This function plays the current song audio
     */
    private void playNewTrack() {

        // Anonymous users get the login prompt instead of playback; the list is reloaded in both
        // cases. A missing service gets the restart and retry dialog.
        try {
            if (acService == null) {
                restartAudioService();
                runOnUiThread(new Runnable() {
                    public void run() {
                        errorDialog = NapUtils.showAlertDialogWithButton(context, "Unable to play at this moment. Try again later", "OK", dialogListener);
                    }
                });
            } else {
                if (AppVariables.user.authId.equalsIgnoreCase("anonymous_user") == true) {
                    this.loginRequired();
                } else {
                    if (MusicPlayerService.playerQueue.size() <= MusicPlayerService.currentSongIndex) {
                        return;
                    }
                    // The service loads the track by its id.
                    acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);

                }
                try {
                    this.loadTracksToListView();
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error starting to stream audio.", e);
        }


    }

    /**
     * Only the delete icon is handled; other ids from the adapter are ignored.
     */
    @Override
    public void onClickFromApapter(int pos, int id) {
        if (id == R.id.list_delete_icon_edit) {
            this.removeItem(pos);
        }
    }

    /**
     * Public retry entry; it goes through preparePlay, so the current index is prepared again.
     */
    public void retry() {
        this.preparePlay();
    }

    /*
     * Sets the shuffle and repeat button icons from the current modes
     */
    private void suffleRepeatValidate() {
        // repeatMode 0 is off, 2 repeats all tracks and 1 repeats one track; shuffleMode 0 is off
        // and 1 is on. Other values leave the icon unchanged.
        if (MusicPlayerService.repeatMode == 0) {
            ((Button) this.findViewById(R.id.image_repeat_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.repeat_off, 0, 0, 0);

        } else if (MusicPlayerService.repeatMode == 2) {
            ((Button) this.findViewById(R.id.image_repeat_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.repeat_on, 0, 0, 0);


        } else if (MusicPlayerService.repeatMode == 1) {
            ((Button) this.findViewById(R.id.image_repeat_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.repeat_one_song, 0, 0, 0);
        }


        if (MusicPlayerService.shuffleMode == 0) {
            ((Button) this.findViewById(R.id.image_shuffle_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.shuffle_off, 0, 0, 0);

        } else if (MusicPlayerService.shuffleMode == 1) {
            ((Button) this.findViewById(R.id.image_shuffle_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.shuffle_on, 0, 0, 0);
        }
    }

    /**
     * Cycles 0, 2, 1 and back to 0 with a matching icon, and only when the queue has tracks.
     */
    private void repeat() {
        if (MusicPlayerService.playerQueue.size() >= 1) {
            if (MusicPlayerService.repeatMode == 0) {
                ((Button) this.findViewById(R.id.image_repeat_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.repeat_on, 0, 0, 0);

                // Repeat all tracks in playlist
                MusicPlayerService.repeatMode = 2;
            } else if (MusicPlayerService.repeatMode == 2) {
                ((Button) this.findViewById(R.id.image_repeat_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.repeat_one_song, 0, 0, 0);

                // Repeat current track only
                MusicPlayerService.repeatMode = 1;
            } else if (MusicPlayerService.repeatMode == 1) {
                ((Button) this.findViewById(R.id.image_repeat_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.repeat_off, 0, 0, 0);

                // Repeat feature off
                MusicPlayerService.repeatMode = 0;
            }

        }
    }

    /**
     * shuffleQueue is cleared on every toggle. Turning shuffle on refills it with every index; for
     * example, 4 tracks give [0, 1, 2, 3].
     */
    private void shuffle() {
        if (MusicPlayerService.playerQueue.size() >= 1) {

            if (MusicPlayerService.shuffleQueue != null) {
                MusicPlayerService.shuffleQueue.clear();
            }

            if (MusicPlayerService.shuffleMode == 0) {
                ((Button) this.findViewById(R.id.image_shuffle_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.shuffle_on, 0, 0, 0);
                MusicPlayerService.shuffleMode = 1;
                for (int i = 0; i < MusicPlayerService.playerQueue.size(); i++) {
                    MusicPlayerService.shuffleQueue.add(i);
                }
            } else if (MusicPlayerService.shuffleMode == 1) {
                ((Button) this.findViewById(R.id.image_shuffle_player_queue)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.shuffle_off, 0, 0, 0);
                MusicPlayerService.shuffleMode = 0;
            }
        }
    }

    /**
     * Flips between the list icon and the album icon in the title bar
     *
     * @param start start angle in degrees
     * @param end   end angle in degrees
     */
    private void applyRotation(float start, float end) {
        // Find the center of image
        final float centerX = listIcon.getWidth() / 2.0f;
        // The pivot uses the list icon's width and the album icon's height, so both icons are
        // taken to be the same size.
        final float centerY = albumIcon.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final FlipViewAnimation rotation = new FlipViewAnimation(start, end, centerX, centerY);
        rotation.setDuration(300);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // DisplayNextView gets the current flag and both icons, for the second half of the flip.
        rotation.setAnimationListener(new DisplayNextView(this.isListIconShowing, listIcon, albumIcon));

        // Whichever icon is showing now starts the rotation; callers toggle isListIconShowing
        // after this call.
        if (this.isListIconShowing) {
            listIcon.startAnimation(rotation);
        } else {
            albumIcon.startAnimation(rotation);
        }
    }

    /**
     * The activity instance is built with clickedNapTrack only to name its class in the intent; no
     * extras are added here.
     */
    public void goToArtistDetail() {
        Intent next = new Intent();
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ArtistDetailActivity ada = new ArtistDetailActivity(this.clickedNapTrack);
        next.setClass(context, ada.getClass());
        MusicPlayerActivity.this.startActivity(next);
    }

    /**
     * As with the artist screen, the constructor takes the album details and the intent names only
     * the class.
     */
    private void goToSelectedAlbumDetail(String albumId, String albumDetailUrl, String artist_name, String genre, String released) {

        Intent next = new Intent();
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AlbumDetailActivity ada = new AlbumDetailActivity(albumId, albumDetailUrl, artist_name, genre, released);
        next.setClass(context, ada.getClass());
        MusicPlayerActivity.this.startActivity(next);
    }

    /**
     * Menu ids: 4 play now, 7 view album, 10 view artist, 6 save to playlist, 8 cancel. The header
     * and the play icon are reused for the first four.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        String title = getText(R.string.play_song) + "";
        menu.setHeaderTitle(title);
        menu.add(0, 4, 0, "  " + getText(R.string.play_now)).setIcon(R.drawable.menu_play_now);
        menu.add(0, 7, 0, "  " + getText(R.string.view_album)).setIcon(R.drawable.menu_play_now);
        menu.add(0, 10, 0, "  " + getText(R.string.view_artist)).setIcon(R.drawable.menu_play_now);
        menu.add(0, 6, 0, "  " + getText(R.string.save_to_playlist)).setIcon(R.drawable.menu_play_now);
        menu.add(0, 8, 0, "  " + getText(R.string.cancel)).setIcon(R.drawable.menu_cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Play now makes the long-clicked index current, prepares it and reloads the list.
            // Nothing happens until a track has been long-clicked.
            case 4:
                if (this.longClickedTrackId == -1) {
                    return true;
                }

                MusicPlayerService.currentSongIndex = this.longClickedTrackId;
                preparePlay();
                this.loadTracksToListView();
                return true;
            // Saves only the long-clicked track.
            case 6:
                this.goToSaveToPlaylist_selected(this.longClickedTrackId);
                return true;
            // Opens the album only when both the album id and its detail url are known.
            case 7:
                if (this.longClickedAlbumId == null) {
                    return true;
                } else if (this.longClickedAlbumUrl == null) {
                    return true;
                } else {
                    this.goToSelectedAlbumDetail(this.longClickedAlbumId, this.longClickedAlbumUrl, this.longClickedArtistName, this.longClickedGenre, this.longClickedReleased);
                    return true;
                }
            case 8:
                return true;
            case 10:
                this.goToArtistDetail();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Cyan for focus, white otherwise, for the three detail labels; other ids are ignored.
     */
    private void setImageFocusChanged(int id, boolean hasFocus) {
        if (id == R.id.text_detail_album_name_player) {
            if (hasFocus) {
                ((TextView) this.findViewById(R.id.text_detail_album_name_player)).setTextColor(Color.CYAN);
            } else {
                ((TextView) this.findViewById(R.id.text_detail_album_name_player)).setTextColor(Color.WHITE);
            }
        } else if (id == R.id.text_detail_artist_name_player) {
            if (hasFocus) {
                ((TextView) this.findViewById(R.id.text_detail_artist_name_player)).setTextColor(Color.CYAN);
            } else {
                ((TextView) this.findViewById(R.id.text_detail_artist_name_player)).setTextColor(Color.WHITE);
            }
        } else if (id == R.id.text_detail_track_name_player) {
            if (hasFocus) {
                ((TextView) this.findViewById(R.id.text_detail_track_name_player)).setTextColor(Color.CYAN);
            } else {
                ((TextView) this.findViewById(R.id.text_detail_track_name_player)).setTextColor(Color.WHITE);
            }
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
        this.setImageFocusChanged(v.getId(), hasFocus);
    }


    /**
     * Action 0 is MotionEvent.ACTION_DOWN: the label takes focus and turns cyan. Action 1 is
     * ACTION_UP: all three labels go back to white. It returns false, so the click listeners still
     * fire.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == 0) {
            if (v.hasFocus() == false) {
                v.requestFocus();
            }

            this.setImageFocusChanged(v.getId(), true);
        } else if (event.getAction() == 1) {
            ((TextView) this.findViewById(R.id.text_detail_artist_name_player)).setTextColor(Color.WHITE);
            ((TextView) this.findViewById(R.id.text_detail_album_name_player)).setTextColor(Color.WHITE);
            ((TextView) this.findViewById(R.id.text_detail_track_name_player)).setTextColor(Color.WHITE);
        }
        return false;
    }

    /**
     * On the first press of a volume key the bar is set from the stream's current level before the
     * key goes to super; held-key repeats go straight to super.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean rv = false;
        if (((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) && (event.getRepeatCount() == 0)) {
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volControl.setProgress(curVolume);

            rv = super.onKeyDown(keyCode, event);
        } else {
            rv = super.onKeyDown(keyCode, event);
        }

        return rv;
    }
}
