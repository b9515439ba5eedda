/*
 * Wires one activity's navigation bar buttons to this listener for click, focus and touch events,
 * opens the matching activity when a tab is clicked, and repaints each button's background, icon
 * and text color. The constructor takes the activity; setOnIconID must then run after the
 * activity's layout is in place, because it looks up every button with findViewById and registers
 * the listener on it. The currently selected tab lives in two places: the onIconID field, which
 * onClick uses to ignore repeat clicks, and the static AppVariables.focusedNavButtonId, which the
 * focus-repaint code compares against. A touch-down moves focus to the button, so the focus
 * drawables appear before the click handler runs.
 */
package com.torraria.bishop.activities.eva;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;

/**
 * This OnClickListener handles view click events for navigation buttons in the activity's navigation bar
 */
public class NavigationBarOnClickListener implements View.OnClickListener, View.OnFocusChangeListener,
    View.OnTouchListener {

  /**
   * The activity that owns this OnClickListener
   */
  private Activity activity;

  /**
   * Id of the button treated as current by this instance. onClick does nothing when the clicked
   * view has this id, and otherwise overwrites it before starting the new activity.
   */
  private int onIconID;

  /**
   * Static, so one value is shared by every instance in the process; setOnIconID sets it to false
   * at the end of each call.
   */
  private static boolean initialized = false;

  private ProgressDialog progressDialog;

  /**
   * The Handler associated with the thread of this activity
   */
  private final Handler handler = new Handler() {

    // Messages are ignored here; the handler is only used to post and cancel Runnables. The
    // no-argument Handler constructor binds to the Looper of the thread that builds this listener,
    // so posted Runnables run on that thread.
    @Override
    public void handleMessage(Message message) {
    }
  };

  /**
   * Opens MusicPlayerActivity with the "withFullScreen" extra. FLAG_ACTIVITY_CLEAR_TOP reuses an
   * instance already in the task and finishes the activities above it, instead of stacking a new
   * copy.
   */
  private Runnable goToFullScreen = new Runnable() {
    @Override
    public void run() {
      try {
        Intent intent = new Intent();
        intent.putExtra("withFullScreen", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(activity, MusicPlayerActivity.class);
        activity.startActivity(intent);
      } catch (Exception e) {
        // A failure is logged rather than rethrown, because this runs from the handler's looper,
        // and an uncaught exception there would end the thread.
        Log.e(getClass().getName(), e.toString());
      }
    }
  };


  /**
   * Create a NavigationBarOnClickListener for the specified activity.
   *
   * @param activity - the activity that owns this OnClickListener
   */
  public NavigationBarOnClickListener(Activity activity) {
    // Only the reference is stored; no views are touched until setOnIconID runs.
    this.activity = activity;
  
  }

  /**
   * @param activity the activity to set
   */
  public void setActivity(Activity activity) {
    // Replaces the activity used by later lookups and intents but registers no listeners; call
    // setOnIconID afterwards so the new activity's buttons are wired.
    this.activity = activity;
  }
  
  /**
   * Restarts a 5000 ms countdown to goToFullScreen: removing any pending copy first means repeated
   * calls push the deadline back instead of queuing several launches.
   */
  private void activateFSTimer() { 
    // Compares the exact runtime class with equals, so a subclass of MusicPlayerActivity would
    // still start the countdown.
    if ( ! activity.getClass().equals(MusicPlayerActivity.class)) {
      Log.e("","*********activiate full screen");
      handler.removeCallbacks(goToFullScreen);
      handler.postDelayed(goToFullScreen, 5000);
    }else {
      Log.e("","*********in MusicPlayerActivity");
    }
  }

  /**
   * Do the initialization from the activity that owns this OnClickListener.
   *
   * @param iconID - the icon to be disabled
   */
  public void setOnIconID(int iconID) {
    
    // Stored before the null check, so onClick's repeat-click test works even when no activity is
    // set.
    this.onIconID = iconID;

    // With a null activity nothing is wired or repainted. Every button looked up below except the
    // track-bar button must exist in the layout, or the cast call throws a NullPointerException.
    if (activity != null) {
      
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setOnFocusChangeListener(this);
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setOnTouchListener(this);
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setOnClickListener(this);

      ( (Button) activity.findViewById(R.id.home_button_tab)).setOnFocusChangeListener(this);
      ( (Button) activity.findViewById(R.id.home_button_tab)).setOnTouchListener(this);
      ( (Button) activity.findViewById(R.id.home_button_tab)).setOnClickListener(this);

      ( (Button) activity.findViewById(R.id.search_button_tab)).setOnFocusChangeListener(this);
      ( (Button) activity.findViewById(R.id.search_button_tab)).setOnTouchListener(this);
      ( (Button) activity.findViewById(R.id.search_button_tab)).setOnClickListener(this);

      ( (Button) activity.findViewById(R.id.player_button_tab)).setOnFocusChangeListener(this);
      ( (Button) activity.findViewById(R.id.player_button_tab)).setOnTouchListener(this);
      ( (Button) activity.findViewById(R.id.player_button_tab)).setOnClickListener(this);

      ( (Button) activity.findViewById(R.id.torraria_main_username)).setOnFocusChangeListener(this);
      ( (Button) activity.findViewById(R.id.torraria_main_username)).setOnTouchListener(this);
      ( (Button) activity.findViewById(R.id.torraria_main_username)).setOnClickListener(this);
     
      // The track-bar button is optional in the layout, so it is wired only when findViewById
      // finds it.
      if (activity.findViewById(R.id.nap_track_bar_btn) != null) {
        ( (Button) activity.findViewById(R.id.nap_track_bar_btn)).setOnClickListener(this);
        ( (Button) activity.findViewById(R.id.nap_track_bar_btn)).setOnTouchListener(this);
        ( (Button) activity.findViewById(R.id.nap_track_bar_btn)).setOnFocusChangeListener(this);
      }
      
      // Saves the old id before it can be overwritten, so prevFocusedNavButtonId holds the
      // selection from before this call.
      AppVariables.prevFocusedNavButtonId = AppVariables.focusedNavButtonId;
      // -1 means keep the stored selection. For example, with iconID = R.id.search_button_tab,
      // Search is highlighted, stored and focused. With -1 and Home stored, Home is focused
      // instead.
      if (iconID != -1) {
        setButtonImage(iconID);
        AppVariables.focusedNavButtonId = iconID;
        ( (Button) activity.findViewById(iconID)).requestFocus();
      } else
        ( (Button) activity.findViewById(AppVariables.focusedNavButtonId)).requestFocus();

      // Runs on both paths, so in the -1 case this is the only highlight. Any focus callback fired
      // by requestFocus above runs first, and this repaint then sets the backgrounds.
      setButtonImage(AppVariables.focusedNavButtonId);
    }
    // Reset on every call, whether or not an activity was set.
    initialized = false;
  }

  /**
   * Handle the Click event for the specified view.
   *
   */
  @Override
  public void onClick(View view) {

    Log.d("", "clicked: " + view.getId());
    // Example: with onIconID set to Home, tapping Home does nothing. Tapping Search sets onIconID
    // to Search, starts SearchActivity and highlights Search. Updating onIconID first makes a
    // second rapid tap on the same button a no-op.
    if (onIconID != view.getId()) {
      this.onIconID = view.getId();
      
      // Each tab builds a fresh Intent with FLAG_ACTIVITY_CLEAR_TOP, so returning to a tab already
      // in the back stack reuses it. The username branch casts the activity to BishopActivity, so
      // that button only works in BishopActivity instances.
      if (view.getId() == R.id.explore_button_tab) {
        Log.d(this.getClass().getSimpleName(), "In Nbocl: explore");
        Intent actiModule = new Intent();
        actiModule.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
        actiModule.setClass(activity, ExploreActivity.class);
        activity.startActivity(actiModule);

      } else if (view.getId() == R.id.home_button_tab) {        
        Log.d(this.getClass().getSimpleName(), "In Nbocl: home");
        Intent actiModule = new Intent();
        actiModule.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
        actiModule.setClass(activity, HomeActivity.class);
        activity.startActivity(actiModule);
   
      } else if (view.getId() == R.id.search_button_tab) {
        Log.d(this.getClass().getSimpleName(), "In Nbocl: search");
        Intent actiModule = new Intent();
        actiModule.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
        actiModule.setClass(activity, SearchActivity.class);
        activity.startActivity(actiModule);
       
      } else if (view.getId() == R.id.player_button_tab) {
        Log.d(this.getClass().getSimpleName(), "In Nbocl: player");
        Intent actiModule = new Intent();
        actiModule.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
        actiModule.setClass(activity, MusicPlayerActivity.class);        
        activity.startActivity(actiModule);
     
      } else if (view.getId() == R.id.torraria_main_username) { 
        ((BishopActivity)activity).confirmLogout();
      } else {
        // The track-bar button may be absent, so it is checked before comparing ids. An id that
        // matches no branch starts nothing.
        if (activity.findViewById(R.id.nap_track_bar_btn) != null) {
          if (view.getId() == R.id.nap_track_bar_btn) {
            Intent actiModule = new Intent();
            // Same extra and flag as goToFullScreen, so tapping the track bar opens the player the
            // same way the delayed runnable does.
            actiModule.putExtra("withFullScreen", true);
            actiModule.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
            actiModule.setClass(activity, MusicPlayerActivity.class);        
            activity.startActivity(actiModule);
          }
        }
      }      
      // startActivity returns before the new activity appears, so this repaints the current
      // activity's bar. onClick never writes AppVariables.focusedNavButtonId; only setOnIconID
      // does, so focus-loss repaints still compare against the earlier value.
      setButtonImage(view.getId());
    }
  }
   
  /**
   * Set the icon associated with the specified button.
   *
   * @param iconID the id of the button to be highlighted
   */
  private void setButtonImage(int iconID) {
    // The label is refreshed on every call: it falls back to the sign-in text unless a user with a
    // non-empty id is set, in which case it shows that id.
    String strUser = "Sign In";
    if (AppVariables.user!=null && !AppVariables.user.id.equalsIgnoreCase("")) {
      strUser = AppVariables.user.id;
    }    
    ( (Button) activity.findViewById(R.id.torraria_main_username)).setText(strUser); 
    
    // Exactly one tab gets main_on and the rest, plus the username bar, get the off backgrounds.
    // Only the selected tab's text color and icon change; the other tabs keep whatever
    // setImageFocusChanged last gave them. If the username id is passed, only the username bar is
    // highlighted. Any other id, such as the track-bar button, turns everything off.
    if (iconID == R.id.explore_button_tab) {
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setBackgroundResource(R.drawable.main_on);
      ( (Button) activity.findViewById(R.id.home_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.search_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.player_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.torraria_main_username)).setBackgroundResource(R.drawable.username_bar_off);
      
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setTextColor(0xFF01FEFB);
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.explore_icon_on, 0, 0, 0);
    } else if (iconID == R.id.home_button_tab) {
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.home_button_tab)).setBackgroundResource(R.drawable.main_on);
      ( (Button) activity.findViewById(R.id.search_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.player_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.torraria_main_username)).setBackgroundResource(R.drawable.username_bar_off);
      
      ( (Button) activity.findViewById(R.id.home_button_tab)).setTextColor(0xFF01FEFB);
      ( (Button) activity.findViewById(R.id.home_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.my_collection_icon_on, 0, 0, 0);

    } else if (iconID == R.id.search_button_tab) {
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.home_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.search_button_tab)).setBackgroundResource(R.drawable.main_on);
      ( (Button) activity.findViewById(R.id.player_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.torraria_main_username)).setBackgroundResource(R.drawable.username_bar_off);
      
      ( (Button) activity.findViewById(R.id.search_button_tab)).setTextColor(0xFF01FEFB);
      ( (Button) activity.findViewById(R.id.search_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.search_icon_on, 0, 0, 0);

    } else if (iconID == R.id.player_button_tab) {
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.home_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.search_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.player_button_tab)).setBackgroundResource(R.drawable.main_on);
      ( (Button) activity.findViewById(R.id.torraria_main_username)).setBackgroundResource(R.drawable.username_bar_off);
      
      ( (Button) activity.findViewById(R.id.player_button_tab)).setTextColor(0xFF01FEFB);
      ( (Button) activity.findViewById(R.id.player_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.play_icon_on, 0, 0, 0);

    } else if (iconID == R.id.torraria_main_username) {
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.home_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.search_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.player_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.torraria_main_username)).setBackgroundResource(R.drawable.username_over);
    } else {
      ( (Button) activity.findViewById(R.id.explore_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.home_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.search_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.player_button_tab)).setBackgroundResource(R.drawable.main_off);
      ( (Button) activity.findViewById(R.id.torraria_main_username)).setBackgroundResource(R.drawable.username_bar_off);
    }
  }

  
  /**
   * On focus gain, paints the over state for one button. On loss, restores that button to either
   * the selected or the unselected look. The username text is reset to white at every call, so
   * moving focus anywhere clears its dark focus text; the username branch darkens it again when it
   * gains focus.
   */
  private void setImageFocusChanged(int view_id, boolean bFocus) {
    ((Button) activity.findViewById(R.id.torraria_main_username)).setTextColor(0xFFFFFFFF); 
    if (view_id == R.id.explore_button_tab) {
      // Gaining focus: over background, dark text and over icon, whether or not this tab is the
      // selected one.
      if (bFocus) {
        ( (Button) activity.findViewById(R.id.explore_button_tab)).setBackgroundResource(R.drawable.main_over);
        ( (Button) activity.findViewById(R.id.explore_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.explore_icon_over, 0, 0, 0);
        ( (Button) activity.findViewById(R.id.explore_button_tab)).setTextColor(0xFF3F403E);
      } else {
        ( (Button) activity.findViewById(R.id.explore_button_tab)).setTextColor(0xFFFFFFFF);
        // On losing focus, the selected look comes from AppVariables.focusedNavButtonId, not from
        // onIconID. Example: with Home stored, Explore losing focus gets main_off, white text and
        // the off icon, while Home losing focus gets main_on, the selected-tab text color and the
        // on icon.
        if (AppVariables.focusedNavButtonId == R.id.explore_button_tab) {
          ( (Button) activity.findViewById(R.id.explore_button_tab)).setBackgroundResource(R.drawable.main_on);
          
          ( (Button) activity.findViewById(R.id.explore_button_tab)).setTextColor(0xFF01FEFB);
          ( (Button) activity.findViewById(R.id.explore_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
              R.drawable.explore_icon_on, 0, 0, 0);
        } else {
          ( (Button) activity.findViewById(R.id.explore_button_tab)).setBackgroundResource(R.drawable.main_off);
          ( (Button) activity.findViewById(R.id.explore_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
              R.drawable.explore_icon_off, 0, 0, 0);
        }
      }
    } else if (view_id == R.id.home_button_tab) {
      // Same gain/loss pattern as Explore, using the collection icons.
      if (bFocus) {
        ( (Button) activity.findViewById(R.id.home_button_tab)).setBackgroundResource(R.drawable.main_over);
        
        ( (Button) activity.findViewById(R.id.home_button_tab)).setTextColor(0xFF3F403E);
        ( (Button) activity.findViewById(R.id.home_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.my_collection_icon_over, 0, 0, 0);
      } else {
        ( (Button) activity.findViewById(R.id.home_button_tab)).setTextColor(0xFFFFFFFF);
        if (AppVariables.focusedNavButtonId == R.id.home_button_tab) {
          ( (Button) activity.findViewById(R.id.home_button_tab)).setBackgroundResource(R.drawable.main_on);
          
          ( (Button) activity.findViewById(R.id.home_button_tab)).setTextColor(0xFF01FEFB);
          ( (Button) activity.findViewById(R.id.home_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
              R.drawable.my_collection_icon_on, 0, 0, 0);
        } else {
          ( (Button) activity.findViewById(R.id.home_button_tab)).setBackgroundResource(R.drawable.main_off);
          ( (Button) activity.findViewById(R.id.home_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
              R.drawable.my_collection_icon_off, 0, 0, 0);
        }
      }
    } else if (view_id == R.id.search_button_tab) {
      // Same gain/loss pattern as Explore, using the search icons.
      if (bFocus) {
        ( (Button) activity.findViewById(R.id.search_button_tab)).setBackgroundResource(R.drawable.main_over);
        
        ( (Button) activity.findViewById(R.id.search_button_tab)).setTextColor(0xFF3F403E);
        ( (Button) activity.findViewById(R.id.search_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.search_icon_over, 0, 0, 0);
      } else {
        ( (Button) activity.findViewById(R.id.search_button_tab)).setTextColor(0xFFFFFFFF);
        if (AppVariables.focusedNavButtonId == R.id.search_button_tab) {
          ( (Button) activity.findViewById(R.id.search_button_tab)).setBackgroundResource(R.drawable.main_on);
          
          ( (Button) activity.findViewById(R.id.search_button_tab)).setTextColor(0xFF01FEFB);
          ( (Button) activity.findViewById(R.id.search_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
              R.drawable.search_icon_on, 0, 0, 0);
        } else {
          ( (Button) activity.findViewById(R.id.search_button_tab)).setBackgroundResource(R.drawable.main_off);
          ( (Button) activity.findViewById(R.id.search_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
              R.drawable.search_icon_off, 0, 0, 0);
        }
      }
    } else if (view_id == R.id.player_button_tab) {
      // Same gain/loss pattern as Explore, using the play icons.
      if (bFocus) {
        ( (Button) activity.findViewById(R.id.player_button_tab)).setBackgroundResource(R.drawable.main_over);

        ( (Button) activity.findViewById(R.id.player_button_tab)).setTextColor(0xFF3F403E);
        ( (Button) activity.findViewById(R.id.player_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.play_icon_over, 0, 0, 0);
      } else {
        ( (Button) activity.findViewById(R.id.player_button_tab)).setTextColor(0xFFFFFFFF);
        if (AppVariables.focusedNavButtonId == R.id.player_button_tab) {
          ( (Button) activity.findViewById(R.id.player_button_tab)).setBackgroundResource(R.drawable.main_on);
          
          ( (Button) activity.findViewById(R.id.player_button_tab)).setTextColor(0xFF01FEFB);
          ( (Button) activity.findViewById(R.id.player_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
              R.drawable.play_icon_on, 0, 0, 0);
        } else {
          ( (Button) activity.findViewById(R.id.player_button_tab)).setBackgroundResource(R.drawable.main_off);
          ( (Button) activity.findViewById(R.id.player_button_tab)).setCompoundDrawablesWithIntrinsicBounds(
             R.drawable.play_icon_off, 0, 0, 0);
        }
      }
    } else if (view_id == R.id.torraria_main_username) {   
      // The username bar has no selected look here: losing focus always gives username_bar_off,
      // and its text stays white from the reset above.
      if (bFocus) {
        ( (Button) activity.findViewById(R.id.torraria_main_username)).setBackgroundResource(R.drawable.username_over);
        ( (Button) activity.findViewById(R.id.torraria_main_username)).setTextColor(0xFF3F403E);
        
      } else {
        ( (Button) activity.findViewById(R.id.torraria_main_username)).setBackgroundResource(R.drawable.username_bar_off);
        
      }
      
    } else {
      // When the track-bar button exists, its surrounding nap_track_bar_relative_layout is
      // expected to exist too, since both are repainted together.
      if (activity.findViewById(R.id.nap_track_bar_btn) != null) {
        if (view_id == R.id.nap_track_bar_btn) {
          if (bFocus) { 
            ( (Button) activity.findViewById(R.id.nap_track_bar_btn)).setBackgroundResource(R.drawable.full_screen_pers_player_over);
            ( (RelativeLayout) activity.findViewById(R.id.nap_track_bar_relative_layout)).setBackgroundResource(R.drawable.persistent_player_background_over);
            
          } else { 
            ( (Button) activity.findViewById(R.id.nap_track_bar_btn)).setBackgroundResource(R.drawable.full_screen_pers_player_off);
            ( (RelativeLayout) activity.findViewById(R.id.nap_track_bar_relative_layout)).setBackgroundResource(R.drawable.persistent_player_background);
          }   
        }
      }
    }
  }
  
  /**
   * Called for both gain and loss, so moving focus from one button to another produces two calls:
   * false for the old button, then true for the new one.
   */
  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    setImageFocusChanged(v.getId(), hasFocus);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    

    // A touch-down moves focus to the button, so the over drawables show under the finger. The
    // ACTION_UP branch does nothing.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (!v.hasFocus())
        v.requestFocus();
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      
    }
    // Returning false leaves the event unconsumed, so the button's normal handling still runs and
    // onClick fires on release.
    return false;
  }
}
