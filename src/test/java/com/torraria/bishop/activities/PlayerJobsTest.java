/*
 * Robolectric tests that drive the music player screen, its playback service, queue editing,
 * shared links and the home-screen widget for a signed-in unpaid account. The request helper
 * blocks until the asynchronous handler stores a NetworkResponse in netres and asserts it
 * succeeded. setUp uses it to sign in, and queue uses it to append an album's tracks to the
 * service's static queue. openPlayer or openLink then builds the activity and keeps it in player,
 * which click, text, playing and position read, so one of them must run before those helpers. The
 * service's static queue, index and modes carry over between steps, and openLink and
 * queueSurvivesARestart reset them by hand.
 */
package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.waitFor;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.model.Profile;
import com.torraria.bishop.providers.NapWidgetProvider;
import com.torraria.bishop.service.MusicPlayerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;
import stubs.WidgetHost;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

	private Application app;
	/**
	 * The latest reply stored by request's handler; it is reset to null before each call so the
	 * wait can tell the new reply from the old one.
	 */
	private NetworkResponse netres;
	/**
	 * The activity most recently opened by openPlayer or openLink; click and text read its views,
	 * and playing and position read its bound service.
	 */
	private MusicPlayerActivity player;

	@Before
	public void setUp() {
		// The Application this returns is the one the tests use for system services, the package
		// manager, broadcasts and started intents.
		app = Device.start();
		// signed in, with the rights the server gives (unpaid)
		request(h -> NetworkController.getInstance().loginTransaction_("demo", "demo", h));
		request(h -> NetworkController.getInstance().userPrivilegesTransaction(AppVariables.user.authId, h));
	}

	@Test
	public void sharedLinksOpenThePlayerAndPlay() {
		// openLink empties the queue before each link, so each list holds only that link's tracks;
		// the playTrack link queues just the named track, not its whole album.
		assertEquals(List.of("Song Two"), openLink("op=playTrack&album=300001&track=400002"));
		assertEquals(List.of("Song One", "Song Two"), openLink("op=playAlbum&album=300001"));
		assertEquals(List.of("Song One", "Aurora", "After Midnight"), openLink("op=userplaylist&playlistId=710001"));
		assertEquals(List.of("After Midnight", "Blue Hour", "Static"), openLink("op=napsterplaylist&playlistId=700002"));
	}

	@Test
	public void playerPlaysTheQueueThroughTheService() {
		queue("300001");
		queue("300002");
		openPlayer();

		click(R.id.button_play_or_pause);
		// Playback starts asynchronously, so this polls until the service plays and the screen
		// names the first queued track.
		waitFor(() -> playing() && "Song One".equals(text(R.id.text_detail_track_name_player)));
		// the unpaid user hears 30-second previews
		waitFor(() -> "00:30".equals(text(R.id.total_duration_player)));
		click(R.id.button_play_or_pause);
		// Checked without waiting, because click has already idled the main looper.
		assertFalse(playing());

		click(R.id.button_skip_play);
		waitFor(() -> playing() && "Song Two".equals(text(R.id.text_detail_track_name_player)));

		SeekBar scrubber = (SeekBar) player.findViewById(R.id.progress_bar_player);
		// The scrubber's maximum is in milliseconds: 30000 is the 30-second preview, so progress
		// 20000 followed by onStopTrackingTouch mimics releasing the thumb two thirds of the way
		// in.
		waitFor(() -> scrubber.getMax() == 30000);
		scrubber.setProgress(20000);
		shadowOf(scrubber).getOnSeekBarChangeListener().onStopTrackingTouch(scrubber);
		waitFor(() -> position() >= 20000);

		// back after 3 seconds restarts the track, a double tap goes to the one before
		click(R.id.button_back_play);
		// position() is -1 while not playing, so the lower bound also requires playback to go on;
		// starting from 20000, one back tap should land under 3000.
		waitFor(() -> position() >= 0 && position() < 3000);
		// Index 1 shows that the restart stayed on Song Two.
		assertEquals(1, MusicPlayerService.currentSongIndex);
		// The two taps in a row, with no wait between them, make up the double tap.
		click(R.id.button_back_play);
		click(R.id.button_back_play);
		waitFor(() -> playing() && "Song One".equals(text(R.id.text_detail_track_name_player)));

		((SeekBar) player.findViewById(R.id.progress_bar_volume_player)).setProgress(3);
		// The volume slider's progress maps directly to the STREAM_MUSIC volume, so progress 3
		// gives volume 3.
		assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		// Repeat cycles through the service's numeric modes: the first tap gives 2 and the second
		// gives 1.
		click(R.id.image_repeat_player_queue);
		assertEquals(2, MusicPlayerService.repeatMode);
		click(R.id.image_repeat_player_queue);
		assertEquals(1, MusicPlayerService.repeatMode);
		click(R.id.image_shuffle_player_queue);
		assertEquals(1, MusicPlayerService.shuffleMode);
		// Four entries: each of the two queued albums contributes two tracks once queue drops its
		// trailing repeat.
		assertEquals(4, MusicPlayerService.shuffleQueue.size());
	}

	@Test
	public void queueIsEditedSavedAndCleared() {
		queue("300001");
		queue("300002");
		openPlayer();

		click(R.id.title_bar_list_image);
		ListView rows = (ListView) player.findViewById(R.id.player_queue_list);
		// Two albums with two queued tracks each give the four rows.
		waitFor(() -> rows.getCount() == 4);
		// the unpaid member's queue lists 30-second previews
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("00:30", ((TextView) first.findViewById(R.id.list_cell_rightBottom)).getText().toString());

		// Save: the whole queue goes to a playlist
		click(R.id.image_save_player_queue);
		assertEquals(SavePlaylistActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertNull(AppVariables.playlistToSave);

		// Edit: Song One dragged by its handle below Open Road, Song Two deleted, Done keeps it
		click(R.id.image_edit_player_queue);
		ListView edit = (ListView) player.findViewById(R.id.player_queue_list_edit);
		// getChildCount is used rather than getCount because the drag below needs laid-out child
		// views with real positions.
		waitFor(() -> edit.getChildCount() == 4);
		View handle = edit.getChildAt(0).findViewById(R.id.list_edit_icon_edit);
		// One pixel inside the handle's left edge and inside each row's top, so the touches fall
		// on the drag handle and on rows 0 and 2.
		float x = handle.getLeft() + 1;
		touch(edit, MotionEvent.ACTION_DOWN, x, edit.getChildAt(0).getTop() + 1);
		touch(edit, MotionEvent.ACTION_MOVE, x, edit.getChildAt(2).getTop() + 1);
		touch(edit, MotionEvent.ACTION_UP, x, edit.getChildAt(2).getTop() + 1);
		// Moving row 0 to row 2 turns Song One, Song Two, Open Road, Last Light into Song Two,
		// Open Road, Song One, Last Light.
		waitFor(() -> "Song One".equals(MusicPlayerService.playerQueue.get(2).trackTitle));
		// Row 0 now holds Song Two, which its delete icon removes.
		edit.getChildAt(0).findViewById(R.id.list_delete_icon_edit).performClick();
		click(R.id.image_done_player_queue_edit);
		List<String> saved = new ArrayList<String>();
		// The saved queue is read from the database, which shows that Done stored the edited
		// order.
		for (NapTrack t : DatabaseController.getInstance(app).getSavedPlayerQueue()) {
			saved.add(t.trackTitle);
		}
		assertEquals(List.of("Open Road", "Song One", "Last Light"), saved);

		// Clear all, after its question
		click(R.id.image_clear_player_queue);
		assertEquals("Are you sure you want to clear all the songs in your queue?", dialog());
		// The negative button is the one that goes ahead with the clear, as the checks that follow
		// show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Once nothing is stored, getSavedPlayerQueue returns null rather than an empty list.
		waitFor(() -> DatabaseController.getInstance(app).getSavedPlayerQueue() == null);
		assertEquals(0, MusicPlayerService.playerQueue.size());
		assertEquals(View.VISIBLE, player.findViewById(R.id.text_no_track_layout).getVisibility());
	}

	@Test
	public void trackTextsOpenArtistAndAlbumPages() {
		queue("300004");
		openPlayer();
		click(R.id.button_play_or_pause);
		waitFor(() -> playing() && "Paper Hearts".equals(text(R.id.text_detail_track_name_player)));

		click(R.id.text_detail_artist_name_player);
		// getNextStartedActivity removes the intent it returns, so the album check below sees only
		// the next start.
		assertEquals(ArtistDetailActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Maya Stone", AppVariables.artistNapTrack.artistName);
		click(R.id.text_detail_album_name_player);
		assertEquals(AlbumDetailActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		// 300004 is the album that queue loaded, so the album page gets the playing track's album.
		assertEquals("300004", AppVariables.album_id);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void playsAreReportedToTheServer() {
		queue("300006");
		openPlayer();
		click(R.id.button_play_or_pause);
		// the preview plays to its end and the next track starts
		waitFor(Duration.ofSeconds(1), () -> playing() && MusicPlayerService.currentSongIndex == 1);

		// the member's top songs, as the server now counts them
		request(h -> NetworkController.getInstance().trackMyTop10Transaction_(AppVariables.user.authId, h));
		List<String> top = new ArrayList<String>();
		// The response is a list of tracks for this call; the unchecked suppression covers this
		// cast.
		for (NapTrack t : (ArrayList<NapTrack>) netres.response) {
			top.add(t.trackTitle);
		}
		// The message is the whole list, so a failure shows what the server returned.
		assertTrue(top.toString(), top.contains("Low Voltage"));
	}

	@Test
	public void queueSurvivesARestart() {
		// a remembered member plays an album from a shared link, then skips to its second track
		Device.signIn(LoginActivity.class, "demo", "demo");
		// openLink clears the static queue first, so the stored queue holds only this album.
		openLink("op=playAlbum&album=300001");
		click(R.id.button_skip_play);
		waitFor(() -> playing() && "Song Two".equals(text(R.id.text_detail_track_name_player)));

		// the process ends; on the next start the member is signed in again with the queue as it was
		MusicPlayerService.playerQueue.clear();
		MusicPlayerService.currentSongIndex = 0;
		AppVariables.user = new Profile();
		AppVariables.loggedIn = false;
		// A fresh LoginActivity signs the remembered member in and then finishes itself;
		// isFinishing marks that this restart work is done.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> next.isFinishing());
		openPlayer();
		click(R.id.title_bar_list_image);
		// Two rows mean both album tracks were restored, and index 1 means Song Two is still the
		// current track.
		assertEquals(2, ((ListView) player.findViewById(R.id.player_queue_list)).getCount());
		assertEquals(1, MusicPlayerService.currentSongIndex);
	}

	@Test
	@Config(shadows = WidgetHost.class)
	public void widgetShowsWhatPlaysAndDrivesTheService() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// With the WidgetHost shadow from @Config, createWidget puts a nap_widget view in place
		// for the provider.
		int widget = shadowOf(widgets).createWidget(NapWidgetProvider.class, R.layout.nap_widget);
		assertEquals("Start Torraria", widgetText(widget, R.id.widget_button_start));
		// Robolectric records started services without running them, so the widget's receiver
		// service is built from its intent by hand.
		Intent receiver = shadowOf(app).getNextStartedService();
		assertEquals(NapWidgetProvider.WidgetReceiver.class.getName(), receiver.getComponent().getClassName());
		Robolectric.buildService(NapWidgetProvider.WidgetReceiver.class, receiver).create();

		queue("300001");
		openPlayer();
		click(R.id.button_play_or_pause);
		waitFor(() -> "Song One".equals(widgetText(widget, R.id.widget_text_track)));
		// The start button is hidden once a track plays.
		assertEquals(View.GONE, shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_button_start).getVisibility());

		// the controls show after a tap, hide after 8 seconds, and come back when the screen turns
		View controls = shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_button_play_pause);
		// Waiting for GONE covers the hide after 8 seconds, and ACTION_CONFIGURATION_CHANGED is
		// the broadcast a screen rotation sends.
		waitFor(() -> controls.getVisibility() == View.GONE);
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		waitFor(() -> controls.getVisibility() == View.VISIBLE);

		// Each widgetClick passes the command on to the service and idles the looper, so the play
		// state can be asserted right away.
		widgetClick(widget, R.id.widget_button_play_pause);
		assertFalse(playing());
		widgetClick(widget, R.id.widget_button_play_pause);
		assertTrue(playing());
		widgetClick(widget, R.id.widget_button_fw);
		waitFor(() -> playing() && "Song Two".equals(widgetText(widget, R.id.widget_text_track)));
		widgetClick(widget, R.id.widget_button_rw);
		waitFor(() -> playing() && "Song One".equals(widgetText(widget, R.id.widget_text_track)));

		shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_image_list).performClick();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), list.getComponent().getClassName());
		// The showList extra asks the player to open with its queue list.
		assertTrue(list.getBooleanExtra("showList", false));
	}

	// a shared link, as the server hands it out, opened on the device; gives the queue's titles once it plays
	private List<String> openLink(String query) {
		MusicPlayerService.playerQueue.clear();
		MusicPlayerService.currentSongIndex = 0;
		// The server's base address comes from the bishop.server system property, and countryCode
		// is appended to every shared query.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("bishop.server") + "/share?" + query + "&countryCode=US"));
		// The manifest's intent filter must route the link to the player screen.
		assertEquals(MusicPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		player = Robolectric.buildActivity(MusicPlayerActivity.class, link).setup().get();
		// the previous link's track may still be playing until the link's tracks are queued
		waitFor(() -> !MusicPlayerService.playerQueue.isEmpty() && playing());
		List<String> titles = new ArrayList<String>();
		for (NapTrack t : MusicPlayerService.playerQueue) {
			titles.add(t.trackTitle);
		}
		// The returned titles are read at once, then the method waits until the screen shows the
		// first one.
		waitFor(() -> titles.get(0).equals(text(R.id.text_detail_track_name_player)));
		return titles;
	}

	private void openPlayer() {
		// as the player tab of the navigation bar opens it
		Intent intent = new Intent(app, MusicPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		player = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().visible().get();
		// A non-null acService means the activity has bound to the playback service, which playing
		// and position depend on.
		waitFor(() -> player.acService != null);
	}

	@SuppressWarnings("unchecked")
	private void queue(String albumId) {
		request(h -> NetworkController.getInstance().trackByAlbumTransaction_(albumId, h));
		// netres holds this album's reply, since request has just filled it.
		ArrayList<NapTrack> tracks = (ArrayList<NapTrack>) netres.response;
		// without the trailing repeat of the album's last track, as the list screens drop it
		MusicPlayerService.addTracksIntoQueue(tracks.subList(0, tracks.size() - 1));
	}

	private void request(Consumer<NetResultHandler> call) {
		netres = null;
		// The handler only stores the reply; the wait below polls until it arrives.
		call.accept(r -> netres = r);
		waitFor(() -> netres != null);
		// A responseStatus of 1 is what every caller treats as success.
		assertEquals(1, netres.responseStatus);
	}

	private String widgetText(int widget, int id) {
		View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id);
		// Reads the text that the widget's hosted view shows now.
		return ((TextView) v).getText().toString();
	}

	// a tap on the widget's button, which starts the playback service with its command
	private void widgetClick(int widget, int id) {
		// performClick returns true only when a click listener ran, so this also checks that the
		// button is wired.
		assertTrue(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id).performClick());
		// Device passes on the service starts the tap queued, then idling the main looper lets the
		// service finish the command before the caller checks.
		Device.deliverServiceStarts(app);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		// Same check that a listener ran, then the idle runs whatever the click posted.
		assertTrue(player.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now with no meta state, and the idle lets the list
		// react to the gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean playing() {
		// Any exception, such as a null acService before binding, counts as not playing, so
		// waitFor keeps polling.
		try {
			return player.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	private long position() {
		try {
			// -1 when not playing, so position checks also require playback to be running.
			return playing() ? player.acService.getTrackPosition() : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	private String text(int id) {
		// Fails with a ClassCastException if the view is not a TextView.
		return ((TextView) player.findViewById(id)).getText().toString();
	}
}
