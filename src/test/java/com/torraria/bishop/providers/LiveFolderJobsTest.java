/*
 * Checks the new-release live folder provider: its MIME type, the rows its query returns, that
 * covers are cached for those rows, and that a row's intent reopens the album through Eva's search
 * handler. Older albums are added to the stub music server before the query and removed in
 * finally, so other tests see the catalog unchanged. The query runs on its own thread with a
 * 60-second bound, so a hang fails the test instead of blocking it.
 */
package com.torraria.bishop.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.LiveFolders;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.activities.eva.AlbumDetailActivity;
import com.torraria.bishop.activities.eva.GlobalSearchHandler;
import com.torraria.bishop.util.NapFileUtils;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class LiveFolderJobsTest {

	@Test
	public void newReleasesAreRowsWithTheirCoversThatOpenEva() throws Exception {
		Application app = Device.start();
		assertEquals(LiveFolders.NAME, app.getContentResolver().getType(LiveFolderNewReleaseProvider.NEW_RELEASE_URI));

		// more new releases than covers asked for at once: the folder still answers, ten albums at most
		String[] older = { "300101", "300102", "300103", "300104", "300105" };
		for (String id : older) {
			// Fields are joined by '|', beginning with the kind, the id and the title.
			MusicServer.add("album|" + id + "|Old Album " + id + "|200004|2001-01-01|N");
		}
		String tapped;
		FutureTask<Cursor> query = new FutureTask<Cursor>(
				() -> app.getContentResolver().query(LiveFolderNewReleaseProvider.NEW_RELEASE_URI, null, null, null, null));
		Thread folder = new Thread(query);
		// A daemon thread cannot keep the JVM alive if the query is still running after the
		// timeout.
		folder.setDaemon(true);
		folder.start();
		try (Cursor c = query.get(60, TimeUnit.SECONDS)) {
			// Ten rows, although the server now holds more albums than that.
			assertEquals(10, c.getCount());
			c.moveToFirst();
			// The first row is an album already on the server, not one of the added ones.
			assertEquals("300004", c.getString(c.getColumnIndex(LiveFolders._ID)));
			assertEquals("Paper Hearts", c.getString(c.getColumnIndex(LiveFolders.NAME)));
			assertEquals("Maya Stone", c.getString(c.getColumnIndex(LiveFolders.DESCRIPTION)));
			// The INTENT column holds a URI string, parsed further down with Intent.parseUri.
			tapped = c.getString(c.getColumnIndex(LiveFolders.INTENT));
			// Checks the first six rows, reading the id from column 0 and moving the cursor after
			// each check.
			for (int i = 0; i < 6; i++, c.moveToNext()) {
				assertNotNull(NapFileUtils.cachedImageForId(c.getString(0), true));
			}
		} finally {
			MusicServer.removeAlbums(older);
		}
		// the launcher fires the row's intent: Eva opens that album
		Intent row = Intent.parseUri(tapped, 0);
		assertEquals(GlobalSearchHandler.class.getName(), app.getPackageManager().resolveActivity(row, 0).activityInfo.name);
		Robolectric.buildActivity(GlobalSearchHandler.class, row).setup();
		assertEquals(AlbumDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The album id reaches AlbumDetailActivity through a static.
		assertEquals("300004", AppVariables.album_id);
	}
}
