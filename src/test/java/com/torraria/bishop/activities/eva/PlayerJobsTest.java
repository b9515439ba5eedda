/*
 * Television-configuration tests of the player screens and the pop-up menu against the stub
 * server. setUp signs in through NetworkController directly, with no login screen, and fetches the
 * member's rights; request blocks until each answer arrives and requires status 1. open keeps one
 * current screen in screen and shown, pausing and stopping the one before it, so text, click and
 * choose always act on the screen opened last. queue loads an album's tracks into
 * MusicPlayerService's static queue, and each test calls it before opening a player screen that
 * reads that queue.
 */
package com.torraria.bishop.activities.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.model.Profile;
import com.torraria.bishop.service.MusicPlayerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PlayerJobsTest {

	private Application app;
	/**
	 * The last network answer, set by request's handler; null until that answer arrives.
	 */
	private NetworkResponse netres;
	/**
	 * The screen opened last; click, text and choose act on it.
	 */
	private Activity screen;
	/**
	 * Controller of the screen opened last, kept so that opening another screen can pause and stop
	 * it.
	 */
	private ActivityController<? extends Activity> shown;

	@Before
	public void setUp() {
		app = Device.start();
		// AppVariables is static and outlives a single test, so this value is reset before each
		// one.
		AppVariables.gTimer = 0;
		// signed in, with the rights the server gives (unpaid)
		request(h -> NetworkController.getInstance().loginTransaction_("demo", "demo", h));
		request(h -> NetworkController.getInstance().userPrivilegesTransaction(AppVariables.user.authId, h));
	}

	@Test
	public void queueViewPlaysAndEditsTheQueue() {
		// Each album is queued without its last list entry, and the two albums together make the 4
		// songs in the title checked below.
		queue("300001");
		queue("300002");
		MusicPlayerActivity player = open(MusicPlayerActivity.class, new Intent());
		assertEquals("Player Queue - 4 Songs", text(R.id.napList_queue_view_text));

		// The second button toggles play: the first press starts the first queued song, and the
		// second press below stops it.
		click(R.id.napList_queue_view_List_button2);
		waitFor(() -> playing() && "Song One - By The Example Band".equals(text(R.id.nap_track_bar_album_album_name)));
		assertEquals(View.VISIBLE, player.findViewById(R.id.nap_track_bar_relative_layout).getVisibility());
		click(R.id.napList_queue_view_List_button2);
		assertFalse(playing());
		// The third button moves on to the next song in the queue.
		click(R.id.napList_queue_view_List_button3);
		waitFor(() -> playing() && "Song Two".equals(text(R.id.full_text_track_name_player)));

		click(R.id.napList_queue_view_List_button6);
		assertEquals("Shuffle: On", text(R.id.napList_queue_view_List_button6));
		click(R.id.napList_queue_view_List_button7);
		assertEquals("Repeat: All", text(R.id.napList_queue_view_List_button7));
		// After one press the repeat button reads Repeat: All, and the service's repeatMode is 2.
		assertEquals(2, MusicPlayerService.repeatMode);

		click(R.id.napList_queue_view_List_button5);
		// getNextStartedActivity consumes the recorded start, so later peeks do not see it again.
		assertEquals(SavePlaylistActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

		// Clear all: no question on the TV; the queue and its saved copy are gone
		click(R.id.napList_queue_view_List_button4);
		// The queue is emptied in memory and its copy in the database is gone.
		assertEquals(0, MusicPlayerService.playerQueue.size());
		assertEquals(null, DatabaseController.getInstance(app).getSavedPlayerQueue());
		assertFalse(Device.service.isPlaying());
		assertTrue(player.isFinishing());
	}

	@Test
	public void idleScreenJumpsToTheFullScreenPlayer() {
		queue("300001");
		// With repeat mode 2 the single queued song keeps playing while the test waits for the
		// idle jump.
		MusicPlayerService.repeatMode = 2;
		open(MusicPlayerActivity.class, new Intent());
		click(R.id.napList_queue_view_List_button2);
		waitFor(() -> playing());

		// on another screen the mini-player shows what plays; a minute without a key opens the full-screen player
		ExploreActivity explore = open(ExploreActivity.class, new Intent());
		waitFor(() -> "Song One - By The Example Band".equals(text(R.id.nap_track_bar_album_album_name)));
		assertEquals(View.VISIBLE, explore.findViewById(R.id.nap_track_bar_relative_layout).getVisibility());
		// peekNextStartedActivity leaves the start recorded, so getNextStartedActivity on the next
		// line can still take it.
		waitFor(Duration.ofSeconds(1), () -> shadowOf(explore).peekNextStartedActivity() != null);
		Intent full = shadowOf(explore).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), full.getComponent().getClassName());
		assertTrue(full.getBooleanExtra("withFullScreen", false));

		MusicPlayerActivity player = open(MusicPlayerActivity.class, full);
		// Child 1 of the flipper is the full-screen view, and the mini-player bar is hidden while
		// it shows.
		assertEquals(1, ((ViewFlipper) player.findViewById(R.id.player_screen_flipper)).getDisplayedChild());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.nap_track_bar_relative_layout).getVisibility());
		assertEquals(MusicPlayerService.trackTitle, text(R.id.full_text_track_name_player));
		// a key shows the controls; down goes to the queue, up leaves
		assertEquals(View.INVISIBLE, player.findViewById(R.id.full_button_play_or_pause).getVisibility());
		key(player, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.VISIBLE, player.findViewById(R.id.full_button_play_or_pause).getVisibility());
		key(player, KeyEvent.KEYCODE_DPAD_DOWN);
		// Down starts MusicPlayerActivity again, this time without withFullScreen, which gives the
		// queue view.
		waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
		Intent queue = shadowOf(player).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), queue.getComponent().getClassName());
		assertFalse(queue.getBooleanExtra("withFullScreen", false));
		key(player, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(player.isFinishing());
	}

	@Test
	public void popUpMenuQueuesOrPlaysATrack() {
		// This constructor call takes the album id, and its instance is not kept; open then builds
		// the screen that lists the album's tracks.
		new AlbumDetailActivity("300001");
		AlbumDetailActivity album = open(AlbumDetailActivity.class, new Intent());
		ListView tracks = (ListView) album.findViewById(R.id.napList_image_view_List);
		// The album's tracks load in the background, so the test waits until both rows are there.
		waitFor(() -> tracks.getCount() == 2);

		tracks.performItemClick(null, 0, tracks.getItemIdAtPosition(0));
		// choose builds the pop-up opened by the click and hands its answer back to the album
		// screen.
		choose(R.id.cm_play_now);
		waitFor(() -> playing() && "Song One".equals(MusicPlayerService.trackTitle));
		assertEquals(MusicPlayerActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());

		tracks.performItemClick(null, 1, tracks.getItemIdAtPosition(1));
		choose(R.id.cm_add_to_queue);
		tracks.performItemClick(null, 1, tracks.getItemIdAtPosition(1));
		// The second pop-up for the same row is cancelled, so it must change neither the queue nor
		// what plays.
		choose(R.id.cm_cancel);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Two entries: the song played from the first menu and Song Two added from the second.
		assertEquals(2, MusicPlayerService.playerQueue.size());
		assertEquals("Song Two", MusicPlayerService.playerQueue.get(1).trackTitle);
		assertEquals("Song One", MusicPlayerService.trackTitle);
		assertTrue(playing());
	}

	@Test
	public void queueSurvivesARestart() {
		// a remembered member queues a track from an album page
		Device.signIn(LoginActivity.class, "demo", "demo");
		new AlbumDetailActivity("300001");
		AlbumDetailActivity album = open(AlbumDetailActivity.class, new Intent());
		ListView tracks = (ListView) album.findViewById(R.id.napList_image_view_List);
		waitFor(() -> tracks.getCount() == 2);
		tracks.performItemClick(null, 1, tracks.getItemIdAtPosition(1));
		choose(R.id.cm_play_now);
		waitFor(() -> playing());

		// the process ends; the next start signs in again, with the queue as it was
		MusicPlayerService.playerQueue.clear();
		// The member and sign-in flags are reset to the state a fresh process starts with, after
		// the queue was cleared in memory.
		AppVariables.user = new Profile();
		AppVariables.loggedIn = false;
		// The welcome screen starts the login screen, which signs the remembered member in again
		// without typing.
		Intent login = shadowOf(open(WelcomeActivity.class, new Intent())).getNextStartedActivity();
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		waitFor(() -> next.isFinishing());
		open(MusicPlayerActivity.class, new Intent());
		// With the in-memory queue cleared above, the one song shown can only come from the saved
		// copy.
		assertEquals("Player Queue - 1 Song", text(R.id.napList_queue_view_text));
		assertEquals("Song Two", MusicPlayerService.playerQueue.get(0).trackTitle);
	}

	// the pop-up menu opened for a result: the button pressed, its answer handed back to the screen
	private void choose(int button) {
		// The menu was started for a result, so its intent is taken from the result starts of the
		// current screen.
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		CustomMenuActivity menu = Robolectric.buildActivity(CustomMenuActivity.class, asked.intent).setup().get();
		menu.findViewById(button).performClick();
		assertTrue(menu.isFinishing());
		shadowOf(screen).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		// Runs the tasks the result posted to the main looper before the test checks their
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// opens a screen over the one shown, which stops as on a device
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		if (shown != null) {
			// Stopping the previous screen matches a device, where only the top screen runs.
			shown.pause().stop();
		}
		// setClass gives the intent its component and changes the intent passed in.
		ActivityController<T> next = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
		T activity = next.get();
		shown = next;
		screen = activity;
		// Every screen opened here waits for its service binding, which assumes each type is a
		// BishopActivity.
		waitFor(() -> ((BishopActivity) screen).acService != null);
		return activity;
	}

	@SuppressWarnings("unchecked")
	private void queue(String albumId) {
		request(h -> NetworkController.getInstance().trackByAlbumTransaction_(albumId, h));
		// For this command the answer holds an ArrayList of tracks.
		ArrayList<NapTrack> tracks = (ArrayList<NapTrack>) netres.response;
		// without the trailing repeat of the album's last track, as the list screens drop it
		MusicPlayerService.addTracksIntoQueue(tracks.subList(0, tracks.size() - 1));
	}

	private void request(Consumer<NetResultHandler> call) {
		// Cleared first, so that waitFor cannot succeed on an answer from an earlier request.
		netres = null;
		// The handler stores the answer, which may come on another thread; waitFor polls the
		// field.
		call.accept(r -> netres = r);
		waitFor(() -> netres != null);
		// Any status other than 1 fails the test at once.
		assertEquals(1, netres.responseStatus);
	}

	private boolean playing() {
		return Device.service.isPlaying();
	}

	private void click(int id) {
		// performClick returns true only when a click listener ran, so a view with no listener
		// fails here.
		assertTrue(screen.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void key(Activity activity, int code) {
		// onKeyDown is called directly on the activity, not dispatched through the window.
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
