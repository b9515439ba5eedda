/*
 * Runs the player screen for a playback queue held in static fields of MusicPlayerService: it
 * lists the queue, shows the current track's text, album art and progress, and sends button, touch
 * and key input to the bound service reference acService. Service status broadcasts reach
 * mStatusListener, which either refreshes the list directly or posts a what-code to mHandler, and
 * mHandler updates controls, progress and dialogs on the thread that created it. Starting a track
 * always goes through preparePlay, which shows the shared loading dialog and posts
 * preparePlayback; that copies the chosen queue entry into the service's now-playing fields and
 * then calls playNewTrack. The list has a normal mode and an edit mode with drag-to-reorder and
 * delete, and both adapters wrap the service's queue list itself. A full-screen mode cycles timed
 * views on handler until a touch or key brings back its controls, which hide again after 30
 * seconds without focus changes.
 */
package com.torraria.bishop.activities.eva;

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
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapListEditAdapter;
import com.torraria.bishop.adapters.eva.NapListAdapter;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.controls.DndListView;
import com.torraria.bishop.model.AdapterObjectHandler;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.AudioUtils;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;
import com.torraria.bishop.util.animation.DisplayNextView;
import com.torraria.bishop.util.animation.FlipViewAnimation;

import java.util.Random;

public class MusicPlayerActivity extends BishopActivity implements NetResultHandler, View.OnClickListener,
        DialogInterface.OnClickListener, AdapterObjectHandler, View.OnTouchListener, View.OnFocusChangeListener,
        Animation.AnimationListener {

    /**
     * What-codes for mHandler messages. mStatusListener maps service broadcast actions to them,
     * and onStop removes every pending message with each of these codes so none is handled after
     * the screen stops.
     */
    private final static int REFRESH = 1;

    private final static int ERROR = 2;

    private final static int NEW_TRACK_LOADING = 3;

    private final static int NEW_TRACK_LOADED = 4;

    private final static int TRACK_POS_CHANGED = 5;

    private final static int PLAYSTATE_CHANGED = 6;

    /**
     * Set and cleared together with isFullScreenMode in changeScreenMode. While true,
     * setPlayerControls, both clickPlayPauseButton overloads and the metachanged broadcast skip
     * rebuilding the queue list, resetFullAnimation returns at once in full-screen mode, and
     * applyRotation animates listIcon instead of albumIcon.
     */
    private boolean isListIconShowing = false;

    // error checking
    public int errorCount = 0;

    private ProgressBar progressBar;

    private ViewFlipper infoFlipper;

    private ImageView listIcon;

    private ImageView albumIcon;

    private ImageView albumImage;

    /**
     * Copied from every network response except the early-returning favorite success in
     * netResultReceived; nothing in this class reads it back.
     */
    private int errorCode;

    /**
     * The most recent alert opened by this class; onClick(DialogInterface, int) copies it into the
     * superclass field of the same name before delegating, so the base dialog handling works on
     * this dialog.
     */
    private AlertDialog errorDialog;

    private TextView textCurrentPos;

    /**
     * This activity as an AdapterObjectHandler; the edit adapter receives it so that tapping a
     * row's delete icon reaches onClickFromApapter.
     */
    private AdapterObjectHandler oHandler = this;

    private NapListAdapter napListAdapter;

    private NapListEditAdapter napListEditAdapter;

    /**
     * Kept as fields so the anonymous Runnables and listeners below can pass the activity as a
     * Context or dialog listener without writing MusicPlayerActivity.this.
     */
    final Context context = this;

    final DialogInterface.OnClickListener dialogListener = this;

    /**
     * Carries album art updates from netResultReceived and all full-screen timers
     * (changeStaticAlbum, hideControls, runAlbumAnimation); onDestroy and stopFullAnimation remove
     * those three callbacks so none fires on a stale state.
     */
    private final Handler handler = new Handler();

    private boolean editMode = false;

    private boolean showPlayQueue;

    private boolean isActivityAlive = false;

    private int bgAnimIndex = 0;

    /**
     * Created with the no-argument Handler constructor while the activity is being constructed, so
     * messages run on that thread's looper. Besides the what-codes from mStatusListener,
     * preparePlay posts preparePlayback here with a 100 ms delay.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case PLAYSTATE_CHANGED:
                    setPlayerControls();
                    break;
                case ERROR:
                    setPlayerControls();
                    // The progress dialog is a static shared with the service; dismissing it first
                    // keeps a loading spinner from staying over the error alert.
                    if (MusicPlayerService.progressDialog != null) {
                        MusicPlayerService.progressDialog.dismiss();
                    }
                    // Not cancelable, and its only button finishes the activity, so a service
                    // connection error always ends this screen.
                    new AlertDialog.Builder(MusicPlayerActivity.this).setTitle("ERROR")
                            .setMessage("Service connection error").setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    }).setCancelable(false).show();

                    break;
                case NEW_TRACK_LOADING:
                    // popupDialogBox replaces any dialog already open, so repeated buffering
                    // broadcasts leave only one loading dialog.
                    popupDialogBox.run();
                    break;
                case NEW_TRACK_LOADED:
                    if (MusicPlayerService.progressDialog != null) {
                        MusicPlayerService.progressDialog.dismiss();
                    }
                    // Once buffering completes, the loading dialog closes and the track text and
                    // album art are refreshed for whatever currentSongIndex now names.
                    loadMetaData();
                    MusicPlayerActivity.this.loadAlbumImage();
                    break;
                case TRACK_POS_CHANGED:
                    try {
                        // cp is the position in whole seconds. When it is -1, both time labels
                        // show 00:00 and the bar is emptied; otherwise the bar works in
                        // milliseconds and the labels in seconds. Example: duration 215000 ms and
                        // position 61000 ms give a bar with max 215000 and progress 61000, and
                        // labels built from 215 and 61 seconds. Any exception, such as acService
                        // being null, leaves the display as it was.
                        int cp = (int) (acService.getTrackPosition() / 1000);
                        if (cp == -1) {
                            ((TextView) findViewById(R.id.current_duration_player)).setText("00:00");
                            ((TextView) findViewById(R.id.total_duration_player)).setText("00:00");
                            ((ProgressBar) findViewById(R.id.full_progress_bar_player)).setProgress(0);
                        } else {
                            ((ProgressBar) findViewById(R.id.full_progress_bar_player)).setMax((int) acService
                                    .getTrackDuration());
                            ((ProgressBar) findViewById(R.id.full_progress_bar_player)).setProgress((int) acService
                                    .getTrackPosition());
                            ((TextView) findViewById(R.id.total_duration_player)).setText(NapUtils
                                    .convertDurationSecondsToString(Math.round(acService.getTrackDuration() / 1000)));
                            ((TextView) findViewById(R.id.current_duration_player)).setText(NapUtils
                                    .convertDurationSecondsToString(Math.round(acService.getTrackPosition() / 1000)));
                        }
                    } catch (Exception e) {

                    }
                // TRACK_POS_CHANGED has no break of its own and reaches this case, which only
                // leaves the switch.
                default:
                    break;
            }
        }
    };

    /**
     * Static reference to the live activity, set in init and cleared in onDestroy; getInstance
     * returns it when set.
     */
    public static MusicPlayerActivity musicPlayerActivity;

    /**
     * A method named like the class, not a constructor, so it runs init only when called
     * explicitly.
     */
    public void MusicPlayerActivity() {
        init();
    }

    /**
     * Returns the stored static instance when one is set; otherwise builds one with new, stores it
     * and returns it.
     */
    public static MusicPlayerActivity getInstance() {
        MusicPlayerActivity instance;
        if (musicPlayerActivity == null) {
            instance = new MusicPlayerActivity();
            musicPlayerActivity = instance;
        } else {
            instance = musicPlayerActivity;
        }
        return instance;
    }

    private void init() {

        // The layout must be set before initControls, because every findViewById call there needs
        // the inflated views.
        setContentView(R.layout.player_screen);
        musicPlayerActivity = this;
        initControls();

        // A failed list load is swallowed, so init still goes on to reset the flags below.
        try {
            loadTracksToListView();
        } catch (Exception e) {

        }

        willForcePlay = false;
        errorCount = 0;
        editMode = false;
        redirectActivity(this);
    }

    public static boolean willForcePlay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen through init after super.onCreate, and enters full-screen mode only
        // when the starting intent carries withFullScreen set to true. changeScreenMode must come
        // after init because it uses infoFlipper, which initControls looks up.
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("on_musicplayeractivity", true);

        super.onCreate(savedInstanceState);
        isActivityAlive = true;
        init();

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("withFullScreen", false)) {
                changeScreenMode(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the static reference stops getInstance from handing out this destroyed
        // activity.
        musicPlayerActivity = null;

        // The full-screen timers touch views; removing them keeps them from running after the
        // activity is gone.
        handler.removeCallbacks(changeStaticAlbum);
        handler.removeCallbacks(hideControls);
        handler.removeCallbacks(runAlbumAnimation);

        // isInConnectingState is set by requestAlbumImage and cleared when a non-favorite network
        // result arrives, so the network is closed only while an album image request may still be
        // open.
        if (isInConnectingState == true) {
            networkController.closeNetwork();
        }
        isInConnectingState = false;

        if (MusicPlayerService.progressDialog != null)
            MusicPlayerService.progressDialog.dismiss();
    }

    @Override
    public void onStop() {
        // Pending messages are dropped before the receiver is unregistered; registerReceiver in
        // onStart pairs with this call, so the receiver is registered only between start and stop.
        mHandler.removeMessages(REFRESH);
        mHandler.removeMessages(ERROR);
        mHandler.removeMessages(NEW_TRACK_LOADING);
        mHandler.removeMessages(NEW_TRACK_LOADED);
        mHandler.removeMessages(TRACK_POS_CHANGED);
        mHandler.removeMessages(PLAYSTATE_CHANGED);
        unregisterReceiver(mStatusListener);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Lists the service actions that onReceive maps to handler messages or a list refresh.
        IntentFilter f = new IntentFilter();
        f.addAction("com.torraria.bishop.service.metachanged");
        f.addAction("com.torraria.bishop.service.playbackcomplete");
        f.addAction("com.torraria.bishop.service.playbackerror");
        f.addAction("com.torraria.bishop.service.trackbuffering");
        f.addAction("com.torraria.bishop.service.trackbuffercomplete");
        f.addAction("com.torraria.bishop.service.trackposchanged");
        f.addAction("com.torraria.bishop.service.playstatechanged");
        // Registers a copy of f built with the IntentFilter copy constructor.
        registerReceiver(mStatusListener, new IntentFilter(f));

        // If the service is already preparing playback when the screen becomes visible, the
        // loading dialog is shown so the screen matches the service state.
        if (MusicPlayerService.onPlaybackPreparing == true) {
            popupDialogBox.run();
        }
        Log.d("", "----------onStart()");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d("", "----------onRestart()");
    }

    @Override
    public void onResume() {
        // Track text is refreshed before the superclass resume, so it is current whenever the
        // screen returns to the foreground.
        loadMetaData();
        Log.d("", "----------onResume()");
        bishop.setNavBarHandler(this);
        bishop.getnavBarListener().setOnIconID(R.id.player_button_tab);
        super.onResume();
        // Focus goes to the queue list only when it has entries, so D-pad navigation starts in the
        // list.
        if (MusicPlayerService.playerQueue.size() > 0) {
            findViewById(R.id.napList_queue_view_List).requestFocus();
        }
    }

    /**
     * Runs on mHandler 100 ms after preparePlay. It copies id, duration, title, artist, album and
     * album id of the entry at currentSongIndex into the service's now-playing statics and builds
     * trackInfo as the title, a blank line, then "Album: ..." and "Artist: ..." lines, and then
     * starts the track through playNewTrack. currentSongIndex must be a valid queue index, or the
     * first get throws.
     */
    private Runnable preparePlayback = new Runnable() {
        public void run() {
            int index = MusicPlayerService.currentSongIndex;
            Log.d("", "current song index : " + MusicPlayerService.currentSongIndex);
            MusicPlayerService.track_id = MusicPlayerService.playerQueue.get(index).trackId;
            MusicPlayerService.duration = MusicPlayerService.playerQueue.get(index).duration;
            MusicPlayerService.trackTitle = MusicPlayerService.playerQueue.get(index).trackTitle;
            MusicPlayerService.trackArtist = MusicPlayerService.playerQueue.get(index).artistName;
            MusicPlayerService.trackAlbum = MusicPlayerService.playerQueue.get(index).albumTitle;
            MusicPlayerService.trackAlbumId = MusicPlayerService.playerQueue.get(index).albumId;
            MusicPlayerService.trackInfo = MusicPlayerService.playerQueue.get(index).trackTitle + "\n\n" + "Album: "
                    + MusicPlayerService.playerQueue.get(index).albumTitle + "\n" + "Artist: "
                    + MusicPlayerService.playerQueue.get(index).artistName;
            playNewTrack();

        }
    };

    /**
     * Keeps one loading dialog at a time: any open progress dialog is dismissed before a new one
     * is stored in the service's static field, where the handler and onDestroy can dismiss it
     * later.
     */
    private Runnable popupDialogBox = new Runnable() {
        public void run() {

            if (MusicPlayerService.progressDialog != null) {
                MusicPlayerService.progressDialog.dismiss();
            }

            MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(context,
                    getText(R.string.progress_dialog_loading_text), dialogListener);
        }
    };

    /**
     * Chooses pause icons when the service is playing and play icons otherwise, using the "over"
     * drawables when either play/pause button has focus and the "off" ones when neither does; the
     * list button and the full-screen button always change together. Any exception, such as a null
     * acService or adapter, leaves the buttons as they were.
     */
    public void setPlayerControls() {

        try {
            if (acService.isPlaying()) {
                if (((Button) findViewById(R.id.napList_queue_view_List_button2)).hasFocus()
                        || ((Button) findViewById(R.id.full_button_play_or_pause)).hasFocus()) {
                    ((Button) findViewById(R.id.napList_queue_view_List_button2))
                            .setBackgroundResource(R.drawable.pause_over);
                    ((Button) findViewById(R.id.full_button_play_or_pause))
                            .setBackgroundResource(R.drawable.full_pause_over);
                } else {
                    ((Button) findViewById(R.id.napList_queue_view_List_button2))
                            .setBackgroundResource(R.drawable.pause_off);
                    ((Button) findViewById(R.id.full_button_play_or_pause))
                            .setBackgroundResource(R.drawable.full_pause_off);
                }
                napListAdapter.showPlayIcon(true);

            } else {
                if (((Button) findViewById(R.id.napList_queue_view_List_button2)).hasFocus()
                        || ((Button) findViewById(R.id.full_button_play_or_pause)).hasFocus()) {
                    ((Button) findViewById(R.id.napList_queue_view_List_button2))
                            .setBackgroundResource(R.drawable.play_over);
                    ((Button) findViewById(R.id.full_button_play_or_pause))
                            .setBackgroundResource(R.drawable.full_play_over);
                } else {
                    ((Button) findViewById(R.id.napList_queue_view_List_button2))
                            .setBackgroundResource(R.drawable.play_off);
                    ((Button) findViewById(R.id.full_button_play_or_pause))
                            .setBackgroundResource(R.drawable.full_play_off);
                }
                napListAdapter.showPlayIcon(true);
            }
            // The queue list is rebuilt only outside full-screen mode.
            if (!isListIconShowing) {
                loadTracksToListView();
            }
        } catch (Exception e) {

        }
    }

    /**
     * True while the full-screen controls are visible; onTouch and onKeyDown treat false in
     * full-screen mode as meaning the first input should only bring the controls back.
     */
    private boolean isShowingPlayerControls = false;

    private void showPlayerControls(boolean willShow) {

        // Toggles the six full-screen control views together; showing them also focuses play/pause
        // so the D-pad starts on it.
        if (willShow) {
            ((ImageView) findViewById(R.id.full_br_image_album_player)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.full_button_play_or_pause)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.full_button_back_play)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.full_button_skip_play)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.full_button_exit)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.full_button_view_queue)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.full_button_play_or_pause)).requestFocus();

            this.isShowingPlayerControls = true;
        } else {
            ((ImageView) findViewById(R.id.full_br_image_album_player)).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.full_button_play_or_pause)).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.full_button_back_play)).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.full_button_skip_play)).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.full_button_exit)).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.full_button_view_queue)).setVisibility(View.INVISIBLE);

            this.isShowingPlayerControls = false;
        }
    }

    private void initControls() {

        String textTotal;
        // The album image is held to 500 by 500 through matching minimum and maximum sizes with
        // adjusted bounds.
        this.listIcon = (ImageView) this.findViewById(R.id.title_bar_list_image);
        this.albumImage = (ImageView) this.findViewById(R.id.full_image_album_player);
        this.albumImage.setAdjustViewBounds(true);
        this.albumImage.setMaxHeight(500);
        this.albumImage.setMaxWidth(500);
        this.albumImage.setMinimumHeight(500);
        this.albumImage.setMinimumWidth(500);

        // The plural is used only above one entry: 5 entries give "Player Queue - 5 Songs", while
        // 1 and 0 give "1 Song" and "0 Song".
        if (MusicPlayerService.playerQueue.size() > 1) {
            textTotal = "Player Queue - " + MusicPlayerService.playerQueue.size() + " Songs";
        } else {
            textTotal = "Player Queue - " + MusicPlayerService.playerQueue.size() + " Song";
        }
        ((TextView) findViewById(R.id.napList_queue_view_text)).setText(textTotal);

        ((Button) findViewById(R.id.napList_queue_view_List_button2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("", "playPauseButton clicked");
                MusicPlayerActivity.this.clickPlayPauseButton();
            }
        });

        ((Button) findViewById(R.id.napList_queue_view_List_button2)).setEnabled(true);

        ((Button) findViewById(R.id.napList_queue_view_List_button1)).setOnClickListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button3)).setOnClickListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button5)).setOnClickListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button4)).setOnClickListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button6)).setOnClickListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button7)).setOnClickListener(this);

        ((Button) findViewById(R.id.napList_queue_view_List_button1)).setOnTouchListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button1)).setOnFocusChangeListener(this);

        ((Button) findViewById(R.id.napList_queue_view_List_button2)).setOnTouchListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button2)).setOnFocusChangeListener(this);

        ((Button) findViewById(R.id.napList_queue_view_List_button3)).setOnTouchListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button3)).setOnFocusChangeListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button3)).setClickable(true);
        ((Button) findViewById(R.id.napList_queue_view_List_button3)).setFocusable(true);
        ((Button) findViewById(R.id.napList_queue_view_List_button3)).setFocusableInTouchMode(true);

        ((Button) findViewById(R.id.napList_queue_view_List_button4)).setOnTouchListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button4)).setOnFocusChangeListener(this);

        ((Button) findViewById(R.id.napList_queue_view_List_button5)).setOnTouchListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button5)).setOnFocusChangeListener(this);

        ((Button) findViewById(R.id.napList_queue_view_List_button6)).setOnTouchListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button6)).setOnFocusChangeListener(this);

        ((Button) findViewById(R.id.napList_queue_view_List_button7)).setOnTouchListener(this);
        ((Button) findViewById(R.id.napList_queue_view_List_button7)).setOnFocusChangeListener(this);

        ((Button) findViewById(R.id.full_button_back_play)).setOnClickListener(this);
        ((Button) findViewById(R.id.full_button_back_play)).setOnTouchListener(this);
        ((Button) findViewById(R.id.full_button_back_play)).setOnFocusChangeListener(this);

        ((Button) findViewById(R.id.full_button_play_or_pause)).setOnClickListener(this);
        ((Button) findViewById(R.id.full_button_play_or_pause)).setOnTouchListener(this);
        ((Button) findViewById(R.id.full_button_play_or_pause)).setOnFocusChangeListener(this);

        ((Button) findViewById(R.id.full_button_skip_play)).setOnClickListener(this);
        ((Button) findViewById(R.id.full_button_skip_play)).setOnTouchListener(this);
        ((Button) findViewById(R.id.full_button_skip_play)).setOnFocusChangeListener(this);

        ((Button) findViewById(R.id.full_button_exit)).setOnTouchListener(this);
        ((Button) findViewById(R.id.full_button_view_queue)).setOnTouchListener(this);

        // A touch listener on the root layout lets a tap anywhere on the screen wake the hidden
        // full-screen controls through onTouch.
        findViewById(R.id.player_screen_relative_layout).setOnTouchListener(this);

        // Sets the shuffle and repeat button text and colour from the modes already stored in the
        // service.
        suffleRepeatValidate();

        infoFlipper = (ViewFlipper) findViewById(R.id.player_screen_flipper);
        albumIcon = (ImageView) findViewById(R.id.nap_track_bar_album_image);

        textCurrentPos = (TextView) findViewById(R.id.nap_track_bar_album_duration_current);

        progressBar = (ProgressBar) findViewById(R.id.nap_track_bar_progress_bar);

        // Both animation views stay hidden until the full-screen cycle or an image load shows
        // them.
        findViewById(R.id.full_anime_album_player).setVisibility(View.INVISIBLE);
        findViewById(R.id.full_anime_kitty_player).setVisibility(View.INVISIBLE);

    }

    private void goToSaveToPlaylist() {
        Log.d("", "button_save clicked");

        // Nothing happens for the anonymous user, an empty auth id, an empty session key or an
        // empty queue.
        if ("anonymous_user".equals(AppVariables.user.authId) || (AppVariables.user.authId.length() == 0)
                || "".equals(AppVariables.user.sessionKey) || (MusicPlayerService.playerQueue.size() < 1)) {
        } else {
            // Any pending playlist list is emptied and the reference dropped before
            // SavePlaylistActivity opens; clearing first also empties the list for any other
            // holder of the same object.
            if (AppVariables.playlistToSave != null) {
                if (AppVariables.playlistToSave.size() > 0) {
                    AppVariables.playlistToSave.clear();
                }
                AppVariables.playlistToSave = null;
            }

            Intent next = new Intent();
            // CLEAR_TOP brings an existing SavePlaylistActivity in the task to the top instead of
            // stacking another copy.
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            next.setClass(MusicPlayerActivity.this, SavePlaylistActivity.class);
            startActivity(next);
        }
    }

    private void clearAll() {

        // An empty queue makes the whole method do nothing.
        if (MusicPlayerService.playerQueue.size() >= 1) {

            try {
                if (acService != null) {
                    // The service is told of the user playback event with false before the queue
                    // goes; a failure here does not stop the clearing.
                    acService.sendUserPlaybackEvents(false);
                }
            } catch (Exception e) {

            }

            Log.d("", "button_clear clicked");
            // Both queues are emptied before the list reload, so the reload sees an empty queue
            // and, since the adapter already exists, calls finish; finish only schedules the
            // close, so the steps after it still run.
            MusicPlayerService.playerQueue.clear();
            MusicPlayerService.shuffleQueue.clear();

            saveQueueIntoDb();

            editMode = false;

            loadTracksToListView();
            try {
                if (acService != null) {
                    // The service is stopped and unbound, and acService nulled, before
                    // stopService, so no later call in this class uses the stopped service.
                    acService.stop();
                    AudioUtils.unbindFromService(this);
                    acService = null;
                }
            } catch (Exception e) {

            }
            stopService(new Intent(this, MusicPlayerService.class));
            // Resetting the service metadata before loadMetaData makes the labels show the reset
            // values, and the position label and progress bar are zeroed to match.
            MusicPlayerService.resetMetaData();

            loadMetaData();
            textCurrentPos.setText("00:00");
            progressBar.setProgress(0);
            DatabaseController dbc = DatabaseController.getInstance(context);
            try {
                // Saved tracks are cleared in the database last; a failure there is swallowed.
                dbc.clearSavedTracks();
            } catch (Exception e) {

            }
        }
    }

    private void requestAlbumImage(String albumId) {
        // The result comes back through netResultReceived with this activity as the handler;
        // marking the connecting state lets onDestroy close the request if the screen goes away
        // first.
        networkController = NetworkController.getInstance();
        networkController.albumImageTransaction_(albumId, this);

        isInConnectingState = true;
    }

    public void netResultReceived(NetworkResponse netres) {
        // A success that carries an artist name is a favorite result: it shows the toast and
        // returns before the error code and connecting flag are touched.
        if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null) {
            showFavoriteToast();
            return;
        }

        errorCode = netres.errorCode;

        isInConnectingState = false;

        // A success with a bitmap is posted to handler so the three image views change on the main
        // thread whichever thread delivers the result. A success with neither artist name nor
        // bitmap changes no view.
        if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.bitmap != null) {
            final Bitmap imageBitmap = netres.bitmap;
            final Runnable updater = new Runnable() {
                public void run() {
                    albumImage.setImageBitmap(imageBitmap);
                    albumIcon.setImageBitmap(imageBitmap);
                    ((ImageView) findViewById(R.id.full_anime_album_player)).setImageBitmap(imageBitmap);
                }
            };
            handler.post(updater);

            Log.d("", "netResultReceived called: setImageBitmap");

            // Collects garbage and logs free memory after a bitmap arrives, since album images are
            // the large allocations on this screen.
            Runtime.getRuntime().gc();
            long freemem = Runtime.getRuntime().freeMemory();
            Log.e("", "******* free memory: "+freemem);
            NapUtils.memoryInfo(this);
        } else {
            final int error_code = netres.errorCode;
            // Failure handling: a name equal to "401 UNAUTHORIZED", ignoring case and outer
            // spaces, goes to sessionError; any other name is shown as an alert with an OK button.
            if (netres.responseStatus == NetworkController.NET_RES_FAILURE) {
                if (netres.errorCodeName != null) {

                    if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {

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
                } else {

                    // Without an error name only a log line is written: code 405 logs the sign-out
                    // text, and any other code logs the generic message.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String errorMsg = "Unexpected Error, Please try again later";
                            switch (error_code) {
                                case 405:
                                    errorMsg = "Your account was signed out due to either a long period of "
                                            + "inactivity or being signed in on another computer or device. Please tap OK to sign in again.";
                                    break;
                                default:
                                    break;
                            }
                            Log.d("", errorMsg);
                        }

                    });
                }
            }
        }
    }

    private void loadAlbumImage() {
        // The literal is the receiver of equals, so a null id cannot throw there; a null or empty
        // id shows the placeholder images.
        if (!"".equals(MusicPlayerService.trackAlbumId) && MusicPlayerService.trackAlbumId != null) {
            Bitmap albumImageBitmap = null;
            try 
            {
                // Reads the image from the file cache; an OutOfMemoryError or any other exception
                // leaves the bitmap null, which falls through to the placeholder-and-request path.
                albumImageBitmap = NapFileUtils.cachedImageForId(MusicPlayerService.trackAlbumId, false);
			} 
            catch (OutOfMemoryError e) 
            {
			} 
            catch (Exception ex) 
            {
            	albumImageBitmap = null;
            	ex.printStackTrace();
			}
            
            if (albumImageBitmap == null) 
            {
                // With nothing cached, placeholders show at once and the real image is fetched; it
                // replaces them in netResultReceived. The full-screen animation view gets the
                // placeholder as its background rather than its image.
                albumImage.setImageResource(R.drawable.no_image_fs);
                albumIcon.setImageResource(R.drawable.no_image_list);
                ((ImageView) findViewById(R.id.full_anime_album_player)).setBackgroundResource(R.drawable.no_image_fs);                
                
                // The id is already known to be non-null from the outer test, so a request is made
                // every time the cache misses.
                if(MusicPlayerService.trackAlbumId != null){
                    requestAlbumImage(MusicPlayerService.trackAlbumId);
                }
                
            } 
            else 
            {
                albumImage.setImageBitmap(albumImageBitmap);
                albumIcon.setImageBitmap(albumImageBitmap);
                ((ImageView) findViewById(R.id.full_anime_album_player)).setImageBitmap(albumImageBitmap);
            }
        } else {
            albumImage.setImageResource(R.drawable.no_image_fs);
            albumIcon.setImageResource(R.drawable.no_image_list);
            ((ImageView) findViewById(R.id.full_anime_album_player)).setImageResource(R.drawable.no_image_fs);
        }
    }

    /**
     * Fills the full-screen text from the service statics; the count appears in parentheses, for
     * example "(12)" for twelve queued tracks.
     */
    private void loadMetaData() {

        ((TextView) findViewById(R.id.full_text2_player)).setText("("+MusicPlayerService.playerQueue.size()+")");
        ((TextView) findViewById(R.id.full_text_track_name_player)).setText(MusicPlayerService.trackTitle);
        ((TextView) findViewById(R.id.full_text_album_name_player)).setText(MusicPlayerService.trackAlbum);
        ((TextView) findViewById(R.id.full_text_artist_name_player)).setText(MusicPlayerService.trackArtist);
        // The empty queue is tested first so the current entry is never read from an empty list;
        // "EXPLICIT" shows only when that entry's flag equals "1", ignoring case.
        if (MusicPlayerService.playerQueue.size() < 1) {
            ((TextView) findViewById(R.id.full_text_explicit_player)).setText("");
        } else if (MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).explicit
                        .equalsIgnoreCase("1")) {
            ((TextView) findViewById(R.id.full_text_explicit_player)).setText("EXPLICIT");
        } else {
            ((TextView) findViewById(R.id.full_text_explicit_player)).setText("");
        }
    }

    private void loadTracksToListView() {
        // Synchronized on the activity. An empty queue finishes the screen only once an adapter
        // exists, so the first load with an empty queue still builds the list.
        synchronized (this) {

            if (MusicPlayerService.playerQueue.size() < 1 && napListAdapter != null) {
                finish();
            } else {
                // View changes run through runOnUiThread. Each adapter wraps
                // MusicPlayerService.playerQueue directly and is built once; later calls only
                // reattach it and call notifyDataSetChanged, so queue edits appear on the next
                // reload.
                runOnUiThread(new Runnable() {
                    public void run() {
                        
                        if (editMode == false) {
                            if (napListAdapter == null) {
                                napListAdapter = new NapListAdapter(context, MusicPlayerService.playerQueue,
                                        AppConstants.listType_player_queue);

                                ((CustomListView) findViewById(R.id.napList_queue_view_List))
                                        .setAdapter(napListAdapter);
                                ((CustomListView) findViewById(R.id.napList_queue_view_List))
                                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
                                                // The row id is used as the queue index. Tapping the
                                                // current track when it has no error toggles play
                                                // and pause; tapping any other row, or the current
                                                // row marked withError, makes it current and starts
                                                // it through preparePlay.
                                                if ((int) id == MusicPlayerService.currentSongIndex
                                                        && MusicPlayerService.playerQueue.get((int) id).withError == false) {
                                                    clickPlayPauseButton();
                                                }else{
                                                    MusicPlayerService.currentSongIndex = (int) id;

                                                    preparePlay();

                                                    loadTracksToListView();
                                                }
                                            }
                                        });
                                ((CustomListView) findViewById(R.id.napList_queue_view_List))
                                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                            public void onItemSelected(AdapterView parentView, View childView,
                                                    int position, long id) {
                                                // Any list selection resets AppVariables.gTimer, as
                                                // onTouch does for touches.
                                                AppVariables.gTimer = 0;
                                            }

                                            public void onNothingSelected(AdapterView parentView) {
                                            }

                                        });
                            } else {
                                ((CustomListView) findViewById(R.id.napList_queue_view_List))
                                        .setAdapter(napListAdapter);
                                napListAdapter.notifyDataSetChanged();
                                setProgressBarIndeterminateVisibility(true);

                            }
                        } else {
                            // Edit mode uses the drag-and-drop list with the edit adapter; only
                            // drop changes the queue, while the click and drag listeners do
                            // nothing.
                            if (napListEditAdapter == null) {
                                napListEditAdapter = new NapListEditAdapter(context, MusicPlayerService.playerQueue,
                                        AppConstants.listType_player_queue_edit, oHandler);
                                ((DndListView) findViewById(R.id.player_queue_list_edit))
                                        .setAdapter(napListEditAdapter);

                                ((DndListView) findViewById(R.id.player_queue_list_edit))
                                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
                                            }
                                        });
                                ((DndListView) findViewById(R.id.player_queue_list_edit))
                                        .setDragListener(new DndListView.DragListener() {

                                            public void drag(int from, int to) {

                                            }
                                        });

                                ((DndListView) findViewById(R.id.player_queue_list_edit))
                                        .setDropListener(new DndListView.DropListener() {

                                            public void drop(int from, int to) {

                                                // from and to come from the drag-and-drop list as
                                                // row positions, which match queue indexes because
                                                // the edit adapter wraps the queue itself.
                                                moveItem(from, to);
                                            }
                                        });

                            } else {
                                ((DndListView) findViewById(R.id.player_queue_list_edit))
                                        .setAdapter(napListEditAdapter);
                                napListEditAdapter.notifyDataSetChanged();
                                setProgressBarIndeterminateVisibility(true);
                            }
                        }

                    }
                });

                ((CustomListView) findViewById(R.id.napList_queue_view_List)).setSelectionFromTop(
                        MusicPlayerService.currentSongIndex, 120);
            }
        }
    }

    /**
     * Moves a queue item to a new position
     * 
     * @param from
     *            index of item
     * @param to
     *            index of item
     */
    private void moveItem(int from, int to) {

        // The track is removed before it is inserted, so to is an index into the queue after the
        // removal; the queue is then saved to the database in its new order.
        NapTrack tmpNapTrack = MusicPlayerService.playerQueue.get(from);

        MusicPlayerService.playerQueue.remove(from);
        MusicPlayerService.playerQueue.add(to, tmpNapTrack);

        saveQueueIntoDb();

        // Keeps currentSongIndex on the same track. With current at 5: moving 2 to 7 shifts the
        // current track down to 4, so it decrements; moving 8 to 3 shifts it up to 6, so it
        // increments; moving 5 itself sets it to the destination.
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

        // save the position of the subview
        int oldFirstItemPos = (((DndListView) findViewById(R.id.player_queue_list_edit)).getFirstVisiblePosition());
        // The first visible row is read before the reload and restored after it, so the edit list
        // does not jump back to the top after a drop.
        loadTracksToListView();
        // adjust the scroll position
        ((DndListView) findViewById(R.id.player_queue_list_edit)).setSelectionFromTop(oldFirstItemPos, 0);

    }

    private void removeItem(int pos) {

        // Removing a track before the current one shifts the current track down, so the index
        // follows it: current 4, removing 1 gives 3. Removing the current track leaves the index
        // on the track that followed it.
        if (pos < MusicPlayerService.currentSongIndex) {
            MusicPlayerService.currentSongIndex--;
        }
        MusicPlayerService.removeTrackFromQueue(pos);

        // save the position of the subview
        int oldFirstItemPos = (((DndListView) findViewById(R.id.player_queue_list_edit)).getFirstVisiblePosition());
        loadTracksToListView();
        // adjust the scroll position
        ((DndListView) findViewById(R.id.player_queue_list_edit)).setSelectionFromTop(oldFirstItemPos, 0);
    }

    private void preparePlay() {

        // Does nothing while the service is already preparing, so rapid taps do not start
        // overlapping loads.
        if (MusicPlayerService.onPlaybackPreparing == false) {
            if (acService == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        errorDialog = NapUtils.showAlertDialogWithButton(context,
                                "Unable to play at this moment. Try again", "OK", dialogListener);
                    }
                });
            } else {
                // The loading dialog opens first, and preparePlayback runs 100 ms later on
                // mHandler, so the dialog is on screen before the track starts loading.
                popupDialogBox.run();
                mHandler.postDelayed(preparePlayback, 100);
            }
        }
    }

    private void clickPlayPauseButton() {

        // A null service shows an alert and an empty queue does nothing.
        if (acService == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    errorDialog = NapUtils.showAlertDialogWithButton(context,
                            "Unable to play at this moment. Try again", "OK", dialogListener);
                }
            });
        } else if (MusicPlayerService.playerQueue.size() >= 1) {
            try {
                // A current track without a URL returns at once, skipping the list refresh below
                // as well.
                if ( MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackUrl == null) {
                    return;
                }

                // An uninitialized service loads the current track through preparePlay; an
                // initialized one just toggles between pause and play.
                if (!acService.isInitialized()) {
                    preparePlay();
                } else {
                    if (acService.isPlaying()) {
                        acService.pause();
                    } else {
                        acService.play();
                    }
                }
            } catch (Exception e) {
            }
            
            try{
            // The list is refreshed so its play icon follows the new state, except in full-screen
            // mode.
            if (isListIconShowing == false) {
                loadTracksToListView();
            }
        } catch (Exception e) {
        }   
        }
    }

    /**
     * Like the no-argument version, but play sets the wanted state instead of toggling: a playing
     * track pauses only when play is false, a stopped one plays only when play is true, and other
     * cases are left alone. When stop is true the service is stopped before any other check.
     */
    private void clickPlayPauseButton(boolean play, boolean stop) {

        if (acService == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    errorDialog = NapUtils.showAlertDialogWithButton(context,
                            "Unable to play at this moment. Try again", "OK", dialogListener);
                }
            });
        } else if (MusicPlayerService.playerQueue.size() >= 1) {
            try {
                if (stop) {
                    acService.stop();
                }

                if (MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackUrl == null) {
                    return;
                }

                if (!acService.isInitialized()) {
                    preparePlay();
                } else {
                    if (acService.isPlaying()) {
                        if (!play) {
                            acService.pause();
                        }
                    } else {
                        if (play) {
                            acService.play();
                        }
                    }
                }
            } catch (Exception e) {
            }
            try{
            if (isListIconShowing == false) {
                loadTracksToListView();
            }
            } catch (Exception e) {

            }            
        }
    }

    public void onClick(DialogInterface dialog, int which) {

        // The superclass has its own errorDialog field; copying this class's dialog into it lets
        // the base handler act on the alert this class opened.
        super.errorDialog = this.errorDialog;
        super.onClick(dialog, which);
    }

    private void playNewTrack() {

        try {
            if (acService == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        errorDialog = NapUtils.showAlertDialogWithButton(context,
                                "Unable to play at this moment. Try again later", "OK", dialogListener);
                    }
                });

            } else {
                // Only signed-in users load the track, by the current entry's id with the flag set
                // to true; the anonymous user gets loginRequired instead, and the list is
                // refreshed in both cases.
                if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")) {
                    acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(
                            MusicPlayerService.currentSongIndex).trackId, true);
                } else {
                    loginRequired();
                }

                try {
                    loadTracksToListView();
                } catch (Exception urlError) {
                }
            }
        } catch (Exception e) {
            // Any exception while starting the track is logged and the screen stays as it was.
            Log.e(getClass().getName(), "Error starting to stream audio.", e);
        }
    }

    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread for a receiver registered this way, so metachanged
            // can rebuild the list directly; the other actions are turned into handler messages.
            String action = intent.getAction();
            if (action.equals("com.torraria.bishop.service.metachanged")) {
                if (isListIconShowing == false) {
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
            } else if(action.equals("com.torraria.bishop.service.sessionerror")) {
                sessionError();
            } else if(action.equals("com.torraria.bishop.service.playbackerror")) {
              Log.e("MusicPlayerActivity", "============playback error");
              // A playback error closes the shared loading dialog and then refreshes the buttons
              // as a play state change.
              if (MusicPlayerService.progressDialog != null) {
                  MusicPlayerService.progressDialog.dismiss();
              }
              mHandler.sendEmptyMessage(PLAYSTATE_CHANGED);
            }
        }
    };

    public void onClickFromApapter(int position, int id) {
        Log.e("", "clicked from adapter by id: " + id);
        // Only the edit row's delete icon acts; other ids are logged and ignored.
        if (id == R.id.list_delete_icon_edit) {
            removeItem(position);
        }
    }

    public void retry() {
        Log.d("", "retry");
        // Restarts loading of the current track, with the same guards as preparePlay.
        preparePlay();
    }

    private void suffleRepeatValidate() {
        // Maps the service mode numbers to button text: repeat 0 is Off, 1 is One, 2 is All;
        // shuffle 0 is Off and 1 is On. Active modes use cyan, and any other value leaves the text
        // unchanged.
        if (MusicPlayerService.repeatMode == 0) {
            ((Button) findViewById(R.id.napList_queue_view_List_button7)).setText("Repeat: Off");
            ((Button) findViewById(R.id.napList_queue_view_List_button6)).setTextColor(Color.WHITE);
        } else if (MusicPlayerService.repeatMode == 2) {
            ((Button) findViewById(R.id.napList_queue_view_List_button7)).setTextColor(Color.CYAN);
            ((Button) findViewById(R.id.napList_queue_view_List_button7)).setText("Repeat: All");
        } else {
            if (MusicPlayerService.repeatMode == 1) {
                ((Button) findViewById(R.id.napList_queue_view_List_button7)).setTextColor(Color.CYAN);
                ((Button) findViewById(R.id.napList_queue_view_List_button7)).setText("Repeat: One");
            }
        }

        if (MusicPlayerService.shuffleMode == 0) {
            ((Button) findViewById(R.id.napList_queue_view_List_button6)).setText("Shuffle: Off");
            ((Button) findViewById(R.id.napList_queue_view_List_button6)).setTextColor(Color.WHITE);
        } else {
            if (MusicPlayerService.shuffleMode == 1) {
                ((Button) findViewById(R.id.napList_queue_view_List_button6)).setText("Shuffle: On");
                ((Button) findViewById(R.id.napList_queue_view_List_button6)).setTextColor(Color.CYAN);
            }
        }
    }

    private void repeat() {
        // Cycles repeat 0 to 2 to 1 and back to 0, that is Off, All, One, Off; an empty queue
        // leaves the mode alone. Active modes turn black while the button has focus, to stand out
        // on its focused background, and cyan otherwise.
        if (MusicPlayerService.playerQueue.size() >= 1) {
            if (MusicPlayerService.repeatMode == 0) {
                if (((Button) findViewById(R.id.napList_queue_view_List_button7)).hasFocus()) {
                    ((Button) findViewById(R.id.napList_queue_view_List_button7)).setTextColor(Color.BLACK);
                } else {
                    ((Button) findViewById(R.id.napList_queue_view_List_button7)).setTextColor(Color.CYAN);
                }
                ((Button) findViewById(R.id.napList_queue_view_List_button7)).setText("Repeat: All");
                MusicPlayerService.repeatMode = 2;
            } else if (MusicPlayerService.repeatMode == 2) {
                if (((Button) findViewById(R.id.napList_queue_view_List_button7)).hasFocus()) {
                    ((Button) findViewById(R.id.napList_queue_view_List_button7)).setTextColor(Color.BLACK);
                } else {
                    ((Button) findViewById(R.id.napList_queue_view_List_button7)).setTextColor(Color.CYAN);
                }

                ((Button) findViewById(R.id.napList_queue_view_List_button7)).setText("Repeat: One");

                MusicPlayerService.repeatMode = 1;
            } else {
                if (MusicPlayerService.repeatMode == 1) {
                    ((Button) findViewById(R.id.napList_queue_view_List_button7)).setTextColor(Color.WHITE);
                    ((Button) findViewById(R.id.napList_queue_view_List_button7)).setText("Repeat: Off");

                    MusicPlayerService.repeatMode = 0;
                }
            }
        }
    }

    private void shuffle() {
        if (MusicPlayerService.playerQueue.size() >= 1) {

            // The shuffle pool is emptied on every toggle. Turning shuffle on refills it with
            // every queue index, for example [0, 1, 2, 3] for four tracks, and the skip button
            // then removes entries as tracks are played; turning it off leaves the pool empty.
            MusicPlayerService.shuffleQueue.clear();

            if (MusicPlayerService.shuffleMode == 0) {
                if (((Button) findViewById(R.id.napList_queue_view_List_button6)).hasFocus()) {
                    ((Button) findViewById(R.id.napList_queue_view_List_button6)).setTextColor(Color.BLACK);
                } else {
                    ((Button) findViewById(R.id.napList_queue_view_List_button6)).setTextColor(Color.CYAN);
                }
                ((Button) findViewById(R.id.napList_queue_view_List_button6)).setText("Shuffle: On");
                MusicPlayerService.shuffleMode = 1;
                for (int i = 0; i < MusicPlayerService.playerQueue.size(); i++) {
                    MusicPlayerService.shuffleQueue.add(i);
                }

            } else if (MusicPlayerService.shuffleMode == 1) {
                ((Button) findViewById(R.id.napList_queue_view_List_button6)).setTextColor(Color.WHITE);
                ((Button) findViewById(R.id.napList_queue_view_List_button6)).setText("Shuffle: Off");
                MusicPlayerService.shuffleMode = 0;
            }
            Log.e("", "******shuffleQueue capacity: " + MusicPlayerService.shuffleQueue.capacity());
            Log.e("", "******shuffleQueue cnt: " + MusicPlayerService.shuffleQueue.size());            
        }
    }

    private void applyRotation(float start, float end) {
        // Pivots at half listIcon's width and half albumIcon's height, over 300 ms with an
        // accelerating curve, and keeps the final frame; the view that animates is whichever
        // isListIconShowing marks as the one on show.
        final float centerX = listIcon.getWidth() / 2.0f;
        final float centerY = albumIcon.getHeight() / 2.0f;

        final FlipViewAnimation rotation = new FlipViewAnimation(start, end, centerX, centerY);
        rotation.setDuration(300);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(isListIconShowing, listIcon, albumIcon));

        if (isListIconShowing) {
            listIcon.startAnimation(rotation);
        } else {
            albumIcon.startAnimation(rotation);
        }
    }

    @Override
    public void onClick(View view) {

        // List back button. An empty queue does nothing, and within the first 3 seconds of a track
        // preparePlay restarts the current index unchanged. If reading the position throws, such
        // as with a null service, the method goes on to the steps below.
        if (view.getId() == R.id.napList_queue_view_List_button1) {
            Log.d("", "backword clicked");
            if (MusicPlayerService.playerQueue.size() == 0) {
                return;
            }

            try {
                if ((int) (acService.getTrackPosition() / 1000) <= 3) {
                    preparePlay();
                    return;
                }
            } catch (Exception e) 
            {            
            }

            // With shuffle on, back goes only to the one recorded lastPlayedSongIndex, set to 0
            // when that index is now past the end of the queue; with no recorded index (-1)
            // nothing happens.
            if (MusicPlayerService.shuffleMode != 0) {
                if (MusicPlayerService.lastPlayedSongIndex != -1) {
                    if (MusicPlayerService.lastPlayedSongIndex >= MusicPlayerService.playerQueue.size()) {
                        MusicPlayerService.currentSongIndex = 0;
                    } else {
                        MusicPlayerService.currentSongIndex = MusicPlayerService.lastPlayedSongIndex;
                    }
                    preparePlay();
                    return;
                }
                return;
            }

            // Sequential back: the first track does nothing; otherwise the index drops by one and
            // that track loads.
            if (MusicPlayerService.currentSongIndex == 0) {
                return;
            }

            if (--MusicPlayerService.currentSongIndex < 0) {
                MusicPlayerService.currentSongIndex = 0;
            }
            preparePlay();
        } else {
            if (view.getId() == R.id.napList_queue_view_List_button2) {
                Log.d("", "button_play_or_pause clicked");
                clickPlayPauseButton();
            } else {
                // List skip button. With shuffle on and a non-empty pool, the current index is
                // recorded as last played and removed from the pool, and a random remaining index
                // plays. Example: pool [0, 1, 2, 3] with current 2 leaves [0, 1, 3], and one of
                // those three plays.
                if (view.getId() == R.id.napList_queue_view_List_button3) {
                    if (MusicPlayerService.playerQueue.size() == 0)
                        return;
                    if (MusicPlayerService.shuffleMode != 0) {
                        if (MusicPlayerService.shuffleQueue.size() > 0) {
                            MusicPlayerService.lastPlayedSongIndex = MusicPlayerService.currentSongIndex;
                            
                            for (int i = 0; i < MusicPlayerService.shuffleQueue.size(); i++) {
                                if (MusicPlayerService.shuffleQueue.get(i) == MusicPlayerService.currentSongIndex) {
                                    MusicPlayerService.shuffleQueue.remove(i);
                                    break;
                                }
                            }

                            if (MusicPlayerService.shuffleQueue.size() > 0) {
                                Random r = new Random();
                                int rIndex = r.nextInt(MusicPlayerService.shuffleQueue.size());
                                MusicPlayerService.currentSongIndex = MusicPlayerService.shuffleQueue.get(rIndex);
                                preparePlay();
                                return;
                            } else {
                                // When the pool runs out, or was empty on entry, it is refilled
                                // with every index and the skip falls through to the sequential
                                // step below.
                                for (int i = 0; i < MusicPlayerService.playerQueue.size(); i++) {
                                    MusicPlayerService.shuffleQueue.add(i);
                                }
                            }
                        } else {
                            for (int i = 0; i < MusicPlayerService.playerQueue.size(); i++) {
                                MusicPlayerService.shuffleQueue.add(i);
                            }
                        }
                    }

                    // The last track does nothing; otherwise the index rises by one and that track
                    // loads, and the check after the increment undoes it if it passed the end.
                    if (MusicPlayerService.currentSongIndex == MusicPlayerService.playerQueue.size() - 1) {
                        return;
                    }

                    if (++MusicPlayerService.currentSongIndex > MusicPlayerService.playerQueue.size() - 1) {
                        MusicPlayerService.currentSongIndex--;
                    } else {
                        preparePlay();
                    }

                } else {
                    if (view.getId() == R.id.napList_queue_view_List_button4) {
                        Log.d("", "clear all clicked");
                        clearAll();
                    } else {
                        if (view.getId() == R.id.napList_queue_view_List_button5) {
                            Log.d("", "playlist all clicked");
                            goToSaveToPlaylist();
                        } else {
                            if (view.getId() == R.id.napList_queue_view_List_button6) {
                                Log.d("", "shuffle clicked");
                                shuffle();
                            } else  if (view.getId() == R.id.napList_queue_view_List_button7) {
                                Log.d("", "repeat clicked");
                                repeat();
                            } else if (view.getId() == R.id.full_button_back_play) {
                                // Full-screen back: unlike the list button, the first track
                                // returns before the 3-second restart check, and shuffle is not
                                // consulted.
                                Log.d("", "backword clicked");
                                if (MusicPlayerService.currentSongIndex == 0) {
                                    return;
                                }

                                try {
                                    if ((int) (acService.getTrackPosition() / 1000) <= 3) {
                                        preparePlay();
                                        return;
                                    }
                                } catch (Exception  es){
                                    
                                }

                                if (--MusicPlayerService.currentSongIndex < 0) {
                                    MusicPlayerService.currentSongIndex = 0;
                                }
                                preparePlay();
                            } else if (view.getId() == R.id.full_button_play_or_pause) {
                                Log.d("", "button_play_or_pause clicked");
                                clickPlayPauseButton();
                            } else if (view.getId() == R.id.full_button_skip_play) {
                                // Full-screen skip is sequential only: the last track does
                                // nothing, and otherwise the next index loads.
                                if (MusicPlayerService.currentSongIndex == MusicPlayerService.playerQueue.size() - 1) {
                                    return;
                                }

                                if (++MusicPlayerService.currentSongIndex > MusicPlayerService.playerQueue.size() - 1) {
                                    MusicPlayerService.currentSongIndex--;
                                } else {
                                    preparePlay();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void setImageFocusChanged(int id, boolean hasFocus) {
        // Applies the "over" drawable and black text while a button has focus and the "off" look
        // when it loses it. Unfocused shuffle and repeat text returns to cyan or white according
        // to whether their mode is on.
        if (id == R.id.napList_queue_view_List_button1) {
            if (hasFocus) {
                ((Button) findViewById(R.id.napList_queue_view_List_button1))
                        .setBackgroundResource(R.drawable.back_over);
            } else {
                ((Button) findViewById(R.id.napList_queue_view_List_button1)).setBackgroundResource(R.drawable.back_off);
            }
        } else if (id == R.id.napList_queue_view_List_button2) {
            // The play/pause icon also depends on whether the service is playing; if that check
            // throws, the button keeps its old drawable.
            if (hasFocus) {
                try {
                    if (acService.isPlaying()) {
                        ((Button) findViewById(R.id.napList_queue_view_List_button2))
                                .setBackgroundResource(R.drawable.pause_over);
                    } else {
                        ((Button) findViewById(R.id.napList_queue_view_List_button2))
                                .setBackgroundResource(R.drawable.play_over);
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    if (acService.isPlaying()) {
                        ((Button) findViewById(R.id.napList_queue_view_List_button2))
                                .setBackgroundResource(R.drawable.pause_off);
                    } else {
                        ((Button) findViewById(R.id.napList_queue_view_List_button2))
                                .setBackgroundResource(R.drawable.play_off);
                    }
                } catch (Exception e) {
                }
            }
        } else if (id == R.id.napList_queue_view_List_button3) {
            if (hasFocus) {
                ((Button) findViewById(R.id.napList_queue_view_List_button3))
                        .setBackgroundResource(R.drawable.forward_over);
            } else {
                ((Button) findViewById(R.id.napList_queue_view_List_button3))
                        .setBackgroundResource(R.drawable.forward_off);
            }
        } else {
            if (id == R.id.napList_queue_view_List_button4) {
                if (hasFocus) {
                    ((Button) findViewById(R.id.napList_queue_view_List_button4)).setTextColor(Color.BLACK);
                    ((Button) findViewById(R.id.napList_queue_view_List_button4))
                            .setBackgroundResource(R.drawable.btn_over);
                } else {
                    ((Button) findViewById(R.id.napList_queue_view_List_button4)).setTextColor(Color.WHITE);
                    ((Button) findViewById(R.id.napList_queue_view_List_button4))
                            .setBackgroundResource(R.drawable.btn_off);
                }
            } else {
                if (id == R.id.napList_queue_view_List_button5) {
                    if (hasFocus) {
                        ((Button) findViewById(R.id.napList_queue_view_List_button5)).setTextColor(Color.BLACK);
                        ((Button) findViewById(R.id.napList_queue_view_List_button5))
                                .setBackgroundResource(R.drawable.btn_over);
                    } else {
                        ((Button) findViewById(R.id.napList_queue_view_List_button5)).setTextColor(Color.WHITE);
                        ((Button) findViewById(R.id.napList_queue_view_List_button5))
                                .setBackgroundResource(R.drawable.btn_off);
                    }
                } else {
                    if (id == R.id.napList_queue_view_List_button6) {
                        if (hasFocus) {
                            ((Button) findViewById(R.id.napList_queue_view_List_button6)).setTextColor(Color.BLACK);
                            ((Button) findViewById(R.id.napList_queue_view_List_button6))
                                    .setBackgroundResource(R.drawable.btn_over);
                        } else {
                            if (MusicPlayerService.shuffleMode == 0) {
                                ((Button) findViewById(R.id.napList_queue_view_List_button6))
                                        .setTextColor(Color.WHITE);
                            } else {
                                ((Button) findViewById(R.id.napList_queue_view_List_button6))
                                        .setTextColor(Color.CYAN);
                            }

                            ((Button) findViewById(R.id.napList_queue_view_List_button6))
                                    .setBackgroundResource(R.drawable.btn_off);
                        }
                    } else {
                        if (id == R.id.napList_queue_view_List_button7) {
                            if (hasFocus) {
                                ((Button) findViewById(R.id.napList_queue_view_List_button7)).setTextColor(Color.BLACK);
                                ((Button) findViewById(R.id.napList_queue_view_List_button7))
                                        .setBackgroundResource(R.drawable.btn_over);
                            } else {
                                if (MusicPlayerService.repeatMode == 0) {
                                    ((Button) findViewById(R.id.napList_queue_view_List_button7))
                                            .setTextColor(Color.WHITE);
                                } else {
                                    ((Button) findViewById(R.id.napList_queue_view_List_button7))
                                            .setTextColor(Color.CYAN);
                                }

                                ((Button) findViewById(R.id.napList_queue_view_List_button7))
                                        .setBackgroundResource(R.drawable.btn_off);
                            }
                        } else {
                            if (id == R.id.full_button_back_play) {
                                // Each focus change on a full-screen control restarts the
                                // 30-second hide timer, so the controls stay up while the user
                                // moves between them.
                                handler.removeCallbacks(hideControls);
                                handler.postDelayed(hideControls, 30000);
                                if (hasFocus) {
                                    ((Button) findViewById(R.id.full_button_back_play))
                                            .setBackgroundResource(R.drawable.full_back_over);
                                } else {
                                    ((Button) findViewById(R.id.full_button_back_play))
                                            .setBackgroundResource(R.drawable.full_back_off);
                                }
                            } else if (id == R.id.full_button_play_or_pause) {
                                handler.removeCallbacks(hideControls);
                                handler.postDelayed(hideControls, 30000);
                                if (hasFocus) {
                                    try {
                                        if (acService.isPlaying()) {
                                            ((Button) findViewById(R.id.full_button_play_or_pause))
                                                    .setBackgroundResource(R.drawable.full_pause_over);
                                        } else {
                                            ((Button) findViewById(R.id.full_button_play_or_pause))
                                                    .setBackgroundResource(R.drawable.full_play_over);
                                        }
                                    } catch (Exception e) {
                                    }
                                } else {
                                    try {
                                        if (acService.isPlaying()) {
                                            ((Button) findViewById(R.id.full_button_play_or_pause))
                                                    .setBackgroundResource(R.drawable.full_pause_off);
                                        } else {
                                            ((Button) findViewById(R.id.full_button_play_or_pause))
                                                    .setBackgroundResource(R.drawable.full_play_off);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } else if (id == R.id.full_button_skip_play) {
                                handler.removeCallbacks(hideControls);
                                handler.postDelayed(hideControls, 30000);
                                if (hasFocus) {
                                    ((Button) findViewById(R.id.full_button_skip_play))
                                            .setBackgroundResource(R.drawable.full_forward_over);
                                } else {
                                    ((Button) findViewById(R.id.full_button_skip_play))
                                            .setBackgroundResource(R.drawable.full_forward_off);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {

        // Routes every focus change to the drawable and colour update for that view's id.
        setImageFocusChanged(v.getId(), hasFocus);
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Every touch resets AppVariables.gTimer. On a press in full-screen mode with the controls
        // hidden, the touch only brings the controls back; otherwise the exit button finishes the
        // screen, the view-queue button calls goToFullScreenMode(true), and any other view takes
        // focus. Returning false lets normal click handling still run.
        AppVariables.gTimer = 0;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isFullScreenMode == true && isShowingPlayerControls == false) {
                stopFullAnimation();
            } else {
                if (v.getId() == R.id.full_button_exit) {
                    finish();
                } else if (v.getId() == R.id.full_button_view_queue) {
                    goToFullScreenMode(true);
                } else {
                    if (v.hasFocus() == false) {
                        v.requestFocus();
                    }
                }
            }
        }
        
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        // In full-screen mode with the controls hidden, the first press of any key except menu,
        // back and search only brings the controls back and is consumed; held-key repeats fall
        // through.
        if (isFullScreenMode && event.getRepeatCount() == 0 && isShowingPlayerControls == false
                && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_SEARCH) {
            stopFullAnimation();
            result = true;
        } else {
            // In full-screen mode a first press of D-pad up finishes the screen and D-pad down
            // calls goToFullScreenMode(true); every other key goes to the superclass.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getRepeatCount() == 0 && isFullScreenMode) {
                finish();
                result = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getRepeatCount() == 0 && isFullScreenMode) {
                goToFullScreenMode(true);
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        }

        return result;
    }

    // *** FULL SCREEN ANIMATION

    private final int FULL_METADATA = 0;
    /**
     * States of the full-screen idle cycle; setStaticAlbumView shows the views for a state, and
     * changeStaticAlbum moves between them.
     */
    private final int FULL = 1;
    private final int LOGO = 2;
    private final int FULL_METADATA_CONTROLS = 3;
    private int animeState = FULL_METADATA_CONTROLS;
    private Animation bgAnime = null;
    private Animation albumAnime = null;

    private void resetFullAnimation() {

        // Does nothing in full-screen mode; otherwise shows the metadata, hides both animation
        // views and starts the idle cycle after 10 seconds.
        if (isFullScreenMode && isListIconShowing) {
            return;
        }

        showMetaData(View.VISIBLE);

        findViewById(R.id.full_anime_album_player).setVisibility(View.INVISIBLE);
        findViewById(R.id.full_anime_kitty_player).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.full_anime_album_player)).clearAnimation();
        animeState = FULL_METADATA_CONTROLS;
        handler.postDelayed(runAlbumAnimation, 10000);
    }

    private void stopFullAnimation() {

        // Brings the controls back and stops the idle cycle: all three timers are removed before
        // the 30-second hide timer is posted, so only that one is pending afterwards.
        showMetaData(View.VISIBLE);

        findViewById(R.id.full_anime_album_player).setVisibility(View.INVISIBLE);
        findViewById(R.id.full_anime_kitty_player).setVisibility(View.INVISIBLE);

        showPlayerControls(true);
        stopAnimation();
        animeState = FULL_METADATA_CONTROLS;
        handler.removeCallbacks(changeStaticAlbum);
        handler.removeCallbacks(hideControls);
        handler.removeCallbacks(runAlbumAnimation);
        handler.postDelayed(hideControls, 30000);
    }

    private Runnable hideControls = new Runnable() {
        public void run() {

            // After 30 seconds without a full-screen focus change, the controls hide and the idle
            // cycle starts again with the metadata view.
            showPlayerControls(false);
            startAlbumAnimation();
        }
    };

    private Runnable runAlbumAnimation = new Runnable() {
        public void run() {

            startAlbumAnimation();
        }
    };

    private void startAlbumAnimation() {
        // Starting the cycle shows the metadata view, which schedules changeStaticAlbum;
        // staticAlbumState is not touched here, so the next step follows from the state the
        // runnable last set.
        setStaticAlbumView(FULL_METADATA);
    }

    private void startAnimation() {

    }

    private void stopAnimation() {
        // Shows the metadata with controls; that state schedules no timer, so the idle cycle stops
        // here.
        setStaticAlbumView(FULL_METADATA_CONTROLS);
    }

    private void changeScreenMode(boolean withFullScreen) {

        // Both branches flip infoFlipper to its next child. Entering full screen hides the track
        // bar, logo and main layout, starts the idle cycle, loads the album art and hides the
        // controls until the first input; leaving restores those views and refreshes the metadata
        // through updateMetaData.
        if (withFullScreen) {
            isFullScreenMode = true;
            isListIconShowing = true;
            infoFlipper.showNext();
            findViewById(R.id.nap_track_bar_relative_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_logo_linear_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_linear_layout).setVisibility(View.INVISIBLE);
            startAlbumAnimation();

            loadAlbumImage();
            showPlayerControls(false);

        } else {
            isFullScreenMode = false;
            isListIconShowing = false;
            infoFlipper.showNext();
            findViewById(R.id.nap_track_bar_relative_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.main_logo_linear_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.main_linear_layout).setVisibility(View.VISIBLE);
            updateMetaData();
        }
    }

    /**
     * Only changeStaticAlbum updates this; it holds the state the cycle last moved to.
     */
    private int staticAlbumState = FULL_METADATA;

    private Runnable changeStaticAlbum = new Runnable() {
        public void run() {
            // Steps metadata to album to logo and back to metadata, with the metadata-and-controls
            // state also leading to metadata. setStaticAlbumView schedules the next step, so each
            // loop takes 10 + 10 + 5 = 25 seconds.
            switch (staticAlbumState) {
                case FULL_METADATA:
                    staticAlbumState = FULL;
                    break;
                case FULL:
                    staticAlbumState = LOGO;
                    break;
                case LOGO:
                    staticAlbumState = FULL_METADATA;
                    break;
                case FULL_METADATA_CONTROLS:
                    staticAlbumState = FULL_METADATA;
                    break;
                default:
                    break;
            }
            setStaticAlbumView(staticAlbumState);
        }
    };

    private void setStaticAlbumView(int state) {

        // Hides all the metadata views, the album image among them, and the logo view first, so
        // each state shows only what it turns back on.
        showMetaData(View.INVISIBLE);
        ((ImageView) findViewById(R.id.full_anime_kitty_player)).setVisibility(View.INVISIBLE);

        switch (state) {
            case FULL_METADATA:
                showMetaData(View.VISIBLE);
                handler.removeCallbacks(changeStaticAlbum);
                handler.postDelayed(changeStaticAlbum, 10000);
                break;
            case FULL:
                ((ImageView) findViewById(R.id.full_image_album_player)).setVisibility(View.VISIBLE);
                handler.removeCallbacks(changeStaticAlbum);
                handler.postDelayed(changeStaticAlbum, 10000);
                break;
            case LOGO:
                ((ImageView) findViewById(R.id.full_anime_kitty_player)).setVisibility(View.VISIBLE);
                handler.removeCallbacks(changeStaticAlbum);
                // The logo shows for 5 seconds, half as long as the other timed states.
                handler.postDelayed(changeStaticAlbum, 5000);
                break;
            case FULL_METADATA_CONTROLS:
                showMetaData(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void showMetaData(int visibility) {
        // Applies one visibility to all the full-screen text, album image, time labels and
        // progress bar, so setStaticAlbumView can hide or show them as a group.
        findViewById(R.id.full_text1_player).setVisibility(visibility);
        findViewById(R.id.full_text2_player).setVisibility(visibility);
        findViewById(R.id.full_text3_player).setVisibility(visibility);
        findViewById(R.id.full_text4_player).setVisibility(visibility);
        findViewById(R.id.full_text5_player).setVisibility(visibility);
        findViewById(R.id.full_text_track_name_player).setVisibility(visibility);
        findViewById(R.id.full_text_album_name_player).setVisibility(visibility);
        findViewById(R.id.full_text_artist_name_player).setVisibility(visibility);
        findViewById(R.id.full_text_explicit_player).setVisibility(visibility);
        findViewById(R.id.full_image_album_player).setVisibility(visibility);
        findViewById(R.id.full_br2_image_album_player).setVisibility(visibility);
        findViewById(R.id.full_br2_image_album_player).setVisibility(visibility);
        findViewById(R.id.current_duration_player).setVisibility(visibility);
        findViewById(R.id.full_progress_bar_player).setVisibility(visibility);
        findViewById(R.id.total_duration_player).setVisibility(visibility);

    }

    private ImageView getCurrentAnimView() {
        return null;
    }

    public void onAnimationEnd(final Animation animation) {
    }

    public void onAnimationRepeat(final Animation animation) {
    }

    public void onAnimationStart(final Animation animation) {
    }

}
