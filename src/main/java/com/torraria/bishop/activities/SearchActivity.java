/*
 * Searches a music catalogue by artist, album or song and shows the results in one list, with past
 * search terms kept in a history list. Each do*Search call sends a request through
 * NetworkController with this activity as handler, and netResultReceived later routes the reply
 * one of three ways: shown as search results, appended to the player queue, or used as an album's
 * tracks for a context-menu action. The result adapters, the click and long-press listeners and
 * the context menu all read the same napList and the row fields recorded on the last press.
 * Playback always goes the same way: tracks are added to the static MusicPlayerService queue, a
 * loading dialog appears, and preparePlayback runs 100 ms later to start the track and open the
 * player screen.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapListAdapter;
import com.torraria.bishop.adapters.StringListAdapter;
import com.torraria.bishop.controllers.DBTaskManager;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.controls.TabButton;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;
import com.torraria.bishop.util.PreviousAPIHandler;

import java.util.ArrayList;

/**
 * Serves as the result handler for its own network requests, as the click listener for the tab
 * buttons, the search field and the clear-history button, and as the dialog listener for its
 * progress and error dialogs.
 */
public class SearchActivity extends BishopActivity implements NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener
{

	/**
	 * All three result adapters wrap the same napList, so only one set of results exists at a
	 * time. Each adapter is created on the first result of its type and reused after that.
	 */
	private NapListAdapter albumListAdapter;
	private NapListAdapter artistListAdapter;
	private StringListAdapter historyListAdapter;
	private NapListAdapter trackListAdapter;
	
	/**
	 * Holds the rows of the latest search. New results clear and refill this same list instead of
	 * replacing it, so every adapter keeps pointing at live data. In the track list, row 0 acts as
	 * the "play all" row.
	 */
	private ArrayList<NapTrack> napList = null;
	/**
	 * Set by each do*Search before its request goes out. It picks the context menu and the context
	 * actions, and it is saved and restored with the instance state.
	 */
	private int searchType;
	/**
	 * Every search sets this true, which sends its reply to the result-display branch of
	 * netResultReceived. When it is false, a reply is added to the player queue instead.
	 */
	private boolean requestSearch = true;
	final Context context = this;
	final SearchActivity instance = this;
	/**
	 * Search terms shown in the history list. The history adapter wraps this list object.
	 */
	private ArrayList<String> historyList = new ArrayList<String>();
	private EditText searchInput;

	private String lastSearchTerm;

	private int prev_item_position;

	/**
	 * Runs preparePlayback on the main thread after a 100 ms delay, once the loading dialog is up.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Starts the track at MusicPlayerService.currentSongIndex and opens the player screen. Each
	 * caller sets that index and fills the queue before posting this runnable.
	 */
	private Runnable preparePlayback = new Runnable()
	{
		public void run()
		{
			try
			{
				// An anonymous user gets the login prompt instead of playback.
				if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user"))
				{
					// The index points at the first track just added. For example, a queue of 3
					// extended by 2 gives index 3.
					acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackId, true);

					Intent next = new Intent();
					// CLEAR_TOP reuses an existing player screen on the back stack instead of
					// stacking a new one.
					next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					next.setClass(context, MusicPlayerActivity.class);
					startActivity(next);
				}
				else
				{
					loginRequired();
				}
			}
			catch (RemoteException ex)
			{
				Log.e(getClass().getName(), ex.toString());
			}
		}
	};

	/**
	 * Becomes true once a new term is added to the history during this activity's life.
	 */
	private boolean didChangeHistory;

	/**
	 * Is true only after a search started by tapping a history row. Every do*Search resets it to
	 * false.
	 */
	private boolean clickedFromHistory;

	private String mSearchTerm;

	/**
	 * Row values recorded on a long press, or on a tap while music is playing. The track context
	 * menu's "view album" and share items read them.
	 */
	private String longClickedAlbumId;

	private String longClickedGenre;

	private String longClickedAlbumUrl;

	private String longClickedArtistName;

	private String longClickedReleased;

	/**
	 * Row values recorded only on a long press. The album context menu reads them, and
	 * requestAlbumTracks sends selectedAlbumId.
	 */
	private String selectedAlbumName;

	private String selectedArtistName;

	private String selectedAlbumId;

	private String selectedAlbumDetailUrl;

	private String selectedArtistId;

	private String selectedGenre;

	private String selectedAlbumReleased;

	final DialogInterface.OnClickListener dialogListener = this;

	/**
	 * The history row that is currently highlighted, so its normal background can be put back
	 * later.
	 */
	private View pre_selected_view = null;

	private String searchInputText;

	/**
	 * True when the pressed track row is row 0. It makes the context menu and its actions work on
	 * all rows from 1 onward.
	 */
	private boolean isPlayAll = false;
	
	/**
	 * Stays -1 until a row has been pressed. Track play and enqueue actions return early while it
	 * is -1.
	 */
	private int longClickedTrackId = -1;
	private boolean didLoadAlbumTracks = false; // for loading view all songs
	private int mState; // 0. Clicked Play Now, 1. Clicked Add to Queue, 2. Clicked
											// Save to Playlist

	private int errorCode;

	/**
	 * Handed to the superclass in onClick(DialogInterface, int) so the superclass can handle the
	 * dialog that was clicked.
	 */
	private AlertDialog errorDialog;
	
	/**
	 * These values follow the mState numbering and serve as the case labels in
	 * playOrEnqueueOrPlaylistAll.
	 */
	private final int PLAY_ALL = 0;
	private final int ADD_TO_QUEUE = 1;
	private final int SAVE_TO_PLAYLISTS = 2;
	
	/**
	 * Stops a running request and drops its dialog before the state is saved. The search text and
	 * type are stored so onRestoreInstanceState can run the same search again.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		if(isInConnectingState)
		{
			networkController.closeNetwork();
		}
		// With this flag false, a reply that still arrives is ignored by netResultReceived.
		isInConnectingState = false;
		if (progressDialog != null)
			progressDialog.dismiss();
		savedInstanceState.putString("searchInputText", ((EditText) findViewById(R.id.SearchInput)).getText().toString());
		savedInstanceState.putInt("searchType", searchType);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Puts the saved text back into the search field and runs the search again with the saved
	 * type.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		searchInputText = savedInstanceState.getString("searchInputText");
		((EditText) findViewById(R.id.SearchInput)).setText(searchInputText);
		// An empty saved text restores the field only and sends no request.
		if (((EditText) findViewById(R.id.SearchInput)).getText().toString().length() > 0)
		{
			searchType = savedInstanceState.getInt("searchType");
			// Cases 0, 1 and 2 run the artist, album and song search. Any other value falls back
			// to the artist search.
			switch (searchType)
			{
				case 0:
					doArtistSearch(((EditText) findViewById(R.id.SearchInput)).getText().toString());
					break;
				case 1:
					doAlbumSearch(((EditText) findViewById(R.id.SearchInput)).getText().toString());
					break;
				case 2:
					doSongSearch(((EditText) findViewById(R.id.SearchInput)).getText().toString());
					break;
				default:
					doArtistSearch(((EditText) findViewById(R.id.SearchInput)).getText().toString());
					break;
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The platform requires window features to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.search_screen);
		// skip the slide in and slide out animation where the platform supports it
		if (android.os.Build.VERSION.SDK_INT > 4)
		{
			PreviousAPIHandler ph = new PreviousAPIHandler(this);
			ph.OverridePendingTransition(0, 0);
		}
		((TextView) findViewById(R.id.title_bar_title)).setText(R.string.search_screen_title);
		((TextView) findViewById(R.id.title_bar_title)).setGravity(Gravity.LEFT);
		((TextView) findViewById(R.id.title_bar_title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.torraria_white_kittyhead, 0, 0, 0);
		((TextView) findViewById(R.id.title_bar_logo)).setVisibility(View.VISIBLE);
				
		searchInput = (EditText) findViewById(R.id.SearchInput);
		// Shows a search key on the soft keyboard. Pressing it reaches the editor-action listener
		// set below.
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);

		((TabButton) findViewById(R.id.button_artist)).setSelected(true);
		((TabButton) findViewById(R.id.button_artist)).setOnClickListener(this);
		((TabButton) findViewById(R.id.button_album)).setOnClickListener(this);
		((TabButton) findViewById(R.id.button_song)).setOnClickListener(this);

		((Button) findViewById(R.id.SearchClearHistory)).setOnClickListener(this);

		// Created before any adapter, because every adapter wraps this list.
		napList = new ArrayList<NapTrack>();
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			// The keyboard's search action always runs an artist search, whichever tab is
			// selected.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (isInConnectingState)
				{
					// Returning false while a request is running leaves the action unconsumed, so
					// no second request starts.
					return false;
				}
				doArtistSearch(v.getText().toString());
				return true;
			}
		});
		searchInput.setOnClickListener(this);
		((CustomListView) findViewById(R.id.SearchResultsList)).setOnCreateContextMenuListener(this);
		
		// Fills the history list from the database when the screen opens.
		loadHistoryList();

		Intent intent = getIntent();
		if (intent != null)
		{
			// A caller can pass a "searchTerm" extra. The screen then opens with that term filled
			// in and an artist search running.
			if (intent.getStringExtra("searchTerm") != null)
			{
				searchInput.setText(intent.getStringExtra("searchTerm"));
				doArtistSearch(intent.getStringExtra("searchTerm"));
			}
		}
		redirectActivity(this);
	}

	@Override
	public void onDestroy()
	{
		// Closes any running request and dismisses both this screen's loading dialog and the
		// shared player dialog.
		super.onDestroy();
		if(isInConnectingState)
		{
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		if (progressDialog != null)
			progressDialog.dismiss();
		if (MusicPlayerService.progressDialog != null)
			MusicPlayerService.progressDialog.dismiss();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Registers this screen with the navigation bar and marks the search icon before the base
		// class resumes.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(R.id.search_button_tab);
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * Starts an artist search. A term shorter than one character does nothing, so the tabs and the
	 * list stay as they are.
	 */
	public void doArtistSearch(String searchTerm)
	{
		// Clearing this flag routes the reply to the search branch and not to the album-track
		// branch.
		didLoadAlbumTracks = false; // for loading view all Songs
		int termLength = searchTerm.length();
		if (termLength >= 1)
		{
			this.hideHistoryControls();
			clickedFromHistory = false;

			mSearchTerm = searchTerm;

			AppVariables.trackEventOrigin = "53"; // Search Screen
			// The dialog's cancel button calls back into onClick(DialogInterface, int) on this
			// activity.
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
			searchType = AppConstants.listType_artist;

			networkController = NetworkController.getInstance();
			networkController.searchTransaction_(searchTerm, AppConstants.listType_artist,this);
			// Set after the request is sent. netResultReceived acts on a reply only while this
			// flag is true.
			isInConnectingState = true;
			requestSearch = true;

			((TabButton) findViewById(R.id.button_artist)).setSelected(true);
			((TabButton) findViewById(R.id.button_album)).setSelected(false);
			((TabButton) findViewById(R.id.button_song)).setSelected(false);
		}
	}

	/**
	 * Same steps as doArtistSearch, but it searches albums and selects the album tab.
	 */
	public void doAlbumSearch(String searchTerm)
	{
		didLoadAlbumTracks = false; // for loading view all Songs
		int termLength = searchTerm.length();
		if (termLength >= 1)
		{
			this.hideHistoryControls();
			clickedFromHistory = false;

			mSearchTerm = searchTerm;

			AppVariables.trackEventOrigin = "53";
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
			searchType = AppConstants.listType_album;

			networkController = NetworkController.getInstance();
			networkController.searchTransaction_(searchTerm, AppConstants.listType_album, this);
			isInConnectingState = true;
			requestSearch = true;

			((TabButton) findViewById(R.id.button_artist)).setSelected(false);
			((TabButton) findViewById(R.id.button_album)).setSelected(true);
			((TabButton) findViewById(R.id.button_song)).setSelected(false);

		}
	}

	/**
	 * Same steps as doArtistSearch, but it searches songs and selects the song tab.
	 */
	public void doSongSearch(String searchTerm)
	{
		didLoadAlbumTracks = false; // for loading view all Songs
		int termLength = searchTerm.length();
		if (termLength >= 1)
		{
			this.hideHistoryControls();
			clickedFromHistory = false;

			mSearchTerm = searchTerm;

			AppVariables.trackEventOrigin = "53";
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
			searchType = AppConstants.listType_track;

			networkController = NetworkController.getInstance();
			networkController.searchTransaction_(searchTerm, AppConstants.listType_track, this);
			isInConnectingState = true;
			requestSearch = true;

			((TabButton) findViewById(R.id.button_artist)).setSelected(false);
			((TabButton) findViewById(R.id.button_album)).setSelected(false);
			((TabButton) findViewById(R.id.button_song)).setSelected(true);

		}
	}

	/**
	 * Hides the history list together with its clear-history background, label and button. Only a
	 * new activity started by clearHistory shows them again.
	 */
	private void hideHistoryControls()
	{
		((CustomListView) findViewById(R.id.SearchResultsList_history)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.BgSearchClearHistory)).setVisibility(View.GONE);	
		((TextView)findViewById(R.id.TextSearchClearHistory)).setVisibility(View.GONE);
		((Button)findViewById(R.id.SearchClearHistory)).setVisibility(View.GONE);
	}

	/**
	 * Keeps at most one shared loading dialog by dismissing the old one before showing a new one
	 * without a cancel button. onDestroy and the player side can dismiss it.
	 */
	private void showDialogBox()
	{
		if (MusicPlayerService.progressDialog != null)
			MusicPlayerService.progressDialog.dismiss();
		MusicPlayerService.progressDialog = NapUtils.showProgressDialogWithoutButton(this, getText(R.string.progress_dialog_loading_text), this);
	}

	/**
	 * Handles every reply to this screen's requests. After error and re-login checks,
	 * didLoadAlbumTracks and requestSearch pick how the reply's track list is used.
	 */
	public void netResultReceived(NetworkResponse netres)
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch(Exception ex){}

		// Proceeds only when checkNetworkError finds no network error.
		if (!checkNetworkError(netres))
		{
			// A reply that calls for a reload after login starts that reload and is otherwise
			// ignored.
			if (reloadAfterLogin(netres))
			{
				reload();
			}
			else
			{
				// Replies that arrive after the request was dropped in onSaveInstanceState or
				// onDestroy fail this check and are discarded.
				if (isInConnectingState)
				{
					isInConnectingState = false;
					if (netres.errorCodeName != null)
					{
						// The comparison ignores case and surrounding spaces. An unauthorized
						// reply starts the session-error flow, and any other error text appears in
						// an alert.
						if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim()))
						{
							sessionError();
						}
						else
						{
							final String errorMessage = netres.errorCodeName;
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, getText(R.string.ok_button_text), dialogListener);
								}
							});
						}
					}
					else
					{
						// This is the reply to requestAlbumTracks from the album context menu.
						if (didLoadAlbumTracks) // for load view all songs
						{
							// This local list hides the napList field, so the search results on
							// screen stay unchanged.
							ArrayList<NapTrack> napList = new ArrayList<NapTrack>();
							int cnt = 0; // the last entry of the list is dropped before use
							try
							{
								cnt = ((ArrayList<NapTrack>) netres.response).size();
							}
							catch (Exception ex)
							{
								// A response that is not a track list ends the handler, and
								// didLoadAlbumTracks stays true.
								return;
							}
							if (cnt > 0)
							{
								if (napList != null)
								{
									napList.clear();
								}
								napList.addAll((ArrayList<NapTrack>) netres.response);
								// Five returned tracks leave four for the action. A single
								// returned track is kept as it is.
								if (napList.size() > 1)
								{
									napList.remove(napList.size() - 1); // remove last one
								}

								playOrEnqueueOrPlaylistAll(napList);
							}
							// Reset after the action so the next reply goes back to normal
							// routing.
							didLoadAlbumTracks = false;
						}
						else if (!requestSearch)
						{
							// Adds every returned track to the end of the player queue and plays
							// from the first one added.
							int cnt = 0;
							try
							{
								cnt = ((ArrayList<NapTrack>) netres.response).size();
							}
							catch (Exception ex)
							{
								// A response that cannot be read as a track list closes the
								// screen.
								finish();
								return;
							}
							if (cnt <= 0)
								return;

							// The index is taken before addAll, so it lands on the first new
							// track.
							MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
							MusicPlayerService.playerQueue.addAll((ArrayList<NapTrack>) netres.response);
							saveQueueIntoDb();
							// With no player service connection, the tracks stay queued and only
							// an "unable to play" alert appears.
							if (acService == null)
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play),
												getText(R.string.ok_button_text), dialogListener);
									}
								});
							}
							else
							{
								showDialogBox();
								mHandler.postDelayed(preparePlayback, 100);
							}
						}
						else
						{
							// Shows the reply as search results.
							int cnt = 0;
							try
							{
								cnt = ((ArrayList<NapTrack>) netres.response).size();
							}
							catch (Exception ex)
							{
								// A response that cannot be read as a track list closes the
								// screen.
								finish();
								return;
							}

							InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							// Hides the soft keyboard so the result list is fully visible.
							mgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

							if (cnt > 0)
							{
								final ArrayList<NapTrack> results = (ArrayList<NapTrack>) netres.response;
								// Changes to the list and the adapter notices have to run on the
								// UI thread, so napList is refilled there.
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										if (napList != null)
										{
											napList.clear();
										}
										napList.addAll(results);
										if (artistListAdapter != null) artistListAdapter.notifyDataSetChanged();
										if (albumListAdapter != null) albumListAdapter.notifyDataSetChanged();
										if (trackListAdapter != null) trackListAdapter.notifyDataSetChanged();
									}
								});

								// add the search term to the history list if
								// it does not exist yet and the user is signed in
								boolean exist = false;
								// Terms match when they are equal after trimming and ignoring
								// case. For example, "Jazz " matches "jazz", so no second entry is
								// added.
								for (int i = 0; i < historyList.size(); i++)
								{
									if (historyList.get(i).trim().equalsIgnoreCase(mSearchTerm.trim()))
									{
										exist = true;
										break;
									}
								}
								// Only a signed-in user with an auth id and a non-empty session
								// key gets terms added to the history.
								if (!exist && !"anonymous_user".equals(AppVariables.user.authId) && AppVariables.user.authId.length() != 0 && !"".equals(AppVariables.user.sessionKey))
								{
									historyList.add(mSearchTerm);

									// Terms of two or more characters are also saved to the
									// database. A one-character term such as "a" appears only in
									// this session's list.
									if (mSearchTerm.length() > 1)
									{
										runOnUiThread(new Runnable()
										{
											public void run()
											{
												new DBTaskManager(context, 6, mSearchTerm).execute(new String[]
												{ "" });
											}
										});
										lastSearchTerm = mSearchTerm;
									}
									didChangeHistory = true;
								}

								// The reply's request type, not searchType, picks the adapter. A
								// reply to an earlier tab's search still lands in the adapter of
								// its own type.
								if (netres.requestType == NetworkController.CMD_SEARCH_ARTIST)
								{
									if (artistListAdapter == null)
									{
										createNapListAdapter(AppConstants.listType_artist, artistListAdapter);
									}
									else
									{
										updateNapListAdapter(AppConstants.listType_artist, artistListAdapter);
									}
								}
								else if (netres.requestType == NetworkController.CMD_SEARCH_ALBUM)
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
								else if (netres.requestType == NetworkController.CMD_SEARCH_SONG)
								{
									if (trackListAdapter == null)
									{
										createNapListAdapter(AppConstants.listType_track, trackListAdapter);
									}
									else
									{
										updateNapListAdapter(AppConstants.listType_track, trackListAdapter);
									}
								}
							}
							else
							{
								// The server's message is shown when it has one. Otherwise the
								// local "no result found" text is used.
								final String dialogMessage = netres.message != null ? netres.message : "" + getText(R.string.no_result_found);
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										AlertDialog builder = new AlertDialog.Builder(instance).setMessage(dialogMessage).setNeutralButton(getText(R.string.ok_button_text),
												null).show();
									}
								});
							}
						}
					}
				}

			}

		}
	}

	/**
	 * Creates the adapter for the given type over napList and stores it in the matching field. It
	 * then attaches the adapter and sets the long-press and tap handlers, all on the UI thread.
	 */
	private void createNapListAdapter(final int type, final NapListAdapter adapter)
	{
		runOnUiThread(new Runnable()
		{
			// Starts as the passed adapter, which is null when called from netResultReceived, and
			// is replaced in each matching branch.
			NapListAdapter napListAdapter = adapter;
			int listType = type;

			public void run()
			{
				if (type == AppConstants.listType_artist)
				{
					napListAdapter = new NapListAdapter(context, napList, listType);
					artistListAdapter = napListAdapter;
				}
				else if (type == AppConstants.listType_album)
				{
					napListAdapter = new NapListAdapter(context, napList, listType);
					albumListAdapter = napListAdapter;
				}
				else if (type == AppConstants.listType_track)
				{
					// Only the track adapter gets the extra true argument.
					napListAdapter = new NapListAdapter(context, napList, listType, true);
					trackListAdapter = napListAdapter;
				}

				((CustomListView) findViewById(R.id.SearchResultsList)).setAdapter(napListAdapter);
				// long click stores the pressed row for the context menu
				((CustomListView) findViewById(R.id.SearchResultsList)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					// Records the pressed row for the context menu. The id is used directly as an
					// index into napList.
					public boolean onItemLongClick(AdapterView<?> lv, View v, int position, long id)
					{
						// A long press on row 0 makes the context menu act on all tracks from row
						// 1 onward.
						if(position == 0)
						{
							isPlayAll = true;
						}
						else
						{
							isPlayAll = false;
						}
						longClickedTrackId = (int)id;
						longClickedAlbumId = napList.get((int) id).albumId;
						longClickedAlbumUrl = napList.get((int) id).albumDetailUrl;
						longClickedArtistName = napList.get((int) id).artistName;
						longClickedGenre = napList.get((int) id).genre;
						longClickedReleased = napList.get((int) id).albumReleased;
						selectedAlbumId = napList.get((int) id).albumId;
						selectedAlbumDetailUrl = napList.get((int) id).albumDetailUrl;
						selectedAlbumName = napList.get((int) id).albumTitle;
						selectedArtistName = napList.get((int) id).artistName;
						selectedArtistId = napList.get((int) id).artistId;
						selectedGenre = napList.get((int) id).genre;
						selectedAlbumReleased = napList.get((int) id).albumReleased;
						
						// Returning false leaves the long press unconsumed, so the list goes on to
						// open the context menu that onCreateContextMenu builds.
						return false;
					}
				});
				

				// Sets the tap handler for this result type.
				registerAdapterListener(type);

			}
		});
	}

	/**
	 * Reattaches an existing adapter for the given type, sets its tap handler again and refreshes
	 * it on the UI thread. The progress indicator in the title bar is also turned on.
	 */
	private void updateNapListAdapter(final int type, final NapListAdapter adapter)
	{
		runOnUiThread(new Runnable()
		{
			NapListAdapter napListAdapter = adapter;

			public void run()
			{
				((CustomListView) findViewById(R.id.SearchResultsList)).setAdapter(napListAdapter);
				registerAdapterListener(type);
				napListAdapter.notifyDataSetChanged();
				instance.setProgressBarIndeterminateVisibility(true);
			}
		});
	}

	/**
	 * Sets the tap behaviour of the result list for one result type. Artists and albums open a
	 * detail screen, and tracks either play or open the context menu.
	 */
	private void registerAdapterListener(final int type)
	{
		((CustomListView) findViewById(R.id.SearchResultsList)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> lv, View v, int position, long id)
			{ 
				// Taps on an empty result list do nothing.
				if (napList.size() > 0)
				{
					if (type == AppConstants.listType_artist)
					{
						Intent next = new Intent();
						next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// An instance is built from the tapped row, but the intent uses only its
						// class to start the screen.
						ArtistDetailActivity ada = new ArtistDetailActivity(napList.get((int) id));
						next.setClass(context, ada.getClass());
						startActivity(next);
					}
					else if (type == AppConstants.listType_track)
					{
						// play the tapped song, or all songs for the first row
						try
						{
							// While music plays, a tap records the row and opens the context menu,
							// so the user can choose between playing now and queueing.
							if (acService.isPlaying())
							{
								// As with a long press, row 0 stands for all tracks.
								if (id == 0)
								{
									isPlayAll = true;
								}
								else
								{	
									isPlayAll = false;
								}
								longClickedTrackId = (int) id;
								longClickedAlbumId = napList.get((int) id).albumId;
								longClickedAlbumUrl = napList.get((int) id).albumDetailUrl;
								longClickedArtistName = napList.get((int) id).artistName;
								longClickedGenre = napList.get((int) id).genre;
								longClickedReleased = napList.get((int) id).albumReleased;
								v.showContextMenu();
							}
							else
							{
								// With nothing playing, a tap plays at once: row 0 plays every
								// track, and any other row plays that track.
								if(id == 0)
								{	
									isPlayAll = true;
									playAllSongs(true);
								}
								else
								{
									isPlayAll = false;
									playSelectedSong((int) id, true);
								}
							}
						}
						catch (Exception ex)
						{
						}

					}
					else if (type == AppConstants.listType_album)
					{
						Intent next = new Intent();
						next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						AlbumDetailActivity ada = new AlbumDetailActivity(napList.get((int) id).albumId,napList.get((int) id).albumDetailUrl, napList.get((int) id).artistName, napList.get((int) id).genre, napList.get((int) id).albumReleased);
						next.setClass(context, ada.getClass());
						startActivity(next);
					}
				}
			}
		});
	}

	/**
	 * Reads the saved search terms from the database into historyList and binds them to the
	 * history list view. Any exception leaves the list empty and unbound.
	 */
	private void loadHistoryList()
	{
		DatabaseController dbc = DatabaseController.getInstance(context);
		try
		{
			// The field starts out non-null, so this line gives it a fresh empty list before the
			// database rows are added.
			if (historyList != null)
				historyList = new ArrayList<String>();
			if (historyList.size() > 0)
				historyList.clear();
			historyList.addAll(dbc.getSearchHistory());
			this.bindHistoryList();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Shows the history list. When historyList is empty, no adapter is set.
	 */
	private void bindHistoryList()
	{
		if (historyList.size() >= 1)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (historyListAdapter == null)
					{
						historyListAdapter = new StringListAdapter(context, historyList);
						((CustomListView) findViewById(R.id.SearchResultsList_history)).setAdapter(historyListAdapter);
						// Sets the tap, focus and selection handlers for the history list.
						registerAdapterListener();
					}
					else
					{
						((CustomListView) findViewById(R.id.SearchResultsList_history)).setAdapter(historyListAdapter);
						registerAdapterListener();
						historyListAdapter.notifyDataSetChanged();
						instance.setProgressBarIndeterminateVisibility(true);
					}
				}
			});
		}
	}

	/**
	 * Sets the history list handlers. A tap runs that term as an artist search, and keyboard
	 * selection moves a highlight between rows.
	 */
	private void registerAdapterListener()
	{
		((CustomListView) findViewById(R.id.SearchResultsList_history)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> lv, View v, int position, long id)
			{
				searchInput.setText(historyList.get((int) id).toString());
				doArtistSearch(historyList.get((int) id).toString());
				// Set after doArtistSearch, because that call resets the flag to false.
				clickedFromHistory = true;
			}
		});
		
		// restore the row background when the list loses focus
		((CustomListView) findViewById(R.id.SearchResultsList_history)).setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			// When the list loses focus, the highlighted row gets its normal background back.
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (pre_selected_view != null && !hasFocus)
				{
					// The normal background alternates with the row: position 3 gives (3 + 1) % 2
					// == 0 and takes the first colour, while position 2 takes the second.
					if ((prev_item_position + 1) % 2 == 0)
					{
						pre_selected_view.setBackgroundColor(0xEEFFFFFF);
					}
					else
					{
						pre_selected_view.setBackgroundColor(0xEEEEEEEE);
					}
				}
			}
		});
		
		((CustomListView) findViewById(R.id.SearchResultsList_history)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			
			@Override
			public void onItemSelected(AdapterView parentView, View childView, int position, long id)
			{
				// Highlights the new row first, then restores the previous one using the stored
				// position.
				childView.setBackgroundColor(0xEE8DEEEE);
				if(pre_selected_view != null)
				{
					if ((prev_item_position + 1) % 2 == 0)
					{
						pre_selected_view.setBackgroundColor(0xEEFFFFFF);
					}
					else
					{
						pre_selected_view.setBackgroundColor(0xEEEEEEEE);
					}
				}
				// Remembered so the next selection or a focus loss can restore this row's
				// background.
				prev_item_position = position;
				pre_selected_view = childView;
				
			}

			@Override
			public void onNothingSelected(AdapterView parentView)
			{
			}
		});
	}

	/**
	 * go to genre detail page
	 */
	public void goToNextView(String genreId)
	{
		// The genre detail screen reads its request type and genre id from these shared variables,
		// so they must be set before it starts.
		AppVariables.artistAlbumSongView_reqType = AppConstants.type_genre;
		AppVariables.artistAlbumSongView_genreId = genreId;

		Intent next = new Intent();
		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		next.setClass(context, ArtistAlbumSongViewActivity.class);
		startActivity(next);
	}
	
	/**
	 * Removes all saved search terms, then closes this screen and opens a new one, so it starts
	 * with an empty history.
	 */
	private void clearHistory()
	{
		DatabaseController dbc = DatabaseController.getInstance(context);
		dbc.clearSearchHistory();
		
		finish();
		Intent next = new Intent();
		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		next.setClass(this, SearchActivity.class);
		startActivity(next);
	}

	/**
	 * The clear-history button clears the history. Any other view needs non-empty search text, and
	 * a tab button then runs its search.
	 */
	public void onClick(View view) 
	{ 
		if(view.getId() == R.id.SearchClearHistory)
	 	{
			clearHistory();
	 	}
		else
		{
			
			// Tapping the search field hides the history before the text check, even when the
			// field is empty.
			if (view.getId() == R.id.SearchInput)
				this.hideHistoryControls();
			
			if (((EditText) findViewById(R.id.SearchInput)).getText() == null || ((EditText) findViewById(R.id.SearchInput)).getText().toString().length() < 1)
				return;
			AppVariables.trackEventOrigin = "53"; // Search Screen
	
			if (view.getId() == R.id.button_artist)
			{
				doArtistSearch(((EditText) findViewById(R.id.SearchInput)).getText().toString());
			}
			else if (view.getId() == R.id.button_album)
			{
				doAlbumSearch(((EditText) findViewById(R.id.SearchInput)).getText().toString());
			}
			else if (view.getId() == R.id.button_song)
			{
				doSongSearch(((EditText) findViewById(R.id.SearchInput)).getText().toString());
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The error dialog is handed to the superclass first, because super.onClick depends on it.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
	}

	/**
	 * Adds one result row to the player queue and saves the queue. When willPlay is true, or the
	 * queue was empty, it also starts that track.
	 */
	private void playSelectedSong(int songIndex, boolean willPlay)
	{
		// An empty queue forces playback, so "add to queue" on an empty queue still starts the
		// track.
		boolean play = MusicPlayerService.playerQueue.size() < 1 ? true : willPlay;
		NapTrack track = napList.get(songIndex);
		// This sets the field on the row object itself, which is the same object placed in the
		// queue.
		track.trackEventType = "5001";
		MusicPlayerService.playerQueue.add(track);
		this.saveQueueIntoDb();

		if (play)
		{
			// Points at the track just added. For example, a queue of 3 grows to 4, and the index
			// becomes 3.
			MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size() - 1;
			if (acService == null)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text), dialogListener);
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

	/**
	 * Adds rows 1 to the end of napList to the player queue. Row 0 is the "play all" row, so with
	 * fewer than two rows nothing happens.
	 */
	private void playAllSongs(boolean willPlay)
	{
		// skip item 0 and add the rest to the player queue
		if(napList.size() >= 2)
		{
			// An empty queue forces playback, just as in playSelectedSong.
			boolean play = MusicPlayerService.playerQueue.size() < 1 ? true	: willPlay;
			int cnt = napList.size();
			// Enqueue only: the tracks are added and saved, and currentSongIndex stays the same.
			if(!play)
			{
				for(int i=1; i< cnt; i++)
				{	
					MusicPlayerService.playerQueue.add(napList.get(i));
				}
				this.saveQueueIntoDb();
			}
			else
			{
				if (acService != null)
				{
					
					showDialogBox();
					// Taken before the rows are added. For example, with 4 rows and a queue of 2,
					// the index is 2 and the queue grows to 5.
					MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
					for(int i=1; i< cnt; i++)
					{	
						MusicPlayerService.playerQueue.add(napList.get(i));
					}
					this.saveQueueIntoDb();
					mHandler.postDelayed(preparePlayback, 100);
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text), dialogListener);
						}
					});
				}
			}
		}
	}

	/**
	 * Fills AppVariables.playlistToSave with the pressed track, or with every track for the
	 * play-all row, and opens the save-playlist screen. Anonymous users get a sign-up prompt.
	 */
	private void goToSaveToPlaylist()
	{
		if ("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0)
		{
			this.confirmSignupTorraria("" + getText(R.string.anonymous_user_save_playlist_msg));
		}
		else
		{
			if (napList.size() >= 1)
			{	
				// The shared list is emptied and replaced, so no tracks from an earlier save carry
				// over.
				if (AppVariables.playlistToSave != null)
				{
					if (AppVariables.playlistToSave.size() > 0)
						AppVariables.playlistToSave.clear();
					AppVariables.playlistToSave = null;
				}
				AppVariables.playlistToSave = new ArrayList<NapTrack>();
				if(isPlayAll)
				{
					if(napList.size() >= 2)
					{
						int cnt = napList.size();
						for (int i = 1;i < cnt; i++)
						{
							AppVariables.playlistToSave.add(napList.get(i));
						}
					}
					else
					{
						// The play-all row with no tracks after it saves nothing and does not open
						// the screen.
						return;
					}
				}
				else
				{
					// The index comes from the last pressed row, recorded by the long-press or tap
					// handler.
					AppVariables.playlistToSave.add(napList.get(longClickedTrackId));
				}
				Intent next = new Intent();
				next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				next.setClass(this, SavePlaylistActivity.class);
				startActivity(next);
			}
		}
	}

	/**
	 * Opens the album detail screen for the given album.
	 */
	private void goToSelectedAlbumDetail(String albumId,String albumDetailUrl,String artist_name, String genre, String released)
	{
		Intent next = new Intent();
		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AlbumDetailActivity ada = new AlbumDetailActivity(albumId,albumDetailUrl, artist_name, genre, released);
		next.setClass(context, ada.getClass());
		startActivity(next);
	}
	
	/**
	 * Builds the context menu from searchType. Track results get play, queue, save, view-album and
	 * share items, and album results get the same items titled with the album name. Other result
	 * types get no menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn)
	{
		if (searchType == AppConstants.listType_track)
		{
				String title = "";
				if(isPlayAll)
				{
					title = "" + getText(R.string.play_all_songs);
				}
				else
				{
					title = "" + getText(R.string.play_song);
				}
				menu.setHeaderTitle(title);
				// The item ids 4, 9, 6, 7, 16, 17, 18 and 8 are the values that
				// onContextItemSelected switches on.
				menu.add(0, 4, 0, "  " + getText(R.string.play_now)).setIcon(R.drawable.menu_play_now);
				menu.add(0, 9, 0, "  " + getText(R.string.add_to_queue)).setIcon(R.drawable.menu_play_now);
				menu.add(0, 6, 0, "  " + getText(R.string.save_to_playlist)).setIcon(R.drawable.menu_play_now);
				// "View album" and sharing apply to a single track, so the play-all row leaves
				// them out.
				if(!isPlayAll)
				{
					menu.add(0, 7, 0, "  " + getText(R.string.view_album)).setIcon(R.drawable.menu_play_now);
				}
				if(!isPlayAll)
				{
					SubMenu shareMenu = menu.addSubMenu("  " + getText(R.string.share));
					shareMenu.add(0, 16, 0, "  Email");
					shareMenu.add(0, 17, 0, "  Facebook");
					shareMenu.add(0, 18, 0, "  Twitter");
				}
				menu.add(0, 8, 0, "  " + getText(R.string.cancel)).setIcon(R.drawable.menu_cancel);

		}
		else if (searchType == AppConstants.listType_album)
		{
			// Uses the album name recorded by the last long press.
			String title = selectedAlbumName;
			menu.setHeaderTitle(title);
			menu.add(0, 4, 0, "  " + getText(R.string.play_now)).setIcon(R.drawable.menu_play_now);
			menu.add(0, 9, 0, "  " + getText(R.string.add_to_queue)).setIcon(R.drawable.menu_play_now);
			menu.add(0, 6, 0, "  " + getText(R.string.save_to_playlist)).setIcon(R.drawable.menu_play_now);
			menu.add(0, 7, 0, "  " + getText(R.string.view_album)).setIcon(R.drawable.menu_play_now);
			SubMenu shareMenu = menu.addSubMenu("  " + getText(R.string.share));
			shareMenu.add(0, 16, 0, "  Email");
			shareMenu.add(0, 17, 0, "  Facebook");
			shareMenu.add(0, 18, 0, "  Twitter");
			menu.add(0, 8, 0, "  " + getText(R.string.cancel)).setIcon(R.drawable.menu_cancel);
		}
	}

	/**
	 * Carries out the chosen context item for the row recorded on the last press. Ids that match
	 * no case go to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		if (searchType == AppConstants.listType_track)
		{
			switch (item.getItemId())
			{
				case 4:
					// Play now starts either all tracks after row 0 or just the pressed track.
					if(isPlayAll)
					{
						playAllSongs(true);
					}
					else
					{
						// No row has been pressed yet, so the item is consumed with no action.
						if(longClickedTrackId == -1)
						{
							return true;
						}
						playSelectedSong(longClickedTrackId, true);
					}
				return true;
				case 9:
					// Add to queue is the same path with willPlay false. On an empty queue it
					// still starts playback.
					if(isPlayAll)
					{
						playAllSongs(false);
					}
					else
					{
						if(longClickedTrackId == -1)
						{
							return true;
						}
						playSelectedSong(longClickedTrackId, false);
					}
				return true;	
				case 6:
					goToSaveToPlaylist();
				return true;	
					
				case 7:
					// Opening the album needs both the id and the detail URL of the pressed row.
					if(longClickedAlbumId == null)
					{
						return true;
					}
					if (longClickedAlbumUrl == null)
					{
						return true;
					}
					goToSelectedAlbumDetail(longClickedAlbumId,longClickedAlbumUrl, longClickedArtistName, longClickedGenre, longClickedReleased);
				return true;	
				case 16:
				{
					if (napList == null)
					{
						return false;
					}
					if (napList.size() < 1)
					{
						return false;
					}
					// A single track shares its track id. In play-all mode, the album id of the
					// pressed row is shared instead.
					if(!isPlayAll)
					{
						shareSong(napList.get(longClickedTrackId).trackId, AppConstants.type_email, AppConstants.type_share_song, napList.get(longClickedTrackId).albumId);
						return true;
					}
					shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_email, AppConstants.type_share_album,napList.get(longClickedTrackId).albumId);
					return true;
				}
				case 17:
				{
					if (napList == null)
					{
						return false;
					}
					if (napList.size() < 1)
					{
						return false;
					}
					if(!isPlayAll)
					{
						shareSong(napList.get(longClickedTrackId).trackId, AppConstants.type_facebook, AppConstants.type_share_song,napList.get(longClickedTrackId).albumId);
						return true;
					}
					shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_facebook, AppConstants.type_share_album,napList.get(longClickedTrackId).albumId);
					return true;
				}
				case 18:
				{

					if (napList == null)
					{
						return false;
					}
					if (napList.size() < 1)
					{
						return false;
					}
					if(!isPlayAll)
					{
						shareSong(napList.get(longClickedTrackId).trackId, AppConstants.type_twitter, AppConstants.type_share_song,napList.get(longClickedTrackId).albumId);
						return true;
					}
					shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_twitter, AppConstants.type_share_album,napList.get(longClickedTrackId).albumId);
					return true;
				}
				case 8:
				{
					return true;
				}
			}
		}
		else if (searchType == AppConstants.listType_album)
		{
			// Album results have no track list yet, so the first three actions fetch the album's
			// tracks and finish in playOrEnqueueOrPlaylistAll once the reply arrives.
			switch (item.getItemId())
			{
				case 4:
					requestAlbumTracks(PLAY_ALL);
					return true;
				case 9:
					requestAlbumTracks(ADD_TO_QUEUE);
					return true;
				case 6:
					requestAlbumTracks(SAVE_TO_PLAYLISTS);
					return true;
				case 7:
					if(selectedAlbumId == null)
					{
						return true;
					}
					goToSelectedAlbumDetail(selectedAlbumId,selectedAlbumDetailUrl, selectedArtistName, selectedGenre, selectedAlbumReleased);
					return true;
				case 16:
				{
					if (napList == null)
					{
						return false;
					}
					if (napList.size() < 1)
					{
						return false;
					}
					// Album shares send the album id of the pressed row.
					shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_email, AppConstants.type_share_album,napList.get(longClickedTrackId).albumId);
					return true;
				}
				case 17:
				{
					if (napList == null)
					{
						return false;
					}
					if (napList.size() < 1)
					{
						return false;
					}
					shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_facebook, AppConstants.type_share_album,napList.get(longClickedTrackId).albumId);
					return true;
				}
				case 18:
				{
					if (napList == null)
					{
						return false;
					}
					if (napList.size() < 1)
					{
						return false;
					}
					shareSong(napList.get(longClickedTrackId).albumId, AppConstants.type_twitter, AppConstants.type_share_album,napList.get(longClickedTrackId).albumId);
					return true;
				}
				case 8:
				{
					return true;
				}
			}
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Fetches the tracks of the long-pressed album and remembers which action to run on them. The
	 * didLoadAlbumTracks flag sends the reply to the album-track branch of netResultReceived.
	 */
	private void requestAlbumTracks(int state)
	{
		didLoadAlbumTracks = true;
		this.mState = state;
		networkController = NetworkController.getInstance();
		try
		{
			// Uses selectedAlbumId, which is set only by a long press on a result row.
			networkController.trackByAlbumTransaction_(selectedAlbumId, this);
			isInConnectingState = true;
			// The progress dialog appears only after the request has been sent. If sending throws,
			// the exception is swallowed and no dialog appears.
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Runs the action stored in mState (play, enqueue or save to playlist) on an album's fetched
	 * tracks. An empty list does nothing.
	 */
	private void playOrEnqueueOrPlaylistAll(ArrayList<NapTrack> naplist)
	{
		if (naplist.size() < 1)
			return;

		// Queueing onto an empty queue becomes play-all, so the fetched album starts playing.
		if (MusicPlayerService.playerQueue.size() < 1)
		{
			if (mState == 1)
			{
				mState = 0;
			}
		}

		switch (mState)
		{
			case PLAY_ALL:
			{
				// The index is taken before addAll, so playback starts at the album's first track.
				MusicPlayerService.currentSongIndex = MusicPlayerService.playerQueue.size();
				MusicPlayerService.playerQueue.addAll(naplist);
				saveQueueIntoDb();

				if (acService == null)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							errorDialog = NapUtils.showAlertDialogWithButton(context, getText(R.string.unable_to_play), getText(R.string.ok_button_text), dialogListener);
						}
					});
				}
				else
				{
					// The dialog is shown on the UI thread because this can run from the network
					// reply.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							showDialogBox();
						}
					});
					mHandler.postDelayed(preparePlayback, 100);
				}
			}
			break;

			// Adds the tracks to the queue and saves it. Playback and the current index do not
			// change.
			case ADD_TO_QUEUE:
			{
				MusicPlayerService.playerQueue.addAll(naplist);
				saveQueueIntoDb();
			}
			break;

			case SAVE_TO_PLAYLISTS:
			{
				// Anonymous users get a sign-up prompt. For other users, the fetched tracks
				// replace AppVariables.playlistToSave before the save-playlist screen opens.
				if ("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0)
				{
					this.confirmSignupTorraria("" + getText(R.string.anonymous_user_save_playlist_msg));
				}
				else
				{
					// get all selected album details here
					if (naplist.size() >= 1)
					{
						if (AppVariables.playlistToSave != null)
						{
							if (AppVariables.playlistToSave.size() > 0)
								AppVariables.playlistToSave.clear();
							AppVariables.playlistToSave = null;
						}
						AppVariables.playlistToSave = new ArrayList<NapTrack>();
						AppVariables.playlistToSave.addAll(naplist);
						Intent next = new Intent();
						next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						next.setClass(this, SavePlaylistActivity.class);
						startActivity(next);
					}
				}
			}
			break;
		}
	}
}
