/*
 * Drives the artist, album, biography and related-artist screens under Robolectric against the
 * stub music server, moving from screen to screen the way a user would. Each test reaches an
 * artist page either by signing in and choosing the artist from the Top 100s list, or by setting
 * AppVariables.artistNapTrack and building the page with no intent. Moving on is done by next,
 * which builds the screen the app asked to start, and server work is awaited with waitFor
 * conditions. The shared player queue and AppVariables fields are read to check what playing,
 * queueing and links did.
 */
package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.rows;
import static stubs.Device.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.service.MusicPlayerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;
import stubs.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class ArtistAlbumJobsTest {

	/**
	 * Set by setUp for each test; choose and the dialog checks read string resources through it.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
	}

	@Test
	public void favouriteIsKeptByTheServer() {
		ArtistDetailActivity artist = artist("The Example Band");
		assertEquals("The Example Band", text(artist, R.id.title_bar_title_with_bio));
		// The demo member's page first shows the artist as a favourite, as the server reports it.
		waitFor(() -> favourite(artist));

		artist.findViewById(R.id.image_favorite_artist_detail).performClick();
		waitFor(() -> !favourite(artist));
		// Built with no intent, this page shows the artist still held in AppVariables from the
		// first page, so its favourite state must come back as off after the click.
		ArtistDetailActivity again = Robolectric.buildActivity(ArtistDetailActivity.class).setup().get();
		// Only once no dialog is up is the state asserted directly, without a wait.
		waitFor(() -> dialog() == null);
		assertTrue(!favourite(again));
		again.findViewById(R.id.image_favorite_artist_detail).performClick();
		waitFor(() -> favourite(again));
		// A third page confirms that the second click turned the favourite back on.
		ArtistDetailActivity third = Robolectric.buildActivity(ArtistDetailActivity.class).setup().get();
		waitFor(() -> favourite(third));
	}

	@Test
	public void anonymousUserIsAskedToSignUpToFavour() {
		// No sign-in step in this test: the page is opened straight from the artist set in
		// AppVariables.
		AppVariables.artistNapTrack = artistTrack("200002", "Northern Lights");
		ArtistDetailActivity artist = Robolectric.buildActivity(ArtistDetailActivity.class).setup().get();
		artist.findViewById(R.id.image_favorite_artist_detail).performClick();
		// The favourite click only brings up the sign-up message, compared against the resource
		// text.
		waitFor(() -> app.getString(R.string.anonymous_user_favoriting_artist_msg).equals(dialog()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// no favourites check: the latest album shows all the same
		waitFor(() -> clickAlbumImage(artist));
		next(AlbumDetailActivity.class);
		// 300003 is the latest album the stub server gives for artist 200002.
		assertEquals("300003", AppVariables.album_id);
	}

	@Test
	public void memberWithoutFavouritesFollowsABiographyLinkToTheLatestAlbum() {
		// A fresh member with no favourites, so the favourites check the artist page makes comes
		// back empty.
		MusicServer.register("nofavourites", "nofavourites");
		Device.signIn(LoginActivity.class, "nofavourites", "nofavourites");
		AppVariables.artistNapTrack = artistTrack("200002", "Northern Lights");
		BioViewActivity bio = Robolectric.buildActivity(BioViewActivity.class).setup().get();
		WebView page = bio.findViewById(R.id.bio_webview);
		// The link can only be followed once the biography has been loaded into the WebView.
		waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		// Calling the WebView client directly is how a tap on the link is made here;
		// artist&id=200001 leads to that artist's page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://torraria.example/open?artist&id=200001");

		// the artist's name and latest album come from the server once the (empty) favourites check is over
		ArtistDetailActivity artist = next(ArtistDetailActivity.class);
		waitFor(() -> text(artist, R.id.title_bar_title_with_bio).equals("The Example Band"));
		waitFor(() -> clickAlbumImage(artist));
		next(AlbumDetailActivity.class);
		// 300002 is Second Wind, the album whose page albumPageShowsItsTracksPlaysAndQueues
		// checks.
		assertEquals("300002", AppVariables.album_id);
	}

	@Test
	public void artistPagePlaysTopSongsThenQueuesTheAutomix() {
		ArtistDetailActivity artist = artist("The Example Band");
		// Play needs the bound service, so the click waits until acService is set.
		waitFor(() -> artist.acService != null);
		artist.findViewById(R.id.image_play_artist_detail).performClick();
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(artist));
		// Playing the artist queues its top songs, four of them from the stub server.
		assertEquals(4, MusicPlayerService.playerQueue.size());

		artist.findViewById(R.id.image_automix_artist_detail).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The automix menu must list its choices in this order, as trimmed titles joined by
		// List.toString.
		assertEquals("[" + app.getString(R.string.play_now) + ", " + app.getString(R.string.add_to_queue) + ", "
				+ app.getString(R.string.save_to_playlist) + ", " + app.getString(R.string.cancel) + "]", items(menu).toString());
		choose(menu, R.string.add_to_queue);
		// Queueing the automix adds eight tracks after the four top songs, filling indices 4 to
		// 11, so index 8 is an automix track.
		waitFor(() -> MusicPlayerService.playerQueue.size() == 12);
		assertEquals("Aurora", MusicPlayerService.playerQueue.get(8).trackTitle);
	}

	@Test
	public void artistSongsAlbumsAndLatestAlbumOpenTheirScreens() {
		ArtistDetailActivity artist = artist("The Example Band");
		artist.findViewById(R.id.image_songs_artist_detail).performClick();
		SongViewActivity songs = next(SongViewActivity.class);
		assertEquals("The Example Band", text(songs, R.id.title_bar_title));
		// rows joins the list rows into one string; it doubles as the failure message so a
		// mismatch shows what was listed.
		assertTrue(rows(songs.findViewById(R.id.song_view_List)), rows(songs.findViewById(R.id.song_view_List)).startsWith("[1. Song One The Example Band"));

		artist.findViewById(R.id.image_alubms_artist_detail).performClick();
		AlbumViewActivity albums = next(AlbumViewActivity.class);
		// Second Wind must come before First Album; the .* parts leave the rest of each row open.
		assertTrue(rows(albums.findViewById(R.id.album_view_List)), rows(albums.findViewById(R.id.album_view_List))
				.matches("\\[1\\. Second Wind The Example Band.*, 2\\. First Album The Example Band.*\\]"));

		// The album cover only opens a page once the latest album is known, so the click is
		// repeated until an activity has been started.
		waitFor(() -> clickAlbumImage(artist));
		next(AlbumDetailActivity.class);
		assertEquals("300002", AppVariables.album_id);
	}

	@Test
	public void relatedArtistsOpenTheirPagesOrSayThereAreNone() {
		ArtistDetailActivity artist = artist("The Example Band");
		// image_alubms_empty1_detail opens the related-artists list.
		artist.findViewById(R.id.image_alubms_empty1_detail).performClick();
		ArtistsViewActivity related = next(ArtistsViewActivity.class);
		ListView list = related.findViewById(R.id.basic_list_view_list);
		waitFor(() -> rows(list).equals("[1. Northern Lights, 2. Maya Stone]"));
		// Position 1 is the second row, Maya Stone, whose artist id is 200003.
		list.performItemClick(null, 1, 1);
		next(ArtistDetailActivity.class);
		assertEquals("200003", AppVariables.artistNapTrack.artistId);

		// Artist 200004 has no related artists, so the list screen shows a message and closes when
		// it is acknowledged.
		AppVariables.artistNapTrack = artistTrack("200004", "Blue Hour Trio");
		Robolectric.buildActivity(ArtistDetailActivity.class).setup().get().findViewById(R.id.image_alubms_empty1_detail).performClick();
		ArtistsViewActivity none = next(ArtistsViewActivity.class);
		waitFor(() -> app.getString(R.string.sorry_no_related_artists).equals(dialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> none.isFinishing());
	}

	@Test
	public void biographyLinksOpenAlbumsOrSayThereIsNone() {
		ArtistDetailActivity artist = artist("The Example Band");
		artist.findViewById(R.id.artist_detail_bio_btn).performClick();
		BioViewActivity bio = next(BioViewActivity.class);
		WebView page = bio.findViewById(R.id.bio_webview);
		waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("formed in 1999"));
		// A link of the form album&id=300001 opens that album.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://torraria.example/open?album&id=300001");
		next(AlbumDetailActivity.class);
		assertEquals("300001", AppVariables.album_id);

		// Artist 200005 has no biography; acknowledging the message finishes the screen.
		AppVariables.artistNapTrack = artistTrack("200005", "Circuit Garden");
		BioViewActivity none = Robolectric.buildActivity(BioViewActivity.class).setup().get();
		waitFor(() -> app.getString(R.string.sorry_no_bio).equals(dialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> none.isFinishing());
	}

	@Test
	public void albumPageShowsItsTracksPlaysAndQueues() {
		ArtistDetailActivity artist = artist("The Example Band");
		waitFor(() -> clickAlbumImage(artist));
		AlbumDetailActivity album = next(AlbumDetailActivity.class);
		ListView list = album.findViewById(R.id.list_album_deatil);
		// Rows appear only once the adapter is set after the album loads.
		waitFor(() -> list.getAdapter() != null);
		// Row 0 is the album header (title, artist, date, genre, song count and its two buttons);
		// rows 1 and 2 are the songs, so song rows are one past their track positions.
		assertEquals("[Second Wind By: The Example Band Released: 2011-05-03 Genre: Rock (2 " + app.getString(R.string.songs) + ") "
				+ app.getString(R.string.play_album) + " " + app.getString(R.string.save_offline)
				+ ", 1. Open Road The Example Band 03:20, 2. Last Light The Example Band 00:30]", rows(list));
		// the header row, long-pressed before any song, has no song to save (and no crash)
		choose(menu(list, 0), R.string.save_to_playlist);

		// The header's buttons are reached through a view made by the adapter for row 0.
		View header = list.getAdapter().getView(0, null, list);
		header.findViewById(R.id.image_album_image_detail).performClick();
		// Tapping the cover shows the full-size cover layout.
		assertEquals(View.VISIBLE, album.findViewById(R.id.album_detail_full_relative_layout).getVisibility());

		waitFor(() -> album.acService != null);
		header.findViewById(R.id.image_play_album_detail).performClick();
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(album));
		// Play album queues both tracks of the album.
		assertEquals(2, MusicPlayerService.playerQueue.size());

		// Add to queue on row 2 appends Last Light after the two queued tracks, at index 2.
		choose(menu(list, 2), R.string.add_to_queue);
		assertEquals("Last Light", MusicPlayerService.playerQueue.get(2).trackTitle);
		// Save to playlist on row 1 opens the save screen with Open Road as the first track to
		// save.
		choose(menu(list, 1), R.string.save_to_playlist);
		next(SavePlaylistActivity.class);
		assertEquals("Open Road", AppVariables.playlistToSave.get(0).trackTitle);

		// View artist goes back to the page of 200001, the album's artist.
		album.findViewById(R.id.album_detail_view_artist).performClick();
		next(ArtistDetailActivity.class);
		assertEquals("200001", AppVariables.artistNapTrack.artistId);
	}

	// signs in and opens the artist's page from the Torraria Top 100s
	private ArtistDetailActivity artist(String name) {
		ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, Device.signIn(LoginActivity.class, "demo", "demo")).setup().get();
		explore.findViewById(R.id.image_torraria_top_100s).performClick();
		// Device.row gives the index of the row with that name, below zero until it is listed.
		ListView list = next(ArtistAlbumSongViewActivity.class).findViewById(R.id.list_view_3tabs_list);
		waitFor(() -> Device.row(list, name) >= 0);
		list.performItemClick(null, Device.row(list, name), Device.row(list, name));
		return next(ArtistDetailActivity.class);
	}

	/**
	 * Only the id and name are filled in, which is all these tests need for pages opened straight
	 * from AppVariables.artistNapTrack.
	 */
	private static NapTrack artistTrack(String id, String name) {
		NapTrack t = new NapTrack();
		t.artistId = id;
		t.artistName = name;
		return t;
	}

	// the latest album's cover, once the page knows the album
	private static boolean clickAlbumImage(ArtistDetailActivity artist) {
		artist.findViewById(R.id.image_artist_album_image_detail).performClick();
		// peekNextStartedActivity leaves the intent queued for the following next call; false
		// means nothing has started yet and waitFor clicks again.
		return shadowOf(artist.getApplication()).peekNextStartedActivity() != null;
	}

	private static boolean favourite(ArtistDetailActivity artist) {
		Button b = artist.findViewById(R.id.image_favorite_artist_detail);
		// Compound drawables come as left, top, right, bottom, so index 1 is the icon above the
		// text; the artist counts as a favourite only when it was made from fav_icon_selected.
		return b.getCompoundDrawables()[1] != null && shadowOf(b.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.fav_icon_selected;
	}

	private static boolean isPlaying(BishopActivity a) {
		try {
			// Any exception, including a null acService before binding, counts as not playing, so
			// this works as a waitFor condition.
			return a.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	private static <T extends Activity> T next(Class<T> type) {
		// Builds and sets up the screen of the given type from the intent Device.started returns
		// for it, which is how each test follows the app to its next screen.
		return Robolectric.buildActivity(type, Device.started(type)).setup().get();
	}

	private static String text(Activity a, int id) {
		// Concatenating with an empty string turns the CharSequence into a String for equals and
		// assertEquals.
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	// long-presses a row: the context menu it opens
	private static AlertDialog menu(ListView list, int row) {
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		// A row the long-click listener does not handle, or a list without one, falls back to the
		// context menu; either way the menu is read as the latest AlertDialog.
		if (l == null || !l.onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row)) {
			list.showContextMenu();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Titles are trimmed so they can be compared with string resources.
			items.add(("" + ((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()).trim());
		}
		return items;
	}

	private void choose(AlertDialog menu, int title) {
		// The item is picked by its position among the trimmed titles.
		shadowOf(menu).clickOnItem(items(menu).indexOf(app.getString(title)));
	}
}
