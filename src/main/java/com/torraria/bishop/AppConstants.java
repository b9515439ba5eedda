/*
 * Holds the shared settings of the app: the device fields, the server address templates filled
 * with String.format, and the int codes that screens, adapters and server calls switch on. Each
 * URL is BASE plus a path and query whose %s slots are filled in order, path segments first, then
 * sessionKey, then flags such as explicitOK, then countryCode. Nothing here checks or encodes the
 * values, so any value put in a query must already be URL-encoded.
 */
package com.torraria.bishop;

public class AppConstants {

	// ==================== Device =============================
	public static String deviceId;
	public static String deviceModel;
	/**
	 * The only fixed device value; it fills the deviceOS slot of aSessionURL and loginURL.
	 */
	public static final String deviceOS = "android";

	// ==================== Server URLs (String.format templates) =============================
	// base address of the service, from the system property bishop.server (e.g. http://127.0.0.1:8080)
	private static final String BASE = System.getProperty("bishop.server") + "/api";

	/**
	 * BASE is fixed when the class is first loaded, so bishop.server must be set before any field
	 * here is read; if it is unset, string concatenation gives "null/api". Five slots: deviceId,
	 * deviceOS, deviceModel, appVersion, countryCode.
	 */
	public static final String aSessionURL = BASE + "/session/anonymous?deviceId=%s&deviceOS=%s&deviceModel=%s&appVersion=%s&countryCode=%s";
	/**
	 * Seven slots in this order; username and password travel in the query string, so both must be
	 * encoded before formatting.
	 */
	public static final String loginURL = BASE + "/session/login?username=%s&password=%s&apiKey=%s&deviceId=%s&deviceOS=%s&deviceModel=%s&appVersion=%s";
	/**
	 * For example String.format(updateSessionURL, "k1", "US") gives BASE +
	 * "/session/update?sessionKey=k1&countryCode=US".
	 */
	public static final String updateSessionURL = BASE + "/session/update?sessionKey=%s&countryCode=%s";
	public static final String userPrivilegesURL = BASE + "/users/%s/privileges?sessionKey=%s&deviceId=%s&deviceModel=%s&countryCode=%s";
	/**
	 * The first slot is a path segment after /search, and the second after sessionKey is the
	 * search text, which must be encoded.
	 */
	public static final String searchURL = BASE + "/search/%s?sessionKey=%s&q=%s&explicitOK=%s&countryCode=%s";
	/**
	 * Seven slots after BASE; the type_ codes below are meant for the via and contentType slots,
	 * but this class does not tie them together.
	 */
	public static final String shareLinkURL = BASE + "/share?sessionKey=%s&partnerId=%s&via=%s&contentType=%s&contentId=%s&explicitOK=%s&countryCode=%s";

	public static final String artistImageURL = BASE + "/images/artists/%s?sessionKey=%s&countryCode=%s";
	public static final String playlistImageURL = BASE + "/images/playlists/%s?sessionKey=%s&countryCode=%s";
	public static final String albumImageURL = BASE + "/images/albums/%s/large?sessionKey=%s&countryCode=%s";
	public static final String albumSmImageURL = BASE + "/images/albums/%s/small?sessionKey=%s&countryCode=%s";
	/**
	 * The two share image templates take no sessionKey, only the id and countryCode.
	 */
	public static final String shareAlbumImageURL = BASE + "/images/albums/%s/large?countryCode=%s";
	public static final String sharePlaylistImageURL = BASE + "/images/playlists/%s?countryCode=%s";

	public static final String trackByAlbumURL = BASE + "/albums/%s/tracks?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String trackByArtistURL = BASE + "/artists/%s/tracks?sessionKey=%s&explicitOK=%s&countryCode=%s";
	/**
	 * Same slots as trackByArtistURL; only the path differs, ending in /top10.
	 */
	public static final String track10ByArtistURL = BASE + "/artists/%s/tracks/top10?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String albumByArtistURL = BASE + "/artists/%s/albums?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String albumLatestByArtistURL = BASE + "/artists/%s/albums/latest?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String automixByArtistURL = BASE + "/artists/%s/automix?sessionKey=%s&explicitOK=%s&countryCode=%s";
	/**
	 * The misspelled name is the one callers use.
	 */
	public static final String getRleatedArtistURL = BASE + "/artists/%s/related?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String getBioByArtistURL = BASE + "/artists/%s/bio?sessionKey=%s&explicitOK=%s&countryCode=%s";

	public static final String radioStationGenresURL = BASE + "/radio/genres?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String radioStationsURL = BASE + "/radio/genres/%s/stations?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String tracksInRadioStationURL = BASE + "/radio/stations/%s/tracks?sessionKey=%s&explicitOK=%s&countryCode=%s";

	public static final String addFavoriteArtistURL = BASE + "/users/%s/favorites/artists/%s/add?sessionKey=%s&countryCode=%s";
	public static final String deleteFavoriteArtistURL = BASE + "/users/%s/favorites/artists/%s/delete?sessionKey=%s&countryCode=%s";
	public static final String getFavoriteArtistURL = BASE + "/users/%s/favorites/artists?sessionKey=%s&countryCode=%s";

	public static final String myPlaylistsURL = BASE + "/users/%s/playlists?sessionKey=%s&explicitOK=%s&countryCode=%s";
	/**
	 * Two path slots: the user id, then the playlist id.
	 */
	public static final String trackByUserPlaylist = BASE + "/users/%s/playlists/%s/tracks?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String userSavePlaylistURL = BASE + "/users/%s/playlists/save?sessionKey=%s&explicitOK=%s&countryCode=%s";
	/**
	 * Takes the playlist id as a second path slot, unlike userSavePlaylistURL, which has only the
	 * user slot.
	 */
	public static final String userSavePlaylistWithIdURL = BASE + "/users/%s/playlists/%s/save?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String userDeletePlaylistWithIdURL = BASE + "/users/%s/playlists/%s/delete?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String userPlaybackEventURL = BASE + "/users/%s/events?sessionKey=%s&countryCode=%s";

	public static final String artistMyTop10URL = BASE + "/users/%s/top/artists?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String albumMyTop10URL = BASE + "/users/%s/top/albums?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String trackMyTop10URL = BASE + "/users/%s/top/tracks?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String albumMyNewArrivalsURL = BASE + "/users/%s/newarrivals?sessionKey=%s&explicitOK=%s&countryCode=%s";

	public static final String categoryURL = BASE + "/playlists/categories?sessionKey=%s&explicitOK=%s&countryCode=%s";
	/**
	 * Two path slots after /browse, then sessionKey, explicitOK and countryCode, five in all.
	 */
	public static final String napPlaylistsURL = BASE + "/playlists/browse/%s/%s?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String trackByTorrariaPlaylist = BASE + "/playlists/%s/tracks?sessionKey=%s&explicitOK=%s&countryCode=%s";

	/**
	 * One path slot straight after /albums, so it has the same shape as the album paths above but
	 * with no further segment.
	 */
	public static final String newReleasesByGenreURL = BASE + "/albums/%s?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String artistTop100ByGenreURL = BASE + "/genres/%s/top/artists?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String albumTop100ByGenreURL = BASE + "/genres/%s/top/albums?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String trackTop100ByGenreURL = BASE + "/genres/%s/top/tracks?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String artistTop100ByTorrariaURL = BASE + "/top/artists?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String albumTop100ByTorrariaURL = BASE + "/top/albums?sessionKey=%s&explicitOK=%s&countryCode=%s";
	public static final String trackTop100ByTorrariaURL = BASE + "/top/tracks?sessionKey=%s&explicitOK=%s&countryCode=%s";
	/**
	 * Six slots: three path segments, then sessionKey, explicitOK and countryCode.
	 */
	public static final String chartsByBillbaordURL = BASE + "/charts/%s/%s/%s?sessionKey=%s&explicitOK=%s&countryCode=%s";

	// ==================== List types (the adapters switch on these values) =============================
	public static final int listType_artist = 0;
	public static final int listType_album = 1;
	public static final int listType_track = 2;
	public static final int listType_player_queue = 3;
	public static final int listType_artist_from_voice = 4;
	public static final int listType_playlists = 5;
	public static final int listType_playlists_noImage = 6;
	public static final int listType_player_queue_edit = 7;
	/**
	 * The values jump from 7 to 10, so 8 and 9 are not list types here.
	 */
	public static final int listType_album_saved = 10;
	public static final int listType_playlists_saved = 11;
	/**
	 * Shares the value 0 with listType_artist; the groups are separate code sets, so equal numbers
	 * in different groups do not clash.
	 */
	public static final int album_detail = 0;

	// ==================== Share (NetworkController.shareLinkTransaction_) =============================
	public static final int type_email = 0;
	/**
	 * type_email, type_facebook and type_twitter form one set, and type_share_ codes another; both
	 * start at 0.
	 */
	public static final int type_facebook = 1;
	public static final int type_twitter = 2;
	public static final int type_share_song = 0;
	public static final int type_share_album = 1;
	public static final int type_share_user_playlist = 2;
	public static final int type_share_torraria_playlist = 3;

	// ==================== Screen / request types =============================
	public static final int type_myTopAlbums = 1;
	/**
	 * These codes start at 1, so 0 is not one of them.
	 */
	public static final int type_myNewArrivals = 2;
	public static final int type_newReleases = 3;
	public static final int type_billlboard = 4;
	public static final int type_artist = 5;
	public static final int type_myTopSongs = 6;
	public static final int type_myRecentlyPlayed = 7;
	public static final int type_myPlaylists = 8;
	public static final int type_torrariaPlaylists = 9;
	public static final int type_myFavoriteArtists = 10;
	public static final int type_genre = 11;
	public static final int type_top100ByTorraria = 12;

	// ==================== Artist detail server calls =============================
	public static final int topTracksByArtist = 1;
	/**
	 * These codes start at 1 as well.
	 */
	public static final int tracksByArtist = 2;
	public static final int albumsByArtist = 3;
	public static final int automixByArtist = 4;
	public static final int getFavoriteArtists = 5;
	public static final int addFavoriteArtist = 6;
	public static final int deleteFavoriteArtist = 7;
	public static final int getLatestAlbumByArtist = 8;
	public static final int getSingleTrackByArtist = 9;

	// ==================== Keys and limits =============================
	public static final String kTopArtistTrackResults = "10";
	/**
	 * Kept as strings so they can be put straight into a formatted URL; "10" matches the top10
	 * path.
	 */
	public static final String kMaxArtistTrackResults = "100";
	/**
	 * Upper bound on the number of recently played entries kept.
	 */
	public static final int maxRecentlyPlayed = 25;
	/**
	 * A key string, not a message to show.
	 */
	public static final String isInConnectingStateString = "isInConnectingState";
}
