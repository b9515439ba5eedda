/*
 * Answers search-suggestion queries by running a network artist search and turning the results
 * into suggestion rows. query resets the shared state, calls doArtistSearch, then waits until
 * netResultReceived clears isInConnectingState_artist, and copies napTracks into a MatrixCursor.
 * netResultReceived is the one callback for both session creation and searches: when the session
 * is not valid, createSession sets creatingSession, and a successful session result re-runs the
 * artist search with gSearchString. Each search is stamped with timeSpan, so only the response
 * carrying the latest stamp fills napTracks. Insert, update and delete are not supported.
 */
package com.torraria.bishop.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;

import java.util.ArrayList;

public class SearchProvider extends ContentProvider implements NetResultHandler {
	
	/**
     * The authority for the search suggestion provider.
     */
    public static final String AUTHORITY = "com.torraria.bishop.providers.search";

    /**
     * Match code for a search suggestion item.
     */
    private static final int SEARCH_SUGGEST = 0;

    /**
     * The order here must match the row arrays built in query: each row gives the artist id, the
     * artist name, the label "artist", the name again as intent action, and the id as intent data
     * id.
     */
    private static final String[] COLUMN_NAMES = {
        "_id",
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
    };

    /**
     * The URI matcher.
     */
    private static UriMatcher uriMatcher;
    
    static {
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only this path is registered, so getType accepts only suggestion URIs; query itself does
        // not consult the matcher.
        uriMatcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
    }
    private NetworkController networkController;
    DatabaseController databaseController;
    @Override
	public boolean onCreate() {
		return true;
	}
	
	private static Context context;
	private String gSearchString;
	@Override
	   public Cursor query(Uri uri, String[] projection, String selection,
	            String[] selectionArgs, String sortOrder) {
		 // The typed search text is taken as the last path segment of the suggestion URI.
		 String searchString = uri.getLastPathSegment();
	            MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES);
	            
	            // Kept in a field so netResultReceived can repeat the artist search once a session
	            // has been created.
	            gSearchString = searchString;
	            // Set before the search starts so the wait below also holds when doArtistSearch
	            // only begins session creation.
	            isInConnectingState_artist = true;
	            NetworkController.getInstance().closeNetwork();
	            
	            // The list is shared across queries, so it is emptied to keep an earlier query's
	            // artists out of this cursor.
	            if(napTracks != null)
	            napTracks.clear();
	            doArtistSearch(gSearchString);
	            // Block until netResultReceived reports the artist results
	            while(isInConnectingState_artist){}
	            
	            // On failure napTracks stays empty and the cursor is returned with zero rows.
	            int cnt = napTracks.size();
	            for (int i = 0; i < cnt; i++) {
	            	String type = "artist";
	            	String id = napTracks.get(i).artistId;
	            	String title = napTracks.get(i).artistName;

	            	// For artistId "42" and name "Blur" the row is {"42", "Blur", "artist",
	            	// "Blur", "42"}.
	            	Object[] rowObject = {
	            			id,
	            			title,
	            			type,
	            			title,
	            			id
	            		};

	            	cursor.addRow(rowObject);
	            }
	            
	            return cursor;
	    }

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
    }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider only serves reads; any write call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
	
	private class QueryAction {
		
		private String id = "2";
		private String name = "Search Torraria for ";
		private String resultType = "Artist";
		private String action = "ArtistDetail";
		
		public QueryAction() {
			
		}
		
		public String getId() {
			
			return id;
		}
		
		public String getName() {
			
			return name;
		}
		
		public String getResultType() {
			
			return resultType;
		}
		
		public String getActionType() {
			
			return action;
		}
	}
	
	
		/**
		 * True while a session request is pending, so the next callback is read as the session
		 * result rather than a search result.
		 */
		private boolean creatingSession = false;
		private void createSession(){
		networkController.createASessionTransaction_(this);
		creatingSession=true;
	}
		
		/**
		 * Volatile so the waiting loop in query sees the write netResultReceived makes on the
		 * callback's thread.
		 */
		private volatile boolean isInConnectingState_artist = false;
		private boolean isInConnectingState_album = false;
		private boolean isInConnectingState_song = false;
		private int artistResults = 0;
		private int albumResults = 0;
		private int songResults = 0;
		private ArrayList<NapTrack> napTracks = new ArrayList<NapTrack>();
		/**
		 * With a valid session this stamps timeSpan with the current time and sends the artist
		 * search; otherwise it starts session creation, and the callback calls this method again
		 * on success.
		 */
		public void doArtistSearch(String searchString){
			networkController = NetworkController.getInstance();
			if(networkController.validateSession()){
	            timeSpan = System.currentTimeMillis();				
				isInConnectingState_artist = true;
				networkController.searchTransaction_(searchString, AppConstants.listType_artist, timeSpan, this);

			}else{
				createSession();
			}
		}
		
		/**
		 * Same pattern as the artist search, but netResultReceived copies results only while
		 * isInConnectingState_artist is set.
		 */
		public void doAlbumSearch(String searchString){
			networkController = NetworkController.getInstance();
			if(networkController.validateSession()){
	            timeSpan = System.currentTimeMillis();			
				networkController.searchTransaction_(searchString, AppConstants.listType_album, timeSpan, this);
				isInConnectingState_album = true;
			}else{
				createSession();
			}
		}
		
		public void doSongSearch(String searchString){
			networkController = NetworkController.getInstance();
			if(networkController.validateSession()){
	            timeSpan = System.currentTimeMillis();			
				networkController.searchTransaction_(searchString, AppConstants.listType_track, timeSpan, this);
				isInConnectingState_song = true;
			}else{
				createSession();
			}
		}
		
		
		/**
		 * Stamp of the most recent search; a response whose timeSpan differs is ignored.
		 */
		private long timeSpan = 0;
		public void netResultReceived(NetworkResponse netres){
			if(creatingSession == true){
				creatingSession = false;
				if(netres.responseStatus == NetworkController.NET_RES_SUCCESS){
					doArtistSearch(gSearchString);
				}else{
					// A failed session clears the flag, which releases query with an empty list.
					isInConnectingState_artist = false;
				}
			}else{
				
				if(netres.responseStatus == NetworkController.NET_RES_FAILURE){
					
					// On a 401 a new session is requested and the flag is cleared, so query
					// returns without results; the session callback then re-runs doArtistSearch.
					if(netres.errorCodeName != null && netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())){
						networkController.createASessionTransaction_(this);
						creatingSession = true;
					}
					isInConnectingState_artist = false;
					
				}else{
					try{
						int cnt = ((ArrayList<NapTrack>) netres.response).size();
						if(isInConnectingState_artist == true){
							// If search A was stamped 1000 and search B 1500, A's late response
							// carrying 1000 is dropped and the flag stays set for B.
							if(timeSpan == netres.timeSpan){
								if(cnt > 0){
									napTracks.addAll(((ArrayList<NapTrack>)netres.response));
								}
								isInConnectingState_artist = false;
								// Records how many artists the matched response held, zero
								// included.
								artistResults = cnt;
							}
						}
					}catch(Exception e){
						
					}
				}
			}
			
		}
}
