/*
 * Drives the search screen of a television-configured app under Robolectric, and each test checks
 * which activity a click or key starts next. A user types terms, presses Enter, clicks result rows
 * and the buttons that switch result kinds. The first test walks artists, albums and songs, passes
 * the pop-up menu's result back into the search screen, and ends on a query with no match. The
 * second checks that a repeated term moves to the top of the stored history and is kept once. The
 * third enters through the system search intent and a suggestion with nobody signed in.
 */
package com.torraria.bishop.activities.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.rows;
import static stubs.Device.waitFor;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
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
public class SearchJobsTest {

	/**
	 * Set again before each test; the tests read the queue of started activities from its shadow.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
	}

	@Test
	public void searchFindsArtistsAlbumsAndSongsAndOpensThem() {
		Device.signIn(LoginActivity.class, "demo", "demo");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText input = (EditText) search.findViewById(R.id.SearchInput);
		ListView results = (ListView) search.findViewById(R.id.napList_search_view_List);
		enter(input);
		// Enter on the still empty input must not leave the screen in its connecting state.
		assertFalse(search.isInConnectingState);

		input.setText("example");
		enter(input);
		// The whole row string is compared, so any extra hit fails the wait.
		waitFor(() -> rows(results).equals("[1. The Example Band]"));
		results.performItemClick(null, 0, 0);
		// getNextStartedActivity removes the intent it returns, so each click is checked before
		// the next one and the queue holds only new starts.
		assertEquals(ArtistDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// button2 switches the list to albums; only the first row is fixed, since more album rows
		// follow it.
		search.findViewById(R.id.napList_search_view_List_button2).performClick();
		waitFor(() -> rows(results).startsWith("[1. First Album"));
		results.performItemClick(null, 0, 0);
		assertEquals(AlbumDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// a song opens the pop-up menu; Play Now plays it
		waitFor(() -> search.acService != null);
		search.findViewById(R.id.napList_search_view_List_button3).performClick();
		waitFor(() -> rows(results).contains("Song Two"));
		// Position 2 is the third row, which is expected to hold Song Two, the title the player
		// reports below.
		results.performItemClick(null, 2, 2);
		Intent popUp = shadowOf(app).getNextStartedActivity();
		// The menu is built from the intent the search started, and that same intent goes back
		// with the menu's result code and data, as when an activity started for a result finishes.
		CustomMenuActivity menu = Robolectric.buildActivity(CustomMenuActivity.class, popUp).setup().get();
		menu.findViewById(R.id.cm_play_now).performClick();
		shadowOf(search).receiveResult(popUp, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		// Play Now starts the player later, so the queue is peeked without taking the intent until
		// the assertion below.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MusicPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// trackTitle is a static on the service, so it is read without binding to it.
		waitFor(() -> "Song Two".equals(MusicPlayerService.trackTitle));

		input.setText("nothing like this");
		enter(input);
		// A query with no hits shows a dialog instead of rows.
		waitFor(() -> "No Result Found".equals(dialog()));
	}

	@Test
	public void signedInMembersSearchHistoryIsKeptAndPicked() {
		Device.signIn(LoginActivity.class, "demo", "demo");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText input = (EditText) search.findViewById(R.id.SearchInput);
		input.setText("stone");
		enter(input);
		waitFor(() -> rows((ListView) search.findViewById(R.id.napList_search_view_List)).equals("[1. Maya Stone]"));
		// a term searched again moves to the top, kept once
		for (String term : new String[] { "maya", "stone" }) {
			input.setText(term);
			enter(input);
			// Index 0 of the history read from the database is the most recent term.
			waitFor(() -> term.equals(DatabaseController.getInstance(search).getSearchHistory().get(0)));
		}

		// A new search screen with no query lists the history instead of results: stone before
		// maya, and stone only once although it was searched twice.
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView list = (ListView) again.findViewById(R.id.napList_search_view_List);
		assertEquals("[stone, maya]", rows(list));
		// Clicking a history row runs that term again and replaces the list with its results.
		list.performItemClick(null, 0, 0);
		waitFor(() -> rows(list).equals("[1. Maya Stone]"));
	}

	@Test
	public void systemSearchAndItsSuggestionsOpenSearchAndTheArtist() throws Exception {
		// The handler gets the ACTION_SEARCH intent with the query and starts SearchActivity,
		// whose screen is then built from that forwarded intent.
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "stone").setClass(app, GlobalSearchHandler.class);
		Robolectric.buildActivity(GlobalSearchHandler.class, query).setup();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitFor(() -> rows((ListView) search.findViewById(R.id.napList_search_view_List)).equals("[1. Maya Stone]"));
		// nobody signed in: the screens opened an anonymous session
		waitFor(() -> "anonymous_user".equals(AppVariables.user.authId) && AppVariables.user.sessionKey.length() > 0);

		// A suggestion intent for "northern" at index 0 makes the handler finish at once after
		// starting the artist screen.
		GlobalSearchHandler handler = Robolectric.buildActivity(GlobalSearchHandler.class,
				Device.suggestion(GlobalSearchHandler.class, "northern", 0)).setup().get();
		assertTrue(handler.isFinishing());
		assertEquals(ArtistDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The chosen artist reaches the detail screen through a static in AppVariables.
		assertEquals("Northern Lights", AppVariables.artistNapTrack.artistName);
	}

	// the Enter key of the remote's keyboard
	private static void enter(EditText input) {
		// Only a key-down event is sent, with no matching key-up.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}
}
