/*
 * Tests MusicPlayerService through the IAudioControllerService binder that AudioUtils binds,
 * against the stub server and stub device audio. setUp resets the service's static queue and
 * modes, signs in as an unpaid member (so tracks play as 30-second previews), binds, and waits
 * until acService is set. play advances the main looper's clock so playback moves on, while
 * waitFor mixes looper idling with real sleeps, since network answers arrive on other threads. The
 * tests cover moving through the queue, shuffle cycles, encrypted caching for a subscriber, and a
 * track the server cannot play.
 */
package com.torraria.bishop.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.AudioUtils;
import com.torraria.bishop.util.NapFileUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceAudio;
import stubs.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {

	private Application app;
	private IAudioControllerService acService;
	private NetworkResponse netres;

	@Before
	public void setUp() {
		MusicServer.start();
		app = RuntimeEnvironment.getApplication();
		DeviceAudio.install(app);
		// The queue, indexes and modes are static and outlive a test, so each one starts from an
		// empty queue with shuffle and repeat off.
		MusicPlayerService.playerQueue.clear();
		MusicPlayerService.shuffleQueue.clear();
		MusicPlayerService.currentSongIndex = 0;
		MusicPlayerService.lastPlayedSongIndex = -1;
		MusicPlayerService.repeatMode = 0;
		MusicPlayerService.shuffleMode = 0;

		// signed in as the app does it, with the rights the server gives (unpaid: 30-second previews)
		request(h -> NetworkController.getInstance().loginTransaction_("demo", "demo", h));
		request(h -> NetworkController.getInstance().userPrivilegesTransaction(AppVariables.user.authId, h));
		AudioUtils.bindToService(app, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Set on the main looper once the binding is done; setUp waits on it.
				acService = IAudioControllerService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		});
		waitFor(() -> acService != null);
	}

	@Test
	public void queuePlaysInTurnAndStopsAtItsEnd() throws Exception {
		List<NapTrack> album = tracks(h -> NetworkController.getInstance().trackByAlbumTransaction_("300001", h));
		MusicPlayerService.playerQueue.addAll(album.subList(0, 2));

		acService.setTrackSourceWithId(album.get(0).trackId, true);
		waitFor(() -> isPlaying());
		// An unpaid member gets the 30000 ms preview, not the full track.
		assertEquals(30000, acService.getTrackDuration());

		// 31 seconds passes the 30-second preview, so the service moves on to the second track.
		play(Duration.ofSeconds(31));
		waitFor(() -> isPlaying());
		assertEquals(1, MusicPlayerService.currentSongIndex);
		assertEquals(album.get(1).trackTitle, MusicPlayerService.trackTitle);

		play(Duration.ofSeconds(31));
		assertFalse(acService.isPlaying());
		assertEquals(1, MusicPlayerService.currentSongIndex);
		// The second track ends a two-track queue with repeat off, so the index stays at 1, play
		// stops and the completion broadcast goes out.
		assertTrue(sent("com.torraria.bishop.service.playbackcomplete"));
	}

	@Test
	public void shufflePlaysEachTrackOncePerCycle() throws Exception {
		MusicPlayerService.playerQueue.addAll(tracks(h -> NetworkController.getInstance().tracksByNapPlaylistIdTransaction_("700002", h)));
		MusicPlayerService.repeatMode = 2;
		MusicPlayerService.shuffleMode = 1;
		for (int i = 0; i < 3; i++) {
			// The shuffle order is filled with indexes 0, 1 and 2, one for each track in the
			// playlist.
			MusicPlayerService.shuffleQueue.add(i);
		}

		List<Integer> played = new ArrayList<Integer>();
		acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(0).trackId, true);
		// Six turns make two cycles of three, each turn recording the index and then playing past
		// the preview.
		for (int i = 0; i < 6; i++) {
			waitFor(() -> isPlaying());
			played.add(MusicPlayerService.currentSongIndex);
			play(Duration.ofSeconds(31));
		}
		waitFor(() -> isPlaying()); // a third cycle, so that no answer for it comes after the test
		assertEquals(3, new HashSet<Integer>(played.subList(0, 3)).size());
		// Each cycle of three turns holds three distinct indexes, so no track repeats inside a
		// cycle.
		assertEquals(3, new HashSet<Integer>(played.subList(3, 6)).size());
	}

	@Test
	public void subscriberSavesATrackEncryptedAndPlaysItWholeFromTheCache() throws Exception {
		// a new member signs up on the web and subscribes
		request(h -> NetworkController.getInstance().updateSessionTransaction(MusicServer.register("saver", "saver"), h));
		// Subscriber rights, fetched again on the next line, let the track be saved and played in
		// full.
		MusicServer.makeSubscriber(AppVariables.user.authId);
		request(h -> NetworkController.getInstance().userPrivilegesTransaction(AppVariables.user.authId, h));
		NapTrack track = tracks(h -> NetworkController.getInstance().trackByAlbumTransaction_("300002", h)).get(0);

		MusicPlayerService.downloadQueue.add(track);
		// The service is asked to work through downloadQueue, which empties once the track is
		// saved.
		acService.notifyToCache();
		waitFor(() -> MusicPlayerService.downloadQueue.isEmpty());
		byte[] saved = Files.readAllBytes(Paths.get(NapFileUtils.cachedSongUrlForId(track.trackId)));
		// The saved file does not begin with the four bytes RIFF, so the audio is not stored as it
		// came.
		assertFalse(new String(saved, 0, 4).equals("RIFF"));

		MusicPlayerService.playerQueue.add(track);
		acService.setTrackSourceWithId(track.trackId, true);
		waitFor(() -> isPlaying());
		assertTrue(track.playingFromCache);
		// 200000 ms is the whole track, not the 30-second preview.
		assertEquals(200000, acService.getTrackDuration());
	}

	@Test
	public void trackTheServerCantPlayEndsInError() throws Exception {
		// a queued track (as kept in the local database) that the server no longer has
		NapTrack gone = new NapTrack();
		gone.trackId = "499999";
		// The play URL is built from the bishop.server system property and points at a track the
		// server does not have.
		gone.trackUrl = System.getProperty("bishop.server") + "/api/tracks/499999/play";
		MusicPlayerService.playerQueue.add(gone);

		acService.setTrackSourceWithId(gone.trackId, true);
		// The preparing flag is set during the call itself, before any answer comes back.
		assertTrue(MusicPlayerService.onPlaybackPreparing);
		waitFor(() -> sent("com.torraria.bishop.service.playbackerror"));
		// After the error broadcast the flag is cleared, nothing plays, and the track is marked
		// with an error.
		assertFalse(MusicPlayerService.onPlaybackPreparing);
		assertFalse(acService.isPlaying());
		assertTrue(gone.withError);
	}

	private boolean isPlaying() {
		try {
			// A failing binder call counts as not playing, so polling carries on.
			return acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	private boolean sent(String action) {
		// Searches every broadcast the application has sent so far, not only the latest.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	// lets the player run for the given time
	private void play(Duration d) {
		// Advances the main looper's clock by d and runs what falls due, such as the end of a
		// preview.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	private void request(Consumer<NetResultHandler> call) {
		// Cleared first, so an earlier answer cannot satisfy the wait.
		netres = null;
		call.accept(r -> netres = r);
		waitFor(() -> netres != null);
		// Any status other than 1 fails the test at once.
		assertEquals(1, netres.responseStatus);
	}

	@SuppressWarnings("unchecked")
	private List<NapTrack> tracks(Consumer<NetResultHandler> call) {
		request(call);
		// The caller chooses a request whose answer holds a list of tracks.
		return (List<NapTrack>) netres.response;
	}

	// runs the main looper until the condition holds (network answers arrive on other threads)
	private void waitFor(BooleanSupplier condition) {
		// At most 1000 rounds of idle plus a 10 ms sleep, about 10 seconds of real time.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// Checked once more, so a condition still false after the last round fails the test.
		assertTrue(condition.getAsBoolean());
	}
}
