/*
 * Runs the home screen: a grid of shortcut buttons that either open a list screen at once or first
 * fetch that list from the server. onCreate picks a layout by orientation and wires every button
 * to onClick. It then either advances infoFlipper (no connection, or an offline-mode launch) or
 * checks the user's privileges. For a signed-in user, new arrivals and top songs go through
 * requestWithId, which stores reqType and starts a NetworkController transaction with this
 * activity as the handler. netResultReceived reads reqType to choose which static list in
 * AppVariables to fill and which screen to start, so those static fields are how data reaches the
 * next screen.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.BitmapButton;
import com.torraria.bishop.controls.CustomViewFlipper;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;
import com.torraria.bishop.util.PreviousAPIHandler;

import java.util.ArrayList;
import java.util.Collection;

public class HomeActivity extends BishopActivity implements NetResultHandler,
View.OnClickListener, android.content.DialogInterface.OnClickListener {

    /**
     * Held so the anonymous Runnables and the Intent builders below can reach the activity without
     * qualifying this.
     */
    final Context context = this;
    /**
     * Set on the UI thread when a server error message is shown; onClick(DialogInterface, int)
     * hands it to the superclass before delegating.
     */
    private AlertDialog errorDialog;
    private int errorCode;
    /**
     * Id of the last request sent by requestWithId; netResultReceived branches on it, so it must
     * be set before the transaction starts.
     */
    private int reqType;
    private CustomViewFlipper infoFlipper;
    private boolean noInternet;
    /**
     * Passed to the error alert so its button press comes back to onClick(DialogInterface, int)
     * rather than the View click handler.
     */
    final DialogInterface.OnClickListener dialogListener = this;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper call is made only on SDK levels 5 and up, with 0 for both transition
        // arguments; onStop repeats the same call.
        if(android.os.Build.VERSION.SDK_INT > 4){
            PreviousAPIHandler ph = new PreviousAPIHandler(this);
            ph.OverridePendingTransition(0, 0);
        }
        // The layout is chosen once per creation, so a rotation that recreates the activity picks
        // the other layout.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        setContentView(R.layout.myhome_screen_landscape);
        } else {
            setContentView(R.layout.myhome_screen);
        }
        ((TextView) this.findViewById(R.id.title_bar_title)).setText(R.string.my_home_screen_title);
        ((TextView) this.findViewById(R.id.title_bar_title)).setGravity(Gravity.LEFT);
        ((TextView) this.findViewById(R.id.title_bar_title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.torraria_white_kittyhead, 0, 0, 0);
        ((TextView) this.findViewById(R.id.title_bar_logo)).setVisibility(View.VISIBLE);
        ((BitmapButton) findViewById(R.id.image_my_favorite_artists)).setOnClickListener(this);
        ((BitmapButton) findViewById(R.id.image_my_playlists)).setOnClickListener(this);
        ((BitmapButton) findViewById(R.id.image_my_top_10_albums)).setOnClickListener(this);
        ((BitmapButton) findViewById(R.id.image_new_arrivals)).setOnClickListener(this);
        ((BitmapButton) findViewById(R.id.image_my_top_10_songs)).setOnClickListener(this);
        ((BitmapButton) findViewById(R.id.image_recently_played)).setOnClickListener(this);
        // Showing the flipper's next child is the only visible change on the no-connection and
        // offline paths; the online path leaves the first child showing.
        infoFlipper = (CustomViewFlipper) this.findViewById(R.id.home_screen_flipper);
        ((BitmapButton) findViewById(R.id.image_my_playlists_offline)).setOnClickListener(this);
        ((BitmapButton) findViewById(R.id.image_my_top_10_albums_offline)).setOnClickListener(this);
        ((BitmapButton) findViewById(R.id.image_recently_played_offline)).setOnClickListener(this);

        redirectActivity(this);
        noInternet = !haveInternet();
        if (noInternet) {
            infoFlipper.showNext();
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("isOfflineMode", false)) {
                // Offline launch restores the auth id saved under "temp_auth_id", which falls back
                // to an empty string. With no user object, neither the id nor the local queue is
                // loaded, but the flipper still advances.
                SharedPreferences settings = getSharedPreferences("com.torraria.bishop", Context.MODE_PRIVATE);
                if(AppVariables.user != null) {
                    AppVariables.user.authId = settings.getString("temp_auth_id", "").intern();
                    loadLocalQueue();
                }
                infoFlipper.showNext();
            } else {
                // The upgrade button is not found in every layout, so its listener is attached
                // only when it exists, and only on the online path.
                if(this.findViewById(R.id.btn_reg_upgrade) != null)
                    this.findViewById(R.id.btn_reg_upgrade).setOnClickListener(this);
                validateUserPrivileges();
            }
        }
    }
    public void onStop() {
        super.onStop();
        if(Build.VERSION.SDK_INT > 4){
            PreviousAPIHandler ph = new PreviousAPIHandler(this);
            ph.OverridePendingTransition(0, 0);
        }
    }
    public void onStart() {
        super.onStart();
    }
    /**
     * Shows a cancellable progress dialog, marks the screen as connecting and records the id
     * before dispatching, so the result can be routed. It dereferences AppVariables.user, which
     * onClick has already checked for null. An id outside the five handled here still shows the
     * dialog and sets the state, but sends nothing.
     */
    private void requestWithId(int id) {
        progressDialog = NapUtils.showProgressDialogWithButton(HomeActivity.this , this.getText(R.string.progress_dialog_loading_text), this.getText(R.string.cancel_text), HomeActivity.this);
        networkController = NetworkController.getInstance();
        isInConnectingState = true;
        reqType = id;
        if(id == AppConstants.type_myFavoriteArtists)
            networkController.getFavoriteArtistTransaction_(AppVariables.user.authId, HomeActivity.this);
        else if(id == AppConstants.type_myPlaylists)
            networkController.myPlaylistsTransaction_(AppVariables.user.authId, HomeActivity.this);
        else if(id == AppConstants.type_myTopAlbums)
            networkController.albumMyTop10Transaction_(AppVariables.user.authId, HomeActivity.this);
        else if(id == AppConstants.type_myNewArrivals)
            networkController.myNewArrivalsTransaction_(AppVariables.user.authId, HomeActivity.this);
        else if(id == AppConstants.type_myTopSongs)
            networkController.trackMyTop10Transaction_(AppVariables.user.authId, HomeActivity.this);

    }

    /**
     * Order matters. A result that needs a reload after login reloads. A successful login re-runs
     * the privilege check and leaves the progress dialog up. Only the remaining results dismiss
     * the dialog and, unless checkNetworkError has handled them, get routed by reqType.
     */
    public void netResultReceived(NetworkResponse netres) {
        if (reloadAfterLogin(netres)) reload();
        else if(netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.requestType == NetworkController.CMD_LOGIN){
            validateUserPrivileges();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!checkNetworkError(netres)) {
                if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
                    try {
                        // the response must be a list; anything else closes the screen
                        ((ArrayList) netres.response).size();
                    } catch (Exception e) {
                        finish();
                        return;
                    }
                    // The favourite-artists response is only size-checked, not stored. The cached
                    // list is emptied and the artists screen is opened.
                    if(reqType == AppConstants.type_myFavoriteArtists){
                        if(AppVariables.myTopArtistView_list != null)
                            AppVariables.myTopArtistView_list.clear();
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(context, MyTopArtistsActivity.class);
                        startActivity(intent);

                    } else if (reqType == AppConstants.type_myPlaylists) {
                        // Playlists are copied into the existing shared list with addAll, so the
                        // list object other code holds stays the same.
                        AppVariables.playlistType = AppConstants.type_myPlaylists;
                        if(AppVariables.playlistsNapTrack != null)
                            AppVariables.playlistsNapTrack.clear();
                        AppVariables.playlistsNapTrack.addAll((Collection) netres.response);
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(context, PlayListViewActivity.class);
                        startActivity(intent);
                    } else if (reqType == AppConstants.type_myTopAlbums) {
                        if(AppVariables.albumView_list != null)
                            AppVariables.albumView_list.clear();
                        // The old list is emptied and then the field points at the response. For
                        // example, with 10 cached albums and a 3-item response, any holder of the
                        // old list sees 0 items and AppVariables sees 3.
                        AppVariables.albumView_list = (ArrayList) netres.response;
                        AppVariables.albumViewType = AppConstants.type_myTopAlbums;
                        AppVariables.albumViewTitle = (String) this.getText(R.string.my_top_album_screen_title);
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(context, AlbumViewActivity.class);
                        startActivity(intent);
                    } else if (reqType == AppConstants.type_myNewArrivals) {
                        if(AppVariables.albumView_list != null)
                            AppVariables.albumView_list.clear();

                        AppVariables.albumView_list = (ArrayList) netres.response;
                        AppVariables.albumViewType = AppConstants.type_myNewArrivals;
                        AppVariables.albumViewTitle = (String) this.getText(R.string.my_new_arrivals_screen_title);

                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(context, AlbumViewActivity.class);
                        startActivity(intent);
                    } else if (reqType == AppConstants.type_myTopSongs) {
                        if(AppVariables.songView_list != null)
                            AppVariables.songView_list.clear();
                        AppVariables.songView_list = (ArrayList) netres.response;
                        AppVariables.songViewType = AppConstants.type_myTopSongs;
                        AppVariables.songViewTitle = (String) this.getText(R.string.my_top_songs_screen_title);
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(context, SongViewActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // The status name is trimmed and compared case-insensitively, so " 401
                    // unauthorized " also leads to sessionError. Any other named error is shown as
                    // an alert.
                    if (netres.errorCodeName != null) {
                        if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())){
                            sessionError();
                        } else {
                            final String errorMessage = netres.errorCodeName;
                            // The callback may arrive off the UI thread, so the dialog is built
                            // through runOnUiThread.
                            this.runOnUiThread(new Runnable() {
                                public void run() {
                                    errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage, HomeActivity.this.getText(R.string.ok_button_text) , dialogListener);
                                }
                            });
                        }
                    } else {

                        // A failure without an error name still opens the new-arrivals or
                        // top-songs screen, passing along whatever the response field holds. Other
                        // request types fall through to a message dialog.
                        if (reqType == AppConstants.type_myNewArrivals) {
                            if(AppVariables.albumView_list != null)
                                AppVariables.albumView_list.clear();

                            AppVariables.albumView_list = (ArrayList) netres.response;
                            AppVariables.albumViewType = AppConstants.type_myNewArrivals;
                            AppVariables.albumViewTitle = (String) this.getText(R.string.my_new_arrivals_screen_title);

                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(context, AlbumViewActivity.class);
                            startActivity(intent);
                        } else if (reqType == AppConstants.type_myTopSongs) {
                            if(AppVariables.songView_list != null)
                                AppVariables.songView_list.clear();
                            AppVariables.songView_list = (ArrayList) netres.response;
                            AppVariables.songViewType = AppConstants.type_myTopSongs;
                            AppVariables.songViewTitle = (String) this.getText(R.string.my_top_songs_screen_title);
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(context, SongViewActivity.class);
                            startActivity(intent);
                        } else {
                            final String s;
                            // The server message is preferred; otherwise the "no result" text is
                            // used, with + "" turning the CharSequence into a String.
                            if (netres.message != null) {
                                s = netres.message;
                            } else {
                                s = this.getText(R.string.no_result_found) + "";
                            }
                            this.runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(HomeActivity.this).
                                        setMessage(s).
                                        setNeutralButton(HomeActivity.this.getText(R.string.ok_button_text), null).
                                        show();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * The home tab is registered and highlighted in the nav bar before the superclass resume runs.
     */
    public void onResume(){
        bishop.setNavBarHandler(this);
        this.bishop.getnavBarListener().setOnIconID(R.id.home_button_tab);
        super.onResume();

    }
    /**
     * Without a user object every tap goes to needToLogin and nothing opens. With one, the origin
     * tag is set for each tap before the branch on the view id.
     */
    public void onClick(View view) {

        if (AppVariables.user == null) {
            needToLogin();
        } else {
            if(AppVariables.user.authId == "anonymous_user" || AppVariables.user.authId.length() == 0) {
            }
            AppVariables.trackEventOrigin = "52";
            if (view.getId() == R.id.image_my_favorite_artists) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(context, MyTopArtistsActivity.class);
                startActivity(intent);
            } else if ((view.getId() == R.id.image_my_playlists) || (view.getId() == R.id.image_my_playlists_offline)) {
                AppVariables.playlistType = AppConstants.type_myPlaylists;
                if(AppVariables.playlistsNapTrack != null)
                    AppVariables.playlistsNapTrack.clear();
                Intent intent = new Intent();
                intent.putExtra("showSaved", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(context, PlayListViewActivity.class);
                startActivity(intent);
            } else if ((view.getId() == R.id.image_my_top_10_albums) || (view.getId() == R.id.image_my_top_10_albums_offline)) {
                AppVariables.albumViewType = AppConstants.type_myTopAlbums;
                AppVariables.albumViewTitle = (String) this.getText(R.string.my_top_album_screen_title);
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("showSaved", true);
                intent.setClass(context, AlbumViewActivity.class);
                startActivity(intent);
            } else if (view.getId() == R.id.image_new_arrivals) {
                // An "anonymous_user" or empty auth id opens the album screen with the list
                // already cached. Any other id fetches the list first, and the screen is opened
                // from netResultReceived.
                if("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0) {
                    AppVariables.albumViewType = AppConstants.type_myNewArrivals;
                    AppVariables.albumViewTitle = (String) this.getText(R.string.my_new_arrivals_screen_title);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(context, AlbumViewActivity.class);
                    startActivity(intent);
                } else
                    requestWithId(AppConstants.type_myNewArrivals);
            } else if (view.getId() == R.id.image_my_top_10_songs) {
                // Same split as new arrivals: an anonymous or empty id opens the song screen with
                // the cached list, otherwise the list is fetched.
                if("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0) {
                    AppVariables.songViewType = AppConstants.type_myTopSongs;
                    AppVariables.songViewTitle = (String) this.getText(R.string.my_top_songs_screen_title);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(context, SongViewActivity.class);
                    startActivity(intent);
                } else
                    requestWithId(AppConstants.type_myTopSongs);
            } else if ((view.getId() == R.id.image_recently_played) || (view.getId() == R.id.image_recently_played_offline)) {

                // Recently played comes from the local database rather than the server. A null
                // result becomes an empty list, so the song screen always receives a non-null list
                // from this branch.
                DatabaseController dbc = DatabaseController.getInstance(this);
                if(AppVariables.songView_list != null)
                    AppVariables.songView_list.clear();
                AppVariables.songView_list = dbc.getRecentlyPlayed();
                if(AppVariables.songView_list == null)
                    AppVariables.songView_list = new ArrayList<>();
                AppVariables.songViewType = AppConstants.type_myRecentlyPlayed;
                // Prefixing "" converts the resource CharSequence into the String the title field
                // holds.
                AppVariables.songViewTitle = "" + this.getText(R.string.btn_home_my_play_history);
                Intent intent = new Intent();
                intent.putExtra("showSaved", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(context, SongViewActivity.class);
                startActivity(intent);
            } else if (view.getId() == R.id.btn_reg_upgrade) {
                // An anonymous or empty auth id is sent to the login screen. A signed-in user gets
                // a browser view of the upgrade page with the session key substituted for the %s
                // placeholder.
                if("anonymous_user".equals(AppVariables.user.authId) || AppVariables.user.authId.length() == 0) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    final String setup =
                        "https://upgrade.example/ns/registration/smart_phone/mobile_upgrade.html?&sessionKey=%s&naps_app_id=YOUR_APP_ID&affiliate_id=7&promo_id=MARKET";
                    String test = String.format(setup, AppVariables.user.sessionKey);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(test));
                    startActivity(i);
                }
            }
        }
    }

    /**
     * The superclass handles dialog button presses; copying this class's errorDialog into the
     * superclass field first lets that handler act on the alert created here.
     */
    public void onClick(DialogInterface dialog, int which) {
        super.errorDialog = errorDialog;
        super.onClick(dialog, which);
    }}
