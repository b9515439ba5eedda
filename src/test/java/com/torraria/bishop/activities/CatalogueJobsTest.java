/*
 * Robolectric tests that tap the Explore screen's catalogue buttons (new releases, Torraria
 * playlists, top 100s, genres and charts) and follow each screen's rows. They check titles, row
 * texts and counts, and what a tap leaves behind in the static AppVariables ids and the
 * MusicPlayerService queue and track. Every test starts signed in as demo on the Explore screen
 * that setUp builds. open taps an Explore button and hands the started intent to next, which
 * builds the screen the way the system would. click and menu drive list rows once an adapter is
 * set, and choose picks a context-menu entry by its title.
 */
package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.row;
import static stubs.Device.rows;
import static stubs.Device.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.service.MusicPlayerService;

import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

	/**
	 * Used to resolve string resources, so the assertions follow the app's own texts rather than
	 * copies of them.
	 */
	private Application app;
	/**
	 * The screen every test starts from; open() taps its buttons.
	 */
	private ExploreActivity explore;

	@Before
	public void setUp() {
		// Device.start runs before the sign-in, because the Explore screen below is built from the
		// intent that Device.signIn returns.
		app = Device.start();
		explore = Robolectric.buildActivity(ExploreActivity.class, Device.signIn(LoginActivity.class, "demo", "demo")).setup().get();
	}

	@Test
	public void newReleasesListTheNewestAlbumsAndOpenOne() {
		AlbumViewActivity albums = open(R.id.image_new_releases, AlbumViewActivity.class);
		assertEquals(app.getString(R.string.btn_explore_new_releases), text(albums, R.id.title_bar_title));
		ListView list = albums.findViewById(R.id.album_view_List);
		// Six rows are expected here. Passing rows(list) as the message puts the whole listing in
		// any failure report.
		assertEquals(6, list.getAdapter().getCount());
		assertTrue(rows(list), rows(list).startsWith("[1. Paper Hearts Maya Stone"));

		// Row 0 is "1. Paper Hearts", and its album id is expected to be left in
		// AppVariables.album_id once the detail screen opens.
		click(list, 0);
		next(AlbumDetailActivity.class);
		assertEquals("300004", AppVariables.album_id);
	}

	@Test
	public void albumRowMenuQueuesSavesAndViewsTheAlbum() {
		ListView list = open(R.id.image_new_releases, AlbumViewActivity.class).findViewById(R.id.album_view_List);
		// Long-presses row 2 and expects exactly these five entries, in this order.
		AlertDialog menu = menu(list, 2);
		assertEquals("[" + app.getString(R.string.play_now) + ", " + app.getString(R.string.add_to_queue) + ", " + app.getString(R.string.save_to_playlist)
				+ ", " + app.getString(R.string.view_album) + ", " + app.getString(R.string.cancel) + "]", items(menu).toString());

		choose(menu, R.string.add_to_queue);
		// Adding row 2's album is expected to grow the queue to two tracks, the same count that
		// save_to_playlist puts into playlistToSave below.
		waitFor(() -> MusicPlayerService.playerQueue.size() == 2);
		assertEquals("Open Road", MusicPlayerService.playerQueue.get(0).trackTitle);

		// A fresh menu is opened on the same row 2 for each choice.
		choose(menu(list, 2), R.string.save_to_playlist);
		next(SavePlaylistActivity.class);
		assertEquals(2, AppVariables.playlistToSave.size());

		choose(menu(list, 2), R.string.view_album);
		next(AlbumDetailActivity.class);
		assertEquals("300002", AppVariables.album_id);
	}

	@Test
	public void featuredPlaylistOpensAndPlays() {
		NapPlayListViewActivity byGenre = open(R.id.image_torraria_playlists, NapPlayListViewActivity.class);
		// The first tab's list starts with the Featured entry, followed by the genres.
		byGenre.findViewById(R.id.list_view_2tabs_button1).performClick();
		ListView genres = byGenre.findViewById(R.id.list_view_2tabs_list);
		waitFor(() -> rows(genres).startsWith("[" + app.getString(R.string.featured_playlists) + ", Alternative,"));

		click(genres, 0);
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		// Featured holds two playlists; row 0 is Road Songs.
		assertEquals("[1. Road Songs, 2. Quiet Evening]", rows(playlists.findViewById(R.id.basic_list_view_list)));

		click(playlists.findViewById(R.id.basic_list_view_list), 0);
		PlayListDetailsActivity details = next(PlayListDetailsActivity.class);
		ListView tracks = details.findViewById(R.id.list_album_deatil);
		// Five rows are a header ("Road Songs" with a count of 4 songs) plus four tracks, which is
		// why the queue later holds 4.
		assertEquals(5, tracks.getAdapter().getCount());
		assertTrue(rows(tracks), rows(tracks).startsWith("[Road Songs\n(4 " + app.getString(R.string.songs) + ")"));
		assertTrue(rows(tracks), rows(tracks).contains("1. Open Road The Example Band"));

		// isPlaying reads acService, so play is only tapped once the screen has its service.
		waitFor(() -> details.acService != null);
		// Builds row 0, the header, and taps its play image, which queues the whole playlist.
		tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.image_play_playlist_detail).performClick();
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(details));
		assertEquals(4, MusicPlayerService.playerQueue.size());
		assertEquals("Open Road", MusicPlayerService.trackTitle);
	}

	@Test
	public void playlistCategoriesComeFromTheServer() {
		NapPlayListViewActivity nap = open(R.id.image_torraria_playlists, NapPlayListViewActivity.class);
		// The second tab lists categories in the server's order; row 1 is Party.
		nap.findViewById(R.id.list_view_2tabs_button2).performClick();
		ListView categories = nap.findViewById(R.id.list_view_2tabs_list);
		waitFor(() -> rows(categories).equals("[00s, Party, Chillout, Workout]"));

		click(categories, 1);
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		// The title is the category name followed by the playlists string.
		assertEquals("Party " + app.getString(R.string.playlists), text(playlists, R.id.title_bar_title));
		assertEquals("[1. Road Songs, 2. Pop Party]", rows(playlists.findViewById(R.id.basic_list_view_list)));
	}

	@Test
	public void top100sListArtistsAlbumsAndSongsAndPlayThem() {
		ArtistAlbumSongViewActivity top = open(R.id.image_torraria_top_100s, ArtistAlbumSongViewActivity.class);
		assertEquals(app.getString(R.string.torraria_top_100s), text(top, R.id.title_bar_title));
		ListView list = top.findViewById(R.id.list_view_3tabs_list);
		// Button1 shows artists, button2 albums and button3 songs. The switch back to artists and
		// then to songs again checks that each tab reloads its own rows.
		waitFor(() -> rows(list).startsWith("[1. The Example Band, 2. Northern Lights,"));

		top.findViewById(R.id.list_view_3tabs_button2).performClick();
		waitFor(() -> rows(list).startsWith("[1. First Album The Example Band,"));
		top.findViewById(R.id.list_view_3tabs_button3).performClick();
		// On the songs tab, row 0 is the Play all songs entry rather than a song.
		waitFor(() -> rows(list).startsWith("[" + app.getString(R.string.play_all_songs) + ", 1. Song One The Example Band 03:45,"));
		top.findViewById(R.id.list_view_3tabs_button1).performClick();
		waitFor(() -> rows(list).startsWith("[1. The Example Band,"));
		top.findViewById(R.id.list_view_3tabs_button3).performClick();
		waitFor(() -> rows(list).startsWith("[" + app.getString(R.string.play_all_songs) + ", 1. Song One The Example Band 03:45,"));

		waitFor(() -> top.acService != null);
		// Taps Play all, which is expected to fill the queue with 12 songs.
		click(list, 0);
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(top));
		assertEquals(12, MusicPlayerService.playerQueue.size());
	}

	@Test
	public void genreListsItsTop100s() {
		ListView list = open(R.id.image_explore_by_genre, GenreViewActivity.class).findViewById(R.id.basic_list_view_list);
		// Nineteen genres are expected. row() looks Rock up by its text, so its position is not
		// hard-coded.
		assertEquals(19, list.getAdapter().getCount());
		click(list, row(list, "Rock"));
		ArtistAlbumSongViewActivity rock = next(ArtistAlbumSongViewActivity.class);
		assertEquals("Rock", text(rock, R.id.title_bar_title));
		ListView artists = rock.findViewById(R.id.list_view_3tabs_list);
		waitFor(() -> rows(artists).equals("[1. The Example Band, 2. Northern Lights]"));

		// Row 1 is Northern Lights, whose id 200002 is expected in AppVariables.artistNapTrack.
		click(artists, 1);
		next(ArtistDetailActivity.class);
		assertEquals("200002", AppVariables.artistNapTrack.artistId);
	}

	@Test
	public void chartsOfAYearOpenAsSongsOrAlbums() {
		BillboardViewActivity charts = open(R.id.image_billboard, BillboardViewActivity.class);
		// The expected titles end in the current year, taken from the clock.
		String year = "" + Year.now().getValue();
		// Go with the spinners untouched is expected to open the Hot 100 tracks for this year.
		charts.findViewById(R.id.button_go_billboard).performClick();
		SongViewActivity songs = next(SongViewActivity.class);
		assertEquals(app.getString(R.string.hot_100_tracks) + " - " + year, text(songs, R.id.title_bar_title));
		ListView list = songs.findViewById(R.id.song_view_List);
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(rows(list), rows(list).contains("2. Song One The Example Band"));

		waitFor(() -> songs.acService != null);
		// Row 1 shows "2. Song One", so tapping it is expected to play Song One.
		click(list, 1);
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(songs));
		assertEquals("Song One", MusicPlayerService.trackTitle);

		((Spinner) charts.findViewById(R.id.spinner_type_billboard)).setSelection(1);
		// Once the type is switched to albums, the test waits for the year spinner to be at
		// position 0 before pressing Go again, and then expects the Billboard 200 albums of this
		// year with three rows.
		waitFor(() -> ((Spinner) charts.findViewById(R.id.spinner_year_billboard)).getSelectedItemPosition() == 0);
		charts.findViewById(R.id.button_go_billboard).performClick();
		AlbumViewActivity albums = next(AlbumViewActivity.class);
		assertEquals(app.getString(R.string.billboard_200_albums) + " - " + year, text(albums, R.id.title_bar_title));
		assertEquals(3, ((ListView) albums.findViewById(R.id.album_view_List)).getAdapter().getCount());
	}

	/**
	 * A null acService or a failing call counts as not playing, so a poll just sees false instead
	 * of throwing.
	 */
	private static boolean isPlaying(BishopActivity a) {
		try {
			return a.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	// taps a button on Explore: the screen it leads to
	private <T extends Activity> T open(int button, Class<T> type) {
		// The button is tapped first; next only builds the screen whose start that tap recorded.
		explore.findViewById(button).performClick();
		return next(type);
	}

	// the next screen the app starts, created as the system would
	private static <T extends Activity> T next(Class<T> type) {
		// Builds the started activity from Device.started's intent, and setup() runs it through
		// create, start and resume.
		return Robolectric.buildActivity(type, Device.started(type)).setup().get();
	}

	private static String text(Activity a, int id) {
		// Concatenating with "" turns the CharSequence into a String, so assertEquals compares
		// text rather than span types.
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	private static void click(ListView list, int row) {
		// Some lists get their adapter later, and getView below needs one.
		waitFor(() -> list.getAdapter() != null);
		// The row's view comes from the adapter, and the row index is passed as both position and
		// id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	// long-presses a row: the context menu it opens
	private static AlertDialog menu(ListView list, int row) {
		waitFor(() -> list.getAdapter() != null);
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		// If there is no long-click listener, or it doesn't consume the press, this falls back to
		// the list's context menu.
		if (l == null || !l.onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row)) {
			list.showContextMenu();
		}
		// Whichever way the menu opened, the newest AlertDialog is taken as that menu.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Each adapter item is read as a MenuItem, with its title trimmed so it compares equal
			// to the string resource.
			items.add(("" + ((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()).trim());
		}
		return items;
	}

	private void choose(AlertDialog menu, int title) {
		// The entry is found by its title's position, so a change in menu order doesn't break the
		// tests.
		shadowOf(menu).clickOnItem(items(menu).indexOf(app.getString(title)));
	}
}
