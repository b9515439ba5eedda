/*
 * Shows a three-tab list of top-100 artists, albums or tracks, either for one genre or for the
 * top-100 chart request type (genre id "0"), and lets the user open details, play, queue, save or
 * share entries. Each tab button sends a request through the NetworkController singleton with this
 * activity as the handler, and netResultReceived refills the shared napList and builds or reuses
 * that tab's adapter on the UI thread. The fields searchType, isInConnectingState,
 * didLoadAlbumTracks and mState decide how a response is routed, so they are set before each
 * request goes out. Playback uses the static MusicPlayerService queue and index, saves it with
 * saveQueueIntoDb, and starts a moment later through the preparePlayback runnable. Album actions
 * from the context menu first fetch the album's tracks and finish in playOrEnqueueOrPlaylistAll.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.controls.TabButton;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

/**
 * Acts as its own tab click listener, dialog button listener and network result handler, so all
 * three callbacks share the fields below.
 */
public class ArtistAlbumSongViewActivity extends BishopActivity implements NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener
{
	/* context menu item ids */
	private static final int	PLAY_NOW						= 4;
	/**
	 * Item ids read back through MenuItem.getItemId in onContextItemSelected; the track and album
	 * menus reuse the same ids, and the current searchType decides what each one does.
	 */
	private static final int	SAVE_TO_PLAYLIST		= 6;
	private static final int	VIEW_ALBUM					= 7;
	private static final int	CANCEL_PLAYS				= 8;
	private static final int	ADD_TO_QUEUE_NOW		= 9;
	private static final int	SHARE_EMAIL					= 16;
	private static final int	SHARE_FACEBOOK			= 17;
	private static final int	SHARE_TWITTER				= 18;

	/**
	 * Backing list for whichever tab is shown; it is cleared and refilled in place on each list
	 * response and is the list passed to every adapter built here. In the track tab, row 0 is the
	 * Play All row, so play-all and save-all code starts at index 1.
	 */
	private ArrayList<NapTrack>	napList							= null;

	/**
	 * Tab currently shown; -1 until a search runs, which loadList treats like the artist tab.
	 * Saved and restored so a recreated activity reloads the same tab.
	 */
	private int									searchType					= -1;

	/**
	 * Aliases of this for anonymous classes, where this means the inner object.
	 */
	final Context								context							= this;

	final ArtistAlbumSongViewActivity							instance	= this;

	private View														pre_selected_view	= null;

	private int														errorCode;

	private int														prev_item_position;

	/**
	 * Last error dialog opened here; onClick copies it into the superclass field before
	 * delegating.
	 */
	private AlertDialog	errorDialog = null;

	/**
	 * One adapter per tab, built on that tab's first response and reused afterwards with
	 * notifyDataSetChanged.
	 */
	private NapListAdapter										artistListAdapter;
	private NapListAdapter										albumListAdapter;
	private NapListAdapter										trackListAdapter;

	/**
	 * Taken from AppVariables in onCreate; genreId is sent with every top-100 request.
	 */
	int																reqType;
	String															viewTitle;
	String															genreId;



	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler											mHandler						= new Handler();

	/**
	 * Posted 100 ms after the queue and currentSongIndex are updated; it hands the current queue
	 * entry's track id to the service and opens the player screen, or asks for login when the auth
	 * id is the anonymous one, compared ignoring case.
	 */
	private Runnable												preparePlayback			= new Runnable()
																									{

																										@Override
																										public void run()
																										{
																											try
																											{
																												if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user"))
																												{
																													// Reads the entry at currentSongIndex, so every
																													// caller sets that index to a valid queue position
																													// before posting this.
																													acService.setTrackSourceWithId(MusicPlayerService.playerQueue
																														.get(MusicPlayerService.currentSongIndex).trackId, true);

																													Intent mIntent = new Intent();
																													mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																													mIntent.setClass(context, MusicPlayerActivity.class);
																													startActivity(mIntent);
																												}
																												else
																												{
																													loginRequired();
																												}
																											}
																											catch (RemoteException except)
																											{
																												// A failed remote call is only logged and the player
																												// screen is not opened.
																												Log.e(this.getClass().getName(), except.toString());
																											}
																										}

																									};
	
	/**
	 * Lets runnables pass this activity as the dialog button listener.
	 */
	final DialogInterface.OnClickListener dialogListener = this;

	/* context menu variables */
	private boolean																isPlayAll								= false;

	/**
	 * Row index recorded on long click or, during playback, on a plain tap in the track tab; -1
	 * means no row was picked yet, which the play and queue menu actions check.
	 */
	private int																		longClickedTrackId					= -1;
	private String																	longClickedAlbumId;
	private String																	longClickedAlbumUrl;
	private String																	longClickedArtistName;
	private String																	longClickedGenre;
	private String																	longClickedReleased;
	
	/**
	 * Filled only by the long-click listener; the album tab's View Album and album-track request
	 * read them.
	 */
	private String																	selectedAlbumId;
	private String																	selectedAlbumDetailUrl;
	private String																	selectedAlbumName;
	private String																	selectedArtistName;
	private String																	selectedArtistId;
	private String																	selectedGenre;
	private String																	selectedAlbumReleased;

	/* album detail view additions */
	private boolean																	didLoadAlbumTracks					= false;
	/**
	 * Modes for mState, chosen from the album context menu and applied in
	 * playOrEnqueueOrPlaylistAll once the album's tracks arrive.
	 */
	private final int																PLAY_ALL								= 0;
	private final int																ADD_TO_QUEUE							= 1;
	private final int																SAVE_TO_PLAYLISTS					= 2;
	/**
	 * Pending album action, read when the album-tracks response comes back.
	 */
	private int																			mState;

	/* activites lifecycle methods */

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saved so onResume can reload the same tab after the activity is recreated.
		outState.putInt("searchType", searchType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		searchType = savedState.getInt("searchType");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		// enable the indeterminate progress indicator in the title bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// requestWindowFeature above must run before setContentView, otherwise the framework
		// throws.
		this.setContentView(R.layout.list_view_with_3tabs);
		
		// Read from a static set by the launching screen; a reqType other than the two below
		// leaves viewTitle and genreId null.
		reqType = AppVariables.artistAlbumSongView_reqType;

		// set viewTitle
		if (reqType == AppConstants.type_top100ByTorraria)
		{
			viewTitle = "" + getText(R.string.torraria_top_100s);
			genreId = "0";
		}
		else if (reqType == AppConstants.type_genre)
		{
			viewTitle = AppVariables.artistAlbumSongView_genreName;
			genreId = AppVariables.artistAlbumSongView_genreId;
		}

		((TextView) findViewById(R.id.title_bar_title)).setText(viewTitle);

		((TabButton) findViewById(R.id.list_view_3tabs_button1)).setOnClickListener(this);
		((TabButton) findViewById(R.id.list_view_3tabs_button2)).setOnClickListener(this);
		((TabButton) findViewById(R.id.list_view_3tabs_button3)).setOnClickListener(this);

		/* set navbar handler */
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);

		redirectActivity(this);
		
		// Starts empty, so the first onResume finds no rows and calls loadList.
		napList = new ArrayList<NapTrack>();

		(findViewById(R.id.list_view_3tabs_list)).setOnCreateContextMenuListener(this);

	}
	
	@Override
	public void onStop()
	{

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the connection only if a request is still pending, then clears the flag so a late
		// response is ignored by netResultReceived.
		if (isInConnectingState)
		{
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		// The player's loading dialog is a static on MusicPlayerService that showDialogBox opens
		// from here, so it is dismissed as well.
		if(MusicPlayerService.progressDialog!=null)
		{
			MusicPlayerService.progressDialog.dismiss();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered on every resume as well as in onCreate, so the nav bar points at this
		// activity whenever it comes back to the front.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);

		
		if (napList == null)
		{
			napList = new ArrayList<NapTrack>();
		}
		// Only an empty list triggers a fetch, so returning to the screen keeps the loaded rows;
		// after recreation searchType picks the tab.
		if (napList.size() < 1)
		{
			loadList();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/* end of activity lifecycle methods */


	public void doArtistSearch()
	{
		// Clearing the flag sends the response to the list branch of netResultReceived, not the
		// album-action branch.
		didLoadAlbumTracks = false;
		// This activity is passed as the progress dialog's listener, so its cancel button reaches
		// onClick(DialogInterface, int).
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text), this);
		// Set before the request so the context menu and saved state match the tab being loaded.
		searchType = AppConstants.listType_artist;
		networkController = NetworkController.getInstance();
		networkController.artistTop100ByGenreTransaction_(genreId, this);
		// Marks a request as outstanding; netResultReceived handles a response only while this is
		// true.
		isInConnectingState = true;
		((TabButton) findViewById(R.id.list_view_3tabs_button1)).setSelected(true);
		((TabButton) findViewById(R.id.list_view_3tabs_button2)).setSelected(false);
		((TabButton) findViewById(R.id.list_view_3tabs_button3)).setSelected(false);

	}

	/**
	 * Same sequence as doArtistSearch for the album tab; the response builds or reuses
	 * albumListAdapter.
	 */
	public void doAlbumSearch()
	{
		didLoadAlbumTracks = false;
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text), this);
		searchType = AppConstants.listType_album;
		networkController = NetworkController.getInstance();
		networkController.albumTop100ByGenreTransaction_(genreId, this);
		isInConnectingState = true;
		((TabButton) findViewById(R.id.list_view_3tabs_button1)).setSelected(false);
		((TabButton) findViewById(R.id.list_view_3tabs_button2)).setSelected(true);
		((TabButton) findViewById(R.id.list_view_3tabs_button3)).setSelected(false);
	}

	/**
	 * Same sequence for the track tab, whose rows also carry the Play All row at index 0.
	 */
	public void doSongSearch()
	{
		didLoadAlbumTracks = false;
		progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text), this);
		searchType = AppConstants.listType_track;
		networkController = NetworkController.getInstance();
		networkController.trackTop100ByGenreTransaction_(genreId, this);
		isInConnectingState = true;
		((TabButton) findViewById(R.id.list_view_3tabs_button1)).setSelected(false);
		((TabButton) findViewById(R.id.list_view_3tabs_button2)).setSelected(false);
		((TabButton) findViewById(R.id.list_view_3tabs_button3)).setSelected(true);
	}

	/**
	 * Handles every response for this activity; all view changes inside are pushed through
	 * runOnUiThread.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void netResultReceived(final NetworkResponse netres)
	{
		try
		{
			// Any exception from dismissing the progress dialog is swallowed so handling
			// continues.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		catch (Exception except)
		{
		}
		if (!(checkNetworkError(netres)))
		{
			// When the inherited login check asks for it, the request is issued again through
			// reload instead of handling this response.
			if (reloadAfterLogin(netres))
			{
				reload();
			}
			else
			{
				// The flag is cleared first, so only one response per request is handled and any
				// later one falls through.
				if (isInConnectingState)
				{
					isInConnectingState = false;
					if (netres.responseStatus == NetworkController.NET_RES_FAILURE)
					{
						if ((netres.errorCodeName == null))
						{
							/* no message to show */
						}
						else
						{
							// An unauthorized status goes to the session error path instead of a
							// plain alert.
							if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim()))
							{
								sessionError();
							}
							else
							{
								// Copied into a final local so the UI-thread runnable can read it.
								final String errorMessage = netres.errorCodeName;
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										
										errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(R.string.ok_button_text),
												dialogListener);
									}
								});
							}
						}
					}
					else
					{
						
						// Set only by requestAlbumTracks, so this response holds an album's tracks
						// for a pending context-menu action rather than a tab's rows.
						if (didLoadAlbumTracks)
						{
							// A local list separate from the napList field, so the tab's rows stay
							// as they are.
							ArrayList<NapTrack> napList = new ArrayList<NapTrack>();
							int size;
							try
							{
								// A response that is not a list, or is null, makes the cast or
								// size call throw, and the method returns without acting.
								size = ((ArrayList<NapTrack>) netres.response).size();
							}
							catch (Exception e)
							{
								return;
							}
							if (size > 0)
							{
								if (napList != null)
								{
									napList.clear();
								}
								
								napList.addAll((ArrayList<NapTrack>) netres.response);
								// The final entry is dropped whenever at least two arrive: with 12
								// entries, 11 go on to playOrEnqueueOrPlaylistAll, while a single
								// entry is kept.
								if (napList.size() > 1)
								{
									napList.remove(napList.size() - 1);
								}

								playOrEnqueueOrPlaylistAll(napList);
							}
							else
							{
								// nothing to do
							}
							didLoadAlbumTracks = false;
						}
						else
						{
							// Same cast check for tab rows; here a response that is not a list
							// closes the activity.
							try
							{
								((ArrayList<NapTrack>) netres.response).size();
							}
							catch (Exception e)
							{
								finish();
								return;
							}
							if (napList != null)
							{
								napList.clear();
							}
							
							// Refilled in place so it stays the list the existing adapters were
							// built with.
							napList.addAll((ArrayList<NapTrack>) netres.response);

							// The response's request type, not searchType, decides which adapter
							// is built or refreshed.
							if (netres.requestType == NetworkController.CMD_ARTIST_TOP100_BY_GENRE)
							{
								if (artistListAdapter == null)
								{
									// The adapter passed in is null; the runnable builds a new one
									// and stores it in the matching field.
									createNapListAdapter(AppConstants.listType_artist, artistListAdapter);
								}
								else
								{
									updateNapListAdapter(AppConstants.listType_artist, artistListAdapter);
								}
							}
							else if (netres.requestType == NetworkController.CMD_ALBUM_TOP100_BY_GENRE)
							{
								if (albumListAdapter == null)
								{
									createNapListAdapter(AppConstants.listType_album, albumListAdapter);
								}
								else
								{
									updateNapListAdapter(AppConstants.listType_album, albumListAdapter);
								}
							}
							else if (netres.requestType == NetworkController.CMD_TRACK_TOP100_BY_GENRE)
							{
								if (trackListAdapter == null)
								{
									createNapListAdapter(AppConstants.listType_track, trackListAdapter);
								}
								else
								{
									// Only when rows exist: 100 tracks become 101 rows, rows 0 and
									// 1 being the same track, so code starting at index 1 still
									// sees all 100.
									if (napList.size() > 0)
									{
										napList.add(0, napList.get(0)); // the 'Play All' row, as the adapter adds it
									}
									updateNapListAdapter(AppConstants.listType_track, trackListAdapter);
								}
							}

						}
					}
				}
			}
		}
	}

	/* UI methods ,not network methods */
	private void createNapListAdapter(final int listType_, final NapListAdapter napListAdapter_)
	{
		// Builds the adapter for the given tab over napList, installs it, and attaches the
		// long-click and item-click listeners, all on the UI thread.
		runOnUiThread(new Runnable()
		{
			NapListAdapter	napListAdapter	= napListAdapter_;
			int							listType				= listType_;

			@Override
			public void run()
			{
				if (listType_ == AppConstants.listType_artist)
				{
					napListAdapter = new NapListAdapter(context, napList, listType);
					artistListAdapter = napListAdapter;
				}
				else if (listType_ == AppConstants.listType_album)
				{
					napListAdapter = new NapListAdapter(context, napList, listType);
					albumListAdapter = napListAdapter;
				}
				else if (listType_ == AppConstants.listType_track)
				{
					// The track tab's adapter alone gets the extra true argument.
					napListAdapter = new NapListAdapter(context, napList, listType, true);
					trackListAdapter = napListAdapter;
				}

				((CustomListView) findViewById(R.id.list_view_3tabs_list)).setAdapter(napListAdapter);

				((CustomListView) findViewById(R.id.list_view_3tabs_list)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
					{
						// Position 0 is the Play All row in the track tab; the flag changes that
						// tab's context menu title and items.
						if (pos == 0)
						{
							isPlayAll = true;
						}
						else
						{
							isPlayAll = false;
						}
						// Rows are looked up by row id, not pos, and both the longClicked and
						// selected fields are filled so either tab's context menu has what it
						// needs.
						longClickedTrackId = (int)id;
						longClickedAlbumId = napList.get((int)id).albumId;
						longClickedAlbumUrl = napList.get((int)id).albumDetailUrl;
						longClickedArtistName = napList.get((int)id).artistName;
						longClickedGenre = napList.get((int)id).genre;
						longClickedReleased = napList.get((int)id).albumReleased;
						
						selectedAlbumId = napList.get((int)id).albumId;
						selectedAlbumDetailUrl = napList.get((int)id).albumDetailUrl;
						selectedAlbumName = napList.get((int)id).albumTitle;
						selectedArtistName = napList.get((int)id).artistName;
						selectedArtistId = napList.get((int)id).artistId;
						selectedGenre = napList.get((int)id).genre;
						selectedAlbumReleased = napList.get((int)id).albumReleased;
						
						// Returning false leaves the long click unconsumed, so the list goes on to
						// open the context menu registered in onCreate.
						return false;
					}

				});

				// set the item click listener for this list type
				registerAdapterListener(listType_);

			}
		});
	}

	private void updateNapListAdapter(final int listType_, NapListAdapter napListAdapter_)
	{
		final NapListAdapter napListAdapter = napListAdapter_;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((CustomListView) findViewById(R.id.list_view_3tabs_list)).setAdapter(napListAdapter);

				// The list view is shared by all three tabs, so its item-click listener is
				// replaced to match this tab.
				registerAdapterListener(listType_);

				// Tells the reused adapter that napList was refilled.
				napListAdapter.notifyDataSetChanged();
				setProgressBarIndeterminateVisibility(true);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void showDialogBox()
	{
		// Any earlier player loading dialog is dismissed first so only one stays open; the new one
		// is kept on MusicPlayerService, where onDestroy also dismisses it.
		if(MusicPlayerService.progressDialog!=null)
		{
			MusicPlayerService.progressDialog.dismiss();
		}
		MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this, getText(R.string.progress_dialog_loading_text), // listener
				this);
	}

	/**
	 * Installs the item-click handler for one tab: artist rows open ArtistDetailActivity, album
	 * rows open AlbumDetailActivity, and track rows start playback or, while something plays, open
	 * the context menu.
	 */
	private void registerAdapterListener(final int listType_)
	{
		((CustomListView) findViewById(R.id.list_view_3tabs_list)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id)
			{
				// The row id, not the position, indexes napList.
				final int convertedId = (int) id;
				
				// Taps on an empty list do nothing.
				if (napList.size() > 0)
				{
					if (listType_ == AppConstants.listType_artist)
					{
						Intent mIntent = new Intent();
						mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Only the class of this instance goes into the Intent, which carries no
						// extras.
						ArtistDetailActivity ada = new ArtistDetailActivity(napList.get(convertedId));
						mIntent.setClass(context, ada.getClass());
						startActivity(mIntent);

					}
					else if (listType_ == AppConstants.listType_track)
					{
						// show/hide context menu if already playing else start
						// playback
						try
						{
							// While the service is playing, a tap records the row and opens the
							// context menu, so the user chooses play now, queue or save instead of
							// replacing playback.
							if (acService.isPlaying())
							{
								longClickedTrackId = convertedId;
								longClickedAlbumId = napList.get(convertedId).albumId;
								longClickedAlbumUrl = napList.get(convertedId).albumDetailUrl;
								longClickedArtistName = napList.get(convertedId).artistName;
								longClickedGenre = napList.get(convertedId).genre;
								longClickedReleased = napList.get(convertedId).albumReleased;
								if (id == 0)
								{
									isPlayAll = true;
								}
								else
								{
									isPlayAll = false;
								}
								view.showContextMenu();
							}
							else
							// init playback
							{
								// Row 0 is the Play All row.
								if (id == 0)
								{
									isPlayAll = true;
									playAllSongs(true);

								}
								else
								// play selected song
								{
									isPlayAll = false;
									playSelectedSong(convertedId, true);
								}
							}
						}
						catch (Exception except)
						{
						}
					}
					else if (listType_ == AppConstants.listType_album)
					{

						Intent mIntent = new Intent();
						mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						AlbumDetailActivity ada = new AlbumDetailActivity(napList.get(convertedId).albumId, napList.get(convertedId).albumDetailUrl,
								napList.get(convertedId).artistName, napList.get(convertedId).genre, napList.get(convertedId).albumReleased);
						mIntent.setClass(context, ada.getClass());
						startActivity(mIntent);
					}
				}
			}
		});

	}

	/* ui methods end */

	@Override
	public void onClick(View view)
	{
		// Each tab button sends a new request, even when that tab is already shown.
		if (view.getId() == R.id.list_view_3tabs_button1)
		{
			doArtistSearch();
		}
		else if (view.getId() == R.id.list_view_3tabs_button2)
		{
			doAlbumSearch();
		}
		else if (view.getId() == R.id.list_view_3tabs_button3)
		{
			doSongSearch();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// errorDialog here hides a superclass field of the same name; copying it lets the base
		// handler act on the dialog this class opened.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}

	private void loadList()
	{
		// The literal cases map to artist, album and song searches; any other value, including the
		// initial -1, loads artists.
		switch (searchType)
		{
			case 0:
			{
				doArtistSearch();
				break;
			}
			case 1:
			{
				doAlbumSearch();
				break;
			}
			case 2:
			{
				doSongSearch();
				break;
			}
			default:
			{
				doArtistSearch();
				break;
			}
		}
	}

	private void playSelectedSong(int songIndex, boolean willPlay)
	{
		boolean willPlay_ = willPlay;
		// With an empty queue the track always starts playing, even when only queueing was asked.
		if (MusicPlayerService.playerQueue.size() < 1)
		{
			willPlay_ = true;
		}
		NapTrack track = napList.get(songIndex);
		// Sets the event type on the same NapTrack object that stays in napList, so the row
		// carries it too.
		track.trackEventType = "5001";
		
		
		
		MusicPlayerService.playerQueue.add(track);
		// The queue is saved before playback starts, and is saved even when the service is missing
		// below.
		saveQueueIntoDb();
		if (willPlay_)
		{
			// Points at the track just added: a queue of 3 grows to 4 and the index becomes 3.
			MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size() - 1;
			if(acService==null)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{	
						errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text),
								dialogListener);
					}
				});
			}
			else
			{
				showDialogBox();
				// preparePlayback runs 100 ms later on the UI thread through mHandler.
				mHandler.postDelayed(preparePlayback, 100);
			}
		}

	}

	private void playAllSongs(boolean willPlay)
	{
		boolean willPlay_ = willPlay;

		// Fewer than two rows means only the Play All row or nothing, so there is nothing to
		// queue.
		if (napList.size() < 2)
		{
			// nothing to do
			return;
		}
		
		if (MusicPlayerService.playerQueue.size() < 1)
		{
			willPlay_ = true;
		}

		int cnt = napList.size();

		if (!willPlay_)
		{
			// Index 0 is skipped because it repeats the first track as the Play All row.
			for (int i = 1; i < cnt; ++i)
			{
				MusicPlayerService.playerQueue.add(napList.get(i));
			}

			saveQueueIntoDb();
			return;
		}
		// Unlike playSelectedSong, nothing is queued when the service is missing.
		if(acService==null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{	
					errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text),
							dialogListener);
				}
			});
			return;
		}

		showDialogBox();
		// Index of the first track about to be added: with 5 queued and 101 rows, it becomes 5 and
		// the queue grows to 105.
		MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
		for (int i = 1; i < cnt; ++i)
		{
			MusicPlayerService.playerQueue.add(napList.get(i));
		}

		saveQueueIntoDb();
		mHandler.postDelayed(preparePlayback, 100);
	}

	private void goToSaveToPlaylist()
	{
		// Anonymous users, or an empty auth id, get the sign-up prompt instead.
		if ("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0)
		{
			confirmSignupTorraria(getText(R.string.anonymous_user_save_playlist_msg)+"");
		}
		else
		{
			if (napList.size() < 1)
			{
				// nothing to do
				return;
			}

			// The static hand-off list read by SavePlaylistActivity is emptied and replaced, so
			// any earlier selection is dropped.
			if (AppVariables.playlistToSave != null)
			{
				if (AppVariables.playlistToSave.size() > 0)
				{
					AppVariables.playlistToSave.clear();
				}
				AppVariables.playlistToSave = null;
			}

			AppVariables.playlistToSave = new ArrayList<NapTrack>();

			if (isPlayAll)
			{
				// check
				if (napList.size() < 2)
				{
					// nothing to do
					return;
				}

				// Play All saves every track row except the Play All row at index 0.
				int cnt = napList.size();
				for (int i = 1; i < cnt; ++i)
				{
					AppVariables.playlistToSave.add(napList.get(i));
				}
			}
			else
			{
				// Otherwise the single row recorded by the last long click or tap.
				AppVariables.playlistToSave.add(napList.get(longClickedTrackId));
			}

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this,SavePlaylistActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Opens AlbumDetailActivity; as in the list's click handler, the Intent takes only the class
	 * of the constructed instance.
	 */
	private void goToSelectedAlbumDetail(String albumId, String albumDetailUrl, String artist_name, String genre, String released)
	{
		Intent mIntent = new Intent();
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AlbumDetailActivity ada = new AlbumDetailActivity(albumId, albumDetailUrl, artist_name, genre, released);
		mIntent.setClass(context, ada.getClass());
		startActivity(mIntent);
	}

	/* context menu methods */
	@Override
	public void onCreateContextMenu(ContextMenu menuIn, View view, ContextMenu.ContextMenuInfo menuInfoIn)
	{
		// Only the track and album tabs build a menu; the artist tab adds no items.
		if (searchType == AppConstants.listType_track)
		{

			String title = "";
			if (isPlayAll)
			{
				title = "" + getText(R.string.play_all_songs);
			}
			else
			{
				title = "" + getText(R.string.play_song);
			}
			// The top-100 chart request type overrides the title chosen above.
			if (reqType == AppConstants.type_top100ByTorraria)
			{
				title = "" + getText(R.string.play_top_100);
			}
			menuIn.setHeaderTitle(title);
			menuIn.add(Menu.NONE, PLAY_NOW, Menu.NONE, "  " + getText(R.string.play_now)).setIcon(R.drawable.menu_play_now);
			menuIn.add(Menu.NONE, ADD_TO_QUEUE_NOW, Menu.NONE, "  " + getText(R.string.add_to_queue)).setIcon(R.drawable.menu_play_now);
			menuIn.add(Menu.NONE, SAVE_TO_PLAYLIST, Menu.NONE, "  " + getText(R.string.save_to_playlist)).setIcon(R.drawable.menu_play_now);

			// View Album and Share apply to one track, so they are left out for the Play All row.
			if (!isPlayAll)
			{
				menuIn.add(Menu.NONE, VIEW_ALBUM, Menu.NONE, "  " + getText(R.string.view_album)).setIcon(R.drawable.menu_play_now);
			}
			if (!isPlayAll)
			{
				SubMenu shareMenu = menuIn.addSubMenu("  " + getText(R.string.share));
				shareMenu.add(Menu.NONE, SHARE_EMAIL, Menu.NONE, "  Email");
				shareMenu.add(Menu.NONE, SHARE_FACEBOOK, Menu.NONE, "  Facebook");
				shareMenu.add(Menu.NONE, SHARE_TWITTER, Menu.NONE, "  Twitter");
			}

			menuIn.add(Menu.NONE, CANCEL_PLAYS, Menu.NONE, "  " + getText(R.string.cancel)).setIcon(R.drawable.menu_cancel);

		}
		else if (searchType == AppConstants.listType_album)
		{
			String title = selectedAlbumName;
			title = "" + getText(R.string.play_album);

			menuIn.setHeaderTitle(title);
			menuIn.add(Menu.NONE, PLAY_NOW, Menu.NONE, "  " + getText(R.string.play_now)).setIcon(R.drawable.menu_play_now);
			menuIn.add(Menu.NONE, ADD_TO_QUEUE_NOW, Menu.NONE, "  " + getText(R.string.add_to_queue)).setIcon(R.drawable.menu_play_now);
			menuIn.add(Menu.NONE, SAVE_TO_PLAYLIST, Menu.NONE, "  " + getText(R.string.save_to_playlist)).setIcon(R.drawable.menu_play_now);
			menuIn.add(Menu.NONE, VIEW_ALBUM, Menu.NONE, "  " + getText(R.string.view_album)).setIcon(R.drawable.menu_play_now);
			SubMenu shareMenu = menuIn.addSubMenu("  " + getText(R.string.share));
			shareMenu.add(Menu.NONE, SHARE_EMAIL, Menu.NONE, "  Email");
			shareMenu.add(Menu.NONE, SHARE_FACEBOOK, Menu.NONE, "  Facebook");
			shareMenu.add(Menu.NONE, SHARE_TWITTER, Menu.NONE, "  Twitter");
			menuIn.add(Menu.NONE, CANCEL_PLAYS, Menu.NONE, "  " + getText(R.string.cancel)).setIcon(R.drawable.menu_cancel);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem itemIn)
	{
		// Menu ids are read per tab, so searchType must still match the tab whose menu is open.
		if (searchType == AppConstants.listType_track)
		{
			switch (itemIn.getItemId())
			{
				case PLAY_NOW:
				{
					if (isPlayAll)
					{
						playAllSongs(true);
					}
					else
					{
						// -1 means no row has been recorded yet.
						if (longClickedTrackId == -1)
						{
							// nothing to do
							return true;
						}
						playSelectedSong(longClickedTrackId, true);
					}
					return true;
				}
				case ADD_TO_QUEUE_NOW:
				{
					if (isPlayAll)
					{
						playAllSongs(false);
					}
					else
					{
						if (longClickedTrackId == -1)
						{
							// nothing to do
							return true;
						}
						playSelectedSong(longClickedTrackId, false);
					}
					return true;
				}
				case SAVE_TO_PLAYLIST:
				{
					goToSaveToPlaylist();
					return true;
				}
				case VIEW_ALBUM:
				{
					// goto selected album
					if (longClickedAlbumId == null)
					{
						// nothing to do
						return true;
					}
					if (longClickedAlbumUrl == null)
					{
						// nothing to do
						return true;
					}

					goToSelectedAlbumDetail(longClickedAlbumId, longClickedAlbumUrl, longClickedArtistName, longClickedGenre, longClickedReleased);
					return true;
				}
				case CANCEL_PLAYS:
				{
					return true;
				}
				case SHARE_EMAIL:
				{
					if (napList == null)
					{
						return false;
					}
					else if (napList.size() < 1)
					{
						return false;
					}

					// For the Play All row the row's album is shared instead of a track; row 0
					// repeats the first track, so that is the first track's album.
					if (!isPlayAll)
					{
						shareSong(napList.get(longClickedTrackId).trackId, AppConstants.type_email, AppConstants.type_share_song, napList.get(longClickedTrackId).albumId);
					}
					else
					{
						shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_email, AppConstants.type_share_album, napList.get(longClickedTrackId).albumId);
					}
					return true;
				}
				case SHARE_TWITTER:
				{

					if (napList == null)
					{
						return false;
					}
					else if (napList.size() < 1)
					{
						return false;
					}
					if (!isPlayAll)
					{
						shareSong(napList.get(longClickedTrackId).trackId, AppConstants.type_twitter, AppConstants.type_share_song, napList.get(longClickedTrackId).albumId);
					}
					else
					{
						shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_twitter, AppConstants.type_share_album, napList.get(longClickedTrackId).albumId);
					}
					return true;
				}
				case SHARE_FACEBOOK:
				{
					if (napList == null)
					{
						return false;
					}
					else if (napList.size() < 1)
					{
						return false;
					}
					if (!isPlayAll)
					{
						shareSong(napList.get(longClickedTrackId).trackId, AppConstants.type_facebook, AppConstants.type_share_song, napList.get(longClickedTrackId).albumId);
					}
					else
					{
						shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_facebook, AppConstants.type_share_album, napList.get(longClickedTrackId).albumId);
					}
					return true;
				}
			}
		}
		else if (searchType == AppConstants.listType_album)
		{
			switch (itemIn.getItemId())
			{
				// Album actions need the album's tracks first; requestAlbumTracks fetches them and
				// the chosen mode is applied when they arrive.
				case PLAY_NOW:
				{
					requestAlbumTracks(PLAY_ALL);
					return true;
				}
				case ADD_TO_QUEUE_NOW:
				{
					requestAlbumTracks(ADD_TO_QUEUE);
					return true;
				}
				case SAVE_TO_PLAYLIST:
				{
					requestAlbumTracks(SAVE_TO_PLAYLISTS);
					return true;
				}
				case VIEW_ALBUM:
				{
					// View Album uses the fields filled by the long-click listener.
					if (selectedAlbumId == null)
					{
						// nothing to do
						return true;
					}
					goToSelectedAlbumDetail(selectedAlbumId, selectedAlbumDetailUrl, selectedArtistName, selectedGenre, selectedAlbumReleased);
					return true;
				}
				case CANCEL_PLAYS:
				{
					return true;
				}
				case SHARE_EMAIL:
				{
					if (napList == null)
					{
						return false;
					}
					else if (napList.size() < 1)
					{
						return false;
					}
					// Album shares index napList by longClickedTrackId, the long-clicked row.
					shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_email, AppConstants.type_share_album, napList.get(longClickedTrackId).albumId);
					return true;
				}
				case SHARE_TWITTER:
				{
					if (napList == null)
					{
						return false;
					}
					else if (napList.size() < 1)
					{
						return false;
					}
					shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_twitter, AppConstants.type_share_album, napList.get(longClickedTrackId).albumId);
					return true;
				}
				case SHARE_FACEBOOK:
				{
					if (napList == null)
					{
						return false;
					}
					else if (napList.size() < 1)
					{
						return false;
					}
					Log.e("", "id: " + napList.get(longClickedTrackId).albumId);

					shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_facebook, AppConstants.type_share_album, napList.get(longClickedTrackId).albumId);
					return true;
				}
			}
		}
		// Ids not handled above, and every id in the artist tab, go to the superclass.
		return super.onContextItemSelected(itemIn);
	}

	/* for album detail support */
	private void requestAlbumTracks(int state)
	{
		// Both fields are set before sending so netResultReceived treats the response as album
		// tracks for this mode.
		didLoadAlbumTracks = true;
		mState = state;
		networkController = NetworkController.getInstance();
		try
		{
			// If sending throws, the exception is swallowed and the connecting flag and progress
			// dialog after it are skipped.
			networkController.trackByAlbumTransaction_(selectedAlbumId, this);
			isInConnectingState = true;
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
					getText(R.string.cancel_text), this);
		}
		catch (Exception except)
		{
		}
	}

	/**
	 * Plays, queues or saves to a playlist the loaded album tracks, depending
	 * on mState.
	 */
	private void playOrEnqueueOrPlaylistAll(ArrayList<NapTrack> naplist)
	{
		if (naplist.size() < 1)
		{
			// nothing to do
			return;
		}
		if (MusicPlayerService.playerQueue.size() < 1)
		{
			if (mState == ADD_TO_QUEUE)
			{
				// queue is empty, so start playback instead
				mState = PLAY_ALL;
			}
		}
		switch (mState)
		{

			case PLAY_ALL:
			{
				// Set to the old queue size so playback starts at the first album track: with 4
				// queued, the index is 4.
				MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
				MusicPlayerService.playerQueue.addAll(naplist);
				saveQueueIntoDb();
				// The album tracks stay queued and saved even when the service is missing.
				if(acService==null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{	
							errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text),
									dialogListener);
						}
					});
					break;
				}
				// showDialogBox is posted to the UI thread because this runs from
				// netResultReceived.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{	
						showDialogBox();
					}
				});
				
				/* start playback */
				mHandler.postDelayed(preparePlayback, 100);

				break;
			}
			case ADD_TO_QUEUE:
			{
				MusicPlayerService.playerQueue.addAll(naplist);
				saveQueueIntoDb();
				break;
			}
			case SAVE_TO_PLAYLISTS:
			{
				// Same sign-up check and hand-off as goToSaveToPlaylist, but every album track is
				// saved.
				if ("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0)
				{
					confirmSignupTorraria(getText(R.string.anonymous_user_save_playlist_msg)+"");
				}
				else
				{
					if (naplist.size() < 1)
					{
						// nothing to do
						break;
					}

					if (AppVariables.playlistToSave != null)
					{
						if (AppVariables.playlistToSave.size() > 0)
						{
							AppVariables.playlistToSave.clear();
						}
						AppVariables.playlistToSave = null;
					}

					AppVariables.playlistToSave = new ArrayList<NapTrack>();
					AppVariables.playlistToSave.addAll(naplist);
					Intent mIntent = new Intent();
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.setClass(this, SavePlaylistActivity.class);
					startActivity(mIntent);
				}
				break;
			}
			default :
			{
				break;
			}
		}
	}

}
