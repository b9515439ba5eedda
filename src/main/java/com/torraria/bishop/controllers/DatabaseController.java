/*
 * Keeps the app's per-user state in a local SQLite database through one shared SQLiteOpenHelper.
 * That state covers the login profile, the player and download queues, recently played tracks,
 * saved album and playlist tracks, a rolling track cache, play events, and search, automix and
 * radio histories. Callers get the instance from getInstance; most methods then lock on it, open
 * the database, run their statements and close it before returning. Most rows are keyed by the
 * auth id of AppVariables.user. Readers copy cursor columns into model fields by position, so each
 * CREATE statement's column order is part of their contract, and the list readers return null when
 * no row matches.
 */
package com.torraria.bishop.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.model.MultiArtists;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.PlayEvent;
import com.torraria.bishop.model.Profile;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.CacheUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Single helper for bishop.db. SQLiteOpenHelper calls onCreate the first time the file is opened,
 * and onUpgrade when DATABASE_VERSION is above the version recorded in the file. Each method below
 * opens and closes the database itself, so callers do not pair open and close calls around them.
 */
public class DatabaseController extends SQLiteOpenHelper {

	/**
	 * The one instance, created by getInstance. The constructor is private, so dbo is already set
	 * whenever an instance method runs. The synchronized blocks use dbo as their lock, so those
	 * blocks run one at a time across threads.
	 */
	private static DatabaseController dbo;
	/**
	 * Public int codes, one per name, holding the values 0 through 11 with no repeats.
	 */
	public static final int UPDATE_PLAYER_QUEUE = 0;
	public static final int ADD_SAVED_ALBUM_TRACKS = 1;
	public static final int ADD_DOWNLOAD_QUEUE_TRACKS = 2;
	public static final int ADD_RADIO_HISTORY = 3;
	public static final int CLEAR_CACHE = 4;
	public static final int CLEAR_PLAYER_QUEUE = 5;
	public static final int ADD_SEARCH_HISTORY = 6;
	public static final int UPDATE_MAX_ROLLING_CACHE = 7;
	public static final int UPDATE_LAST_PLAYED_TRACK = 8;
	public static final int ADD_RECENTLY_PLAYED = 9;
	public static final int ADD_SAVED_TRACKS = 10;
	public static final int ADD_SAVED_PLAYLIST_TRACKS = 11;

	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs. onUpgrade
	 * rebuilds only play_events, so a column added to any other CREATE statement reaches only new
	 * installs unless onUpgrade is extended. The positional cursor reads in this class must also
	 * shift with any such column.
	 */
	private static final int DATABASE_VERSION = 73;
	private static final String DATABASE_NAME = "bishop.db";
	private static final String USER_TABLE_NAME = "user";
	private static final String RECENTLY_PLAYED_TABLE_NAME = "recently_played";
	private static final String PLAYER_QUEUE_TABLE_NAME = "player_queue";
	private static final String COOKIE_TABLE_NAME = "cookies";
	private static final String CACHED_TRACKS_TABLE_NAME = "cached_tracks";
	private static final String CACHED_ALBUM_TRACKS_TABLE_NAME = "cached_album_tracks";
	private static final String CACHED_PLAYLIST_TRACKS_TABLE_NAME = "cached_playlist_tracks";
	private static final String DOWNLOAD_QUEUE_TRACKS_TABLE_NAME = "download_queue_tracks";
	private static final String PLAYEVENTS_TABLE_NAME = "play_events";
	private static final String SEARCH_HISTORY_TABLE_NAME = "search_history";
	private static final String AUTOMIX_HISTORY_TABLE_NAME = "automix_history";
	private static final String RADIO_HISTORY_TABLE_NAME = "radio_history";

	/**
	 * Column names shared by several tables: one constant names the same column in every CREATE
	 * statement and query that uses it. On an existing database the old column name stays in the
	 * file, so renaming a constant also needs upgrade code.
	 */
	private static final String UNIQUE_ID_FIELD_NAME = "unique_id";
	private static final String USER_ID_FIELD_NAME = "user_id";
	private static final String PASSWD_FIELD_NAME = "passwd";
	private static final String AUTH_USER_ID_FIELD_NAME = "auth_user_id";
	private static final String AUTO_LOGIN_FIELD_NAME = "auto_login";
	private static final String EXPIRE_DATE_FIELD_NAME = "expire_date";
	private static final String LAST_EXIT_TIME_FIELD_NAME = "last_exit_time";
	private static final String LAST_LOGIN_TIME_FIELD_NAME = "last_login_time";
	private static final String LAST_PLAYED_TRACK_INDEX_FIELD_NAME = "last_played_track_index";
	private static final String SESSION_KEY = "session_key";
	private static final String EXPIRES_FIELD_NAME = "expiration_date_long";
	private static final String EXPIRES_TIME = "expires";
	private static final String GRACE_TIME = "grace_time";
	private static final String SERVER_TIME = "server_time";
	private static final String CAN_STREAM_NAME = "can_stream";
	private static final String CAN_CACHE_NAME = "can_cache";
	private static final String EXCEEDED_ALLOWED_DEVICES = "exceeded_no_devices";
	private static final String ARTIST_NAME_FIELD_NAME = "artist_name";
	private static final String ARTIST_ID_FIELD_NAME = "artist_id";
	private static final String ALBUM_TITLE_FIELD_NAME = "album_title";
	private static final String ALBUM_ID_FIELD_NAME = "album_id";
	private static final String EXPLICIT_FIELD_NAME = "explicit";
	private static final String ALBUM_RELEASED_YEAR_FIELD_NAME = "album_released_year";
	private static final String ALBUM_RELEASED_DATE_FIELD_NAME = "album_released_date";
	private static final String ALBUM_GENRE_FIELD_NAME = "album_genre";
	private static final String IMAGE_URL_FIELD_NAME = "image_url";
	private static final String SM_IMAGE_URL_FIELD_NAME = "image_url_sm";
	private static final String DURATION_FIELD_NAME = "duration";
	private static final String TRACK_TYPE_FIELD_NAME = "track_type";
	private static final String TRACK_NAME_FIELD_NAME = "track_name";
	private static final String TRACK_ID_FIELD_NAME = "track_id";
	private static final String TRACK_NUMBER_FIELD_NAME = "track_number";
	private static final String TRACK_URL_NAME = "track_url";
	/**
	 * ENQUEUED_FROM_NAME and PARENT_ID_FIELD_NAME both name the parent_id column. The track tables
	 * use it for NapTrack.enqueuedFrom, and play_events uses it for PlayEvent.parentId.
	 */
	private static final String ENQUEUED_FROM_NAME = "parent_id";
	private static final String TRACK_EVENT_TYPE_NAME = "track_event_type";
	private static final String TRACK_EVENT_ORIGIN_NAME = "track_event_origin";
	private static final String ALBUM_URL_FIELD_NAME = "album_url";
	private static final String SAVED_BY_ALBUM_ID = "saved_by_album_id";
	private static final String SAVED_BY_PLAYLIST_ID = "saved_by_playlist_id";
	private static final String PLAYLIST_ID = "playlist_id";
	private static final String PLAYLIST_DESC = "playlist_desc";
	private static final String IS_NAP_PLAYLIST = "is_nap_playlist";
	private static final String PARENT_ID_FIELD_NAME = "parent_id";
	private static final String TYPE_FIELD_NAME = "type_id";
	private static final String STATE_FIELD_NAME = "state_id";
	private static final String PLAYED_WHEN_FIELD_NAME = "played_when";
	private static final String PLAYED_DURATION_FIELD_NAME = "played_duration";
	private static final String ORIGIN_FIELD_NAME = "origin";
	private static final String SCRUBBER = "scrubber";
	private static final String STATION_ID_FIELD_NAME = "station_id";
	private static final String STATION_DESC_FIELD_NAME = "station_desc";
	private static final String AUTOMIXED_DATE_FIELD_NAME = "automixed_date";
	private static final String MIXED_ARTISTS_FIELD_NAME = "mixed_artists";
	private static final String EXTRA1_FIELD_NAME = "extra1";
	private static final String EXTRA2_FIELD_NAME = "extra2";
	private static final String EXTRA3_FIELD_NAME = "extra3";

	/**
	 * Set only by open(). Every other method works on a local variable of the same name that
	 * shadows this field.
	 */
	private SQLiteDatabase db;
	/**
	 * loadUser reads this table by index: user_id 1, passwd 2, auth_user_id 3, auto_login 4,
	 * expire_date 5, last_exit_time 6, last_login_time 7, last_played_track_index 8, session_key
	 * 9, expiration_date_long 10, and the three flags at 11 to 13. The UNIQUE clause includes the
	 * autoincrement key, so it never rejects a row; saveUser keeps one row per user id by deleting
	 * before it inserts.
	 */
	private static final String QUERY_USER_TABLE_CREATE = "CREATE TABLE "
		+ USER_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + USER_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + PASSWD_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + AUTO_LOGIN_FIELD_NAME
		+ " VARCHAR(1), "
		+ "" + EXPIRE_DATE_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + LAST_EXIT_TIME_FIELD_NAME
		+ " NUMBER, "
		+ "" + LAST_LOGIN_TIME_FIELD_NAME
		+ " NUMBER, "
		+ "" + LAST_PLAYED_TRACK_INDEX_FIELD_NAME
		+ " INTEGER, "
		+ "" + SESSION_KEY
		+ " VARCHAR(100), "
		+ "" + EXPIRES_FIELD_NAME
		+ " NUMBER, "
		+ "" + CAN_STREAM_NAME
		+ " VARCHAR(1), "
		+ "" + CAN_CACHE_NAME
		+ " VARCHAR(1), "
		+ "" + EXCEEDED_ALLOWED_DEVICES
		+ " VARCHAR(1) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ "));";

	/**
	 * The shared track columns run from artist_name at 1 to album_url at 18, in the same order in
	 * every track table. Here can_stream sits at 19 and auth_user_id at 20. As in the other
	 * tables, the UNIQUE clause contains the autoincrement key, so the same track can be stored
	 * more than once.
	 */
	private static final String QUERY_PLAYER_QUEUE_TABLE_CREATE = "CREATE TABLE "
		+ PLAYER_QUEUE_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + ARTIST_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + ARTIST_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + ALBUM_TITLE_FIELD_NAME
		+ " TEXT, "
		+ "" + ALBUM_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + EXPLICIT_FIELD_NAME
		+ " VARCHAR(1), "
		+ "" + ALBUM_RELEASED_YEAR_FIELD_NAME
		+ " VARCHAR(10), "
		+ "" + ALBUM_RELEASED_DATE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SM_IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + DURATION_FIELD_NAME
		+ " INTEGER, "
		+ "" + TRACK_TYPE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + TRACK_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + TRACK_NUMBER_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_URL_NAME
		+ " TEXT, "
		+ "" + ENQUEUED_FROM_NAME
		+ " VARCHAR(3), "
		+ "" + TRACK_EVENT_TYPE_NAME
		+ " VARCHAR(3), "
		+ "" + ALBUM_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + CAN_STREAM_NAME
		+ " VARCHAR(1), "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ "));";

	/**
	 * Same layout as player_queue, so getRecentlyPlayed reads with the same indices: track_id at
	 * 13, can_stream at 19. Repeats are handled by addRecentlyPlayed, which removes an existing
	 * row for a track before inserting it again.
	 */
	private static final String QUERY_RECENTLY_PLAYED_TABLE_CREATE = "CREATE TABLE "
		+ RECENTLY_PLAYED_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + ARTIST_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + ARTIST_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + ALBUM_TITLE_FIELD_NAME
		+ " TEXT, "
		+ "" + ALBUM_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + EXPLICIT_FIELD_NAME
		+ " VARCHAR(1), "
		+ "" + ALBUM_RELEASED_YEAR_FIELD_NAME
		+ " VARCHAR(10), "
		+ "" + ALBUM_RELEASED_DATE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SM_IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + DURATION_FIELD_NAME
		+ " INTEGER, "
		+ "" + TRACK_TYPE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + TRACK_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + TRACK_NUMBER_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_URL_NAME
		+ " TEXT, "
		+ "" + ENQUEUED_FROM_NAME
		+ " VARCHAR(3), "
		+ "" + TRACK_EVENT_TYPE_NAME
		+ " VARCHAR(3), "
		+ "" + ALBUM_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + CAN_STREAM_NAME
		+ " VARCHAR(1), "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ "));";

	/**
	 * After the shared track columns come saved_by_album_id at 19, saved_by_playlist_id at 20,
	 * can_stream at 21, auth_user_id at 22 and album_genre at 23. The album readers rely on these
	 * positions, with genre read last from index 23.
	 */
	private static final String QUERY_CACHED_ALBUM_TRACKS_TABLE_CREATE = "CREATE TABLE "
		+ CACHED_ALBUM_TRACKS_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + ARTIST_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + ARTIST_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + ALBUM_TITLE_FIELD_NAME
		+ " TEXT, "
		+ "" + ALBUM_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + EXPLICIT_FIELD_NAME
		+ " VARCHAR(1), "
		+ "" + ALBUM_RELEASED_YEAR_FIELD_NAME
		+ " VARCHAR(10), "
		+ "" + ALBUM_RELEASED_DATE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SM_IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + DURATION_FIELD_NAME
		+ " INTEGER, "
		+ "" + TRACK_TYPE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + TRACK_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + TRACK_NUMBER_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_URL_NAME
		+ " TEXT, "
		+ "" + ENQUEUED_FROM_NAME
		+ " VARCHAR(3), "
		+ "" + TRACK_EVENT_TYPE_NAME
		+ " VARCHAR(3), "
		+ "" + ALBUM_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SAVED_BY_ALBUM_ID
		+ " INTEGER, "
		+ "" + SAVED_BY_PLAYLIST_ID
		+ " INTEGER, "
		+ "" + CAN_STREAM_NAME
		+ " VARCHAR(1), "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + ALBUM_GENRE_FIELD_NAME
		+ " TEXT "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ ", "
		+ SAVED_BY_ALBUM_ID
		+ "));";

	/**
	 * After the shared track columns come saved_by_album_id 19, saved_by_playlist_id 20,
	 * can_stream 21, playlist_id 22, playlist_desc 23, is_nap_playlist 24 and auth_user_id 25. The
	 * playlist readers read 19 to 24 by position.
	 */
	private static final String QUERY_CACHED_PLAYLIST_TRACKS_TABLE_CREATE = "CREATE TABLE "
		+ CACHED_PLAYLIST_TRACKS_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + ARTIST_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + ARTIST_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + ALBUM_TITLE_FIELD_NAME
		+ " TEXT, "
		+ "" + ALBUM_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + EXPLICIT_FIELD_NAME
		+ " VARCHAR(1), "
		+ "" + ALBUM_RELEASED_YEAR_FIELD_NAME
		+ " VARCHAR(10), "
		+ "" + ALBUM_RELEASED_DATE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SM_IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + DURATION_FIELD_NAME
		+ " INTEGER, "
		+ "" + TRACK_TYPE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + TRACK_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + TRACK_NUMBER_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_URL_NAME
		+ " TEXT, "
		+ "" + ENQUEUED_FROM_NAME
		+ " VARCHAR(3), "
		+ "" + TRACK_EVENT_TYPE_NAME
		+ " VARCHAR(3), "
		+ "" + ALBUM_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SAVED_BY_ALBUM_ID
		+ " INTEGER, "
		+ "" + SAVED_BY_PLAYLIST_ID
		+ " INTEGER, "
		+ "" + CAN_STREAM_NAME
		+ " VARCHAR(1), "
		+ "" + PLAYLIST_ID
		+ " VARCHAR(30), "
		+ "" + PLAYLIST_DESC
		+ " VARCHAR(30), "
		+ "" + IS_NAP_PLAYLIST
		+ " INTEGER, "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ ", "
		+ SAVED_BY_PLAYLIST_ID
		+ "));";

	/**
	 * Same columns as cached_album_tracks without album_genre. getDownloadQueueTracks therefore
	 * reads the two saved-by ids at 19 and 20 and can_stream at 21.
	 */
	private static final String QUERY_DOWNLOAD_QUEUE_TRACKS_TABLE_CREATE = "CREATE TABLE "
		+ DOWNLOAD_QUEUE_TRACKS_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + ARTIST_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + ARTIST_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + ALBUM_TITLE_FIELD_NAME
		+ " TEXT, "
		+ "" + ALBUM_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + EXPLICIT_FIELD_NAME
		+ " VARCHAR(1), "
		+ "" + ALBUM_RELEASED_YEAR_FIELD_NAME
		+ " VARCHAR(10), "
		+ "" + ALBUM_RELEASED_DATE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SM_IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + DURATION_FIELD_NAME
		+ " INTEGER, "
		+ "" + TRACK_TYPE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + TRACK_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + TRACK_NUMBER_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_URL_NAME
		+ " TEXT, "
		+ "" + ENQUEUED_FROM_NAME
		+ " VARCHAR(3), "
		+ "" + TRACK_EVENT_TYPE_NAME
		+ " VARCHAR(3), "
		+ "" + ALBUM_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SAVED_BY_ALBUM_ID
		+ " INTEGER, "
		+ "" + SAVED_BY_PLAYLIST_ID
		+ " INTEGER, "
		+ "" + CAN_STREAM_NAME
		+ " VARCHAR(1), "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ "));";

	/**
	 * The rolling cache table has no auth_user_id column. Its rows are shared by every profile on
	 * the device, and its readers and cleaners take no user filter. addSavedTracks holds its row
	 * count near the profile's maxRollingCache.
	 */
	private static final String QUERY_CACHED_TRACKS_TABLE_CREATE = "CREATE TABLE "
		+ CACHED_TRACKS_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + ARTIST_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + ARTIST_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + ALBUM_TITLE_FIELD_NAME
		+ " TEXT, "
		+ "" + ALBUM_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + EXPLICIT_FIELD_NAME
		+ " VARCHAR(1), "
		+ "" + ALBUM_RELEASED_YEAR_FIELD_NAME
		+ " VARCHAR(10), "
		+ "" + ALBUM_RELEASED_DATE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SM_IMAGE_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + DURATION_FIELD_NAME
		+ " INTEGER, "
		+ "" + TRACK_TYPE_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + TRACK_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + TRACK_NUMBER_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + TRACK_URL_NAME
		+ " TEXT, "
		+ "" + ENQUEUED_FROM_NAME
		+ " VARCHAR(3), "
		+ "" + TRACK_EVENT_TYPE_NAME
		+ " VARCHAR(3), "
		+ "" + ALBUM_URL_FIELD_NAME
		+ " TEXT, "
		+ "" + SAVED_BY_ALBUM_ID
		+ " INTEGER, "
		+ "" + SAVED_BY_PLAYLIST_ID
		+ " INTEGER, "
		+ "" + CAN_STREAM_NAME
		+ " VARCHAR(1) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ "));";

	/**
	 * Stores the term given to addAutomixHistory in the artist_name column, which
	 * getAutomixHistory reads at index 1.
	 */
	private static final String QUERY_AUTOMIX_HISTORY_TABLE_CREATE = "CREATE TABLE "
		+ AUTOMIX_HISTORY_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + ARTIST_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ "));";

	/**
	 * Stores each search term in the artist_name column at index 1. addSearchHistory matches on
	 * this column to move a repeated term to the newest position.
	 */
	private static final String QUERY_SEARCH_HISTORY_TABLE_CREATE = "CREATE TABLE "
		+ SEARCH_HISTORY_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + ARTIST_NAME_FIELD_NAME
		+ " TEXT, "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ "));";

	/**
	 * Every event value is stored as text and read back in order, from track_id at 2 to scrubber
	 * at 9. onUpgrade drops and recreates this table, so stored events do not survive a version
	 * change.
	 */
	private static final String QUERY_PLAY_EVENTS_TABLE_CREATE = "CREATE TABLE "
		+ PLAYEVENTS_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + TRACK_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + PARENT_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + TYPE_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + STATE_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + PLAYED_WHEN_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + PLAYED_DURATION_FIELD_NAME
		+ " VARCHAR(20), "
		+ "" + ORIGIN_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + SCRUBBER
		+ " VARCHAR(10) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ "));";

	/**
	 * station_desc, mixed_artists and extra1 hold the station description, the encoded artist list
	 * and the station image URL. getRadioHistory reads them at 2, 4 and 5.
	 */
	private static final String QUERY_RADIO_HISTORY_TABLE_CREATE = "CREATE TABLE "
		+ RADIO_HISTORY_TABLE_NAME
		+ " ("
		+ "" + UNIQUE_ID_FIELD_NAME
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + STATION_ID_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + STATION_DESC_FIELD_NAME
		+ " TEXT, "
		+ "" + AUTOMIXED_DATE_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + MIXED_ARTISTS_FIELD_NAME
		+ " TEXT, "
		+ "" + EXTRA1_FIELD_NAME
		+ " TEXT, "
		+ "" + EXTRA2_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + EXTRA3_FIELD_NAME
		+ " VARCHAR(30), "
		+ "" + AUTH_USER_ID_FIELD_NAME
		+ " VARCHAR(30) "
		+ ", UNIQUE("
		+ UNIQUE_ID_FIELD_NAME
		+ ", "
		+ AUTH_USER_ID_FIELD_NAME
		+ "));";

	/**
	 * Private, so getInstance is the only way to build the helper. The database file itself is not
	 * opened until the first getReadableDatabase or getWritableDatabase call.
	 */
	private DatabaseController(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the helper on the first call and returns the same one afterwards. The context passed
	 * on that first call is the one kept; contexts passed later are ignored.
	 */
	public static DatabaseController getInstance(Context ctx) {
		if (dbo == null)
			dbo = new DatabaseController(ctx);
		return dbo;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when bishop.db does not yet exist, and builds all eleven tables. No table
		// refers to another, so their order here does not matter.
		db.execSQL(QUERY_USER_TABLE_CREATE);
		db.execSQL(QUERY_PLAYER_QUEUE_TABLE_CREATE);
		db.execSQL(QUERY_RECENTLY_PLAYED_TABLE_CREATE);
		db.execSQL(QUERY_CACHED_ALBUM_TRACKS_TABLE_CREATE);
		db.execSQL(QUERY_CACHED_PLAYLIST_TRACKS_TABLE_CREATE);
		db.execSQL(QUERY_DOWNLOAD_QUEUE_TRACKS_TABLE_CREATE);
		db.execSQL(QUERY_CACHED_TRACKS_TABLE_CREATE);
		db.execSQL(QUERY_AUTOMIX_HISTORY_TABLE_CREATE);
		db.execSQL(QUERY_SEARCH_HISTORY_TABLE_CREATE);
		db.execSQL(QUERY_PLAY_EVENTS_TABLE_CREATE);
		db.execSQL(QUERY_RADIO_HISTORY_TABLE_CREATE);
		// Set both here and in onUpgrade, so a fresh database and a version change both raise this
		// flag for the rest of the app.
		AppVariables.willResetRatingNudger = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Logs both versions, then rebuilds play_events whatever they are; there is no per-version
		// step.
		Log.w(getClass().getSimpleName(), "Upgrading database from version "
			+ oldVersion + " to " + newVersion);
		// Only the play events table is rebuilt; all other data is kept.
		db.execSQL("DROP TABLE IF EXISTS " + PLAYEVENTS_TABLE_NAME);
		db.execSQL(QUERY_PLAY_EVENTS_TABLE_CREATE);
		AppVariables.willResetRatingNudger = true;
	}

	/**
	 * Answers whether the user table holds any row at all, without looking at its contents. The
	 * database is closed on every path, and any exception yields false.
	 */
	public boolean hasUserCredentials() {
		synchronized (dbo) {
			SQLiteDatabase db = this.getReadableDatabase();
			try {
				String[] columns = new String[] { USER_ID_FIELD_NAME };

				Cursor c = db.query(USER_TABLE_NAME, columns, null, null, null,
					null, null);
				// Any row counts. The cursor is released and the database closed before either
				// branch returns.
				if (c.getCount() > 0) {
					c.deactivate();
					c.close();
					db.close();
					return true;
				} else {
					c.deactivate();
					c.close();
					db.close();
					return false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				db.close();
				return false;
			}
		}
	}

	/**
	 * Returns a new Profile. When the table is empty, or a read throws, the Profile keeps its
	 * defaults and any fields set before the failure, and is still returned. As a side effect,
	 * this sets AppVariables.preCachingEnabled from the stored cache size.
	 */
	public Profile loadUser() {
		Profile user = new Profile();
		synchronized (dbo) {
			SQLiteDatabase db = this.getReadableDatabase();
			try {
				Cursor c = db.query(USER_TABLE_NAME, null, null, null, null,
					null, null);
				if (c.getCount() > 0) {
					// The query has no ORDER BY, and only the row that moveToLast reaches is used.
					// saveUser deletes a user id's old row before inserting, so repeated saves of
					// one user leave a single row.
					c.moveToLast();
					user.id = c.getString(1);
					user.passwd = c.getString(2);
					user.authId = c.getString(3).intern(); // compared with "anonymous_user" by reference
					user.isAutoLoginOn = (c.getInt(4) == 1);
					// the expire_date column holds the explicit content flag
					user.explicitEnabled = c.getString(5).equalsIgnoreCase(
						"true");
					// the last_exit_time column holds the rolling cache size
					user.maxRollingCache = c.getInt(6) == 0 ? 100 : c.getInt(6);
					// Decodes the stored cache size. A stored 0 means never set and becomes 100. A
					// stored -1 means the user chose 0: the size becomes 0 and pre-caching is
					// switched off. Any other value is used as it is with pre-caching on, so a
					// stored 250 loads as 250 with pre-caching enabled.
					if(user.maxRollingCache == -1){
						user.maxRollingCache = 0;
						AppVariables.preCachingEnabled = false;
					} else {
						AppVariables.preCachingEnabled = true;
					}
					user.lastLoginTime = c.getInt(7);
					user.lastPlayedTrack = c.getInt(8);
					user.sessionKey = c.getString(9);
					user.expiresTime = c.getLong(10);
					// saveUser writes these flags as 1 or 0, so only a stored 1 reads back as
					// true.
					user.canStream = (c.getInt(11) == 1);
					user.canCache = (c.getInt(12) == 1);
					user.exceededAllowedDevices = (c.getInt(13) == 1);
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}

			return user;
		}
	}

	/**
	 * Replaces the stored row for user.id: rows with that user_id are deleted, then a fresh row is
	 * inserted with the current values. A null user does nothing. last_login_time is not part of
	 * the insert, so the new row leaves it empty.
	 */
	public void saveUser(Profile user) {
		synchronized (dbo) {
			if (user != null) {
				SQLiteDatabase db = this.getWritableDatabase();
				try {
					db.delete(USER_TABLE_NAME, USER_ID_FIELD_NAME + "=?",
						new String[] { String.valueOf(user.id) });
					// Booleans go in as 1 or 0, and the explicit flag as the text "true" or
					// "false", matching how loadUser decodes each column.
					ContentValues initialValues = new ContentValues();
					initialValues.put(USER_ID_FIELD_NAME, user.id);
					initialValues.put(PASSWD_FIELD_NAME, user.passwd);
					initialValues.put(AUTH_USER_ID_FIELD_NAME, user.authId);
					initialValues.put(AUTO_LOGIN_FIELD_NAME,
						(user.isAutoLoginOn ? 1 : 0));
					initialValues.put(EXPIRE_DATE_FIELD_NAME,
						user.explicitEnabled ? "true" : "false");
					initialValues.put(LAST_PLAYED_TRACK_INDEX_FIELD_NAME,
						user.lastPlayedTrack);
					initialValues.put(SESSION_KEY, user.sessionKey);
					// An explicit size of 0 is recorded as -1, because loadUser treats a stored 0
					// as unset and replaces it with 100. The change is made on AppVariables.user,
					// while the value written below is user.maxRollingCache. The -1 is therefore
					// written only when user is that same Profile.
					if(AppVariables.user.maxRollingCache == 0){
						AppVariables.user.maxRollingCache = -1;
					}
					// Stored in last_exit_time, which loadUser decodes as the cache size.
					initialValues.put(LAST_EXIT_TIME_FIELD_NAME,
						user.maxRollingCache);
					initialValues.put(EXPIRES_FIELD_NAME, user.expiresTime);
					initialValues.put(CAN_STREAM_NAME,
						(user.canStream ? 1 : 0));
					initialValues.put(CAN_CACHE_NAME, (user.canCache ? 1 : 0));
					initialValues.put(EXCEEDED_ALLOWED_DEVICES,
						(user.exceededAllowedDevices ? 1 : 0));
					// Runs after the delete. Exceptions from either step are printed, and the
					// database is closed in finally.
					db.insert(USER_TABLE_NAME, null, initialValues);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					db.close();
				}
			}
		}
	}

	/**
	 * Writes AppVariables.user.maxRollingCache into the last_exit_time column of the row with the
	 * current auth id. Like the other writers, it first checks the profile's auth id and session
	 * key. When that check fails, it returns without touching the database.
	 */
	public void updateUserMaxRollingCache() {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}

		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// Same 0 to -1 encoding as saveUser, so a chosen size of 0 survives loadUser
				// instead of becoming the default 100. The field itself is changed too, so the
				// in-memory profile holds -1 after this call.
				if(AppVariables.user.maxRollingCache == 0){
					AppVariables.user.maxRollingCache = -1;
				}
				// Values are inlined into the SQL: the int size as a number, the auth id between
				// single quotes. Only rows whose auth_user_id matches are changed. With no such
				// row, nothing is written and no error is raised.
				String query = "UPDATE " + USER_TABLE_NAME + " SET "
					+ LAST_EXIT_TIME_FIELD_NAME + " = "
					+ AppVariables.user.maxRollingCache + " WHERE "
					+ AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
					+ "'";
				db.execSQL(query);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Writes 1 or 0 into auto_login for the current auth id's row; loadUser turns a stored 1 back
	 * into isAutoLoginOn true. Skipped under the same auth id and session key check as the other
	 * writers.
	 */
	public void updateUserAutoLogin(boolean isAutoLoginOn) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}

		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				String query = "UPDATE " + USER_TABLE_NAME + " SET "
					+ AUTO_LOGIN_FIELD_NAME + " = "
					+ (isAutoLoginOn ? 1 : 0) + " WHERE "
					+ AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
					+ "'";
				db.execSQL(query);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Writes the given long, inlined as a number, into the expire_date column of the current auth
	 * id's row.
	 */
	public void updateUserExpire(long expires) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				String query = "UPDATE " + USER_TABLE_NAME + " SET "
					+ EXPIRE_DATE_FIELD_NAME + " = " + expires + " WHERE "
					+ AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
					+ "'";
				db.execSQL(query);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Stores the index in last_played_track_index, which loadUser reads from column 8 into
	 * lastPlayedTrack.
	 */
	public void updateLastPlayedTrack(int lastPlayedTrack) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				String query = "UPDATE " + USER_TABLE_NAME + " SET "
					+ LAST_PLAYED_TRACK_INDEX_FIELD_NAME + " = "
					+ lastPlayedTrack + " WHERE " + AUTH_USER_ID_FIELD_NAME
					+ " = '" + AppVariables.user.authId + "'";
				db.execSQL(query);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Appends one event for the current auth id inside a transaction. If anything throws before
	 * setTransactionSuccessful, endTransaction rolls the insert back and the error is only logged.
	 * The auth id comes from AppVariables.user, not from the event.
	 */
	public void savePlayEvents(PlayEvent playEvent) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();

			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put(AUTH_USER_ID_FIELD_NAME,
					AppVariables.user.authId);
				initialValues.put(TRACK_ID_FIELD_NAME, playEvent.trackId);
				initialValues.put(PARENT_ID_FIELD_NAME, playEvent.parentId);
				initialValues.put(TYPE_FIELD_NAME, playEvent.typeId);
				// For a cached play, the state id is overwritten with "52" on the caller's
				// PlayEvent object as well as in the stored row. The caller therefore sees the new
				// value after this call returns.
				if (playEvent.isCachedPlay.equalsIgnoreCase("true")) {
					playEvent.stateId = "52";
				}
				initialValues.put(STATE_FIELD_NAME, playEvent.stateId);
				initialValues.put(PLAYED_WHEN_FIELD_NAME, playEvent.when);
				initialValues.put(PLAYED_DURATION_FIELD_NAME,
					playEvent.playDuration);
				initialValues.put(ORIGIN_FIELD_NAME, playEvent.origin);
				initialValues.put(SCRUBBER, playEvent.scrubber);
				db.insert(PLAYEVENTS_TABLE_NAME, null, initialValues);

				db.setTransactionSuccessful();

			} catch (Exception ex) {
				Log.e("Error in transaction", ex.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Returns the current auth id's events oldest first, since the autoincrement ids grow with
	 * each insert. Returns null when there are none, and the events built so far if a read throws.
	 */
	public ArrayList<PlayEvent> getPlayEvents() {
		ArrayList<PlayEvent> playEventsList = new ArrayList<PlayEvent>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// The auth id filter is inlined between quotes, so events of other profiles stay
				// in the table and are not returned.
				Cursor c = db.query(PLAYEVENTS_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					// Reads the current row, then either stops at the last row or moves on. After
					// moveToFirst, each row is visited exactly once.
					do {
						PlayEvent playevent = new PlayEvent();
						playevent.trackId = c.getString(2);
						playevent.parentId = c.getString(3);
						playevent.typeId = c.getString(4);
						playevent.stateId = c.getString(5);
						playevent.when = c.getString(6);
						playevent.playDuration = c.getString(7);
						playevent.origin = c.getString(8);
						playevent.scrubber = c.getString(9);

						playEventsList.add(playevent);
					} while (!c.isLast() && c.moveToNext());
				} else {
					playEventsList = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return playEventsList;
		}
	}

	/**
	 * Deletes only the current auth id's events. Unlike the writers, it runs without the auth id
	 * and session key check.
	 */
	public void clearPlayEvents() {
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(PLAYEVENTS_TABLE_NAME, AUTH_USER_ID_FIELD_NAME
					+ " = '" + AppVariables.user.authId + "'", null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Replaces the saved queue with the current MusicPlayerService.playerQueue. The user's old
	 * rows are deleted, then each entry is inserted in list order. getSavedPlayerQueue reads them
	 * back by ascending unique_id, which restores that order.
	 */
	public void savePlayerQueue() {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();

			try {
				// This delete runs before the transaction begins and its errors are ignored. A
				// rollback of the inserts below therefore leaves the user with no saved queue
				// rather than the old one.
				db.delete(PLAYER_QUEUE_TABLE_NAME, AUTH_USER_ID_FIELD_NAME
					+ " = '" + AppVariables.user.authId + "'", null);
			} catch (Exception ex) {

			}
			// All inserts share this one transaction, so they are committed together or discarded
			// together.
			db.beginTransaction();

			try {
				// The size is read once; entries are then fetched by index from the shared list
				// for each put.
				int cnt = MusicPlayerService.playerQueue.size();
				for (int i = 0; i < cnt; i++) {
					ContentValues initialValues = new ContentValues();
					initialValues.put(ARTIST_NAME_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).artistName);
					initialValues.put(ARTIST_ID_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).artistId);
					initialValues.put(ALBUM_TITLE_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).albumTitle);
					initialValues.put(ALBUM_ID_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).albumId);
					initialValues.put(EXPLICIT_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).explicit);
					initialValues.put(ALBUM_RELEASED_YEAR_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).albumReleasedYear);
					initialValues.put(ALBUM_RELEASED_DATE_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).albumReleasedDate);
					initialValues.put(IMAGE_URL_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).imageUrl);
					initialValues.put(SM_IMAGE_URL_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).imageUrlSm);
					initialValues.put(DURATION_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).duration);
					initialValues.put(TRACK_TYPE_FIELD_NAME,
							MusicPlayerService.playerQueue.get(i).track_type);
					initialValues.put(TRACK_NAME_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).trackTitle);
					initialValues.put(TRACK_ID_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).trackId);
					initialValues.put(TRACK_NUMBER_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).trackNumber);
					initialValues.put(TRACK_URL_NAME,
						MusicPlayerService.playerQueue.get(i).trackUrl);
					initialValues.put(ENQUEUED_FROM_NAME,
						MusicPlayerService.playerQueue.get(i).enqueuedFrom);
					initialValues.put(TRACK_EVENT_TYPE_NAME,
						MusicPlayerService.playerQueue.get(i).trackEventType);
					initialValues.put(ALBUM_URL_FIELD_NAME,
						MusicPlayerService.playerQueue.get(i).albumDetailUrl);
					initialValues.put(CAN_STREAM_NAME,
						MusicPlayerService.playerQueue.get(i).stream);
					initialValues.put(AUTH_USER_ID_FIELD_NAME,
						AppVariables.user.authId);
					db.insert(PLAYER_QUEUE_TABLE_NAME, null, initialValues);
				}

				// Reached only when every insert ran without throwing. Otherwise endTransaction in
				// finally discards all rows of this batch.
				db.setTransactionSuccessful();

			} catch (Exception ex) {
				Log.e("Error in transaction", ex.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Deletes the current auth id's saved queue without the auth id and session key check that the
	 * writers use.
	 */
	public void clearPlayerQueue() {
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(PLAYER_QUEUE_TABLE_NAME, AUTH_USER_ID_FIELD_NAME
					+ " = '" + AppVariables.user.authId + "'", null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Rebuilds the saved queue in insertion order, returning null when the user has no rows. The
	 * saved-by ids are not set, because player_queue has no such columns.
	 */
	public ArrayList<NapTrack> getSavedPlayerQueue() {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(PLAYER_QUEUE_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " ASC");
				// The count check makes the do-while below safe: moveToFirst is reached only when
				// at least one row exists.
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.stream = c.getString(19);
						// Every track read back here gets the fixed origin code "52". Each reader
						// that maps the shared track columns sets the same value.
						napTrack.trackEventOrigin = "52";
						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Puts a track at the newest position of the user's recently played list. Before inserting, it
	 * removes the track's earlier entry or, when the list is full, the oldest entry.
	 */
	public void addRecentlyPlayed(NapTrack napTrack) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// Looks for the track among the current auth id's rows, to decide between moving
				// the track and trimming the list.
				Cursor c = db.query(RECENTLY_PLAYED_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "' AND " + TRACK_ID_FIELD_NAME + " = '"
						+ napTrack.trackId + "'", null, null, null,
					UNIQUE_ID_FIELD_NAME + " ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					// Removes the earlier entry so the insert below moves the track to the top.
					// This delete filters on track_id only, so matching rows of other auth ids are
					// removed too.
					db.delete(RECENTLY_PLAYED_TABLE_NAME, TRACK_ID_FIELD_NAME
						+ " = '" + napTrack.trackId + "'", null);
				} else {
					c.deactivate();
					// Re-queries all of the user's rows, oldest first, to measure the list against
					// the cap.
					c = db.query(RECENTLY_PLAYED_TABLE_NAME, null,
						AUTH_USER_ID_FIELD_NAME + " = '"
							+ AppVariables.user.authId + "'", null, null, null,
						UNIQUE_ID_FIELD_NAME + " ASC");
					// The track is new and the list holds AppConstants.maxRecentlyPlayed rows or
					// more. The oldest row comes first in this ascending query, and rows whose
					// track_id matches its column 13 are deleted before the insert.
					if (c.getCount() >= AppConstants.maxRecentlyPlayed) {
						c.moveToFirst();
						db.delete(RECENTLY_PLAYED_TABLE_NAME, TRACK_ID_FIELD_NAME
							+ "='" + c.getInt(13) + "'", null);
					}
				}
				// Both branches reach here, and the cursor is released before the insert.
				c.deactivate();
				c.close();

				// The new row gets the highest unique_id, so getRecentlyPlayed, which sorts
				// descending, returns it first.
				ContentValues initialValues = new ContentValues();
				initialValues.put(ARTIST_NAME_FIELD_NAME, napTrack.artistName);
				initialValues.put(ARTIST_ID_FIELD_NAME, napTrack.artistId);
				initialValues.put(ALBUM_TITLE_FIELD_NAME, napTrack.albumTitle);
				initialValues.put(ALBUM_ID_FIELD_NAME, napTrack.albumId);
				initialValues.put(EXPLICIT_FIELD_NAME, napTrack.explicit);
				initialValues.put(ALBUM_RELEASED_YEAR_FIELD_NAME,
					napTrack.albumReleasedYear);
				initialValues.put(ALBUM_RELEASED_DATE_FIELD_NAME,
					napTrack.albumReleasedDate);
				initialValues.put(IMAGE_URL_FIELD_NAME, napTrack.imageUrl);
				initialValues.put(SM_IMAGE_URL_FIELD_NAME, napTrack.imageUrlSm);
				initialValues.put(DURATION_FIELD_NAME, napTrack.duration);
				initialValues.put(TRACK_TYPE_FIELD_NAME, napTrack.track_type);
				initialValues.put(TRACK_NAME_FIELD_NAME, napTrack.trackTitle);
				initialValues.put(TRACK_ID_FIELD_NAME, napTrack.trackId);
				initialValues.put(TRACK_NUMBER_FIELD_NAME, napTrack.trackNumber);
				initialValues.put(TRACK_URL_NAME, napTrack.trackUrl);
				initialValues.put(ENQUEUED_FROM_NAME, napTrack.enqueuedFrom);
				initialValues.put(TRACK_EVENT_TYPE_NAME, napTrack.trackEventType);
				initialValues.put(ALBUM_URL_FIELD_NAME, napTrack.albumDetailUrl);
				initialValues.put(CAN_STREAM_NAME, napTrack.stream);
				initialValues.put(AUTH_USER_ID_FIELD_NAME,
					AppVariables.user.authId);
				db.insert(RECENTLY_PLAYED_TABLE_NAME, null, initialValues);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Returns the user's tracks newest first by unique_id, or null when there are none. Columns
	 * are read with the same indices as the player queue, since both tables share one layout.
	 */
	public ArrayList<NapTrack> getRecentlyPlayed() {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(RECENTLY_PLAYED_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " DESC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.stream = c.getString(19);
						napTrack.trackEventOrigin = "52";
						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Replaces the user's stored download queue with the current MusicPlayerService.downloadQueue
	 * in list order. It follows the same delete-then-insert pattern as savePlayerQueue.
	 */
	public void addDownloadQueueTracks() {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();

			try {
				// As in savePlayerQueue, this delete comes before the transaction and ignores its
				// own errors.
				db.delete(DOWNLOAD_QUEUE_TRACKS_TABLE_NAME,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null);
			} catch (Exception ex) {

			}
			db.beginTransaction();

			try {
				// Copies the shared queue first. The loop then reads this snapshot, so a change to
				// MusicPlayerService.downloadQueue during the inserts cannot alter cnt or the
				// entries written.
				ArrayList<NapTrack> downloadQueue = new ArrayList<NapTrack>();
				downloadQueue.addAll(MusicPlayerService.downloadQueue);

				int cnt = downloadQueue.size();
				for (int i = 0; i < cnt; i++) {
					ContentValues initialValues = new ContentValues();
					initialValues
						.put(ARTIST_NAME_FIELD_NAME, downloadQueue.get(i).artistName);
					initialValues.put(ARTIST_ID_FIELD_NAME,
						downloadQueue.get(i).artistId);
					initialValues.put(ALBUM_TITLE_FIELD_NAME,
						downloadQueue.get(i).albumTitle);
					initialValues.put(ALBUM_ID_FIELD_NAME,
						downloadQueue.get(i).albumId);
					initialValues.put(EXPLICIT_FIELD_NAME,
						downloadQueue.get(i).explicit);
					initialValues.put(ALBUM_RELEASED_YEAR_FIELD_NAME,
						downloadQueue.get(i).albumReleasedYear);
					initialValues.put(ALBUM_RELEASED_DATE_FIELD_NAME,
						downloadQueue.get(i).albumReleasedDate);
					initialValues.put(IMAGE_URL_FIELD_NAME,
						downloadQueue.get(i).imageUrl);
					initialValues.put(SM_IMAGE_URL_FIELD_NAME,
						downloadQueue.get(i).imageUrlSm);
					initialValues.put(DURATION_FIELD_NAME,
						downloadQueue.get(i).duration);
					initialValues.put(TRACK_TYPE_FIELD_NAME,
							downloadQueue.get(i).track_type);
					initialValues.put(TRACK_NAME_FIELD_NAME,
						downloadQueue.get(i).trackTitle);
					initialValues.put(TRACK_ID_FIELD_NAME,
						downloadQueue.get(i).trackId);
					initialValues.put(TRACK_NUMBER_FIELD_NAME,
						downloadQueue.get(i).trackNumber);
					initialValues.put(TRACK_URL_NAME, downloadQueue.get(i).trackUrl);
					initialValues.put(ENQUEUED_FROM_NAME,
						downloadQueue.get(i).enqueuedFrom);
					initialValues.put(TRACK_EVENT_TYPE_NAME,
						downloadQueue.get(i).trackEventType);
					initialValues.put(ALBUM_URL_FIELD_NAME,
						downloadQueue.get(i).albumDetailUrl);
					initialValues.put(SAVED_BY_ALBUM_ID,
						downloadQueue.get(i).savedByAlbumId);
					initialValues.put(SAVED_BY_PLAYLIST_ID,
						downloadQueue.get(i).savedByPlaylistId);
					initialValues.put(CAN_STREAM_NAME,
						downloadQueue.get(i).stream);
					initialValues.put(AUTH_USER_ID_FIELD_NAME,
						AppVariables.user.authId);
					db.insert(DOWNLOAD_QUEUE_TRACKS_TABLE_NAME, null,
						initialValues);
				}

				// Commits only if every row was inserted. A thrown exception leaves the batch
				// rolled back and logged.
				db.setTransactionSuccessful();

			} catch (Exception ex) {
				Log.e("Error in transaction", ex.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Returns the user's download queue oldest first, with its saved-by ids and stream flag, or
	 * null when it is empty.
	 */
	public ArrayList<NapTrack> getDownloadQueueTracks() {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(DOWNLOAD_QUEUE_TRACKS_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.savedByAlbumId = c.getInt(19);
						napTrack.savedByPlaylistId = c.getInt(20);
						napTrack.stream = c.getString(21);
						napTrack.trackEventOrigin = "52";
						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Removes every row for this track id under the current auth id, so any duplicates in the
	 * queue go at once.
	 */
	public void deleteATrackInDownloadQueue(String track_id) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(DOWNLOAD_QUEUE_TRACKS_TABLE_NAME,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "' AND " + TRACK_ID_FIELD_NAME + " = '" + track_id
						+ "'", null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Inserts a single album track outside any transaction. The catch block is empty, so a failed
	 * insert leaves no row and no log entry.
	 */
	public void addSavedAlbumTrack(NapTrack napTrack) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {

				ContentValues initialValues = new ContentValues();
				initialValues.put(ARTIST_NAME_FIELD_NAME, napTrack.artistName);
				initialValues.put(ARTIST_ID_FIELD_NAME, napTrack.artistId);
				initialValues.put(ALBUM_TITLE_FIELD_NAME, napTrack.albumTitle);
				initialValues.put(ALBUM_ID_FIELD_NAME, napTrack.albumId);
				initialValues.put(EXPLICIT_FIELD_NAME, napTrack.explicit);
				initialValues.put(ALBUM_RELEASED_YEAR_FIELD_NAME,
					napTrack.albumReleasedYear);
				initialValues.put(ALBUM_RELEASED_DATE_FIELD_NAME,
					napTrack.albumReleasedDate);
				initialValues.put(IMAGE_URL_FIELD_NAME, napTrack.imageUrl);
				initialValues.put(SM_IMAGE_URL_FIELD_NAME, napTrack.imageUrlSm);
				initialValues.put(DURATION_FIELD_NAME, napTrack.duration);
				initialValues.put(TRACK_TYPE_FIELD_NAME, napTrack.track_type);
				initialValues.put(TRACK_NAME_FIELD_NAME, napTrack.trackTitle);
				initialValues.put(TRACK_ID_FIELD_NAME, napTrack.trackId);
				initialValues.put(TRACK_NUMBER_FIELD_NAME, napTrack.trackNumber);
				initialValues.put(TRACK_URL_NAME, napTrack.trackUrl);
				initialValues.put(ENQUEUED_FROM_NAME, napTrack.enqueuedFrom);
				initialValues.put(TRACK_EVENT_TYPE_NAME, napTrack.trackEventType);
				initialValues.put(ALBUM_URL_FIELD_NAME, napTrack.albumDetailUrl);
				initialValues.put(SAVED_BY_ALBUM_ID, napTrack.savedByAlbumId);
				initialValues.put(SAVED_BY_PLAYLIST_ID, napTrack.savedByPlaylistId);
				initialValues.put(CAN_STREAM_NAME, napTrack.stream);
				initialValues.put(AUTH_USER_ID_FIELD_NAME,
					AppVariables.user.authId);
				initialValues.put(ALBUM_GENRE_FIELD_NAME,
					napTrack.genre);
				// SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing,
				// so a rejected row also passes without notice.
				db.insert(CACHED_ALBUM_TRACKS_TABLE_NAME, null, initialValues);

			} catch (Exception ex) {
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Inserts a whole list in one transaction. Either every track is stored or, if any put or
	 * insert throws, none are. A null list throws inside the try and is logged.
	 */
	public void addSavedAlbumTracks(ArrayList<NapTrack> newNapTrackList) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			// With one transaction around the loop, SQLite commits once for the batch instead of
			// once per insert.
			db.beginTransaction();
			try {
				int cnt = newNapTrackList.size();
				for (int i = 0; i < cnt; i++) {
					ContentValues initialValues = new ContentValues();
					initialValues.put(ARTIST_NAME_FIELD_NAME,
						newNapTrackList.get(i).artistName);
					initialValues.put(ARTIST_ID_FIELD_NAME,
						newNapTrackList.get(i).artistId);
					initialValues.put(ALBUM_TITLE_FIELD_NAME,
						newNapTrackList.get(i).albumTitle);
					initialValues.put(ALBUM_ID_FIELD_NAME,
						newNapTrackList.get(i).albumId);
					initialValues.put(EXPLICIT_FIELD_NAME,
						newNapTrackList.get(i).explicit);
					initialValues.put(ALBUM_RELEASED_YEAR_FIELD_NAME,
						newNapTrackList.get(i).albumReleasedYear);
					initialValues.put(ALBUM_RELEASED_DATE_FIELD_NAME,
						newNapTrackList.get(i).albumReleasedDate);
					initialValues.put(IMAGE_URL_FIELD_NAME,
						newNapTrackList.get(i).imageUrl);
					initialValues.put(SM_IMAGE_URL_FIELD_NAME,
						newNapTrackList.get(i).imageUrlSm);
					initialValues.put(DURATION_FIELD_NAME,
						newNapTrackList.get(i).duration);
					initialValues.put(TRACK_TYPE_FIELD_NAME,
							newNapTrackList.get(i).track_type);
					initialValues.put(TRACK_NAME_FIELD_NAME,
						newNapTrackList.get(i).trackTitle);
					initialValues.put(TRACK_ID_FIELD_NAME,
						newNapTrackList.get(i).trackId);
					initialValues.put(TRACK_NUMBER_FIELD_NAME,
						newNapTrackList.get(i).trackNumber);
					initialValues.put(TRACK_URL_NAME, newNapTrackList.get(i).trackUrl);
					initialValues.put(ENQUEUED_FROM_NAME,
						newNapTrackList.get(i).enqueuedFrom);
					initialValues.put(TRACK_EVENT_TYPE_NAME,
						newNapTrackList.get(i).trackEventType);
					initialValues.put(ALBUM_URL_FIELD_NAME,
						newNapTrackList.get(i).albumDetailUrl);
					initialValues.put(SAVED_BY_ALBUM_ID,
						newNapTrackList.get(i).savedByAlbumId);
					initialValues.put(SAVED_BY_PLAYLIST_ID,
						newNapTrackList.get(i).savedByPlaylistId);
					initialValues.put(CAN_STREAM_NAME,
						newNapTrackList.get(i).stream);
					initialValues.put(AUTH_USER_ID_FIELD_NAME,
						AppVariables.user.authId);
					initialValues.put(ALBUM_GENRE_FIELD_NAME,
						newNapTrackList.get(i).genre);
					db.insert(CACHED_ALBUM_TRACKS_TABLE_NAME, null, initialValues);
				}
				db.setTransactionSuccessful();

			} catch (Exception ex) {
				Log.e("Error in transaction", ex.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Returns all of the user's album tracks oldest first, including the genre from column 23, or
	 * null when there are none.
	 */
	public ArrayList<NapTrack> getSavedAlbumTracks() {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(CACHED_ALBUM_TRACKS_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.savedByAlbumId = c.getInt(19);
						napTrack.savedByPlaylistId = c.getInt(20);
						napTrack.stream = c.getString(21);
						napTrack.genre = c.getString(23);
						napTrack.trackEventOrigin = "52";
						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Deletes every row in cached_album_tracks for all auth ids, and runs without the auth id
	 * check.
	 */
	public void clearSavedAlbumTracks() {
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(CACHED_ALBUM_TRACKS_TABLE_NAME, null, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Returns one NapTrack per saved album, because the query groups by saved_by_album_id. For the
	 * other columns, SQLite takes the values of some row within each group. Track counts and id
	 * lists are not filled in here; getSavedAlbumsWithTracks does that.
	 */
	public ArrayList<NapTrack> getSavedAlbums() {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// groupBy is the fifth argument of query; the ascending order then applies to the
				// grouped rows.
				Cursor c = db.query(CACHED_ALBUM_TRACKS_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, SAVED_BY_ALBUM_ID, null,
					UNIQUE_ID_FIELD_NAME + " ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.savedByAlbumId = c.getInt(19);
						napTrack.savedByPlaylistId = c.getInt(20);
						napTrack.stream = c.getString(21);
						napTrack.genre = c.getString(23);
						napTrack.trackEventOrigin = "52";
						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
				db.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Builds one NapTrack per saved album, carrying its track ids and counts. Rows come newest
	 * first, and a group ends whenever saved_by_album_id changes between neighbouring rows. With
	 * rows for albums A, A, B in that order, the second A row becomes A's entry with two track ids
	 * and noTotalTracks 2, and the B row becomes B's entry with one. An album whose rows are split
	 * by another album's rows yields one entry per run.
	 */
	public ArrayList<NapTrack> getSavedAlbumsWithTracks() {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				ArrayList<NapTrack> napTrackListTemp = new ArrayList<NapTrack>();
				ArrayList<String> trackIds = new ArrayList<String>();

				// Running counts for the current group, reset each time a group is closed: tracks
				// already in the cache, all tracks, and tracks whose stream flag is "1".
				int savedTracks = 0;
				int totalTracks = 0;
				int noTracksToSave = 0;
				Cursor c = db.query(CACHED_ALBUM_TRACKS_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " DESC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					int cnt = 0;
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.savedByAlbumId = c.getInt(19);
						napTrack.savedByPlaylistId = c.getInt(20);
						napTrack.stream = c.getString(21);
						napTrack.genre = c.getString(23);
						napTrack.trackEventOrigin = "52";
						napTrackListTemp.add(napTrack);

						// a new album starts: close off the previous one
						if (cnt > 0
							&& napTrackListTemp.get(cnt - 1).savedByAlbumId != napTrackListTemp
							.get(cnt).savedByAlbumId) {
							// The previous row, the last one read from the closed group, becomes
							// that group's entry. It takes the collected ids and counts before
							// they are cleared for the new group.
							napTrackListTemp.get(cnt - 1).trackIds.addAll(trackIds);
							napTrackListTemp.get(cnt - 1).noSavedTracks = savedTracks;
							napTrackListTemp.get(cnt - 1).noTotalTracks = totalTracks;
							napTrackListTemp.get(cnt - 1).noTracksToSave = noTracksToSave;
							napTrackList.add(napTrackListTemp.get(cnt - 1));

							trackIds.clear();
							savedTracks = 0;
							totalTracks = 0;
							noTracksToSave = 0;
						}

						// The current row is counted only after any reset above, so it always
						// belongs to the group it starts or continues. Cache hits come from
						// CacheUtils.trackExistsInCache, and the stream flag is compared
						// case-insensitively.
						trackIds.add(napTrack.trackId);
						if (CacheUtils
							.trackExistsInCache(napTrack.trackId))
							savedTracks++;
						totalTracks++;
						if (napTrack.stream.equalsIgnoreCase("1"))
							noTracksToSave++;

						// The final row has no later row to trigger the check above, so it closes
						// the last group itself.
						if (c.isLast()) {
							napTrack.trackIds.addAll(trackIds);
							napTrack.noSavedTracks = savedTracks;
							napTrack.noTotalTracks = totalTracks;
							napTrack.noTracksToSave = noTracksToSave;
							napTrackList.add(napTrack);
						}

						// cnt stays equal to the current row's index in napTrackListTemp, which
						// the comparison with cnt - 1 depends on.
						cnt++;
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}

				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Selects by the saved_by_album_id column, not album_id, so the argument is the id the album
	 * was saved under. Returns tracks oldest first, or null when nothing matches.
	 */
	public ArrayList<NapTrack> getSavedTracksInAlbum(String album_id) {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(CACHED_ALBUM_TRACKS_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "' AND " + SAVED_BY_ALBUM_ID + " = '" + album_id + "'",
					null, null, null, UNIQUE_ID_FIELD_NAME + " ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.savedByAlbumId = c.getInt(19);
						napTrack.savedByPlaylistId = c.getInt(20);
						napTrack.stream = c.getString(21);
						napTrack.genre = c.getString(23);
						napTrack.trackEventOrigin = "52";
						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Removes all of the user's tracks saved under this saved_by_album_id in one delete.
	 */
	public void deleteAlbum(String album_id) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(CACHED_ALBUM_TRACKS_TABLE_NAME,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "' AND " + SAVED_BY_ALBUM_ID + " = '" + album_id + "'",
					null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Removes rows matching the current auth id, the track id and the saved_by_album_id. The int
	 * album id is written into the SQL as a quoted literal.
	 */
	public void deleteATrackInAlbum(String track_id, int album_id) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(CACHED_ALBUM_TRACKS_TABLE_NAME,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "' AND " + TRACK_ID_FIELD_NAME + " = '" + track_id
						+ "' AND " + SAVED_BY_ALBUM_ID + " = '" + album_id + "'",
					null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Inserts a single playlist track, including its playlist id, description and is_nap_playlist
	 * value. Like addSavedPlaylistTracks, it does not enter the synchronized (dbo) block used by
	 * most other methods.
	 */
	public void addSavedPlaylistTrack(NapTrack napTrack) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(ARTIST_NAME_FIELD_NAME, napTrack.artistName);
			initialValues.put(ARTIST_ID_FIELD_NAME, napTrack.artistId);
			initialValues.put(ALBUM_TITLE_FIELD_NAME, napTrack.albumTitle);
			initialValues.put(ALBUM_ID_FIELD_NAME, napTrack.albumId);
			initialValues.put(EXPLICIT_FIELD_NAME, napTrack.explicit);
			initialValues.put(ALBUM_RELEASED_YEAR_FIELD_NAME,
				napTrack.albumReleasedYear);
			initialValues.put(ALBUM_RELEASED_DATE_FIELD_NAME,
				napTrack.albumReleasedDate);
			initialValues.put(IMAGE_URL_FIELD_NAME, napTrack.imageUrl);
			initialValues.put(SM_IMAGE_URL_FIELD_NAME, napTrack.imageUrlSm);
			initialValues.put(DURATION_FIELD_NAME, napTrack.duration);
			initialValues.put(TRACK_TYPE_FIELD_NAME, napTrack.track_type);
			initialValues.put(TRACK_NAME_FIELD_NAME, napTrack.trackTitle);
			initialValues.put(TRACK_ID_FIELD_NAME, napTrack.trackId);
			initialValues.put(TRACK_NUMBER_FIELD_NAME, napTrack.trackNumber);
			initialValues.put(TRACK_URL_NAME, napTrack.trackUrl);
			initialValues.put(ENQUEUED_FROM_NAME, napTrack.enqueuedFrom);
			initialValues.put(TRACK_EVENT_TYPE_NAME, napTrack.trackEventType);
			initialValues.put(ALBUM_URL_FIELD_NAME, napTrack.albumDetailUrl);
			initialValues.put(SAVED_BY_ALBUM_ID, napTrack.savedByAlbumId);
			initialValues.put(SAVED_BY_PLAYLIST_ID, napTrack.savedByPlaylistId);
			initialValues.put(CAN_STREAM_NAME, napTrack.stream);
			initialValues.put(PLAYLIST_ID, napTrack.playlistId);
			initialValues.put(PLAYLIST_DESC, napTrack.playlistDesc);
			initialValues.put(IS_NAP_PLAYLIST, napTrack.isNapPlaylist);
			initialValues.put(AUTH_USER_ID_FIELD_NAME,
				AppVariables.user.authId);
			db.insert(CACHED_PLAYLIST_TRACKS_TABLE_NAME, null, initialValues);

		} catch (Exception ex) {
			Log.e("Error in transaction", ex.toString());
		} finally {
			db.close();
		}
	}

	/**
	 * Inserts a list of playlist tracks in one transaction, all or nothing. It still checks the
	 * auth id and session key first, like the other writers.
	 */
	public void addSavedPlaylistTracks(ArrayList<NapTrack> newNapTrackList) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			int cnt = newNapTrackList.size();
			for (int i = 0; i < cnt; i++) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(ARTIST_NAME_FIELD_NAME,
					newNapTrackList.get(i).artistName);
				initialValues.put(ARTIST_ID_FIELD_NAME,
					newNapTrackList.get(i).artistId);
				initialValues.put(ALBUM_TITLE_FIELD_NAME,
					newNapTrackList.get(i).albumTitle);
				initialValues.put(ALBUM_ID_FIELD_NAME,
					newNapTrackList.get(i).albumId);
				initialValues.put(EXPLICIT_FIELD_NAME,
					newNapTrackList.get(i).explicit);
				initialValues.put(ALBUM_RELEASED_YEAR_FIELD_NAME,
					newNapTrackList.get(i).albumReleasedYear);
				initialValues.put(ALBUM_RELEASED_DATE_FIELD_NAME,
					newNapTrackList.get(i).albumReleasedDate);
				initialValues.put(IMAGE_URL_FIELD_NAME,
					newNapTrackList.get(i).imageUrl);
				initialValues.put(SM_IMAGE_URL_FIELD_NAME,
					newNapTrackList.get(i).imageUrlSm);
				initialValues.put(DURATION_FIELD_NAME,
					newNapTrackList.get(i).duration);
				initialValues.put(TRACK_TYPE_FIELD_NAME,
						newNapTrackList.get(i).track_type);
				initialValues.put(TRACK_NAME_FIELD_NAME,
					newNapTrackList.get(i).trackTitle);
				initialValues.put(TRACK_ID_FIELD_NAME,
					newNapTrackList.get(i).trackId);
				initialValues.put(TRACK_NUMBER_FIELD_NAME,
					newNapTrackList.get(i).trackNumber);
				initialValues.put(TRACK_URL_NAME, newNapTrackList.get(i).trackUrl);
				initialValues.put(ENQUEUED_FROM_NAME,
					newNapTrackList.get(i).enqueuedFrom);
				initialValues.put(TRACK_EVENT_TYPE_NAME,
					newNapTrackList.get(i).trackEventType);
				initialValues.put(ALBUM_URL_FIELD_NAME,
					newNapTrackList.get(i).albumDetailUrl);
				initialValues.put(SAVED_BY_ALBUM_ID,
					newNapTrackList.get(i).savedByAlbumId);
				initialValues.put(SAVED_BY_PLAYLIST_ID,
					newNapTrackList.get(i).savedByPlaylistId);
				initialValues.put(CAN_STREAM_NAME, newNapTrackList.get(i).stream);
				initialValues.put(PLAYLIST_ID, newNapTrackList.get(i).playlistId);
				initialValues.put(PLAYLIST_DESC,
					newNapTrackList.get(i).playlistDesc);
				initialValues.put(IS_NAP_PLAYLIST,
					newNapTrackList.get(i).isNapPlaylist);
				initialValues.put(AUTH_USER_ID_FIELD_NAME,
					AppVariables.user.authId);
				db.insert(CACHED_PLAYLIST_TRACKS_TABLE_NAME, null, initialValues);
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("Error in transaction", ex.toString());
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Returns all of the user's playlist tracks oldest first, with playlist_id, playlist_desc and
	 * is_nap_playlist read from columns 22 to 24. Returns null when there are none.
	 */
	public ArrayList<NapTrack> getSavedPlaylistTracks() {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(CACHED_PLAYLIST_TRACKS_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.savedByAlbumId = c.getInt(19);
						napTrack.savedByPlaylistId = c.getInt(20);
						napTrack.stream = c.getString(21);
						napTrack.playlistId = c.getString(22);
						napTrack.playlistDesc = c.getString(23);
						napTrack.isNapPlaylist = c.getInt(24);
						napTrack.trackEventOrigin = "52";
						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Same grouping as getSavedAlbumsWithTracks, keyed by saved_by_playlist_id instead. Rows come
	 * newest first, a group closes when that id changes, and the last row of each run carries the
	 * group's track ids, cached count, total and stream-flag count.
	 */
	public ArrayList<NapTrack> getSavedPlaylistWithTracks() {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				ArrayList<NapTrack> napTrackListTemp = new ArrayList<NapTrack>();
				ArrayList<String> trackIds = new ArrayList<String>();

				int savedTracks = 0;
				int totalTracks = 0;
				int noTracksToSave = 0;
				Cursor c = db.query(CACHED_PLAYLIST_TRACKS_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " DESC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					int cnt = 0;
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.savedByAlbumId = c.getInt(19);
						napTrack.savedByPlaylistId = c.getInt(20);
						napTrack.stream = c.getString(21);
						napTrack.playlistId = c.getString(22);
						napTrack.playlistDesc = c.getString(23);
						napTrack.isNapPlaylist = c.getInt(24);
						napTrack.trackEventOrigin = "52";
						napTrackListTemp.add(napTrack);

						// a new playlist starts: close off the previous one
						if (cnt > 0
							&& napTrackListTemp
							.get(cnt - 1).savedByPlaylistId != napTrackListTemp
							.get(cnt).savedByPlaylistId) {
							napTrackListTemp.get(cnt - 1).trackIds.addAll(trackIds);
							napTrackListTemp.get(cnt - 1).noSavedTracks = savedTracks;
							napTrackListTemp.get(cnt - 1).noTotalTracks = totalTracks;
							napTrackListTemp.get(cnt - 1).noTracksToSave = noTracksToSave;
							napTrackList.add(napTrackListTemp.get(cnt - 1));

							trackIds.clear();
							savedTracks = 0;
							totalTracks = 0;
							noTracksToSave = 0;
						}

						// As in the album version, the row is counted after any reset. Cache hits
						// come from CacheUtils.trackExistsInCache, and a stream value of "1" is
						// counted case-insensitively.
						trackIds.add(napTrack.trackId);
						if (CacheUtils
							.trackExistsInCache(napTrack.trackId))
							savedTracks++;
						totalTracks++;
						if (napTrack.stream.equalsIgnoreCase("1"))
							noTracksToSave++;

						// Closes the final playlist group, which no later row can close.
						if (c.isLast()) {
							napTrack.trackIds.addAll(trackIds);
							napTrack.noSavedTracks = savedTracks;
							napTrack.noTotalTracks = totalTracks;
							napTrack.noTracksToSave = noTracksToSave;
							napTrackList.add(napTrack);
						}
						cnt++;
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}

				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Filters on saved_by_playlist_id for the current auth id. Returns tracks oldest first, or
	 * null when nothing matches.
	 */
	public ArrayList<NapTrack> getSavedTracksInPlaylist(String playlist_id) {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(CACHED_PLAYLIST_TRACKS_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "' AND " + SAVED_BY_PLAYLIST_ID + " = '"
						+ playlist_id + "'", null, null, null,
					UNIQUE_ID_FIELD_NAME + " ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.savedByAlbumId = c.getInt(19);
						napTrack.savedByPlaylistId = c.getInt(20);
						napTrack.stream = c.getString(21);
						napTrack.playlistId = c.getString(22);
						napTrack.playlistDesc = c.getString(23);
						napTrack.isNapPlaylist = c.getInt(24);
						napTrack.trackEventOrigin = "52";
						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Deletes every row of the current user saved under this saved_by_playlist_id.
	 */
	public void deletePlaylist(String playlist_id) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(CACHED_PLAYLIST_TRACKS_TABLE_NAME,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "' AND " + SAVED_BY_PLAYLIST_ID + " = '"
						+ playlist_id + "'", null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Deletes the current auth id's rows whose track_id equals the first argument and whose
	 * saved_by_playlist_id equals the second.
	 */
	public void deleteATrackInPlaylist(String playlist_id, int savedPlaylistId) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(CACHED_PLAYLIST_TRACKS_TABLE_NAME,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "' AND " + TRACK_ID_FIELD_NAME + " = '"
						+ playlist_id + "' AND " + SAVED_BY_PLAYLIST_ID + " = '"
						+ savedPlaylistId + "'", null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Empties cached_playlist_tracks for every auth id, without the auth id check.
	 */
	public void clearSavedPlaylistTracks() {
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(CACHED_PLAYLIST_TRACKS_TABLE_NAME, null, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Records a track in the rolling cache table. When the table already holds maxRollingCache
	 * rows, the oldest row's track is evicted first. Its file is deleted unless a saved album or
	 * playlist still lists it, and its rows are removed. After the database is closed, files whose
	 * deletion was put off are tried again.
	 */
	public void addSavedTracks(NapTrack napTrack, String trackId) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// Counts every row in the table, across all profiles, since the table has no user
				// column.
				Cursor c = db.query(CACHED_TRACKS_TABLE_NAME, null, null,
					null, null, null, UNIQUE_ID_FIELD_NAME + " ASC");
				c.getCount();
				// rolling cache is full: evict the oldest track
				if (c.getCount() >= AppVariables.user.maxRollingCache) {
					// The oldest row comes first in this ascending query. With maxRollingCache 100
					// and 100 rows, one track is evicted and the insert brings the count back to
					// 100. Only one row is evicted per call, so a table already above the limit
					// stays above it. A limit of 0 takes this branch on every call.
					c.moveToFirst();
					String track_id = "";
					try {
						track_id = c.getString(13);
						c.getInt(0);
						c.deactivate();

						// A track still held by a saved album or playlist keeps its file; only its
						// cache row is dropped.
						boolean willDeleteFile = true;
						if (CacheUtils.trackExistsInSavedLists(track_id))
							willDeleteFile = false;
						if (willDeleteFile) {

							// Cached audio is stored in AppVariables.cachedSongSDCardDir as the
							// track id followed by .dat.
							String path = AppVariables.cachedSongSDCardDir
								+ "/" + track_id + ".dat";
							if (path != null && path != "") {
								File f = new File(path);
								if (f.exists()) {
									f.delete();
								} else {
									// When no file is at the path, the id is queued in
									// MusicPlayerService.tracksToRemove so that the retry loop in
									// finally can try again.
									MusicPlayerService.tracksToRemove
										.add(track_id);
								}
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// This delete sits outside the inner try, so the cache rows for this track id
					// are deleted even when the file step threw.
					db.delete(CACHED_TRACKS_TABLE_NAME,
						TRACK_ID_FIELD_NAME + " = '" + track_id + "'", null);
				}
				c.deactivate();
				c.close();

				// The new row gets the highest unique_id, so it becomes the newest entry and is
				// evicted last.
				ContentValues initialValues = new ContentValues();
				initialValues.put(ARTIST_NAME_FIELD_NAME, napTrack.artistName);
				initialValues.put(ARTIST_ID_FIELD_NAME, napTrack.artistId);
				initialValues.put(ALBUM_TITLE_FIELD_NAME, napTrack.albumTitle);
				initialValues.put(ALBUM_ID_FIELD_NAME, napTrack.albumId);
				initialValues.put(EXPLICIT_FIELD_NAME, napTrack.explicit);
				initialValues.put(ALBUM_RELEASED_YEAR_FIELD_NAME,
					napTrack.albumReleasedYear);
				initialValues.put(ALBUM_RELEASED_DATE_FIELD_NAME,
					napTrack.albumReleasedDate);
				initialValues.put(IMAGE_URL_FIELD_NAME, napTrack.imageUrl);
				initialValues.put(SM_IMAGE_URL_FIELD_NAME, napTrack.imageUrlSm);
				initialValues.put(DURATION_FIELD_NAME, napTrack.duration);
				initialValues.put(TRACK_TYPE_FIELD_NAME, napTrack.track_type);
				initialValues.put(TRACK_NAME_FIELD_NAME, napTrack.trackTitle);
				initialValues.put(TRACK_ID_FIELD_NAME, napTrack.trackId);
				initialValues.put(TRACK_NUMBER_FIELD_NAME, napTrack.trackNumber);
				initialValues.put(TRACK_URL_NAME, napTrack.trackUrl);
				initialValues.put(ENQUEUED_FROM_NAME, napTrack.enqueuedFrom);
				initialValues.put(TRACK_EVENT_TYPE_NAME, napTrack.trackEventType);
				initialValues.put(ALBUM_URL_FIELD_NAME, napTrack.albumDetailUrl);
				initialValues.put(SAVED_BY_ALBUM_ID, napTrack.savedByAlbumId);
				initialValues.put(SAVED_BY_PLAYLIST_ID, napTrack.savedByPlaylistId);
				initialValues.put(CAN_STREAM_NAME, napTrack.stream);
				// An exception here or above is swallowed by the empty catch. The finally block
				// still closes the database and runs the retry.
				db.insert(CACHED_TRACKS_TABLE_NAME, null, initialValues);
			} catch (Exception ex) {
			} finally {
				db.close();

				// retry deleting files that could not be removed earlier
				if (MusicPlayerService.tracksToRemove.size() > 0) {
					// An id leaves the pending list only when its file exists and delete returns
					// true. Ids whose file is still missing stay queued.
					for (int i = 0; i < MusicPlayerService.tracksToRemove
						.size(); i++) {
						String path = AppVariables.cachedSongSDCardDir
							+ "/"
							+ MusicPlayerService.tracksToRemove.get(i)
							+ ".dat";
						if (path != null && path != "") {
							File f = new File(path);
							if (f.exists()) {
								boolean retr = f.delete();
								if (retr) {
									MusicPlayerService.tracksToRemove.remove(i);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns every row of the rolling cache oldest first, for all profiles since the table has no
	 * user column, or null when it is empty.
	 */
	public ArrayList<NapTrack> getSavedTracks() {
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(CACHED_TRACKS_TABLE_NAME, null, null,
					null, null, null, UNIQUE_ID_FIELD_NAME + " ASC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.artistName = c.getString(1);
						napTrack.artistId = c.getString(2);
						napTrack.albumTitle = c.getString(3);
						napTrack.albumId = c.getString(4);
						napTrack.explicit = c.getString(5);
						napTrack.albumReleasedYear = c.getString(6);
						napTrack.albumReleasedDate = c.getString(7);
						napTrack.imageUrl = c.getString(8);
						napTrack.imageUrlSm = c.getString(9);
						napTrack.duration = c.getString(10);
						napTrack.track_type = c.getString(11);
						napTrack.trackTitle = c.getString(12);
						napTrack.trackId = c.getString(13);
						napTrack.trackNumber = c.getString(14);
						napTrack.trackUrl = c.getString(15);
						napTrack.enqueuedFrom = c.getString(16);
						napTrack.trackEventType = c.getString(17);
						napTrack.albumDetailUrl = c.getString(18);
						napTrack.savedByAlbumId = c.getInt(19);
						napTrack.savedByPlaylistId = c.getInt(20);
						napTrack.stream = c.getString(21);
						napTrack.trackEventOrigin = "52";
						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
				db.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Deletes all rows of the rolling cache table; it does not delete any track file.
	 */
	public void clearSavedTracks() {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(CACHED_TRACKS_TABLE_NAME, null, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Keeps the newest songIndex rows of the rolling cache and removes the rest along with their
	 * files. Rows are read newest first: the first songIndex rows are skipped, and the row at
	 * position songIndex gives the cut-off unique_id. That row and every row after it have their
	 * files deleted. With ids 10 to 14 and songIndex 2, the files for 12, 11 and 10 go and rows up
	 * to id 12 are deleted, leaving 14 and 13.
	 */
	public void clearSavedTracksFrom(int songIndex) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(CACHED_TRACKS_TABLE_NAME, null, null,
					null, null, null, UNIQUE_ID_FIELD_NAME + " DESC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					int uniqIndex = 0;
					// When songIndex is at or beyond the row count, no file is deleted and
					// uniqIndex stays 0 for the delete below. A songIndex of 0 takes the newest id
					// as the cut-off, so every row and file goes.
					int cnt = c.getCount();
					for (int i = 0; i < cnt; i++) {
						if (i < songIndex) {
							c.moveToNext();
						} else {
							if (i == songIndex) {
								uniqIndex = c.getInt(0);
							}
							if (c.getString(13) != null) {
								CacheUtils.deleteTrackFile(c.getString(13));
							}
							c.moveToNext();
						}
					}

					// Deletes by id range rather than row by row. This relies on unique_id rising
					// with insertion order, so every older row has a smaller id than the cut-off.
					db.delete(
						CACHED_TRACKS_TABLE_NAME,
						UNIQUE_ID_FIELD_NAME + " <= '" + uniqIndex
							+ "'", null);

				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Deletes every row in the download queue table for all auth ids. deleteATrackInDownloadQueue,
	 * by contrast, filters by user.
	 */
	public void clearDownloadQueue() {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(DOWNLOAD_QUEUE_TRACKS_TABLE_NAME, null, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Deletes only the current auth id's search terms.
	 */
	public void clearSearchHistory() {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(SEARCH_HISTORY_TABLE_NAME, AUTH_USER_ID_FIELD_NAME
					+ " = '" + AppVariables.user.authId + "'", null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Records a search term as the user's newest. A term already stored is deleted and inserted
	 * again, so it moves to the top; for a new term, the oldest entry may be trimmed first.
	 */
	public void addSearchHistory(String searchTerm) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// The only query in this class that binds its values through selection arguments
				// instead of inlining them.
				Cursor c = db.query(SEARCH_HISTORY_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = ? AND "
						+ ARTIST_NAME_FIELD_NAME + " = ?",
					new String[] { String.valueOf(AppVariables.user.authId),
						String.valueOf(searchTerm) }, null, null, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					// Deleting the matching row by its unique_id lets the insert below give the
					// term the highest id, which getSearchHistory lists first.
					int uniqId = c.getInt(0);
					db.delete(SEARCH_HISTORY_TABLE_NAME, UNIQUE_ID_FIELD_NAME
						+ "=" + uniqId, null);
				} else {
					c.deactivate();
					c = db.query(SEARCH_HISTORY_TABLE_NAME, null, null, null,
						null, null, null);
					// This query has no selection, so the count spans every auth id. The test is
					// more than AppConstants.maxRecentlyPlayed rows, not at least that many. When
					// it passes, one row is deleted: the first one the cursor returns.
					if (c.getCount() > AppConstants.maxRecentlyPlayed) {
						c.moveToFirst();
						db.delete(SEARCH_HISTORY_TABLE_NAME, UNIQUE_ID_FIELD_NAME
							+ "=" + c.getInt(0), null);
					}
				}
				c.deactivate();
				c.close();

				// The term is inserted with the highest unique_id. The empty catch below hides any
				// failure.
				ContentValues initialValues = new ContentValues();
				initialValues.put(ARTIST_NAME_FIELD_NAME, searchTerm);
				initialValues.put(AUTH_USER_ID_FIELD_NAME,
					AppVariables.user.authId);
				db.insert(SEARCH_HISTORY_TABLE_NAME, null, initialValues);
			} catch (Exception ex) {
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Returns the user's search terms newest first, or null when there are none.
	 */
	public ArrayList<String> getSearchHistory() {
		ArrayList<String> list = new ArrayList<String>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(SEARCH_HISTORY_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " DESC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						list.add(c.getString(1));
					} while (!c.isLast() && c.moveToNext());
				} else {
					list = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return list;
		}
	}

	/**
	 * Keeps at most five automix terms per user. When the auth id already has five or more rows,
	 * the first row of the unordered query is deleted before the new term is inserted. With five
	 * stored, one goes and the count returns to five. Unlike addSearchHistory, a repeated term is
	 * not merged with its earlier entry.
	 */
	public void addAutomixHistory(String searchTerm) {
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(AUTOMIX_HISTORY_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, null);
				if (c.getCount() >= 5) {
					c.moveToFirst();
					db.delete(AUTOMIX_HISTORY_TABLE_NAME, UNIQUE_ID_FIELD_NAME
						+ "=" + c.getInt(0), null);
				}
				c.deactivate();
				c.close();

				ContentValues initialValues = new ContentValues();
				initialValues.put(ARTIST_NAME_FIELD_NAME, searchTerm);
				initialValues.put(AUTH_USER_ID_FIELD_NAME,
					AppVariables.user.authId);
				db.insert(AUTOMIX_HISTORY_TABLE_NAME, null, initialValues);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Returns the user's automix terms newest first, or null when there are none.
	 */
	public ArrayList<String> getAutomixHistory() {
		ArrayList<String> list = new ArrayList<String>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(AUTOMIX_HISTORY_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " DESC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						list.add(c.getString(1).toString());
					} while (!c.isLast() && c.moveToNext());
				} else {
					list = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return list;
		}
	}

	/**
	 * Records a radio station as the user's newest entry. Any earlier row for the same station id
	 * is deleted first, so a station appears once and moves to the top of getRadioHistory. There
	 * is no cap on the number of stations.
	 */
	public void addRadioHistory(NapTrack naptrack) {
		Log.d("", "addRadioHistory");
		if (AppVariables.user.authId == "anonymous_user"
			|| AppVariables.user.authId.length() == 0
			|| AppVariables.user.sessionKey == ""){
			return;
		}
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(RADIO_HISTORY_TABLE_NAME, AUTH_USER_ID_FIELD_NAME
					+ " = '" + AppVariables.user.authId + "' AND "
					+ STATION_ID_FIELD_NAME + " = '" + naptrack.stationId + "'",
					null);
				ContentValues initialValues = new ContentValues();
				initialValues.put(STATION_ID_FIELD_NAME, naptrack.stationId);
				initialValues.put(STATION_DESC_FIELD_NAME, naptrack.stationDesc);
				initialValues
					.put(AUTOMIXED_DATE_FIELD_NAME, naptrack.automixedDate);
				// With artists (7, A) and (9, B), the stored text is
				// 7<->A</napartist>9<->B</napartist>. A null list leaves mixed_artists null, which
				// getRadioHistory turns into a null multiArtists.
				if (naptrack.multiArtists != null) {
					// stored as "id<->name</napartist>" per artist
					String s = "";
					for (int i = 0; i < naptrack.multiArtists.size(); i++) {
						s += naptrack.multiArtists.get(i).artistId + "<->";
						s += naptrack.multiArtists.get(i).artistName
							+ "</napartist>";
					}
					s += "";
					initialValues.put(MIXED_ARTISTS_FIELD_NAME, s);
				}
				// The station image URL goes into the extra1 column and is read back at index 5.
				initialValues.put(EXTRA1_FIELD_NAME, naptrack.stationImageURL);
				initialValues.put(AUTH_USER_ID_FIELD_NAME,
					AppVariables.user.authId);
				db.insert(RADIO_HISTORY_TABLE_NAME, null, initialValues);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Returns stations newest first, rebuilding each artist list from the encoded mixed_artists
	 * text. Returns null when the user has no stations.
	 */
	public ArrayList<NapTrack> getRadioHistory() {
		Log.d("", "getRadioHistory");
		ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();
		synchronized (dbo) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor c = db.query(RADIO_HISTORY_TABLE_NAME, null,
					AUTH_USER_ID_FIELD_NAME + " = '" + AppVariables.user.authId
						+ "'", null, null, null, UNIQUE_ID_FIELD_NAME + " DESC");
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						NapTrack napTrack = new NapTrack();
						napTrack.stationId = c.getString(1);
						napTrack.stationDesc = c.getString(2);
						napTrack.automixedDate = c.getString(3);
						ArrayList<MultiArtists> multiArtistsList = new ArrayList<MultiArtists>();
						if(c.getString(4) != null) {
							// String.split drops trailing empty pieces, so the closing
							// </napartist> yields no extra element:
							// 7<->A</napartist>9<->B</napartist> gives 7<->A and 9<->B.
							String[] sarr = c.getString(4).split("</napartist>");
							if (sarr.length > 0) {
								for (int i = 0; i < sarr.length; i++) {
									if (sarr[i].length() >= 1) {
										// Each piece splits into an id and a name. Pieces with
										// fewer than two parts are skipped, and only the first two
										// parts are used, so a name containing <-> keeps just the
										// text before it.
										String[] sarr2 = sarr[i].split("<->");
										if (sarr2.length > 1) {
											Log.d("", "found/parsed: ");
											Log.d("", "artistId: " + sarr2[0]);
											Log.d("", "artistName: " + sarr2[1]);
											multiArtistsList.add(new MultiArtists(
												sarr2[0],
												sarr2[1]
											));
										}
									}
								}
							}
						} else {
							// A null column gives a null list, while text with no valid pieces
							// gives an empty list, so callers see two different empty cases.
							multiArtistsList = null;
						}
						napTrack.stationImageURL = c.getString(5);
						napTrack.multiArtists = multiArtistsList;

						napTrackList.add(napTrack);
					} while (!c.isLast() && c.moveToNext());
				} else {
					napTrackList = null;
				}
				c.deactivate();
				c.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.close();
			}
			return napTrackList;
		}
	}

	/**
	 * Opens the writable database through the singleton, keeps it in the db field and returns this
	 * so calls can be chained. Declared to throw SQLException from the open.
	 */
	public DatabaseController open() throws SQLException {
		db = dbo.getWritableDatabase();
		return this;
	}

	/**
	 * Delegates to SQLiteOpenHelper.close, which closes the helper's open database.
	 */
	@Override
	public void close() {
		super.close();
	}
}
