/*
 * Shows one album's tracks and lets the user play them, queue them or save them to a playlist.
 * onCreate wires the buttons and requests the track list. netResultReceived then handles each
 * network reply: an album bitmap, the track list, an error, or a favorite confirmation. A track
 * choice comes from CustomMenuActivity or the context menu and is applied with isPlayAll and
 * longClickedTrackId. Playing appends to MusicPlayerService's static playerQueue and shuffleQueue,
 * then posts preparePlayback, which hands the current track to acService and opens
 * MusicPlayerActivity.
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

public class AlbumDetailActivity extends BishopActivity implements	NetResultHandler, View.OnClickListener,
																		DialogInterface.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener
																		{

	private int errorCode;
	private AlertDialog errorDialog;
	
	String albumDetailUrl;
	
	CustomListView listView;
	private ArrayList<NapTrack> napList = null;
	private NapListAdapter napListAdapter;
	
	final Context context = this;
	
	private final Handler handler = new Handler();

	/**
	 * Fills the header from the first track. Each field is set in order, so if a step throws
	 * (empty list, null field, release string shorter than 10 characters), the fields already set
	 * stay and the rest keep their layout values. Example: 1 track gives "(1 song)" and 12 gives
	 * "(12 songs)". The explicit label is hidden unless the flag is "1".
	 */
	private Runnable updateMetaData = new Runnable() {
		public void run() {
			try {
				((TextView)(findViewById(R.id.napList_image_view_text_lt))).setText(((NapTrack)napList.get(0)).albumTitle);
				((TextView)(findViewById(R.id.napList_image_view_text_lb2))).setText(((NapTrack)napList.get(0)).artistName);
				String dt = ((NapTrack)napList.get(0)).albumReleased.substring(0, 10);
				((TextView)(findViewById(R.id.napList_image_view_text_rt2))).setText(dt);
				if(napList.size()>1){
					dt = "(" + String.valueOf(napList.size()) + " songs)";
				}else{
					dt = "(" + String.valueOf(napList.size()) + " song)";
				}
				((TextView)(findViewById(R.id.napList_image_view_text_rb1))).setText(dt);
				if(!((NapTrack)napList.get(0)).explicit.equalsIgnoreCase("1")){
					((TextView)(findViewById(R.id.napList_image_view_text_rb2))).setVisibility(View.GONE);
				}
				
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}
	};
	
	ImageButton playButton;
	
	private final Handler mHandler = new Handler();
	
	/**
	 * Needs MusicPlayerService.currentSongIndex to be set before it is posted, because it reads
	 * the queue entry at that index. Anonymous users get loginRequired instead of playback.
	 */
	private Runnable preparePlayback = new Runnable()
	{
		public void run()
		{
			try
			{
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user"))
				{
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);

					Intent intent = new Intent();

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(context, MusicPlayerActivity.class);
					startActivity(intent);
				}
				else
				{
					loginRequired();
				}
			}
			catch (RemoteException e)
			{
				Log.e(getClass().getName(), e.toString());
			}
		}
	};

	/**
	 * Keeps a reference to the activity so the anonymous Runnables below can pass it as the
	 * dialog's click listener.
	 */
	final DialogInterface.OnClickListener dialogListener = this;

	private boolean isPlayAll = false;
	
	/**
	 * Index into napList of the track the user picked. It is taken from the list item id, and -1
	 * means no track has been picked yet, which the context menu checks for.
	 */
	private int longClickedTrackId=-1;
	private String longClickedAlbumId;
	private String longClickedAlbumUrl;
	
	String albumId;
	/**
	 * Android creates the activity through this no-argument constructor, so albumId is read here
	 * from the shared AppVariables.album_id.
	 */
	public AlbumDetailActivity()
    {
        super();
        Log.d("AlbumDetailActivity", " AlbumDetailActivity constructor created");
        this.albumId = AppVariables.album_id;
        
    }
	
	/**
	 * Only writes the shared AppVariables.album_id and leaves this instance's albumId null. Call
	 * it before starting the screen so the instance Android creates reads that value.
	 */
	public AlbumDetailActivity(String albumId)
    {
        super();
        Log.d("AlbumDetailActivity", " AlbumDetailActivity constructor with albumid created:" + albumId);
        AppVariables.album_id = albumId;
    }
	
	/**
	 * Like the single-argument constructor, it only sets the shared statics that the instance
	 * created by Android will read.
	 */
	public AlbumDetailActivity(String albumId, String albumDetailUrl)
    {
        super();
        Log.d("AlbumDetailActivity", "constructor with albumid and albumDetailUrl created:" + albumId +", " + albumDetailUrl);
        AppVariables.album_id = albumId;
        AppVariables.album_detail_url = albumDetailUrl;
    }
	@Override
	public void onResume()
	{
		bishop.setNavBarHandler(this);

		bishop.getnavBarListener().setOnIconID(-1);
		// Runs on every resume: a cached cover is shown at once, and otherwise a network request
		// is started.
		if(AppVariables.album_id!=null){
			loadAlbumImage(AppVariables.album_id);			
		}
		// Gives Play All the initial focus, which also applies its highlighted styling through
		// onFocusChange.
		findViewById(R.id.napList_image_view_List_button1).requestFocus();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AlbumDetailActivity", " AlbumDetailActivity created");
				
		setContentView(R.layout.album_detail_screen);
		
		listView = (CustomListView) findViewById(R.id.napList_image_view_List);
		
		((Button)findViewById(R.id.napList_image_view_List_button1)).setOnClickListener(this);
		((Button)findViewById(R.id.napList_image_view_List_button1)).setOnTouchListener(this);
		((Button)findViewById(R.id.napList_image_view_List_button1)).setOnFocusChangeListener(this);		
		((Button)findViewById(R.id.napList_image_view_List_button2)).setOnClickListener(this);			
		((Button)findViewById(R.id.napList_image_view_List_button2)).setOnTouchListener(this);
		((Button)findViewById(R.id.napList_image_view_List_button2)).setOnFocusChangeListener(this);
		((Button)findViewById(R.id.napList_image_view_List_button3)).setClickable(false);
		((Button)findViewById(R.id.napList_image_view_List_button3)).setFocusable(false);		

		((Button) findViewById(R.id.napList_image_view_List_button1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_off, 0, 0, 0);
		((Button) findViewById(R.id.napList_image_view_List_button1)).setText("Play All");	
		((Button) findViewById(R.id.napList_image_view_List_button2)).setText("View Artist");		
						
		bishop.setNavBarHandler(this);

		bishop.getnavBarListener().setOnIconID(-1);
		
		redirectActivity((BishopActivity)this);
						
		// Uses albumId, which the no-argument constructor loaded from AppVariables.
		requestAlbumTracks();		 
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any transaction still running so that no reply arrives for a destroyed activity.
		if (isInConnectingState)
		{
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		// Also dismisses the shared player progress dialog set by showDialogBox, so it does not
		// outlive this screen.
		if (MusicPlayerService.progressDialog != null)
		{
			MusicPlayerService.progressDialog.dismiss();
		}			
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
			
	public void requestAlbumTracks()
	{
		
		// The cancel button reports to this activity's onClick(DialogInterface, int).
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
					  getText(R.string.cancel_text), this);
		networkController = NetworkController.getInstance();
		Log.d("AlbumDetailActivity", " request album track");
		networkController.trackByAlbumTransaction_(albumId, this);
		// Set after the request starts so that onDestroy knows to close the connection.
		isInConnectingState = true;			
	}
	
	@Override
	public void netResultReceived(NetworkResponse netres)
	{
			
		// Branches are tested in order, so a failure never reaches the track-list branch below. A
		// success that carries an artist name is treated as a favorite confirmation, not as a
		// track list.
		if (netres.responseStatus == NetworkController.NET_RES_SUCCESS
	    	       && netres.artistName != null)
	    {
			showFavoriteToast();
	    }
	    else if (netres.responseStatus == NetworkController.NET_RES_FAILURE)
	    {
	    	if (netres.errorCodeName != null)
			{
			  	// A 401 reply is treated as an expired session. Any other error text is shown in a
			  	// dialog on the UI thread, since the reply may arrive on another thread.
			  	if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim()))
			  	{
			  		sessionError();
			  	}
			  	else
			  	{
			  		final String errorMessage = netres.errorCodeName;
			  		runOnUiThread(new Runnable() {
			  		    public void run() {
			  		    	errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(R.string.ok_button_text), dialogListener);
			  		    }
			  		});
			  	}
			}
	    }
	    else if (netres.bitmap != null)
	    {
	    	Log.e("","------------" + "load album image ");
	    	final Bitmap imageBitmap = netres.bitmap;
	    	Runnable updater = new Runnable()
    		{
    			public void run()
    			{
    				((ImageView)findViewById(R.id.napList_image_view_List_title_image)).setImageBitmap(imageBitmap);
    			}
    		};
	    	// Posted through the handler created with the activity so that the ImageView is
	    	// updated on the main thread.
	    	handler.post(updater);
	    }
		else
	    {
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
	    	Log.e("","------------" + "load album tracks ");
	    	if(netres.responseStatus == NetworkController.NET_RES_FAILURE ){
	    		finish();
	    	}else{
	    		napList = new ArrayList<NapTrack>();			
				int cnt;
				try{
					// If the response is not a track list, the cast throws and the screen closes.
					cnt = ((ArrayList<NapTrack>)netres.response).size();
				}catch(Exception ignore){
					finish();
					return;
				}
				Log.d("","result cnt: " + cnt);
				if(cnt > 0){
					napList.clear();
					napList.addAll((ArrayList<NapTrack>)netres.response);
					// The last element of the response is dropped. Example: 5 items give a napList
					// of 4. A single item leaves napList empty, and updateMetaData then only logs
					// the exception it hits.
					napList.remove(cnt-1);
					loadControlsToListView();
					// The header update runs 100 ms later, after the list adapter has been posted
					// to the UI thread.
					mHandler.postDelayed(updateMetaData, 100);
				}			    		
	    	}			
	    }
	}
	
	private void requestAlbumImage(String albumId)
	{
		if (albumId != null)
		{
			networkController = NetworkController.getInstance();
			isInConnectingState = true;			
			try
			{
				// The reply comes back through netResultReceived's bitmap branch. If starting the
				// request throws, the connection is closed.
				networkController.albumImageTransaction_(albumId, this);
			}
			catch (Exception ignore)
			{
				networkController.closeNetwork();
			}
		}
	}

	private void loadAlbumImage(String albumId)
	{
		Bitmap albumImageBitmap = null;
		try
		{
			// An OutOfMemoryError while loading the cache is swallowed, which leaves the bitmap
			// null. That path shows the placeholder and fetches the image over the network
			// instead.
			albumImageBitmap = NapFileUtils.cachedImageForId(albumId, false);
		}
		catch (OutOfMemoryError e)
		{
		}
		catch (Exception e)
		{
			albumImageBitmap = null;
			e.printStackTrace();
		}
		if (albumImageBitmap == null)
		{
			((ImageView)findViewById(R.id.napList_image_view_List_title_image)).setImageResource(R.drawable.no_image_large);
			if (albumId != null)
			{
				requestAlbumImage(albumId);
			}
		}
		else
		{
			((ImageView)findViewById(R.id.napList_image_view_List_title_image)).setImageBitmap(albumImageBitmap);
		}		
	}
		
	private void showDialogBox()
	{
		if (MusicPlayerService.progressDialog != null)
		{
			MusicPlayerService.progressDialog.dismiss();
		}
		// Replaces the progress dialog stored in MusicPlayerService, dismissing any earlier one
		// first so that only one is showing.
		MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this,
				    this.getText(R.string.progress_dialog_loading_text), this);		
	}
		
	private void loadControlsToListView()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The adapter and listeners are created only once. Later calls attach the same
				// adapter and refresh it from napList.
				if (napListAdapter == null)
				{
					napListAdapter = new NapListAdapter(context, napList, AppConstants.listType_track);
					listView.setAdapter(napListAdapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> lv, View v, int position, long id)
						{
							// The item id is used as a position in napList for the later play,
							// queue and save actions.
							longClickedTrackId = (int)id;
							longClickedAlbumId = napList.get((int)id).albumId;
							longClickedAlbumUrl = napList.get((int)id).albumDetailUrl;
							isPlayAll = false;
							launchCustomMenu();
						}
					});
					listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						public void onItemSelected(AdapterView parentView, View childView, int position, long id)
						{
							// Any selection change resets the shared AppVariables.gTimer.
							AppVariables.gTimer = 0;
						}
						
						public void onNothingSelected(AdapterView parentView)
						{
						}
						
					});
					
				}
				else
				{
					listView.setAdapter(napListAdapter);
					napListAdapter.notifyDataSetChanged();
					setProgressBarIndeterminateVisibility(true);
				}
			}
		});
	}
	
	private void launchCustomMenu()
	{
		 launchSubActivity(CustomMenuActivity.class, new ResultCallbackIF()
		 	{
			        public void resultOk(Intent resultData)
					{
						Log.i("", "***********"+"subactivity completed successfully, result=" + resultData.getIntExtra("bt_index", 3));
						// 0 = play now, 1 = add to queue, 2 = save to playlist
						switch (resultData.getIntExtra("bt_index", 3))
						{
						case 0:
							if (isPlayAll)
							{
								playAllTracks(true);
							}
							else
							{
								playSelectedSong(longClickedTrackId, true);
							}
							break;
						case 1:
							if (isPlayAll)
							{
								playAllTracks(false);
							}
							else
							{
								playSelectedSong(longClickedTrackId, false);
							}
							break;
						case 2:
							goToSaveToPlaylist();
							break;
						}							
					}
			        public void resultCancel(Intent resultData)
					{
					}
		 	});		
	}
			
	private void playSelectedSong(int songIndex, boolean willPlay)
	{
		// An empty queue forces playback even when the user chose to add to the queue.
		if (MusicPlayerService.playerQueue.size() < 1){
			willPlay = true;
		}
		NapTrack track = napList.get(songIndex);
		track.trackEventType = "5001";
		MusicPlayerService.addTrackIntoQueue(track);
		saveQueueIntoDb();
		// The shuffle queue gets the position of the track just appended. Example: a queue of 3
		// puts the track at index 3, and in play mode currentSongIndex also becomes 3.
		MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
		if (willPlay)
		{
			MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size()-1;
			if (acService == null)
			{
				Log.d(getClass().getName(), "=============acService null");
				runOnUiThread(new Runnable() {
				     public void run() {
					    errorDialog = NapUtils.showAlertDialogWithButton(context, "Unable to play at this moment. Try again", "OK", dialogListener);
				       } 
				     });			
			}
			else
			{
				showDialogBox();
				mHandler.postDelayed(preparePlayback, 100);
			}
		}		
	}
	
	public void playAllTracks(boolean willPlay){
		Log.d("AlbumDetailActivity", "-------play album clicked-------");
		// Does nothing when the album has no tracks.
		if(napList.size()<1)
			return;
		
		if(MusicPlayerService.playerQueue.size()<1)
			willPlay = true;
		
		int cnt = napList.size();
				
		if (willPlay == false)
		{
			for(int i=0; i<cnt; i++){
				MusicPlayerService.addTrackIntoQueue(napList.get(i));
				MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
			}
			saveQueueIntoDb();
			return;
		}
		
		// Points at the first album track before appending. Example: a queue of 2 and an album of
		// 5 put the tracks at 2 through 6, and playback starts at 2.
		MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
		for(int i=0; i<cnt; i++){
			MusicPlayerService.addTrackIntoQueue(napList.get(i));
			MusicPlayerService.shuffleQueue.add(MusicPlayerService.playerQueue.size()-1);
		}
		
		// With no service connection, the appended tracks stay in the in-memory queue but this
		// branch does not save them to the database.
		if (acService == null)
		{
			Log.d(getClass().getName(), "=============acService null");
			runOnUiThread(new Runnable() {
			     public void run() {
				    errorDialog = NapUtils.showAlertDialogWithButton(context, "Unable to play at this moment. Try again", "OK", dialogListener);
			       } 
			     });			
		}
		else
		{
			saveQueueIntoDb();
			showDialogBox();
			mHandler.postDelayed(preparePlayback, 100);
		}				
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
		// Copies this class's dialog into the base class field before calling the base handler,
		// because the field here hides the inherited one.
		super.errorDialog = this.errorDialog;
		super.onClick(dialog, which);
	}
	
	private void goToSaveToPlaylist(){
		if(napList.size()<1)
			return;
		
		// Clears the shared list before creating a new one, so only this choice goes to
		// SavePlaylistActivity.
		if(AppVariables.playlistToSave!=null){
			if(AppVariables.playlistToSave.size()>0)
				AppVariables.playlistToSave.clear();				
			
			AppVariables.playlistToSave = null;		
		}
		
		AppVariables.playlistToSave = new ArrayList<NapTrack>();
		if (isPlayAll)
		{
			int cnt = napList.size();			
			for (int i=0; i<cnt; i++)
			{			
				AppVariables.playlistToSave.add(napList.get(i));
			}			
		}
		else
		{
			// Uses the picked track's index, so longClickedTrackId must have been set by a list
			// click.
			AppVariables.playlistToSave.add(napList.get(longClickedTrackId));
		}
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, SavePlaylistActivity.class);
		startActivity(intent);
	}

	public void setIsPlayAll(boolean isPlayAll)
	{
		this.isPlayAll = isPlayAll;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn)
	{
		String title = "  ";
		// The item ids 4, 9, 6 and 8 must match the cases in onContextItemSelected. Titles start
		// with two spaces as padding.
		menu.setHeaderTitle(isPlayAll ? "Play All Songs" : "Play Song");		
		title += "Play Now";
		menu.add(0, 4, 0, title).setIcon(R.drawable.menu_play_now);
		
		title = "  ";		
		title += "Add to Queue";
		menu.add(0, 9, 0, title).setIcon(R.drawable.menu_play_now);
		
		title = "  ";		
		title += "Save to Playlist";
		menu.add(0, 6, 0, title).setIcon(R.drawable.menu_play_now);
		
		title = "  ";
		title += "Cancel";
		menu.add(0, 8, 0, title).setIcon(R.drawable.menu_cancel);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 4:
			if (isPlayAll)
			{				
				playAllTracks(true);
			}
			else
			{
				// Without a picked track, the event is consumed and nothing is played.
				if(longClickedTrackId == -1)
					return true;
				playSelectedSong(longClickedTrackId, true);
			}			
			return true;
		case 9:	
			if (isPlayAll)
			{				
				playAllTracks(false);
			}
			else
			{
				if(longClickedTrackId == -1)
					return true;
				playSelectedSong(longClickedTrackId, false);
			}
			return true;
		case 6:
			goToSaveToPlaylist();
			return true;
		// Cancel only consumes the event. Unknown ids fall through to the base class.
		case 8:
			return true;
		}
		return super.onContextItemSelected(item);
	}

	public void onClick(View arg0) {
		
		if(arg0.getId() == R.id.napList_image_view_List_button1){
			
			// Sets album-wide mode before the menu opens, because the menu result reads isPlayAll.
			isPlayAll = true;
			launchCustomMenu();
			
		}else if(arg0.getId() == R.id.napList_image_view_List_button2){
			
			Log.d("AlbumDetailActivity", "-------view artist clicked-------");
			
			if(napList.size()<1)
				return;
			
			Intent intent = new Intent();

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The ArtistDetailActivity is built from the first track only to get its class for the
			// intent.
			ArtistDetailActivity ada = new ArtistDetailActivity(napList.get(0));
			intent.setClass(context, ada.getClass());
			startActivity(intent);

		}
		
	}
	
	private void setImageFocusChanged(int id, boolean state){
		
		// Swaps the background, text colour and, for Play All, the icon between focused and
		// unfocused styles.
		if(id == R.id.napList_image_view_List_button1){
			if(state){
				((Button) findViewById(R.id.napList_image_view_List_button1)).setBackgroundResource(R.drawable.btn_top_over);
				((Button) findViewById(R.id.napList_image_view_List_button1)).setTextColor(0xFF3F403E);
				((Button) findViewById(R.id.napList_image_view_List_button1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_over, 0, 0, 0);
			}else{
				((Button) findViewById(R.id.napList_image_view_List_button1)).setBackgroundResource(R.drawable.btn_top_off);
				((Button) findViewById(R.id.napList_image_view_List_button1)).setTextColor(0xFFFFFFFF);
				((Button) findViewById(R.id.napList_image_view_List_button1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_off, 0, 0, 0);
			}
		}else if(id == R.id.napList_image_view_List_button2){
			if(state){
				((Button) findViewById(R.id.napList_image_view_List_button2)).setBackgroundResource(R.drawable.btn_top_over);
				((Button) findViewById(R.id.napList_image_view_List_button2)).setTextColor(0xFF3F403E);
			}else{
				((Button) findViewById(R.id.napList_image_view_List_button2)).setBackgroundResource(R.drawable.btn_top_off);
				((Button) findViewById(R.id.napList_image_view_List_button2)).setTextColor(0xFFFFFFFF);
			}
		}
		
	}
	
	public void onFocusChange(View arg0, boolean arg1) {
		
		setImageFocusChanged(arg0.getId(), arg1);
		
	}

	/**
	 * Moves focus to a button when it is pressed so that the focus styling follows touch.
	 */
	public boolean onTouch(View arg0, MotionEvent arg1) {

		if(arg1.getAction() == MotionEvent.ACTION_DOWN){
			if(!arg0.hasFocus())
				arg0.requestFocus();
		}
		
		// Returns false so that the click is still delivered to onClick.
		return false;
	}
	
}
