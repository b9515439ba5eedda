/*
 * Drives the television build's artist and album screens through Robolectric, one user path per
 * test. Each test starts the app with Device.start and usually signs in as demo, then walks from
 * screen to screen: a click records a started intent, next() builds that activity from
 * Device.started, and menu() plays the pop-up CustomMenuActivity and hands its result back to the
 * calling screen. Playback is checked through the static MusicPlayerService fields and each
 * screen's acService binding, so steps wait for acService before pressing play. Anything loaded
 * asynchronously is awaited with waitFor instead of being asserted at once.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.service.MusicPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class ArtistAlbumJobsTest {

	private Application app;

	@Before
	public void setUp() {
		// Setup does not sign in; tests that need a member go through artist() or signIn(), and
		// anonymousUsersFavouriteIsIgnored depends on staying anonymous.
		app = Device.start();
	}

	@Test
	public void favouriteIsKeptByTheServer() {
		ArtistDetailActivity artist = artist("The Example Band");
		assertEquals("The Example Band", text(artist, R.id.napList_image_artist_view_text));
		// The icon shows the server's answer only after the page has loaded it, so the selected
		// state is polled, not asserted.
		waitFor(() -> favourite(artist));

		artist.findViewById(R.id.napList_image_artist_view_List_button3).performClick();
		waitFor(() -> !favourite(artist));
		// Built without an intent, the new page opens the artist held in
		// AppVariables.artistNapTrack, so its icon state must come back from the server.
		ArtistDetailActivity again = Robolectric.buildActivity(ArtistDetailActivity.class).setup().get();
		// Waiting for the dialog to close makes sure the icon checked is the loaded one, not the
		// page's initial one.
		waitFor(() -> dialog() == null);
		assertTrue(!favourite(again));
		again.findViewById(R.id.napList_image_artist_view_List_button3).performClick();
		waitFor(() -> favourite(again));
		// A third page confirms that adding the favourite again was also kept.
		ArtistDetailActivity third = Robolectric.buildActivity(ArtistDetailActivity.class).setup().get();
		waitFor(() -> favourite(third));
	}

	@Test
	public void anonymousUsersFavouriteIsIgnored() {
		NapTrack t = new NapTrack();
		t.artistId = "200002";
		t.artistName = "Northern Lights";
		// With no sign-in, the page opens whatever track is put in AppVariables.artistNapTrack,
		// here artist 200002.
		AppVariables.artistNapTrack = t;
		ArtistDetailActivity artist = Robolectric.buildActivity(ArtistDetailActivity.class).setup().get();
		artist.findViewById(R.id.napList_image_artist_view_List_button3).performClick();
		// No dialog appears and the icon stays unselected, so the anonymous click changes nothing.
		assertNull(dialog());
		assertTrue(!favourite(artist));
	}

	@Test
	public void artistPagePlaysTopSongsAndTheAutomix() {
		ArtistDetailActivity artist = artist("The Example Band");
		// The play buttons need the bound service, and the dialog must be gone before the click
		// lands.
		waitFor(() -> artist.acService != null && dialog() == null);
		artist.findViewById(R.id.napList_image_artist_view_List_button1).performClick();
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(artist));
		// The top songs fill the queue with four tracks, at indexes 0 to 3.
		assertEquals(4, MusicPlayerService.playerQueue.size());

		artist.findViewById(R.id.napList_image_artist_view_List_button2).performClick();
		next(MusicPlayerActivity.class);
		assertEquals(12, MusicPlayerService.playerQueue.size());
		// The automix brings the queue to 12, and playback moves to index 4, the first track after
		// the four top songs.
		waitFor(() -> "Song One".equals(MusicPlayerService.trackTitle) && MusicPlayerService.currentSongIndex == 4);
	}

	@Test
	public void artistSongsAndAlbumsOpenTheirLists() {
		ArtistDetailActivity artist = artist("The Example Band");
		ListView list = artist.findViewById(R.id.napList_image_artist_view_List);
		// rows() gives the row texts in list order, written like a Java list.
		assertEquals("[Songs, Albums]", rows(list));
		waitFor(() -> dialog() == null);

		list.performItemClick(null, 0, 0);
		SongViewActivity songs = next(SongViewActivity.class);
		assertEquals("The Example Band", text(songs, R.id.napList_song_view_List_title_text));
		assertTrue(rows(songs.findViewById(R.id.napList_song_view_List)).contains("1. Song One The Example Band"));

		list.performItemClick(null, 1, 1);
		AlbumViewActivity albums = next(AlbumViewActivity.class);
		// Second Wind comes before First Album; the .* lets each row carry more text after the
		// artist name.
		assertTrue(rows(albums.findViewById(R.id.napList_view_List)).matches("\\[1\\. Second Wind The Example Band.*, 2\\. First Album The Example Band.*\\]"));
	}

	@Test
	public void albumPageShowsItsTracksPlaysAndQueues() {
		ExploreActivity explore = signIn();
		explore.findViewById(R.id.image_new_releases).performClick();
		ListView albums = next(AlbumViewActivity.class).findViewById(R.id.napList_view_List);
		albums.performItemClick(null, row(albums, "Second Wind"), row(albums, "Second Wind"));
		AlbumDetailActivity album = next(AlbumDetailActivity.class);
		// The album's details arrive asynchronously, so the song count is awaited before the other
		// fields are read.
		waitFor(() -> "(2 songs)".equals(text(album, R.id.napList_image_view_text_rb1)));
		assertEquals("Second Wind", text(album, R.id.napList_image_view_text_lt));
		assertEquals("The Example Band", text(album, R.id.napList_image_view_text_lb2));
		assertEquals("2011-05-03", text(album, R.id.napList_image_view_text_rt2));
		ListView tracks = album.findViewById(R.id.napList_image_view_List);
		assertTrue(rows(tracks), rows(tracks).matches("\\[1\\. Open Road The Example Band.*, 2\\. Last Light The Example Band.*\\]"));

		waitFor(() -> album.acService != null);
		album.findViewById(R.id.napList_image_view_List_button1).performClick();
		menu(album, R.id.cm_play_now);
		next(MusicPlayerActivity.class);
		waitFor(() -> isPlaying(album));
		assertEquals("Open Road", MusicPlayerService.trackTitle);

		tracks.performItemClick(null, 1, 1);
		menu(album, R.id.cm_add_to_queue);
		// The album's two tracks were queued by Play now, so adding Last Light makes three, with
		// it at index 2.
		assertEquals(3, MusicPlayerService.playerQueue.size());
		assertEquals("Last Light", MusicPlayerService.playerQueue.get(2).trackTitle);

		tracks.performItemClick(null, 0, 0);
		menu(album, R.id.cm_save_to_playlist);
		next(SavePlaylistActivity.class);
		// Save to playlist hands the chosen track to the save screen through
		// AppVariables.playlistToSave.
		assertEquals("Open Road", AppVariables.playlistToSave.get(0).trackTitle);

		album.findViewById(R.id.napList_image_view_List_button2).performClick();
		next(ArtistDetailActivity.class);
		// The artist button sets the shared artist track before the artist page opens.
		assertEquals("200001", AppVariables.artistNapTrack.artistId);
	}

	private ExploreActivity signIn() {
		// The intent returned by Device.signIn is used to start Explore as a signed-in member.
		return Robolectric.buildActivity(ExploreActivity.class, Device.signIn(LoginActivity.class, "demo", "demo")).setup().get();
	}

	// signs in and opens the artist's page from the Torraria Top 100s
	private ArtistDetailActivity artist(String name) {
		signIn().findViewById(R.id.image_torraria_top_100s).performClick();
		ListView list = next(ArtistAlbumSongViewActivity.class).findViewById(R.id.napList_basic_view_List);
		// row() returns a negative number until the name is listed, so this waits for the list to
		// load.
		waitFor(() -> row(list, name) >= 0);
		list.performItemClick(null, row(list, name), row(list, name));
		return next(ArtistDetailActivity.class);
	}

	/**
	 * Whether the artist is a favourite is read from the button's start drawable: it must have
	 * been created from fav_icon_selected.
	 */
	private static boolean favourite(ArtistDetailActivity artist) {
		Button b = artist.findViewById(R.id.napList_image_artist_view_List_button3);
		return shadowOf(b.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.fav_icon_selected;
	}

	/**
	 * Any exception, such as acService still being null, counts as not playing, so waitFor can
	 * keep polling.
	 */
	private static boolean isPlaying(BishopActivity a) {
		try {
			return a.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	// picks a button of the pop-up menu the screen opened and hands its result back to the screen
	private void menu(BishopActivity screen, int button) {
		// Robolectric does not deliver activity results by itself, so the menu is built from its
		// start intent, clicked, and its result code and intent are given back to the screen with
		// receiveResult.
		Intent request = Device.started(CustomMenuActivity.class);
		CustomMenuActivity menu = Robolectric.buildActivity(CustomMenuActivity.class, request).setup().get();
		menu.findViewById(button).performClick();
		shadowOf(screen).receiveResult(request, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	/**
	 * Consumes the started intent for this type and builds the screen as the system would.
	 */
	private static <T extends Activity> T next(Class<T> type) {
		return Robolectric.buildActivity(type, Device.started(type)).setup().get();
	}

	private static String text(Activity a, int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}
}
