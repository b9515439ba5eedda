/*
 * Checks how a screen handles the stub music server's answer to a request (a good answer, an
 * expired session, a lost connection) through Home's new arrivals button, and how
 * GenreViewActivity routes a search intent and a search suggestion. signedInHome signs the demo
 * member in through NetworkController, saves the user, builds Home and clears the started
 * activities, so each test sees only what its own click starts. The offline switch on MusicServer
 * is put back in a finally block.
 */
package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.waitFor;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetworkController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class BishopActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
	}

	// Home, signed in as the member "demo"; its "new arrivals" button asks the server
	private HomeActivity signedInHome() {
		AppVariables.user.id = "demo";
		AppVariables.user.passwd = "demo";
		final boolean[] done = { false };
		// The login answer comes through a callback, so the one-element array lets the lambda
		// record it and waitFor wait on it.
		NetworkController.getInstance().loginTransaction_("demo", "demo", r -> done[0] = true);
		waitFor(() -> done[0]);
		// The signed-in user is saved to the database before Home is built.
		DatabaseController.getInstance(app).saveUser(AppVariables.user);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Anything Home started while being built is dropped, so later checks see only what the
		// click starts.
		shadowOf(app).clearNextStartedActivities();
		return home;
	}

	@Test
	public void goodAnswerIsLeftToTheScreen() {
		signedInHome().findViewById(R.id.image_new_arrivals).performClick();
		Intent next = waitForStartedActivity();
		// A good answer lets the screen go on to the album list.
		assertEquals(AlbumViewActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void expiredSessionSignsInAgainAndReloadsTheScreen() {
		HomeActivity home = signedInHome();
		String oldKey = AppVariables.user.sessionKey;
		// After timeOut the server no longer accepts the demo session, so the click meets an
		// expired session.
		MusicServer.timeOut("demo");
		home.findViewById(R.id.image_new_arrivals).performClick();

		Intent next = waitForStartedActivity();
		// The app signs in again, starts Home afresh and finishes the old one; a new session key
		// shows the sign-in happened.
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertNotEquals(oldKey, AppVariables.user.sessionKey);
	}

	@Test
	public void connectionFailureShowsTheNetworkMessage() throws Exception {
		HomeActivity home = signedInHome();
		MusicServer.setOnline(false);
		try {
			home.findViewById(R.id.image_new_arrivals).performClick();
			waitFor(() -> NetworkController.netConnFailureMessage.equals(dialog()));
		} finally {
			// Restored in finally so a failing wait does not leave the server offline for later
			// tests.
			MusicServer.setOnline(true);
		}
		// On a connection failure the screen stays open and nothing else is started.
		assertFalse(home.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void searchIntentOpensSearch() {
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		// The query of an ACTION_SEARCH intent is passed on to SearchActivity as the searchTerm
		// extra.
		intent.putExtra(SearchManager.QUERY, "Radiohead");
		Robolectric.buildActivity(GenreViewActivity.class, intent).setup();

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Radiohead", next.getStringExtra("searchTerm"));
	}

	@Test
	public void suggestionOpensTheArtist() {
		// A suggestion arrives with the artist name as the action and a content URI ending in the
		// artist id; the screen fills AppVariables.artistNapTrack from both and opens the artist
		// page.
		Intent intent = new Intent("Radiohead");
		intent.setData(Uri.parse("content://com.torraria.bishop.providers.search/artist/100001"));
		Robolectric.buildActivity(GenreViewActivity.class, intent).setup();

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ArtistDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("100001", AppVariables.artistNapTrack.artistId);
		assertEquals("Radiohead", AppVariables.artistNapTrack.artistName);
	}

	private Intent waitForStartedActivity() {
		// The peek waits without consuming; the get then removes the intent so a later check
		// starts clean.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}
}
