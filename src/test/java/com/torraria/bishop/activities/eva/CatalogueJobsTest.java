/*
 * Walks the catalogue entries on the television Explore screen (New Releases, Torraria playlists
 * by genre and by category, the Top 100s, top lists by genre and Billboard charts) and checks the
 * lists, titles and results each one gives. setUp signs in and keeps the ExploreActivity; open()
 * taps one of its tiles and builds the screen it starts, next() builds each following screen from
 * Device.started, and click() waits for a list's adapter before tapping a row. Pop-up menu choices
 * go through menu(), which checks that CustomMenuActivity was started and hands its result back by
 * hand. Playback and save results are read from the MusicPlayerService and AppVariables statics.
 */
package com.torraria.bishop.activities.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.row;
import static stubs.Device.rows;
import static stubs.Device.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.service.MusicPlayerService;

import java.time.Year;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class CatalogueJobsTest {

	private Application app;
	private ExploreActivity explore;

	@Before
	public void setUp() {
		app = Device.start();
		// Every test starts from this signed-in Explore screen.
		explore = Robolectric.buildActivity(ExploreActivity.class, Device.signIn(LoginActivity.class, "demo", "demo")).setup().get();
	}

	@Test
	public void newReleasesListTheNewestAlbumsAndOpenOne() {
		AlbumViewActivity albums = open(R.id.image_new_releases, AlbumViewActivity.class);
		assertEquals("New Releases", text(albums, R.id.napList_view_title_text));
		ListView list = albums.findViewById(R.id.napList_view_List);
		assertEquals(6, list.getAdapter().getCount());
		assertTrue(rows(list), rows(list).startsWith("[1. Paper Hearts Maya Stone"));

		click(list, 1);
		next(AlbumDetailActivity.class);
		// Row 1, the second newest album, is opened through the shared AppVariables.album_id,
		// which holds 300006.
		assertEquals("300006", AppVariables.album_id);
	}

	@Test
	public void genrePlaylistOpensAndPlaysFromTheMenu() {
		NapPlayListViewActivity nap = open(R.id.image_torraria_playlists, NapPlayListViewActivity.class);
		ListView genres = nap.findViewById(R.id.napList_basic_view_List);
		click(genres, row(genres, "Rock"));
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		assertEquals("Rock Playlists", text(playlists, R.id.napList_view_title_text));
		assertEquals("[1. Road Songs]", rows(playlists.findViewById(R.id.napList_view_List)));

		click(playlists.findViewById(R.id.napList_view_List), 0);
		PlayListDetailsActivity details = next(PlayListDetailsActivity.class);
		// The header says 4 songs; Play now below must queue that same number.
		assertEquals("Road Songs - 4 Songs", text(details, R.id.napList_image_artist_view_text));
		assertTrue(rows(details.findViewById(R.id.napList_image_artist_view_List)).startsWith("[1. Open Road The Example Band"));

		waitFor(() -> details.acService != null);
		details.findViewById(R.id.napList_image_artist_view_List_button1).performClick();
		menu(details, R.id.cm_play_now);
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(details));
		// Play now queues the whole playlist, four tracks, starting with Open Road.
		assertEquals(4, MusicPlayerService.playerQueue.size());
		assertEquals("Open Road", MusicPlayerService.trackTitle);
	}

	@Test
	public void playlistCategoryListsItsPlaylists() {
		NapPlayListViewActivity nap = open(R.id.image_torraria_playlists, NapPlayListViewActivity.class);
		// The second button switches the list from genres to categories; the reload is
		// asynchronous, so the rows are awaited.
		nap.findViewById(R.id.napList_basic_view_List_button2).performClick();
		ListView categories = nap.findViewById(R.id.napList_basic_view_List);
		waitFor(() -> rows(categories).startsWith("[00s, 10s, 50s,"));
		click(categories, row(categories, "Party"));
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		assertEquals("Party Playlists", text(playlists, R.id.napList_view_title_text));
		// Road Songs shows up both under Rock and under Party.
		assertEquals("[1. Road Songs, 2. Pop Party]", rows(playlists.findViewById(R.id.napList_view_List)));
	}

	@Test
	public void top100sSongsQueueThroughThePopUpMenu() {
		ArtistAlbumSongViewActivity top = open(R.id.image_torraria_top_100s, ArtistAlbumSongViewActivity.class);
		assertEquals("Torraria Top 100s", text(top, R.id.napList_basic_view_text));
		ListView list = top.findViewById(R.id.napList_basic_view_List);
		waitFor(() -> rows(list).startsWith("[1. The Example Band, 2. Northern Lights,"));

		top.findViewById(R.id.napList_basic_view_List_button2).performClick();
		// Button 2 switches the list to albums and button 3 to songs; each change is awaited
		// before the next.
		waitFor(() -> rows(list).startsWith("[1. First Album The Example Band,"));
		top.findViewById(R.id.napList_basic_view_List_button3).performClick();
		waitFor(() -> rows(list).contains("1. Song One The Example Band"));

		click(list, 2);
		menu(top, R.id.cm_add_to_queue);
		assertEquals(1, MusicPlayerService.playerQueue.size());
		// Add to queue on row 2 leaves one entry, Aurora, at index 0.
		assertEquals("Aurora", MusicPlayerService.playerQueue.get(0).trackTitle);

		click(list, 2);
		menu(top, R.id.cm_save_to_playlist);
		next(SavePlaylistActivity.class);
		assertEquals("Aurora", AppVariables.playlistToSave.get(0).trackTitle);

		click(list, 2);
		menu(top, R.id.cm_cancel);
		// Cancel closes the menu without touching the queue, which still holds one entry.
		assertEquals(1, MusicPlayerService.playerQueue.size());
	}

	@Test
	public void genreListsItsTop100s() {
		ListView list = open(R.id.image_explore_by_genre, GenreViewActivity.class).findViewById(R.id.napList_view_List);
		assertEquals(19, list.getAdapter().getCount());
		click(list, row(list, "Rock"));
		ArtistAlbumSongViewActivity rock = next(ArtistAlbumSongViewActivity.class);
		assertEquals("Rock", text(rock, R.id.napList_basic_view_text));
		ListView artists = rock.findViewById(R.id.napList_basic_view_List);
		// For Rock the list must be exactly these two artists.
		waitFor(() -> rows(artists).equals("[1. The Example Band, 2. Northern Lights]"));

		click(artists, 0);
		next(ArtistDetailActivity.class);
		assertEquals("200001", AppVariables.artistNapTrack.artistId);
	}

	@Test
	public void chartYearsAndSeasonsRequery() {
		BillboardViewActivity charts = open(R.id.image_billboard, BillboardViewActivity.class);
		ListView list = charts.findViewById(R.id.napList_view_List);
		click(list, 0);
		// Row 0 stays on this screen and asks for a year instead of opening a new one.
		assertEquals(app.getString(R.string.hot_100_tracks) + " > Choose a year", text(charts, R.id.napList_view_title_text));

		click(list, 1);
		// Row 1 of the year list has no chart, so the server's no-results message is shown.
		waitFor(() -> "Sorry, this Billboard chart does not have results for this year.\nPlease try another year.".equals(dialog()));

		click(list, 0);
		SongViewActivity songs = next(SongViewActivity.class);
		String year = "" + Year.now().getValue();
		// Row 0 is the current year, so the expected title follows the system clock.
		assertEquals(app.getString(R.string.hot_100_tracks) + " - " + year, text(songs, R.id.napList_basic_top_view_text));
		ListView tracks = songs.findViewById(R.id.napList_basic_top_view_List);
		assertEquals(6, tracks.getAdapter().getCount());

		songs.findViewById(R.id.napList_basic_top_view_List_button2).performClick();
		// The second button asks again with another chart, and the list goes from 6 tracks to 4.
		waitFor(() -> tracks.getAdapter().getCount() == 4);
		assertTrue(rows(tracks), rows(tracks).contains("1. Aurora Northern Lights"));
	}

	private static boolean isPlaying(BishopActivity a) {
		try {
			return a.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	// picks a button of the pop-up menu the screen opened and hands its result back to the screen
	private void menu(BishopActivity screen, int button) {
		// The menu may be started only after an asynchronous step, so its intent is awaited before
		// it is taken.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(CustomMenuActivity.class.getName(), request.getComponent().getClassName());
		CustomMenuActivity menu = Robolectric.buildActivity(CustomMenuActivity.class, request).setup().get();
		menu.findViewById(button).performClick();
		// The chosen button must close the menu, or there is no result to hand back.
		assertTrue(menu.isFinishing());
		shadowOf(screen).receiveResult(request, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	// taps a button on Explore: the screen it leads to
	private <T extends Activity> T open(int button, Class<T> type) {
		// Taps a tile on the kept Explore screen and builds the screen it starts.
		explore.findViewById(button).performClick();
		return next(type);
	}

	// the next screen the app starts, created as the system would
	private static <T extends Activity> T next(Class<T> type) {
		return Robolectric.buildActivity(type, Device.started(type)).setup().get();
	}

	private static String text(Activity a, int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	private static void click(ListView list, int row) {
		waitFor(() -> list.getAdapter() != null);
		// A real row view is built with getView and passed instead of null, so a listener that
		// reads the clicked view gets one; the row number serves as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}
}
