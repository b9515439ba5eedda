/*
 * Robolectric tests on a television configuration that drive the signed-in home screen's
 * collection tiles and check the titles and list rows of the screens they open. Before each test,
 * setUp starts the stubbed device, signs in as demo and builds HomeActivity, and every test then
 * starts by clicking one of its tiles. Robolectric does not launch started screens by itself, so
 * next builds each one from the intent Device.started gives for its class. pick does the same for
 * the pop-up CustomMenuActivity and then hands its result back to the list screen, so a menu
 * choice only takes effect once pick has run. Rows that load in the background are awaited with
 * Device.waitFor rather than asserted at once.
 */
package com.torraria.bishop.activities.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.row;
import static stubs.Device.rows;
import static stubs.Device.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.service.MusicPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MyCollectionJobsTest {

	private Application app;
	/**
	 * Built afresh before each test, and kept so later steps can return to its tiles without
	 * building it again.
	 */
	private HomeActivity home;

	@Before
	public void setUp() {
		app = Device.start();
		// Every test here runs as the signed-in demo member.
		Device.signIn(LoginActivity.class, "demo", "demo");
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@Test
	public void myArtistsFavouriteAndTopPlayed() {
		home.findViewById(R.id.image_my_favorite_artists).performClick();
		// The tile click only records the start, so the artists screen is built here from that
		// intent.
		MyTopArtistsActivity artists = next(MyTopArtistsActivity.class);
		ListView list = artists.findViewById(R.id.napList_basic_view_List);
		// Rows come from the server in the background, so the test polls until the band is listed.
		waitFor(() -> row(list, "The Example Band") >= 0);
		// After the list's second button, the same list must come to show Northern Lights.
		artists.findViewById(R.id.napList_basic_view_List_button2).performClick();
		waitFor(() -> row(list, "Northern Lights") >= 0);
	}

	@Test
	public void myTopAlbumsAndRecommended() {
		home.findViewById(R.id.image_my_top_10_albums).performClick();
		// Built through its controller rather than next, so the screen can be paused, stopped and
		// destroyed before the second tile is used.
		ActivityController<AlbumViewActivity> top = Robolectric.buildActivity(AlbumViewActivity.class,
				Device.started(AlbumViewActivity.class)).setup();
		AlbumViewActivity albums = top.get();
		assertEquals("My Top Albums", text(albums, R.id.napList_view_title_text));
		assertTrue(row(albums.findViewById(R.id.napList_view_List), "First Album") >= 0);

		// back on Home (its tab clears the album list off the top), which refills the album list the app keeps
		top.pause().stop().destroy();
		// The new arrivals tile opens the same AlbumViewActivity class, so the title check shows
		// that the list was refilled rather than left as My Top Albums.
		home.findViewById(R.id.image_new_arrivals).performClick();
		AlbumViewActivity recommended = next(AlbumViewActivity.class);
		assertEquals("Recommended", text(recommended, R.id.napList_view_title_text));
		assertTrue(row(recommended.findViewById(R.id.napList_view_List), "Second Wind") >= 0);
	}

	@Test
	public void myTopSongsThenThePlayedSongInPlayHistory() {
		home.findViewById(R.id.image_my_top_10_songs).performClick();
		SongViewActivity songs = next(SongViewActivity.class);
		assertEquals("My Top Songs", text(songs, R.id.napList_song_view_List_title_text));
		ListView list = songs.findViewById(R.id.napList_song_view_List);
		// Play Now from the pop-up goes through the bound audio service, so the click must wait
		// until acService is set.
		waitFor(() -> songs.acService != null);
		// The row position of Aurora is passed both as the position and as the item id.
		list.performItemClick(null, row(list, "Aurora"), row(list, "Aurora"));
		pick(songs, R.id.cm_play_now);
		next(MusicPlayerActivity.class);
		// Both the service reporting play and the queue entry at currentSongIndex being Aurora are
		// needed, since playing alone could mean another song.
		waitFor(() -> playing(songs) && "Aurora".equals(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackTitle));
		// the play is kept in the history in the background
		waitFor(() -> DatabaseController.getInstance(app).getRecentlyPlayed() != null);

		home.findViewById(R.id.image_recently_played).performClick();
		SongViewActivity history = next(SongViewActivity.class);
		assertEquals("My Play History", text(history, R.id.napList_song_view_List_title_text));
		// The one play must appear at row 1 of the history list.
		assertEquals(1, row(history.findViewById(R.id.napList_song_view_List), "Aurora"));
	}

	@Test
	public void myPlaylistsOpenWithTheirSongs() {
		home.findViewById(R.id.image_my_playlists).performClick();
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		assertEquals("My Playlists", text(playlists, R.id.napList_view_title_text));
		ListView list = playlists.findViewById(R.id.napList_view_List);
		list.performItemClick(null, row(list, "My Mix"), row(list, "My Mix"));
		SongViewActivity songs = next(SongViewActivity.class);
		assertEquals("My Mix", text(songs, R.id.napList_song_view_List_title_text));
		ListView tracks = songs.findViewById(R.id.napList_song_view_List);
		assertEquals(1, row(tracks, "Song One"));
		assertEquals(2, row(tracks, "Aurora"));
		assertEquals(3, row(tracks, "After Midnight"));
	}

	@Test
	public void savePlaylistMakesANewOneOrAddsToOneThatListsInMyPlaylists() {
		// The nanoTime suffix gives a name that no earlier run has saved on the same server, so
		// the duplicate check further down only counts this run.
		String name = "Eva " + System.nanoTime();
		// a song of "my top songs", chosen with the pop-up menu's "Save to playlist"
		home.findViewById(R.id.image_my_top_10_songs).performClick();
		SongViewActivity songs = next(SongViewActivity.class);
		ListView list = songs.findViewById(R.id.napList_song_view_List);
		// Both songs are read from the adapter before the click: chosen is the one the menu saves,
		// and queued is put in the player queue later.
		NapTrack chosen = (NapTrack) list.getAdapter().getItem(2), queued = (NapTrack) list.getAdapter().getItem(1);
		list.performItemClick(null, 2, 2);
		pick(songs, R.id.cm_save_to_playlist);
		SavePlaylistActivity save = next(SavePlaylistActivity.class);
		ListView existing = save.findViewById(R.id.napList_playlistall_view_List);
		waitFor(() -> row(existing, "My Mix") >= 0);

		save.findViewById(R.id.napList_playlistall_view_List_button0).performClick();
		// Pressing save with the input still empty shows no dialog.
		assertNull(dialog());
		// The name differs from the existing My Mix only in case, yet the save must be refused
		// with playlist_error_msg.
		typeAndSave(save, "my mix");
		assertEquals(app.getString(R.string.playlist_error_msg), dialog());
		// The error dialog is closed before the real name is typed.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// the remote's Enter key (down, then up) saves it once
		EditText input = save.findViewById(R.id.PlaylistInput);
		input.setText(name);
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// The key-up after the key-down must not save a second time; the screen finishing shows
		// the save went through.
		waitFor(() -> save.isFinishing());

		// the whole queue, added to the new playlist
		MusicPlayerService.playerQueue.add(queued);
		// With no song chosen, the next SavePlaylistActivity works on the player queue, to which
		// queued has just been added.
		AppVariables.playlistToSave = null;
		SavePlaylistActivity addQueue = Robolectric.buildActivity(SavePlaylistActivity.class).setup().get();
		ListView mine = addQueue.findViewById(R.id.napList_playlistall_view_List);
		waitFor(() -> row(mine, name) >= 0);
		// Clicking the new playlist adds the queue to it instead of making another one.
		mine.performItemClick(null, row(mine, name), row(mine, name));
		waitFor(() -> addQueue.isFinishing());

		home.findViewById(R.id.image_my_playlists).performClick();
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		ListView all = playlists.findViewById(R.id.napList_view_List);
		// The first and last place of the name in the rows match, so the add did not create a
		// second playlist under the same name.
		assertEquals(rows(all).indexOf(name), rows(all).lastIndexOf(name));
		all.performItemClick(null, row(all, name), row(all, name));
		SongViewActivity tracks = next(SongViewActivity.class);
		ListView saved = tracks.findViewById(R.id.napList_song_view_List);
		assertEquals(1, row(saved, chosen.trackTitle));
		assertEquals(2, row(saved, queued.trackTitle));
		// Three adapter items hold the two tracks, at positions 1 and 2.
		assertEquals(3, saved.getAdapter().getCount());
	}

	// picks a button of the pop-up menu a list opened, which hands the choice back to the list's screen
	private static void pick(BishopActivity screen, int button) {
		// The intent is taken before the menu is built, because the same intent is handed back to
		// the list screen with the menu's result.
		Intent menu = Device.started(CustomMenuActivity.class);
		CustomMenuActivity pick = Robolectric.buildActivity(CustomMenuActivity.class, menu).setup().get();
		pick.findViewById(button).performClick();
		// The menu must close itself after a choice, or no result would be set.
		assertTrue(pick.isFinishing());
		shadowOf(screen).receiveResult(menu, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
	}

	private static <T extends Activity> T next(Class<T> screen) {
		// Builds and sets up whichever screen of that class was last started, and returns it.
		return Robolectric.buildActivity(screen, Device.started(screen)).setup().get();
	}

	private static void typeAndSave(SavePlaylistActivity save, String name) {
		((EditText) save.findViewById(R.id.PlaylistInput)).setText(name);
		save.findViewById(R.id.napList_playlistall_view_List_button0).performClick();
	}

	private static String text(Activity screen, int id) {
		// Concatenating with an empty string turns the CharSequence into a String for
		// assertEquals.
		return "" + ((TextView) screen.findViewById(id)).getText();
	}

	private static boolean playing(BishopActivity screen) {
		try {
			// Any exception from the service call counts as not playing, so waitFor keeps polling
			// instead of failing.
			return screen.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}
}
