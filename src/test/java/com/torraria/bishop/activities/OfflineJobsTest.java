package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import stubs.Device;
import stubs.MusicServer;

/*
 * Saving albums and playlists for offline play (phone): J30, J39
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

	private static int members = 0;
	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
	}

	@Test
	public void subscriberSavesAnAlbumAndPlaysItFromTheSavedTab() throws Exception {
		signIn(subscriber());

		// the album page: Save Offline, then Saving... until the service has every track
		AlbumDetailActivity album = albumPage("300001");
		Button save = album.findViewById(R.id.album_detail_cache_button);
		waitFor(() -> save.isClickable());
		assertEquals("Save Offline", save.getText().toString());
		save.performClick();
		assertEquals("Saving…", save.getText().toString());
		waitFor(() -> save.getText().toString().equals("Saved"));
		List<NapTrack> saved = DatabaseController.getInstance(app).getSavedTracksInAlbum("300001");
		assertEquals(2, saved.size());
		for (NapTrack t : saved) {
			byte[] kept = Files.readAllBytes(new File(NapFileUtils.cachedSongUrlForId(t.trackId)).toPath());
			assertFalse(new String(kept, 0, 4).equals("RIFF"));
		}

		// My collection > My albums: the Saved tab lists it as saved
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.image_my_top_10_albums).performClick();
		Activity albums = next(home, AlbumViewActivity.class);
		ListView list = albums.findViewById(R.id.list_view_2tabs_list);
		waitFor(() -> list.getChildCount() == 1);
		assertTrue(text(list.getChildAt(0)).contains("First Album"));
		assertTrue(text(list.getChildAt(0)).contains("Saved"));

		// its page from the saved tracks; a track plays from the decrypted file, not from the server
		tap(list, 0);
		AlbumDetailActivity offline = next(albums, AlbumDetailActivity.class);
		assertTrue(offline.getIntent().getBooleanExtra("fromSaved", false));
		ListView tracks = offline.findViewById(R.id.list_album_deatil);
		waitFor(() -> tracks.getCount() == 3);
		tap(tracks, 2);
		started(offline, MusicPlayerActivity.class);
		waitFor(() -> playing(offline));
		NapTrack playing = MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex);
		assertEquals(saved.get(1).trackTitle, playing.trackTitle);
		assertTrue(playing.playingFromCache);
	}

	@Test
	public void subscriberSavesATorrariaPlaylistAndRemovesItFromTheSavedTab() throws Exception {
		String member = subscriber();
		signIn(member);

		// Torraria playlists > Featured > Road Songs, saved offline from its page
		Activity genres = Robolectric.buildActivity(NapPlayListViewActivity.class).setup().get();
		tap(genres.findViewById(R.id.list_view_2tabs_list), 0);
		Activity playlists = next(genres, PlayListViewActivity.class);
		ListView rows = playlists.findViewById(R.id.basic_list_view_list);
		waitFor(() -> rows.getCount() > 0);
		tap(rows, 0);
		Activity page = next(playlists, PlayListDetailsActivity.class);
		Button save = page.findViewById(R.id.playlist_detail_cache_button);
		waitFor(() -> save.isClickable());
		save.performClick();
		waitFor(() -> save.getText().toString().equals("Saved"));
		String[] songs = { "400003", "400001", "400005", "400006" };
		for (String id : songs) {
			assertNotNull(NapFileUtils.cachedSongUrlForId(id));
		}

		// the app starts again, and its member signs in: what was saved comes back from the database
		MusicPlayerService.downloadQueue.clear();
		MusicPlayerService.savedAlbums.clear();
		MusicPlayerService.savedPlaylists.clear();
		AppVariables.loggedIn = false;
		signIn(member);

		// My playlists, Saved tab: the playlist with its songs saved; Remove deletes its files and rows
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.image_my_playlists).performClick();
		Activity mine = next(home, PlayListViewActivity.class);
		ListView list = mine.findViewById(R.id.list_view_2tabs_list);
		waitFor(() -> list.getChildCount() == 1);
		assertTrue(text(list.getChildAt(0)).contains("Road Songs"));
		assertTrue(text(list.getChildAt(0)).contains("Saved"));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		mine.onContextItemSelected(new RoboMenuItem(11));
		for (String id : songs) {
			assertNull(NapFileUtils.cachedSongUrlForId(id));
		}
		assertEquals(app.getString(R.string.saved_playlist_offline_message),
				((TextView) mine.findViewById(R.id.coldstart_message)).getText().toString());
	}

	// the screen the app starts next, once it has started it (some wait for the server first)
	private <T extends Activity> T next(Activity from, Class<T> screen) {
		return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
	}

	private Intent started(Activity from, Class<? extends Activity> screen) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void tap(ListView list, int row) {
		list.performItemClick(null, row, row);
	}

	// signs in on the login screen as the app's user does
	private void signIn(String member) {
		Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		((EditText) login.findViewById(R.id.id_field)).setText(member);
		((EditText) login.findViewById(R.id.passwd_field)).setText(member);
		login.findViewById(R.id.signin_button).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(ExploreActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	// a new member who pays for the service (the server's test-only call)
	private String subscriber() {
		String member = "offline" + ++members;
		MusicServer.register(member, member);
		MusicServer.makeSubscriber(member);
		return member;
	}

	// an album's page, opened as an album row opens it
	private AlbumDetailActivity albumPage(String albumId) {
		Intent intent = new Intent().setClass(app, new AlbumDetailActivity(albumId, "", "", "", "").getClass());
		return Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup().get();
	}

	private static String text(View v) {
		StringBuilder s = new StringBuilder();
		if (v instanceof TextView) {
			s.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				s.append(text(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return s.toString();
	}

	private static boolean playing(BishopActivity screen) {
		try {
			return screen.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		Device.waitFor(Duration.ofMillis(100), condition);
	}
}
