/*
 * Keeps the home-screen widget in step with MusicPlayerService by building a fresh RemoteViews
 * layout on each change and pushing it to every placed instance. The service reports events to
 * notifyChange, which turns each action string into loading, controls and session-error flags for
 * performUpdate; track text, queue size and album id come from MusicPlayerService's static fields.
 * Shown controls are hidden again 8000 ms later by hideCotrols on mHandler, which needs mService
 * to have been set by notifyChange. Album art is read from the image cache, and on a miss it is
 * fetched over the network; netResultReceived then patches only the image. WidgetReceiver is a
 * small service that turns configuration changes into a controls broadcast.
 */
package com.torraria.bishop.providers;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.activities.AlbumViewActivity;
import com.torraria.bishop.activities.ExploreActivity;
import com.torraria.bishop.activities.LoginActivity;
import com.torraria.bishop.activities.MusicPlayerActivity;
import com.torraria.bishop.activities.MyTopArtistsActivity;
import com.torraria.bishop.activities.PlayListViewActivity;
import com.torraria.bishop.activities.SearchActivity;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapFileUtils;

public class NapWidgetProvider extends AppWidgetProvider implements
		NetResultHandler {

	static final String TAG = "NapWidgetProvider";

	/**
	 * Names this provider so pushUpdate and hasInstances can reach every placed widget without a
	 * list of ids.
	 */
	static final ComponentName THIS_APPWIDGET = new ComponentName(
			"com.torraria.bishop", "com.torraria.bishop.providers.NapWidgetProvider");
	
	/**
	 * Matches the platform's configuration-change action; WidgetReceiver registers for it at run
	 * time.
	 */
	public static final String CONFIGURATION_CHANGED = "android.intent.action.CONFIGURATION_CHANGED";

	/**
	 * Sent as the "command" extra in onUpdate's broadcast so the receiving side can tell a widget
	 * refresh request from other commands.
	 */
	public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";

	public static final String REFRESH = "android.appwidget.action.APPWIDGET_UPDATE";

	/**
	 * Set by loadImage and by performUpdate when controls are shown; netResultReceived and
	 * performUpdate's login branch read it, so it must be set before either runs.
	 */
	private Context context;

	/**
	 * Last service passed to notifyChange; hideCotrols uses it to redraw, and does nothing while
	 * it is still null.
	 */
	private MusicPlayerService mService;

	private NetworkController networkController = NetworkController
			.getInstance();

	/**
	 * Error code from the last network response; stored here but not read in this class.
	 */
	private int errorCode;

	/**
	 * Lazily creates one shared provider; synchronized so two threads cannot each create one.
	 */
	public static synchronized NapWidgetProvider getInstance() {
		if (mInstance == null) {
			mInstance = new NapWidgetProvider();
		}
		return mInstance;
	}

	private static NapWidgetProvider mInstance = null;

	/**
	 * The system's update callback: draws the signed-out default layout at once, then asks the
	 * running parts of the app to redraw with live state.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		defaultAppWidget(context, appWidgetIds);

		// brings the controls back after the screen turns
		context.startService(new Intent(context, WidgetReceiver.class));

		Intent intent = new Intent(
				"com.torraria.bishop.service.musicservicecommand");
		intent.putExtra("command", CMDAPPWIDGETUPDATE);
		intent.putExtra("appWidgetIds", appWidgetIds);
		// With this flag only receivers registered at run time get the broadcast, so nothing is
		// started just to handle it.
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		context.sendBroadcast(intent);
	}

	/**
	 * Builds the default layout: loading overlay, a start button that opens LoginActivity, a logo
	 * that opens ExploreActivity and a search icon that opens SearchActivity.
	 */
	private void defaultAppWidget(Context context, int[] appWidgetIds) {

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.nap_widget);

		// Called with isPlaying false and no bitmap, so play/pause shows the play icon; its click
		// targets are set here and some are replaced below.
		controlButtons(context, views,false, null);

		showLoadingIndicator(context, views,true);

		views.setViewVisibility(R.id.widget_button_start, View.VISIBLE);
		views.setTextViewText(R.id.widget_button_start, (String)context.getText(R.string.start_torraria));
		// The small logo uses a different drawable only when AppVariables.appOwner matches this
		// one owner string, ignoring case.
		if(AppVariables.appOwner.equalsIgnoreCase("dell")){
			views.setImageViewResource(R.id.widget_image_kitty_small, R.drawable.torraria_dell_stage_logo_small);
		}else{
			views.setImageViewResource(R.id.widget_image_kitty_small, R.drawable.torraria_logo_small);
		}
		views.setViewVisibility(R.id.widget_image_kitty_small, View.VISIBLE);
		
		views.setViewVisibility(R.id.widget_image_list, View.VISIBLE);
		views.setImageViewResource(R.id.widget_image_list,
				R.drawable.search_off_widget);

		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0x8000000);
		views.setOnClickPendingIntent(R.id.widget_button_start, pendingIntent);

		// Link to Explore Screen
		intent = new Intent(context, ExploreActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				0x8000000);
		views.setOnClickPendingIntent(R.id.widget_image_kitty_small,
				pendingIntent);

		// Link to Search Screen
		intent = new Intent(context, SearchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				0x8000000);
		views.setOnClickPendingIntent(R.id.widget_image_list, pendingIntent);

		pushUpdate(context, appWidgetIds, views);
	}

	/**
	 * A null id array updates every placed instance through THIS_APPWIDGET; otherwise only the
	 * given ids change.
	 */
	private void pushUpdate(Context context, int[] appWidgetIds,
			RemoteViews views) {

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		if (appWidgetIds != null) {
			appWidgetManager.updateAppWidget(appWidgetIds, views);
		} else {
			appWidgetManager.updateAppWidget(THIS_APPWIDGET, views);
		}
	}

	/**
	 * True when at least one widget is on the home screen; notifyChange skips all work when this
	 * is false.
	 */
	private boolean hasInstances(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		int[] mAppWidgetIds = appWidgetManager.getAppWidgetIds(THIS_APPWIDGET);
		return mAppWidgetIds.length > 0;
	}

	/**
	 * Maps a service action to performUpdate flags (isLoading, showControls, isSessionError).
	 * Example: "playbackcomplete" sets musicStop and loading, so the overlay shows and the
	 * collection buttons appear; "metachanged" shows controls and starts the 8 second hide timer.
	 * Unknown actions draw nothing.
	 */
	public void notifyChange(MusicPlayerService service, String what) {
		this.mService = service;
		if (hasInstances(service)) {

			// Cleared on every call so only a playbackcomplete event leaves musicStop set for the
			// redraw that follows.
			musicStop = false;

			if ("com.torraria.bishop.service.metachanged".equals(what)
					|| "com.torraria.bishop.service.playstatechanged".equals(what)) {
				
				performUpdate(service, null, false, true, false);

			} else if ("com.torraria.bishop.service.playbackcomplete".equals(what)) {

				musicStop = true;
				performUpdate(service, null, true, false, false);

			} else if ("com.torraria.bishop.service.trackbuffering".equals(what)) {

				performUpdate(service, null, true, false, false);

			} else if ("com.torraria.bishop.service.playbackerror".equals(what)) {

				performUpdate(service, null, false, true, false);

			} else if ("com.torraria.bishop.service.trackbuffercomplete"
					.equals(what)) {

				performUpdate(service, null, false,false, false);

			} else if("com.torraria.bishop.service.musicservicecommand.widgetcontrols".equals(what)){
				
				performUpdate(service, null, false,true, false);
				
			}else if ("com.torraria.bishop.service.sessionerror".equals(what)) {
				
				Log.i("", "notifyChange "+ what);
				performUpdate(service, null, false, true, true);

			} else if ("com.torraria.bishop.service.widgetloginrequired".equals(what)) {
				
				Log.i("", "notifyChange "+ what);
				performUpdate(service, null, false, true, true);

			}else if("com.torraria.bishop.service.musicservicecommand.widgethidecontrols".equals(what)){

				performUpdate(service, null, false,false, false);			
			}
		}
	}

	private final Handler  handler = new Handler();

	/**
	 * Builds the whole layout in steps, each of which can override an earlier step's visibility,
	 * so order matters: art, buttons, loading state, controls, track text or collection buttons,
	 * then the login check. appWidgetIds is passed straight to pushUpdate; null updates every
	 * instance.
	 */
	public void performUpdate(MusicPlayerService service,
			int[] appWidgetIds, boolean isLoading, boolean showControls, boolean isSessionError) {

		final Resources res = service.getResources();
		RemoteViews views = new RemoteViews(service.getPackageName(),
				R.layout.nap_widget);
		CharSequence errorState = null;

		CharSequence widgetTitle = MusicPlayerService.trackTitle;
		CharSequence widgetAlbum = MusicPlayerService.trackArtist;
		CharSequence widgetAlbumName = MusicPlayerService.trackAlbum;

		int queueCnt = MusicPlayerService.playerQueue.size();

		String status = Environment.getExternalStorageState();

		// While external storage is shared, unmounted or removed, errorState stays null even if
		// the queue is empty.
		if (status.equals(Environment.MEDIA_SHARED)
				|| status.equals(Environment.MEDIA_UNMOUNTED)
				|| status.equals(Environment.MEDIA_REMOVED)) {

		} else {

			// With storage present and zero queued tracks, errorState becomes non-null; it is only
			// used as a flag below to choose the collection view over track text.
			if (queueCnt < 1) {
				errorState = res.getText(R.string.error);
			}

		}

		boolean isPlaying = service.isPlaying();

		if(AppVariables.appOwner.equalsIgnoreCase("dell")){
			views.setImageViewResource(R.id.widget_image_kitty_small, R.drawable.torraria_dell_stage_logo_small);
		}else{
			views.setImageViewResource(R.id.widget_image_kitty_small, R.drawable.torraria_logo_small);
		}

		// May return null and start a network fetch; the placeholder drawable is shown until
		// netResultReceived delivers the image.
		Bitmap b = loadImage(service);
		if (b != null) {
			views.setImageViewBitmap(R.id.widget_image_album, b);
		} else {
			views.setImageViewResource(R.id.widget_image_album,
					R.drawable.no_image_list);
		}

		views.setImageViewResource(R.id.widget_image_list,
				R.drawable.list_icon_off);
		views.setViewVisibility(R.id.widget_image_kitty_explore, View.GONE);

		controlButtons(service, views, isPlaying, b);

		showLoadingIndicator(service, views, isLoading);

		// Loading always wins: the transport controls stay hidden while buffering, even when the
		// caller asked for them.
		if(isLoading) showControls = false;

		showControls(service, views, showControls);

		if (showControls) {
			
			views.setViewVisibility(R.id.widget_image_kitty_small, View.GONE);
			views.setViewVisibility(R.id.widget_image_kitty_explore,
					View.VISIBLE);
			
			//Let's start it fresh
			context = service;
			// Removing any pending hide first restarts the 8000 ms countdown, so repeated events
			// keep the controls up instead of stacking several hides.
			mHandler.removeCallbacks(hideCotrols);
			mHandler.postDelayed(hideCotrols, 8000);
		}
		
		
		// Track text shows only with a queue and no completed playback; otherwise the shortcuts to
		// artists, albums and playlists appear instead.
		if (errorState == null && !musicStop) {
			views.setTextViewText(R.id.widget_text_track, widgetTitle);
			views.setTextViewText(R.id.widget_text_album, widgetAlbumName);
			views.setTextViewText(R.id.widget_text_artist, widgetAlbum);

			views.setViewVisibility(R.id.widget_text_my_collection, View.GONE);
			views.setViewVisibility(R.id.widget_button_myartists, View.GONE);
			views.setViewVisibility(R.id.widget_button_myalbums, View.GONE);
			views.setViewVisibility(R.id.widget_button_myplaylists, View.GONE);

		} else {
			// Reuses the loading layout to hide album art, text and transport buttons, then turns
			// the loading text back off two steps below.
			showLoadingIndicator(service, views, true);

			views.setImageViewResource(R.id.widget_image_list,
					R.drawable.search_off_widget);
			views.setViewVisibility(R.id.widget_image_kitty_small, View.VISIBLE);
			views.setViewVisibility(R.id.widget_image_kitty_explore, View.GONE);

			views.setViewVisibility(R.id.widget_text_my_collection,
					View.VISIBLE);
			views.setViewVisibility(R.id.widget_button_myartists, View.VISIBLE);
			views.setViewVisibility(R.id.widget_button_myalbums, View.VISIBLE);
			views.setViewVisibility(R.id.widget_button_myplaylists,
					View.VISIBLE);
			views.setViewVisibility(R.id.widget_text_loading, View.GONE);
		}


		boolean showLogin = false;

		// A login prompt is shown for a session error, a null user, an authId that is empty or
		// "anonymous_user" (any case).
		if (isSessionError)
			showLogin = true;

		if (AppVariables.user == null) {
			showLogin = true;
		} else if (AppVariables.user.authId == ""
				|| AppVariables.user.authId.equalsIgnoreCase("anonymous_user")) {
			showLogin = true;
		}else if(AppVariables.user.authId.length() == 0) {
			showLogin = true;
		}


		if (showLogin) {

			showLoadingIndicator(service, views, true);

			views.setViewVisibility(R.id.widget_button_start, View.VISIBLE);
			// Reads the context field rather than service; loadImage stored the service there
			// earlier in this call.
			views.setTextViewText(R.id.widget_button_start, (String)context.getText(R.string.start_torraria));
			views.setViewVisibility(R.id.widget_image_kitty_small, View.VISIBLE);
			views.setViewVisibility(R.id.widget_image_kitty_explore, View.GONE);

			views.setViewVisibility(R.id.widget_text_my_collection, View.GONE);
			views.setViewVisibility(R.id.widget_button_myartists, View.GONE);
			views.setViewVisibility(R.id.widget_button_myalbums, View.GONE);
			views.setViewVisibility(R.id.widget_button_myplaylists, View.GONE);

			Intent intent = new Intent(service, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
					intent, 0x8000000);
			views.setOnClickPendingIntent(R.id.widget_button_start,
					pendingIntent);

		} else {

			// A signed-in user never sees the start button, whatever the earlier steps set.
			views.setViewVisibility(R.id.widget_button_start, View.GONE);
		}
		
		pushUpdate(service, appWidgetIds, views);
	}

	/**
	 * Switches between the loading overlay and the now-playing view by flipping the same set of
	 * views to opposite visibilities; the loading branch also points the list icon at search.
	 */
	private void showLoadingIndicator(Context context,
			RemoteViews views, boolean isLoading) {
		if (isLoading) {
			views.setViewVisibility(R.id.widget_image_overlay, View.VISIBLE);
			views.setViewVisibility(R.id.widget_text_loading, View.VISIBLE);
			
			views.setViewVisibility(R.id.widget_image_album, View.GONE);
			views.setViewVisibility(R.id.widget_image_kitty_small, View.GONE);

			views.setViewVisibility(R.id.widget_text_nowplaying, View.GONE);
			views.setViewVisibility(R.id.widget_text_track, View.GONE);
			views.setViewVisibility(R.id.widget_text_album, View.GONE);
			views.setViewVisibility(R.id.widget_text_artist, View.GONE);
			views.setViewVisibility(R.id.widget_text_on, View.GONE);
			views.setViewVisibility(R.id.widget_text_by, View.GONE);

			views.setViewVisibility(R.id.widget_button_play_pause, View.GONE);
			views.setViewVisibility(R.id.widget_button_fw, View.GONE);
			views.setViewVisibility(R.id.widget_button_rw, View.GONE);

			Intent intent = new Intent(context, SearchActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0x8000000);
			views.setOnClickPendingIntent(R.id.widget_image_list, pendingIntent);

		} else {
			
			views.setViewVisibility(R.id.widget_image_overlay, View.GONE);
			views.setViewVisibility(R.id.widget_text_loading, View.GONE);
			
			views.setViewVisibility(R.id.widget_image_album, View.VISIBLE);
			views.setViewVisibility(R.id.widget_image_kitty_small, View.VISIBLE);

			views.setViewVisibility(R.id.widget_text_nowplaying, View.VISIBLE);
			views.setViewVisibility(R.id.widget_text_track, View.VISIBLE);
			views.setViewVisibility(R.id.widget_text_album, View.VISIBLE);
			views.setViewVisibility(R.id.widget_text_artist, View.VISIBLE);
			views.setViewVisibility(R.id.widget_text_on, View.VISIBLE);
			views.setViewVisibility(R.id.widget_text_by, View.VISIBLE);

			views.setViewVisibility(R.id.widget_button_play_pause, View.VISIBLE);
			views.setViewVisibility(R.id.widget_button_fw, View.VISIBLE);
			views.setViewVisibility(R.id.widget_button_rw, View.VISIBLE);

		}

	}

	/**
	 * Swaps the small logo for the explore logo and shows the overlay and transport buttons, or
	 * reverses this; it overrides visibilities set by showLoadingIndicator.
	 */
	private void showControls(Context context, RemoteViews views,
			boolean showControls) {
		if (!showControls) {
			views.setViewVisibility(R.id.widget_image_kitty_explore, View.GONE);
			views.setViewVisibility(R.id.widget_image_kitty_small, View.VISIBLE);
			views.setViewVisibility(R.id.widget_image_overlay, View.GONE);
			views.setViewVisibility(R.id.widget_button_play_pause, View.GONE);
			views.setViewVisibility(R.id.widget_button_fw, View.GONE);
			views.setViewVisibility(R.id.widget_button_rw, View.GONE);

		} else {
			views.setViewVisibility(R.id.widget_image_kitty_explore,
					View.VISIBLE);
			views.setViewVisibility(R.id.widget_image_kitty_small, View.GONE);
			views.setViewVisibility(R.id.widget_image_overlay, View.VISIBLE);
			views.setViewVisibility(R.id.widget_button_play_pause,
					View.VISIBLE);
			views.setViewVisibility(R.id.widget_button_fw, View.VISIBLE);
			views.setViewVisibility(R.id.widget_button_rw, View.VISIBLE);
		}
	}

	/**
	 * Set only by a playbackcomplete event in notifyChange; makes performUpdate show the
	 * collection buttons instead of the finished track.
	 */
	private boolean musicStop;

	private final Handler mHandler = new Handler();

	/**
	 * Posted by performUpdate to redraw with controls off; exceptions are caught so a failed
	 * redraw does not escape from the handler.
	 */
	private Runnable hideCotrols = new Runnable() {
		public void run() {
			try {
				if (mService != null)
					performUpdate(mService, null, false,false, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Sets the play/pause icon and every click target. All PendingIntents use request code 0; the
	 * service ones differ by action string and the activity ones by target class. Extras do not
	 * count when the system matches PendingIntents, which is why the updating flag is passed for
	 * the activity intents so their extras are current.
	 */
	private void controlButtons(Context context, RemoteViews views, boolean isPlaying,
			Bitmap b) {

		PendingIntent pendingIntent;
		Intent intent;
		ComponentName thisService = new ComponentName(context,
				MusicPlayerService.class);

		

		if (isPlaying)
			views.setImageViewResource(R.id.widget_button_play_pause,
					R.drawable.pause_over);
		else
			views.setImageViewResource(R.id.widget_button_play_pause,
					R.drawable.play_over);

		//Login Button
		intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0x8000000);
		views.setOnClickPendingIntent(R.id.widget_button_start, pendingIntent);
	
		
		// Each transport button sends its own action string to MusicPlayerService, so the three
		// service intents never collide.
		intent = new Intent("com.torraria.bishop.service.musicservicecommand.togglepause");
		intent.setComponent(thisService);
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widget_button_play_pause,
				pendingIntent);

		intent = new Intent("com.torraria.bishop.service.musicservicecommand.previous");
		intent.setComponent(thisService);
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widget_button_rw, pendingIntent);

		intent = new Intent("com.torraria.bishop.service.musicservicecommand.next");
		intent.setComponent(thisService);
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widget_button_fw, pendingIntent);

		intent = new Intent(context, ExploreActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				0x8000000);
		views.setOnClickPendingIntent(R.id.widget_image_kitty_small,
				pendingIntent);

		// Both logo views open ExploreActivity, so the tap target stays the same whichever one is
		// visible.
		intent = new Intent(context, ExploreActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				0x8000000);
		views.setOnClickPendingIntent(R.id.widget_image_kitty_explore,
				pendingIntent);

		intent = new Intent(context, MusicPlayerActivity.class);
		// Opens the player with its track list; defaultAppWidget and the loading layout replace
		// this link with search.
		intent.putExtra("showList", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				0x8000000);
		views.setOnClickPendingIntent(R.id.widget_image_list, pendingIntent);

		intent = new Intent(context, MyTopArtistsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				0x8000000);
		views.setOnClickPendingIntent(R.id.widget_button_myartists,
				pendingIntent);

		intent = new Intent(context, AlbumViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showSaved", true);
		intent.putExtra("from_widget", true);

		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				0x8000000);
		views.setOnClickPendingIntent(R.id.widget_button_myalbums,
				pendingIntent);

		intent = new Intent(context, PlayListViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showSaved", true);
		intent.putExtra("from_widget", true);
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				0x8000000);
		views.setOnClickPendingIntent(R.id.widget_button_myplaylists,
				pendingIntent);

		// Tapping the background sends the same action string that notifyChange maps to showing
		// the controls.
		intent = new Intent("com.torraria.bishop.service.musicservicecommand.widgetcontrols");
		intent.setComponent(thisService);
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widget_bg_layout, pendingIntent);

	}

	/**
	 * Tries the image cache for the current album id; on a miss with a known id, it starts a
	 * network request with this provider as the result handler and still returns null. Storing
	 * context first lets netResultReceived rebuild views when the image arrives.
	 */
	private Bitmap loadImage(Context context) {
		Bitmap b = null;

		try {
			this.context = context;
			b = NapFileUtils.cachedImageForId(
					MusicPlayerService.trackAlbumId, true);
		} catch (OutOfMemoryError e) {
		} catch (Exception ex) {
			b = null;
			ex.printStackTrace();
		}
		if (b == null && MusicPlayerService.trackAlbumId != null) {
			try {
				networkController = NetworkController.getInstance();
				networkController.albumImageTransaction_(
						MusicPlayerService.trackAlbumId, this, 0, true, null);
				networkController.closeNetwork();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Callback for the album image fetch. On success with a bitmap, it sends only the album image
	 * as a partial update, leaving the rest of each widget's layout as performUpdate left it. It
	 * does nothing until loadImage has set context.
	 */
	public void netResultReceived(NetworkResponse response) {

		errorCode = response.errorCode;

		if (response.responseStatus == NetworkController.NET_RES_SUCCESS) {

			if (response.bitmap != null) {
				try {
					Bitmap b = response.bitmap;
					if (context != null) {

						RemoteViews views = new RemoteViews(
								context.getPackageName(), R.layout.nap_widget);

						views.setImageViewBitmap(R.id.widget_image_album, b);

						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						appWidgetManager.partiallyUpdateAppWidget(
								appWidgetManager.getAppWidgetIds(THIS_APPWIDGET), views);

					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Holds a runtime receiver for configuration changes for as long as the service runs; onUpdate
	 * starts it. It binds nothing, so onBind returns null.
	 */
	public static class WidgetReceiver extends Service {

		@Override
		public void onCreate() {

			super.onCreate();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(CONFIGURATION_CHANGED);
			// Registered here and removed in onDestroy, so the receiver lives exactly as long as
			// the service.
			registerReceiver(widgetReceiver, intentFilter);
			Log.e("", "***onCreate***");
		}

		@Override
		public void onDestroy() {

			super.onDestroy();			
			unregisterReceiver(widgetReceiver);
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		private BroadcastReceiver widgetReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Log.e("", "***onReceive***");
				
				String action = intent.getAction();
				// On a configuration change, re-sends the action that notifyChange maps to showing
				// controls, so the widget gets redrawn.
				if (CONFIGURATION_CHANGED.equals(action)) {
					try {
						Intent intent1 = new Intent(
								"com.torraria.bishop.service.musicservicecommand.widgetcontrols");
						context.sendBroadcast(intent1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};

	}
}
