/*
 * Runs one DatabaseController operation on a background thread, picked by an integer task type.
 * Each constructor stores the context, the type and one payload: a track list, a single track, a
 * track plus a string, an integer id or a string. doInBackground fetches the DatabaseController
 * instance for the context, runs the call that matches the type and passes it the payload field
 * that call reads, then logs how long it took. onPostExecute dismisses the progress dialog when a
 * context and a dialog exist and the dialog is showing.
 */
package com.torraria.bishop.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torraria.bishop.model.NapTrack;

import java.util.ArrayList;

public class DBTaskManager extends AsyncTask<String, Void, Void> {

	/*
	 * Class attributes
	 */
	Context context = null;

	/**
	 * Stays null when no context was given, which onPostExecute checks before touching it.
	 */
	private final ProgressDialog dialog;

	// argument object
	private ArrayList<NapTrack> napList = new ArrayList<NapTrack>();

	// Task type
	private final int taskType;

	// track object
	private NapTrack napTrack = new NapTrack();

	/**
	 * String payload: the search text for type 6, and the second argument to addSavedTracks for
	 * type 10.
	 */
	private String vString = null;

	/**
	 * Track id passed to updateLastPlayedTrack for type 8.
	 */
	private int vInteger;

	/*
	 * Constructors (One constructor for every data type)
	 */
	public DBTaskManager(Context c, int type) {
		this.context = c;

		this.taskType = type;

		// No dialog can be built without a context, so it is left null.
		if (c == null)
			this.dialog = null;
		else {
			this.dialog = new ProgressDialog(c);
		}
	}

	/**
	 * Used for types 1 and 11, which hand the list to the saved album or saved playlist tracks.
	 * The list is kept by reference.
	 */
	public DBTaskManager(Context c, int type, ArrayList<NapTrack> arrayList) {
		this.context = c;

		this.taskType = type;

		napList = arrayList;

		if (c == null)
			this.dialog = null;
		else {
			this.dialog = new ProgressDialog(c);
		}
	}

	/**
	 * Used for types 3 and 9, which add the track to radio history or to recently played.
	 */
	public DBTaskManager(Context c, int type, NapTrack newObject) {
		this.context = c;

		this.taskType = type;

		napTrack = newObject;

		if (c == null)
			this.dialog = null;
		else {
			this.dialog = new ProgressDialog(c);
		}
	}

	/**
	 * Used for type 10, where the string is passed together with the track to addSavedTracks.
	 */
	public DBTaskManager(Context c, int type, NapTrack newObject,
			String offline_key) {
		this.context = c;

		this.taskType = type;

		napTrack = newObject;

		this.vString = offline_key;

		this.dialog = new ProgressDialog(c);
	}

	/**
	 * Used for type 8.
	 */
	public DBTaskManager(Context c, int type, int trackId) {
		this.context = c;

		this.taskType = type;

		vInteger = trackId;

		if (c == null)
			this.dialog = null;
		else {
			this.dialog = new ProgressDialog(c);
		}
	}

	/**
	 * Used for type 6.
	 */
	public DBTaskManager(Context c, int type, String string) {
		this.context = c;

		this.taskType = type;

		this.vString = string;

		if (c == null)
			this.dialog = null;
		else {
			this.dialog = new ProgressDialog(c);
		}
	}

	@Override
	protected void onPreExecute() {
		if (context == null)
			return;
		else if (dialog == null)
			return;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			// If a database call throws, control jumps to the catch block and the timing line
			// below is never logged.
			long startTime = System.currentTimeMillis();
			DatabaseController dbc = DatabaseController.getInstance(context);

			// Types 0 through 11 each map to one branch; any other value runs no database call.
			if (taskType == 0) {
				dbc.savePlayerQueue();

			} else if (taskType == 1) {
				dbc.addSavedAlbumTracks(napList);
				
			} else if (taskType == 11) {
				dbc.addSavedPlaylistTracks(napList);

			} else if (taskType == 2) {
				dbc.addDownloadQueueTracks();

			} else if (taskType == 3) {
				dbc.addRadioHistory(napTrack);

			} else if (taskType == 4) {
				// clear all saved tables
				dbc.clearSavedAlbumTracks();
				// Type 4 clears four tables in sequence; if one call throws, the clears after it
				// are skipped.
				dbc.clearSavedPlaylistTracks();
				dbc.clearDownloadQueue();
				dbc.clearSavedTracks();

			} else if (taskType == 5) {
				dbc.clearPlayerQueue();

			} else if (taskType == 6) {
				dbc.addSearchHistory(vString);

			} else if (taskType == 7) {
				dbc.updateUserMaxRollingCache();

			} else if (taskType == 8) {
				dbc.updateLastPlayedTrack(vInteger);
				
			} else if (taskType == 9) {
				dbc.addRecentlyPlayed(napTrack);
				
			} else if (taskType == 10) {
				dbc.addSavedTracks(napTrack,vString);
			} 

			Log.i(getClass().getName(), "*****time performed: "
					+ (System.currentTimeMillis() - startTime) + " msec.");

		} catch (Exception e) {
			// errors are ignored
		}

		// The result type is Void, so null is the only value to return.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (context == null)
			return;
		if (dialog == null)
			return;
		try {
			// Dismiss is only called on a dialog that is currently showing.
			if (dialog.isShowing())
				dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
