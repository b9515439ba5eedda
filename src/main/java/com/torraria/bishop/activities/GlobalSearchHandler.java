/*
 * Handles system search and data-URI intents. A search action forwards the query to SearchActivity
 * as "searchTerm". A data URI's last path segment becomes an artist id in a NapTrack, with the
 * intent action as the artist name, and starts the artist detail screen.
 */
package com.torraria.bishop.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torraria.bishop.model.NapTrack;

public class GlobalSearchHandler extends BishopActivity {
	/** Called when the activity is first created. */
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		Intent queryIntent = getIntent();
		String action = queryIntent.getAction();
		Uri data = queryIntent.getData();

		if (Intent.ACTION_SEARCH.equals(action)) {
			String globalSearchword = queryIntent
					.getStringExtra(SearchManager.QUERY);
			Intent intent = new Intent();
			intent.putExtra("searchTerm", globalSearchword);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, SearchActivity.class);
			startActivity(intent);
		}

		// Finishes whenever data is present, even if there is no last segment; intents that only
		// carry a search never reach finish.
		if (data != null) {
			String id = null;

			try {
				id = data.getLastPathSegment() != null ? data
						.getLastPathSegment() : null;
			} catch (NumberFormatException n) {
			}

			if (id != null) {
				
				NapTrack artist = new NapTrack();
				artist.artistId = id;
				artist.artistDetailUrl = "";
				artist.artistName = action;
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Only this instance's class is used to build the intent.
				ArtistDetailActivity screen = new ArtistDetailActivity(artist);
				intent.setClass(this, screen.getClass());
				startActivity(intent);
			}
			this.finish();
		}
	}

}
