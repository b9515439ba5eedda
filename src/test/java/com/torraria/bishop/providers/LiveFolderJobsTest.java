package com.torraria.bishop.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.LiveFolders;

import com.torraria.bishop.activities.eva.GlobalSearchHandler;
import com.torraria.bishop.util.NapFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class LiveFolderJobsTest {

	@Test
	public void newReleasesAreRowsWithTheirCoversThatOpenEva() {
		Application app = Device.start();
		assertEquals(LiveFolders.NAME, app.getContentResolver().getType(LiveFolderNewReleaseProvider.NEW_RELEASE_URI));
		try (Cursor c = app.getContentResolver().query(LiveFolderNewReleaseProvider.NEW_RELEASE_URI, null, null, null, null)) {
			assertEquals(6, c.getCount());
			c.moveToFirst();
			assertEquals("300004", c.getString(c.getColumnIndex(LiveFolders._ID)));
			assertEquals("Maya Stone", c.getString(c.getColumnIndex(LiveFolders.NAME)));
			assertTrue(c.getString(c.getColumnIndex(LiveFolders.INTENT)).contains("act=" + GlobalSearchHandler.class.getName()));
			do {
				assertNotNull(NapFileUtils.cachedImageForId(c.getString(0), true));
			} while (c.moveToNext());
		}
		Intent row = new Intent(GlobalSearchHandler.class.getName());
		assertEquals(GlobalSearchHandler.class.getName(), app.getPackageManager().resolveActivity(row, 0).activityInfo.name);
	}
}
