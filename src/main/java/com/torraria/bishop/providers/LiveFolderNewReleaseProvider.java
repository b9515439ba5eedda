/*
 * A content provider that serves a live folder of new album releases, built by turning
 * asynchronous network replies into a blocking query. On the one registered path, query asks the
 * network controller for the release list, creating a session first if needed, and spins until
 * netResultReceived fills napTracks or gives up. It then requests each missing cover and spins
 * again until a shared counter of outstanding image replies reaches zero. Only then does it build
 * a cursor of up to ten rows from the cached covers. Unmatched URIs get a static error cursor, and
 * write operations are refused.
 */
package com.torraria.bishop.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.LiveFolders;
import android.util.Log;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapFileUtils;

import java.util.ArrayList;
import java.util.Collection;

public class LiveFolderNewReleaseProvider extends ContentProvider implements NetResultHandler {

	public static final String AUTHORITY = "com.torraria.bishop.providers.livefolders";

	public static final Uri NEW_RELEASE_URI =
		Uri.parse("content://"+AUTHORITY+"/new_release");

	private static final int LIVE_FOLDER_NEWRELEASE = 0;
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Rows carry the cover bitmap itself in the last column, so ICON_PACKAGE and ICON_RESOURCE are
	 * left null in every row.
	 */
	private static final String[] COLUMN_NAMES = { LiveFolders._ID, LiveFolders.NAME,
		LiveFolders.DESCRIPTION, LiveFolders.INTENT,
		LiveFolders.ICON_PACKAGE, LiveFolders.ICON_RESOURCE,
		"icon_bitmap"};

	private static final String[]  CURSOR_ERROR_COLUMNS   = {"_id", "name", "description"};
	private static final Object[]  ERROR_MESSAGE_ROW      = {-1, "No Results Found", "Connection Error"};
	/**
	 * One cursor is built once and returned for every unmatched URI.
	 */
	private static MatrixCursor sErrorCursor;
	private static Context context;

	private NetworkController networkController;

	/**
	 * creatingSession tells netResultReceived that the next reply answers a session request.
	 * isInConnectingState stays true while query waits for the release list, and it is volatile so
	 * the spinning thread sees the callback's change.
	 */
	private boolean creatingSession = false;
	private volatile boolean isInConnectingState = false;
	private volatile boolean imagesDownloadComplete = false;

	private ArrayList<NapTrack> napTracks = new ArrayList<NapTrack>();
	private long timeSpan = 0;

	DatabaseController databaseController;

	/**
	 * Counts image requests the controller accepted but has not answered, plus one hold taken by
	 * query; it is changed only inside synchronized(this).
	 */
	private int imageDownloadCount = 0;

	static {
		uriMatcher.addURI(AUTHORITY, "new_release", LIVE_FOLDER_NEWRELEASE);
		sErrorCursor = new MatrixCursor(CURSOR_ERROR_COLUMNS);
		sErrorCursor.addRow(ERROR_MESSAGE_ROW);
	}

	@Override
	public boolean onCreate() {
		context = getContext();
		// the covers are cached where the screens cache images (the folder may be shown before any screen ran)
		AppVariables.cachedImageDir = "" + context.getCacheDir();
		Log.e("", "LiveFolderProvider created");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		MatrixCursor cursor = null;
		int type = uriMatcher.match(uri);
		if(type == UriMatcher.NO_MATCH){
			cursor = sErrorCursor;
		}

		else {
			
			Log.e("", "**********query called");
			
			// On the first query the controller is still null; the resulting exception is
			// swallowed like any other close failure.
			try {networkController.closeNetwork();}catch(Exception e){}
			if (napTracks != null) napTracks.clear();
			imageDownloadCount = 0;
			isInConnectingState = true;
			// The loop below ends only when netResultReceived clears the flag, on a received list
			// or on a failed request or session.
			requestNewRelease();
			while (isInConnectingState);

			int cnt = napTracks.size();
			// At most ten albums are shown; for example, 25 tracks give 10 rows.
			if (cnt > 10) cnt = 10;
			
			boolean imageReadyToDownload = false;
			imagesDownloadComplete = false;
			imageDownloadCount = 1; // held until every image request has been issued
			
			for (int i = 0; i < cnt; i++) {
				NapTrack NT = (NapTrack) napTracks.get(i);
				String albumID = NT.albumId;
				Log.e("", "**********************albumId: "+albumID);
				Bitmap albumImageBitmap = null;
				try {
					albumImageBitmap = NapFileUtils.cachedImageForId(albumID, true);
				} catch (OutOfMemoryError E) {
				} catch (Exception Ex) {
					albumImageBitmap = null;
					Ex.printStackTrace();
				}
				if (albumImageBitmap == null) {
					imageReadyToDownload = true;
					Log.e("", "**********************requestAlbumImage: "+albumID);
					requestAlbumImage(albumID, 0, true /*small image*/,  null);
				}
			}
			// This releases query's hold. If no request was accepted, the count goes from 1 to 0
			// and completion is set here. With three accepted requests it goes from 4 to 3, and
			// the last reply brings it to 0.
			synchronized (this) {
				imageDownloadCount--;
				if (imageDownloadCount == 0) {
					imagesDownloadComplete = true;
				}
			}
			// The wait is skipped when every cover was already cached or all replies arrived
			// before the hold was released.
			if (imageReadyToDownload && !imagesDownloadComplete) {
				Log.e("", "**********************wait for album images...");
				while (!imagesDownloadComplete);// wait here until albumImage download complete
			}

			cursor = new MatrixCursor(COLUMN_NAMES);

			for (int i = 0; i < cnt; i++) {
				NapTrack NT = (NapTrack) napTracks.get(i);
				String albumID = NT.albumId;
				String albumTitle = NT.albumTitle;
				String artistName = NT.artistName;
				String albumDetailUrl = NT.albumDetailUrl;

				Bitmap albumImageBitmap = null;
				try {
					// The second lookup reads covers that the image replies have just cached. Any
					// still missing fall back to the bundled image.
					albumImageBitmap = NapFileUtils.cachedImageForId(albumID, true);
				} catch (OutOfMemoryError E) {
					albumImageBitmap = null;
				} catch (Exception Ex) {
					albumImageBitmap = null;
					Ex.printStackTrace();
				}

				if (albumImageBitmap == null) {
					albumImageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image_large);
				}
				
				Intent targetIntent =
					new Intent("com.torraria.bishop.activities.eva.GlobalSearchHandler");
				// Each row's intent targets the new-release URI with the album id appended as the
				// last path segment.
				targetIntent.setData(Uri.withAppendedPath(NEW_RELEASE_URI, albumID));
				cursor.addRow(new Object[] { albumID, albumTitle, artistName, targetIntent.toUri(0), null, null, albumImageBitmap });
			}
			Log.e("", "**********************done");
		}

		return cursor;
	}

	private void requestNewRelease(){
		networkController = NetworkController.getInstance();
		// With a valid session the list is requested at once. Otherwise a session is created
		// first, and its reply calls back into this method.
		if(networkController.validateSession()){
			networkController = NetworkController.getInstance();
			isInConnectingState = true;
			networkController.newReleasesByGenreTransaction_("newreleases", this);
		} else {
			createSession();
		}
	}

	private void requestAlbumImage(String albumId, int listIndex, boolean smallImage,  String imageUrl){
		if(albumId==null) return;
		networkController = NetworkController.getInstance();
		try {
			synchronized (this) {
				// The count rises only when the controller reports that the request was accepted,
				// so a refused request never leaves query waiting for a reply. If the call throws,
				// the count is unchanged.
				if (networkController.albumImageTransaction_(albumId, this, listIndex, smallImage, imageUrl))
					imageDownloadCount++;
			}
			Log.e("", "**********************imageDownloadCount: "+imageDownloadCount);
		} catch (Exception Ex) {
			networkController.closeNetwork();
		}
	}

	@Override
	public String getType(Uri uri) {
		switch(uriMatcher.match(uri)){
		case LIVE_FOLDER_NEWRELEASE:
			return LiveFolders.NAME;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	private void createSession(){
		networkController.createASessionTransaction_(this);
		creatingSession = true;
	}

	@Override
	public void netResultReceived(NetworkResponse netres) {

		// The order of branches matters: a session reply is handled first, then a failure while
		// awaiting the list, then an arriving image. Any later reply is counted as a finished
		// image request, and only a reply while still connecting is read as the release list.
		if(creatingSession){
			creatingSession = false;
			if(netres.responseStatus == NetworkController.NET_RES_SUCCESS){
				requestNewRelease();
			} else {
				Log.e("","ERROR: create anonymous session key or login");
				isInConnectingState = false;
			}
		} else if (netres.responseStatus == NetworkController.NET_RES_FAILURE && isInConnectingState) {
			if(netres.errorCodeName != null){
				// A 401 reply starts a new session and keeps isInConnectingState set, so query
				// keeps waiting until the session reply requests the list again.
				if(netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())){
					networkController.createASessionTransaction_(this);
					creatingSession = true;
				}
			}
			if (!creatingSession) isInConnectingState = false;
		} else if(netres.bitmap!=null){	
			//received image
			synchronized (this) {
				imageDownloadCount--;
				if (imageDownloadCount == 0) {
					imagesDownloadComplete = true;
				}
			}
		} else if (!isInConnectingState) {
			//image request ended without an image
			synchronized (this) {
				imageDownloadCount--;
				if (imageDownloadCount == 0) {
					imagesDownloadComplete = true;
				}
			}
		} else {

			try {
				// An empty list adds nothing to napTracks, and query then returns a cursor with no
				// rows.
				if (((ArrayList)netres.response).size() > 0)
					napTracks.addAll((Collection<NapTrack>)netres.response);

				if (isInConnectingState) {
					isInConnectingState = false; 
				}
			} catch (Exception E) {}
		}
	}
}
