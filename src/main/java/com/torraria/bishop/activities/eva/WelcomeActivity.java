package com.torraria.bishop.activities.eva;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torraria.bishop.R;

/**
 * 
 * First screen of the application; it forwards to the login screen.
 */

public class WelcomeActivity extends BishopActivity{



  /**
   * Sets up the navigation bar when the activity resumes.
   */
  
  @Override
  public void onResume(){
    
    bishop.setNavBarHandler(this);
    bishop.getnavBarListener().setOnIconID(-1);
    super.onResume();
  }

  /**
   * Sets the content view, starts the login activity and closes this one.
   * 
   * @param savedInstanceState The bundle object containing the information about the saved state
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {

    // A fresh bundle carrying no_init_session is passed up instead of savedInstanceState, so any
    // saved state is not forwarded to the base class.
    Bundle savedInstanceState_ = new Bundle();
    savedInstanceState_.putBoolean("no_init_session", true);
    super.onCreate(savedInstanceState_);
    setContentView(R.layout.welcome_screen);

    Intent nextActivityLogin = new Intent();

    // start LoginActivity
    Log.d("", "Go to login ");
    nextActivityLogin.setClass(this, LoginActivity.class);
    startActivity(nextActivityLogin);

    bishop.setNavBarHandler(this);
    bishop.getnavBarListener().setOnIconID(-1);

    // This screen finishes right after starting login, so going back from the login screen does
    // not return here.
    finish();


  }


  /**
   * @see BishopActivity#onStop().
   */
  @Override
  public void onStop() {
    super.onStop();
  }
  
  /**
   * @see Activity#onStart().
   */
  @Override
  public void onStart() {
    super.onStart();

  }
}
