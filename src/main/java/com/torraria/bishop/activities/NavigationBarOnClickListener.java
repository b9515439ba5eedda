/*
 * Wires the four bottom tab buttons (explore, home, search, player) to one listener, keeps the
 * highlighted tab in the shared AppVariables focus fields, and opens the matching activity when a
 * tab is tapped. An activity builds it, then calls setOnIconID, which attaches the listener to
 * whichever tab views its layout contains and repaints their selected states through
 * setButtonImage. onClick compares the tapped view's id with onIconID, so tapping the current tab
 * again does nothing, except the player tab, which always relaunches. The dialog callback reacts
 * only to the held progressDialog.
 */
package com.torraria.bishop.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controls.BitmapButton;

/**
 * This class provides on-click listeners for all view components in the navigation bar at bottom.
 * 
 */
public class NavigationBarOnClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    
    private static boolean initialized = false;
    /**
     * Source of the view lookups and the context every intent is started from; it must be set
     * before onClick runs or startActivity fails.
     */
    private Activity activity;
    /**
     * Id of the tab treated as current; onClick compares against it to skip repeat taps and
     * overwrites it on each accepted tap.
     */
    private int onIconID;
    private ProgressDialog progressDialog;
    
    /**
     * Set the activity context
     * @param ctx
     */
    public NavigationBarOnClickListener(Activity ctx) {
    	
        this.activity = ctx;
    }
    
    /**
     * Set the activity context
     * @param activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * Set the icon number that needs focus
     * @param id The icon number
     */
    public void setOnIconID(int id) {
    	
        this.onIconID = id;
        
        // With no activity only the id is stored; listeners and highlighting wait for a later call
        // after setActivity.
        if (activity == null) { 
            return;
        } else {
            
            // Each lookup is null-checked because a layout may hold only some of the tabs; a found
            // view is assumed to be a BitmapButton and the cast fails otherwise.
            if(null != activity.findViewById(R.id.explore_button_tab))
            	((BitmapButton)activity.findViewById(R.id.explore_button_tab)).setOnClickListener(this);
            if(null != activity.findViewById(R.id.home_button_tab))
            	((BitmapButton)activity.findViewById(R.id.home_button_tab)).setOnClickListener(this);
            if(null != activity.findViewById(R.id.search_button_tab))
            	((BitmapButton)activity.findViewById(R.id.search_button_tab)).setOnClickListener(this);
            if(null != activity.findViewById(R.id.player_button_tab))
            	((BitmapButton)activity.findViewById(R.id.player_button_tab)).setOnClickListener(this);
      
            // The old focus is saved before it can be overwritten, so the previous tab stays
            // readable through prevFocusedNavButtonId.
            AppVariables.prevFocusedNavButtonId = AppVariables.focusedNavButtonId;
            
            // An id of -1 keeps the current focus: a screen that is not a tab passes -1, so the
            // last focused tab stays highlighted.
            if(id != -1)
            	AppVariables.focusedNavButtonId = id;
            
            setButtonImage(AppVariables.focusedNavButtonId);
        }
        
    }
    
    /**
     * Marks the button with the given id as selected and all others as unselected.
     * @param id
     */
    private void setButtonImage(int id) {
    	
        // At most one tab ends up selected; it is the one whose view id equals id, and every other
        // found tab is cleared.
        if(id == R.id.explore_button_tab) {
            
            if(null != activity.findViewById(R.id.explore_button_tab))
            	((BitmapButton)activity.findViewById(R.id.explore_button_tab)).setSelected(true);
            if(null != activity.findViewById(R.id.home_button_tab))
            	((BitmapButton)activity.findViewById(R.id.home_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.search_button_tab))
            	((BitmapButton)activity.findViewById(R.id.search_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.player_button_tab))
            	((BitmapButton)activity.findViewById(R.id.player_button_tab)).setSelected(false);
            
        } else if(id == R.id.home_button_tab) {
            
            if(null != activity.findViewById(R.id.explore_button_tab))
            	((BitmapButton)activity.findViewById(R.id.explore_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.home_button_tab))
            	((BitmapButton)activity.findViewById(R.id.home_button_tab)).setSelected(true);
            if(null != activity.findViewById(R.id.search_button_tab))
            	((BitmapButton)activity.findViewById(R.id.search_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.player_button_tab))
            	((BitmapButton)activity.findViewById(R.id.player_button_tab)).setSelected(false);
            
        } else if(id == R.id.search_button_tab) {
            
            if(null != activity.findViewById(R.id.explore_button_tab))
            	((BitmapButton)activity.findViewById(R.id.explore_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.home_button_tab))
            	((BitmapButton)activity.findViewById(R.id.home_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.search_button_tab))
            	((BitmapButton)activity.findViewById(R.id.search_button_tab)).setSelected(true);
            if(null != activity.findViewById(R.id.player_button_tab))
            	((BitmapButton)activity.findViewById(R.id.player_button_tab)).setSelected(false);
            
        } else if (id == R.id.player_button_tab) {
            
            if(null != activity.findViewById(R.id.explore_button_tab))
            	((BitmapButton)activity.findViewById(R.id.explore_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.home_button_tab))
            	((BitmapButton)activity.findViewById(R.id.home_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.search_button_tab))
            	((BitmapButton)activity.findViewById(R.id.search_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.player_button_tab))
            	((BitmapButton)activity.findViewById(R.id.player_button_tab)).setSelected(true);
            
        }else {
            
            // Any other id, including -1 when no tab was ever focused, clears all four tabs.
            if(null != activity.findViewById(R.id.explore_button_tab))
            	((BitmapButton)activity.findViewById(R.id.explore_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.home_button_tab))
            	((BitmapButton)activity.findViewById(R.id.home_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.search_button_tab))
            	((BitmapButton)activity.findViewById(R.id.search_button_tab)).setSelected(false);
            if(null != activity.findViewById(R.id.player_button_tab))
            	((BitmapButton)activity.findViewById(R.id.player_button_tab)).setSelected(false);
            
        }
    }

	public void onClick(View v) {
		
        // Example: with onIconID equal to home_button_tab, tapping home is ignored, while tapping
        // player while on the player tab still restarts MusicPlayerActivity.
        if(onIconID != v.getId() || onIconID == R.id.player_button_tab) {
            
            // Updated before the launch so a second tap on the same tab is ignored;
            // AppVariables.focusedNavButtonId is not changed here.
            onIconID = v.getId();
            
            if (v.getId() == R.id.explore_button_tab) {
            	
            	Intent next = new Intent();
            	// With FLAG_ACTIVITY_CLEAR_TOP, an instance of the target already in the task is
            	// brought forward and the activities above it are finished, so repeated tab taps
            	// do not pile up copies.
            	next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               	next.setClass(activity, ExploreActivity.class);                    	                    
            	activity.startActivity(next);  
            	
            } else if (v.getId() == R.id.home_button_tab) {
            	
            	Intent next = new Intent();
            	next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	next.setClass(activity, HomeActivity.class);                    	                    
            	activity.startActivity(next);  
            	
            } else if (v.getId() == R.id.search_button_tab) {
            	
            	Intent next = new Intent();
            	next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	next.setClass(activity, SearchActivity.class);                    	                    
            	activity.startActivity(next);   
            	
            } else if (v.getId() == R.id.player_button_tab) {
            	
            	Intent next = new Intent();
            	next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	next.setClass(activity, MusicPlayerActivity.class);                    	                    
            	activity.startActivity(next); 
        	}
                
            // The highlight changes only when the tapped view belongs to the current layout.
            if (activity.findViewById(v.getId()) != null) 
            	setButtonImage(v.getId());
        }	
	}

	public void onClick(DialogInterface dialog, int which) {
		
        // Other dialogs routed to this listener are left untouched.
        if (dialog == progressDialog)
            progressDialog.dismiss();	
		
	}
}
