/*
 * Shows the genre rows held in AppVariables.genrePlayLists. When a row is clicked, it stores that
 * genre's title and id in AppVariables and opens ArtistAlbumSongViewActivity in genre mode. Each
 * row is a String array whose first entry is the title and whose second entry is the genre id.
 */
package com.torraria.bishop.activities.eva;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.eva.StringListAdapter;
import com.torraria.bishop.controls.CustomListView;

import java.util.ArrayList;

public class GenreViewActivity extends BishopActivity {

	 final Context context = this;	 
	 private StringListAdapter genreListAdapter;
	 private ArrayList<String[]> genreList = new ArrayList<String[]>();

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.basic_list_view);
		((TextView)findViewById(R.id.napList_view_title_text)).setText("Genres");		
		((ImageView)findViewById(R.id.napList_view_List_title_image)).setBackgroundResource(R.drawable.explore_by_genre_side);

		bishop.setNavBarHandler(this);		
		bishop.getnavBarListener().setOnIconID(-1);
		redirectActivity(this);
		
		AppVariables av = new AppVariables();
		// Runs before genrePlayLists is copied below, so whatever it loads for the current country
		// code is already in place when the copy is made.
		av.loadConstants(this, AppVariables.country_code);
		
		// The rows are copied into this activity's own list, which both the adapter and the click
		// handler index.
		genreList.addAll(AppVariables.genrePlayLists);	
		
		
		bindGenreList();
	}

	public void onResume() {
		bishop.setNavBarHandler(this);		
		bishop.getnavBarListener().setOnIconID(-1);
		View initial = findViewById(R.id.napList_view_List);
		initial.requestFocus();
		super.onResume();
		
	}

	public void onStop() {
		super.onStop();
	}

	public void onStart() {
		super.onStart();
	}
	
	private void bindGenreList(){
		// With no genres, nothing is bound, and the list view gets neither an adapter nor click
		// listeners.
		if(genreList.size() >= 1){

			runOnUiThread(new Runnable() {
				public void run() {
					// The first bind creates the adapter. A later bind reattaches the same
					// adapter, registers the listeners again and refreshes the rows.
					if(genreListAdapter == null){
						genreListAdapter = new StringListAdapter(context, genreList,true);
						((CustomListView)findViewById(R.id.napList_view_List)).setAdapter(genreListAdapter);
						registerAdapterListener();
					}
					else{
						((CustomListView)findViewById(R.id.napList_view_List)).setAdapter(genreListAdapter);		
						registerAdapterListener();
						genreListAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);
					}
				}
			});
		}
	}

	private void registerAdapterListener(){
		((CustomListView)findViewById(R.id.napList_view_List)).setOnItemClickListener(new AdapterView.OnItemClickListener() {	    	
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// The row is looked up by the adapter's item id cast to int, not by the click
		    	// position.
		    	AppVariables.playlistTitle = genreList.get((int) id)[0].toString();
		    	goToNextView(genreList.get((int) id)[1].toString());
		    }
		});

		((CustomListView)findViewById(R.id.napList_view_List)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
		    	AppVariables.gTimer = 0;
		    }

		    public void onNothingSelected(AdapterView parentView) {
		    }
		});	

	}
	

	public void goToNextView(String genreId){
		// The genre request type and genre id are handed over through AppVariables statics, so
		// both are set before the activity starts.
		AppVariables.artistAlbumSongView_reqType = AppConstants.type_genre;
		AppVariables.artistAlbumSongView_genreId = genreId;
		Intent next = new Intent();
		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		next.setClass(context, ArtistAlbumSongViewActivity.class);
		startActivity(next);
	}
	

}
