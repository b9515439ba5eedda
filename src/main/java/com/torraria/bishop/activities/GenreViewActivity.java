/*
 * Lists genre playlists and opens the artist, album and song screen for the genre the user picks.
 * onCreate loads country-specific constants for AppVariables.country_code, copies
 * AppVariables.genrePlayLists into a local list and binds that list to the list view. A tap passes
 * the chosen genre on through static fields of AppVariables rather than intent extras, and then
 * starts the next activity.
 */
package com.torraria.bishop.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.StringListAdapter;
import com.torraria.bishop.controls.CustomListView;

import java.util.ArrayList;

public class GenreViewActivity extends BishopActivity {

	final Context context = this;

	/**
	 * Each entry is a String array with the genre name at index 0 and its id at index 1.
	 */
	private ArrayList<String[]> genreList = new ArrayList<String[]>();
	private StringListAdapter genreListAdapter;

	private View pre_selected_view = null;
	private int prev_item_position;

	/** Called when the activity is first created. */
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.basic_list_view);

		((TextView) findViewById(R.id.title_bar_title))
				.setText(R.string.genre_view_screen_title);
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);

		this.redirectActivity(GenreViewActivity.this);

		(new AppVariables()).loadConstants(GenreViewActivity.this,
				AppVariables.country_code);
		// Copied once at creation, so later changes to AppVariables.genrePlayLists are not shown.
		genreList.addAll(AppVariables.genrePlayLists);

		this.bindGenreList();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onResume() {
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/*
	 * Bind the list of genres (name, id) to an adapter on the list view
	 */
	private void bindGenreList() {

		// An empty list binds nothing, and the list view is left without an adapter.
		if (genreList.size() >= 1) {

			runOnUiThread(new Runnable() {
				public void run() {
					// The first bind creates the adapter; later binds reattach the same adapter
					// and refresh it.
					if (genreListAdapter == null) {
						genreListAdapter = new StringListAdapter(context,
								genreList, true, Color.BLACK);
						((CustomListView) findViewById(R.id.basic_list_view_list))
								.setAdapter(genreListAdapter);
						registerAdapterListener();
					} else {
						((CustomListView) findViewById(R.id.basic_list_view_list))
								.setAdapter(genreListAdapter);
						registerAdapterListener();
						genreListAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);
					}
				}
			});
		}

	}

	/* Register the action listener when any list item is clicked */
	private void registerAdapterListener() {
		((CustomListView) findViewById(R.id.basic_list_view_list))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> a, View v, int i,
							long id) {
						// The row id is used as an index into genreList, so the adapter's ids must
						// match list positions.
						AppVariables.playlistTitle = genreList.get((int) id)[0]
								.toString();
						goToNextView(genreList.get((int) id)[1].toString(),
								genreList.get((int) id)[0].toString());
					}
				});
	}

	/*
	 * Switch to ArtistAlbumSong activity
	 */
	public void goToNextView(String genreId, String genreName) {
		AppVariables.artistAlbumSongView_reqType = AppConstants.type_genre;
		AppVariables.artistAlbumSongView_genreId = genreId;
		AppVariables.artistAlbumSongView_genreName = genreName;
		Intent intent = new Intent();
		// If the target activity is already in the task, the activities above it are cleared
		// instead of a new copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, ArtistAlbumSongViewActivity.class);
		startActivity(intent);
	}

}
