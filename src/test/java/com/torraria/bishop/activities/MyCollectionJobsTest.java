/*
 * Robolectric tests of the member's own collection, reached from Home: favourite and top played
 * artists, top albums and new arrivals, top songs and play history, cold-start texts for an
 * anonymous user, saving songs to a new or existing playlist, and deleting a playlist. Most tests
 * sign in as demo, build a fresh Home through home(), tap one of its image buttons and build the
 * started screen with next. State shared between screens lives in AppVariables, in
 * MusicPlayerService.playerQueue and in the database behind DatabaseController. Names of new
 * playlists carry System.nanoTime(), so a new playlist can't match an existing one such as My Mix.
 */
package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.row;
import static stubs.Device.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.service.MusicPlayerService;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class MyCollectionJobsTest {

	/**
	 * Used to resolve string resources and to read the intents the app starts.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
	}

	@Test
	public void myArtistsFavouriteAndTopPlayed() {
		Device.signIn(LoginActivity.class, "demo", "demo");
		home().findViewById(R.id.image_my_favorite_artists).performClick();
		MyTopArtistsActivity artists = next(MyTopArtistsActivity.class);
		ListView list = artists.findViewById(R.id.list_view_2tabs_list);
		// The first tab is expected to list The Example Band; row() finds it by text.
		waitFor(() -> row(list, "The Example Band") >= 0);

		// The second tab is expected to list Northern Lights, and a tap on its row 0 starts the
		// artist detail screen. A null view is enough for performItemClick here.
		artists.findViewById(R.id.list_view_2tabs_button2).performClick();
		waitFor(() -> row(list, "Northern Lights") >= 0);
		list.performItemClick(null, 0, 0);
		assertEquals(ArtistDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myTopAlbumsAndNewArrivals() {
		Device.signIn(LoginActivity.class, "demo", "demo");
		HomeActivity home = home();
		home.findViewById(R.id.image_my_top_10_albums).performClick();
		// The controller is kept, not just the activity, so the screen can be taken down later
		// with pause, stop and destroy.
		ActivityController<AlbumViewActivity> top = Robolectric.buildActivity(AlbumViewActivity.class,
				Device.started(AlbumViewActivity.class)).setup();
		AlbumViewActivity albums = top.get();
		// The second tab of top albums is expected to list First Album.
		albums.findViewById(R.id.list_view_2tabs_button2).performClick();
		ListView list = albums.findViewById(R.id.list_view_2tabs_list);
		waitFor(() -> row(list, "First Album") >= 0);

		// back on Home (its tab clears the album list off the top), which refills the album list the app keeps
		top.pause().stop().destroy();
		home.findViewById(R.id.image_new_arrivals).performClick();
		AlbumViewActivity arrivals = next(AlbumViewActivity.class);
		// The new arrivals list reuses AlbumViewActivity, and this title is what tells it apart.
		assertEquals(app.getString(R.string.my_new_arrivals_screen_title), text(arrivals, R.id.title_bar_title));
		assertTrue(row(arrivals.findViewById(R.id.album_view_List), "Second Wind") >= 0);
	}

	@Test
	public void myTopSongsThenThePlayedSongInPlayHistory() throws Exception {
		Device.signIn(LoginActivity.class, "demo", "demo");
		HomeActivity home = home();
		home.findViewById(R.id.image_my_top_10_songs).performClick();
		SongViewActivity songs = next(SongViewActivity.class);
		ListView list = songs.findViewById(R.id.song_view_List);
		assertTrue(row(list, "Song One") >= 0);
		waitFor(() -> songs.acService != null);
		// The row of Aurora is looked up by text and used as both position and id.
		list.performItemClick(null, row(list, "Aurora"), row(list, "Aurora"));
		next(MusicPlayerActivity.class);
		// This waits until the service is playing and the song at currentSongIndex is Aurora, not
		// just any song.
		waitFor(() -> playing(songs) && "Aurora".equals(MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackTitle));
		// the play is kept in the history in the background
		waitFor(() -> !DatabaseController.getInstance(app).getRecentlyPlayed().isEmpty());

		home.findViewById(R.id.image_recently_played).performClick();
		SongViewActivity history = next(SongViewActivity.class);
		assertEquals(app.getString(R.string.btn_home_my_play_history), text(history, R.id.title_bar_title));
		// On the second tab of play history, the song just played is expected at row 0.
		history.findViewById(R.id.list_view_2tabs_playall_button2).performClick();
		assertEquals(0, row(history.findViewById(R.id.list_view_2tabs_playall_list), "Aurora"));
	}

	@Test
	public void anonymousUserSeesColdStartTexts() {
		// Home is built with no sign-in, and the test waits until the anonymous session exists
		// before opening screens.
		HomeActivity home = home();
		waitFor(() -> "anonymous_user".equals(AppVariables.user.authId));
		home.findViewById(R.id.image_my_favorite_artists).performClick();
		MyTopArtistsActivity artists = next(MyTopArtistsActivity.class);
		// The favourite artists cold-start text joins three strings: a blank line after the first
		// and a newline after the second.
		assertEquals(app.getString(R.string.listen_to_your_first_25_songs) + "\n\n" + app.getString(R.string.favorite_artists_cold_header)
				+ "\n" + app.getString(R.string.my_favorite_artists_cold_start_message), text(artists, R.id.coldstart_message));

		home.findViewById(R.id.image_new_arrivals).performClick();
		AlbumViewActivity arrivals = next(AlbumViewActivity.class);
		// Only the ending is checked, because the other screens' cold-start texts may begin with
		// more text.
		assertTrue(text(arrivals, R.id.album_view_coldstart_message).endsWith(app.getString(R.string.my_new_arrival_cold_start_message)));

		home.findViewById(R.id.image_my_playlists).performClick();
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		assertTrue(text(playlists, R.id.coldstart_message).endsWith(app.getString(R.string.saved_playlist_offline_message)));
	}

	@Test
	public void savePlaylistMakesANewOneOrAddsToOneThatListsInMyPlaylists() {
		Device.signIn(LoginActivity.class, "demo", "demo");
		String name = "Trip " + System.nanoTime();
		// two songs of "my top songs", chosen with the long press menu's "Save to playlist"
		HomeActivity home = home();
		home.findViewById(R.id.image_my_top_10_songs).performClick();
		SongViewActivity songs = next(SongViewActivity.class);
		ListView list = songs.findViewById(R.id.song_view_List);
		// The song at row 1 is the one chosen below, and the song at row 0 is later put into the
		// player queue.
		NapTrack chosen = songAt(list, 1), queued = songAt(list, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// Menu item 6 is the long-press menu's Save to playlist for the row pressed just above.
		songs.onContextItemSelected(new RoboMenuItem(6));
		SavePlaylistActivity save = next(SavePlaylistActivity.class);
		// The screen is expected to say a single song is selected and to list existing playlists
		// such as My Mix.
		assertEquals(app.getString(R.string.you_have_selected_song), text(save, R.id.text_1_player_queue_playlist));
		ListView existing = save.findViewById(R.id.player_queue_list_playlist);
		waitFor(() -> row(existing, "My Mix") >= 0);

		save.findViewById(R.id.image_save_player_queue_playlist).performClick();
		// Saving with an empty name shows no dialog and keeps the screen open.
		assertNull(dialog());
		assertFalse(save.isFinishing());
		typeAndSave(save, "my mix");
		// "my mix" is rejected as a duplicate of My Mix, so the name check ignores letter case.
		assertEquals(app.getString(R.string.duplicate_playlist_found), dialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		typeAndSave(save, name);
		// A new, unique name saves and closes the screen.
		waitFor(() -> save.isFinishing());

		// the whole queue, added to the new playlist
		MusicPlayerService.playerQueue.add(queued);
		// With no chosen songs left, the screen built without an intent takes the player queue,
		// which now holds queued.
		AppVariables.playlistToSave = null;
		SavePlaylistActivity addQueue = Robolectric.buildActivity(SavePlaylistActivity.class).setup().get();
		ListView mine = addQueue.findViewById(R.id.player_queue_list_playlist);
		waitFor(() -> row(mine, name) >= 0);
		// Tapping an existing playlist's row adds to it rather than making a new one.
		mine.performItemClick(null, row(mine, name), row(mine, name));
		waitFor(() -> addQueue.isFinishing());

		home.findViewById(R.id.image_my_playlists).performClick();
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		playlists.findViewById(R.id.list_view_2tabs_button2).performClick();
		ListView all = playlists.findViewById(R.id.list_view_2tabs_list);
		waitFor(() -> row(all, name) >= 0);
		all.performItemClick(null, row(all, name), row(all, name));
		SongViewActivity tracks = next(SongViewActivity.class);
		assertEquals(name, text(tracks, R.id.title_bar_title));
		ListView saved = tracks.findViewById(R.id.song_view_List);
		// The new playlist is expected to hold two songs: chosen first, from the first save, then
		// queued.
		assertEquals(2, saved.getAdapter().getCount());
		assertEquals(0, row(saved, chosen.trackTitle));
		assertEquals(1, row(saved, queued.trackTitle));
	}

	@Test
	public void deletedPlaylistIsGoneFromTheServer() {
		Device.signIn(LoginActivity.class, "demo", "demo");
		String name = "Old " + System.nanoTime();
		// The playlist is made on the server directly, holding only track 400003.
		ArrayList<NapTrack> songs = new ArrayList<NapTrack>();
		NapTrack song = new NapTrack();
		song.trackId = "400003";
		songs.add(song);
		// A one-element array lets the callback set a flag from inside a lambda.
		final boolean[] saved = { false };
		NetworkController.getInstance().savePlaylistTransaction_(AppVariables.user.authId, null, name, songs, r -> saved[0] = true);
		waitFor(() -> saved[0]);

		home().findViewById(R.id.image_my_playlists).performClick();
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		playlists.findViewById(R.id.list_view_2tabs_button2).performClick();
		ListView all = playlists.findViewById(R.id.list_view_2tabs_list);
		waitFor(() -> row(all, name) >= 0);
		// Menu item 11 on the long-pressed row asks to delete the playlist; the negative button
		// confirms.
		all.getOnItemLongClickListener().onItemLongClick(all, null, row(all, name), row(all, name));
		playlists.onContextItemSelected(new RoboMenuItem(11));
		assertEquals(app.getString(R.string.playlist_will_be_deleted), dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The row leaving the current list shows the screen updated after the delete.
		waitFor(() -> row(all, name) < 0);

		// asked again, the server no longer lists it
		home().findViewById(R.id.image_my_playlists).performClick();
		PlayListViewActivity again = next(PlayListViewActivity.class);
		again.findViewById(R.id.list_view_2tabs_button2).performClick();
		ListView listed = again.findViewById(R.id.list_view_2tabs_list);
		// Waiting for My Mix shows the list has loaded, so the missing name means the server
		// dropped it rather than that the rows haven't arrived.
		waitFor(() -> row(listed, "My Mix") >= 0);
		assertEquals(-1, row(listed, name));
	}

	private HomeActivity home() {
		// Starts are cleared after Home is built, so next() sees only what a later tap starts.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(app).clearNextStartedActivities();
		return home;
	}

	// the screen the app starts next (after a network answer, if any), as the system would start it
	private static <T extends Activity> T next(Class<T> screen) {
		// Builds the started screen from Device.started's intent and runs its lifecycle with
		// setup().
		return Robolectric.buildActivity(screen, Device.started(screen)).setup().get();
	}

	/**
	 * Any exception, such as a null acService before the service binds, counts as not playing.
	 */
	private static boolean playing(BishopActivity screen) {
		try {
			return screen.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The text is set before the save image is tapped, since the tap reads the field.
	 */
	private static void typeAndSave(SavePlaylistActivity save, String name) {
		((EditText) save.findViewById(R.id.input_player_queue_playlist)).setText(name);
		save.findViewById(R.id.image_save_player_queue_playlist).performClick();
	}

	private static NapTrack songAt(ListView list, int row) {
		// The song list's adapter items are NapTrack objects, so a song's title can be read before
		// it is saved.
		return (NapTrack) list.getAdapter().getItem(row);
	}

	private static String text(Activity screen, int id) {
		// Concatenating with "" turns the CharSequence into a String for the equality checks.
		return "" + ((TextView) screen.findViewById(id)).getText();
	}
}
