/*
 * Holds app-wide mutable state as public static fields, plus an instance loader that fills the
 * static lookup lists for genre playlists, category playlists and chart choices. A caller creates
 * an instance and calls loadConstants with an Android Context and a country code. That method
 * stores both in instance fields, then runs each list loader, which clears its list and refills it
 * with small String arrays of a label and an id. Most labels come from string resources through
 * the stored Context, so the loaders depend on loadConstants having set it first. Static fields
 * keep their values while the class stays loaded, so every reader sees whatever was last written.
 */
package com.torraria.bishop;

import android.content.Context;

import com.torraria.bishop.model.NapControls;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.Profile;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.cookie.Cookie;

public class AppVariables {
	
	/**
	 * Created once when the class loads; all code reading this field shares the same Profile
	 * object until something reassigns it.
	 */
	public static Profile user = new Profile();
	public static String appOwner = "torraria";
	public static String versionNum;
	public static boolean willResetRatingNudger = false;
	public static int playedCount = 0;
	
	public static boolean autoLoginDisabled = false;
	public static boolean loggedIn = false;
	public static boolean initialized = false;
	/**
	 * Both fields start at the same R.id value, so until one is written, current and previous
	 * focus are equal.
	 */
	public static int focusedNavButtonId = R.id.explore_button_tab;
	public static int prevFocusedNavButtonId = R.id.explore_button_tab;
	public static boolean is10ft = false;
	public static boolean cachingEnabled = false;
	public static boolean preCachingEnabled = true;
	public static boolean forceQuit = false;
	public static int noRunningActivity = 0;
	public static int gTimer = 0;
	public static boolean keepPlayingAudio = false;
	/**
	 * Static default only; loadConstants never reads this field and uses its own countryCode
	 * parameter, so the two values can differ.
	 */
	public static String country_code = "US";
	public static int gLoginError = 0;
	
	// Bishop Variables
	public static String playlistTitle;
	public static int playlistType;
	
	
	// Device variables
	public static int screenWidth;
	public static int screenHeight;
	public static int menuHeight;
	public static int pPlayerHeight;
	public static int densityDpi;
	
	
	/**
	 * Path fields start as empty strings rather than null, so calling String methods on them
	 * cannot throw before they are assigned.
	 */
	public static String cachedSongDir = "";
	public static String cachedSongFileDir = "";
	public static String cachedSongSDCardDir = "";
	public static String cachedImageDir = "";
	/**
	 * Holds org.apache.http Cookie objects; the list is created eagerly and shared by every
	 * caller.
	 */
	public static ArrayList<Cookie> appCookies = new ArrayList<Cookie>();
	public static String sessionId = "";
	
	// ==================== SongView Variables =============================
	public static ArrayList<NapTrack> songView_list = new ArrayList<NapTrack> ();
	public static String songViewTitle = "";	
	public static int	songViewType = 0;
	public static String songViewTabSelected = "Saved";
	
	// ==================== AlbumView Variables =============================
	public static ArrayList<NapTrack> albumView_list = new ArrayList<NapTrack> ();
	public static int albumViewType = 0;
	public static String	albumViewTitle = "";
	public static String albumViewTabSelected = "Saved";
	
	// ==================== ArtistView Variables =============================
	public static ArrayList<NapTrack> artistView_list = new ArrayList<NapTrack> ();
	public static String artistViewTabSelected = "Favorite";

	// ==================== Artist Detail Variables =============================
	public static NapTrack artistNapTrack;
	public static int artistServerCall;
	public static int artistAlbumSongView_reqType;
	public static String artistAlbumSongView_genreId;
	public static String artistAlbumSongView_genreName;
	
	// ==================== MyStats Variables =============================
	public static ArrayList<NapTrack> myTopArtistView_list = new ArrayList<NapTrack> ();
	public static ArrayList<NapTrack> myTopAlbumView_list = new ArrayList<NapTrack> ();
	public static ArrayList<NapTrack> myTopTrackView_list = new ArrayList<NapTrack> ();
	public static ArrayList<NapTrack> myNewAlbumView_list = new ArrayList<NapTrack> ();
	
	/**
	 * A plain list of strings; nothing in this class reads or fills it.
	 */
	public static ArrayList<String> appStringList = new ArrayList<String> ();
	
	// ==================== AlbumTracks Variables ===========================
	public static ArrayList<NapTrack> albumTracks = new ArrayList<NapTrack> ();
	
	// ==================== MyMusic Playlists Variables =====================
	public static ArrayList<NapTrack> playlistsNapTrack = new ArrayList<NapTrack> ();
	public static boolean napPlaylistIsGenreSelected = true;
	public static String playlistViewTabSelected = "Saved";
	
	// ==================== PlaylistDetail Variables =======================
	public static ArrayList<NapTrack> playlistDetailNapTrack = new ArrayList<NapTrack> ();
	public static String	playlistDetailId;
	public static String	playlistDetailImageUrl;
	public static String	playlistDetailDesc;
	public static String	playlistDetailFullDesc;
	
	// ==================== Playlist to Save Variables ======================
	public static ArrayList<NapTrack> playlistToSave = new ArrayList<NapTrack> ();

	// ==================== Explore Playlists Variables ===================== 
	public static ArrayList<String[]> genrePlayLists = new ArrayList<String[]> ();
	/**
	 * Only refilled when is10ft is true at the moment loadConstants runs; otherwise it keeps its
	 * previous contents, which start empty.
	 */
	public static ArrayList<String[]> categoryPlayLists = new ArrayList<String[]> ();
	
	// ==================== Billboard  Variables ===================== 
	public static ArrayList<String[]> categoryBillboard = new ArrayList<String[]> ();
	/**
	 * Each entry is {year, year} as two equal strings, newest year first.
	 */
	public static ArrayList<String[]> yearBillboard = new ArrayList<String[]> ();
	/**
	 * Each entry is {localized season name, fixed two-letter code}.
	 */
	public static ArrayList<String[]> seasonBillboard = new ArrayList<String[]> ();
	
	
	/**
	 * Set by loadConstants and used by every loader to resolve string resources; it stays null
	 * until loadConstants runs.
	 */
	private Context context;
	/**
	 * Chooses which branch the genre and chart loaders take; loadConstants overwrites this "US"
	 * default.
	 */
	private String countryCode = "US";
	
	// ==================== Album Details Variables ===================
	public static NapControls albumDetails;
	public static String album_id;
	public static String album_detail_url;
	public static String album_artist_name;
	public static String album_genre;
	public static String album_released;
	public static String trackEventOrigin;
	
	// Radio Variables
	public static ArrayList<NapTrack> radioGenresList = new ArrayList<NapTrack> ();
	public static ArrayList<NapTrack> radioStationsList = new ArrayList<NapTrack> ();
	public static ArrayList<NapTrack> recentlyPlayedRadioList = new ArrayList<NapTrack> ();
	public static String radioGenreTitle;
	public static String radioStationTitle;
	
	public static ArrayList<NapTrack> artistAutomixList = new ArrayList<NapTrack> ();
	public static String artistAutomixSearchTerm = "";
	

	/**
	 * Both arguments must be non-null: each loader resolves labels through context, and calls
	 * equalsIgnoreCase on countryCode, which throws NullPointerException when the receiver is
	 * null. The fields are assigned before any loader runs because the loaders read them. Every
	 * loader clears its list first, so calling this again replaces the contents instead of adding
	 * duplicates.
	 */
	public void loadConstants(Context context, String countryCode) {
		this.context = context;
		this.countryCode = countryCode;
		loadGendrePlaylists();
		loadCategoryBillboard();
		loadYearBillboard();
		loadSeasonBillboard();
		// Checked only here: if is10ft becomes true later, categoryPlayLists stays as it was until
		// loadConstants is called again.
		if (is10ft)
			loadCategoryPlaylists();	
			
	}
	
	/**
	 * The match ignores case, so "us" and "De" pick the US and DE branches; any other code,
	 * including an empty string, falls to the last branch. For example, countryCode "de" yields 12
	 * entries, starting with pop paired with "16".
	 */
	private void loadGendrePlaylists () {
		genrePlayLists.clear();
		// 19 entries; list order is exactly the order of these add calls.
		if (countryCode.equalsIgnoreCase("US")) {			
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.alternative) + "", "1"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.americana) + "", "10"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.blues) + "", "2"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.childrens_music) + "", "3"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.christian_gospel) + "", "4"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.classical) + "", "5"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.comedy_spoken_word) + "", "6"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.country) + "", "7"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.easy_listening) + "", "9"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.electronica) + "", "8"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.hip_hop_rap) + "", "11"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.jazz) + "", "13"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.latin) + "", "14"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.new_age) + "", "15"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.pop) + "", "16"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.rb) + "", "17"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.rock) + "", "19"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.soundtrack) + "", "20"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.world_reggae) + "", "22"});
		} else if(countryCode.equalsIgnoreCase("DE")) {
			// 12 entries, in a different order from the other branches, with no americana, blues,
			// country, easy listening or new age entries.
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.pop) + "", "16"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.rock) + "", "19"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.hip_hop_rap) + "", "11"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.electronica) + "", "8"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.rb) + "", "17"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.alternative) + "", "1"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.latin) + "", "14"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.jazz) + "", "13"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.classical) + "", "5"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.soundtrack) + "", "20"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.comedy_spoken_word) + "", "6"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.world_reggae) + "", "22"});			
			
		} else {
			// 13 entries; here id "2" is paired with folk while the US branch pairs it with blues,
			// so an id only makes sense together with the country that produced the list.
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.alternative) + "", "1"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.folk) + "", "2"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.classical) + "", "5"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.country) + "", "7"});					
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.electronica) + "", "8"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.hip_hop_rap) + "", "11"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.jazz) + "", "13"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.latin) + "", "14"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.pop) + "", "16"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.rb) + "", "17"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.rock) + "", "19"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.soundtrack) + "", "20"});
			genrePlayLists.add(new String[]{context.getResources().getString(R.string.world_reggae) + "", "22"});

		}	
	}
	
	/**
	 * 27 entries with no repeated id within this list. The first seven labels are literal strings,
	 * so they are not localized; the rest come from resources.
	 */
	private void loadCategoryPlaylists () {
		categoryPlayLists.clear();
		categoryPlayLists.add(new String[]{"00s", "31"});
		categoryPlayLists.add(new String[]{"10s", "376"});
		categoryPlayLists.add(new String[]{"50s", "26"});
		categoryPlayLists.add(new String[]{"60s", "27"});
		categoryPlayLists.add(new String[]{"70s", "28"});
		categoryPlayLists.add(new String[]{"80s", "29"});
		categoryPlayLists.add(new String[]{"90s", "30"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.artist_picks) + "", "97"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.awards) + "", "18"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.best_of) + "", "284"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.chillout) + "", "23"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.discover) + "", "344"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.festivals) + "", "19"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.find_em_first) + "", "377"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.happy) + "", "286"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.hard) + "", "287"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.holidays) + "", "34"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.label_showcases) + "", "282"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.member_playlists) + "", "281"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.torraria_favorites) + "", "375"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.party) + "", "98"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.romantic) + "", "106"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.sad) + "", "288"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.sexy) + "", "289"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.soft) + "", "283"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.sports) + "", "107"});
		categoryPlayLists.add(new String[]{context.getResources().getString(R.string.workout) + "", "13"});
	}
	
	private void loadCategoryBillboard () {
		categoryBillboard.clear();
		// US gets 8 charts; labels are looked up twice per entry, filling the first and third
		// elements with the same text.
		if (countryCode.equalsIgnoreCase("US")) {
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.hot_100_tracks) + "", "6", context.getResources().getString(R.string.hot_100_tracks)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.billboard_200_albums) + "", "7", context.getResources().getString(R.string.billboard_200_albums)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.hot_country_songs) + "", "2", context.getResources().getString(R.string.hot_country_songs)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.hot_rb_hip_hop_songs) + "", "3", context.getResources().getString(R.string.hot_rb_hip_hop_songs)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.modern_rock_tracks) + "", "5", context.getResources().getString(R.string.modern_rock_tracks)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.top_country_albums) + "", "9", context.getResources().getString(R.string.top_country_albums)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.top_jazz_albums) + "", "10", context.getResources().getString(R.string.top_jazz_albums)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.top_rb_hip_hop_albums) + "", "11", context.getResources().getString(R.string.top_rb_hip_hop_albums)+""});
		} else if(countryCode.equalsIgnoreCase("DE")) {
			// DE gets a single chart entry.
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.top_de_music_singles) + "", "19", context.getResources().getString(R.string.top_de_music_singles)+""});
		} else {
			// Every other country gets these 7 entries; ids are not in numeric order, for example
			// "16" comes before "14".
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.the_official_uk_albums) + "", "12", context.getResources().getString(R.string.the_official_uk_albums)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.the_official_uk_singles) + "", "13", context.getResources().getString(R.string.the_official_uk_singles)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.top_rb_uk_singles) + "", "17", context.getResources().getString(R.string.top_rb_uk_singles)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.top_jazz_blues_uk_albums) + "", "18", context.getResources().getString(R.string.top_jazz_blues_uk_albums)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.top_rb_uk_albums) + "", "16", context.getResources().getString(R.string.top_rb_uk_albums)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.top_rock_and_metal_uk_albums) + "", "14", context.getResources().getString(R.string.top_rock_and_metal_uk_albums)+""});
			categoryBillboard.add(new String[]{context.getResources().getString(R.string.top_rock_and_metal_uk_sigles) + "", "15", context.getResources().getString(R.string.top_rock_and_metal_uk_sigles)+""});
		}
	}
	
	/**
	 * The range depends on the device clock: from Calendar's current year down to 1956 inclusive.
	 */
	private void loadYearBillboard () {
		yearBillboard.clear();
		Calendar rightNow = Calendar.getInstance();
		int cYear = rightNow.get(Calendar.YEAR);
		// Adds cYear - 1956 + 1 entries, so a current year of 1960 would give 5 entries, 1960
		// through 1956. If the clock reports a year before 1956, the loop body never runs and the
		// list stays empty.
		for(int i = cYear; i >= 1956; i--) {
			yearBillboard.add(new String[]{i+"", i+""});
		}
	}
	
	/**
	 * Always exactly four entries, in this order, regardless of country.
	 */
	private void loadSeasonBillboard () {
		seasonBillboard.clear();
		seasonBillboard.add(new String[]{context.getResources().getString(R.string.winter) + "", "WI"});
		seasonBillboard.add(new String[]{context.getResources().getString(R.string.spring) + "", "SP"});
		seasonBillboard.add(new String[]{context.getResources().getString(R.string.summer) + "", "SU"});
		seasonBillboard.add(new String[]{context.getResources().getString(R.string.fall) + "", "FA"});
	}
}
