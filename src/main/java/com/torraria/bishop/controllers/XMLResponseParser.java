/*
 * Parses one XML response from the music service with SAX, either into a list of NapTrack items or
 * into updates of the shared AppVariables profile and login state, choosing its field mappings by
 * the request command passed to the constructor. startElement opens a fresh text buffer for every
 * element and, at a container element for the current command, starts a new NapTrack. characters
 * fills that buffer, and endElement copies it into the current item or the global state and then
 * drops it. A closing tag that finds no buffer therefore marks a container and appends the
 * finished item. An error Code element stops further element handling, and endDocument turns the
 * collected state into a NetworkResponse and a result status for callers to read through the
 * getters.
 */
package com.torraria.bishop.controllers;

import android.util.Log;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.model.Alert;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.model.Profile;

import java.util.ArrayList;

import org.w3c.dom.Comment;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Apart from resp, no instance state is reset between documents, so the list, the error flag and
 * resultStatus carry over; each instance serves a single parse of one response.
 */
public class XMLResponseParser extends DefaultHandler{
	
	boolean inTextElement = false;
	boolean insideStartElement = false;
	/**
	 * Text of the element now open. startElement creates it, characters appends to it, and every
	 * processed endElement sets it back to null, so a null value at a closing tag means a child
	 * element has closed since this element opened.
	 */
	StringBuffer text;
	
		
	/**
	 * Element names below are compared with equalsIgnoreCase against the name argument of
	 * startElement and endElement, so "CODE" and "code" match alike.
	 */
	private String errorElement = "Error";
	private String codeElement = "Code";
	private String messageElement = "Message";
	/**
	 * Read under the create-session command and under the login and update-session commands.
	 */
	private String freePlaysElement = "freePlays";

	private String sessionElement = "session";
	private String sessionKeyElement = "sessionKey";
	private String userIdElement = "userId";
	private String isAuthenticatedElement = "isAuthenticated";
	private String createdDateElement = "createdDate";
	private String lastAccessedDateElement = "lastAccessedDate";
	private String expirationDateElement = "expirationDate";
	private String minutesUntilExpiryElement = "minutesUntilExpiry";
	
	private String canStreamElement = "canStream";
	private String countryCodeElement = "countryCode";

	
	private String artistElement = "artist";
	private String relatedArtistsElement = "relatedArtists";
	private String albumElement = "album";
	private String trackElement = "track";
	private String tracksElement = "tracks";
	private String playTrackURLElement = "playTrackURL";
	private String playlistElement = "playlist";
	private String descElement = "desc";
	private String featureImageUrlElement = "featureImageUrl";
	private String playlistTracksUrlElement = "playlistTracksUrl";
	
	private String idElement = "id";
	private String albumIdElement = "albumId";
	private String artistIdElement = "artistId";
	private String nameElement = "name";
	private String releaseDateElement = "releaseDate";
	private String albumResourceURLElement = "albumResourceURL";
	private String albumArtURLElement = "albumArtURL";
	private String artistNameElement = "artistName";
	private String albumNameElement = "albumName";
	private String artistResourceURLElement = "artistResourceURL";
	private String artistPhotoURLElement = "artistPhotoURL";
	private String restArtistURLElement = "restArtistURL";
	private String explicitElement = "explicit";
	private String trackNameElement = "trackName";
	private String streamElement = "stream";
	private String genreElement = "genre";
	private String genreResourceURLElement = "genreResourceURL";
	
	private String durationElement = "duration";
	private String isExplicitOKElement = "isExplicitOK";
	
	/**
	 * Same text as canStreamElement; reqCmd decides which applies: this one under
	 * CMD_USER_PRIVILEGES, canStreamElement under login and update-session.
	 */
	private String privCurrentTimeInMillisecondsElement = "currentTimeInMilliseconds";
	private String privCanStreamElement = "canStream";
	private String privCanCacheElement = "canCache";
	private String privExceededAllowedDevicesElement = "exceededAllowedDevices";
	private String privGraceTimeElement = "graceTime";
	private String privExpiresElement = "expires";
	
	private String categoryElement = "category";
	private String categoryIdElement = "categoryId";
	private String categoryNameElement = "categoryName";
	private String genreIdElement = "genreId";
	private String genreNameElement = "genreName";
	private String radioStationsURLElement = "radioStationsURL";
	private String stationElement = "station";
	private String stationIdElement = "stationId";
	private String stationNameElement = "stationName";
	private String stationDescElement = "stationDesc";
	private String stationFullDescElement = "stationFullDesc";
	private String stationTracksURLElement = "stationTracksURL";
	private String stationImageURLElement = "stationImageURL";

	private String bioElement = "bio";
	private String artistbioElement = "artistbio";
	
	private String shareElement = "share";
	private String linkElement = "link";
	
	private String client_responseElement = "client_response";
	private String data_responseElement = "data_response";
	private String client_commandsElement = "client_commands";
	private String acct_typeElement = "acct_type";
	
	private String auth_idElement = "auth_id";
	
	private String lfmElement = "lfm";
	private String privsElement = "privs";
	private String privElement = "priv";
	private String statusElement = "status";
	private String user_idElement = "user_id";
	private String resultElement = "result";
	private String urlElement = "url";
	
	private String responseElement = "response";
	private String resultlistElement = "resultlist";
	
	private String versionAttribute = "version";
	
	private String response_compressionAttribute = "response_compression";

	private String compressionAttribute = "compression";
	private String original_lengthAttribute = "original_length";
	private String elapsed_timeAttribute = "elapsed_time";
	
	private String statusAttribute = "status";
	private String idAttribute = "id";
	private String codeAttribute = "code";
	private String messageAttribute = "message";
	private String typeAttribute = "type";
	private String valueAttribute = "value";
	private String expiresAttribute = "expires";
	
	private String granter_dataAttribute = "granter_data";
	private String granter_idAttribute = "granter_id";
	private String granter_tokenAttribute = "granter_token";
	
	private String plan_idAttribute = "plan_id";
	private String priv_idAttribute = "priv_id";
	private String priv_nameAttribute = "priv_name";
	
	private String artist_nameAttribute = "artist_name";
	
	private String artistAttribute = "artist";
	private String artist_idAttribute = "artist_id";
	
	private String albumAttribute = "album";
	private String album_nameAttribute = "album_name";
	private String album_idAttribute = "album_id";
	
	private String explicitAttribute = "explicit";
	private String release_yearAttribute = "release_year";
	private String release_dateAttribute = "release_date";
	private String image_urlAttribute = "image_url";
	private String sm_image_urlAttribute = "sm_image_url";
	private String image_001Attribute = "image_001";
	private String image_002Attribute = "image_002";
	
	private String durationAttribute = "duration";
	private String streamableAttribute = "streamable";
	
	private String trackAttribute = "track";
	private String track_nameAttribute = "track_name";
	private String titleAttribute = "title";
	private String track_idAttribute = "track_id";
	private String track_numberAttribute = "track_number";
	
	private String urlAttribute = "url";
	private String content_idAttribute = "content_id";
	
	private String errorAttribute = "error";
	
	private String playlist_idAttribute = "playlist_id";
	private String playlist_nameAttribute = "playlist_name";
	private String playlist_descAttribute = "playlist_desc";
	private String playlist_full_descAttribute = "playlist_full_desc";
	
	private String nameAttribute = "name";
	
	/**
	 * Set once a Code element closes with text and never cleared; after that startElement and
	 * endElement ignore every element, and endDocument builds the failure response.
	 */
	private boolean isError = false;
	private String error_code;
	private String error_message;
	/**
	 * Set only in endDocument, from the error code on failure or from the list size for list
	 * commands; other cases leave its earlier value, 0 in a new instance.
	 */
	private int resultStatus;
	
	/**
	 * Created in startDocument and filled in endDocument.
	 */
	private NetworkResponse resp;
	/**
	 * Item being filled; replaced at each container start and appended at the matching container
	 * end, so one item's fields must arrive between those two tags.
	 */
	private NapTrack napTrack;
	private Alert alert;
	/**
	 * Items in document order; for list commands this same list object becomes resp.response.
	 */
	private ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
	
	//Vars for client response
	private String searchArtist_name;
	
	//Vars for general response
	private String genericMessage;
	private String genericStatus;
	private int genericStatusCode;
	
	private boolean genericSucceeded;
	
	
	//Vars for Login
	private String login_sessionKey;
	private String login_userId;
	private String login_isAuthenticated;
	private String login_createdDate;
	private String login_lastAccessedDate;
	private String login_expirationDate;
	private String login_minutesUntilExpiry;
	private String login_canStream;
	private String login_countryCode;
	
	
	String attribute;
    private Comment comment;
    private Profile profile;
    
    /**
     * NetworkController command id of the request; it selects which elements start items and which
     * leaf names map to which NapTrack fields.
     */
    int reqCmd;
    
    /**
     * The command is fixed for the parser's lifetime, so a different request type needs its own
     * instance.
     */
    public XMLResponseParser(int cmd){
    	reqCmd = cmd;
    }
    
    /**
     * Returns the live list rather than a copy; it is empty when no container element closed.
     */
    public ArrayList<NapTrack> getTrackList(){
        return napTrackList;
    }
    
    /**
     * Meaningful only after endDocument has run.
     */
    public int getResultStatus(){
    	return resultStatus;
    }
    
    /**
     * A closing tag is handled one of two ways, chosen by whether this.text is null. For
     * <track><id>7</id></track>, the id close finds a buffer, stores trackId "7" and clears it;
     * the track close then finds null and appends the item.
     */
    @Override
    public void endElement(String uri, String name, String qName){
	    
    	// Once an error Code has closed, every later closing tag is ignored, so a Message that
    	// closes after Code leaves error_message null.
    	if (isError == true){
    		return;    		
    	}
    	

	    if (this.text == null) {
	    	// Closing tag of a container element: store the finished item
	    	if (reqCmd == NetworkController.CMD_GET_RELATED_ARTIST){
	    		
		    	// Under each of these six commands only that command's own container adds an item;
		    	// the artist, album, track and playlist rules further down are not consulted.
		    	if (name.equalsIgnoreCase(relatedArtistsElement)){
					napTrackList.add(napTrack);
				}
    		}
	    	else if (reqCmd == NetworkController.CMD_CATEGORY){
		    	
    			if (name.equalsIgnoreCase(categoryElement)){
					napTrackList.add(napTrack);
				}
	    	}
	    	else if (reqCmd == NetworkController.CMD_RADIO_GENRE){
		    	
    			if (name.equalsIgnoreCase(genreElement)){
					napTrackList.add(napTrack);
				}
	    	}
	    	else if (reqCmd == NetworkController.CMD_RADIO_STATIONS){
		    	
    			if (name.equalsIgnoreCase(stationElement)){
					napTrackList.add(napTrack);
				}
	    	}
	    	else if (reqCmd == NetworkController.CMD_GET_BIO_ARTIST){
		    	
    			if (name.equalsIgnoreCase(artistbioElement)){
					napTrackList.add(napTrack);
				}
	    	}
	    	else if (reqCmd == NetworkController.CMD_SHARE_TORRARIA){
		    	
    			if (name.equalsIgnoreCase(shareElement)){
					napTrackList.add(napTrack);
				}
	    	}
	    	else if (name.equalsIgnoreCase(artistElement) ||
	    			name.equalsIgnoreCase(albumElement) ||
	    			name.equalsIgnoreCase(trackElement)){
				
				// Applies to every command not matched above, including each of the track, album
				// and artist commands.
				napTrackList.add(napTrack);
	    	}
			else if (name.equalsIgnoreCase(playlistElement) &&
					reqCmd != NetworkController.CMD_TRACK_BY_MY_PLAYLIST) {

				// A closing playlist adds an item for every command except my-playlist tracks,
				// where the tracks element is the item container instead.
				napTrackList.add(napTrack);
			}
			else if (reqCmd == NetworkController.CMD_TRACK_BY_MY_PLAYLIST &&
					name.equalsIgnoreCase(tracksElement)) {
				
				napTrackList.add(napTrack);
			}
			 
	    		
			// A container close stops here, so no field assignment runs for it and text stays
			// null.
			return;
	    }
	    else 
	    {
			
			// A Code element with text anywhere in the document marks the response as an error,
			// whatever reqCmd is.
			if (name.equalsIgnoreCase(this.codeElement)){
				error_code = this.text.toString();
				Log.e("", "********************"+error_code +"*****************");
		        isError = true;
				
			}
			// Captured only when Message closes before Code, since isError blocks every later
			// closing tag.
			if (name.equalsIgnoreCase(this.messageElement)){
				error_message = this.text.toString();
			}
			// If the sessionKey is received set it as the response.
			if(reqCmd == NetworkController.CMD_CREATE_SESSION){
				// Each sessionKey replaces AppVariables.user with a new Profile, dropping any
				// earlier profile fields, and clears gLoginError to record the anonymous login.
				if (name.equalsIgnoreCase(sessionKeyElement)){
					AppVariables.user = new Profile();
		
					AppVariables.user.sessionKey = this.text.toString();
					AppVariables.user.authId = "anonymous_user";
					//Anonymous login was a success
					AppVariables.gLoginError = 0;
				}
				// Needs the profile that sessionKey creates, so a freePlays element before
				// sessionKey is skipped; non-numeric text makes parseInt throw
				// NumberFormatException.
				if (name.equalsIgnoreCase(this.freePlaysElement)){
					if(AppVariables.user != null) {
						AppVariables.user.didShowUpsell = false;
						AppVariables.user.noOfFreePlays = Integer.parseInt(this.text.toString());
					}
				}
			}
			
			// Privilege values go straight into the existing AppVariables.user, which must already
			// be set; Long.parseLong throws on empty or non-numeric text.
			if(NetworkController.CMD_USER_PRIVILEGES == reqCmd) {
				
				if (name.equalsIgnoreCase(this.privCurrentTimeInMillisecondsElement)){
					AppVariables.user.serverTime = Long.parseLong(this.text.toString());
				}
				else if(name.equalsIgnoreCase(this.privGraceTimeElement)) {
					AppVariables.user.graceTime = Long.parseLong(this.text.toString());
				}
				else if(name.equalsIgnoreCase(this.privExpiresElement)) {
					AppVariables.user.expiresTime = Long.parseLong(this.text.toString());
				}
				else if(name.equalsIgnoreCase(this.privCanStreamElement)) {
					// Only "true", in any letter case, gives true; any other text, including an
					// empty one, gives false.
					if(this.text.toString().equalsIgnoreCase("true")) {
						AppVariables.user.canStream = true;
					} else {
						AppVariables.user.canStream = false;
					}
				}
				else if(name.equalsIgnoreCase(this.privCanCacheElement)) {
					if(this.text.toString().equalsIgnoreCase("true")) {
						AppVariables.user.canCache = true;
					} else {
						AppVariables.user.canCache = false;
					}
				}
				else if(name.equalsIgnoreCase(this.privExceededAllowedDevicesElement)) {
					if(this.text.toString().equalsIgnoreCase("true")) {
						AppVariables.user.exceededAllowedDevices = true;
					} else {
						AppVariables.user.exceededAllowedDevices = false;
					}
				}
			}
			
			// Unlike the freePlays branch, these assignments dereference AppVariables.user without
			// a null check, so a profile must exist before a login or update-session response is
			// parsed.
			if(reqCmd == NetworkController.CMD_LOGIN || reqCmd == NetworkController.CMD_UPDATE_SESSION) {
				if (name.equalsIgnoreCase(this.sessionKeyElement)){
					this.login_sessionKey = this.text.toString();
					AppVariables.user.sessionKey = this.login_sessionKey;
				}
				// A userId element is what marks the user as logged in and clears gLoginError; a
				// response without one leaves both unchanged.
				if (name.equalsIgnoreCase(this.userIdElement)){
					this.login_userId = this.text.toString();
					AppVariables.user.authId = this.login_userId;
					AppVariables.loggedIn = true;
					//Login was a success
					AppVariables.gLoginError = 0;
					Log.i("", "LOGIN COMPLETE");
				}
				// Kept in this parser only and not copied into shared state.
				if (name.equalsIgnoreCase(this.isAuthenticatedElement)){
					this.login_isAuthenticated = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.createdDateElement)){
					this.login_createdDate = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.lastAccessedDateElement)){
					this.login_lastAccessedDate = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.expirationDateElement)){
					this.login_expirationDate = this.text.toString();
					AppVariables.user.expires = this.login_expirationDate;
				}
				if (name.equalsIgnoreCase(this.minutesUntilExpiryElement)){
					this.login_minutesUntilExpiry = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.canStreamElement)){
					this.login_canStream = this.text.toString();
				}
				// Copied to the global country code, replacing any earlier value.
				if (name.equalsIgnoreCase(this.countryCodeElement)){
					this.login_countryCode = this.text.toString();
					AppVariables.country_code = this.login_countryCode;
				}
				
				if(name.equalsIgnoreCase(this.isExplicitOKElement)) {
					if(this.text.toString().equalsIgnoreCase("true")) {
						AppVariables.user.explicitEnabled = true;
					} else {
						AppVariables.user.explicitEnabled = false;
					}
				}
				
				// The null check makes a missing profile skip this value instead of failing.
				if (name.equalsIgnoreCase(this.freePlaysElement)){
					if(AppVariables.user != null)
					AppVariables.user.noOfFreePlays = Integer.parseInt(this.text.toString());
				}
			}
			
			
			
			// If any of the fields used to define the model objects are received set them.
			if(reqCmd == NetworkController.CMD_CATEGORY) {
				// The blocks for these six commands check napTrack for null, so leaf elements
				// outside any container are ignored instead of failing.
				if (name.equalsIgnoreCase(this.categoryNameElement) && this.napTrack != null){
					this.napTrack.categoryName = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.categoryIdElement) && this.napTrack != null){
					this.napTrack.categoryId = this.text.toString();
				}
			}
			
			if(reqCmd == NetworkController.CMD_RADIO_GENRE) {
				if (name.equalsIgnoreCase(this.genreNameElement) && this.napTrack != null){
					this.napTrack.genreName = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.genreIdElement) && this.napTrack != null){
					this.napTrack.genreId = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.radioStationsURLElement) && this.napTrack != null){
					this.napTrack.radioStationsURL = this.text.toString();
				}
			}
			
			if(reqCmd == NetworkController.CMD_RADIO_STATIONS) {
				if (name.equalsIgnoreCase(this.stationIdElement) && this.napTrack != null){
					this.napTrack.stationId = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.stationNameElement) && this.napTrack != null){
					this.napTrack.stationName = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.stationDescElement) && this.napTrack != null){
					this.napTrack.stationDesc = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.stationFullDescElement) && this.napTrack != null){
					this.napTrack.stationFullDesc = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.stationTracksURLElement) && this.napTrack != null){
					this.napTrack.stationTracksURL = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.stationImageURLElement) && this.napTrack != null){
					this.napTrack.stationImageURL = this.text.toString();
				}
			}
			
			if(reqCmd == NetworkController.CMD_SHARE_TORRARIA) {
				if (name.equalsIgnoreCase(this.messageElement) && this.napTrack != null){
					this.napTrack.shareMessage = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.linkElement) && this.napTrack != null){
					this.napTrack.shareLink = this.text.toString();
				}
			}
			
			if(reqCmd == NetworkController.CMD_GET_BIO_ARTIST) {
				if (name.equalsIgnoreCase(this.bioElement) && this.napTrack != null){
					this.napTrack.bio = this.text.toString();
				}
			}
			
			// Related artists reuse the generic id and name leaves, but they fill the artist
			// fields of the current item.
			if(reqCmd == NetworkController.CMD_GET_RELATED_ARTIST) {
				if (name.equalsIgnoreCase(this.idElement) && this.napTrack != null){
					this.napTrack.artistId = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.nameElement) && this.napTrack != null){
					this.napTrack.artistName = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.restArtistURLElement) && this.napTrack != null){
					this.napTrack.artistDetailUrl = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.artistPhotoURLElement) && this.napTrack != null){
					this.napTrack.artistImageUrl = this.text.toString();
				}
			}
			
			
			// The artist, album, track and playlist blocks dereference napTrack without a null
			// check; they rely on a container start having created it, or an id arriving first
			// throws NullPointerException.
			if(reqCmd == NetworkController.CMD_SEARCH_ARTIST ||
					reqCmd == NetworkController.CMD_GET_FAVORITE_ARTIST ||
					reqCmd == NetworkController.CMD_ARTIST_TOP100_BY_GENRE ||
					reqCmd == NetworkController.CMD_ARTIST_MY_TOP10) {
				if (name.equalsIgnoreCase(this.idElement)){
					this.napTrack.artistId = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.nameElement)){
					this.napTrack.artistName = this.text.toString();
				}				
				if (name.equalsIgnoreCase(this.restArtistURLElement)){
					this.napTrack.artistDetailUrl = this.text.toString();
				}				
				if (name.equalsIgnoreCase(this.artistPhotoURLElement)){
					this.napTrack.artistImageUrl = this.text.toString();
				}
			}
			// Under album commands the generic id and name leaves become the album id and title,
			// while artistName and artistResourceURL fill the artist fields.
			if(reqCmd == NetworkController.CMD_SEARCH_ALBUM ||
					reqCmd == NetworkController.CMD_ALBUM_MY_TOP10 ||
					reqCmd == NetworkController.CMD_ALBUM_MY_NEW_ARRIVALS ||
					reqCmd == NetworkController.CMD_ALBUM_BY_ARTIST ||
					reqCmd == NetworkController.CMD_ALBUM_TOP100_BY_GENRE ||
					reqCmd == NetworkController.CMD_ALBUM_BY_BILLBOARD ||
					reqCmd == NetworkController.CMD_ALBUM_NEW_RELEASES) {
				if (name.equalsIgnoreCase(this.idElement)){
					this.napTrack.albumId = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.nameElement)){
					this.napTrack.albumTitle = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.albumResourceURLElement)){
					this.napTrack.albumDetailUrl = this.text.toString();
				}
				// Album art is stored as the small image URL.
				if (name.equalsIgnoreCase(this.albumArtURLElement)){
					this.napTrack.imageUrlSm = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.artistNameElement)){
					this.napTrack.artistName = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.releaseDateElement)){
					this.napTrack.albumReleased = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.genreElement)){
					this.napTrack.genre = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.genreResourceURLElement)){
					this.napTrack.genreDetailUrl = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.artistResourceURLElement)){
					this.napTrack.artistDetailUrl = this.text.toString();
				}
				// Normalised to "1" only for "true" in any case; every other value, empty
				// included, becomes "0".
				if (name.equalsIgnoreCase(this.explicitElement)){
					
					String result = this.text.toString();					
					if(result.equalsIgnoreCase("true")) {
						this.napTrack.explicit = "1";
					} else {
						this.napTrack.explicit = "0";
					}
				}				
			}
			
			//******** Part of the code for handling both Tracks and Playlist Tracks  ******************
			if(
					reqCmd == NetworkController.CMD_SEARCH_SONG ||
					reqCmd == NetworkController.CMD_TRACK_MY_TOP10 ||
					reqCmd == NetworkController.CMD_TRACK_BY_ALBUM ||
					reqCmd == NetworkController.CMD_TRACK_BY_NAP_PLAYLIST ||
					reqCmd == NetworkController.CMD_TRACK_BY_MY_PLAYLIST ||
					reqCmd == NetworkController.CMD_TRACK_TOP100_BY_GENRE ||
					reqCmd == NetworkController.CMD_TRACK_BY_BILLBOARD ||
					reqCmd == NetworkController.CMD_AUTOMIX ||
					reqCmd == NetworkController.CMD_TRACKS_IN_STATION ||
					reqCmd == NetworkController.CMD_GET_SONG_URL ||
					reqCmd == NetworkController.CMD_TRACK_BY_ARTIST
							){

				// Under these track commands the track title comes from trackName and the track id
				// from the generic id leaf, while album and artist data come from their prefixed
				// leaves.
				if (name.equalsIgnoreCase(this.playTrackURLElement)){
					this.napTrack.trackUrl = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.trackNameElement)){
					this.napTrack.trackTitle = this.text.toString();
				}
				
				if (name.equalsIgnoreCase(this.durationElement)){
					this.napTrack.duration = this.text.toString();
				}
				
				if (name.equalsIgnoreCase(this.explicitElement)){
					
					String result = this.text.toString();	
					if(result.equalsIgnoreCase("true")) {
						this.napTrack.explicit = "1";
					} else {
						this.napTrack.explicit = "0";
					}
				}
				if (name.equalsIgnoreCase(this.artistNameElement)){
					this.napTrack.artistName = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.artistResourceURLElement)){
					this.napTrack.artistDetailUrl = this.text.toString();
				}
				// Same normalisation as explicit: "true" gives "1", anything else gives "0".
				if (name.equalsIgnoreCase(this.streamElement)){
					String result = this.text.toString();
					if(result.equalsIgnoreCase("true")) {
						this.napTrack.stream = "1";
					} else {
						this.napTrack.stream = "0";
					}
				}
				if (name.equalsIgnoreCase(this.genreElement)){
					this.napTrack.genre = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.genreResourceURLElement)){
					this.napTrack.genreDetailUrl = this.text.toString();
				}
				// Album tracks record their album id as enqueuedFrom, set when albumId closes.
				if (name.equalsIgnoreCase(this.albumIdElement)){
					this.napTrack.albumId = this.text.toString();
					
					//Code specific to EnQueue
					if(reqCmd == NetworkController.CMD_TRACK_BY_ALBUM) {
						this.napTrack.enqueuedFrom = this.napTrack.albumId;
					}
				}
				// Automix tracks record the artist id as enqueuedFrom instead.
				if (name.equalsIgnoreCase(this.artistIdElement)){
					this.napTrack.artistId = this.text.toString();
					
					//Code specific to EnQueue
					if(reqCmd == NetworkController.CMD_AUTOMIX) {
						this.napTrack.enqueuedFrom = this.napTrack.artistId;
					}
				}
				if (name.equalsIgnoreCase(this.albumNameElement)){
					this.napTrack.albumTitle = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.albumResourceURLElement)){
					this.napTrack.albumDetailUrl = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.releaseDateElement)){
					this.napTrack.albumReleased = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.albumArtURLElement)){
					this.napTrack.imageUrlSm = this.text.toString();
				}
				// The track id also sets the event type and origin. For example,
				// CMD_TRACK_BY_ALBUM gives type "5002" with the origin from
				// AppVariables.trackEventOrigin, CMD_AUTOMIX gives "5006" and "51", and commands
				// not listed get "5001".
				if (name.equalsIgnoreCase(this.idElement)){
					this.napTrack.trackId = this.text.toString();
					
					//Set the events appropriately based on the type of call
					if(reqCmd == NetworkController.CMD_AUTOMIX) {
						this.napTrack.trackEventType = "5006";						
					} else if(reqCmd == NetworkController.CMD_TRACKS_IN_STATION) {
						this.napTrack.trackEventType = "5003";						
					} else if(reqCmd == NetworkController.CMD_TRACKS_IN_STATION) {
						this.napTrack.trackEventType = "5006";	
					} else if(reqCmd == NetworkController.CMD_TRACK_BY_BILLBOARD) {
						this.napTrack.trackEventType = "5004";	
					} else if(reqCmd == NetworkController.CMD_TRACK_BY_ALBUM) {
						this.napTrack.trackEventType = "5002";
					} else if(reqCmd == NetworkController.CMD_TRACK_BY_MY_PLAYLIST) {
						this.napTrack.trackEventType = "5005";	
					} else if(reqCmd == NetworkController.CMD_TRACK_BY_NAP_PLAYLIST) {
						this.napTrack.trackEventType = "5005";	
					} else {
						this.napTrack.trackEventType = "5001";
					}
					//Set the origin
					if(reqCmd == NetworkController.CMD_AUTOMIX) {
						this.napTrack.trackEventOrigin = "51";						
					} else if (reqCmd == NetworkController.CMD_TRACKS_IN_STATION) {
						this.napTrack.trackEventOrigin = "54";	
					} else {
						// Read when the id element closes, so the global value at that moment is
						// stored in the item.
						this.napTrack.trackEventOrigin = AppVariables.trackEventOrigin;
					}
				}
			}
			
			// For playlist lists the name leaf goes into playlistDesc and the desc leaf into
			// playlistFullDesc.
			if(reqCmd == NetworkController.CMD_MY_PLAYLISTS || reqCmd == NetworkController.CMD_NAP_PLAYLISTS) {			
				if (name.equalsIgnoreCase(this.idElement)){
					this.napTrack.playlistId = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.nameElement)){
					this.napTrack.playlistDesc = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.playlistTracksUrlElement)){
					this.napTrack.playlistTracksUrl = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.featureImageUrlElement)){
					this.napTrack.playlistImageUrl = this.text.toString();
				}
				if (name.equalsIgnoreCase(this.descElement)){
					this.napTrack.playlistFullDesc = this.text.toString();
				}
			}

	    }
    	// Clearing after each processed leaf lets the next closing tag recognise a container and
    	// makes characters drop the whitespace between elements.
    	this.text = null;
    }
    
    /**
     * After the error check, every opening tag starts a new buffer, so any text an element holds
     * before its first child is discarded when that child opens.
     */
    @Override
    public void startElement(String uri, String name, 
              String qName, Attributes atts){
    	if (isError == true){
    		return;	    		
    	}
        
        this.text = new StringBuffer();
        
        // Opening tag of a container element: start a new item
        if(reqCmd == NetworkController.CMD_GET_RELATED_ARTIST) {
	        // For these six commands only the command's own container starts an item, so nested
	        // elements with other names never replace it.
	        if (name.equalsIgnoreCase(relatedArtistsElement)) {
	        	this.napTrack = new NapTrack();
	        }
        } else if(reqCmd == NetworkController.CMD_CATEGORY) {
	        if (name.equalsIgnoreCase(categoryElement)) {
	        	this.napTrack = new NapTrack();
	        }
        } else if(reqCmd == NetworkController.CMD_RADIO_GENRE) {
	        if (name.equalsIgnoreCase(genreElement)) {
	        	this.napTrack = new NapTrack();
	        }
        } else if(reqCmd == NetworkController.CMD_RADIO_STATIONS) {
	        if (name.equalsIgnoreCase(stationElement)) {
	        	this.napTrack = new NapTrack();
	        }
        } else if(reqCmd == NetworkController.CMD_GET_BIO_ARTIST) {
	        if (name.equalsIgnoreCase(artistbioElement)) {
	        	this.napTrack = new NapTrack();
	        }
        } else if(reqCmd == NetworkController.CMD_SHARE_TORRARIA) {
	        if (name.equalsIgnoreCase(shareElement)) {
	        	this.napTrack = new NapTrack();
	        }
        } else	        
	        if (name.equalsIgnoreCase(artistElement) ||
	        		name.equalsIgnoreCase(relatedArtistsElement) ||
	        		name.equalsIgnoreCase(albumElement) ||
					name.equalsIgnoreCase(trackElement) ||
					name.equalsIgnoreCase(playlistElement)
			){
	        	// Under every other command, each of these five names starts a fresh item,
	        	// replacing the previous one even if it was never added.
	        	this.napTrack = new NapTrack();
				return;				
			}
	        // For my-playlist tracks, each tracks element also starts an item, matching the tracks
	        // close that adds it in endElement.
	        if (reqCmd == NetworkController.CMD_TRACK_BY_MY_PLAYLIST &&
					name.equalsIgnoreCase(tracksElement)) {
	        	this.napTrack = new NapTrack();
	        }
	}
    
    /**
     * Creates the response before any element is seen; getResponse returns null until parsing has
     * started.
     */
    @Override
    public void startDocument(){
     	
    	resp = new NetworkResponse();
    	resp.requestType = reqCmd;
    }
    
    @Override
    public void endDocument(){
    
    	// On error the failure status comes first. The code is then matched by substring in the
    	// order 410, 503, 401, so a code "HTTP-503" selects maintenance mode.
    	if(isError == true) {
    		resp.responseStatus = NetworkController.NET_RES_FAILURE;
    		resp.errorCodeName = error_code;
    		resp.message = error_message;
    		
    		if (resp.errorCodeName != null){
        		if (resp.errorCodeName.contains("410")){
        			resultStatus = NetworkController.NET_BYE_TORRARIA;
        		}
        		else if (resp.errorCodeName.contains("503")){
    				resultStatus = NetworkController.NET_RES_MAINTENANCE_MODE;
    			}
        		else if (resp.errorCodeName.contains("401")){
        			resultStatus = NetworkController.NET_LOGIN_REQUIRED;
        		} 
        	}
    		
    		// The mapped status replaces the failure value set above; when no substring matched,
    		// resultStatus keeps its earlier value.
    		resp.responseStatus = resultStatus;
    	} else {
    		resp.responseStatus = NetworkController.NET_RES_SUCCESS;    	
    	}
    	
    	// Special check for login to handle scenario of session timeout
    	
    	if(!isError) {

    		// For these list commands the status depends only on whether any item was collected:
    		// one or more gives success, none gives failure. The list becomes the response either
    		// way.
    		if (reqCmd == NetworkController.CMD_SEARCH_ARTIST ||
					reqCmd == NetworkController.CMD_GET_FAVORITE_ARTIST ||
					reqCmd == NetworkController.CMD_AUTOMIX ||
					reqCmd == NetworkController.CMD_TRACKS_IN_STATION ||
					reqCmd == NetworkController.CMD_SEARCH_ALBUM ||
					reqCmd == NetworkController.CMD_SEARCH_SONG ||
					reqCmd == NetworkController.CMD_TRACK_BY_ALBUM ||
					reqCmd == NetworkController.CMD_ALBUM_TOP100_BY_GENRE ||
					reqCmd == NetworkController.CMD_TRACK_TOP100_BY_GENRE ||
					reqCmd == NetworkController.CMD_ARTIST_TOP100_BY_GENRE ||
					reqCmd == NetworkController.CMD_ARTIST_MY_TOP10 ||
					reqCmd == NetworkController.CMD_ALBUM_BY_BILLBOARD ||
					reqCmd == NetworkController.CMD_TRACK_BY_ARTIST ||
					reqCmd == NetworkController.CMD_TRACK_BY_NAP_PLAYLIST ||
					reqCmd == NetworkController.CMD_TRACK_BY_MY_PLAYLIST ||
					reqCmd == NetworkController.CMD_ALBUM_BY_ARTIST ||
					reqCmd == NetworkController.CMD_ALBUM_NEW_RELEASES ||
					reqCmd == NetworkController.CMD_NAP_PLAYLISTS ||
					reqCmd == NetworkController.CMD_TRACK_BY_BILLBOARD ||
					reqCmd == NetworkController.CMD_MY_PLAYLISTS ||
					reqCmd == NetworkController.CMD_ALBUM_MY_TOP10 ||
					reqCmd == NetworkController.CMD_ALBUM_MY_NEW_ARRIVALS ||
					reqCmd == NetworkController.CMD_TRACK_MY_TOP10 ||
					reqCmd == NetworkController.CMD_GET_RELATED_ARTIST ||
					reqCmd == NetworkController.CMD_CATEGORY ||
					reqCmd == NetworkController.CMD_RADIO_GENRE ||
					reqCmd == NetworkController.CMD_RADIO_STATIONS ||
					reqCmd == NetworkController.CMD_GET_BIO_ARTIST ||
					reqCmd == NetworkController.CMD_SHARE_TORRARIA ||
					reqCmd == NetworkController.CMD_GET_SONG_URL) {
    			
    			
    			if(napTrackList.size() > 0) {
    				resultStatus = NetworkController.NET_RES_SUCCESS;
    			} else {
    				resultStatus = NetworkController.NET_RES_FAILURE;
    			}
    			resp.responseStatus = resultStatus; 
    			resp.response = napTrackList;
        	}
    		
    		// If login is a success then check for session timeout
    		if(reqCmd == NetworkController.CMD_LOGIN || reqCmd == NetworkController.CMD_UPDATE_SESSION) {
    			if(resp.responseStatus == NetworkController.NET_RES_SUCCESS) {
    				resp.loginAfterSessionTimeout = 1;
    			} 
    		}
    	} 
    }
    
    /**
     * SAX may deliver one text node in several calls, so the pieces are appended. When no buffer
     * is open, as after a child closes, the text is dropped.
     */
    @Override
    public void characters (char ch[], int start, int length) {
        if (this.text == null) {
            return;
        }
        this.text.append(ch, start, length);
     }
    
    /**
     * Returns the object built since startDocument; its status is final only after endDocument.
     */
    public NetworkResponse getResponse(){
    	return resp;
    }
}
