/*
 * Background playback service. It plays tracks from the static playerQueue, either decrypted from
 * the local cache or streamed from a URL the server supplies, and reports each finished play as an
 * event. Screens drive it through mBinder, and the widget through onStartCommand and
 * mIntentReceiver; it answers with broadcasts limited to the app's package and with widget
 * updates. openTrack, postDataSource and the MediaPlayer listeners form the loading path. Worker
 * threads and network callbacks return results through mHandler, and a result is dropped when
 * mTrack no longer matches its track. A separate chain downloads downloadQueue tracks one at a
 * time into the encrypted cache.
 */
package com.torraria.bishop.service;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DBTaskManager;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.model.PlayEvent;
import com.torraria.bishop.providers.NapWidgetProvider;
import com.torraria.bishop.util.CacheUtils;
import com.torraria.bishop.util.NapFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * Plays the player queue, caches tracks for offline play and reports play events
 */
public class MusicPlayerService extends Service {

	private static final String TAG = "MusicPlayerService";

	/**
	 * mIntentReceiver listens for the base command and the widget-controls action. The previous,
	 * next and toggle buttons arrive through onStartCommand.
	 */
	private static final String SERVICECMD = "com.torraria.bishop.service.musicservicecommand";
	private static final String TOGGLEPAUSE_ACTION = SERVICECMD + ".togglepause";
	private static final String PREVIOUS_ACTION = SERVICECMD + ".previous";
	private static final String NEXT_ACTION = SERVICECMD + ".next";
	private static final String WIDGETCONTROLS_ACTION = SERVICECMD + ".widgetcontrols";

	/**
	 * Sent through notifyChange or broadcast. The screens' base class listens for metachanged,
	 * sessionerror and sessionerroraudioservice.
	 */
	private static final String TRACKBUFFERING = "com.torraria.bishop.service.trackbuffering";
	private static final String TRACKBUFFERCOMPLETE = "com.torraria.bishop.service.trackbuffercomplete";
	private static final String METACHANGED = "com.torraria.bishop.service.metachanged";
	private static final String PLAYSTATECHANGED = "com.torraria.bishop.service.playstatechanged";
	private static final String TRACKPOSCHANGED = "com.torraria.bishop.service.trackposchanged";
	private static final String PLAYBACKCOMPLETE = "com.torraria.bishop.service.playbackcomplete";
	private static final String PLAYBACKERROR = "com.torraria.bishop.service.playbackerror";
	private static final String SESSIONERROR = "com.torraria.bishop.service.sessionerror";
	private static final String SESSIONERRORAUDIOSERVICE = "com.torraria.bishop.service.sessionerroraudioservice";
	private static final String WIDGETLOGINREQUIRED = "com.torraria.bishop.service.widgetloginrequired";
	private static final String DOWNLOADUPDATED = "com.torraria.bishop.service.downloadupdated";

	// tracks without the right to stream play as 30 second previews
	private static final int PREVIEW_MS = 30 * 1000;

	// player queue and its playing state
	public static ArrayList<NapTrack> playerQueue = new ArrayList<NapTrack>();
	/**
	 * Index into playerQueue of the current track. openCurrent ignores it when it is not below the
	 * queue size, which includes an empty queue.
	 */
	public static int currentSongIndex = 0;
	/**
	 * Indices not yet played in the current shuffle cycle. removeTrackFromQueue keeps them in line
	 * with the queue.
	 */
	public static Vector<Integer> shuffleQueue = new Vector<Integer>();
	/**
	 * Stays -1 until the first shuffled advance; in shuffle mode gotoPrev returns to this index.
	 */
	public static int lastPlayedSongIndex = -1;
	/**
	 * 0 means no repeat and 1 repeats the current track. gotoNext treats any other value as
	 * repeating the whole queue.
	 */
	public static int repeatMode = 0;
	/**
	 * Any non-zero value turns shuffle on.
	 */
	public static int shuffleMode = 0;

	// offline caching
	public static ArrayList<NapTrack> downloadQueue = new ArrayList<NapTrack>();
	public static ArrayList<NapTrack> savedAlbums = new ArrayList<NapTrack>();
	public static ArrayList<NapTrack> savedPlaylists = new ArrayList<NapTrack>();
	public static ArrayList<String> tracksToRemove = new ArrayList<String>();

	// the "loading track" dialog of the screens
	public static ProgressDialog progressDialog;

	// current track
	public static String trackTitle;
	public static String trackArtist;
	public static String trackAlbum;
	public static String trackAlbumId;
	public static String track_id;
	public static String trackInfo;
	public static String duration;
	/**
	 * True from openTrack until the track is prepared, fails or is stopped. It is passed to widget
	 * updates.
	 */
	public static boolean onPlaybackPreparing = false;
	public static boolean onDecrypting = false;

	private final Handler mHandler = new Handler();
	/**
	 * One player serves the whole service life. Each track reuses it after reset, and onDestroy
	 * releases it.
	 */
	private MediaPlayer mPlayer;
	/**
	 * The track being loaded or played. Async results compare against it by identity, and stop
	 * sets it to null.
	 */
	private NapTrack mTrack;
	/**
	 * True only between onPrepared and the next reset. start, seek, position and duration are
	 * valid only then.
	 */
	private boolean mIsInitialized = false;
	private boolean mPlayWhenReady;
	private boolean mPreview;
	/**
	 * True while a cacheNext chain runs, so notifyToCache does not start a second one.
	 */
	private boolean mCaching = false;

	// play event of the current track
	private boolean mEventPending = false;
	private boolean mUsedScrubber;
	private String mPlayStarted;
	/**
	 * Events not yet sent. sendUserPlaybackEvents takes them all and clears the list.
	 */
	private final ArrayList<PlayEvent> playEvents = new ArrayList<PlayEvent>();

	public static void addTrackIntoQueue(NapTrack track) {
		playerQueue.add(track);
	}

	public static void addTracksIntoQueue(Collection<NapTrack> tracks) {
		playerQueue.addAll(tracks);
	}

	// the current track and the shuffle queue keep to the tracks left
	public static void removeTrackFromQueue(int pos) {
		playerQueue.remove(pos);
		if (currentSongIndex >= playerQueue.size() && currentSongIndex > 0) {
			currentSongIndex = playerQueue.size() - 1;
		}
		for (int i = shuffleQueue.size() - 1; i >= 0; i--) {
			int idx = shuffleQueue.get(i);
			if (idx == pos) {
				shuffleQueue.remove(i);
			} else if (idx > pos) {
				shuffleQueue.set(i, idx - 1);
			}
		}
	}

	public static void resetMetaData() {
		trackTitle = null;
		trackArtist = null;
		trackAlbum = null;
		trackAlbumId = null;
		track_id = null;
		trackInfo = null;
		duration = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// the song directories as the phone screens set them; Eva and the widget may leave them unset
		if (AppVariables.cachedSongDir.length() == 0) {
			AppVariables.cachedSongDir = "" + getFilesDir();
		}
		if (AppVariables.cachedSongSDCardDir.length() == 0) {
			AppVariables.cachedSongSDCardDir = "" + getExternalFilesDir(null);
		}

		// Listeners must be set before any track is prepared, because the whole loading path
		// relies on them.
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(preparedListener);
		mPlayer.setOnCompletionListener(completionListener);
		mPlayer.setOnErrorListener(errorListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(SERVICECMD);
		filter.addAction(WIDGETCONTROLS_ACTION);
		registerReceiver(mIntentReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// stop runs first because endPlayEvent reads the player's position, which must happen
		// before release.
		stop();
		mPlayer.release();
		unregisterReceiver(mIntentReceiver);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/*
	 * The widget's buttons
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent; that case does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (WIDGETCONTROLS_ACTION.equals(action)) {
			NapWidgetProvider.getInstance().notifyChange(this, action);
		} else if (TOGGLEPAUSE_ACTION.equals(action) || NEXT_ACTION.equals(action) || PREVIOUS_ACTION.equals(action)) {
			// The three buttons need a valid login; otherwise the widget is told that login is
			// required. The toggle pauses while playing, resumes a prepared track, and otherwise
			// loads the current track.
			if (!NetworkController.getInstance().validateLogin()) {
				NapWidgetProvider.getInstance().notifyChange(this, WIDGETLOGINREQUIRED);
			} else if (NEXT_ACTION.equals(action)) {
				gotoNext(true);
			} else if (PREVIOUS_ACTION.equals(action)) {
				gotoPrev();
			} else if (isPlaying()) {
				pause();
			} else if (mIsInitialized) {
				play();
			} else {
				openCurrent();
			}
		}
		return START_STICKY;
	}

	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (WIDGETCONTROLS_ACTION.equals(intent.getAction())) {
				NapWidgetProvider.getInstance().notifyChange(MusicPlayerService.this, intent.getAction());
			} else if (NapWidgetProvider.CMDAPPWIDGETUPDATE.equals(intent.getStringExtra("command"))) {
				NapWidgetProvider.getInstance().performUpdate(MusicPlayerService.this,
						intent.getIntArrayExtra("appWidgetIds"), onPlaybackPreparing, false, false);
			}
		}
	};

	/*
	 * Tells the screens and the widget
	 */
	private void notifyChange(String what) {
		broadcast(what);
		NapWidgetProvider.getInstance().notifyChange(this, what);
	}

	private void broadcast(String what) {
		// setPackage limits delivery to this app's receivers, which is why the screens'
		// not-exported receiver still gets these broadcasts.
		sendBroadcast(new Intent(what).setPackage(getPackageName()));
	}

	public boolean isPlaying() {
		return mIsInitialized && mPlayer.isPlaying();
	}

	/*
	 * Plays the track at currentSongIndex, after setting its meta data
	 */
	private void openCurrent() {
		if (currentSongIndex >= playerQueue.size()) {
			return;
		}
		NapTrack t = playerQueue.get(currentSongIndex);
		openTrack(t, true);
		notifyChange(METACHANGED);
	}

	/*
	 * Loads a track, with its meta data: decrypted from the cache, or streamed from the url the server gives
	 */
	private void openTrack(final NapTrack track, boolean play) {
		// stopPlayback ends the previous track's pending event and resets the player so
		// setDataSource can be called again.
		stopPlayback();
		track_id = track.trackId;
		duration = track.duration;
		trackTitle = track.trackTitle;
		trackArtist = track.artistName;
		trackAlbum = track.albumTitle;
		trackAlbumId = track.albumId;
		trackInfo = track.trackTitle + "\n\n" + getText(R.string.album) + ": " + track.albumTitle + "\n"
				+ getText(R.string.artist) + ": " + track.artistName;
		mTrack = track;
		mPlayWhenReady = play;
		// Example: a track with stream "0", or a user without the stream right, plays as a
		// 30-second preview.
		mPreview = "0".equals(track.stream) || !AppVariables.user.canStream;
		track.withError = false;
		onPlaybackPreparing = true;
		notifyChange(TRACKBUFFERING);

		// A null result means the track is not cached, so its URL is fetched instead.
		final String cached = NapFileUtils.cachedSongUrlForId(track.trackId);
		track.playingFromCache = cached != null;
		if (cached != null) {
			track.networkType = NetworkController.OFFLINE;
			onDecrypting = true;
			new Thread() {
				public void run() {
					String path = null;
					try {
						path = NapFileUtils.getDecryptedAudioUrl(new File(cached));
					} catch (Exception ex) {
						Log.e(TAG, "decrypting " + cached + ": " + ex);
					}
					onDecrypting = false;
					// A failed decryption leaves path null, which postDataSource turns into
					// playbackError.
					postDataSource(track, path);
				}
			}.start();
		} else {
			track.networkType = networkType();
			NetworkController.getInstance().trackUrlTransaction_(track.trackUrl, new NetResultHandler() {
				public void netResultReceived(final NetworkResponse response) {
					// Only the track still being loaded reports the session error. Screens get
					// sessionerroraudioservice and the widget gets sessionerror.
					if (response.responseStatus == NetworkController.NET_LOGIN_REQUIRED) {
						mHandler.post(new Runnable() {
							public void run() {
								if (track == mTrack) {
									onPlaybackPreparing = false;
									broadcast(SESSIONERRORAUDIOSERVICE);
									NapWidgetProvider.getInstance().notifyChange(MusicPlayerService.this, SESSIONERROR);
								}
							}
						});
						return;
					}
					String url = null;
					if (response.responseStatus == NetworkController.NET_RES_SUCCESS) {
						url = ((ArrayList<NapTrack>) response.response).get(0).trackUrl;
					}
					postDataSource(track, url);
				}
			});
		}
	}

	/**
	 * Anything other than Wi-Fi, including having no network at all, counts as a carrier
	 * connection.
	 */
	private int networkType() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkController.ONLINE_WIFI;
		}
		return NetworkController.ONLINE_CARRIER;
	}

	/*
	 * Hands the audio to the player on the main thread, unless another track was asked for meanwhile
	 */
	private void postDataSource(final NapTrack track, final String url) {
		// Runs on mHandler, so the player is touched from a single thread. prepareAsync ends in
		// preparedListener, or in errorListener on failure.
		mHandler.post(new Runnable() {
			public void run() {
				if (track != mTrack) {
					return;
				}
				if (url == null || url.length() == 0) {
					playbackError();
					return;
				}
				try {
					mPlayer.setDataSource(url);
					mPlayer.prepareAsync();
				} catch (Exception ex) {
					Log.e(TAG, "can't play " + url + ": " + ex);
					playbackError();
					return;
				}
				// Only streamed, non-preview tracks are copied into the rolling cache, and only
				// when pre-caching is on, caching is allowed and the user's maxRollingCache is
				// above 0.
				if (!track.playingFromCache && !mPreview && AppVariables.preCachingEnabled && canCache()
						&& AppVariables.user.maxRollingCache > 0) {
					// rolling cache of the streamed tracks
					new Thread() {
						public void run() {
							if (saveToCache(url, track.trackId)) {
								mHandler.post(new Runnable() {
									public void run() {
										new DBTaskManager(MusicPlayerService.this, 10, track, track.trackId).execute("");
									}
								});
							}
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Marks the track as failed and resets the player without advancing to the next track. mTrack
	 * must be non-null, which both callers ensure.
	 */
	private void playbackError() {
		mTrack.withError = true;
		onPlaybackPreparing = false;
		mIsInitialized = false;
		mPlayer.reset();
		notifyChange(PLAYBACKERROR);
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		// Starts the play event: the start time is local time to the second with no zone, and
		// scrubbing is cleared. The track plays only if it was opened with play set to true.
		public void onPrepared(MediaPlayer mp) {
			mIsInitialized = true;
			onPlaybackPreparing = false;
			mEventPending = true;
			mUsedScrubber = false;
			mPlayStarted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
			notifyChange(TRACKBUFFERCOMPLETE);
			notifyChange(METACHANGED);
			new DBTaskManager(MusicPlayerService.this, 8, currentSongIndex).execute("");
			new DBTaskManager(MusicPlayerService.this, 9, mTrack).execute("");
			if (mPlayWhenReady) {
				play();
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			trackEnded();
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "MediaPlayer error " + what + ", " + extra);
			// Clearing the pending event means a failed play is never reported. Returning true
			// marks the error as handled, so the completion listener is not called.
			if (mTrack != null) {
				mEventPending = false;
				playbackError();
			}
			return true;
		}
	};

	/*
	 * While playing: position updates, and the end of a preview
	 */
	private final Runnable mTicker = new Runnable() {
		// Reschedules itself every second only while playing; play starts it again after a pause.
		// A preview reaching 30000 ms ends as if it had completed.
		public void run() {
			if (isPlaying()) {
				if (mPreview && mPlayer.getCurrentPosition() >= PREVIEW_MS) {
					trackEnded();
					return;
				}
				broadcast(TRACKPOSCHANGED);
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Completion never forces the advance, so repeat-one replays the same track.
	 */
	private void trackEnded() {
		endPlayEvent();
		mIsInitialized = false;
		gotoNext(false);
	}

	/*
	 * Next track: by repeat and shuffle mode on completion (force false), or skipped to (force true)
	 */
	private void gotoNext(boolean force) {
		// Example without shuffle: with 3 tracks and current index 2, repeat 0 stops the queue,
		// while repeat 2 wraps to index 0. With shuffle, every copy of the current index is
		// removed, and an emptied shuffleQueue is refilled with all indices. With repeat 0, the
		// refilled cycle is kept but playback stops.
		if (playerQueue.size() == 0) {
			return;
		}
		if (!force && repeatMode == 1) {
			openCurrent();
			return;
		}
		if (shuffleMode != 0) {
			// shuffleQueue keeps the tracks not played yet in this cycle
			lastPlayedSongIndex = currentSongIndex;
			while (shuffleQueue.removeElement(currentSongIndex)) {
			}
			if (shuffleQueue.size() == 0) {
				for (int i = 0; i < playerQueue.size(); i++) {
					shuffleQueue.add(i);
				}
				if (repeatMode == 0) {
					queueEnded();
					return;
				}
			}
			currentSongIndex = shuffleQueue.get(new Random().nextInt(shuffleQueue.size()));
		} else if (currentSongIndex >= playerQueue.size() - 1) {
			if (repeatMode == 0) {
				queueEnded();
				return;
			}
			currentSongIndex = 0;
		} else {
			currentSongIndex++;
		}
		openCurrent();
	}

	/**
	 * stop clears mTrack before the completion broadcast goes out.
	 */
	private void queueEnded() {
		stop();
		notifyChange(PLAYBACKCOMPLETE);
	}

	/*
	 * Restarts the track after 3 seconds of play, otherwise goes back one
	 */
	private void gotoPrev() {
		// Example: at 2500 ms it goes back one track, while at 5000 ms openCurrent reloads the
		// same track. Going back at the first track without shuffle, or before any shuffled
		// advance, does nothing, not even a restart.
		if (playerQueue.size() == 0) {
			return;
		}
		if (!mIsInitialized || mPlayer.getCurrentPosition() <= 3000) {
			if (shuffleMode != 0) {
				if (lastPlayedSongIndex == -1) {
					return;
				}
				// The stored index wraps to 0 when later removals have shortened the queue below
				// it.
				currentSongIndex = lastPlayedSongIndex >= playerQueue.size() ? 0 : lastPlayedSongIndex;
			} else {
				if (currentSongIndex == 0) {
					return;
				}
				currentSongIndex--;
			}
		}
		openCurrent();
	}

	private void play() {
		// Removing mTicker first keeps at most one ticker scheduled.
		if (mIsInitialized) {
			mPlayer.start();
			mHandler.removeCallbacks(mTicker);
			mHandler.postDelayed(mTicker, 1000);
			notifyChange(PLAYSTATECHANGED);
		}
	}

	private void pause() {
		if (isPlaying()) {
			mPlayer.pause();
			notifyChange(PLAYSTATECHANGED);
		}
	}

	/**
	 * Nulling mTrack makes pending decryption and URL results drop their answers.
	 */
	private void stop() {
		stopPlayback();
		mTrack = null;
		onPlaybackPreparing = false;
		notifyChange(PLAYSTATECHANGED);
	}

	private void stopPlayback() {
		// Must come before reset, because it reads the player's current position.
		endPlayEvent();
		mHandler.removeCallbacks(mTicker);
		mIsInitialized = false;
		mPlayer.reset();
	}

	private long position() {
		return mIsInitialized ? mPlayer.getCurrentPosition() : -1;
	}

	/**
	 * Example: for a preview, a 200000 ms track reports 30000, while a 20000 ms track reports
	 * 20000.
	 */
	private long trackDuration() {
		if (!mIsInitialized) {
			return -1;
		}
		long d = mPlayer.getDuration();
		return mPreview && d > PREVIEW_MS ? PREVIEW_MS : d;
	}

	/*
	 * Offline saving, which needs the rights to stream and to cache on this device
	 */
	private boolean canCache() {
		return AppVariables.user.canCache && AppVariables.user.canStream && !AppVariables.user.exceededAllowedDevices
				&& NetworkController.getInstance().validateLogin();
	}

	/*
	 * Saves the next track of downloadQueue into the cache, one at a time
	 */
	private void cacheNext() {
		if (downloadQueue.size() == 0 || !canCache()) {
			mCaching = false;
			return;
		}
		mCaching = true;
		final NapTrack track = downloadQueue.get(0);
		if (CacheUtils.trackExistsInCache(track.trackId)) {
			trackCached(track);
			return;
		}
		NetworkController.getInstance().trackUrlTransaction_(track.trackUrl, new NetResultHandler() {
			public void netResultReceived(NetworkResponse response) {
				final boolean saved = response.responseStatus == NetworkController.NET_RES_SUCCESS
						&& saveToCache(((ArrayList<NapTrack>) response.response).get(0).trackUrl, track.trackId);
				mHandler.post(new Runnable() {
					public void run() {
						if (saved) {
							trackCached(track);
						} else {
							// left in the queue for the next notifyToCache
							mCaching = false;
							broadcast(DOWNLOADUPDATED);
						}
					}
				});
			}
		});
	}

	/**
	 * Removes the track from memory and the database before continuing with the new head of the
	 * queue.
	 */
	private void trackCached(NapTrack track) {
		downloadQueue.remove(track);
		DatabaseController.getInstance(this).deleteATrackInDownloadQueue(track.trackId);
		broadcast(DOWNLOADUPDATED);
		cacheNext();
	}

	/*
	 * Downloads the audio and keeps it encrypted as <trackId>.dat
	 */
	private boolean saveToCache(String url, String trackId) {
		// Downloads into a .tmp file in the internal directory, then moves it encrypted as .dat
		// into the external directory, which mkdirs creates first. On any failure the temp file is
		// deleted and false is returned.
		File tmp = new File(AppVariables.cachedSongDir, trackId + ".tmp");
		try {
			new File(AppVariables.cachedSongSDCardDir).mkdirs();
			InputStream is = new URL(url).openStream();
			FileOutputStream os = new FileOutputStream(tmp);
			byte[] buff = new byte[8192];
			int n;
			while ((n = is.read(buff)) != -1) {
				os.write(buff, 0, n);
			}
			os.close();
			is.close();
			NapFileUtils.moveFileWithEncrypt(tmp, new File(AppVariables.cachedSongSDCardDir, trackId + ".dat"));
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "caching " + trackId + ": " + ex);
			tmp.delete();
			return false;
		}
	}

	/*
	 * Keeps the play event of the track that stops playing, and sends it
	 */
	private void endPlayEvent() {
		// Fires at most once per prepared track. Example: a position of 95400 ms gives
		// playDuration "95", since integer division drops the fraction.
		if (!mEventPending) {
			return;
		}
		mEventPending = false;
		PlayEvent e = new PlayEvent();
		e.typeId = mTrack.trackEventType;
		e.trackId = mTrack.trackId;
		e.stateId = "" + mTrack.networkType;
		e.when = mPlayStarted;
		e.playDuration = "" + mPlayer.getCurrentPosition() / 1000;
		e.origin = mTrack.trackEventOrigin;
		e.isCachedPlay = mTrack.playingFromCache ? "true" : "false";
		e.scrubber = mUsedScrubber ? "true" : "false";
		playEvents.add(e);
		sendUserPlaybackEvents(true);
	}

	/*
	 * Sends the kept play events (withSaved: also those the database kept from failed sends);
	 * what can't be sent is kept in the database
	 */
	private void sendUserPlaybackEvents(final boolean withSaved) {
		// Without a valid login, queued events are dropped. Example: with withSaved set, 2 stored
		// events and 1 new one are sent as 3. Any status other than the remove status stores the 1
		// new event, making 3 stored. The remove status clears the database only when the stored
		// events were part of the send.
		if (!NetworkController.getInstance().validateLogin()) {
			playEvents.clear();
			return;
		}
		final DatabaseController dbc = DatabaseController.getInstance(this);
		final ArrayList<PlayEvent> events = new ArrayList<PlayEvent>(playEvents);
		playEvents.clear();
		ArrayList<PlayEvent> all = new ArrayList<PlayEvent>();
		ArrayList<PlayEvent> saved = withSaved ? dbc.getPlayEvents() : null;
		if (saved != null) {
			all.addAll(saved);
		}
		all.addAll(events);
		if (all.size() == 0) {
			return;
		}
		NetworkController.getInstance().userMultiPlaybackEventsTransaction_(AppVariables.user.authId, all, new NetResultHandler() {
			public void netResultReceived(NetworkResponse response) {
				if (response.responseStatus == NetworkController.NET_RES_SUCCESS_REMOVE_PLAYEVENT) {
					if (withSaved) {
						dbc.clearPlayEvents();
					}
				} else {
					for (int i = 0; i < events.size(); i++) {
						dbc.savePlayEvents(events.get(i));
					}
				}
			}
		});
	}

	/**
	 * Calls come straight from the bound screens in the same process, running on the caller's
	 * thread.
	 */
	private final IAudioControllerService.Stub mBinder = new IAudioControllerService.Stub() {
		public boolean isPlaying() {
			return MusicPlayerService.this.isPlaying();
		}

		public boolean isInitialized() {
			return mIsInitialized;
		}

		public void play() {
			MusicPlayerService.this.play();
		}

		public void pause() {
			MusicPlayerService.this.pause();
		}

		public void stop() {
			MusicPlayerService.this.stop();
		}

		// Seeking marks the current play event as scrubbed and is ignored before the track is
		// prepared.
		public void seekTo(int pos) {
			if (mIsInitialized) {
				mUsedScrubber = true;
				mPlayer.seekTo(pos);
			}
		}

		public long getTrackPosition() {
			return position();
		}

		public long getTrackDuration() {
			return trackDuration();
		}

		public void setTrackSourceWithId(String trackId, boolean play) {
			// Searches starting at the current index and wrapping around, so the first matching id
			// from there on wins. Example: with 4 tracks and current index 2, it checks 2, 3, 0,
			// 1. An empty queue or an id that is missing reports playbackerror.
			for (int i = 0; i < playerQueue.size(); i++) {
				int index = (currentSongIndex + i) % playerQueue.size();
				if (playerQueue.get(index).trackId.equals(trackId)) {
					currentSongIndex = index;
					openTrack(playerQueue.get(index), play);
					return;
				}
			}
			Log.e(TAG, "track " + trackId + " is not in the queue");
			notifyChange(PLAYBACKERROR);
		}

		public void notifyToCache() {
			// Does not start a second chain while one is still running.
			if (!mCaching) {
				cacheNext();
			}
		}

		public void sendUserPlaybackEvents(boolean withSaved) {
			MusicPlayerService.this.sendUserPlaybackEvents(withSaved);
		}
	};
}
