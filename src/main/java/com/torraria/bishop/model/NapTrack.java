/*
 * Mutable record of track, album, artist, playlist, radio station and category details, passed
 * around the app as one object. For example, DBTaskManager hands it, alone or in lists, to the
 * database calls for saved tracks, radio history and recently played. Most fields are public
 * strings that start empty rather than null, so readers can use them without null checks. The
 * integer and boolean fields hold counts, flags and the network type.
 */
package com.torraria.bishop.model;

import java.util.ArrayList;

public class NapTrack {

	public String artistName = "";
	public String artistId = "";
	public String albumTitle = "";
	public String albumId = "";
	public String albumDesc = "";
	public String artistDesc = "";
	public String albumDetailUrl = "";
	public String artistDetailUrl = "";
	public String artistImageUrl = "";
	public String imageUrlSm = "";
	public String imageUrl = "";
	public String albumReleased = "";
	public String genreName = "";
	public String genreId = "";
	public String explicit = "";
	public String duration = "";
	public String track_type = "";
	public String streamable = "";
	public String trackTitle = "";
	public String trackId = "";
	public String trackNumber = "";
	public String trackUrl = "";
	public String albumReleasedYear = "";
	public String albumReleasedDate = "";
	public String playTrackUrl = "";
	public String stream = "";
	public String genre = "";
	public String genreDetailUrl = "";
	public String relatedArtists = "";
	public String playlistName = "";
	public String playlistId = "";
	public String playlistDesc = "";
	public String playlistTracksUrl = "";
	public String playlistImageUrl = "";
	public String playlistFullDesc = "";
	/**
	 * Unlike trackIds, this list starts null and has to be created before use.
	 */
	public ArrayList<MultiArtists> multiArtists;
	public String enqueuedFrom = "";
	
	public boolean saved;
	
	public String trackEventType = "";
	public String trackEventOrigin = "";
	
	public String categoryName = "";
	public String categoryId = "";
	/**
	 * Starts as an empty list, so elements can be added straight away.
	 */
	public ArrayList<String> trackIds = new ArrayList<String>();
	
	/**
	 * Track counts; each starts at 0 until set.
	 */
	public int noTotalTracks;
	public int noSavedTracks;
	public int noTracksToSave;
	
	public int isNapPlaylist = 0;
	/**
	 * Starts false.
	 */
	public boolean playingFromCache = false;
	public int savedByAlbumId;
	public int savedByPlaylistId;
	public int networkType = 52;
	
	public String radioGenreName = "";
	public String radioGenreId = "";
	public String radioStationsURL = "";
	
	public String stationId = "";
	public String stationName = "";
	public String stationDesc = "";
	public String stationFullDesc = "";
	public String stationTracksURL = "";
	public String stationImageURL = "";
	public String stationArtistId = "";
	
	public String automixedDate = "";
	
	/**
	 * Defaults to false.
	 */
	public boolean withError;	
	
	public String bio = "";
	public String shareMessage = "";
	public String shareLink = "";
}
