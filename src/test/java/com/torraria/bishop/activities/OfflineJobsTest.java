package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.Device.dialog;
import static stubs.Device.rows;
import static stubs.Device.started;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.Profile;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.CacheUtils;
import com.torraria.bishop.util.NapFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubs.Device;
import stubs.MusicServer;

/*
 * Saving albums and playlists for offline play (phone): J30, J39
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

	/**
	 * static, so every call to subscriber() in the run gets a new member name, as "offline1",
	 * "offline2"
	 */
	private static int members = 0;
	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
	}

	@Test
	public void subscriberSavesAnAlbumAndPlaysItFromTheSavedTab() throws Exception {
		signIn(subscriber());

		// the album page: Save Offline, then Saving... until the service has every track, kept encrypted
		AlbumDetailActivity page = albumPage("300001");
		Button save = saveButton(page, R.id.album_detail_cache_button);
		assertEquals("Save Offline", save.getText().toString());
		save.performClick();
		assertEquals("Saving…", save.getText().toString());
		// shown() looks the button up again; save would still hold the header's old button once
		// the list redraws
		waitFor(() -> shown(page, R.id.album_detail_cache_button).equals("Saved"));
		List<NapTrack> saved = DatabaseController.getInstance(app).getSavedTracksInAlbum("300001");
		assertEquals(2, saved.size());
		for (NapTrack t : saved) {
			// each of the two saved tracks has its file at the path cachedSongUrlForId gives
			byte[] kept = Files.readAllBytes(new File(NapFileUtils.cachedSongUrlForId(t.trackId)).toPath());
			assertFalse(new String(kept, 0, 4).equals("RIFF"));
		}

		// the app starts again without the server: Play offline, then My albums (offline) lists it as saved
		MusicServer.setOnline(false);
		try {
			// a restart with no server: the saved albums in memory and the member are cleared, so
			// the list below can come only from the database
			MusicPlayerService.savedAlbums.clear();
			AppVariables.user = new Profile();
			AppVariables.loggedIn = false;
			Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.play_offline_button).performClick();
			Activity home = open(HomeActivity.class);
			home.findViewById(R.id.image_my_top_10_albums_offline).performClick();
			Activity albums = open(AlbumViewActivity.class);
			ListView list = albums.findViewById(R.id.list_view_2tabs_list);
			// one row: the album saved above
			waitFor(() -> list.getCount() == 1);
			assertTrue(rows(list).contains("First Album"));
			assertTrue(rows(list).contains("Saved"));

			// its page from the saved tracks; a track plays from the decrypted file
			tap(list, 0);
			AlbumDetailActivity offline = open(AlbumDetailActivity.class);
			assertTrue(offline.getIntent().getBooleanExtra("fromSaved", false));
			ListView tracks = offline.findViewById(R.id.list_album_deatil);
			// three rows for the two saved tracks, the header with its button coming first; so row
			// 2 is the second track, saved.get(1)
			waitFor(() -> tracks.getCount() == 3);
			tap(tracks, 2);
			started(MusicPlayerActivity.class);
			waitFor(() -> playing(offline));
			NapTrack playing = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex);
			assertEquals(saved.get(1).trackTitle, playing.trackTitle);
			// the track is marked as played from the cache, not streamed
			assertTrue(playing.playingFromCache);
		} finally {
			// the server is set online again even when a check fails, for the tests that follow
			MusicServer.setOnline(true);
		}
	}

	@Test
	public void subscriberSavesATorrariaPlaylistAndRemovesItFromTheSavedTab() throws Exception {
		signIn(subscriber());

		// Torraria playlists > Featured > Road Songs, saved offline from its page
		Activity genres = Robolectric.buildActivity(NapPlayListViewActivity.class).setup().get();
		tap(genres.findViewById(R.id.list_view_2tabs_list), 0);
		ListView playlists = open(PlayListViewActivity.class).findViewById(R.id.basic_list_view_list);
		waitFor(() -> playlists.getCount() > 0);
		tap(playlists, 0);
		Activity page = open(PlayListDetailsActivity.class);
		saveButton(page, R.id.playlist_detail_cache_button).performClick();
		waitFor(() -> shown(page, R.id.playlist_detail_cache_button).equals("Saved"));
		// the four songs of Road Songs, each with a cached file
		String[] songs = { "400003", "400001", "400005", "400006" };
		for (String id : songs) {
			assertNotNull(NapFileUtils.cachedSongUrlForId(id));
		}

		// the app starts again and signs its member in: what was saved comes back from the database
		MusicPlayerService.downloadQueue.clear();
		MusicPlayerService.savedAlbums.clear();
		MusicPlayerService.savedPlaylists.clear();
		AppVariables.loggedIn = false;
		Robolectric.buildActivity(LoginActivity.class).setup();
		// the sign-in runs by itself with the remembered member; its start of Explore shows it
		// finished
		started(ExploreActivity.class);

		// My playlists, Saved tab: the playlist with its songs saved; Remove deletes its files and rows
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.image_my_playlists).performClick();
		Activity mine = open(PlayListViewActivity.class);
		ListView list = mine.findViewById(R.id.list_view_2tabs_list);
		// one row: the playlist saved above
		waitFor(() -> list.getCount() == 1);
		assertTrue(rows(list).contains("Road Songs"));
		assertTrue(rows(list).contains("Saved"));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		mine.onContextItemSelected(new RoboMenuItem(11));
		for (String id : songs) {
			assertNull(NapFileUtils.cachedSongUrlForId(id));
		}
		// with nothing saved, the tab shows the offline message instead of rows
		assertEquals(app.getString(R.string.saved_playlist_offline_message),
				((TextView) mine.findViewById(R.id.coldstart_message)).getText().toString());
	}

	@Test
	public void subscriberSavesOneOfTheirPlaylists() throws Exception {
		signIn(subscriber());
		NapTrack song = new NapTrack();
		song.trackId = "400009";
		ArrayList<NapTrack> songs = new ArrayList<NapTrack>(List.of(song));
		boolean[] made = { false };
		NetworkController.getInstance().savePlaylistTransaction_(AppVariables.user.authId, null, "Late", songs, r -> made[0] = true);
		waitFor(() -> made[0]);

		// My playlists, All tab: the playlist's songs, saved offline with their own button
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.image_my_playlists).performClick();
		Activity mine = open(PlayListViewActivity.class);
		mine.findViewById(R.id.list_view_2tabs_button2).performClick();
		ListView list = mine.findViewById(R.id.list_view_2tabs_list);
		waitFor(() -> rows(list).contains("Late"));
		tap(list, 0);
		Button save = open(SongViewActivity.class).findViewById(R.id.song_view_cache_button);
		// the cache button becomes clickable only once the screen has loaded
		waitFor(() -> save.isClickable());
		save.performClick();
		waitFor(() -> save.getText().toString().equals("Saved"));
		assertNotNull(NapFileUtils.cachedSongUrlForId("400009"));
	}

	@Test
	public void aSongRemovedFromOneSavedPlaylistStaysInAnother() throws Exception {
		signIn(subscriber());
		DatabaseController db = DatabaseController.getInstance(app);
		// the same song saved by two playlists, both in the database and in memory
		for (int playlist = 1; playlist <= 2; playlist++) {
			NapTrack song = new NapTrack();
			song.trackId = "400009";
			song.savedByPlaylistId = playlist;
			db.addSavedPlaylistTrack(song);
			MusicPlayerService.savedPlaylists.add(song);
		}
		File file = new File(AppVariables.cachedSongSDCardDir, "400009.dat");
		// a one-byte file under the song's id, so whether the delete removes it can be checked
		Files.write(file.toPath(), new byte[1]);

		// the playlist screen's Delete on the song of the first
		CacheUtils.deleteATrackFromCache("400009", 1, AppConstants.listType_playlists);
		// with no song left, the playlist's lookup gives null, not an empty list
		assertNull(db.getSavedTracksInPlaylist("1"));
		assertEquals(1, db.getSavedTracksInPlaylist("2").size());
		// the first playlist's entry is gone from memory, leaving the second's at the front
		assertEquals(2, MusicPlayerService.savedPlaylists.get(0).savedByPlaylistId);
		// the file stays while another saved playlist still holds the song
		assertTrue(file.exists());
	}

	@Test
	public void theAppsOwnChecksComeBeforeSaving() throws Exception {
		// not signed in: the screen's own session is anonymous
		AlbumDetailActivity album = albumPage("300001");
		waitFor(() -> "anonymous_user".equals(AppVariables.user.authId));
		// the anonymous check comes before any other
		assertEquals(app.getString(R.string.anonymous_user_save_album_offline_msg), saveOffline(album));

		// a member who doesn't pay has no right to save
		signIn("demo");
		album = albumPage("300001");
		assertEquals(app.getString(R.string.upgrade_membership_for_offline_play), saveOffline(album));

		// a subscriber, signed in after signing out: as the server answers once all the member's devices are taken,
		// then with storage unavailable
		album.logout();
		waitFor(() -> AppVariables.user.sessionKey.length() > 0);
		signIn(subscriber());
		// set here as if the server had answered so, and cleared before the next check
		AppVariables.user.exceededAllowedDevices = true;
		assertEquals(app.getString(R.string.device_limit), saveOffline(albumPage("300001")));
		AppVariables.user.exceededAllowedDevices = false;
		String songs = AppVariables.cachedSongSDCardDir;
		// createTempFile makes a plain file, so a path under it can't be a folder and storage
		// can't be reached
		AppVariables.cachedSongSDCardDir = File.createTempFile("storage", "") + "/songs";
		String answer = saveOffline(albumPage("300001"));
		// put back before the assert, so a failure can't leave the other tests without their song
		// folder
		AppVariables.cachedSongSDCardDir = songs;
		assertEquals(app.getString(R.string.unable_to_access_sd), answer);
		// every refusal comes before anything is queued for download
		assertTrue(MusicPlayerService.downloadQueue.isEmpty());
	}

	@Test
	public void streamedSongsKeepToTheRollingCache() throws Exception {
		signIn(subscriber());
		// room for only one streamed song in the rolling cache
		AppVariables.user.maxRollingCache = 1;

		// the first song played is kept in the cache, until the next one takes its place
		AlbumDetailActivity album = albumPage("300003");
		ListView tracks = album.findViewById(R.id.list_album_deatil);
		waitFor(() -> tracks.getCount() == 3);
		tap(tracks, 1);
		waitFor(() -> NapFileUtils.cachedSongUrlForId("400005") != null);
		waitFor(() -> playing(album));
		tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 2, 2);
		album.onContextItemSelected(new RoboMenuItem(4));
		waitFor(() -> NapFileUtils.cachedSongUrlForId("400006") != null);
		// with room for one, the second song takes the first's place and is the only saved track
		// left
		waitFor(() -> NapFileUtils.cachedSongUrlForId("400005") == null);
		assertEquals("400006", DatabaseController.getInstance(app).getSavedTracks().get(0).trackId);
	}

	private static void signIn(String member) {
		Device.signIn(LoginActivity.class, member, member);
	}

	// a new member who pays for the service (the server's test-only call)
	private static String subscriber() {
		String member = "offline" + ++members;
		MusicServer.register(member, member);
		MusicServer.makeSubscriber(member);
		return member;
	}

	// an album's page, opened as an album row opens it
	private AlbumDetailActivity albumPage(String albumId) {
		// the intent names only the class; the album id reaches the page through the constructor
		// call
		Intent intent = new Intent().setClass(app, new AlbumDetailActivity(albumId, "", "", "", "").getClass());
		return Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup().get();
	}

	// taps Save Offline on an album page: the message it answers with
	private static String saveOffline(AlbumDetailActivity album) {
		saveButton(album, R.id.album_detail_cache_button).performClick();
		// any dialog will do; its text is the answer
		waitFor(() -> dialog() != null);
		return dialog();
	}

	// a Save Offline button, clickable once its screen has loaded (on album and playlist pages it is in the list's header)
	private static Button saveButton(Activity screen, int id) {
		// the button is missing until its header exists, and not clickable until its screen has
		// loaded
		waitFor(() -> screen.findViewById(id) != null && screen.findViewById(id).isClickable());
		return screen.findViewById(id);
	}

	// the text of a Save Offline button as its screen shows it now (a list's header is made again as the list redraws)
	private static String shown(Activity screen, int id) {
		return ((Button) screen.findViewById(id)).getText().toString();
	}

	// the next screen the app starts, opened
	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, started(screen)).setup().get();
	}

	private static void tap(ListView list, int row) {
		list.performItemClick(null, row, row);
	}

	private static boolean playing(BishopActivity screen) {
		try {
			return screen.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	// the save and its checks happen seconds after a download ends
	private static void waitFor(BooleanSupplier condition) {
		Device.waitFor(Duration.ofMillis(100), condition);
	}
}
