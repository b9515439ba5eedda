/*
 * Routes an incoming search or data intent to the app's own screens. A search action forwards its
 * query to SearchActivity as the "searchTerm" extra. An intent carrying a data URI is dispatched
 * on the URI's last path segment and authority: the live folder authority opens album details, and
 * any other authority opens artist details. The activity finishes itself only when a data URI is
 * present.
 */
package com.torraria.bishop.activities.eva;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.providers.LiveFolderNewReleaseProvider;

public class GlobalSearchHandler extends BishopActivity  {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        Uri intentData = intent.getData();
        if (Intent.ACTION_SEARCH.equals(intentAction)) {
            String queryString = intent.getStringExtra(SearchManager.QUERY);
            Intent searchIntent = new Intent();
    		searchIntent.putExtra("searchTerm", queryString);
    		// CLEAR_TOP closes any activities above an existing SearchActivity in the task instead
    		// of stacking a new copy.
    		searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		searchIntent.setClass(this, SearchActivity.class);
    		startActivity(searchIntent);
        }         
        if(intentData != null){
            String id;
            try {
                id = intentData.getLastPathSegment();
            } catch (NumberFormatException e) {
                id = null;
            }
            // id ends up as the last path segment, or null when the URI has no path segments.
            if(intentData.getLastPathSegment() != null)
            id = intentData.getLastPathSegment();
            else
            	id = null;

            // Both conditions are needed. For example, segment "42" under a different authority
            // goes to the artist branch.
            if (id != null && LiveFolderNewReleaseProvider.AUTHORITY.equals(intentData.getAuthority())){
    			// an album picked in the new releases live folder
    			BishopActivity ada = new AlbumDetailActivity(id);
    			startActivity(new Intent(this, ada.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else if (id != null){
    			NapTrack artist = new NapTrack();
    			artist.artistId = id;
    			artist.artistDetailUrl = "";
    			artist.artistName = intentAction;
    			Intent searchIntent = new Intent();
    			searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			BishopActivity ada = new ArtistDetailActivity(artist);
    			// Only the runtime class of ada is used as the intent's target.
    			searchIntent.setClass(this, ada.getClass());
    			startActivity(searchIntent);	
            }
            finish();
        }

		

	}	

}
