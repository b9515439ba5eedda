/*
 * Base screen that the app's activities extend. On creation it sets up process-wide values once
 * and restores or opens a server session from the stored user profile. Between onStart and onStop
 * it binds to the music player service and listens for its broadcasts, keeping a persistent
 * now-playing bar (title, album art, progress) current. It also builds the options menu and the
 * sign-in, sign-out, exit and keep-listening dialogs, all answered through one onClick. Network
 * results arrive through the two result-handler methods and reach the views through a main-thread
 * Handler. State is shared through static fields of AppVariables and MusicPlayerService, and
 * acService is usable only while the service is bound.
 */
package com.torraria.bishop.activities.eva;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.Eva;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.BishopNetResultHandler;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.model.Profile;
import com.torraria.bishop.service.IAudioControllerService;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.AudioUtils;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import java.util.HashMap;
import java.util.Random;

/**
 * Implements the dialog click listener itself, so one onClick answers every confirm and error
 * dialog; the field eventType decides what the buttons of the dialog on screen mean.
 */
public class BishopActivity extends Activity implements DialogInterface.OnClickListener, NetResultHandler, BishopNetResultHandler {
	
	/**
	 * Context-menu item ids, numbered 4 to 9 so they never collide with the options-menu ids 1 to
	 * 3 below.
	 */
	static final int CONTEXT_ADD_TO_QUEUE = 9;
	static final int CONTEXT_CANCEL = 8;
	static final int CONTEXT_PLAY_NOW = 4;
	static final int CONTEXT_REMOVE = 5;
	static final int CONTEXT_SAVE_TO_PLAYLIST = 6;
	static final int CONTEXT_VIEW_ALBUM = 7;
	/**
	 * Options-menu ids that onOptionsItemSelected switches on; the same ids are used when building
	 * the menu in onCreateOptionsMenu and onPrepareOptionsMenu.
	 */
	static final int MENU_BACK = 2;
	static final int MENU_LOGOUT = 1;
	static final int MENU_STOP_PLAYING = 3;
	/**
	 * Static, so every instance of this activity and its subclasses shares the one album bitmap
	 * shown in the track bar; onPause drops the reference.
	 */
	private static Bitmap albumImageBitmap = null;

	/**
	 * Contract for launchSubActivity: onActivityResult calls resultOk when the result code is 0
	 * and resultCancel when it is 1, and calls neither for any other code.
	 */
	public interface ResultCallbackIF {
		public void resultCancel(Intent data);

		public void resultOk(Intent data);
	}

	protected Eva bishop;
	private AlertDialog confirmDialog;
	/**
	 * Overwritten with the error code of every response passed to netResultReceived.
	 */
	private int errorCode;
	/**
	 * Records which confirm dialog is showing, as one of the LOGOUT, EXIT, STOP_PLAYING or LOGIN
	 * values; it is set before the dialog is posted so that onClick can read it.
	 */
	private int eventType;
	protected AlertDialog errorDialog;
	/**
	 * True while an album image request is pending: requestAlbumImage sets it, netResultReceived
	 * and onClick clear it, and onSaveInstanceState writes it to the bundle.
	 */
	protected boolean isInConnectingState = false;
	/**
	 * While true, updateMetaData never shows the track bar and updatePersitentPlayer skips its
	 * updates.
	 */
	protected boolean isFullScreenMode = false;
	public int errorCount = 0;
	protected NetworkController networkController;
	protected ProgressDialog progressDialog;
	final Context context = this;
	final DialogInterface.OnClickListener dialogListener = this;
	/**
	 * Created when the activity is constructed on the main thread, so the runnables posted to it
	 * (image updates, toasts, the full-screen switch) run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private boolean isMusicPlayerActivity = false;
	private boolean isChangedStat = false;
	/**
	 * Values for eventType; only their being distinct matters.
	 */
	private int LOGOUT = 0;
	private int EXIT = 1;
	private int STOP_PLAYING = 2;
	private int LOGIN = 3;

	final DialogInterface.OnClickListener dialogListener_ = this;
	final Context context_ = this;

	/**
	 * Proxy to the player service, non-null only after onServiceConnected and until onStop,
	 * stopPlayService or restartAudioService clears it; callers either check for null or catch the
	 * exception.
	 */
	public IAudioControllerService acService = null;
	/**
	 * Bind callback used by onStart and restartAudioService; once connected it refreshes the
	 * play/pause drawables or hides the track bar.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			try {
				// Unbinds this connection as soon as it connects but keeps the proxy made from the
				// binder; IllegalArgumentException, thrown when the connection is not registered,
				// is ignored.
				unbindService(this);
			} catch (IllegalArgumentException e) {
			}
			acService = IAudioControllerService.Stub.asInterface(obj);
			try {
				if (acService.isPlaying()) {
					Log.d("BishopActivity", this.getClass().toString());

					// The queue-view button exists only on some layouts; the "over" drawables are
					// used when either play/pause button has focus, otherwise the "off" ones.
					if (findViewById(R.id.napList_queue_view_List_button2) != null) {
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
					}
				} else {
					// The album image view serves as the test that the layout holds a track bar;
					// when nothing is playing, the whole bar layout is hidden.
					if (findViewById(R.id.nap_track_bar_album_image) != null) {
						findViewById(R.id.nap_track_bar_relative_layout).setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
			}
		}

		// Called when the service connection is lost; clears the proxy and binds again at once.
		public void onServiceDisconnected(ComponentName classname) {
			acService = null;
			restartAudioService();
		}
	};

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		bishop = new Eva();
		// A request for collection before state is loaded; the value returned by freeMemory is not
		// used.
		Runtime.getRuntime().gc();
		Runtime.getRuntime().freeMemory();

		NapUtils.memoryInfo(this);
		// Counts live instances of this activity across all subclasses; onDestroy decrements it
		// and, when it reaches zero, resets global state and may stop playback.
		AppVariables.noRunningActivity++;
		// Runs before the saved-state check, so process setup happens even when session setup
		// below is skipped.
		init();

		// A restored bundle flagged "no_init_session" skips all session handling below;
		// "on_musicplayeractivity" only sets isMusicPlayerActivity.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("no_init_session")) {
				return;
			}
			if (savedInstanceState.getBoolean("on_musicplayeractivity")) {
				isMusicPlayerActivity = true;
			}
		}
		// With no stored user an anonymous session is requested. With a stored user that has
		// auto-login on, non-empty credentials and is not yet logged in, a login is sent and the
		// saved queue is loaded. After that, if AppVariables.user is null or has no session key, a
		// new session is requested as well. Example: a stored user with auto-login off while
		// AppVariables.user is null leads only to createASessionTransaction_.
		final DatabaseController databaseController = DatabaseController.getInstance(this);

		Profile user = databaseController.loadUser();
		if (user == null) {
			networkController = NetworkController.getInstance();
			networkController.createASessionTransaction_(null);
		} else {
			if (user.isAutoLoginOn && user.id != null && user.id != "" && user.passwd != null && user.passwd != "" && !AppVariables.loggedIn) {
				networkController = NetworkController.getInstance();
				networkController.loginTransaction_(user.id, user.passwd, null);
				loadLocalQueue();
			}

			if (AppVariables.user == null) {
				networkController = NetworkController.getInstance();
				networkController.createASessionTransaction_(null);
			} else {
				// Logs only whether a session key exists ("none" or "present"), never the key
				// itself.
				Log.e("", "*********sessionKey *******: "
						+ (AppVariables.user.sessionKey == null || AppVariables.user.sessionKey.length() == 0 ? "none" : "present"));
				if (AppVariables.user.sessionKey == null || AppVariables.user.sessionKey.equalsIgnoreCase("")) {
					networkController = NetworkController.getInstance();
					networkController.createASessionTransaction_(null);
				}
			}

		}
	}

	/**
	 * Forwards the incoming intent. A search action opens SearchActivity with the query as
	 * "searchTerm". Intent data opens ArtistDetailActivity, using the URI's last path segment as
	 * the artist id. If a search intent also carries data, both activities are started.
	 */
	protected void redirectActivity(Activity activity) {
		Intent intent = activity.getIntent();

		String intentAction = intent.getAction();
		Uri intentData = intent.getData();

		// Get the intent info
		if (Intent.ACTION_SEARCH.equals(intentAction)) {
			String queryString = intent.getStringExtra(SearchManager.QUERY);
			Intent newIntent = new Intent();
			newIntent.putExtra("searchTerm", queryString);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.setClass(this, SearchActivity.class);
			startActivity(newIntent);

		}

		if (intentData != null) {
			String id = intentData.getLastPathSegment();
			try {
				if (intentData.getLastPathSegment() != null)
					id = intentData.getLastPathSegment();
				else
					id = null;
			} catch (NumberFormatException nfe) {
			}

			if (id != null) {
				NapTrack track = new NapTrack();
				track.artistId = id;
				track.artistDetailUrl = "";
				// The artist name is filled with the intent's action string.
				track.artistName = intentAction;

				Intent newIntent = new Intent();
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The instance is built only to supply its class to setClass; the track is not put
				// into the intent, and the system creates the started activity from the intent.
				ArtistDetailActivity ada = new ArtistDetailActivity(track);
				newIntent.setClass(this, ada.getClass());
				startActivity(newIntent);
			}

		}

	}

	/**
	 * Runs each time the menu opens, so the Play/Pause label follows the current state; clearing
	 * first stops items from piling up on top of those added by onCreateOptionsMenu. The
	 * Play/Pause item appears only while the service is bound.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		try {
			if (acService != null) {
				if (acService.isPlaying()) {
					menu.add(Menu.NONE, MENU_STOP_PLAYING, Menu.NONE, "Pause").setIcon(
							android.R.drawable.ic_media_pause);
				} else {
					menu.add(Menu.NONE, MENU_STOP_PLAYING, Menu.NONE, "Play").setIcon(android.R.drawable.ic_media_play);
				}
			}
		} catch (Exception e) {
		}
		menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, "Sign out").setIcon(android.R.drawable.ic_menu_revert);
		menu.add(Menu.NONE, MENU_BACK, Menu.NONE, "Quit").setIcon(android.R.drawable.ic_lock_power_off);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the menu once with the same items as onPrepareOptionsMenu, which rebuilds it before
	 * every display.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			if (acService != null) {
				if (acService.isPlaying()) {
					menu.add(Menu.NONE, MENU_STOP_PLAYING, Menu.NONE, "Pause").setIcon(
							android.R.drawable.ic_media_pause);
				} else {
					menu.add(Menu.NONE, MENU_STOP_PLAYING, Menu.NONE, "Play").setIcon(android.R.drawable.ic_media_play);

				}
			}
		} catch (Exception e) {
		}

		menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, "Sign out").setIcon(android.R.drawable.ic_menu_revert);
		menu.add(Menu.NONE, MENU_BACK, Menu.NONE, "Quit").setIcon(android.R.drawable.ic_lock_power_off);

		return true;
	}

	/**
	 * Returns false for ids other than the three handled here, and does not pass the item to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		case MENU_BACK: {
			confirmExit();
			processed = true;
			break;
		}

		case MENU_LOGOUT: {
			confirmLogout();
			processed = true;
			break;
		}

		case MENU_STOP_PLAYING: {
			playOrPause();
			processed = true;
			break;
		}
		}

		return processed;
	}

	/**
	 * Toggles playback through the service; does nothing while unbound, and remote errors are
	 * ignored.
	 */
	private void playOrPause() {
		try {
			if (acService != null) {
				if (acService.isPlaying()) {
					acService.pause();
				} else {
					acService.play();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Asks to sign out, or to sign in when the user is anonymous or lacks an auth id or session
	 * key. onClick runs login or logout on BUTTON_NEGATIVE and calls onResume on BUTTON_POSITIVE;
	 * which label lands on which button is decided by NapUtils.showAlertDialogWith2Buttons.
	 */
	public void confirmLogout() {
		eventType = LOGOUT;
		this.runOnUiThread(new Runnable() {
			public void run() {
				String msg = "Do you want to sign out?";
				// Requires AppVariables.user and its authId and sessionKey to be non-null;
				// eventType switches to LOGIN inside the UI runnable, after it was first set to
				// LOGOUT.
				if ("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0
						|| AppVariables.user.sessionKey.length() == 0) {
					msg = "Do you want to sign in?";
					eventType = LOGIN;

				}

				confirmDialog = NapUtils.showAlertDialogWith2Buttons(context, msg, "Cancel", "Ok", dialogListener);
			}
		});
	}

	public void confirmExit() {
		eventType = EXIT;
		this.runOnUiThread(new Runnable() {
			public void run() {
				confirmDialog = NapUtils.showAlertDialogWith2Buttons(context,
						"Do you want to exit?", "Cancel", "Ok", dialogListener);
			}
		});
	}

	/**
	 * In onClick, BUTTON_POSITIVE finishes with keepPlayingAudio set so onDestroy leaves the
	 * service running; BUTTON_NEGATIVE stops the service and then finishes.
	 */
	public void confirmStopAudio() {
		eventType = STOP_PLAYING;
		this.runOnUiThread(new Runnable() {
			public void run() {
				confirmDialog = NapUtils.showAlertDialogWith2Buttons(context,
						"You are about to exit Torraria. \nWould you like to continue listening to music in the background?",
						"Yes", "No", dialogListener);
			}
		});
	}

	public void login() {
		Intent newIntent = new Intent();
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.setClass(this, LoginActivity.class);
		startActivity(newIntent);
	}

	/**
	 * Resets the user to anonymous and turns auto-login off, then saves the profile before asking
	 * for a new session, so the next onCreate does not log the old account back in. It then opens
	 * the login screen with the "logout" extra and stops playback.
	 */
	public void logout() {
		AppVariables.user.authId = "anonymous_user";
		AppVariables.user.sessionKey = "";
		AppVariables.user.isAutoLoginOn = false;
		AppVariables.user.id = "";
		AppVariables.user.passwd = "";
		DatabaseController.getInstance(this).saveUser(AppVariables.user);

		networkController = NetworkController.getInstance();
		networkController.createASessionTransaction_(null);

		Intent newIntent = new Intent();
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.putExtra("logout", true);
		newIntent.setClass(this, LoginActivity.class);
		startActivity(newIntent);
		stopPlayService();
		
	}

	/**
	 * forceQuit makes every other instance finish in its onResume; onDestroy resets the flag when
	 * the last instance goes.
	 */
	public void exit() {
		stopPlayService();
		AppVariables.forceQuit = true;
		finish();
	}
	
	/*
	 * stop playing audio
	 */
	private void stopPlayService() {
		if (findViewById(R.id.nap_track_bar_album_image) != null) {
			findViewById(R.id.nap_track_bar_relative_layout).setVisibility(View.GONE);
		}

		try {
			stopService(new Intent(this, com.torraria.bishop.service.MusicPlayerService.class));
			if (acService != null) {
				acService.stop();
				AudioUtils.unbindFromService(this);
				acService = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reached from the session-error broadcast or a 401 response. Clears the in-memory credentials
	 * only, without saving them, and opens the login screen in a new task with "sessionTimeOut"
	 * set.
	 */
	public void sessionError() {
		Log.d(getClass().getName(), "============session error");

		if (MusicPlayerService.progressDialog != null)
			MusicPlayerService.progressDialog.dismiss();

		AppVariables.user.authId = "anonymous_user";
		AppVariables.user.sessionKey = "";
		Intent newIntent = new Intent();
		newIntent.putExtra("sessionTimeOut", true);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newIntent.setClass(this, LoginActivity.class);
		startActivity(newIntent);

	}

	/**
	 * Same as sessionError but opens the login screen with CLEAR_TOP; it is reached from the audio
	 * service's own session-error broadcast.
	 */
	public void sessionErrorFromAudioService() {
		if (MusicPlayerService.progressDialog != null)
			MusicPlayerService.progressDialog.dismiss();

		AppVariables.user.authId = "anonymous_user";
		AppVariables.user.sessionKey = "";
		Intent newIntent = new Intent();
		newIntent.putExtra("sessionTimeOut", true);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.setClass(this, LoginActivity.class);
		startActivity(newIntent);
	}

	/**
	 * Reloads the current queue track into the service, opens the player screen and then clears
	 * the in-memory credentials. Only RemoteException is caught, so acService must be bound and
	 * currentSongIndex must index playerQueue.
	 */
	public void loginRequired() {
		try {
			acService.setTrackSourceWithId(
					MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId
					, true);
			Intent newIntent = new Intent();
			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.setClass(context, MusicPlayerActivity.class);
			startActivity(newIntent);
		} catch (RemoteException e) {
			Log.e(getClass().getName(),e.toString());
		}
		Log.d(getClass().getName(), "============login required");

		if (MusicPlayerService.progressDialog != null)
			MusicPlayerService.progressDialog.dismiss();

		AppVariables.user.authId = "anonymous_user";
		AppVariables.user.sessionKey = "";
	}

	public void needToLogin() {
		Intent newIntent = new Intent();
		newIntent.putExtra("loginRequired", true);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.d("", "Go to login ");
		newIntent.setClass(this, LoginActivity.class);
		startActivity(newIntent);
	}
	
	
	/**
	 * Paired with onStop, which unbinds and unregisters; everything that uses acService or the
	 * receiver depends on that order.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AudioUtils.bindToService(this, osc);

		IntentFilter f = new IntentFilter();
		f.addAction("com.torraria.bishop.service.metachanged");
		f.addAction("com.torraria.bishop.service.playbackcomplete");
		f.addAction("com.torraria.bishop.service.playbackerror");
		f.addAction("com.torraria.bishop.service.trackbuffering");
		f.addAction("com.torraria.bishop.service.trackbuffercomplete");
		f.addAction("com.torraria.bishop.service.trackposchanged");
		f.addAction("com.torraria.bishop.service.playstatechanged");
		f.addAction("com.torraria.bishop.service.sessionerror");
		f.addAction("com.torraria.bishop.service.networkerror");
		
		f.addAction("com.torraria.bishop.service.sessionerroraudioservice");
		// From Android 13 (API 33) a runtime receiver must state whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mStatusListener, new IntentFilter(f), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mStatusListener, new IntentFilter(f));
		}
	}

	/**
	 * Maps the service's broadcast actions to track bar updates and to the session-error handlers.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A metadata change first dismisses the service's progress dialog and then redraws the
			// title and art.
			if (action.equals("com.torraria.bishop.service.metachanged")) {
				if (MusicPlayerService.progressDialog != null)
					MusicPlayerService.progressDialog.dismiss();

				updateMetaData();
			} else if (action.equals("com.torraria.bishop.service.playbackcomplete")) {

				if (findViewById(R.id.nap_track_bar_album_image) != null) {
					findViewById(R.id.nap_track_bar_relative_layout).setVisibility(View.GONE);
				}
			} else if (action.equals("com.torraria.bishop.service.trackbuffering")) {
				// nothing to do while buffering
			} else if (action.equals("com.torraria.bishop.service.trackbuffercomplete")) {
				// nothing to do once buffering is complete
			} else if (action.equals("com.torraria.bishop.service.trackposchanged")) {
				// Position broadcasts drive the progress bar and also the idle counter that leads
				// to full-screen mode.
				updatePersitentPlayer();
			} else if (action.equals("com.torraria.bishop.service.playstatechanged")) {
				updateMetaData();
			} else if (action.equals("com.torraria.bishop.service.sessionerror")) {
				sessionError();
			} else if (action.equals("com.torraria.bishop.service.sessionerroraudioservice")) {
				sessionErrorFromAudioService();
			} else if (action.equals("com.torraria.bishop.service.playbackerror")) {
				if (findViewById(R.id.nap_track_bar_album_image) != null) {
					findViewById(R.id.nap_track_bar_relative_layout).setVisibility(View.GONE);
				}

			}

		}
	};

	/**
	 * Refreshes the bar. keepPlayingAudio is reset unless the activity is finishing, so a
	 * keep-playing choice made just before finish() still holds in onDestroy.
	 */
	public void onResume() {
		updateMetaData();
		if(!isFinishing())
			keepPlayingAudio = false;

		// An exit from any instance closes the others as each one returns to the foreground.
		if (AppVariables.forceQuit) {
			Log.d("", "***********************forceQuit*******************************");
			finish();
		}
		// Probe call: a null proxy or a dead binder throws, and the catch rebinds.
		try {
			acService.isPlaying();
		} catch (Exception e) {
			restartAudioService();
		}

		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Drops the shared bitmap and cancels any pending full-screen switch, so the player screen
		// is not launched after the user has left this one.
		clearImageBitmap();
		handler.removeCallbacks(fullScreenMode);
		
		super.onPause();
	}

	/**
	 * Unbinds, ignoring any error, and binds again; acService stays null until onServiceConnected
	 * runs.
	 */
	protected void restartAudioService() {
		try {
			AudioUtils.unbindFromService(this);
			acService = null;
		} catch (Exception ex) {

		}
		AudioUtils.bindToService(this, osc);

	}

	public void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Clearing acService here makes service calls made while stopped fail quietly instead of using
	 * a released binding.
	 */
	public void onStop() {
		AudioUtils.unbindFromService(this);
		unregisterReceiver(mStatusListener);
		acService = null;
		super.onStop();
	}

	/**
	 * The count is never decremented below zero. When the last instance goes, initialized is reset
	 * so the next onCreate runs init again, forceQuit is reset, and playback stops unless the user
	 * chose to keep listening.
	 */
	public void onDestroy() {
		if (AppVariables.noRunningActivity > 0)
			AppVariables.noRunningActivity--;

		if (AppVariables.noRunningActivity == 0) {
			AppVariables.initialized = false;
			AppVariables.forceQuit = false;
			if(keepPlayingAudio) {
				
			} else {
				stopPlayService();
			}
		}

		// Still true only when other instances remain after an exit, in which case playback stops
		// now.
		if (AppVariables.forceQuit) {
			stopPlayService();
		}

		super.onDestroy();
	}
	
	/**
	 * Saves the player queue only for a signed-in user with a session; database errors are
	 * ignored.
	 */
	protected void saveQueueIntoDb() {
		if (AppVariables.user.authId != "anonymous_user" && AppVariables.user.authId.length() != 0
				&& AppVariables.user.sessionKey != "") {

			try {
				DatabaseController dbc = DatabaseController.getInstance(context);
				dbc.savePlayerQueue();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Skipped when there is no track bar or in full-screen mode. A position that works out to -1
	 * second is treated as no track and shows 00:00 with empty progress. Otherwise the bar's
	 * maximum is the duration and its progress is the position, both raw values from the service,
	 * while the labels show whole seconds.
	 */
	protected void updatePersitentPlayer() {
		if (findViewById(R.id.nap_track_bar_album_image) != null && !isFullScreenMode) {
			try {
				if ((int) (acService.getTrackPosition() / 1000) == -1) {
					((TextView) findViewById(R.id.nap_track_bar_album_duration_current)).setText("00:00");
					((TextView) findViewById(R.id.nap_track_bar_album_duration)).setText("00:00");
					((ProgressBar) findViewById(R.id.nap_track_bar_progress_bar)).setProgress(0);
				} else {
					((ProgressBar) findViewById(R.id.nap_track_bar_progress_bar)).setMax((int) acService
							.getTrackDuration());
					((ProgressBar) findViewById(R.id.nap_track_bar_progress_bar)).setProgress((int) acService
							.getTrackPosition());
					((TextView) findViewById(R.id.nap_track_bar_album_duration)).setText(NapUtils
							.convertDurationSecondsToString(Math.round(acService.getTrackDuration() / 1000)));
					((TextView) findViewById(R.id.nap_track_bar_album_duration_current)).setText(NapUtils
							.convertDurationSecondsToString(Math.round(acService.getTrackPosition() / 1000)));

					// switch to full screen after a while without key input
					AppVariables.gTimer++;
					// gTimer counts position broadcasts and onKeyDown resets it to 0; the 61st
					// update without a key press resets it and opens the player full screen.
					if (AppVariables.gTimer > 60) {
						AppVariables.gTimer = 0;
						goToFullScreenMode(false);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * withView is kept in a field that the runnable reads; removing before posting leaves at most
	 * one switch pending, and it runs 100 ms later.
	 */
	protected void goToFullScreenMode(boolean withView) {
		withQueueView = withView;
		handler.removeCallbacks(fullScreenMode);
		handler.postDelayed(fullScreenMode, 100);
	}
	private boolean withQueueView = false;
	/**
	 * Opens MusicPlayerActivity with CLEAR_TOP; "withFullScreen" is added only when the queue view
	 * was not requested.
	 */
	private Runnable fullScreenMode = new Runnable() {
		public void run() {

			try {
				Intent newIntent = new Intent();
				if (!withQueueView) {
					newIntent.putExtra("withFullScreen", true);
				}

				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				newIntent.setClass(context, MusicPlayerActivity.class);
				context.startActivity(newIntent);
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
			}
		}
	};

	/**
	 * Posted through the main-thread handler so network callbacks can call it; the toast names the
	 * current track artist from the service.
	 */
	protected void showFavoriteToast() {

		Runnable updater = new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(context,
						MusicPlayerService.trackArtist + " was added to your favorites.", Toast.LENGTH_LONG);
				toast.show();
			}
		};
		handler.post(updater);
	}

	/**
	 * Any key press restarts the idle count used by updatePersitentPlayer.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppVariables.gTimer = 0;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads only when the in-memory queue is empty. It fills the queue, the last-played index, the
	 * download queue and the saved albums in that order; a failure part-way keeps whatever was
	 * already added.
	 */
	protected void loadLocalQueue() {
		if (MusicPlayerService.playerQueue.size() < 1) {
			DatabaseController dbc = DatabaseController.getInstance(context);
			try {
				MusicPlayerService.playerQueue.addAll(dbc.getSavedPlayerQueue());
				MusicPlayerService.currentSongIndex = dbc.loadUser().lastPlayedTrack;
				MusicPlayerService.downloadQueue.addAll(dbc.getDownloadQueueTracks());
				MusicPlayerService.savedAlbums.addAll(dbc.getSavedAlbumTracks());

				Log.i("", "**loaded from db");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The bar is shown while playing (unless full screen) and hidden otherwise, with the label
	 * "Title - By Artist". The art comes from the local cache; on a miss the placeholder is shown
	 * and a download is requested, and the result arrives in the network result handlers.
	 */
	protected void updateMetaData() {
		if (findViewById(R.id.nap_track_bar_album_image) != null) {
			try {
				if (acService.isPlaying()) {
					if (!isFullScreenMode) {
						findViewById(R.id.nap_track_bar_relative_layout).setVisibility(View.VISIBLE);
					}

				} else {
					findViewById(R.id.nap_track_bar_relative_layout).setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}

			String info = MusicPlayerService.trackTitle + " - By " + MusicPlayerService.trackArtist;
			((TextView) findViewById(R.id.nap_track_bar_album_album_name)).setText(info);

			if (MusicPlayerService.trackAlbumId != "" && MusicPlayerService.trackAlbumId != null) {
				try {
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
					// either failure falls through to the placeholder path.
					albumImageBitmap = NapFileUtils.cachedImageForId(
							MusicPlayerService.trackAlbumId, true);
				} catch (OutOfMemoryError ex) {
					albumImageBitmap = null;
				} catch (Exception ex) {
					albumImageBitmap = null;
					ex.printStackTrace();
				}

				if (albumImageBitmap == null) {
					((ImageView) findViewById(R.id.nap_track_bar_album_image))
							.setBackgroundResource(R.drawable.no_image_list);
					if (MusicPlayerService.trackAlbumId != null) {
						requestAlbumImage(MusicPlayerService.trackAlbumId);
					}
				} else {
					((ImageView) findViewById(R.id.nap_track_bar_album_image)).setImageBitmap(albumImageBitmap);
				}
			} else {
				((ImageView) findViewById(R.id.nap_track_bar_album_image)).setImageResource(R.drawable.no_image_list);
			}
		}
	}

	private void clearImageBitmap() {
		albumImageBitmap = null;
	}

	/**
	 * Passes this activity as the result handler; netResultReceived clears the connecting flag
	 * when the response comes back.
	 */
	private void requestAlbumImage(String albumId) {
		networkController = NetworkController.getInstance();
		networkController.globalAlbumImageTransaction_(albumId, this);
		isInConnectingState = true;
	}

	/**
	 * Acts only on a successful response that carries a bitmap, and posts the view update to the
	 * UI thread.
	 */
	public void netBishopResultReceived(NetworkResponse netres) {
		if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.bitmap != null) {
			final Bitmap imageBitmap = netres.bitmap;
			Runnable updater = new Runnable() {
				public void run() {
					((ImageView) findViewById(R.id.nap_track_bar_album_image)).setImageBitmap(imageBitmap);
				}
			};
			handler.post(updater);
		}
	}

	/**
	 * A bitmap response updates the art. A success without a bitmap but with an artist name shows
	 * the favorites toast; any other success does nothing. On failure, a 401 name leads to
	 * sessionError, any other name is shown in an error dialog answered by onClick, and a failure
	 * with no name only logs a message chosen by code, with 405 as the one special case.
	 */
	public void netResultReceived(NetworkResponse netres) {
		errorCode = netres.errorCode;
		isInConnectingState = false;

		if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.bitmap != null) {
			final Bitmap imageBitmap = netres.bitmap;
			Runnable updater = new Runnable() {
				public void run() {
					((ImageView) findViewById(R.id.nap_track_bar_album_image)).setImageBitmap(imageBitmap);
				}
			};
			handler.post(updater);
		} else if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
			if (netres.artistName != null) {
				showFavoriteToast();
			}

		} else {
			final int error_code = netres.errorCode;
			if (netres.responseStatus == NetworkController.NET_RES_FAILURE) {
				if ((netres.errorCodeName != null)) {
					// Both sides are trimmed and compared without case, so " 401 unauthorized"
					// also matches.
					if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
						sessionError();
					} else {
						final String errorMessage = netres.errorCodeName;
						this.runOnUiThread(new Runnable() {
							public void run() {

								errorDialog = NapUtils.showAlertDialogWithButton(
										context, errorMessage, getText(R.string.ok_button_text), dialogListener);
							}
						});
					}
				} else {
					this.runOnUiThread(new Runnable() {
						public void run() {
							String errorMsg = "Unexpected Error, Please try again later";
							switch (error_code) {
							case 405: {
								errorMsg = "Your account was signed out due to either a long period of inactivity or being signed in on another computer or device. Please tap OK to sign in again.";
								break;
							}
							}
							Log.d("", errorMsg);
						}
					});
				}
			}
		}
	}

	/**
	 * Compares the exact class, so dialogs of any AlertDialog subclass, such as ProgressDialog,
	 * take the first branch: it closes the network request and dismisses the progress dialog.
	 */
	public void onClick(DialogInterface dialog, int which) {
		

		if (!dialog.getClass().equals(AlertDialog.class)) {
			networkController.closeNetwork();
			if (progressDialog != null)
				progressDialog.dismiss();

			isInConnectingState = false;
		} else {
			// LOGIN and LOGOUT act on BUTTON_NEGATIVE and return at once; BUTTON_POSITIVE calls
			// onResume and then falls through to the error-dialog cleanup.
			if (eventType == LOGIN) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					login();
					return;
				} else if (which == DialogInterface.BUTTON_POSITIVE) {
					onResume();
				}
			} else if (eventType == LOGOUT) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					logout();
					return;
				} else if (which == DialogInterface.BUTTON_POSITIVE) {
					onResume();
				}
			} else if (eventType == STOP_PLAYING) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					keepPlayingAudio = true;
					finish();
					return;
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					keepPlayingAudio = false;
					stopPlayService();
					finish();
				}
			} else {
				
				
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					
					exit();
					return;
				}
			}

			// Runs only in branches that do not return: it dismisses a previous error dialog and
			// rebinds if the service connection has been lost.
			if (errorDialog != null) {
				errorDialog.dismiss();
				if (acService == null) {
					Log.d("", "*****acService reconnection*****");
					restartAudioService();
				}
			}

		}

	}

	/**
	 * Runs once until onDestroy resets the initialized flag. It stores cache and file directories,
	 * screen size and density, the version label (versionName "1.2" becomes "Ver.1.2"), logs
	 * telephony details, and sets the device id and model.
	 */
	private void init() {
		if (!AppVariables.initialized) {
			AppVariables.cachedImageDir = "" + this.getCacheDir();
			AppVariables.cachedSongDir = "" + this.getFilesDir();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			AppVariables.screenHeight = dm.heightPixels;
			AppVariables.screenWidth = dm.widthPixels;
			AppVariables.densityDpi = dm.densityDpi;

			// version number
			PackageManager packageManager = this.getPackageManager();
			try {
				PackageInfo pi = packageManager.getPackageInfo("com.torraria.bishop", 0);
				AppVariables.versionNum = "Ver." + pi.versionName;

			} catch (Exception e) {

			}
			// device info
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

			String str = "\nDeviceId(IMEI) = " + telephonyManager.getDeviceId();
			String str1 = "\nDeviceSoftwareVersion = " + telephonyManager.getDeviceSoftwareVersion();
			String str2 = "\nLine1Number = " + telephonyManager.getLine1Number();
			String str3 = "\nNetworkCountryIso = " + telephonyManager.getNetworkCountryIso();
			String str4 = "\nNetworkOperator = " + telephonyManager.getNetworkOperator();
			String str5 = "\nNetworkOperatorName = " + telephonyManager.getNetworkOperatorName();
			String str6 = "\nNetworkType = " + telephonyManager.getNetworkType();
			String str7 = "\nPhoneType = " + telephonyManager.getPhoneType();
			String str8 = "\nSimCountryIso = " + telephonyManager.getSimCountryIso();
			String str9 = "\nSimOperator = " + telephonyManager.getSimOperator();
			String str10 = "\nSimOperatorName = " + telephonyManager.getSimOperatorName();
			String str11 = "\nSimSerialNumber = " + telephonyManager.getSimSerialNumber();
			String str12 = "\nSimState = " + telephonyManager.getSimState();
			String str13 = "\nSubscriberId(IMSI) = " + telephonyManager.getSubscriberId();
			String str14 = "\nVoiceMailNumber = " + telephonyManager.getVoiceMailNumber();

			Log.e("info", str + str1 + str2 + str3 + str4 + str5 + str6 + str7 + str8 + str9 + str10 + str11 + str12
					+ str13 + str14);

			// ANDROID_ID may be null, in which case a fixed fallback string is used.
			AppConstants.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			if (AppConstants.deviceId == null) {
				AppConstants.deviceId = "unkown_device_id";
			}

			Build b = new Build();
			// Spaces in the model become underscores after trimming, so " Model X 2 " becomes
			// "Model_X_2".
			AppConstants.deviceModel = Build.MODEL.trim().replace(" ", "_");

			if (AppConstants.deviceModel == null) {
				AppConstants.deviceModel = "unkown_device_model";
			}

			AppVariables.initialized = true;
			AppVariables.is10ft = true;
		}

	}
	
	/**
	 * The request code is a random number used as the key to this callback. If two pending
	 * launches draw the same number, the later put replaces the earlier callback.
	 */
	public void launchSubActivity(Class subActivityClass, ResultCallbackIF callback) {
		Intent i = new Intent(this, subActivityClass);

		Random rand = new Random();
		int correlationId = Math.abs(rand.nextInt());

		_callbackMap.put(correlationId, callback); // Hang on to this, for when the sub-activity
													// returns.

		startActivityForResult(i, correlationId); // Activate the sub-activity.
	}

	protected HashMap<Integer, ResultCallbackIF> _callbackMap = new HashMap<Integer, ResultCallbackIF>();

	/**
	 * Looks up and removes the callback for the request code, then calls resultOk for code 0 and
	 * resultCancel for code 1; other codes are only logged. Any exception, such as a missing
	 * callback, is logged and not rethrown.
	 */
	@Override
	protected void onActivityResult(int correlationId, int resultCode, Intent resultData) {
		try {
			ResultCallbackIF callback = _callbackMap.get(correlationId);
			_callbackMap.remove(correlationId);

			switch (resultCode) {

			case 0:
				callback.resultOk(resultData);
				break;

			case 1:
				callback.resultCancel(resultData);
				break;

			default:
				Log.e("", "couldn't find callback handler for correlationId");
				break;
			}

		} catch (Exception e) {
			Log.e("", "problem processing result from sub-activity", e);
		}
	}

	/**
	 * Saves the connecting flag only while a request is pending with a progress dialog, and
	 * dismisses that dialog.
	 */
	protected void onSaveInstanceState(Bundle bundle) {
		if (progressDialog != null && isInConnectingState) {
			bundle.putBoolean(AppConstants.isInConnectingStateString, isInConnectingState);
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Set by the STOP_PLAYING dialog and read in onDestroy to decide whether the last instance
	 * stops playback.
	 */
	private boolean keepPlayingAudio = false;

}
