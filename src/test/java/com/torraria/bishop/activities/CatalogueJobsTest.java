package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;

import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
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

	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
		NetworkResponse[] answer = new NetworkResponse[1];
		NetworkController.getInstance().loginTransaction_("demo", "demo", r -> answer[0] = r);
		waitFor(() -> answer[0] != null);
	}

	@Test
	public void newReleasesListTheNewestAlbumsAndOpenOne() {
		AlbumViewActivity albums = newReleases();
		assertEquals(app.getString(R.string.btn_explore_new_releases), text(albums, R.id.title_bar_title));
		ListView list = albums.findViewById(R.id.album_view_List);
		List<String> rows = rows(list);
		assertEquals(6, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Paper Hearts"));

		click(list, 0);
		next(AlbumDetailActivity.class);
		assertEquals("300004", AppVariables.album_id);
	}

	@Test
	public void albumRowMenuQueuesSavesAndViewsTheAlbum() {
		ListView list = newReleases().findViewById(R.id.album_view_List);
		AlertDialog menu = menu(list, 2);
		assertEquals(Arrays.asList(app.getString(R.string.play_now), app.getString(R.string.add_to_queue), app.getString(R.string.save_to_playlist),
				app.getString(R.string.view_album), app.getString(R.string.cancel)), items(menu));

		choose(menu, R.string.add_to_queue);
		waitFor(() -> MusicPlayerService.playerQueue.size() == 2);
		assertEquals("Open Road", MusicPlayerService.playerQueue.get(0).trackTitle);

		choose(menu(list, 2), R.string.save_to_playlist);
		next(SavePlaylistActivity.class);
		assertEquals(2, AppVariables.playlistToSave.size());

		choose(menu(list, 2), R.string.view_album);
		next(AlbumDetailActivity.class);
		assertEquals("300002", AppVariables.album_id);
	}

	@Test
	public void featuredPlaylistOpensAndPlays() throws Exception {
		ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
		explore.findViewById(R.id.image_torraria_playlists).performClick();
		NapPlayListViewActivity byGenre = next(NapPlayListViewActivity.class);
		byGenre.findViewById(R.id.list_view_2tabs_button1).performClick();
		ListView genres = byGenre.findViewById(R.id.list_view_2tabs_list);
		assertEquals(app.getString(R.string.featured_playlists), rows(genres).get(0));

		click(genres, 0);
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		ListView list = playlists.findViewById(R.id.basic_list_view_list);
		assertEquals(Arrays.asList("1. Road Songs", "2. Quiet Evening"), rows(list));

		click(list, 0);
		PlayListDetailsActivity details = next(PlayListDetailsActivity.class);
		list = details.findViewById(R.id.list_album_deatil);
		List<String> tracks = rows(list);
		assertEquals(5, tracks.size());
		assertTrue(tracks.get(0), tracks.get(0).contains("Road Songs\n(4 " + app.getString(R.string.songs) + ")"));
		assertTrue(tracks.get(1), tracks.get(1).contains("Open Road"));

		waitFor(() -> details.acService != null);
		list.getAdapter().getView(0, null, list).findViewById(R.id.image_play_playlist_detail).performClick();
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(details));
		assertEquals(4, MusicPlayerService.playerQueue.size());
		assertEquals("Open Road", MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackTitle);
	}

	@Test
	public void playlistCategoriesComeFromTheServer() {
		NapPlayListViewActivity nap = Robolectric.buildActivity(NapPlayListViewActivity.class).setup().get();
		nap.findViewById(R.id.list_view_2tabs_button2).performClick();
		ListView categories = nap.findViewById(R.id.list_view_2tabs_list);
		waitFor(() -> rows(categories).size() == 4);
		assertEquals("Party", rows(categories).get(1));

		click(categories, 1);
		PlayListViewActivity playlists = next(PlayListViewActivity.class);
		assertEquals("Party " + app.getString(R.string.playlists), text(playlists, R.id.title_bar_title));
		assertEquals(Arrays.asList("1. Road Songs", "2. Pop Party"), rows(playlists.findViewById(R.id.basic_list_view_list)));
	}

	@Test
	public void top100sListArtistsAlbumsAndSongsAndPlayThem() {
		ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
		explore.findViewById(R.id.image_torraria_top_100s).performClick();
		ArtistAlbumSongViewActivity top = next(ArtistAlbumSongViewActivity.class);
		assertEquals(app.getString(R.string.torraria_top_100s), text(top, R.id.title_bar_title));
		ListView list = top.findViewById(R.id.list_view_3tabs_list);
		assertEquals("1. The Example Band", rows(list).get(0));

		top.findViewById(R.id.list_view_3tabs_button2).performClick();
		waitFor(() -> rows(list).get(0).contains("First Album"));
		top.findViewById(R.id.list_view_3tabs_button3).performClick();
		waitFor(() -> rows(list).size() == 13);
		assertEquals(app.getString(R.string.play_all_songs), rows(list).get(0));
		assertTrue(rows(list).get(1), rows(list).get(1).startsWith("1. Song One"));

		waitFor(() -> top.acService != null);
		click(list, 0);
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(top));
		assertEquals(12, MusicPlayerService.playerQueue.size());
	}

	@Test
	public void genreListsItsTop100s() {
		ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
		explore.findViewById(R.id.image_explore_by_genre).performClick();
		GenreViewActivity genres = next(GenreViewActivity.class);
		ListView list = genres.findViewById(R.id.basic_list_view_list);
		List<String> rows = rows(list);
		assertEquals(19, rows.size());

		click(list, rows.indexOf("Rock"));
		ArtistAlbumSongViewActivity rock = next(ArtistAlbumSongViewActivity.class);
		assertEquals("Rock", text(rock, R.id.title_bar_title));
		ListView artists = rock.findViewById(R.id.list_view_3tabs_list);
		assertEquals(Arrays.asList("1. The Example Band", "2. Northern Lights"), rows(artists));

		click(artists, 1);
		next(ArtistDetailActivity.class);
		assertEquals("200002", AppVariables.artistNapTrack.artistId);
	}

	@Test
	public void chartsOfAYearOpenAsSongsOrAlbums() {
		ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
		explore.findViewById(R.id.image_billboard).performClick();
		BillboardViewActivity charts = next(BillboardViewActivity.class);
		String year = "" + Year.now().getValue();
		charts.findViewById(R.id.button_go_billboard).performClick();
		SongViewActivity songs = next(SongViewActivity.class);
		assertEquals(app.getString(R.string.hot_100_tracks) + " - " + year, text(songs, R.id.title_bar_title));
		ListView list = songs.findViewById(R.id.song_view_List);
		assertEquals(5, rows(list).size());
		assertTrue(rows(list).get(1), rows(list).get(1).startsWith("2. Song One"));

		waitFor(() -> songs.acService != null);
		click(list, 1);
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(songs));
		assertEquals("Song One", MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackTitle);

		((Spinner) charts.findViewById(R.id.spinner_type_billboard)).setSelection(1);
		waitFor(() -> ((Spinner) charts.findViewById(R.id.spinner_year_billboard)).getSelectedItemPosition() == 0);
		charts.findViewById(R.id.button_go_billboard).performClick();
		AlbumViewActivity albums = next(AlbumViewActivity.class);
		assertEquals(app.getString(R.string.billboard_200_albums) + " - " + year, text(albums, R.id.title_bar_title));
		assertEquals(3, rows(albums.findViewById(R.id.album_view_List)).size());
	}

	private static boolean isPlaying(BishopActivity a) {
		try {
			return a.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	private AlbumViewActivity newReleases() {
		ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
		explore.findViewById(R.id.image_new_releases).performClick();
		return next(AlbumViewActivity.class);
	}

	// the activity the app started last, created as the system would
	private <T extends Activity> T next(Class<T> type) {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	// each row's texts, once the list has them
	private static List<String> rows(ListView list) {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	// the visible texts in a view, one space between them
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			return ("" + ((TextView) v).getText()).trim();
		}
		String s = "";
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s = (s + " " + texts(((ViewGroup) v).getChildAt(i))).trim();
			}
		}
		return s;
	}

	// long-presses a row: the context menu it opens
	private static AlertDialog menu(ListView list, int row) {
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		if (l == null || !l.onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row)) {
			list.showContextMenu();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			items.add(("" + ((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()).trim());
		}
		return items;
	}

	private void choose(AlertDialog menu, int title) {
		shadowOf(menu).clickOnItem(items(menu).indexOf(app.getString(title)));
	}

	private static void click(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}
}
