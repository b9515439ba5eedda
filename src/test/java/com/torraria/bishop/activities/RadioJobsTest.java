/*
 * Robolectric tests of the radio screens: picking a genre and then a station, typing an artist for
 * an automix, and the recently played stations that come back after a restart. Each test signs in
 * through Device and opens the radio screen with radio(). It follows each screen change with next,
 * which builds the activity that Device reports as started for that class. Playback is checked
 * through the service's static queue at its current index once the player's acService reports
 * playing.
 */
package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.row;
import static stubs.Device.waitFor;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.R;
import com.torraria.bishop.service.MusicPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {

	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
		Device.signIn(LoginActivity.class, "demo", "demo");
	}

	@Test
	public void stationOfAGenrePlaysAndIsRecentlyPlayedOnTheNextStart() {
		AutomixViewActivity radio = radio();
		// With no history, the header shows the fixed cold text; after the restart below it is
		// GONE and the first history slot shows instead.
		assertEquals(View.VISIBLE, header(radio).findViewById(R.id.text_fixed_cold_text).getVisibility());
		ListView genres = radio.findViewById(R.id.list_torraria_radio);
		// row gives the position of the row showing that text, which is passed as both the
		// position and the id.
		genres.performItemClick(null, row(genres, "Jazz"), row(genres, "Jazz"));
		RadioStationViewActivity stations = next(RadioStationViewActivity.class);
		assertEquals("Jazz", text(stations, R.id.title_bar_title2));
		ListView list = stations.findViewById(R.id.list_torraria_radio);
		// Picking a station needs the bound service, so the click waits for acService.
		waitFor(() -> stations.acService != null);
		list.performItemClick(null, row(list, "Late Night Jazz"), row(list, "Late Night Jazz"));
		MusicPlayerActivity player = next(MusicPlayerActivity.class);
		waitFor(() -> playing(player));
		// The title is read at the current index, so the check holds wherever in its queue the
		// station starts.
		assertEquals("After Midnight", MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackTitle);

		// the app starts again; the member is signed in again and the station is among the recently played ones
		app = Device.start();
		Device.signIn(LoginActivity.class, "demo", "demo");
		radio = radio();
		assertEquals(View.VISIBLE, header(radio).findViewById(R.id.layout_radio_station_history1).getVisibility());
		assertEquals(View.GONE, header(radio).findViewById(R.id.text_fixed_cold_text).getVisibility());
		header(radio).findViewById(R.id.text_fixed_text_more).performClick();
		RadioStationViewActivity recent = next(RadioStationViewActivity.class);
		// Position 0 puts the station just played first in the recently played list.
		assertEquals(0, row(recent.findViewById(R.id.list_torraria_radio), "Late Night Jazz"));
	}

	@Test
	public void artistTypedForAutomixPlaysThatArtistsMix() {
		AutomixViewActivity radio = radio();
		View header = header(radio);
		header.findViewById(R.id.radio_station_automix_button).performClick();
		// With the artist field empty, the automix button opens no screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		((EditText) header.findViewById(R.id.automix_search_Input)).setText("northern lights");
		header.findViewById(R.id.radio_station_automix_button).performClick();
		ArtistAutomixViewActivity artists = next(ArtistAutomixViewActivity.class);
		ListView list = artists.findViewById(R.id.artist_automix_torraria_radio);
		// The artist's row is at position 1, the same position clicked below.
		assertEquals(1, row(list, "Northern Lights"));
		waitFor(() -> artists.acService != null);
		list.performItemClick(null, 1, 1);
		MusicPlayerActivity player = next(MusicPlayerActivity.class);
		waitFor(() -> playing(player));
		// Northern Lights' songs, then those of the related artists
		assertEquals("Aurora", MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).trackTitle);
		assertTrue(MusicPlayerService.playerQueue.stream().anyMatch(t -> "Song One".equals(t.trackTitle)));

		// A fresh radio screen's header names the mix just played.
		assertEquals("Northern Lights + Related Artists", text(header(radio()), R.id.text_multi_artists_automix));
	}

	// the radio screen, as Explore's "Automix" opens it, once it shows the radio genres
	private AutomixViewActivity radio() {
		AutomixViewActivity radio = Robolectric.buildActivity(AutomixViewActivity.class).setup().get();
		ListView list = radio.findViewById(R.id.list_torraria_radio);
		// Waits until the genres have loaded and the list has laid out its rows, since header
		// reads child 0.
		waitFor(() -> row(list, "Rock") > 0 && list.getChildCount() > 0);
		return radio;
	}

	// the list's first row: the artist field and the recently played stations
	private static View header(AutomixViewActivity radio) {
		return ((ListView) radio.findViewById(R.id.list_torraria_radio)).getChildAt(0);
	}

	private static <T extends Activity> T next(Class<T> screen) {
		// Device.started gives the intent that started that class, so the new activity gets its
		// extras.
		return Robolectric.buildActivity(screen, Device.started(screen)).setup().get();
	}

	private static String text(Activity screen, int id) {
		// Concatenating with "" turns the CharSequence into a String, and a null text into "null".
		return "" + ((TextView) screen.findViewById(id)).getText();
	}

	private static String text(View view, int id) {
		return "" + ((TextView) view.findViewById(id)).getText();
	}

	private static boolean playing(BishopActivity screen) {
		try {
			// Any exception counts as not playing, so waitFor keeps polling.
			return screen.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}
}
