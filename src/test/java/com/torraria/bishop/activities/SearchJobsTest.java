/*
 * Robolectric tests of search: typed queries over artists, albums and songs, search history for a
 * signed-in member, and the system search entry point with its suggestions. Results arrive
 * asynchronously, so each check polls with waitFor and compares the list as one string built by
 * Device.rows. Each step reads the next started activity to see which screen a pick opens.
 */
package com.torraria.bishop.activities;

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
import android.view.inputmethod.EditorInfo;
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

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
	}

	@Test
	public void searchFindsArtistsAlbumsAndSongsAndOpensThem() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText input = (EditText) search.findViewById(R.id.SearchInput);
		ListView results = (ListView) search.findViewById(R.id.SearchResultsList);
		// Searching with empty input starts no request, so the screen does not enter its
		// connecting state.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse(search.isInConnectingState);

		input.setText("example");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// rows renders the list's texts in brackets, separated by commas.
		waitFor(() -> rows(results).equals("[1. The Example Band]"));
		results.performItemClick(null, 0, 0);
		assertEquals(ArtistDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		search.findViewById(R.id.button_album).performClick();
		waitFor(() -> rows(results).equals("[1. First Album The Example Band, 2. Second Wind The Example Band]"));
		results.performItemClick(null, 0, 0);
		assertEquals(AlbumDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Picking a song needs the bound service, so the tab switch waits for acService.
		waitFor(() -> search.acService != null);
		search.findViewById(R.id.button_song).performClick();
		// Row 0 is "Play All Songs", so position 2 is Song Two.
		waitFor(() -> rows(results).startsWith("[Play All Songs, 1. Song One The Example Band 03:45, 2. Song Two"));
		results.performItemClick(null, 2, 2);
		// peek leaves the intent in place for the assert below, which then removes it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MusicPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> "Song Two".equals(MusicPlayerService.trackTitle));

		input.setText("nothing like this");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A query with no results shows a dialog with the no_result_found text.
		waitFor(() -> app.getString(R.string.no_result_found).equals(dialog()));
	}

	@Test
	public void signedInMembersSearchHistoryIsKeptPickedAndCleared() {
		Device.signIn(LoginActivity.class, "demo", "demo");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText input = (EditText) search.findViewById(R.id.SearchInput);
		input.setText("stone");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rows((ListView) search.findViewById(R.id.SearchResultsList)).equals("[1. Maya Stone]"));
		// The query is written to the database history after the results show.
		waitFor(() -> DatabaseController.getInstance(app).getSearchHistory().contains("stone"));

		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView history = (ListView) again.findViewById(R.id.SearchResultsList_history);
		// A new search screen reads the history back from the database.
		waitFor(() -> rows(history).equals("[stone]"));
		history.performItemClick(null, 0, 0);
		waitFor(() -> rows((ListView) again.findViewById(R.id.SearchResultsList)).equals("[1. Maya Stone]"));

		again.findViewById(R.id.SearchClearHistory).performClick();
		// Clearing finishes this screen and starts a new one; building from that intent shows the
		// emptied history.
		assertTrue(again.isFinishing());
		SearchActivity cleared = Robolectric.buildActivity(SearchActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("[]", rows((ListView) cleared.findViewById(R.id.SearchResultsList_history)));
	}

	@Test
	public void systemSearchAndItsSuggestionsOpenSearchAndTheArtist() throws Exception {
		// setClass sends the search intent straight to the handler.
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "stone").setClass(app, GlobalSearchHandler.class);
		Robolectric.buildActivity(GlobalSearchHandler.class, query).setup();
		// The handler passes the query on to SearchActivity through a started intent.
		Intent next = shadowOf(app).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
		waitFor(() -> rows((ListView) search.findViewById(R.id.SearchResultsList)).equals("[1. Maya Stone]"));
		// nobody signed in: the screens opened an anonymous session
		waitFor(() -> "anonymous_user".equals(AppVariables.user.authId) && AppVariables.user.sessionKey.length() > 0);

		// the suggestions the system asks for as the searchable configuration says, and the one picked
		Intent suggestion = Device.suggestion(GlobalSearchHandler.class, "band", 0);
		GlobalSearchHandler handler = Robolectric.buildActivity(GlobalSearchHandler.class, suggestion).setup().get();
		// The handler finishes itself after it opens the artist page for the picked suggestion.
		assertTrue(handler.isFinishing());
		assertEquals(ArtistDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("The Example Band", AppVariables.artistNapTrack.artistName);
		assertEquals("200001", AppVariables.artistNapTrack.artistId);
	}
}
