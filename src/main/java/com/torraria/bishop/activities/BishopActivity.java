/*
 * Base activity for the app's screens. On creation it counts itself in a shared running-screen
 * counter, fills process-wide directory, screen and device settings once, and starts an anonymous
 * session or an auto-login depending on the stored user. Between onStart and onStop it is bound to
 * the playback service through osc and listens for the service's metadata and session-error
 * broadcasts. The menu and the confirmation dialogs set the shared eventType field, which onClick
 * reads to decide what a button does. Network answers pass through checkNetworkError and
 * netResultReceived, which either send the user to the sign-in screen on session loss or show an
 * error dialog.
 */
package com.torraria.bishop.activities;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.Bishop;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.TabButton;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.model.Profile;
import com.torraria.bishop.service.IAudioControllerService;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.AudioUtils;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

/**
 * Base of the phone screens: session start, playback service binding, options menu,
 * session/network error handling and sharing.
 */
public class BishopActivity extends Activity implements DialogInterface.OnClickListener, NetResultHandler {

	/**
	 * Menu item ids matched in onOptionsItemSelected. Id 3 is used for both the Play and the Pause
	 * entry, because playOrPause decides what to do from the service's current state.
	 */
	static final int MENU_BACK = 2;
	static final int MENU_LOGOUT = 1;
	static final int MENU_STOP_PLAYING = 3;

	protected Bishop bishop;
	private AlertDialog confirmDialog;
	/**
	 * Records which confirmation is open: LOGOUT, EXIT or LOGIN. onClick reads it to choose the
	 * action. Only the latest confirmation is remembered, so opening a second dialog overwrites
	 * the first dialog's meaning.
	 */
	private int eventType;
	protected AlertDialog errorDialog;
	/**
	 * Set while a background re-login started by checkNetworkError is running. checkNetworkError,
	 * netResultReceived and onClick clear it, and onSaveInstanceState stores it.
	 */
	protected boolean isInConnectingState = false;
	protected NetworkController networkController;
	protected ProgressDialog progressDialog;
	final Context context = this;
	final DialogInterface.OnClickListener dialogListener = this;
	private final Handler handler = new Handler();
	/**
	 * Possible values of eventType; only equality between them matters.
	 */
	private int LOGOUT = 0;
	private int EXIT = 1;
	private int LOGIN = 3;

	final DialogInterface.OnClickListener dialogListener_ = this;
	final Context context_ = this;

	public IAudioControllerService acService = null;
	/**
	 * acService stays null until onServiceConnected runs and is set back to null on disconnect, in
	 * onStop and in restartAudioService, so every caller must check it for null or catch the
	 * failure.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			try {
				unbindService(this);
			} catch (IllegalArgumentException e) {
			}
			// Stub.asInterface hands back the object the service attached under its descriptor, so
			// calls on acService run directly in this process.
			acService = IAudioControllerService.Stub.asInterface(obj);
		}

		public void onServiceDisconnected(ComponentName classname) {
			acService = null;
			// A lost service is bound again at once so that the menu and the play controls get a
			// fresh interface.
			restartAudioService();
		}
	};

	/**
	 * Chooses how to obtain a session. With no stored user, an anonymous session is created. With
	 * a stored user, auto-login fires when it is enabled, an id and password are stored and the
	 * app is not logged in. Then a session is also requested when AppVariables.user is null or has
	 * an empty session key.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		bishop = (Bishop) getApplication();
		Runtime.getRuntime().gc();
		Runtime.getRuntime().freeMemory();

		NapUtils.memoryInfo(this);
		// onDestroy decrements this counter; when it reaches zero, playback stops and the one-time
		// init is cleared.
		AppVariables.noRunningActivity++;
		// Must run before anything reads the directories, screen size or device id that init fills
		// in.
		init();

		if (savedInstanceState != null) {
			// A screen recreated with no_init_session set to true skips the session start below
			// and keeps whatever session is already held.
			if (savedInstanceState.getBoolean("no_init_session")) {
				return;
			}
		}
		final DatabaseController databaseController = DatabaseController.getInstance(this);

		Profile user = databaseController.loadUser();
		if (user == null) {
			networkController = NetworkController.getInstance();
			networkController.createASessionTransaction_(null);
		} else {
			if (user.isAutoLoginOn && user.id != null && user.id != "" && user.passwd != null && user.passwd != "" && !AppVariables.loggedIn) {
				networkController = NetworkController.getInstance();
				networkController.loginTransaction_(user.id, user.passwd, null);
				// The saved queue is reloaded only on this auto-login path, and loadLocalQueue
				// does nothing when the queue already holds tracks.
				loadLocalQueue();
			}

			if (AppVariables.user == null) {
				networkController = NetworkController.getInstance();
				networkController.createASessionTransaction_(null);
			} else {
				if (AppVariables.user.sessionKey == null || AppVariables.user.sessionKey.equalsIgnoreCase("")) {
					networkController = NetworkController.getInstance();
					networkController.createASessionTransaction_(null);
				}
			}

		}
	}

	/**
	 * ctx must be an Activity, otherwise the cast throws. The two checks below are independent: a
	 * system search starts the search screen with its query as searchTerm, and any intent whose
	 * data has a last path segment starts the artist screen. An intent matching both starts both
	 * screens.
	 */
	protected void redirectActivity(Context ctx) {
		Activity activity = (Activity) ctx;
		Intent intent = activity.getIntent();

		String intentAction = intent.getAction();
		Uri intentData = intent.getData();

		// search from the system search box
		if (Intent.ACTION_SEARCH.equals(intentAction)) {
			String queryString = intent.getStringExtra(SearchManager.QUERY);
			Intent newIntent = new Intent();
			newIntent.putExtra("searchTerm", queryString);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.setClass(this, SearchActivity.class);
			startActivity(newIntent);
		}

		// a search suggestion: the last path segment is the artist id
		if (intentData != null) {
			String id = intentData.getLastPathSegment();

			if (id != null) {
				NapTrack track = new NapTrack();
				track.artistId = id;
				track.artistDetailUrl = "";
				track.artistName = intentAction;

				Intent newIntent = new Intent();
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ArtistDetailActivity ada = new ArtistDetailActivity(track);
				newIntent.setClass(this, ada.getClass());
				startActivity(newIntent);
			}
		}
	}

	/**
	 * Clears and rebuilds the menu every time it opens, so the Play/Pause entry matches the
	 * playback state at that moment.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		onCreateOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The Play/Pause entry is added only while acService is bound. If isPlaying throws, the entry
	 * is dropped silently, and Sign out and Quit are still added.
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
	 * Returns false for any id other than the three added in onCreateOptionsMenu, without calling
	 * the superclass.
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
	 * Asks the service for its state and toggles it. Does nothing when the service is not bound,
	 * and swallows any error the service raises.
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
	 * Reads AppVariables.user on the UI thread, so the user must be set. An anonymous user has
	 * authId anonymous_user, an empty authId or an empty session key. Such a user is asked to sign
	 * in instead, and eventType switches to LOGIN so that onClick opens the sign-in screen.
	 */
	public void confirmLogout() {
		eventType = LOGOUT;
		this.runOnUiThread(new Runnable() {
			public void run() {
				String msg = "Do you want to sign out?";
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

	/*
	 * asks an anonymous user to sign in or sign up; Continue opens the sign-in screen
	 */
	public void confirmSignupTorraria(final String message) {
		// LOGIN makes the dialog's negative button open the sign-in screen in onClick.
		eventType = LOGIN;
		this.runOnUiThread(new Runnable() {
			public void run() {
				confirmDialog = NapUtils.showAlertDialogWith2Buttons(context, message,
						getText(R.string.cancel_text), getText(R.string.continue_text), dialogListener);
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
	 * Clears the credentials both in memory and in the database, so the auto-login check in the
	 * next onCreate no longer fires. Then it requests a fresh anonymous session, opens sign-in
	 * with logout set to true and stops playback.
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
	 * forceQuit makes every other screen finish itself in onResume and makes onDestroy stop
	 * playback.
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
		// Stops the started service and, when bound, stops playback and unbinds. Any failure is
		// ignored, so signing out or quitting continues regardless.
		try {
			stopService(new Intent(this, MusicPlayerService.class));
			if (acService != null) {
				acService.stop();
				AudioUtils.unbindFromService(this);
				acService = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the session in memory only; the database copy is untouched. Opens sign-in with
	 * sessionTimeOut using FLAG_ACTIVITY_NEW_TASK, whereas sessionErrorFromAudioService uses
	 * CLEAR_TOP.
	 */
	public void sessionError() {
		Log.d(getClass().getName(), "============session error");

		// The service's loading dialog is a static shared by all screens, so whichever screen is
		// active closes it.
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
	 * Needs a bound acService and a currentSongIndex inside the queue: a null acService throws a
	 * NullPointerException, which the RemoteException handler does not catch. Reloads the current
	 * track with play set to true, opens the player screen and then drops the session.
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
			Log.e(getClass().getName(), e.toString());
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

	/*
	 * handles what a screen can't: no connection (2), maintenance (5), session expired (6)
	 * and service gone (7). Returns true when the response was handled here.
	 */
	public boolean checkNetworkError(NetworkResponse netres) {
		// Login-required responses are always reported as handled. With a stored id and password,
		// it signs in again using this activity as the handler, so the answer reaches this class's
		// netResultReceived; otherwise it calls sessionError. Both id and password must be
		// non-null. After logout they are empty strings, which routes to sessionError.
		String errorMessage;
		switch (netres.responseStatus) {
		case NetworkController.NET_CONN_FAILURE:
			errorMessage = NetworkController.netConnFailureMessage;
			break;
		case NetworkController.NET_RES_MAINTENANCE_MODE:
		case NetworkController.NET_BYE_TORRARIA:
			// The concatenation applies only to the fallback branch, turning the resource
			// CharSequence into a String.
			errorMessage = netres.message != null ? netres.message : "" + getText(R.string.unexpected_error);
			break;
		case NetworkController.NET_LOGIN_REQUIRED:
			if (progressDialog != null)
				progressDialog.dismiss();
			if (AppVariables.user.id.length() > 0 && AppVariables.user.passwd.length() > 0) {
				// sign in again with the stored account; the answer comes back as reloadAfterLogin
				Log.d(getClass().getName(), "session expired, signing in again");
				networkController = NetworkController.getInstance();
				networkController.loginTransaction_(AppVariables.user.id, AppVariables.user.passwd, this);
				isInConnectingState = true;
			} else {
				sessionError();
			}
			return true;
		default:
			return false;
		}

		// Reached only by the connection-failure, maintenance and service-gone cases. They clear
		// the connecting state, close the progress dialog and show the message on the UI thread.
		isInConnectingState = false;
		if (progressDialog != null)
			progressDialog.dismiss();
		final String msg = errorMessage;
		this.runOnUiThread(new Runnable() {
			public void run() {
				errorDialog = NapUtils.showAlertDialogWithButton(context, msg, getText(R.string.ok_button_text), dialogListener);
			}
		});
		return true;
	}

	/*
	 * true for the answer to a sign-in: the screen then reloads with the new session
	 */
	public boolean reloadAfterLogin(NetworkResponse netres) {
		// Example: a NET_RES_SUCCESS response with loginAfterSessionTimeout 1 gives true; the same
		// success with 0 gives false.
		return netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.loginAfterSessionTimeout == 1;
	}

	/**
	 * Finishes the screen and starts its original intent again on the UI thread, so it reopens
	 * with the same extras.
	 */
	public void reload() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
		});
	}

	/*
	 * the sign-up/upgrade button shows unless the user is a member in good standing
	 */
	protected void validateUserPrivileges() {
		// Example: serverTime 1000, expiresTime 900 and graceTime 50 give 1000 > 950, so the
		// account counts as expired and the button shows. An expiresTime of 0 never counts as
		// expired.
		View upgradeButton = findViewById(R.id.btn_reg_upgrade);
		if (upgradeButton != null) {
			Profile user = AppVariables.user;
			boolean signedIn = user.authId.length() != 0 && !user.authId.equals("anonymous_user");
			boolean expired = user.expiresTime != 0 && user.serverTime > user.expiresTime + user.graceTime;
			if (signedIn && user.canStream && user.canCache && !expired) {
				upgradeButton.setVisibility(View.GONE);
			} else {
				upgradeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns false when there is no active network at all, as well as when the active network is
	 * not connected.
	 */
	public boolean haveInternet() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/*
	 * marks the Saved / All tab of the song list (the screens with their own tabs keep a private no-argument copy)
	 */
	protected void setButtonState(Object... ignored) {
		// The arguments are ignored. Once the first tab exists, the second is cast without a null
		// check. songViewTabSelected must be non-null.
		if (findViewById(R.id.list_view_2tabs_playall_button1) != null) {
			boolean saved = AppVariables.songViewTabSelected.equals("Saved");
			((TabButton) findViewById(R.id.list_view_2tabs_playall_button1)).setSelected(saved);
			((TabButton) findViewById(R.id.list_view_2tabs_playall_button2)).setSelected(!saved);
		}
	}

	/*
	 * asks the server for the share text and link of a track, album or playlist,
	 * then hands them to e-mail, Facebook or Twitter
	 */
	public void shareSong(String contentId, final int viaType, final int contentType, final String artId) {
		// The progress dialog's cancel button calls onClick, which sees a non-AlertDialog class
		// and closes the network request.
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text), this);
		networkController = NetworkController.getInstance();
		networkController.shareLinkTransaction_(viaType, contentType, contentId, new NetResultHandler() {
			public void netResultReceived(final NetworkResponse netres) {
				if (progressDialog != null)
					progressDialog.dismiss();
				// The error codes handled by checkNetworkError stop here. Any other non-success
				// status shows the server's message below.
				if (checkNetworkError(netres))
					return;
				runOnUiThread(new Runnable() {
					public void run() {
						if (netres.responseStatus != NetworkController.NET_RES_SUCCESS) {
							String msg = netres.message != null ? netres.message : "" + getText(R.string.unexpected_error);
							errorDialog = NapUtils.showAlertDialogWithButton(context, msg, getText(R.string.ok_button_text), dialogListener);
							return;
						}
						// On success the response is a list whose first track carries shareMessage
						// and shareLink.
						NapTrack share = ((ArrayList<NapTrack>) netres.response).get(0);
						Intent intent;
						if (viaType == AppConstants.type_facebook) {
							intent = new Intent(context, FBPostEntryActivity.class);
							intent.putExtra("share_content", share.shareMessage);
							intent.putExtra("share_link", share.shareLink);
							intent.putExtra("share_content_type", contentType);
							intent.putExtra("share_content_art_id", artId);
						} else if (viaType == AppConstants.type_twitter) {
							// Opens a web status page with the message and the link encoded
							// together as a single query value.
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://twitter.com/home?status=" + Uri.encode(share.shareMessage + " " + share.shareLink)));
						} else {
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("message/rfc822");
							intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
							intent.putExtra(Intent.EXTRA_TEXT, share.shareMessage + "\n\n" + share.shareLink);
							// Wraps the mail intent in a chooser so the user picks the mail app.
							intent = Intent.createChooser(intent, "Email");
						}
						startActivity(intent);
					}
				});
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		AudioUtils.bindToService(this, osc);

		IntentFilter f = new IntentFilter();
		f.addAction("com.torraria.bishop.service.metachanged");
		f.addAction("com.torraria.bishop.service.sessionerror");
		f.addAction("com.torraria.bishop.service.sessionerroraudioservice");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mStatusListener, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mStatusListener, f);
		}
	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action is always set here, because the filter above accepts only these three
			// actions.
			if (action.equals("com.torraria.bishop.service.metachanged")) {
				if (MusicPlayerService.progressDialog != null)
					MusicPlayerService.progressDialog.dismiss();
			} else if (action.equals("com.torraria.bishop.service.sessionerror")) {
				sessionError();
			} else if (action.equals("com.torraria.bishop.service.sessionerroraudioservice")) {
				sessionErrorFromAudioService();
			}
		}
	};

	public void onResume() {
		// A pending forceQuit finishes the screen, but the service probe below still runs. Calling
		// isPlaying on a null or dead acService throws, so an unbound service is bound again here.
		if (AppVariables.forceQuit) {
			Log.d("", "***********************forceQuit*******************************");
			finish();
		}
		try {
			acService.isPlaying();
		} catch (Exception e) {
			restartAudioService();
		}

		super.onResume();
	}

	/**
	 * Unbinding may throw when nothing is bound, and that error is ignored. The rebind runs in
	 * every case.
	 */
	protected void restartAudioService() {
		try {
			AudioUtils.unbindFromService(this);
			acService = null;
		} catch (Exception ex) {

		}
		AudioUtils.bindToService(this, osc);

	}

	/**
	 * Undoes onStart. acService is cleared so that later calls see the service as unbound.
	 */
	public void onStop() {
		AudioUtils.unbindFromService(this);
		unregisterReceiver(mStatusListener);
		acService = null;
		super.onStop();
	}

	/**
	 * Example: with two screens open the count is 2. Destroying one leaves 1 and playback
	 * continues; destroying the second leaves 0, which stops playback and clears initialized and
	 * forceQuit for the next launch.
	 */
	public void onDestroy() {
		if (AppVariables.noRunningActivity > 0)
			AppVariables.noRunningActivity--;

		if (AppVariables.noRunningActivity == 0) {
			AppVariables.initialized = false;
			AppVariables.forceQuit = false;
			stopPlayService();
		}

		if (AppVariables.forceQuit) {
			stopPlayService();
		}

		super.onDestroy();
	}

	/**
	 * Saves the queue only for a signed-in user with a session key; any failure is ignored.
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
	 * Posts to handler, which is created with the activity on the main thread, so the toast can be
	 * requested from any thread.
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

	protected void loadLocalQueue() {
		// Runs only when the queue is empty, so a live queue is never doubled. The current index
		// comes from the stored user's lastPlayedTrack. An exception, such as a missing stored
		// user, stops the loading partway, and the lists keep whatever was added before it.
		if (MusicPlayerService.playerQueue.size() < 1) {
			DatabaseController dbc = DatabaseController.getInstance(context);
			try {
				// the database answers null for an empty table
				addAll(MusicPlayerService.playerQueue, dbc.getSavedPlayerQueue());
				MusicPlayerService.currentSongIndex = dbc.loadUser().lastPlayedTrack;
				addAll(MusicPlayerService.downloadQueue, dbc.getDownloadQueueTracks());
				addAll(MusicPlayerService.savedAlbums, dbc.getSavedAlbumTracks());
				addAll(MusicPlayerService.savedPlaylists, dbc.getSavedPlaylistTracks());
				// Radio history is loaded only when nothing is in memory yet.
				if (AppVariables.recentlyPlayedRadioList.isEmpty())
					addAll(AppVariables.recentlyPlayedRadioList, dbc.getRadioHistory());

				Log.i("", "**loaded from db");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static void addAll(ArrayList<NapTrack> list, ArrayList<NapTrack> saved) {
		if (saved != null)
			list.addAll(saved);
	}

	/**
	 * Default handler for network answers. A success carrying artistName means a favorite was
	 * added, and a toast is shown. A failure whose trimmed errorCodeName equals 401 UNAUTHORIZED,
	 * ignoring case, is treated as a session error. Other names are shown in a dialog. A failure
	 * with no name, and any other status, only clears the connecting state.
	 */
	public void netResultReceived(NetworkResponse netres) {
		isInConnectingState = false;

		if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
			if (netres.artistName != null) {
				showFavoriteToast();
			}

		} else if (netres.responseStatus == NetworkController.NET_RES_FAILURE) {
			if ((netres.errorCodeName != null)) {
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
			}
		}
	}

	public void onClick(DialogInterface dialog, int which) {

		// A click from anything that is not exactly an AlertDialog, such as shareSong's
		// ProgressDialog subclass, cancels the network request. networkController must be set for
		// that. onCreate sets it only on some paths, and shareSong sets it before showing its
		// dialog.
		if (!dialog.getClass().equals(AlertDialog.class)) {
			networkController.closeNetwork();
			if (progressDialog != null)
				progressDialog.dismiss();

			isInConnectingState = false;
		} else {
			// For confirmations, the negative button runs the action and returns. The positive
			// button after a sign-in or sign-out prompt calls onResume again.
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
			} else {
				// Covers EXIT, the only remaining eventType value.
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					exit();
					return;
				}
			}

			// Closing an error dialog also rebinds the playback service if it was lost meanwhile.
			if (errorDialog != null) {
				errorDialog.dismiss();
				if (acService == null) {
					Log.d("", "*****acService reconnection*****");
					restartAudioService();
				}
			}

		}

	}

	private void init() {
		// Runs once per process until onDestroy clears initialized when the last screen closes.
		if (!AppVariables.initialized) {
			AppVariables.cachedImageDir = "" + this.getCacheDir();
			AppVariables.cachedSongDir = "" + this.getFilesDir();
			// saved (offline) songs go to the external storage
			AppVariables.cachedSongSDCardDir = "" + this.getExternalFilesDir(null);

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

			// ANDROID_ID may be null, in which case the fixed fallback below is used.
			AppConstants.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			if (AppConstants.deviceId == null) {
				AppConstants.deviceId = "unkown_device_id";
			}

			// Spaces in the model name become underscores, for example "Model X 2" becomes
			// "Model_X_2".
			AppConstants.deviceModel = Build.MODEL.trim().replace(" ", "_");

			AppVariables.initialized = true;
		}

	}

	protected void onSaveInstanceState(Bundle bundle) {
		// The flag is stored only while a progress dialog is showing, and that dialog is dismissed
		// here.
		if (progressDialog != null && isInConnectingState) {
			bundle.putBoolean(AppConstants.isInConnectingStateString, isInConnectingState);
			progressDialog.dismiss();
		}
	}

}
