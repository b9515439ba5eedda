/*
 * Shows one artist's page: a title, a picture, a two-row list (Songs, Albums) and three buttons
 * (Top Songs, Automix, Favorite), all keyed by the NapTrack in AppVariables.artistNapTrack, which
 * must be set before the activity starts. Each user action records which request is outstanding in
 * AppVariables.artistServerCall, shows a progress dialog, and starts a NetworkController
 * transaction with this activity as the result handler. netResultReceived then routes each reply
 * by its shape (bitmap, null body or track list) and by artistServerCall. Track lists either feed
 * the player queue and open MusicPlayerActivity after a short delay, or are stored in AppVariables
 * and open the song or album screen. The favorite flag is read once in onCreate and flipped by add
 * or delete replies, and the focus, touch and key handlers keep the button icons in step with it.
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
import android.view.KeyEvent;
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
import com.torraria.bishop.adapters.eva.StringListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

/**
 * User wants to view details of an artist.
 */
public class ArtistDetailActivity extends BishopActivity implements NetResultHandler,
	DialogInterface.OnClickListener,View.OnClickListener,View.OnTouchListener, View.OnFocusChangeListener
{
	/**
	 * Activity reference kept for the anonymous inner classes, which need a Context for dialogs
	 * and intents.
	 */
	final Context context = this;
	private ImageView artistImage;
	private int errorCode;
	/**
	 * This activity as dialog click listener, so runnables can pass it to alerts and OK clicks
	 * come back to onClick(DialogInterface, int).
	 */
	final DialogInterface.OnClickListener dialogListener = this;
	/**
	 * Created while the activity is built on the main thread, so runnables posted here from
	 * network callbacks change views on the UI thread; used for the image and the favorite icon.
	 */
	private final Handler handler = new Handler();
	private StringListAdapter listAdapter;
	/**
	 * Row labels for the list; rows 0 and 1 are what registerAdapterListener maps to songs and
	 * albums.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * Whether the current user has this artist as a favorite. It stays false until the
	 * getFavoriteArtists reply finds a match, and add or delete replies then flip it. It picks the
	 * request favoriteClicked sends and the icon in setImageFocusChanged.
	 */
	private boolean isFavorite = false;
	/**
	 * Second main-thread handler, used only to post preparePlayback 100 ms later.
	 */
	private final Handler mHandler = new Handler(); 
	/**
	 * Last alert shown from netResultReceived; handed to the superclass when its OK button is
	 * clicked.
	 */
	private AlertDialog errorDialog;
	ImageButton playButton;
	
	/**
	 * Used by Android to create the activity; all artist state comes from AppVariables, not from
	 * constructor arguments.
	 */
	public ArtistDetailActivity()
	{
		
	}
	/**
	 * Only stores the track in AppVariables, where onCreate and every request read it. The log
	 * calls dereference naptrack, so a null argument throws here.
	 */
	public ArtistDetailActivity(NapTrack naptrack)
	{
		// data that is passed from the previous screen gets stored in the package scoped
		// variable located in the application
		AppVariables.artistNapTrack=naptrack;//Argument is passed from the previous Screen
		Log.d("ArtistDetailActivity", " ArtistDetailActivity constructor with artistid created:"
				+ AppVariables.artistNapTrack.artistDetailUrl);
		Log.d("ArtistDetailActivity", " Artist Image Url:"	+ AppVariables.artistNapTrack.artistImageUrl);
		Log.d("ArtistDetailActivity", " id:"	+ AppVariables.artistNapTrack.artistId);
	}
	
	/**
	 * Re-registers this activity with the nav bar on each return to the front and focuses the
	 * first button so key navigation starts there. The image is checked against the cache each
	 * time and requested again when missing.
	 */
	public void onResume() 
	{
		bishop.setNavBarHandler(this);
    	bishop.getnavBarListener().setOnIconID(-1);
    	findViewById(R.id.napList_image_artist_view_List_button1).requestFocus();
    	loadArtistImage();
		super.onResume();
	};
	
	/**
	 * Needs AppVariables.artistNapTrack already set; a null there throws at the title line. Builds
	 * the list, wires all three buttons to the click, touch and focus handlers, sets their off
	 * icons and labels, and last asks the server for the user's favorite artists so isFavorite can
	 * be set.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		// output the trace statement
		Log.d("artistDetailActivity", " artistDetailActivity created");
		// initialize the screen
		setContentView(R.layout.artist_detail_screen);

		// update the title text
		TextView title = (TextView) this.findViewById(R.id.napList_image_artist_view_text);
		title.setText(AppVariables.artistNapTrack.artistName);

		// initialize the image view
		artistImage = (ImageView) this.findViewById(R.id.napList_image_artist_view_List_title_image);
		artistImage.setAdjustViewBounds(true);

		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		redirectActivity(this);
		
		list.add("Songs");
		list.add("Albums");
		bindList();
		
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button1)).setOnClickListener(this);		
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button1)).setOnTouchListener(this);
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button1)).setOnFocusChangeListener(this);
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button2)).setOnClickListener(this);		
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button2)).setOnTouchListener(this);
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button2)).setOnFocusChangeListener(this);
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button3)).setOnClickListener(this);		
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button3)).setOnTouchListener(this);
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button3)).setOnFocusChangeListener(this);
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_off, 0, 0, 0);
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.automix_btn_icon_off, 0, 0, 0);
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fav_icon_unselected_off, 0, 0, 0);
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button1)).setText("Top Songs");
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button2)).setText("Automix");
		((Button) this.findViewById(R.id.napList_image_artist_view_List_button3)).setText("Favorite");
		getMyFavoriteArtists();
	}

	/**
	 * Posts to the UI thread because it touches views. The first call creates the adapter and
	 * attaches the item listeners. A later call reattaches the same adapter, registers the
	 * listeners again, refreshes the rows and turns on the title-bar indeterminate progress
	 * indicator. An empty list does nothing.
	 */
	private void bindList()
	{
		if (list.size() >= 1) 
		{
			this.runOnUiThread(new Runnable() {
	
				public void run() {
					// update the list view
					if (listAdapter == null) {
						listAdapter = new StringListAdapter(context, list);
						CustomListView listview = (CustomListView) findViewById(R.id.napList_image_artist_view_List);
						listview.setAdapter(listAdapter);
						registerAdapterListener();
	
					} else {
						((CustomListView) findViewById(R.id.napList_image_artist_view_List))
								.setAdapter(listAdapter);		
						registerAdapterListener();
						listAdapter.notifyDataSetChanged();
						ArtistDetailActivity.this.setProgressBarIndeterminateVisibility(true);
					}
				}
			});
		}
	}	
	
	/**
	 * Click positions follow the order of list: 0 opens songs, 1 opens albums, and any other
	 * position is ignored. Reordering list in onCreate without changing this mapping swaps the
	 * actions.
	 */
	private void registerAdapterListener() 
	{
		((CustomListView) findViewById(R.id.napList_image_artist_view_List))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> lv, View v,
							int position, long id) {
						if (position == 0) {
							songsClicked();
							Log.d("","songs clicked");
						}
						else if (position == 1) {
							albumsClicked();
							Log.d("","albums clicked");
						}

					}
				});
		((CustomListView) findViewById(R.id.napList_image_artist_view_List))
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView parentView,
							View childView, int position, long id) {

						// Resets the shared gTimer counter whenever a row gains selection, such as
						// through key navigation.
						AppVariables.gTimer = 0;

					}

					public void onNothingSelected(AdapterView parentView) {

					}

				});
	}	
	/**
	 * Closes the network only if a request is still outstanding. It then clears the flag, so list
	 * replies that still arrive are skipped by the isInConnectingState check in netResultReceived.
	 * It dismisses both this screen's dialog and the one showDialogBox stored on
	 * MusicPlayerService.
	 */
	public void onDestroy() 

	{
		super.onDestroy();
		if (isInConnectingState) {
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		
		if(progressDialog !=null)
		{
			progressDialog.dismiss();
		}
		if(MusicPlayerService.progressDialog !=null)
		{
			MusicPlayerService.progressDialog.dismiss();
		}		
	}
	
	/**
	 * Dismisses only this screen's progress dialog when it leaves view; the dialog stored on
	 * MusicPlayerService is left for onDestroy.
	 */
	public void onStop() {
		if(progressDialog !=null)
		{
			progressDialog.dismiss();
		}	
		super.onStop();
	}

    public void onStart()
    {
    	super.onStart();
    }
	/**
	 * Checks the cache first, and a hit shows the bitmap at once. A miss, an exception or an
	 * OutOfMemoryError (which leaves the bitmap null) shows the placeholder and requests the
	 * image. That reply arrives in the bitmap branch of netResultReceived.
	 */
	private void loadArtistImage() 
	{
		Bitmap albumImageBitmap = null;
		try {
			albumImageBitmap = NapFileUtils.cachedImageForId(AppVariables.artistNapTrack.artistId, false);
		} catch (OutOfMemoryError ok) {
		} catch (Exception e) {
			albumImageBitmap = null;
			e.printStackTrace();
		}
		if (albumImageBitmap == null) {
			artistImage.setImageResource(R.drawable.no_image_large);
			// If it is not already present in the cache then request from the server.
			requestArtistImage();
			Log.d("","request Album Image: "+ AppVariables.artistNapTrack.artistId);
		} else {
			artistImage.setImageBitmap(albumImageBitmap);
			Log.d("","load Album Image from cache: "+ AppVariables.artistNapTrack.artistId);
		}

	}
	
	/**
	 * Top songs and the song list share one request path; only the limit and the artistServerCall
	 * tag differ. The tag decides whether the reply starts playback or opens SongViewActivity.
	 */
	private void topSongsPlayClicked(){
		AppVariables.artistServerCall = AppConstants.topTracksByArtist;
		requestTopArtistTracks(AppConstants.kTopArtistTrackResults);
	}
	private void songsClicked(){
		AppVariables.artistServerCall = AppConstants.tracksByArtist;
		requestTopArtistTracks(AppConstants.kMaxArtistTrackResults);
	}
	/**
	 * The tag must be set before the request, because netResultReceived reads it to send the reply
	 * to AlbumViewActivity.
	 */
	private void albumsClicked(){
		AppVariables.artistServerCall = AppConstants.albumsByArtist;
		requestAlbumTracks();
	}
	/**
	 * Shows a progress dialog with a cancel button and this activity as its listener, then starts
	 * the tracks-by-artist transaction with the given limit. It marks a request as outstanding so
	 * the list branch of netResultReceived accepts the reply.
	 */
	private void requestTopArtistTracks(String trackLimit){
		ArrayList<NapTrack> automixNapTrack = new ArrayList<NapTrack>();
		// Add the artist's NapTrack to the list.
		automixNapTrack.add(AppVariables.artistNapTrack);
		progressDialog = NapUtils.showProgressDialogWithButton(this,getText( R.string.progress_dialog_loading_text),getText(R.string.cancel_text),this);
		networkController = NetworkController.getInstance();
		networkController.trackByArtistTransaction_(AppVariables.artistNapTrack.artistId, trackLimit, this);
		isInConnectingState = true;
	}
	private void requestAlbumTracks(){
		progressDialog = NapUtils.showProgressDialogWithButton(this,getText( R.string.progress_dialog_loading_text),getText(R.string.cancel_text),this);
		networkController = NetworkController.getInstance();
		networkController.albumByArtistTransaction_(AppVariables.artistNapTrack.artistId,  this);
		isInConnectingState = true;
	}
	/**
	 * Tagged automixByArtist, so the reply is appended to the player queue and played the same way
	 * as top songs.
	 */
	private void automixClicked()
	{
		AppVariables.artistServerCall = AppConstants.automixByArtist;
		ArrayList<NapTrack> automixNapTrack = new ArrayList<NapTrack>();
		// Add the artist's NapTrack to the list.
		automixNapTrack.add(AppVariables.artistNapTrack);
		progressDialog = NapUtils.showProgressDialogWithButton(this,getText( R.string.progress_dialog_loading_text),getText(R.string.cancel_text),this);
		networkController = NetworkController.getInstance();
		networkController.autoMixByArtistTransaction_(AppVariables.artistNapTrack.artistId,  this);
		isInConnectingState = true;
	}
	
	/**
	 * Runs only for signed-in users: authId must be neither anonymous_user nor empty, and
	 * sessionKey must not be empty. Otherwise isFavorite stays false and no dialog appears.
	 * netResultReceived matches the reply against the current artist id.
	 */
	private void getMyFavoriteArtists()
	{
		if((!AppVariables.user.authId.equals("anonymous_user"))&&(AppVariables.user.authId.length() != 0)&&(!"".equals(AppVariables.user.sessionKey))){
			AppVariables.artistServerCall = AppConstants.getFavoriteArtists;
			progressDialog = NapUtils.showProgressDialogWithButton(this,getText( R.string.progress_dialog_loading_text),getText(R.string.cancel_text),this);
			networkController = NetworkController.getInstance();
			networkController.getFavoriteArtistTransaction_(AppVariables.user.authId,this);
			isInConnectingState = true;
		}
	}
	/**
	 * Sends add when isFavorite is false and delete when it is true. The flag and icon change only
	 * when a successful reply with a null body arrives. Users who fail the same sign-in check as
	 * getMyFavoriteArtists get no action from a click.
	 */
	private void favoriteClicked()
	{
		if((!AppVariables.user.authId.equals("anonymous_user"))&&(AppVariables.user.authId.length() != 0)&&(!"".equals(AppVariables.user.sessionKey))){
			progressDialog = NapUtils.showProgressDialogWithButton(this,getText( R.string.progress_dialog_loading_text),getText(R.string.cancel_text),this);
			networkController = NetworkController.getInstance();
			if(isFavorite == false){
				AppVariables.artistServerCall =AppConstants.addFavoriteArtist;
				networkController.addFavoriteArtistTransaction_(AppVariables.user.authId,AppVariables.artistNapTrack.artistId,this);				
			}
			else{
				AppVariables.artistServerCall =AppConstants.deleteFavoriteArtist;
				networkController.deleteFavoriteArtistTransaction_(AppVariables.user.authId,AppVariables.artistNapTrack.artistId, this);
			}	
			isInConnectingState = true;
		}
	}
	/**
	 * Shows no dialog and leaves artistServerCall untouched, so a pending request keeps its tag;
	 * the reply is told apart by carrying a bitmap. It does replace networkController and set
	 * isInConnectingState.
	 */
	private void requestArtistImage() 
	{
		networkController = NetworkController.getInstance();
		networkController.artistImageTransaction_(AppVariables.artistNapTrack.artistId,this);
		isInConnectingState = true;
	}
	
	/**
	 * Replaces any progress dialog with one that has no button. The new dialog is stored on
	 * MusicPlayerService, not in this activity's field, so onStop leaves it showing while playback
	 * is prepared.
	 */
	private  void showDialogBox()
	{
		if(progressDialog !=null)
		{
			progressDialog.dismiss();
		}	
		if(MusicPlayerService.progressDialog !=null)
		{
			MusicPlayerService.progressDialog.dismiss();
		}		
		
		this.runOnUiThread(new Runnable() {

			public void run() {
		MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(context,
					getText(R.string.progress_dialog_loading_text),dialogListener);
			};
		});	

	}	
	
	/**
	 * Handle the result obtained from the network.
	 * 
	 * @param netres
	 *            - Network response
	 * @returns - Void
	 * */
	public void netResultReceived(NetworkResponse netres)  
	{
		// Checks run in this order: a bitmap means the artist image, and a null body means an add
		// or delete favorite reply. A non-empty list is routed by artistServerCall. Anything else,
		// including a successful but empty list, goes to the error branch. Any exception, such as
		// a body that is not an ArrayList, finishes the activity.
		errorCode = netres.errorCode;
		try {
			// check for the response type
			if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.bitmap!= null) 
			{
				
				final Bitmap imageBitmap = netres.bitmap;
				// take bitmap when the response contains an bitmap.
				Runnable updater = new Runnable() {
					public void run() {
						artistImage.setImageBitmap(imageBitmap);
					}
				};
				// Posted through handler so the view changes on the main thread.
				handler.post(updater);

			}// check if the response is empty
			else if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && (ArrayList<NapTrack>) netres.response== null) 
			{			

				if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) 
				{
					if (AppVariables.artistServerCall == AppConstants.addFavoriteArtist) 
					{
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						isFavorite = true;
						setFavoriteIconState(true);
						Log.d("", "----addFavoriteArtist----success: ");
					}
					else if (AppVariables.artistServerCall == AppConstants.deleteFavoriteArtist) 
					{
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						isFavorite = false;
						setFavoriteIconState(false);
						Log.d("", "----deleteFavoriteArtist----success: ");
					}
					
				}
				
			}
			// the response contains NapTrack data
			else if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && ((ArrayList<NapTrack>) netres.response) .size()> 0) 
			{
				// Accepts one list reply per request. The flag is cleared here, so a second reply
				// is ignored until the next request sets it again.
				if(isInConnectingState){
					isInConnectingState = false;
					
					if (AppVariables.artistServerCall == AppConstants.topTracksByArtist 
							|| AppVariables.artistServerCall == AppConstants.automixByArtist) 
					{
						// The index is set to the old queue length before appending, so it points
						// at the first new track. With 5 queued and 10 returned it becomes 5, and
						// shuffleQueue gets 5 through 14.
						MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
						MusicPlayerService.addTracksIntoQueue((ArrayList<NapTrack>) netres.response);
						saveQueueIntoDb();
						for(int i=MusicPlayerService.currentSongIndex;i<MusicPlayerService.playerQueue.size();i++){
							MusicPlayerService.shuffleQueue.add(i);
						}
						// With no player service, an alert is shown and playback is skipped,
						// though the new tracks stay queued and saved.
						if (acService == null) {
							Log.d(getClass().getName(),"=============acService null");

							this.runOnUiThread(new Runnable() {

								public void run() {
									errorDialog = NapUtils
											.showAlertDialogWithButton(
													context,
													(String) "Unable to play at this moment. Try again",
													(String) "OK",
													dialogListener);
								};
							});		
							
							return;
						}
						// The dialog goes up first, and preparePlayback runs 100 ms later on
						// mHandler to start the track at currentSongIndex.
						showDialogBox();
						mHandler.postDelayed(preparePlayback, 100);
					}
					else if (AppVariables.artistServerCall == AppConstants.tracksByArtist) 
					{
						Log.d("","----artistServerCall----naptrack size: "+ ((ArrayList<NapTrack>) netres.response).size());
						// SongViewActivity reads the list and type from AppVariables, so both are
						// set before startActivity. CLEAR_TOP removes any screens above an
						// existing SongViewActivity in the task.
						AppVariables.songView_list = (ArrayList<NapTrack>) netres.response;
						AppVariables.songViewType = AppConstants.type_artist;
						Intent artistDetailActivity = new Intent();
						artistDetailActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						artistDetailActivity.setClass(context,SongViewActivity.class);
						startActivity(artistDetailActivity);
					}
					else if (AppVariables.artistServerCall == AppConstants.albumsByArtist) 
					{
						Log.d("","----albumsByArtist----naptrack size: "+ ((ArrayList<NapTrack>) netres.response).size());
						// Same hand-off as songs, through albumView_list and albumViewType.
						AppVariables.albumView_list = (ArrayList<NapTrack>) netres.response;
						AppVariables.albumViewType = AppConstants.type_artist;
						Intent artistDetailActivity = new Intent();
						artistDetailActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						artistDetailActivity.setClass(context,AlbumViewActivity.class);
						startActivity(artistDetailActivity);
					}
					else if(AppVariables.artistServerCall == AppConstants.getFavoriteArtists)
					{
						Log.d("","----get my favorite artists list----naptrack size: "+ ((ArrayList<NapTrack>) netres.response).size());
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Matches ids ignoring case; the first hit marks the artist as a favorite
						// and stops. No match leaves isFavorite unchanged.
						for(int i = 0;i < ((ArrayList<NapTrack>) netres.response).size();i++){
							if(((ArrayList<NapTrack>)netres.response).get(i).artistId.equalsIgnoreCase(AppVariables.artistNapTrack.artistId)){
								isFavorite = true;
								setFavoriteIconState(true);
								break;
							}
						}
					}
				}
			}
			// Error response: dismiss the progress dialog and report the error.
			else 
			{
				try {
					// Any exception from dismissing is dropped so the error below is still
					// reported.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {

				}
				// A 401 UNAUTHORIZED name goes to sessionError, and any other name becomes the
				// alert text. A null name shows nothing beyond closing the dialog.
				if(netres.errorCodeName != null){
				if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())){
					sessionError();
				}else
				{
					final String errorMessage = netres.errorCodeName;
					this.runOnUiThread(new Runnable() {

						public void run() {
							errorDialog = NapUtils
									.showAlertDialogWithButton(
											context,
											(String) errorMessage,
											getText(R.string.ok_button_text),
											dialogListener);
						};
					});		
					}
				}				
			}
		} 
		catch (Exception e) 
		{
			// Any exception during routing closes the screen instead of leaving it half updated.
			finish();
		}
	}
	/**
	 * Runs through handler so network callbacks can call it. The parameter shadows the field, so
	 * only the argument decides the icon. Selected uses fav_icon_selected in both focus states,
	 * and unselected uses the over or off icon depending on focus. Background and text color are
	 * left to setImageFocusChanged.
	 */
	private void setFavoriteIconState(final boolean isFavorite) {
		Runnable updater = new Runnable() {
			public void run() {
				if(isFavorite){
					if(((Button) findViewById(R.id.napList_image_artist_view_List_button3)).hasFocus() == true)
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fav_icon_selected, 0, 0, 0);
					else
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fav_icon_selected, 0, 0, 0);
				}else{
					if(((Button) findViewById(R.id.napList_image_artist_view_List_button3)).hasFocus() == true)
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fav_icon_unselected_over, 0, 0, 0);
					else
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fav_icon_unselected_off, 0, 0, 0);
				}
			}
		};
		handler.post(updater);		
	}	

	
	/** On click on dialogbox OK button.
	 * 
	 * @param dialog
	 *            - dialog box
	 * @param which
	 *            - Identifier passed to the listener
	 * @returns - void
	 * */		
	@Override 
	public void onClick(DialogInterface dialog, int which){
		// Copies this screen's errorDialog into the superclass field before delegating, so the
		// base handler acts on the alert shown here.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}	
	/**
	 * onKeyDown also calls this with the favorite button, so these id checks are the one place
	 * where button actions are chosen.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.napList_image_artist_view_List_button1) {
			topSongsPlayClicked();
			Log.d("","play clicked");
		}else if(v.getId() == R.id.napList_image_artist_view_List_button2){
			automixClicked();
			Log.d("","automix clicked");
		}else if(v.getId() == R.id.napList_image_artist_view_List_button3){
			favoriteClicked();
			Log.d("","favorite clicked");
		}
	} 
	 /**
	  * A focused button uses btn_top_over, dark text 0xFF3F403E and the over icon; an unfocused
	  * one uses btn_top_off, white text and the off icon. For the favorite button the icon also
	  * depends on isFavorite, so a favorite shows the selected icon in either state.
	  */
	 private void setImageFocusChanged(int id, boolean hasFocus){
		 if (id == R.id.napList_image_artist_view_List_button1) {
				if (hasFocus == true) {
					((Button) findViewById(R.id.napList_image_artist_view_List_button1)).setBackgroundResource(R.drawable.btn_top_over);
					((Button) findViewById(R.id.napList_image_artist_view_List_button1)).setTextColor(0xFF3F403E);
					((Button) findViewById(R.id.napList_image_artist_view_List_button1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_over, 0, 0, 0);
				} else {
					((Button) findViewById(R.id.napList_image_artist_view_List_button1)).setTextColor(0xFFFFFFFF);
					((Button) findViewById(R.id.napList_image_artist_view_List_button1)).setBackgroundResource(R.drawable.btn_top_off);
					((Button) findViewById(R.id.napList_image_artist_view_List_button1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_off, 0, 0, 0);
				}
			} else if (id == R.id.napList_image_artist_view_List_button2) {;
				if (hasFocus == true) {
					((Button) findViewById(R.id.napList_image_artist_view_List_button2)).setBackgroundResource(R.drawable.btn_top_over);
					((Button) findViewById(R.id.napList_image_artist_view_List_button2)).setTextColor(0xFF3F403E);
					((Button) findViewById(R.id.napList_image_artist_view_List_button2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.automix_btn_icon_over, 0, 0, 0);
				} else {
					((Button) findViewById(R.id.napList_image_artist_view_List_button2)).setTextColor(0xFFFFFFFF);
					((Button) findViewById(R.id.napList_image_artist_view_List_button2)).setBackgroundResource(R.drawable.btn_top_off);
					((Button) findViewById(R.id.napList_image_artist_view_List_button2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.automix_btn_icon_off, 0, 0, 0);
				}
			}else if (id == R.id.napList_image_artist_view_List_button3) {
				if(isFavorite == true){
					if (hasFocus == true) {
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setBackgroundResource(R.drawable.btn_top_over);
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setTextColor(0xFF3F403E);
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fav_icon_selected, 0, 0, 0);
					} else {
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setTextColor(0xFFFFFFFF);
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setBackgroundResource(R.drawable.btn_top_off);
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fav_icon_selected, 0, 0, 0);
					}
				}else{
					if (hasFocus == true) {
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setBackgroundResource(R.drawable.btn_top_over);
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setTextColor(0xFF3F403E);
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fav_icon_unselected_over, 0, 0, 0);
					} else {
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setTextColor(0xFFFFFFFF);
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setBackgroundResource(R.drawable.btn_top_off);
						((Button) findViewById(R.id.napList_image_artist_view_List_button3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fav_icon_unselected_off, 0, 0, 0);
					}
				}
			}				
	}
	public void onFocusChange(View v, boolean hasFocus) {
		  setImageFocusChanged(v.getId(), hasFocus);		
	}	
			
	/**
	 * On press, moves focus to the touched button so focus styling follows touch. Returning false
	 * lets the click still fire.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			if (v.hasFocus() == false) {
				v.requestFocus();
			}

		return false;
	}	
	 /**
	  * Acts only on a repeat count of 0, so holding the key sends one request. It goes through
	  * onClick and therefore through the same sign-in check. Other keys go to the superclass.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		    boolean rc = false;

		    // Key code 129 toggles the favorite state of the artist.
		    if (keyCode == 129 && event.getRepeatCount() == 0) {
		    	this.onClick(findViewById(R.id.napList_image_artist_view_List_button3));
		        rc = true;
		    } else {
		        rc = super.onKeyDown(keyCode, event);
		    }
		    return rc;		    
	 }		 

	/**
	 * Posted by netResultReceived after the queue grows. For signed-in users it sets the track at
	 * currentSongIndex as the service's source with a true flag, then opens MusicPlayerActivity.
	 * Anonymous users go to loginRequired. A RemoteException from the service is only logged, and
	 * no screen opens.
	 */
	private Runnable preparePlayback = new Runnable() 
	{	
		public void run() 
		{
			try
			{// the user is logged in when authId is not anonymous_user.
				if(!AppVariables.user.authId.equalsIgnoreCase("anonymous_user")){
					acService.setTrackSourceWithId(
							MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
					Intent musicPlayerAct = new Intent();
					musicPlayerAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					musicPlayerAct.setClass(context,MusicPlayerActivity.class);
					startActivity(musicPlayerAct);
				}else{
					loginRequired();
				}
			}
			catch (RemoteException ex) {
				Log.e(getClass().getName(), ex.toString());
			}	
		}
	};	
}
