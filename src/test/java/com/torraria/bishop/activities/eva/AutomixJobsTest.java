/*
 * Tests the television Automix screen: a typed artist name starts a mix in the player, the name is
 * kept in the screen's history to mix again, and an unknown name brings up a no-result dialog.
 * Setup signs in as demo, and the results are read from MusicPlayerService's static queue and
 * current index.
 */
package com.torraria.bishop.activities.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.row;
import static stubs.Device.waitFor;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.torraria.bishop.R;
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
public class AutomixJobsTest {

	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
		Device.signIn(LoginActivity.class, "demo", "demo");
	}

	@Test
	public void artistTypedPlaysItsMixAndIsKeptToMixAgain() {
		AutomixViewActivity automix = Robolectric.buildActivity(AutomixViewActivity.class).setup().get();
		automix.findViewById(R.id.napList_playlistall_view_List_button0).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		// With the input empty, the button starts nothing and shows no dialog.
		assertNull(dialog());

		EditText artist = automix.findViewById(R.id.PlaylistInput);
		artist.setText("maya");
		// Starting a mix needs the bound service, so Enter is pressed only once it is there.
		waitFor(() -> automix.acService != null);
		// Pressing Enter in the input field submits the name, just as the button does.
		artist.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Device.started(MusicPlayerActivity.class);
		// Maya Stone's songs, then those of the related artists
		assertEquals("Maya Stone", MusicPlayerService.playerQueue.get(MusicPlayerService.currentSongIndex).artistName);
		waitFor(() -> playing(automix));

		AutomixViewActivity again = Robolectric.buildActivity(AutomixViewActivity.class).setup().get();
		ListView history = again.findViewById(R.id.napList_playlistall_view_List);
		// A freshly built screen lists the typed name at row 0, so the history outlives the screen
		// that added it.
		assertEquals(0, row(history, "maya"));
		int queued = MusicPlayerService.playerQueue.size();
		history.performItemClick(null, 0, 0);
		Device.started(MusicPlayerActivity.class);
		assertEquals(queued, MusicPlayerService.currentSongIndex);
		// Mixing again from the history appends to the queue: the current index equals the old
		// size, so with 10 tracks queued the new mix starts at index 10.
		assertEquals("Maya Stone", MusicPlayerService.playerQueue.get(queued).artistName);
	}

	@Test
	public void noArtistFound() {
		AutomixViewActivity automix = Robolectric.buildActivity(AutomixViewActivity.class).setup().get();
		((EditText) automix.findViewById(R.id.PlaylistInput)).setText("nobody at all");
		automix.findViewById(R.id.napList_playlistall_view_List_button0).performClick();
		waitFor(() -> "No Result Found.".equals(dialog()));
	}

	private static boolean playing(BishopActivity screen) {
		try {
			return screen.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}
}
