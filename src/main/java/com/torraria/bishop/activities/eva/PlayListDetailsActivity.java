/*
 * Shows one playlist's tracks, read from shared AppVariables state, with a header image taken from
 * the cache or fetched over the network, and lets the user play, queue or save tracks. Tapping a
 * row or the Play All button records the target (one track index or the whole list) and opens
 * CustomMenuActivity. Its returned button index is dispatched to playSelectedSong, playAllSongs or
 * goToSaveToPlaylist. The play paths append to MusicPlayerService's static playerQueue and
 * shuffleQueue and persist them. When playback should start they set currentSongIndex, show a
 * progress dialog and post preparePlayback 100 ms later. Network replies arrive in
 * netResultReceived, which moves UI work onto the main thread through a Handler or runOnUiThread.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The activity serves as its own network callback, button click/touch/focus listener and dialog
 * button listener, so the callbacks below all arrive on this one object.
 */
public class PlayListDetailsActivity extends BishopActivity implements
	NetResultHandler,
	View.OnClickListener,
	DialogInterface.OnClickListener,
	View.OnTouchListener,
	View.OnFocusChangeListener {

	// instance variables
	private NapListAdapter playListDetailAdapter;
	/**
	 * Filled from list responses in netResultReceived, but the adapter is built on
	 * AppVariables.playlistDetailNapTrack, not on this field.
	 */
	private ArrayList <NapTrack> napList = null;
	CustomListView listView;
	ImageButton playButton;
	/**
	 * Kept so anonymous runnables and listeners can pass the activity as a Context.
	 */
	final Context context = this;
	String playlistId;
	String playlistInfo;
	String playlistImageUrl;
	private ImageView artistImage;
	/**
	 * Both handlers are created with the activity, so their posted runnables run on the main
	 * looper: handler applies downloaded bitmaps and mHandler runs preparePlayback after a delay.
	 */
	private final Handler handler = new Handler();
	private final Handler mHandler = new Handler();
	private int errorCode;
	/**
	 * Reads playerQueue at currentSongIndex, so callers must set currentSongIndex before posting
	 * this. Anonymous users are sent to loginRequired instead, and CLEAR_TOP brings an existing
	 * MusicPlayerActivity forward rather than stacking a new one.
	 */
	private Runnable preparePlayback = new Runnable(){ 
		public void run(){
			try {
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")) {
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);

					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(context, MusicPlayerActivity.class);
					startActivity(intent);
				}
				else {
					loginRequired();
				}
			}
			catch (RemoteException e) {
				Log.e(this.getClass().getName(),e.toString());
			}
		}};
		private AlertDialog errorDialog;
		/**
		 * The activity itself, so OK buttons on alerts built here reach onClick(DialogInterface,
		 * int).
		 */
		final DialogInterface.OnClickListener dialogListener = this;
		/**
		 * Decides whether menu choices act on the whole list or on longClickedTrackId; Play All
		 * sets it true and a row click sets it false.
		 */
		private boolean isPlayAll = false;
		/**
		 * -1 means no row has been clicked yet; onContextItemSelected skips its single-track play
		 * actions while it is -1.
		 */
		private int longClickedTrackId = -1;
		private String longClickedAlbumId;
		private String longClickedAlbumUrl;

		// Called as the Activity is resumed. 
		public void onResume(){			
			// Re-registered on every resume so nav bar events come here again after returning from
			// another screen, and the header image is reloaded so a newly cached image appears.
			bishop.setNavBarHandler(this);
			bishop.getnavBarListener().setOnIconID(-1);
			findViewById(R.id.napList_image_artist_view_List_button1).requestFocus();
			loadArtistImage();
			super.onResume();
		}

		// Called when the activity is first created.
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d("PlayListDetailsActivity", " PlayListDetailsActivity created");
			setContentView(R.layout.artist_detail_screen);

			// Picks the plural only when there are more than one track: 1 track gives "desc - 1
			// Song", 12 gives "desc - 12 Songs", and 0 gives "desc - 0 Song".
			String title = "";
			if (AppVariables.playlistDetailNapTrack.size() > 1) {
				title = AppVariables.playlistDetailDesc + " - " + AppVariables.playlistDetailNapTrack.size() + " Songs";
			}
			else {
				title = AppVariables.playlistDetailDesc + " - " + AppVariables.playlistDetailNapTrack.size() + " Song";
			}
			((TextView)findViewById(R.id.napList_image_artist_view_text)).setText(title);
			artistImage = (ImageView)findViewById(R.id.napList_image_artist_view_List_title_image);
			((ImageView)findViewById(R.id.napList_image_artist_view_List_title_image)).setAdjustViewBounds(true);
			((ImageView)findViewById(R.id.napList_image_artist_view_List_title_image)).setMinimumWidth(290);


			listView = (CustomListView)findViewById(R.id.napList_image_artist_view_List);
			// The playlist identity is copied from AppVariables, which the previous screen must
			// fill before starting this activity.
			playlistId = AppVariables.playlistDetailId;
			playlistInfo = AppVariables.playlistDetailDesc;
			playlistImageUrl = AppVariables.playlistDetailImageUrl;

			bishop.setNavBarHandler(this); 			
			bishop.getnavBarListener().setOnIconID(-1);
			// Check if we should be redirected for this activity
			redirectActivity(this);
			// Builds the adapter and row listeners. After this, buttons 2 and 3 are made
			// unclickable and unfocusable, so only the Play All button takes input.
			loadControlsToListView();
			((Button)findViewById(R.id.napList_image_artist_view_List_button2)).setClickable(false);
			((Button)findViewById(R.id.napList_image_artist_view_List_button3)).setClickable(false);
			((Button)findViewById(R.id.napList_image_artist_view_List_button2)).setFocusable(false);
			((Button)findViewById(R.id.napList_image_artist_view_List_button3)).setFocusable(false);
			//play all button
			((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setOnClickListener(this);
			((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setOnTouchListener(this);
			((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setOnFocusChangeListener(this);
			((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_off, 0, 0, 0);
			((Button)findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setText("Play All");
		}

		/**
		 * A cache miss, an OutOfMemoryError or any other exception all leave the bitmap null. The
		 * blank placeholder is then shown and a network request is started, and its bitmap later
		 * replaces the placeholder in netResultReceived.
		 */
		private void loadArtistImage() {
			Bitmap albumImageBitmap = null;
			try {
				albumImageBitmap = NapFileUtils.cachedImageForId(AppVariables.playlistDetailId, false);				
			} catch (OutOfMemoryError e) {
				// leave the image null so it is requested from the network
			} catch (Exception ex) {
				albumImageBitmap = null;
				ex.printStackTrace();
			}
			if (albumImageBitmap == null) {
				artistImage.setImageResource(R.drawable.playlist_blank);
				requestArtistImage();
				Log.d("", "request Album Image: " + AppVariables.playlistDetailId);			
			}
			else {
				artistImage.setImageBitmap(albumImageBitmap);
				Log.d("", "load Album Image from cache: " + AppVariables.playlistDetailId);			
			}
		}

		private void requestArtistImage(){
			// networkController and isInConnectingState are inherited fields. The flag lets
			// onDestroy cancel a pending request and gates list responses in netResultReceived.
			networkController = NetworkController.getInstance();
			networkController.playlistImageTransaction_(AppVariables.playlistDetailId, this);

			isInConnectingState = true;

		}

		public void onDestroy(){
			// Cancels any in-flight request and dismisses both progress dialogs, including the
			// static one from showDialogBox, so neither outlives this activity.
			super.onDestroy();
			if(isInConnectingState){
				//cancel the request
				networkController.closeNetwork();
			}
			isInConnectingState = false;
			if(progressDialog != null)
				progressDialog.dismiss();
			if (MusicPlayerService.progressDialog != null) {
				MusicPlayerService.progressDialog.dismiss();
			}
		}
		// Called when the activity is no longer visible. 
		public void onStop(){
			super.onStop();	
		}

		// Called when the activity becomes visible to the user. 
		public void onStart(){
			super.onStart();
		}

		/**
		 * Checks in order: success with artistName shows the favorite toast; success with a bitmap
		 * updates the header; success with a non-empty list refreshes the rows; a "401
		 * UNAUTHORIZED" errorCodeName calls sessionError and any other errorCodeName shows an
		 * alert. Any exception while handling finishes the activity. UI changes are posted because
		 * this may be called off the main thread.
		 */
		public void netResultReceived(final NetworkResponse netres){
			if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null) {
				showFavoriteToast();
			}
			else {
				errorCode = netres.errorCode;
				try{
					// see if it's an image load.
					if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.bitmap != null) {
						final Bitmap imageBitmap = netres.bitmap;
						Runnable updater = new Runnable() {
							public void run() {
								artistImage.setImageBitmap(imageBitmap);
							}
						};
						handler.post(updater);	
					}
					else if ((netres.responseStatus == NetworkController.NET_RES_SUCCESS) && (((ArrayList) netres.response).size() > 0)){
						// Only the first list received while a request is pending is used;
						// clearing the flag makes later duplicate replies ignored.
						if (isInConnectingState == true) {
							isInConnectingState = false;
							napList = new ArrayList <NapTrack>();
							int cnt = ((ArrayList) netres.response).size();
							Log.d("", "result cnt: " + cnt);

							if (cnt > 0) {
								napList.clear();
								napList.addAll((Collection <NapTrack>) netres.response);
								loadControlsToListView();
							}
						}						
					}
					else if (netres.errorCodeName != null) {
						//error - try again
						if(netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim()))
							sessionError();
						else {
							final String errorMessage = netres.errorCodeName;
							runOnUiThread(new Runnable(){
								public void run(){
									errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage,
											getText(R.string.ok_button_text),dialogListener);
								}
							});
						}
					}
				}catch (Exception e) {
					finish();
				}
			}
		}


		/**
		 * The previous static dialog is dismissed before it is replaced, so at most one is
		 * referenced and onDestroy can dismiss it.
		 */
		private void showDialogBox() {
			if (MusicPlayerService.progressDialog != null) {
				MusicPlayerService.progressDialog.dismiss();
			}

			MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this, getText(R.string.progress_dialog_loading_text), this);
		}

		private void loadControlsToListView(){
			// Runs on the UI thread because it is also reached from the network callback. The
			// first call creates the adapter and listeners; later calls only rebind and notify.
			runOnUiThread(new Runnable(){
				public void run(){
					if(playListDetailAdapter == null){
						playListDetailAdapter = new NapListAdapter(context,AppVariables.playlistDetailNapTrack,AppConstants.listType_track);
						listView.setAdapter(playListDetailAdapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
								// The row id is used as an index into
								// AppVariables.playlistDetailNapTrack, so the adapter's ids must
								// equal positions in that list.
								longClickedTrackId = (int) id;
								longClickedAlbumId = AppVariables.playlistDetailNapTrack.get((int)id).albumId;
								longClickedAlbumUrl = AppVariables.playlistDetailNapTrack.get((int)id).albumDetailUrl;
								isPlayAll = false;

								launchCustomMenu();
							}
						});
						listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
							public void onItemSelected (AdapterView parentView, View childView, int position, long id) {
								AppVariables.gTimer = 0;
							}

							public void onNothingSelected (AdapterView parentView)	{}
						});
					}
					else{
						// Reached on refresh after a list response; the title bar's indeterminate
						// progress indicator is then switched on.
						listView.setAdapter(playListDetailAdapter);
						playListDetailAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);
					}				
				}
			});

		}

		/**
		 * CustomMenuActivity returns "bt_index": 0 plays now, 1 adds to the queue and 2 saves to a
		 * playlist. A missing extra defaults to 3, which matches no case, so nothing happens; a
		 * cancel result is ignored.
		 */
		private void launchCustomMenu() {

			launchSubActivity(CustomMenuActivity.class, new BishopActivity.ResultCallbackIF(){
				public void resultOk(Intent resultData) {

					Log.i("","***********subactivity completed successfully, result="+resultData.getIntExtra("bt_index", 3));

					switch(resultData.getIntExtra("bt_index", 3)) {
					case 0:
						if (isPlayAll) {
							playAllSongs(true);
						}
						else {
							playSelectedSong(longClickedTrackId, true);
						}
						break;
					case 1:
						if (isPlayAll) {
							playAllSongs(false);
						}
						else {
							playSelectedSong(longClickedTrackId, false);
						}
						break;
					case 2:
						goToSaveToPlaylist();
						break;
					}  // switch			    			    	
				} // result ok

				public void resultCancel(Intent resultData) {}
			}); // new ResultCallbackIF
		} 

		public void onClick(final DialogInterface dialog, final int which) {
			// Hands this activity's current alert to the superclass field before delegating, so
			// the base handler acts on the dialog shown here.
			super.errorDialog = errorDialog;
			super.onClick(dialog, which);
		}

		/**
		 * An empty queue forces playback even for "add to queue". For example, with 3 queued
		 * tracks the new one lands at index 3, shuffleQueue gets 3 and, when playing,
		 * currentSongIndex becomes 3.
		 */
		private void playSelectedSong(int songIndex, boolean willPlay) {
			boolean startPlayback = willPlay;
			if (MusicPlayerService.playerQueue.size() < 1) {
				startPlayback = true;
			}
			NapTrack t = AppVariables.playlistDetailNapTrack.get(songIndex);
			// Single-track adds are tagged with event type "5001" before queueing; playAllSongs
			// does not tag its tracks.
			t.trackEventType = "5001";
			MusicPlayerService.addTrackIntoQueue(t);
			saveQueueIntoDb();
			MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
			if (startPlayback) {
				MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size()-1;

				// Without the bound service the track stays queued and saved, but only an alert is
				// shown instead of playback.
				if (acService == null) {
					Log.d(this.getClass().getName(), "=============acService null");
					runOnUiThread(new Runnable(){
						public void run(){
							errorDialog = NapUtils.showAlertDialogWithButton(context, "Unable to play at this moment. Try again",
									"OK",dialogListener);
						}
					});					
				}
				else {
					showDialogBox();
					// The 100 ms delay lets the progress dialog appear before preparePlayback
					// starts loading the track.
					mHandler.postDelayed(preparePlayback, 100);
				}
			}
		}

		/**
		 * An empty playlist does nothing, and the queue-only path appends every track and returns.
		 * When playing, currentSongIndex is set to the old queue size before appending so it
		 * points at the first new track. For example, 5 queued plus 3 new gives indices 5, 6 and
		 * 7, currentSongIndex 5, and shuffleQueue gains 5, 6 and 7.
		 */
		public void playAllSongs(boolean willPlay) {
			if ( AppVariables.playlistDetailNapTrack.size() >= 1 ) {
				boolean startPlayback = willPlay;
				if (MusicPlayerService.playerQueue.size() < 1) {
					startPlayback = true;
				}				
				int cnt = AppVariables.playlistDetailNapTrack.size();
				// only queue the tracks when playback is not started
				if (startPlayback == false) {
					for (int i=0; i < cnt; i++) {
						MusicPlayerService.addTrackIntoQueue(AppVariables.playlistDetailNapTrack.get(i));
						MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
					}
					saveQueueIntoDb();
					return;
				}

				Log.d("PlayListDetailsActivity", "-------play playlist clicked-------");
				MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
				for (int i=0; i < cnt; i++) {
					MusicPlayerService.addTrackIntoQueue(AppVariables.playlistDetailNapTrack.get(i));
					MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
				}
				saveQueueIntoDb();
				if (acService == null) {
					Log.d(this.getClass().getName(), "=============acService null");
					runOnUiThread(new Runnable(){
						public void run(){
							errorDialog = NapUtils.showAlertDialogWithButton(context, "Unable to play at this moment. Try again",
									"OK",dialogListener);
						}
					});					
				}
				else {
					showDialogBox();
					mHandler.postDelayed(preparePlayback, 100);
				}
			}
			else {
				return;
			}
		}

		private void goToSaveToPlaylist() {
			if ( AppVariables.playlistDetailNapTrack.size() >= 1 ) {
				// Any previous save list is emptied and replaced with a fresh list, so it holds
				// only this request's tracks.
				if (AppVariables.playlistToSave != null) {
					if (AppVariables.playlistToSave.size() > 0)
						AppVariables.playlistToSave.clear();
					AppVariables.playlistToSave = null;
				}

				AppVariables.playlistToSave = new ArrayList <NapTrack> ();
				if (isPlayAll) {
					int cnt = AppVariables.playlistDetailNapTrack.size();
					for (int i=0; i < cnt; i++) {
						AppVariables.playlistToSave.add(AppVariables.playlistDetailNapTrack.get(i));
					}
				}
				else {
					// Relies on longClickedTrackId having been set by a row click.
					AppVariables.playlistToSave.add(AppVariables.playlistDetailNapTrack.get(longClickedTrackId));
				}

				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(this, SavePlaylistActivity.class);
				startActivity(intent);
			}
		}

		private void goToSelectedAlbumDetail(String albumId, String albumDetailUrl) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The instance is built with the album id and URL but only its class goes into the
			// intent, which carries no extras.
			AlbumDetailActivity ada = new AlbumDetailActivity(albumId, albumDetailUrl);
			intent.setClass(context, ada.getClass());

			startActivity(intent);		
		}

		public void setIsPlayAll(boolean playAll) {
			isPlayAll = playAll;
		}

		/**
		 * The item ids 4, 9, 6, 7 and 8 must match the cases in onContextItemSelected. View Album
		 * is offered only for a single track, since it needs one track's album.
		 */
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
			menu.setHeaderTitle((isPlayAll == true ? "Play All Songs" : "Play Song"));
			menu.add(0, 4, 0, "  Play Now").setIcon(R.drawable.menu_play_now);
			menu.add(0, 9, 0, "  Add to Queue").setIcon(R.drawable.menu_play_now);
			menu.add(0, 6, 0, "  Save to Playlist").setIcon(R.drawable.menu_play_now);
			if (!isPlayAll) {
				menu.add(0, 7, 0, "  View Album").setIcon(R.drawable.menu_play_now);
			}
			menu.add(0, 8, 0, "  Cancel").setIcon(R.drawable.menu_cancel);
		}

		public boolean onContextItemSelected(MenuItem item) {
			boolean result;
			switch (item.getItemId()) {
			case 4:
				if (isPlayAll) {
					playAllSongs(true);
				}
				else {
					if (longClickedTrackId == -1) {
						return true;
					}
					playSelectedSong(longClickedTrackId, true);
				}
				return true;
			case 9:
				if (isPlayAll) {
					playAllSongs(false);
				}
				else {
					if (longClickedTrackId == -1) {
						return true;
					}
					playSelectedSong(longClickedTrackId, false);
				}
				return true;
			case 6:
				goToSaveToPlaylist();
				return true;
			case 7:
				// Album navigation needs both the id and the URL from the last clicked row; if
				// either is missing the item is consumed without action.
				if (longClickedAlbumId == null) {
					return true;
				}
				if (longClickedAlbumUrl == null) {
					return true;
				}
				goToSelectedAlbumDetail(longClickedAlbumId, longClickedAlbumUrl);
				return true;
			case 8:
				return true;
			}
			// Ids not handled above go to the superclass.
			result =  super.onContextItemSelected(item);
			return result;
		}
		// Play All button opens the action menu
		public void onClick(View v) {
			int buttonId = v.getId();

			switch (buttonId) {
			// Play All marks the whole-list target before opening the same action menu that row
			// clicks use.
			case R.id.napList_image_artist_view_List_button1:
				isPlayAll = true;
				launchCustomMenu();
				break;
			}
		}

		// set Icon on the button...
		private void setImageFocusChanged(int id, boolean hasFocus) {
			// Only the Play All button is restyled: when focused it gets the "over" background,
			// dark text and highlighted icon, and when unfocused it gets the "off" versions.
			if ( id == R.id.napList_image_artist_view_List_button1) {

				if (hasFocus) {
					((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setBackgroundResource(R.drawable.btn_top_over);
					((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setTextColor(0xFF3F403E);
					((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_over, 0, 0, 0);
				}
				else {
					((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setBackgroundResource(R.drawable.btn_top_off);
					((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setTextColor(0xffffffff);
					((Button)findViewById(R.id.napList_image_artist_view_List_button1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_off, 0, 0, 0);
				}
			}
		}

		public void onFocusChange(View v, boolean hasFocus) {
			int buttonId = v.getId();

			// update icons
			setImageFocusChanged(buttonId, hasFocus);	
		}

		public boolean onTouch(View v, MotionEvent event) {

			// if user uses a touch-screen, request focus anyway
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// On touch screens a tap does not focus the button by itself. Requesting focus
				// triggers onFocusChange so the highlight still appears, and returning false lets
				// the click still be delivered to onClick.
				if (!v.hasFocus()) {
					v.requestFocus();
				}
			}
			return false;
		}

}
