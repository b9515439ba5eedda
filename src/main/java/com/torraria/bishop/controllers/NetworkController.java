package com.torraria.bishop.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.model.PlayEvent;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

/**
 * Instances are only made through getInstance. The class has no instance fields, so every
 * transaction shares the static thread group and image counter.
 */
public class NetworkController
{
	/*
	 * Timeouts
	 */
	public static final int TIMEOUT_CONNECTION =  30*1000*1;
	public static final int TIMEOUT_SOCKET = 50*1000*1;
	/*****************************************************/
	
	public static final int HTTP_POST = 0;
	public static final int HTTP_GET = 1;
	public static final int HTTP_PUT = 2;
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
	
	//
	// Command types
	public static final int CMD_LOGIN = 1;
	public static final int CMD_CHECK_CLIENT = 2;
	public static final int CMD_ADD_USER_TRACKS = 3;
	public static final int CMD_AUTOMIX = 4;
	public static final int CMD_ADD_USER_PLAYLISTS = 5;
	public static final int CMD_PLAY_COUNTS = 6;
	public static final int CMD_SEARCH_ARTIST = 7;
	public static final int CMD_SEARCH_ALBUM = 8;
	public static final int CMD_SEARCH_SONG = 9;
	public static final int CMD_GET_SONG_URL = 10;
	public static final int CMD_GET_ALBUM_IMG = 11;
	public static final int CMD_TRACK_BY_ALBUM = 12;
	public static final int CMD_TRACK_BY_ARTIST = 13;
	public static final int CMD_ALBUM_BY_ARTIST = 14;
	public static final int CMD_ALBUM_NEW_RELEASES = 15;
	public static final int CMD_NAP_PLAYLISTS = 16;
	public static final int CMD_TRACK_BY_NAP_PLAYLIST = 17;
	public static final int CMD_TRACK_BY_MY_PLAYLIST = 18;
	public static final int CMD_ARTIST_TOP100_BY_GENRE = 19;
	public static final int CMD_ALBUM_TOP100_BY_GENRE = 20;
	public static final int CMD_TRACK_TOP100_BY_GENRE = 21;
	public static final int CMD_ALBUM_BY_BILLBOARD = 22;
	public static final int CMD_TRACK_BY_BILLBOARD = 23;
	public static final int CMD_ARTIST_MY_TOP10 = 23;
	public static final int CMD_MY_PLAYLISTS = 24;
	public static final int CMD_ALBUM_MY_TOP10 = 25;
	public static final int CMD_ALBUM_MY_NEW_ARRIVALS = 26;
	public static final int CMD_TRACK_MY_TOP10 = 27;
	public static final int CMD_USER_PLAYBACK_EVENTS = 28;
	public static final int CMD_SAVE_PLAYLISTS = 29;
	public static final int CMD_CREATE_SESSION = 30;
	public static final int CMD_ADD_FAVORITE_ARTIST = 31;
	public static final int CMD_DELETE_FAVORITE_ARTIST = 32;
	public static final int CMD_GET_FAVORITE_ARTIST = 33;
	public static final int CMD_USER_PRIVILEGES = 34;
	public static final int CMD_UPDATE_SESSION = 35;
	public static final int CMD_DELETE_MY_PLAYLIST = 36;
	public static final int CMD_GET_RELATED_ARTIST = 37;
	public static final int CMD_CATEGORY = 38;
	public static final int CMD_RADIO_GENRE = 39;
	public static final int CMD_RADIO_STATIONS = 40;
	public static final int CMD_TRACKS_IN_STATION = 41;
	public static final int CMD_GET_BIO_ARTIST = 42;
	public static final int CMD_SHARE_TORRARIA = 43;
	
	//
	// Error types
	public static final int NET_RES_FAILURE = 0;
	public static final int NET_RES_SUCCESS = 1;
	public static final int NET_CONN_FAILURE = 2;
	public static final int NET_RES_SUCCESS_REMOVE_PLAYEVENT = 3;
	public static final int NET_CONN_FAILURE_SAVE_PLAYEVENT = 4;
	public static final int NET_RES_MAINTENANCE_MODE = 5;
	public static final int NET_LOGIN_REQUIRED = 6;
	
	public static final int NET_BYE_TORRARIA = 7;
	
	// General network error message
	public static final String netConnFailureMessage = "Sorry, check your network connection and try again.";
	
	public static final String statusString = "status";
	
	//
	// Internal constants
	private static final String NET_THREAD_GROUP_NAME = "bishop.netgroup";
	private static final String NET_THREAD_NAME = "bishop.netthread";
		
	/**
	 * Counts small album-image requests in flight for the album browser. albumImageTransaction_
	 * increments it for small images and refuses new requests once it is above 5. A successful
	 * browser-mode bitmap load decrements it, and any thread run without the album-browser flag
	 * sets it back to 0. It is a plain static int changed from several worker threads and the
	 * caller's thread.
	 */
	private static int numberImageEnqueued = 0;
	
	//Handling network flow
	public static final int OFFLINE = 52;
	public static final int ONLINE_WIFI = 53;
	public static final int ONLINE_CARRIER = 54;

	//
	// Singleton instance
	private static NetworkController networkController = null;
	private static ThreadGroup networkThreads = null;
	
	//
	// Master-level APIs
	private static final String API_CALL_CHECK_CLIENT = "TRANSACT_CHECKCLIENT";
	/*
	 * For login transaction
	 */
	private static final String API_CALL_LOGIN = "AUTHENTICATE_USER";
	//
	// User-specific APIs
	/*
	 * PLAYLIST
	 */
	private static final String API_CALL_ADD_USER_PLAYLISTS = "SYNC_USER_PLAYLISTS";
	/*
	 * SAVED library
	 */
	private static final String API_CALL_ADD_USER_TRACKS = "SYNC_USER_COLLECTION";
	/*
	 * AUTOMIX
	 */
	public static final String API_CALL_AUTOMIX = "GET_AUTOMIX";

	/*
	 * PLAYCOUNTS
	 */
	private static final String API_CALL_PLAY_COUNTS = "playcount";
	
	/**
	 * The private constructor creates the group, so the first getInstance call builds both the
	 * instance and its group.
	 */
	private NetworkController() {
		networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
	}
	
	//
	// Retrieves the singleton instance of our networking module
	public static NetworkController getInstance() {
		if (networkController == null) {
			networkController = new NetworkController();
		}
		
		// Recreates the group after closeNetwork has nulled it. A transaction started through an
		// instance obtained earlier, with no getInstance call in between, passes a null group to
		// Thread. Java then places that thread in the creating thread's own group.
		if (networkThreads == null) {
			networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
		}
		
		return networkController;
	}
	
	//
	// Closes all network threads
	public void closeNetwork() {
		// Interrupts every thread still in the group, then drops the group so later threads go
		// into a fresh one created by getInstance. run calls this after most connection failures,
		// so one failing request also interrupts other requests still pending in the group. If the
		// group is already null, the NullPointerException is caught and printed.
		try {
			networkThreads.interrupt();
			networkThreads = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	//
	// Validates the current customer
	public boolean validateSession() {
		// A session counts as valid only when a user object exists and its sessionKey is neither
		// null nor empty.
		if(AppVariables.user == null ){
		return false;
		}
		return !(AppVariables.user.sessionKey == null || AppVariables.user.sessionKey.equals(""));		
	}
	//
	// Validates the current customer
	public boolean validateLogin() {
		// Login counts as real only when authId is non-null, non-empty and not the literal
		// "anonymous_user".
		return !(AppVariables.user.authId == null || AppVariables.user.authId.equals("") || AppVariables.user.authId.equals("anonymous_user"));		
	}
	
	
	//
	// Services
	/*
	 * Create a session transaction
	 */
	public void createASessionTransaction_(NetResultHandler handler) {
		String url = AppConstants.aSessionURL;
		Log.d("", "create session Transaction");
		// The session template takes five values in order: device id, OS, device model, app
		// version and country code. No session key is sent.
		url = String.format(url, AppConstants.deviceId, AppConstants.deviceOS, AppConstants.deviceModel, AppVariables.versionNum, AppVariables.country_code);
		new NetworkThread(url, CMD_CREATE_SESSION, HTTP_GET, handler).start();
		
	}
	
	/*
	 * Login transaction
	 */
 	public void loginTransaction_(String username, String password, NetResultHandler handler)
     {
     	String url = AppConstants.loginURL;
     	Log.d("", "login Transaction");
 		 	
       	// The template takes username, password, a client key, device id, OS, model and version,
       	// in that order. Username and password go into the URL as given, without URL encoding.
       	url = String.format(url, username, password, "YOUR_CLIENT_API_KEY", AppConstants.deviceId, AppConstants.deviceOS, AppConstants.deviceModel, AppVariables.versionNum);
       	
       	try{
       		// Spaces become %20, so for example "a b" becomes "a%20b". Other reserved characters
       		// such as & or # pass through unchanged. run repeats the same replacement, which has
       		// no further effect on a URL already converted.
       		url = url.replace(" ", "%20");
       	}catch(Exception e){
       		//safe replace
       	}
       	
       	// gLoginError is incremented for every attempt before the request starts, whatever the
       	// outcome turns out to be.
       	AppVariables.gLoginError++;
		new NetworkThread(url, CMD_LOGIN, HTTP_GET, handler).start();
     }

	/*
	 * Search transaction
	 */
	public void searchTransaction_(String keyWords, int listType, NetResultHandler handler) {
		
		String url = AppConstants.searchURL;		
		String keyWordsMod;
		try {
			// URLEncoder applies form encoding, so "love song" becomes "love+song" and "a/b"
			// becomes "a%2Fb". A null keyword throws, and the method then returns without starting
			// a request or calling the handler.
			keyWordsMod = URLEncoder.encode(keyWords, "UTF-8");
		} catch (Exception e) {
			return;
		}
		
		// append the sessionKey, the explicitOK param, and the country code
		
		String requestUrl="";
		
		//decide which url should be called using the listType
		if(listType == AppConstants.listType_artist )
		{
			requestUrl = String.format(url, "artists", AppVariables.user.sessionKey, keyWordsMod, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
			Log.d("", "search  by Artist Transaction: " + requestUrl);
			new NetworkThread(requestUrl, CMD_SEARCH_ARTIST, HTTP_GET, handler).start();
		}
		else if (listType == AppConstants.listType_album) 
		{
			requestUrl = String.format(url, "albums", AppVariables.user.sessionKey, keyWordsMod, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
			Log.d("", "search  by album Transaction: " + requestUrl);
			new NetworkThread(requestUrl, CMD_SEARCH_ALBUM, HTTP_GET, handler).start();
		} 
		else if (listType == AppConstants.listType_track) 
		{
			requestUrl = String.format(url, "tracks", AppVariables.user.sessionKey, keyWordsMod, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
			Log.d("", "search  by track Transaction: " + requestUrl);
			new NetworkThread(requestUrl, CMD_SEARCH_SONG, HTTP_GET, handler).start();
		}
		else if(listType == AppConstants.listType_artist_from_voice )
		{
			requestUrl = String.format(url, "artists", AppVariables.user.sessionKey, keyWordsMod, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);			
			Log.d("", "search  by Artist(voice) Transaction: " + requestUrl);
			// Voice searches send the same artist query but set calledFromSuperClass. run
			// therefore marks the parsed response with calledFromSuperClass and cmd before handing
			// it over.
			new NetworkThread(requestUrl, CMD_SEARCH_ARTIST, HTTP_GET, true, handler).start();
		}
		
		
		
		Log.d(getClass().getSimpleName(), "search request: " + requestUrl);
	}
	//insert timestamp
	public void searchTransaction_(String keyWords, int listType, long timeSpan, NetResultHandler handler) {
		
		// Works like the overload above, but timeSpan is stored on the thread and copied unchanged
		// into the parsed NetworkResponse.timeSpan. This overload has no voice branch, so a voice
		// listType sends nothing.
		String url = AppConstants.searchURL;		
		String keyWordsMod;
		try {
			keyWordsMod = URLEncoder.encode(keyWords, "UTF-8");
		} catch (Exception e) {
			return;
		}
		
		// append the sessionKey, the explicitOK param, and the country code
		
		String requestUrl="";
		//decide which url should be called using the listType
		if(listType == AppConstants.listType_artist )
		{
			requestUrl = String.format(url, "artists", AppVariables.user.sessionKey, keyWordsMod, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
			Log.d("", "search  by Artist Transaction: " + requestUrl);
			new NetworkThread(requestUrl, CMD_SEARCH_ARTIST, HTTP_GET, timeSpan, handler).start();
		}
		else if (listType == AppConstants.listType_album) 
		{
			requestUrl = String.format(url, "albums", AppVariables.user.sessionKey, keyWordsMod, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
			Log.d("", "search  by album Transaction: " + requestUrl);
			new NetworkThread(requestUrl, CMD_SEARCH_ALBUM, HTTP_GET, timeSpan, handler).start();
		} 
		else if (listType == AppConstants.listType_track) 
		{
			requestUrl = String.format(url, "tracks", AppVariables.user.sessionKey, keyWordsMod, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
			Log.d("", "search  by track Transaction: " + requestUrl);
			new NetworkThread(requestUrl, CMD_SEARCH_SONG, HTTP_GET, timeSpan, handler).start();
		}
		
		Log.d(getClass().getSimpleName(), "search request: " + requestUrl);
	}
	//
	// Image/Metadata GET
	
	public void shareLinkTransaction_(int viaType, int contentType, String contentId, NetResultHandler handler) {

	    String url = AppConstants.shareLinkURL;
	    
	    // The defaults survive when viaType falls outside 0–2 or contentType outside 0–3. An
	    // unknown viaType is therefore sent as "email" and an unknown contentType as "track".
	    String viaTypeStr = "email";
	    String contentTypeStr = "track";
	    String partnerId = "-1";
	    
	    switch (viaType) {
        case 0:
            viaTypeStr = "email";
            break;
        case 1:
            viaTypeStr = "facebook";
            break;
        case 2:
            viaTypeStr = "twitter";
            break;
        }
		
		switch (contentType) {
        case 0:
            contentTypeStr = "track";
            break;
        case 1:
            contentTypeStr = "album";
            break;
        case 2:
            contentTypeStr = "userplaylist";
            break;
        case 3:
            contentTypeStr = "napsterplaylist";
            break;
        }
	
       // partnerId stays "-1" unless the authId and sessionKey checks below pass. In that case the
       // user's authId is sent in its place.
       if (AppVariables.user.authId != "anonymous_user" && AppVariables.user.authId.length() != 0)	{
            if (AppVariables.user.sessionKey != "") {
                partnerId = AppVariables.user.authId;
            }
        }

        // The seven template values, in order, are session key, partner id, channel, content type,
        // content id, explicit flag and country code.
        String requestUrl = String.format(url, AppVariables.user.sessionKey, partnerId, viaTypeStr, contentTypeStr, contentId, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
        Log.d("", "share link Transaction: " + requestUrl);
        
        // Sent with calledFromSuperClass set, so the parsed response carries cmd
        // CMD_SHARE_TORRARIA and the calledFromSuperClass mark.
        new NetworkThread(requestUrl, CMD_SHARE_TORRARIA, HTTP_GET, true, handler).start();
	}
		
	/*
	 * Get mid image/size of 1 artist
	 */
	public void artistImageTransaction_(String imgRequestURL, NetResultHandler handler) {

	    String url = AppConstants.artistImageURL;    
	    
	    // The id does two jobs. It is formatted into the image template, and it is also passed as
	    // albumId, the file name key under which run saves and reloads the image.
	    String requestUrl = String.format(url, imgRequestURL, AppVariables.user.sessionKey, AppVariables.country_code);
	    Log.d("", "big artist Image Transaction: " + requestUrl);
		// withAlbumBrowser is false, so run uses the non-browser save path with pos 0. When this
		// thread runs, it also resets numberImageEnqueued to 0.
		new NetworkThread(requestUrl, imgRequestURL, CMD_GET_ALBUM_IMG, HTTP_GET, handler, 0, false).start();
	}
	
	/*
	 *Get mid image/size of 1 playlist
	 */
	public void playlistImageTransaction_(String playlistId, NetResultHandler handler) {

	    String url = AppConstants.playlistImageURL;
	    Log.d("", "big playlist Image Transaction: " + url);
	    url = String.format(url, playlistId, AppVariables.user.sessionKey, AppVariables.country_code);
	    // Works like the artist image request: playlistId is both the first template value and the
	    // file cache key.
	    new NetworkThread(url, playlistId, CMD_GET_ALBUM_IMG, HTTP_GET, handler, 0, false).start();
	}

	/*
	 * get mid image of 1 playlist
	 */
	public void playlistImageTransaction_(String playListId, String requstUrl, NetResultHandler handler) {
		Log.d("", "nap playlist Image Transaction");
		// Uses a caller-supplied complete URL, unchanged apart from the space replacement in run.
		// No session key or country code is added.
		new NetworkThread(requstUrl, playListId, CMD_GET_ALBUM_IMG, HTTP_GET, handler, 0, false).start();
	}
	
	public void albumImageTransaction_(String imgRequestURL, NetResultHandler handler) {

	    String url = AppConstants.albumImageURL;    
	    
	    String requestUrl = String.format(url, imgRequestURL, AppVariables.user.sessionKey, AppVariables.country_code);
		// Behaves like the pos overload below with pos 0.
		new NetworkThread(requestUrl, imgRequestURL, CMD_GET_ALBUM_IMG, HTTP_GET, handler, 0, false).start();
	}
	
	public void albumImageTransaction_(String albumId, int pos,  NetResultHandler handler) {

	    String url = AppConstants.albumImageURL;    
	    
	    String requestUrl = String.format(url, albumId, AppVariables.user.sessionKey, AppVariables.country_code);
		// pos is attached to the NetworkResponse only when it is nonzero. With pos 0, run builds
		// the response without a position.
		new NetworkThread(requestUrl, albumId, CMD_GET_ALBUM_IMG, HTTP_GET, handler, pos, false).start();
	}

	/**
	 * Throttled image request for the album browser. It returns true when a thread was started and
	 * false when the counter is above 5. Example: at counter 5 a small request passes and raises
	 * it to 6. After that, every call returns false until a browser-mode load decrements the
	 * counter or a non-browser thread resets it to 0. Large images pass the same check but don't
	 * increment the counter.
	 */
	public boolean albumImageTransaction_(String albumId,  NetResultHandler handler, int pos, boolean isSmall, String smAlbumURL) {
		if (numberImageEnqueued <= 5){			
			String requestUrl = "";
			if (isSmall) {
				numberImageEnqueued++;
				
				String url = null;
				if (null != null) {	
					// Direct Url If we have the value
					requestUrl = String.format(url, albumId);
				} else {
					url = AppConstants.albumSmImageURL;
					// use constructed Url
					requestUrl = String.format(url,
							albumId,
							AppVariables.user.sessionKey,
							AppVariables.country_code);
				}				
			} else {
				// Large images use the full-size template and aren't counted in
				// numberImageEnqueued.
				String url = AppConstants.albumImageURL;  
				requestUrl = String.format(url, albumId, AppVariables.user.sessionKey, AppVariables.country_code);				
			}
			// Both sizes run in browser mode. The image is therefore saved with the browser flag,
			// and the counter is decremented once the bitmap loads.
			new NetworkThread(requestUrl, albumId, CMD_GET_ALBUM_IMG, HTTP_GET, handler, pos, true).start();
			return true;
		}
		return false; // more than five under way: dropped, no answer comes
	}
	public void radioStationImageTransaction_(String stationID,  NetResultHandler handler, int pos, boolean isSmall, String stationImageURL) {
		// Uses the same limit check as the album images but never increments the counter. Above
		// the limit, nothing is sent and the handler gets no reply. The caller supplies the
		// template, which must take station id, session key and country code in that order.
		if (numberImageEnqueued <= 5){			
			String requestUrl = "";
				
			// The template comes from the stationImageURL argument, not from AppConstants, so each
			// caller decides the endpoint.
			requestUrl = String.format(stationImageURL,
					stationID,
					AppVariables.user.sessionKey,
					AppVariables.country_code);
			Log.d("", "radioStationImageTransaction: " + requestUrl);
			new NetworkThread(requestUrl, stationID, CMD_GET_ALBUM_IMG, HTTP_GET, handler, pos, true).start();
		}
	}
	
	public void globalAlbumImageTransaction_(String imgRequestURL, BishopNetResultHandler bHandler) {

	    String url = AppConstants.albumSmImageURL;
	    
	    String requestUrl = String.format(url, imgRequestURL, AppVariables.user.sessionKey, AppVariables.country_code);
	    Log.d("", "global small album Image Transaction: "+requestUrl);
		// This is the only request delivered to a BishopNetResultHandler. Its thread has no
		// NetResultHandler, so failures produce no callback. A successful image arrives through
		// netBishopResultReceived from the browser-mode branch of run.
		new NetworkThread(requestUrl, imgRequestURL, CMD_GET_ALBUM_IMG, HTTP_GET, bHandler, 0, true).start();
	}
	
	//
	// Data GET
	
	/*
	 * Track by album
	 */
	public void trackByAlbumTransaction_(String albumId, NetResultHandler handler) {
		Log.d("", "track by album Transaction");		
		String url = AppConstants.trackByAlbumURL;
		String requestUrl = String.format(url, albumId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		new NetworkThread(requestUrl, CMD_TRACK_BY_ALBUM, HTTP_GET, handler).start();
	}
	
	/*
	 * tracks by artist 
	 */
	public void trackByArtistTransaction_(String artistId, String limit, NetResultHandler handler)
    {
        Log.d("", "track by artist Transaction");
        /*
         * Check if need 10 tracks by artist
         */
        String limitTrack = AppConstants.trackByArtistURL;
        // A limit of "10", compared case-insensitively, selects the ten-track template. Any other
        // value uses the full-list template, and the limit text itself is never sent.
        if(limit.equalsIgnoreCase("10")){
        	limitTrack = AppConstants.track10ByArtistURL;
        }
        
        String requestUrl = String.format(limitTrack, artistId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
        new NetworkThread(requestUrl, CMD_TRACK_BY_ARTIST, HTTP_GET, handler).start();
    }
	
	/*
	 * Album by artist
	 */
	public void albumByArtistTransaction_(String artistId, NetResultHandler handler) {
		Log.d("", "album by artist Transaction");
		String url = AppConstants.albumByArtistURL;
		String requestUrl = String.format(url, artistId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		// Uses the image-style constructor to pass artistId. Since the command isn't
		// CMD_GET_ALBUM_IMG, the reply goes through XML parsing, and albumId and pos play no part.
		// The false browser flag still resets numberImageEnqueued when the thread runs.
		new NetworkThread(requestUrl, artistId, CMD_ALBUM_BY_ARTIST, HTTP_GET, handler, 0, false).start();
	}

	/*
	 * Latest Album by artist
	 */
	public void albumLatestByArtistTransaction_(String artistId, NetResultHandler handler) {
		Log.d("", "latest album by artist Transaction");
		String url = AppConstants.albumLatestByArtistURL;
		String requestUrl = String.format(url, artistId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		// Shares the command code CMD_ALBUM_BY_ARTIST with the full album list, so
		// XMLResponseParser receives the same code for both replies.
		new NetworkThread(requestUrl, artistId, CMD_ALBUM_BY_ARTIST, HTTP_GET, handler, 0, false).start();
	}
	
	/*
	 * Automixes by artists
	 */
	public void autoMixByArtistTransaction_(String artistId, NetResultHandler handler) {
		Log.d("", "automix by artist Transaction");
		String url = AppConstants.automixByArtistURL; 
		String requestUrl = String.format(url, artistId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		// Follows the same pattern with CMD_AUTOMIX. The artist id travels only as template value
		// and unused albumId.
		new NetworkThread(requestUrl, artistId, CMD_AUTOMIX, HTTP_GET, handler, 0, false).start();
	}
	
	/*
	 * Get list of radioStationGenres_
	 */
	public void radioStationGenresTransaction_(NetResultHandler handler)
    {
        Log.d("", "radioStationGenresTransaction_");
        String url = AppConstants.radioStationGenresURL;
        // The radio genre template takes only the session key, the explicit flag and the country
        // code.
        String requestUrl = String.format(url, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
        Log.d("", requestUrl);
        new NetworkThread(requestUrl, CMD_RADIO_GENRE, HTTP_GET, handler).start();
    }
    
	/*
	 * Get list of radioStations_
	 */
    public void radioStationsTransaction_(String genreID, NetResultHandler handler)
    {
        Log.d("", "radioStationsTransaction_");
        String url = AppConstants.radioStationsURL;
        String requestUrl = String.format(url, genreID, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
        Log.d("", "requestUrl: "+requestUrl);
        new NetworkThread(requestUrl, CMD_RADIO_STATIONS, HTTP_GET, handler).start();
    }
    
    /*
	 * Get list of tracksInRadioStation
	 */
    public void tracksInRadioStationTransaction_(String stationId, NetResultHandler handler)
    {
        Log.d("", "tracksInRadioStationTransaction_");
        String url = AppConstants.tracksInRadioStationURL;
        String requestUrl = String.format(url, stationId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
        Log.d("", requestUrl);
        new NetworkThread(requestUrl, CMD_TRACKS_IN_STATION, HTTP_GET, handler).start();
    }
    
    /*
	 * Get list of tracksInRadioStationWithURL
	 */
    public void tracksInRadioStationWithURLTransaction_(String internalURL, NetResultHandler handler)
    {
        // The query is appended directly, so internalURL must not already contain a query string.
        // For example, a URL ending in /tracks becomes
        // /tracks?sessionKey=K&explicitOK=Y&countryCode=US.
        String requestUrl = internalURL+"?sessionKey=%s&explicitOK=%s&countryCode=%s";
        requestUrl = String.format(requestUrl, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
        Log.d("", requestUrl);
        new NetworkThread(requestUrl, CMD_TRACKS_IN_STATION, HTTP_GET, handler).start();
    }
	
    /*
	 * add a favoite music artist
	 */
    public void addFavoriteArtistTransaction_(String userId, String artistId, NetResultHandler handler)
    {
        Log.d("", "addFavoriteArtistTransaction_");
        String url = AppConstants.addFavoriteArtistURL;
        String requestUrl = String.format(url, userId, artistId, AppVariables.user.sessionKey, AppVariables.country_code);
        Log.d("", "url: "+requestUrl);
        // This constructor treats its second argument as the POST body. The bare artistId string
        // is therefore sent as the request content, with Content-Type application/xml, and the URL
        // goes in reqPostUrl. When the reply is parsed, run fills artistName from
        // MusicPlayerService.trackArtist as it stands at that moment.
        new NetworkThread(requestUrl, artistId, CMD_ADD_FAVORITE_ARTIST, HTTP_POST, handler).start();
    }
    
	/*
	 * remove a favoite music artist from list
	 */
    public void deleteFavoriteArtistTransaction_(String userId, String artistId, NetResultHandler handler)
    {
        Log.d("", "deleteFavoriteArtistTransaction_");
        String url = AppConstants.deleteFavoriteArtistURL;
        String requestUrl = String.format(url, userId, artistId, AppVariables.user.sessionKey, AppVariables.country_code);
        Log.d("", "url: "+requestUrl);
        // Uses the same POST form as adding, with the artist id as the body. Here the parsed reply
        // gets a null artistName.
        new NetworkThread(requestUrl, artistId, CMD_DELETE_FAVORITE_ARTIST, HTTP_POST, handler).start();
    }
    
	/*
	 * Get favoite music artist
	 */
    public void getFavoriteArtistTransaction_(String userId, NetResultHandler handler)
    {
        Log.d("", "getFavoriteArtistTransaction_");
        String url = AppConstants.getFavoriteArtistURL;
        // Unlike the add and delete calls, this one is a plain GET, and its template takes user
        // id, session key and country code.
        String requestUrl = String.format(url, userId, AppVariables.user.sessionKey, AppVariables.country_code);
        Log.d("", "url: "+requestUrl);
        new NetworkThread(requestUrl, CMD_GET_FAVORITE_ARTIST, HTTP_GET, handler).start();
    }
    
	/*
	 * Get releated artist
	 */
    public void getRelatedArtistTransaction_(String artistId, NetResultHandler handler)
    {
        String url = AppConstants.getRleatedArtistURL;

        Log.i("", "getRelatedArtistTransaction_");
        String requestUrl = String.format(url, artistId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
        Log.i("", "url: "+requestUrl);
        new NetworkThread(requestUrl, CMD_GET_RELATED_ARTIST, HTTP_GET, handler).start();
    }
    
    /*
	 * get my playlist
	 */
    public void myPlaylistsTransaction_(String userID, NetResultHandler handler)
    {
        String url = AppConstants.myPlaylistsURL;
        Log.d("", "my playlists Transaction");

        // The user id comes from the caller rather than from AppVariables.user.
        String requestUrl = String.format(url, userID, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		new NetworkThread(requestUrl, CMD_MY_PLAYLISTS, HTTP_GET, handler).start();
    }
    
    /*
	 * get artist bio
	 */
    public void getBioByArtistTransaction_(String artistID, NetResultHandler handler)
    {
        String url = AppConstants.getBioByArtistURL;

        Log.i("", "getBioByArtistTransaction_");
        String requestUrl = String.format(url, artistID, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
        Log.i("", "url: "+requestUrl);
        new NetworkThread(requestUrl, CMD_GET_BIO_ARTIST, HTTP_GET, handler).start();
    }
    	
	public void categoryTransaction_(NetResultHandler handler)
    {
        String url = AppConstants.categoryURL;
        Log.d("", "track by categoryTransaction_ Transaction");
        String requestUrl = String.format(url, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
        Log.d("", requestUrl);
        new NetworkThread(requestUrl, CMD_CATEGORY, HTTP_GET, handler).start();
    }
	
	/*
	 * Get track by Nap playlist
	 */
	public void trackByTorrariaPlaylistTransaction_(String url, NetResultHandler handler) {
		Log.d("", "track by Torraria Playlist Transaction");
		// The URL is used exactly as given. No session key, explicit flag or country code is added
		// here.
		new NetworkThread(url, CMD_TRACK_BY_NAP_PLAYLIST, HTTP_GET, handler).start();
	}
	
	/* 
	 * Published Playlist Services
	 */

	public void napPlaylistsTransaction_(String genre, String start, NetResultHandler handler) {
		String url = AppConstants.napPlaylistsURL;		
		Log.d("", "nap playlists Transaction");
		// genre and start are the first two template values. start is passed through as text, with
		// no numeric check.
		String requestUrl = String.format(url, genre, start, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		Log.d("", requestUrl);
    	new NetworkThread(requestUrl, CMD_NAP_PLAYLISTS, HTTP_GET, handler).start();
	}



	/* 
	 * Services for My Music
	 */
	/*
	 * artist My Top 10 Transaction
	 */
	public void artistMyTop10Transaction_(String userId, NetResultHandler handler) {
		String url = AppConstants.artistMyTop10URL;		
		Log.d("", "artist My Top 10 Transaction");
		String requestUrl = String.format(url, userId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		Log.d("", "artist My Top 10 Transaction: "+requestUrl);
    	new NetworkThread(requestUrl, CMD_ARTIST_MY_TOP10, HTTP_GET, handler).start();
	}
	/*
	 * album My Top 10 Transaction
	 */
	public void albumMyTop10Transaction_(String userId, NetResultHandler handler) {
		String url = AppConstants.albumMyTop10URL;		
		Log.d("", "album My Top 10 Transaction");
		String requestUrl = String.format(url, userId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
    	new NetworkThread(requestUrl, CMD_ALBUM_MY_TOP10, HTTP_GET, handler).start();
	}

	/*
	 * myNewArrivalsTransaction_
	 */
	public void myNewArrivalsTransaction_(String userId, NetResultHandler handler) {
		String url = AppConstants.albumMyNewArrivalsURL;		
		Log.d("", "my new arrivals Transaction");
		String requestUrl = String.format(url, userId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		Log.d("", requestUrl);
    	new NetworkThread(requestUrl, CMD_ALBUM_MY_NEW_ARRIVALS, HTTP_GET, handler).start();
	}
	
	/*
	 * trackMyTop10Transaction_
	 */
	public void trackMyTop10Transaction_(String userId, NetResultHandler handler) {
		String url = AppConstants.trackMyTop10URL;		
		Log.d("", "track My Top 10 Transaction");
		String requestUrl = String.format(url, userId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
    	new NetworkThread(requestUrl, CMD_TRACK_MY_TOP10, HTTP_GET, handler).start();
	}
	
	/*
	 * Newest releases by genre
	 */
	public void newReleasesByGenreTransaction_(String genre, NetResultHandler handler) {
		String url = AppConstants.newReleasesByGenreURL;		
		// A null genre falls back to the literal "newreleases" path segment.
		if(genre == null){
			genre = "newreleases";
		}
		String requestUrl = String.format(url, genre, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		Log.d("", "new releases Transaction: " + requestUrl);
    	new NetworkThread(requestUrl, CMD_ALBUM_NEW_RELEASES, HTTP_GET, handler).start();
	}
	

	/*
	 * Artist Top 100 by genre
	 */
	public void artistTop100ByGenreTransaction_(String genre, NetResultHandler handler) {

		Log.d("", "artist Top 100 By Genre Transaction");

		String requestUrl;
		// The genre template takes four values and the fallback template three, because the
		// fallback carries no genre. Both branches use the same command code, so the handler sees
		// one kind of reply.
		if ((genre != null) && (genre != "0")) {
			String url = AppConstants.artistTop100ByGenreURL;			
			requestUrl = String.format(url, genre, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		} else {
			String url = AppConstants.artistTop100ByTorrariaURL;		
			requestUrl = String.format(url, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		}

    	new NetworkThread(requestUrl, CMD_ARTIST_TOP100_BY_GENRE, HTTP_GET, handler).start();
	}
	
	
	/*
	 * Album Top 100 by genre
	 */	
	public void albumTop100ByGenreTransaction_(String genre,  NetResultHandler handler) {
		Log.d("", "album Top 100 By Genre Transaction");

		String requestUrl;
		// Uses the same genre check and fallback as the artist chart, here with the album
		// templates.
		if ((genre != null) && (genre != "0")) {
			String url = AppConstants.albumTop100ByGenreURL;			
			requestUrl = String.format(url, genre, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		} else {
			String url = AppConstants.albumTop100ByTorrariaURL;		
			requestUrl = String.format(url, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		}
    	new NetworkThread(requestUrl, CMD_ALBUM_TOP100_BY_GENRE, HTTP_GET, handler).start();
	}
	

	/*
	 * Track Top 100 by genre
	 */
	public void trackTop100ByGenreTransaction_(String genre,  NetResultHandler handler) {
		Log.d("", "track Top 100 By Genre Transaction");

		String requestUrl;
		// Uses the same genre check and fallback again, with the track templates.
		if ((genre != null) && (genre != "0")) {
			String url = AppConstants.trackTop100ByGenreURL;			
			requestUrl = String.format(url, genre, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		} else {
			String url = AppConstants.trackTop100ByTorrariaURL;		
			requestUrl = String.format(url, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		}
    	new NetworkThread(requestUrl, CMD_TRACK_TOP100_BY_GENRE, HTTP_GET, handler).start();
	}

	/*
	 * Billboard chart items
	 */
	public void chartsByBillboardTransaction_(boolean bTracks, String chartId, String year,  String season, NetResultHandler handler)
	{
		String url = AppConstants.chartsByBillbaordURL;			
		Log.d("", "album By Billboard Transaction");
		// The six template values, in order, are chart id, year, season, session key, explicit
		// flag and country code.
		String requestUrl = String.format(url, chartId, year, season, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		Log.d("", "album By Billboard Transaction: " + requestUrl);
		// One URL serves both chart kinds. Only the command code differs, and that code is what
		// XMLResponseParser receives.
		if (bTracks) {
	    	new NetworkThread(requestUrl, CMD_TRACK_BY_BILLBOARD, HTTP_GET, handler).start();
		} else {
	    	new NetworkThread(requestUrl, CMD_ALBUM_BY_BILLBOARD, HTTP_GET, handler).start();
		}
	}

	
	/*
	 * Get url of track
	 */
	public void trackUrlTransaction_(String url_, NetResultHandler handler) {
		// The URL comes fully formed from the caller. Only spaces are converted in run.
		String url = url_;			
		new NetworkThread(url, CMD_GET_SONG_URL, HTTP_GET, handler).start();
	}
	/*
	 * Get list of tracks by Nap playlist id
	 */
	public void tracksByNapPlaylistIdTransaction_(String playListId, NetResultHandler handler) {			
		String url = AppConstants.trackByTorrariaPlaylist;		
		Log.d("", "tracksByNapPlaylistId Transaction");
		String requestUrl = String.format(url, playListId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		Log.d("", requestUrl);
    	new NetworkThread(requestUrl, CMD_TRACK_BY_NAP_PLAYLIST, HTTP_GET, handler).start();

	}
	
	/*
	 * Get list of tracks by my playlist id
	 */
	public void tracksByMyPlaylistIdTransaction_(String playlistId, NetResultHandler handler) {

		String url = AppConstants.trackByUserPlaylist;		
		Log.d("", "tracksByMyPlaylistId Transaction");
		
		String curUserId = "-1";
		// An anonymous or empty authId sends "-1" as the user id. equalsIgnoreCase means
		// "Anonymous_User" also counts as anonymous.
		if (!AppVariables.user.authId.equalsIgnoreCase("anonymous_user") && !AppVariables.user.authId.equalsIgnoreCase("")) {
            curUserId = AppVariables.user.authId;
		}
		
		String requestUrl = String.format(url, curUserId, playlistId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		Log.d("", requestUrl);
    	new NetworkThread(requestUrl, CMD_TRACK_BY_MY_PLAYLIST, HTTP_GET, handler).start();
        
	}
	
	/*
	 * Delete my playlist
	 */
	public void deleteMyPlaylistTransaction_(String playlistId, NetResultHandler handler) {
		String url = AppConstants.userDeletePlaylistWithIdURL;		
		Log.d("", "deleteMyPlaylistTransaction_ Transaction");
		String requestUrl = String.format(url, AppVariables.user.authId, playlistId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		Log.d("", requestUrl);
    	// Sent as a POST with an empty-string body. If the reply can't be parsed, the error log is
    	// skipped for this command, but the handler still receives a failed NetworkResponse.
    	new NetworkThread(requestUrl, "", CMD_DELETE_MY_PLAYLIST, HTTP_POST, handler).start();
	}	
	/*
	 * User specific metadata 
	 */
	/*
	 * User play history
	 */
	public void userPlaybackEventsTransaction_(String userId, String typeId, String trackId, String parentId, 
    		String stateId, String when, String playDuration, String origin, String cached, String scrubbr, NetResultHandler handler) {
		String url = AppConstants.userPlaybackEventURL;		
		String requestUrl = String.format(url, userId, AppVariables.user.sessionKey, AppVariables.country_code);		
		Log.d("", "user playback events Transaction URL: " + requestUrl);
		// The nine placeholders are filled in this order: type, track id, parent id, state, when,
		// duration, origin, cached flag and scrubber flag. The values are inserted verbatim as
		// text.
		String nodesXml = "<userEvent><type>%s</type><trackId>%s</trackId><trackParentId>%s</trackParentId><state>%s</state><when>%s</when><playDuration>%s</playDuration><origin>%s</origin><isCachedPlay>%s</isCachedPlay><isUsingScrubbr>%s</isUsingScrubbr></userEvent>";
    	
    	// A null parent id is replaced by "5001" before formatting.
    	if (parentId == null) {
            parentId = "5001";
        }
    	
		nodesXml = String.format(nodesXml, typeId, trackId, parentId, stateId, when, playDuration, origin, cached, scrubbr);
		// The single event is wrapped in an XML declaration and a user_event root, the same
		// envelope the multi-event method uses, and is posted as the request body.
		nodesXml = "<?xml version=\"1.0\"?><user_event>" + nodesXml + "</user_event>";		
		Log.d("", "user playback events Transaction XML: " + nodesXml);
		// A completed exchange is reported as NET_RES_SUCCESS_REMOVE_PLAYEVENT without reading the
		// reply. Unknown-host and socket errors are reported as NET_CONN_FAILURE_SAVE_PLAYEVENT.
		// Timeouts and other errors produce no callback.
		new NetworkThread(requestUrl, nodesXml, CMD_USER_PLAYBACK_EVENTS, HTTP_POST, handler).start();
		return;
	}

	/*
	 * multiple events
	 */
	public void userMultiPlaybackEventsTransaction_(String userId, ArrayList<PlayEvent> playEvents_, NetResultHandler handler) {
		// The list is copied so the loop isn't affected if the caller's list changes meanwhile.
		// The PlayEvent objects themselves are shared, though, so the parentId and isCachedPlay
		// changes below are visible to the caller.
		ArrayList<PlayEvent> playEvents = new ArrayList<PlayEvent>();
		playEvents.addAll(playEvents_);

		String url = AppConstants.userPlaybackEventURL;		
		String requestUrl = String.format(url, userId, AppVariables.user.sessionKey, AppVariables.country_code);		
		Log.d("", "user playback events Transaction URL: " + requestUrl);
		
		String nodesXml = "";
		String playEventsXml = "";
		String closing = "</user_event>";
		for (int i = 0; i < playEvents.size(); i++) {

			if (playEvents.get(i).parentId == "") {
				playEvents.get(i).parentId = "5001";
			}
			
			nodesXml = "<userEvent><type>%s</type><trackId>%s</trackId><trackParentId>%s</trackParentId><state>%s</state><when>%s</when><playDuration>%s</playDuration><origin>%s</origin><isCachedPlay>%s</isCachedPlay><isUsingScrubbr>%s</isUsingScrubbr></userEvent>";
			// A stateId of "52", ignoring case, forces isCachedPlay to "true" on the event object
			// itself before it is formatted.
			if (playEvents.get(i).stateId.equalsIgnoreCase("52")) {
				playEvents.get(i).isCachedPlay = "true";
			}
			
			nodesXml = String.format(nodesXml,
					playEvents.get(i).typeId,
					playEvents.get(i).trackId,
					playEvents.get(i).parentId,
					playEvents.get(i).stateId,
					playEvents.get(i).when,
					playEvents.get(i).playDuration,
					playEvents.get(i).origin,
					playEvents.get(i).isCachedPlay,
					playEvents.get(i).scrubber);
			
			// Events are concatenated in list order. An empty list still posts an envelope that
			// contains no userEvent elements.
			playEventsXml = playEventsXml +  nodesXml;
		
		}

		playEventsXml = "<?xml version=\"1.0\"?><user_event>" + playEventsXml + closing;
		Log.i("", "****multi****playEvents" + playEventsXml);
        // Success and failure are reported with the same play-event codes as the single-event
        // method.
        new NetworkThread(requestUrl, playEventsXml, CMD_USER_PLAYBACK_EVENTS, HTTP_POST, handler).start();
	}
	
	/*
	 * user save playlist creates
	 */
	
	public void savePlaylistTransaction_(String userId, String playlistId, String playlistName, ArrayList<NapTrack> napTracks, NetResultHandler handler) {
		String url;
		String requestUrl;
		
		// A null playlistId selects the create template and sends an empty id element. Otherwise
		// the update template carries the id both in the URL and in the body.
		if (playlistId == null) {
			playlistId = "";
			url = AppConstants.userSavePlaylistURL;			
			requestUrl = String.format(url, userId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		} else {
			url = AppConstants.userSavePlaylistWithIdURL;			
			requestUrl = String.format(url, userId, playlistId, AppVariables.user.sessionKey, AppVariables.user.explicitEnabled?"Y":"N", AppVariables.country_code);
		}		
		Log.d("", "save playlist Transaction URL: " + requestUrl);	
		
		// A null name becomes an empty name element instead of reaching the serializer as null.
		if (playlistName == null){
			playlistName = "";
		}
		/*
		 * create XML document for saving the playlist
		 */
		XmlSerializer serializer = android.util.Xml.newSerializer();
		
		StringWriter writer = new StringWriter();
        try {
			serializer.setOutput(writer);
			// startDocument with standalone true writes a UTF-8 declaration. The body is playlist,
			// containing id and name, then one tracks element per kept track holding id and
			// trackName.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "playlist");
			serializer.startTag("", "id");
			serializer.text(playlistId);
			serializer.endTag("", "id");
			serializer.startTag("", "name");
			serializer.text(playlistName);
			serializer.endTag("", "name");
			
			for (int i = 0 ; i < napTracks.size(); i++ ) {
				// Tracks with a null id or null title are left out without notice, so the saved
				// playlist can be shorter than napTracks.
				if (napTracks.get(i).trackId != null && napTracks.get(i).trackTitle != null){
				serializer.startTag("", "tracks");
				serializer.startTag("", "id");
				serializer.text(napTracks.get(i).trackId);
				serializer.endTag("", "id");
				serializer.startTag("", "trackName");
				// Titles are URL-encoded before the serializer escapes them for XML. A title such
				// as "A & B" is therefore sent as A+%26+B.
				serializer.text(URLEncoder.encode(napTracks.get(i).trackTitle, "UTF-8"));
				serializer.endTag("", "trackName");
				serializer.endTag("", "tracks");
				}
			}
			
			serializer.endTag("", "playlist");
			serializer.endDocument();
		} catch (Exception e) {
			// Any serializer or encoding error is rethrown on the calling thread as a
			// RuntimeException, and no request is started.
			throw new RuntimeException(e);
		} 
		// xml document created
		String nodesXml = writer.toString();

		Log.d("", "save playlist Transaction XML: " + nodesXml);
		
        // The serialized XML becomes the POST body, and the reply is parsed with
        // CMD_SAVE_PLAYLISTS.
        new NetworkThread(requestUrl, nodesXml, CMD_SAVE_PLAYLISTS, HTTP_POST, handler).start();
	}
	
	/*
	 * userPrivileges 
	 */

	public void userPrivilegesTransaction(String userId, NetResultHandler handler){

		String url = AppConstants.userPrivilegesURL;		
		
		Log.d("", "userPrivileges Transaction");
		// The privileges template takes user id, session key, device id, device model and country
		// code, in that order.
		String requestUrl = String.format(url, userId, AppVariables.user.sessionKey, AppConstants.deviceId, AppConstants.deviceModel, AppVariables.country_code);
		Log.d("", requestUrl);
    	new NetworkThread(requestUrl, CMD_USER_PRIVILEGES, HTTP_GET, handler).start();
	}
	/*
	 * updateSession transaction
	 */
	public void updateSessionTransaction(String sessionKey, NetResultHandler handler){
		String url = AppConstants.updateSessionURL;		
		Log.d("", "updateSession Transaction");
		// The session key comes from the caller, not from AppVariables.user. Only it and the
		// country code are sent.
		String requestUrl = String.format(url, sessionKey, AppVariables.country_code);
		Log.d("", requestUrl);
    	new NetworkThread(requestUrl, CMD_UPDATE_SESSION, HTTP_GET, handler).start();
	}
	
	//
	// Network Threads
	private class NetworkThread extends Thread {

		/**
		 * Each thread builds its own parameters and client, so timeouts and the cookie store are
		 * per request. Cookies are shared between requests only through AppVariables.appCookies.
		 */
		HttpParams httpParameters = new BasicHttpParams();
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;
		/**
		 * The list position attached to non-browser image responses when it is nonzero.
		 */
		int pos = 0; 
		/**
		 * The file cache key for images. When it is null, run discards the downloaded bytes
		 * without a callback.
		 */
		String albumId;
		public Context context;
		/**
		 * Copied into parsed responses. It is 0 unless the timestamp constructor set it.
		 */
		long timeSpan = 0;
		/**
		 * When true, images are saved and loaded in browser mode and the counter is decremented
		 * after a load. When false, run resets numberImageEnqueued to 0 at its start.
		 */
		boolean withAlbumBrowser;
		/**
		 * When true, parsed responses get calledFromSuperClass and cmd set before delivery.
		 */
		boolean calledFromSuperClass = false;
		
		/**
		 * The GET URL. It stays null in threads built with the POST constructor.
		 */
		String reqUrlOrXml;
		/**
		 * The POST or PUT target and body. Only the constructor taking a URL and XML sets these.
		 */
		String reqPostUrl;
		String reqPostXml;
		
		int reqCmd;
		int httpMethod;
		
		/**
		 * At most one handler is set per thread. bHandler is set only by the
		 * BishopNetResultHandler constructor, which leaves handler null.
		 */
		NetResultHandler handler;
		BishopNetResultHandler bHandler;
		
		
		/**
		 * A plain request with URL, command and method, and no image, timestamp or caller-mark
		 * extras.
		 */
		public NetworkThread(String reqUrlXml, int cmd, int http_method, NetResultHandler resHandler) {
			super(networkThreads, NET_THREAD_NAME);
			reqUrlOrXml = reqUrlXml;
			reqCmd = cmd;
			handler = resHandler;
			httpMethod = http_method;
		}
		//Album Image NetThread
		public NetworkThread(String reqUrlXml, String albumId_, int cmd, int http_method, NetResultHandler resHandler,int pos_, boolean withAlbumBrowser_) {
			super(networkThreads, NET_THREAD_NAME);
			reqUrlOrXml = reqUrlXml;
			reqCmd = cmd;
			handler = resHandler;
			httpMethod = http_method;
			albumId = albumId_;
			withAlbumBrowser = withAlbumBrowser_;
			pos = pos_;
		}
		// For playEvents
		public NetworkThread(String reqPostUrl_, String reqPostXml_, int cmd, int http_method, NetResultHandler resHandler) {
			super(networkThreads, NET_THREAD_NAME);
			reqPostUrl = reqPostUrl_;
			reqPostXml = reqPostXml_;
			reqCmd = cmd;
			handler = resHandler;
			httpMethod = http_method;
		}
		
		// For Global Album View, Global Albumview 
		public NetworkThread(String reqUrlXml, String albumId_, int cmd, int http_method, BishopNetResultHandler resHandler, int pos_, boolean withAlbumBrowser_) {
			super(networkThreads, NET_THREAD_NAME);
			reqUrlOrXml = reqUrlXml;
			reqCmd = cmd;
			handler = null;
			bHandler = resHandler;
			httpMethod = http_method;
			albumId = albumId_;
			withAlbumBrowser = withAlbumBrowser_;
		}	
		/**
		 * Marks the response so the handler can recognise it through calledFromSuperClass and cmd.
		 */
		public NetworkThread(String reqUrlXml, int cmd, int http_method, boolean calledFromSuperclass, NetResultHandler resHandler) {
			super(networkThreads, NET_THREAD_NAME);
			reqUrlOrXml = reqUrlXml;
			reqCmd = cmd;
			handler = resHandler;
			httpMethod = http_method;
			calledFromSuperClass = calledFromSuperclass;
		}
		//insert timestamp
		public NetworkThread(String reqUrlXml, int cmd, int http_method, long time_span, NetResultHandler resHandler) {
			super(networkThreads, NET_THREAD_NAME);
			reqUrlOrXml = reqUrlXml;
			reqCmd = cmd;				
			handler = resHandler;
			httpMethod = http_method;
			timeSpan = time_span;
		}
		
		/*
		 * overwrite run function
		 * Process the request and give back the req cmd
		 */
		public void run() {
			try {	
				try {
					// For POST threads reqUrlOrXml is null, so replace throws
					// NullPointerException. This empty catch lets run continue to the POST branch.
					reqUrlOrXml = reqUrlOrXml.replace(" ", "%20");
				} catch (Exception e) {
					//safe replace
				}
				
				// Any thread run without the album-browser flag, image or not, clears the counter.
				// Example: two small images are pending with counter 2, then a track search runs
				// and the counter becomes 0.
				if (!withAlbumBrowser) {
					 numberImageEnqueued=0;		
				}
				// Applies the 30 s connect and 50 s socket timeouts to this thread's client only.
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
				httpclient.setParams(httpParameters);
				// Uses the best-match cookie policy of Apache HttpClient.
				httpclient.getParams().setParameter("http.protocol.cookie-policy", "best-match");
				
				HttpEntity entity;
				List<Cookie> cookies;
			    /*
			     * get cookies from last server communication
			     */
				
				if(!AppVariables.appCookies.isEmpty())	{
					// Cookies kept from earlier exchanges are loaded into this client's fresh
					// store, so the server receives them on every request.
					for (int i = 0; i < AppVariables.appCookies.size(); i++) {
						httpclient.getCookieStore().addCookie(AppVariables.appCookies.get(i));
					}
				}
								
				// The method code chooses the request. POST and PUT read their URL and body from
				// reqPostUrl and reqPostXml, while GET reads reqUrlOrXml. The body is labelled
				// application/xml even when it is a bare id or empty.
				if (httpMethod == HTTP_POST) {
					HttpPost httppost = new HttpPost(reqPostUrl);
					httppost.addHeader("Content-Type", "application/xml");
					httppost.setEntity(new StringEntity(reqPostXml, "UTF-8"));
                    response = httpclient.execute(httppost);
				} else if (httpMethod == HTTP_PUT) {
					HttpPut httpput = new HttpPut(reqPostUrl);
					httpput.addHeader("Content-Type", "application/xml");
					httpput.setEntity(new StringEntity(reqPostXml, "UTF-8"));
                    response = httpclient.execute(httpput);				
				}else {
					HttpGet httpget = new HttpGet(reqUrlOrXml);
					response = httpclient.execute(httpget);

				}			
				
		        entity = response.getEntity();

			    // After the exchange, every cookie in the store, including those loaded above, is
			    // appended to the shared list. A cookie named ppsessionid, trimmed and in any
			    // case, also sets AppVariables.sessionId.
			    cookies = httpclient.getCookieStore().getCookies();
			    /*
			     * keep the received cookies and remember the session id
			     */
			    if (!cookies.isEmpty()) {
		            for (int i = 0; i < cookies.size(); i++) {
		                AppVariables.appCookies.add(cookies.get(i));
		                if (cookies.get(i).getName().trim().equalsIgnoreCase("ppsessionid")) {
		                	AppVariables.sessionId = cookies.get(i).getValue();
		                }
		            }
		        }
		        
		        InputStream is = entity.getContent();		        
		        
		        // Images and play-event acknowledgements bypass XML parsing. For play events the
		        // HTTP status code isn't inspected, so any completed exchange counts as success.
		        if (reqCmd == CMD_GET_ALBUM_IMG || reqCmd == CMD_USER_PLAYBACK_EVENTS) {
		        	if (reqCmd != CMD_USER_PLAYBACK_EVENTS) {
			        	ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
						byte[] b = new byte[512];
						
						int read;
	
						// The whole image is read into memory 512 bytes at a time. An
						// OutOfMemoryError here is caught by the handler further down.
						while ((read = is.read(b)) != -1) {
							fileBytes.write(b, 0, read);
						}
						
							boolean fileSaved = false;
							// With no albumId there is no file name to save under. Both save
							// branches are skipped, the stream is closed, and no callback is made.
							if (albumId == null) {
								fileSaved = true;
							}
							
							// Browser mode saves and loads with the browser flag set. A bitmap
							// that fails to save or load produces no callback.
							if (withAlbumBrowser && !fileSaved) {
								fileSaved = NapFileUtils.saveImageData(fileBytes.toByteArray(), albumId, true);
								if (fileSaved) {
									Bitmap bm = NapFileUtils.loadBitmapFromFile(albumId, true);
									
									if (bm != null) {
										NetworkResponse netResp = new NetworkResponse(bm, true);
										synchronized (this) {
											// The counter drops only after a bitmap has actually
											// loaded, so failed downloads keep their slot until a
											// non-browser thread resets the counter.
											numberImageEnqueued = numberImageEnqueued-1;
										}
										
										// A NetResultHandler takes precedence. bHandler is used
										// only when no handler was set.
										if (handler != null) {
											handler.netResultReceived(netResp);
										} else if (bHandler != null) {
											bHandler.netBishopResultReceived(netResp);
										}
									}
								}
								// Returns before the non-browser branch, so each image is handled
								// by exactly one of the two paths.
								is.close();
								return;
							} 
							// The non-browser path saves and loads without the browser flag and
							// reports only to a NetResultHandler.
							if (!fileSaved) {
								fileSaved = NapFileUtils.saveImageData(fileBytes.toByteArray(), albumId, false);
								
								
								if (fileSaved) {
									Bitmap bm = NapFileUtils.loadBitmapFromFile(albumId, false);
									
									if (bm != null) {
										NetworkResponse netResp;
										// A pos of 0 uses the constructor without a position. Any
										// other value travels with the response.
										if (pos == 0) {
											netResp = new NetworkResponse(bm, true);
										} else {
											netResp = new NetworkResponse(bm, true, pos);
										}
										
										if (handler != null)
											handler.netResultReceived(netResp);
									}
								}
							}								
							is.close();
							return;
		        	}else {
		        		// The play-event success reply leaves the body unread and reports with the
		        		// command code as requestType.
		        		NetworkResponse resp = new NetworkResponse();
		        		resp.requestType = reqCmd;
		            	resp.responseStatus = NET_RES_SUCCESS_REMOVE_PLAYEVENT;
		            	if (handler != null) {
		            		handler.netResultReceived(resp);
		            	}
		        	}
			    } else {   	
			    
		        	try {

			            // Enables namespace awareness so the handler sees namespace-aware events,
			            // the same default as Android's own parser.
			            SAXParserFactory spf = SAXParserFactory.newInstance();
			            spf.setNamespaceAware(true); // as Android's parser is by default
			            SAXParser sp = spf.newSAXParser();
			            XMLReader xr = sp.getXMLReader();

			            // Do not resolve external entities from the response
			            try {
			            	// These two SAX features stop the reader from fetching external
			            	// general and parameter entities named in the reply. A parser that
			            	// rejects either feature throws, and the catch lets parsing go on
			            	// without it.
			            	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			            	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			            } catch (Exception e) {
			            	// feature not supported by this parser
			            }

			            // Initialize SAX handler
			            XMLResponseParser parser = new XMLResponseParser(reqCmd);
			            // XMLResponseParser receives the command code, so replies are interpreted
			            // per command.
			            xr.setContentHandler(parser);

			            // Parse with InputSourceClass		            
			            xr.parse(new InputSource(is));

			            // Fetch data
				        NetworkResponse netResp = parser.getResponse();
				        // Copied unconditionally, so it is 0 for every request except timestamped
				        // searches.
				        netResp.timeSpan = timeSpan;
			            
			            // Only favourite-artist additions get an artist name, read from the player
			            // service at parse time. Every other reply is cleared to null.
			            if (reqCmd == CMD_ADD_FAVORITE_ARTIST) {
			            	netResp.artistName = MusicPlayerService.trackArtist;
			            } else {
			            	netResp.artistName = null;
			            }
			            
				        if (handler != null) {
				        	// The mark and the command code are added only for threads started
				        	// with calledFromSuperClass. Otherwise cmd is left as the parser set
				        	// it.
				        	if (calledFromSuperClass) {
				        		netResp.calledFromSuperClass = true;
				        		netResp.cmd = reqCmd;
				        	}
				        	handler.netResultReceived(netResp);
				        }				            
			        
			        }catch(Exception e) {
			        	// Any error in parser setup, parsing or delivery lands here. The thread
			        	// group stays open, and the handler receives NetworkResponse(null, false).
			        	// The stack trace is printed for every command except
			        	// CMD_DELETE_MY_PLAYLIST.
			        	if (reqCmd != CMD_DELETE_MY_PLAYLIST){
			        		Log.e("", "parse error");
			        		e.printStackTrace();
			        	}
				        
			        	NetworkResponse netResp = new NetworkResponse(null, false);
				      	if (handler != null) {
							handler.netResultReceived(netResp);
				      	}
			        }
			    }
			    // Closes the stream after a parsed reply or a play-event acknowledgement. Image
			    // paths close and return earlier.
			    is.close();
			    return;	    
			} catch (UnknownHostException e) {
				// An unreachable host on a play-event request is reported as
				// NET_CONN_FAILURE_SAVE_PLAYEVENT, and the thread group is left running.
				if (reqCmd == CMD_USER_PLAYBACK_EVENTS && handler != null) {
					NetworkResponse resp = new NetworkResponse();
	            	resp.requestType = reqCmd;
	            	resp.responseStatus = NET_CONN_FAILURE_SAVE_PLAYEVENT;
	            	resp.response = e.getMessage();
	            	handler.netResultReceived(resp);
	            	Log.e("", "******failed******* CMD_USER_PLAYBACK_EVENTS**************");
	            	
				} else if (reqCmd != CMD_GET_ALBUM_IMG && reqCmd != CMD_USER_PLAYBACK_EVENTS){
					e.printStackTrace();
					Log.e(getClass().getSimpleName(), "UnknownHostException: " + e.getMessage());
					if (handler != null) {
		            	NetworkResponse resp = new NetworkResponse();
		            	resp.requestType = reqCmd;
		            	resp.responseStatus = NET_CONN_FAILURE;
		            	resp.response = e.getMessage();
		            	handler.netResultReceived(resp);
		            }
		            
		            // Interrupts every thread in the group, this one included, and nulls the group
		            // until the next getInstance.
		            closeNetwork();
				}
			}
			catch (SocketException e) {
				// Logged for every command before the same play-event, image and other split as
				// the unknown-host case.
				Log.e(getClass().getSimpleName(), "SocketException: " + e.getMessage());
				
				if (reqCmd == CMD_USER_PLAYBACK_EVENTS && handler != null) {
					NetworkResponse resp = new NetworkResponse();
	            	resp.requestType = reqCmd;
	            	resp.responseStatus = NET_CONN_FAILURE_SAVE_PLAYEVENT;
	            	resp.response = e.getMessage();
	            	handler.netResultReceived(resp);
	            	Log.e("", "******failed******* CMD_USER_PLAYBACK_EVENTS**************");
				} else if (reqCmd != CMD_GET_ALBUM_IMG && reqCmd != CMD_USER_PLAYBACK_EVENTS){
					e.printStackTrace();
					if (handler != null) {
		            	NetworkResponse resp = new NetworkResponse();
		            	resp.requestType = reqCmd;
		            	resp.responseStatus = NET_CONN_FAILURE;
		            	resp.response = e.getMessage();
		            	handler.netResultReceived(resp);
		            }
		            
		            closeNetwork();
				}
			}
			catch (SocketTimeoutException e) {
				// Timeouts report NET_CONN_FAILURE for every command except play events, image
				// requests included when they have a handler. SocketTimeoutException isn't a
				// SocketException subclass, so it reaches this block and not the one above.
				if (reqCmd != CMD_USER_PLAYBACK_EVENTS){
					e.printStackTrace();
					if (handler != null) {
		            	NetworkResponse resp = new NetworkResponse();
		            	resp.requestType = reqCmd;
		            	resp.responseStatus = NET_CONN_FAILURE;
		            	resp.response = e.getMessage();
		            	handler.netResultReceived(resp);
		            }
		            
		            closeNetwork();
				}
			}catch (OutOfMemoryError e) {
				//Ignore play events

				if (reqCmd != CMD_USER_PLAYBACK_EVENTS){
					e.printStackTrace();
					if (handler != null) {
		            	NetworkResponse resp = new NetworkResponse();
		            	resp.requestType = reqCmd;
		            	resp.responseStatus = NET_RES_FAILURE;
		            	resp.response = e.getMessage();
		            	handler.netResultReceived(resp);
		            }
		            
		            closeNetwork();
		            
		            // After closing the group, the thread asks the runtime for a garbage
		            // collection.
		            Runtime.getRuntime().gc();
				}

			}
			catch (Exception e) {
				// Catches any remaining exception, such as an HTTP protocol error or an
				// IllegalArgumentException from a malformed URL. These report NET_RES_FAILURE and
				// close the group, while play events stay silent.
				if (reqCmd != CMD_USER_PLAYBACK_EVENTS){
					e.printStackTrace();
					if (handler != null) {
		            	NetworkResponse resp = new NetworkResponse();
		            	resp.requestType = reqCmd;
		            	resp.responseStatus = NET_RES_FAILURE;
		            	resp.response = e.getMessage();
		            	handler.netResultReceived(resp);
		            }
		            
		            closeNetwork();
				}
			}
		}
	}
}
