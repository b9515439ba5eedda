/*
 * Shows the detail page for the artist stored in AppVariables.artistNapTrack. It loads the artist
 * image, the artist's latest album cover and whether the artist is a favorite, and lets the user
 * play or queue the artist's top songs or automix, save them to a playlist, or open song, album
 * and bio screens. Each data request sets AppVariables.artistServerCall first and passes this
 * activity as the handler, because netResultReceived picks its branch from that value. On
 * start-up, a signed-in user's favorites check runs first and chains to the latest-album lookup.
 * That lookup falls back to a short track lookup to find the artist name. Queued tracks go into
 * the static queues of MusicPlayerService.
 */
package com.torraria.bishop.activities;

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
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class is used for displaying artist detail
 * This is the activity script file for artist_detail_screen.xml
 *
 */
public class ArtistDetailActivity extends BishopActivity implements NetResultHandler, DialogInterface.OnClickListener  {

	/**
	 * Copied from each response that gets past checkNetworkError; nothing in this class reads it
	 * back.
	 */
	private int errorCode;
	/**
	 * Holds the alert shown for a failed response or when playback cannot start. onClick copies it
	 * into the parent's field of the same name, which this private field hides.
	 */
	private AlertDialog errorDialog;
	//Activity context
	final Context context = this;
	
	/**
	 * This activity as a dialog listener, kept in a field so anonymous Runnables can pass it,
	 * since inside them this refers to the Runnable.
	 */
	final DialogInterface.OnClickListener dListener = this;
	/**
	 * handler instance
	 */
	private final Handler handler = new Handler();
	//variables for album, artist data storing values

	private String albumId = "";
	/**
	 * The latest album's details come from the getLatestAlbumByArtist response. They are passed to
	 * AlbumDetailActivity when the album image is tapped, and they survive recreation through the
	 * saved state.
	 */
	private String albumDetailUrl = "";
	private String artist_name = "";
	private String genre = "";
	private String released = "";
	/**
	 * is Favorite
	 */
	private boolean isFavorite = false;
	
	/**
	 * The artistImage and albumImage fields are bound in onCreate. onStop clears their bitmaps,
	 * and onStart fills them again.
	 */
	private ImageView artistImage;
	private ImageView albumImage;

	ImageButton playButton;
	
	/**
	 * Becomes true once the favorites lookup has finished or failed. After recreation, onCreate
	 * then restores the icon from isFavorite instead of sending the favorites request again.
	 */
	private boolean isFavoriteCheckDone;
	//saving instance variables for orientation change
	
	/** Called when saving state into orientation change.
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the album details and both favorite flags, so that a recreated activity can skip
		// the favorites and latest-album requests it has already made.
		outState.putString("artist_name", artist_name);
		outState.putString("albumId", albumId);
		outState.putString("albumDetailUrl", albumDetailUrl); 
		outState.putString("genre", genre);
		outState.putString("released", released);
		outState.putBoolean("isFavorite", isFavorite);
		outState.putBoolean("isFavoriteCheckDone", isFavoriteCheckDone);
		super.onSaveInstanceState(outState);
	}

	/** Called when restore state from orientation change.
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads the same keys that onCreate already reads from its bundle; both copies end up
		// holding the same values.
		albumId = savedInstanceState.getString("albumId");
		albumDetailUrl = savedInstanceState.getString("albumDetailUrl");
		artist_name = savedInstanceState.getString("artist_name");
		genre = savedInstanceState.getString("genre");
		released = savedInstanceState.getString("released");
		isFavorite = savedInstanceState.getBoolean("isFavorite");
		isFavoriteCheckDone = savedInstanceState.getBoolean("isFavoriteCheckDone");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	/**
	 * Artist image busy spinner close timer
	 */
	private Runnable spinnerCloseTimer = new Runnable()
	{		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			// Runs 30 seconds after an artist image or favorites request unless it is rescheduled.
			// It hides the spinner and dismisses the progress dialog if no result came back, and
			// it swallows any exception so that a late run cannot crash the app.
			try
			{
				findViewById(R.id.artist_detail_loading_spinner).setVisibility(View.GONE);
				if(progressDialog!=null){progressDialog.dismiss();}
			}catch (Exception e) {
				
			}
		}
	};
	
	/**
	 * Album image busy spinner close timer
	 */
	private Runnable albumSpinnerCloseTimer = new Runnable()
	{		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			// The album cover's counterpart of spinnerCloseTimer. It is posted by getLatestAlbum
			// and by requestAlbumImage.
			try
			{
				findViewById(R.id.artist_album_detail_loading_spinner).setVisibility(View.GONE);
				if(progressDialog!=null){progressDialog.dismiss();}
			}catch (Exception e) {
			}
		}
	};

	/**
	 * Used only for delayed work (the spinner timers and preparePlayback). The handler field is
	 * used for immediate view updates. Both belong to the thread that constructs the activity.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Sets the queued track to the player service
	 */
	private Runnable preparePlayback = new Runnable()
	{
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			try 
			{
				// Anonymous users get the login prompt instead. Otherwise the service is pointed
				// at the queue entry at currentSongIndex, which netResultReceived has set to the
				// first newly added track, and then the player screen opens.
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user"))
				{
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);
					Intent intent = new Intent();   
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(context, MusicPlayerActivity.class);
					startActivity(intent);
				}else
				{
					loginRequired();
				}
			} catch (RemoteException ex) 
			{
				Log.e(getClass().getName(),ex.toString());
			}
		}
	};
	
	/**
	 * Receives the tracks of a top-songs or automix response when the user picked "save to
	 * playlist"; goToSaveToPlaylist copies it.
	 */
	private ArrayList<NapTrack> napList = new ArrayList<NapTrack>();
	/**
	 * These flags steer the play and automix requests. willPlay false means only add to the queue.
	 * willSaveToPlaylist sends the response to the save screen. didAutomixClick tells the context
	 * menu and its handler whether automix or top songs was pressed.
	 */
	private boolean isPlayAutomix = true;
	private boolean willPlay = true;
	private boolean willSaveToPlaylist = false;
	private boolean didAutomixClick = false;

	
	/**
	 * Default Constructor
	 */
	public ArtistDetailActivity()
	{
	}

	/**
	 * Constructor with Nap Track
	 * @param naptrack
	 */
	public ArtistDetailActivity(NapTrack naptrack)
	{
		// Stores the track in a static field, because the activity instance the system creates
		// from an intent is a different object. onCreate reads the static field and finishes if it
		// is null.
		AppVariables.artistNapTrack = naptrack;
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		// Restores the saved album details and favorite flags before anything reads them.
		super.onCreate(icicle);
		if(icicle != null){
			albumId = icicle.getString("albumId");
			albumDetailUrl = icicle.getString("albumDetailUrl");
			artist_name = icicle.getString("artist_name");
			genre = icicle.getString("genre");
			released = icicle.getString("released");
			isFavorite = icicle.getBoolean("isFavorite");
			isFavoriteCheckDone = icicle.getBoolean("isFavoriteCheckDone");
		}
		setContentView(R.layout.artist_detail_screen);
		// Without an artist track there is nothing to show, so the activity closes before any view
		// is wired.
		if(AppVariables.artistNapTrack==null)
		{
			finish();
			return;
		}
		((TextView)findViewById(R.id.title_bar_title)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title_bar_title_with_bio)).setVisibility(View.VISIBLE);
		
		try {
			if (AppVariables.artistNapTrack.artistName != null) {
				((TextView)findViewById(R.id.title_bar_title_with_bio)).setText(AppVariables.artistNapTrack.artistName);
			}
		} catch (Exception e) {
			
		}
		
		// When the track has no artist name, the title falls back to the name from the saved
		// state, if there is one.
		if ((AppVariables.artistNapTrack.artistName == null || AppVariables.artistNapTrack.artistName.equalsIgnoreCase("")) && artist_name != null) {
			((TextView)findViewById(R.id.title_bar_title_with_bio)).setText(artist_name);			
		}
		
		// The track's name then replaces artist_name, so artist_name follows the current track
		// rather than the restored value.
		artist_name = AppVariables.artistNapTrack.artistName;
		
		artistImage = (ImageView)findViewById(R.id.image_artist_image_detail);
		albumImage = (ImageView)findViewById(R.id.image_artist_album_image_detail);
		
		// A tap does nothing until the latest-album lookup has filled albumId. The
		// AlbumDetailActivity object supplies only the class for the intent; its constructor
		// receives the album details, and the intent itself carries no extras.
		albumImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				try {
					if ((albumId != null) && (!albumId.equalsIgnoreCase(""))) {
						Intent intent = new Intent(); 
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						AlbumDetailActivity ada = new AlbumDetailActivity(albumId, albumDetailUrl, artist_name, genre, released);
						intent.setClass(ArtistDetailActivity.this.context, ada.getClass());
						startActivity(intent);	
					}
				} catch (Exception e) {
				}			
				
			}
		});

		
		((Button)findViewById(R.id.artist_detail_bio_btn)).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.artist_detail_bio_btn)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				// Opens the bio screen with no extras, so that screen must find the artist by
				// other means than this intent.
				Intent intent = new Intent(); 
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(ArtistDetailActivity.this.context, BioViewActivity.class);
				startActivity(intent);				
			}
		});
		
		// Registers this activity with the nav bar and passes -1 as the icon id. onResume repeats
		// both calls so the nav bar points back here when the activity returns.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		super.redirectActivity(this);
		
		((Button)findViewById(R.id.image_play_artist_detail)).setOnClickListener(new View.OnClickListener()
		{

			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			public void onClick(View v) 
			{
				try
				{
					// Marks the action as top songs. When something is already playing, the
					// context menu offers play now, add to queue or save; otherwise the top songs
					// are requested and played at once.
					isPlayAutomix = false;
					didAutomixClick = false;
					if (acService.isPlaying()) {
						v.showContextMenu();
					} else {
						willPlay = true;
						topSongsPlayClicked();
					}
				} catch (Exception e){
				
				}
			}

		});
		((Button)findViewById(R.id.image_play_artist_detail)).setOnLongClickListener(new View.OnLongClickListener() {
			
			// Records which button opened the menu and returns false, so the long press still
			// opens the registered context menu.
			public boolean onLongClick(View arg0) {
				didAutomixClick = false;
				return false;
			}

		});

		((Button)findViewById(R.id.image_play_artist_detail)).setOnCreateContextMenuListener(this);
		
		((Button)findViewById(R.id.image_automix_artist_detail)).setOnClickListener(new View.OnClickListener()
		{
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			public void onClick(View v) 
			{
				try {
					// Like the play button, but with didAutomixClick set so that the menu header
					// and menu actions request automix.
					didAutomixClick = true;
					isPlayAutomix = true;
					if (acService.isPlaying()) {
						v.showContextMenu();
					} else {
						willPlay = true;
						automixClicked();
					}
				} catch (Exception e){
				
				}
			}

		});

		((Button)findViewById(R.id.image_automix_artist_detail)).setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View arg0) {
				didAutomixClick = true;
				return false;
			}

		});
		
		((Button)findViewById(R.id.image_automix_artist_detail)).setOnCreateContextMenuListener(this);
		
		((Button)findViewById(R.id.image_favorite_artist_detail)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				favoriteClicked();
			}
		});
		
		((Button)findViewById(R.id.image_songs_artist_detail)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				songsClicked();
			}
		});
		
		((Button)findViewById(R.id.image_alubms_artist_detail)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				albumsClicked();
			}
		});
		
		((Button)findViewById(R.id.image_alubms_empty1_detail)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				// Opens ArtistsViewActivity only when an artistId is known. The artist name is
				// added as an extra only when it is non-empty.
				Intent intent = new Intent(); 
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if ((AppVariables.artistNapTrack.artistName != null) && (!AppVariables.artistNapTrack.artistName.equalsIgnoreCase(""))) {
					intent.putExtra("artistName", AppVariables.artistNapTrack.artistName);						
				}
				if ((AppVariables.artistNapTrack.artistId != null) && (!AppVariables.artistNapTrack.artistId.equalsIgnoreCase(""))) {
					intent.putExtra("artistId", AppVariables.artistNapTrack.artistId);
					
					intent.setClass(ArtistDetailActivity.this.context, ArtistsViewActivity.class);
					startActivity(intent);
				}
				
			}
		});
		
		// The spinner starts hidden. Either the favorites request starts the lookup chain, or,
		// after recreation, the saved favorite state is simply redrawn.
		findViewById(R.id.artist_detail_loading_spinner).setVisibility(View.GONE);
		//Calling for Favorites check
		if(!isFavoriteCheckDone)
			getMyFavoriteArtists();
		else
			setFavoriteIconState(isFavorite);
		
	}
	

	@Override
	public void onPause()
	{
		// Hides both spinners in case a request is still pending, and drops the static bitmap
		// reference.
		super.onPause();
		findViewById(R.id.artist_detail_loading_spinner).setVisibility(View.GONE);
		findViewById(R.id.artist_album_detail_loading_spinner).setVisibility(View.GONE);
		albumImageBitmap = null;
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the network request if one is still in flight, and dismisses both this activity's
		// dialog and the player service's dialog.
		if(isInConnectingState){networkController.closeNetwork();}
		isInConnectingState = false;
		
		if(progressDialog!=null){progressDialog.dismiss();}
		if(MusicPlayerService.progressDialog!=null){MusicPlayerService.progressDialog.dismiss();}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		// Removes the bitmaps from both image views and from the static field before asking for a
		// collection; onStart loads the images again.
		if(progressDialog!=null){progressDialog.dismiss();}
		super.onStop();
			
		if (albumImage != null) {
			albumImage.setImageBitmap(null);			
		}
		if (artistImage != null) {
			artistImage.setImageBitmap(null);			
		}
		albumImageBitmap = null;
		System.gc();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		// Reclaims the nav bar on return. Another activity may have registered itself as its
		// handler in the meantime.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		super.onResume();
	}
	

	/**
	 * Shared by all instances. It holds the last cached bitmap that was loaded, which is either
	 * the artist image or an album cover.
	 */
	private static Bitmap albumImageBitmap = null;
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		// Reloads the artist image on every start, because onStop clears it. The album cover is
		// taken from the cache only when albumId is already known, for example after recreation.
		// Otherwise the cover arrives through the favorites and latest-album chain.
		super.onStart();	
		
		loadArtistImage();

		if (!albumId.equalsIgnoreCase("")) {
			albumImageBitmap = NapFileUtils.cachedImageForId(albumId, false);
			if (albumImageBitmap != null) {
				
			    // Need to get a new Runnable, created 
			    // to call our specific method
			    Runnable updater = new Runnable() {
			        public void run() {
			        	findViewById(R.id.artist_album_detail_loading_spinner).setVisibility(View.GONE);
			            albumImage.setImageBitmap(albumImageBitmap);
						albumImage.setBackgroundResource(R.drawable.transparent);
			        }
			    };
				
			    handler.post(updater);
			}
		}
	}

	/**
	 * For a user who passes the sign-in checks, this starts the 30-second timer, shows a
	 * cancelable progress dialog and requests the favorite artists; the response marks the
	 * favorite and then moves on to the album. Anyone else goes straight to the latest-album
	 * lookup.
	 */
	private void getMyFavoriteArtists(){
		if (AppVariables.user.authId != "anonymous_user" 
				&& AppVariables.user.authId.length()!=0 && AppVariables.user.sessionKey != "")
		{
			mHandler.removeCallbacks(spinnerCloseTimer);
			mHandler.postDelayed(spinnerCloseTimer, 30000);
			AppVariables.artistServerCall = AppConstants.getFavoriteArtists;
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
			
			networkController = NetworkController.getInstance();
			networkController.getFavoriteArtistTransaction_(AppVariables.user.authId, this);
			isInConnectingState = true;
			
		} else {
			getLatestAlbum();
		}
	}
	
	/**
	 * Shows no progress dialog, only the album spinner timer. A non-empty result fills the album
	 * fields. A failed or empty result triggers a track lookup limited to "2" so that the artist
	 * name can still be found.
	 */
	private void getLatestAlbum(){
		mHandler.removeCallbacks(albumSpinnerCloseTimer);
		mHandler.postDelayed(albumSpinnerCloseTimer, 30000);
		AppVariables.artistServerCall = AppConstants.getLatestAlbumByArtist;
		networkController = NetworkController.getInstance();
		networkController.albumLatestByArtistTransaction_(AppVariables.artistNapTrack.artistId, this);						
	}
	
	/**
	 * Chooses add or delete from the current isFavorite. The reply arrives as a successful
	 * response with a null list, and only then are isFavorite and the icon flipped. Users who fail
	 * the sign-in checks see the sign-up prompt instead.
	 */
	private void favoriteClicked() {
		if (AppVariables.user.authId != "anonymous_user" 
				&& AppVariables.user.authId.length()!=0 && AppVariables.user.sessionKey != "")
		{
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
			networkController = NetworkController.getInstance();
			if (!isFavorite) {
				AppVariables.artistServerCall = AppConstants.addFavoriteArtist;
				networkController.addFavoriteArtistTransaction_(AppVariables.user.authId, AppVariables.artistNapTrack.artistId, this);	
			}else {
				AppVariables.artistServerCall = AppConstants.deleteFavoriteArtist;
				networkController.deleteFavoriteArtistTransaction_(AppVariables.user.authId, AppVariables.artistNapTrack.artistId, this);	
			}
			isInConnectingState = true;
		}else {
			confirmSignupTorraria("" + getText(R.string.anonymous_user_favoriting_artist_msg));
		}
	}
	
	
	/**
	 * Looks in the cache by artistId. Running out of memory is treated as a cache miss. On a miss
	 * the placeholder image is shown and the image is fetched; the response is routed to
	 * artistImage when its indexInCell is 0.
	 */
	private void loadArtistImage() {
		try {
			albumImageBitmap = NapFileUtils.cachedImageForId(AppVariables.artistNapTrack.artistId, false);
		} catch (OutOfMemoryError Ex) { 
			albumImageBitmap = null;
		} catch (Exception ex) {
			albumImageBitmap = null;
			ex.printStackTrace();
		}
		
		if (albumImageBitmap == null) {
			artistImage.setImageResource(R.drawable.no_artist);
			artistImage.setBackgroundResource(R.drawable.transparent);
			requestArtistImage();	
		}else {
			artistImage.setImageBitmap(albumImageBitmap);
			artistImage.setBackgroundResource(R.drawable.transparent);
		}
		
	}
	
	/**
	 * Requests up to kTopArtistTrackResults tracks. netResultReceived queues them and plays them,
	 * or saves them to a playlist.
	 */
	private void topSongsPlayClicked() {
		AppVariables.artistServerCall = AppConstants.topTracksByArtist;
		requestTopArtistTracks(AppConstants.kTopArtistTrackResults);
	}
	
	
	/**
	 * Requests up to kMaxArtistTrackResults tracks. With this server-call value the response opens
	 * the song list instead of being queued.
	 */
	private void songsClicked() {
		AppVariables.artistServerCall = AppConstants.tracksByArtist;
		requestTopArtistTracks(AppConstants.kMaxArtistTrackResults);
	}
	
	private void albumsClicked() {
		AppVariables.artistServerCall = AppConstants.albumsByArtist;
		requestAlbumTracks();
	}
	
	/**
	 * Requests the artist's tracks, up to trackLimit
	 */
	private void requestTopArtistTracks(String trackLimit)
	{
		ArrayList<NapTrack> automixNapTrack = new ArrayList<NapTrack>();
		automixNapTrack.add(AppVariables.artistNapTrack);
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
		networkController = NetworkController.getInstance();
		networkController.trackByArtistTransaction_(AppVariables.artistNapTrack.artistId, trackLimit, this);
		isInConnectingState = true;
	}
	
	/**
	 * Does not set artistServerCall itself. albumsClicked sets it to albumsByArtist, so the
	 * response opens the album list.
	 */
	private void requestAlbumTracks(){
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
		networkController = NetworkController.getInstance();
		networkController.albumByArtistTransaction_(AppVariables.artistNapTrack.artistId, this);
		isInConnectingState = true;
	}
	
	/**
	 * Uses the same queue, play and save handling as top songs in netResultReceived, selected by
	 * automixByArtist.
	 */
	private void automixClicked() {
		AppVariables.artistServerCall = AppConstants.automixByArtist;
		ArrayList<NapTrack> automixNapTrack = new ArrayList<NapTrack>();
		automixNapTrack.add(AppVariables.artistNapTrack);
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text),this);
		networkController = NetworkController.getInstance();
		networkController.autoMixByArtistTransaction_(AppVariables.artistNapTrack.artistId, this);
		isInConnectingState = true;
	}

	/**
	 * Shows the artist spinner and restarts its 30-second timer only after the request call
	 * returns. If the call throws, the spinner is hidden instead.
	 */
	private void requestArtistImage(){
		networkController = NetworkController.getInstance();
		try
		{
			networkController.artistImageTransaction_(AppVariables.artistNapTrack.artistId ,this);
			findViewById(R.id.artist_detail_loading_spinner).setVisibility(View.VISIBLE);
			mHandler.removeCallbacks(spinnerCloseTimer);
			mHandler.postDelayed(spinnerCloseTimer, 30000);
		} catch (Exception e)
		{
			findViewById(R.id.artist_detail_loading_spinner).setVisibility(View.GONE);
		}
		isInConnectingState = true;	
	}
	
	/**
	 * Dismisses both progress dialogs, then shows a dialog without a cancel button on the UI
	 * thread. The dialog is stored on MusicPlayerService, so it is still reachable after the
	 * player screen starts; onDestroy here also dismisses it.
	 */
	private void showDialogBox()	{
		try
		{
			if(progressDialog!=null){progressDialog.dismiss();}
			if(MusicPlayerService.progressDialog!=null){MusicPlayerService.progressDialog.dismiss();}
			
			runOnUiThread(new Runnable() {
				public void run() {
					MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(context, getText(R.string.progress_dialog_loading_text),dListener);
				}
			});
		}catch (Exception e) {
		}
	}
	
	/**
	 * A cache hit posts the cover to the view. A miss fetches it from the network with the album
	 * spinner and timer running, and the network is closed if the request throws. After an error,
	 * any bitmap already loaded is shown directly.
	 */
	private void requestAlbumImage(String albumId){
		if (albumId != null) {
			try {
				albumImageBitmap = NapFileUtils.cachedImageForId(albumId, false);
				if (albumImageBitmap != null) {
					
				    // Need to get a new Runnable, created 
				    // to call our specific method
				    Runnable updater = new Runnable() {
				        public void run() {
				        	findViewById(R.id.artist_album_detail_loading_spinner).setVisibility(View.GONE);
				            albumImage.setImageBitmap(albumImageBitmap);
							albumImage.setBackgroundResource(R.drawable.transparent);
				        }
				    };
					
				    handler.post(updater);
				} else {
					//network call for image 
					networkController = NetworkController.getInstance();
					try
					{
						networkController.albumImageTransaction_(albumId ,1001, this);
						findViewById(R.id.artist_album_detail_loading_spinner).setVisibility(View.VISIBLE);
						mHandler.removeCallbacks(albumSpinnerCloseTimer);
						mHandler.postDelayed(albumSpinnerCloseTimer, 30000);
					} catch (Exception e)
					{
						networkController.closeNetwork();
						findViewById(R.id.artist_album_detail_loading_spinner).setVisibility(View.GONE);
					}
				}
			} catch (OutOfMemoryError Ex) {
				if (albumImageBitmap != null) {
					albumImage.setImageBitmap(albumImageBitmap);
					albumImage.setBackgroundResource(R.drawable.transparent);		
				} 
			} catch (Exception ex) {
				if (albumImageBitmap != null) {
					albumImage.setImageBitmap(albumImageBitmap);
					albumImage.setBackgroundResource(R.drawable.transparent);							
				}
				ex.printStackTrace();
			}
		}
		
	}

	
	/* (non-Javadoc)
	 * @see com.torraria.bishop.controllers.NetResultHandler#netResultReceived(com.torraria.bishop.model.NetworkResponse)
	 */
	public void netResultReceived(final NetworkResponse netres)
	{	   
		// A response flagged by checkNetworkError is not processed further; a response that
		// requires a fresh login reloads the page. Otherwise the branches are tried in order: a
		// bitmap, a null list (reply to a favorite change), a non-empty list dispatched on
		// artistServerCall, and finally a failure or empty list.
		if(!checkNetworkError(netres)){
			errorCode = netres.errorCode;
			
			if (reloadAfterLogin(netres)) {
				reload();
			}else{
				try
				{
					if ((netres.responseStatus == NetworkController.NET_RES_SUCCESS) && (netres.bitmap != null)) {
						
						// Bitmaps are checked first, whatever artistServerCall says, because the
						// image requests do not set it. indexInCell 0 goes to the artist image and
						// any other value to the album cover.
						final Bitmap imageBitmap = netres.bitmap; 
		    			
					    // Need to get a new Runnable, created 
					    // to call our specific method
					    Runnable updater = new Runnable() {
					        public void run() {
								if (netres.indexInCell == 0) {
									findViewById(R.id.artist_detail_loading_spinner).setVisibility(View.GONE);
									artistImage.setImageBitmap(imageBitmap);
									artistImage.setBackgroundResource(R.drawable.transparent);						
								} else {
									findViewById(R.id.artist_album_detail_loading_spinner).setVisibility(View.GONE);
									albumImage.setImageBitmap(imageBitmap);
									albumImage.setBackgroundResource(R.drawable.transparent);		
								}
					        }
					    };
						
					    handler.post(updater);
					} else if ((netres.responseStatus == NetworkController.NET_RES_SUCCESS) && ((ArrayList<?>)netres.response == null)) {
						if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
							if (AppVariables.artistServerCall == AppConstants.addFavoriteArtist) {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								isFavorite = true;
								setFavoriteIconState(true);
							} else if (AppVariables.artistServerCall == AppConstants.deleteFavoriteArtist) {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								isFavorite = false;
								setFavoriteIconState(false);
							}
						} 
						
					} else if ((netres.responseStatus == NetworkController.NET_RES_SUCCESS) && (((ArrayList<?>)netres.response).size() > 0))
					{
						isInConnectingState = false;
						if ((AppVariables.artistServerCall == AppConstants.topTracksByArtist)
								|| (AppVariables.artistServerCall == AppConstants.automixByArtist)){
							
							// Worked example: the queue holds 5 tracks and holds 15 after the add.
							// Then firstNewIndex is 5, currentSongIndex becomes 5 for play now,
							// and indexes 5 through 14 are appended to shuffleQueue.
							int firstNewIndex = MusicPlayerService.playerQueue.size();
							if (willPlay && !willSaveToPlaylist) {
								MusicPlayerService.currentSongIndex = firstNewIndex;
							}
							MusicPlayerService.addTracksIntoQueue((Collection<NapTrack>)netres.response);
							saveQueueIntoDb();

							//Update the shuffle queue
							for(int i = firstNewIndex; i < MusicPlayerService.playerQueue.size(); i++)
							{
								MusicPlayerService.shuffleQueue.add(Integer.valueOf(i));
							}
							
							// The tracks stay queued, but instead of playing they are copied to
							// napList for the save screen. The flag is reset so that the next
							// action plays normally.
							if (willSaveToPlaylist) {
								
								if (napList != null) {
									napList.clear();
								}
								napList.addAll((Collection<NapTrack>)netres.response);
								goToSaveToPlaylist();
								willSaveToPlaylist = false;
							} else {

								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								// This is the add-to-queue path: the tracks are already queued, so
								// willPlay is restored and nothing is played.
								if (!willPlay) {
									willPlay = true;
									return;
								}
									
								// Without a player service the tracks stay queued, and only the
								// "unable to play" alert is shown.
								if (acService == null) {
									runOnUiThread(new Runnable() {
										public void run() {
											errorDialog = 
												NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play),
														getText(R.string.ok_button_text),dListener);
										}
									});
									
									return;
								}
								
					
								// Shows the service-owned dialog, then starts playback 100 ms
								// later through preparePlayback.
								showDialogBox();
								mHandler.postDelayed(preparePlayback, 100);
							}
							
						}else if(AppVariables.artistServerCall == AppConstants.tracksByArtist){
							
							// The track list is passed through static fields, since the intent
							// carries no extras.
							AppVariables.songView_list = (ArrayList<NapTrack>)netres.response;
							AppVariables.songViewType = AppConstants.type_artist;
							Intent intent = new Intent(); 
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(context, SongViewActivity.class);
							startActivity(intent);
							
						}else if(AppVariables.artistServerCall == AppConstants.albumsByArtist){
							AppVariables.albumView_list = (ArrayList<NapTrack>)netres.response;
							AppVariables.albumViewType = AppConstants.type_artist;
							Intent intent = new Intent(); 
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(context, AlbumViewActivity.class);
							startActivity(intent);
						} else if (AppVariables.artistServerCall == AppConstants.getSingleTrackByArtist) {
							// Only used after the latest-album lookup failed. The first track
							// supplies the artist name, but only if no name is known yet.
							if ((artist_name.length() <= 0)) {
								artist_name 	= ((NapTrack)((ArrayList<?>)netres.response).get(0)).artistName;
								AppVariables.artistNapTrack.artistName = artist_name;
								runOnUiThread(new Runnable() {
									public void run() {
										((TextView)findViewById(R.id.title_bar_title_with_bio)).setText(AppVariables.artistNapTrack.artistName);
									}
								});
								
							}
						} else if (AppVariables.artistServerCall == AppConstants.getLatestAlbumByArtist) {
								
							// Fills the album fields from the first entry only when no albumId was
							// known yet, then updates the title and loads that album's cover.
							if (albumId.length() <= 0){
								albumId = ((NapTrack)((ArrayList<?>)netres.response).get(0)).albumId;
								albumDetailUrl = ((NapTrack)((ArrayList<?>)netres.response).get(0)).albumDetailUrl;
								artist_name = ((NapTrack)((ArrayList<?>)netres.response).get(0)).artistName;
								genre = ((NapTrack)((ArrayList<?>)netres.response).get(0)).genre;
								released = ((NapTrack)((ArrayList<?>)netres.response).get(0)).albumReleased;
								AppVariables.artistNapTrack.artistName = artist_name;
								runOnUiThread(new Runnable() {
									public void run() {
										((TextView)findViewById(R.id.title_bar_title_with_bio)).setText(AppVariables.artistNapTrack.artistName);										
									}
								});
								
								requestAlbumImage(((NapTrack)((ArrayList<?>)netres.response).get(0)).albumId);
							}
						} else if (AppVariables.artistServerCall == AppConstants.getFavoriteArtists) {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							// Stops at the first artistId that matches, ignoring case. When
							// nothing matches, isFavorite keeps its current value.
							for (int i = 0; i < ((ArrayList<NapTrack>)netres.response).size(); i++) {
								if ((((ArrayList<NapTrack>)netres.response).get(i)).artistId.
										equalsIgnoreCase(AppVariables.artistNapTrack.artistId)) {
									isFavorite = true;
									setFavoriteIconState(true);
									break;
								}								
							}
							
							// If the album details were already known, only the cover is loaded.
							// Otherwise the check is marked done and the latest-album lookup
							// follows.
							if ((artist_name.length() > 0) && (albumId.length() > 0)) {
								requestAlbumImage(albumId);
							} else {
								isFavoriteCheckDone = true;
								getLatestAlbum();	
							}
						}
					} else {
						// A failed or empty latest-album result falls back to the two-track lookup
						// for the name. A failed favorites lookup still moves on to the album.
						if(AppVariables.artistServerCall == AppConstants.getLatestAlbumByArtist){
							AppVariables.artistServerCall = AppConstants.getSingleTrackByArtist;
							networkController = NetworkController.getInstance();
							networkController.trackByArtistTransaction_(AppVariables.artistNapTrack.artistId, "2", this);
							isInConnectingState = true;
						} else if (AppVariables.artistServerCall == AppConstants.getFavoriteArtists) {
							isFavoriteCheckDone = true;
							getLatestAlbum();
						}
						
						try
						{
							findViewById(R.id.artist_detail_loading_spinner).setVisibility(View.GONE);
							findViewById(R.id.artist_album_detail_loading_spinner).setVisibility(View.GONE);
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
							
						}
						
						// A "401 UNAUTHORIZED" status goes to the session-error handling. Any
						// other error name is shown to the user as is.
						if(netres.errorCodeName != null)
						{
							if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED")) {
								sessionError();
							}else {
								final String errorMessage =  netres.errorCodeName;
								runOnUiThread(new Runnable() {
									public void run() {
										errorDialog = 
											NapUtils.showAlertDialogWithButton(context, errorMessage,
											getText(R.string.ok_button_text),dListener);
									}
								});
								
							}
							
						}
					}
				}catch (Exception ex) {
					// Any exception while handling the response closes the page.
					ex.printStackTrace();
					finish();
				}
			}
		}
	}

	/**
	 * Users who fail the sign-in checks see the sign-up prompt. Otherwise, when napList has at
	 * least one track, AppVariables.playlistToSave is replaced by a fresh copy of napList and the
	 * save screen opens. An empty napList does nothing.
	 */
	private void goToSaveToPlaylist() {
		if (AppVariables.user.authId != "anonymous_user" 
				&& AppVariables.user.authId.length()!=0)
		{
			if ((napList != null) && (napList.size() >= 1))
			{
				if(AppVariables.playlistToSave != null){
					if(AppVariables.playlistToSave.size() > 0){
						AppVariables.playlistToSave.clear();
					}
					AppVariables.playlistToSave = null;
				}
				AppVariables.playlistToSave = new ArrayList<NapTrack>();
				int cnt = napList.size();
				for (int i = 0; i < cnt; i++) {
					AppVariables.playlistToSave.add(napList.get(i));
				}
				Intent intent = new Intent();   
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(this, SavePlaylistActivity.class);
				startActivity(intent);
			}
		} else{
			confirmSignupTorraria("" + getText(R.string.anonymous_user_save_playlist_msg));
        }
	}
	
	/**
	 * The parameter hides the field and only selects the drawable. The change is posted to handler
	 * so it can be called from the network callback.
	 */
	private void setFavoriteIconState(final boolean isFavorite) {
	    // Need to get a new Runnable, created 
	    // to call our specific method
	    Runnable updater = new Runnable() {
	        public void run() {
				if (isFavorite) {
					((Button)findViewById(R.id.image_favorite_artist_detail)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fav_icon_selected, 0, 0);
				} else{
					((Button)findViewById(R.id.image_favorite_artist_detail)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fav_icon_unselected_off, 0, 0);
				}
	        }
	    };
		
	    handler.post(updater);						
	}

	
	@Override
	public void onClick(DialogInterface dialogInterface, int which)
	{
		// This class's errorDialog hides the parent's field, so it is copied across before the
		// parent handles the click.
		super.errorDialog = errorDialog; 
		super.onClick(dialogInterface, which);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) 
	{
		// The header shows top songs or automix according to didAutomixClick. Item ids 4, 9, 6 and
		// 8 are matched in onContextItemSelected.
		menu.setHeaderTitle((!didAutomixClick)?("" + getText(R.string.play_top_songs)):("" + getText(R.string.play_automix)));
		menu.add(0, 4, 0, "  " + getText(R.string.play_now)).setIcon(R.drawable.menu_play_now);
		menu.add(0, 9, 0, "  " + getText(R.string.add_to_queue)).setIcon(R.drawable.menu_play_now);
		menu.add(0, 6, 0, "  " + getText(R.string.save_to_playlist)).setIcon(R.drawable.menu_play_now);
		menu.add(0, 8, 0, "  " + getText(R.string.cancel)).setIcon(R.drawable.menu_cancel);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch (item.getItemId()) 
		{
			case 8:
				// Cancel: nothing to do
				return true;
			// Add to queue: willPlay false keeps the response from starting playback. With an
			// empty queue there is nothing to add behind, so the tracks play instead; for example,
			// a queue of 0 tracks sets willPlay back to true.
			case 9:
				willPlay = false;
				if (MusicPlayerService.playerQueue.size() < 1) {
					willPlay = true;	
				}
				
				if (didAutomixClick) {
					automixClicked();
				} else {
					topSongsPlayClicked();
				}
				return true;
			// Play now: the new tracks are appended and currentSongIndex jumps to the first of
			// them.
			case 4:
				willPlay = true;
				if (didAutomixClick) {
					automixClicked();
				} else {
					topSongsPlayClicked();
				}
				return true;
			// willSaveToPlaylist makes netResultReceived open the save screen instead of playing.
			case 6:
				willSaveToPlaylist = true;
				if (didAutomixClick) {
					automixClicked();
				} else {
					topSongsPlayClicked();
				}
				return true;
		}
		
		//for the unhandled case
		return super.onContextItemSelected(item);
	}
}
