/*
 * Shows the signed-in user's artists in a two-tab list: one tab for favorite artists and one for
 * top-played artists. The chosen tab is kept in AppVariables.artistViewTabSelected so onCreate can
 * restore it. onCreate or a tab click calls requestByType, which starts a network request and sets
 * isInConnectingState. netResultReceived then refills napTrackList and calls
 * loadTracksToCustomListView to bind it, falling back to locally stored recently played tracks,
 * one per artist, when a top-played request fails. Anonymous users get no request and see only a
 * cold-start message.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapListAdapter;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.controls.TabButton;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

/**
 * Receives request replies through NetResultHandler, view clicks for the tabs and the upgrade
 * button, and dialog clicks for the progress and error dialogs.
 */
public class MyTopArtistsActivity extends BishopActivity implements NetResultHandler, View.OnClickListener,
        DialogInterface.OnClickListener {

    private String artistName;
    private int errorCode;
    private AlertDialog errorDialog;

    /**
     * The activity is captured in these two fields so the anonymous Runnables and listeners below
     * can pass it as a context or dialog listener.
     */
    final Context context = this;
    final DialogInterface.OnClickListener dialogListener = this;
    private NapListAdapter napListAdapter;
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();

    /**
     * Tab key: "Favorite" means the first tab, anything else the second, top-played tab.
     */
    private String buttonSelected = "Favorite";

    private int prev_item_position;
    private View pre_selected_view = null;

    /** Called when the activity is first created. */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_view_with_2tabs);
        ((TextView) findViewById(R.id.title_bar_title)).setText(R.string.my_top_artists_screen_title);

        ((TabButton) findViewById(R.id.list_view_2tabs_button1)).setOnClickListener(this);
        ((TabButton) findViewById(R.id.list_view_2tabs_button1)).setText(getText(R.string.favorite));

        ((TabButton) findViewById(R.id.list_view_2tabs_button2)).setOnClickListener(this);
        ((TabButton) findViewById(R.id.list_view_2tabs_button2)).setText(getText(R.string.top_played));

        // Repeated in onResume so the nav bar handler points back here whenever this activity
        // returns to the front.
        bishop.setNavBarHandler(this);
        bishop.getnavBarListener().setOnIconID(-1);

        redirectActivity(this);

        // recalls button selected
        buttonSelected = AppVariables.artistViewTabSelected;
        // Only a stored value of "Favorite" (any case) requests favorites; every other value
        // requests top-played artists.
        if (buttonSelected.equalsIgnoreCase("Favorite"))
            requestByType("Favorite");
        else
            requestByType("All");
        
        anonymousUserColdStartMsg();

        // upgrade button
        if (findViewById(R.id.btn_reg_upgrade) != null) {
            findViewById(R.id.btn_reg_upgrade).setOnClickListener(this);
        }
        this.validateUserPrivileges();
        
    }
    
    /**
     * Anonymous users, with authId "anonymous_user" or empty, get no data because requestByType
     * returns early for them, so this text is all they see; its header and body depend on the
     * current tab.
     */
    private void anonymousUserColdStartMsg() {
        if ("anonymous_user".equals(AppVariables.user.authId) || (AppVariables.user.authId.length() == 0)) {
            if (buttonSelected == "Favorite")
                showColdStartMessage(true, getString(R.string.listen_to_your_first_25_songs) + "\n\n" + getString(R.string.favorite_artists_cold_header) + "\n" + getString(R.string.my_favorite_artists_cold_start_message));
            else
                showColdStartMessage(true, getString(R.string.listen_to_your_first_25_songs) + "\n\n" + getString(R.string.top_played_artists_cold_header) + "\n" + getString(R.string.my_top_artist_cold_start_message));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        bishop.setNavBarHandler(this);
        bishop.getnavBarListener().setOnIconID(-1);
        // Re-applies the tab highlight from buttonSelected each time the activity resumes.
        setButtonState();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // #region Private Methods

    private void showColdStartMessage(final boolean show, final String coldStartMessage) {
        // Goes through runOnUiThread so it can be used from the network reply path as well as from
        // onCreate; the message view and the scroll view holding it are hidden or shown together.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show == false) {
                    ((TextView) findViewById(R.id.coldstart_message)).setVisibility(TextView.GONE);
                    findViewById(R.id.list_view_2tabs_scrollview).setVisibility(TextView.GONE);

                } else {
                    ((TextView) findViewById(R.id.coldstart_message)).setText(coldStartMessage);
                    ((TextView) findViewById(R.id.coldstart_message)).setVisibility(TextView.VISIBLE);
                    findViewById(R.id.list_view_2tabs_scrollview).setVisibility(TextView.VISIBLE);
                }
            }
        });
    }

    /**
     * An empty list shows the current tab's cold-start message, and a non-empty one hides it. The
     * first call creates the adapter over napTrackList and installs the row click handler; later
     * calls reattach the same adapter and notify it, which picks up the refilled list.
     */
    private void loadTracksToCustomListView() {

        // if list is less than 1, no results
        if (napTrackList.size() < 1) {
            if (buttonSelected == "Favorite")
                showColdStartMessage(true, getString(R.string.my_favorite_artists_cold_start_message));
            else
                showColdStartMessage(true, getString(R.string.my_top_artist_cold_start_message));
        } else showColdStartMessage(false, "");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (napListAdapter == null) {
                    napListAdapter = new NapListAdapter(context, napTrackList, AppConstants.listType_artist);
                    ((CustomListView) findViewById(R.id.list_view_2tabs_list)).setAdapter(napListAdapter);

                    // set handler when user clicks an item
                    ((CustomListView) findViewById(R.id.list_view_2tabs_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
                            // The row id is used as the index into napTrackList.
                            goToSelectedArtistDetail((NapTrack) napTrackList.get((int) id));

                        }
                    });

                } else {
                    ((CustomListView) findViewById(R.id.list_view_2tabs_list)).setAdapter(napListAdapter);
                    napListAdapter.notifyDataSetChanged();
                    setProgressBarIndeterminateVisibility(true);
                }
            }
        });

        // handler when user scrolls thru list
        ((CustomListView) findViewById(R.id.list_view_2tabs_list)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Selection events are received but ignored.
            public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
            }

            public void onNothingSelected(AdapterView parentView) {
            }
        });
    }

    private void goToSelectedArtistDetail(NapTrack napList){
        Intent next = new Intent();
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the class of this instance is used as the intent target; the intent itself carries
        // no extras.
        ArtistDetailActivity ada = new ArtistDetailActivity(napList);
        next.setClass(context, ada.getClass());
        startActivity(next);
    }
    // #region Action listeners

    @Override
    public void onClick(View view) {
        // For an anonymous user the upgrade button opens the login screen; otherwise it opens the
        // upgrade page in a browser with the session key filled into the %s of the query string.
        if (view.getId() == R.id.btn_reg_upgrade) {

            if ((AppVariables.user.authId == "anonymous_user") || (AppVariables.user.authId.length() == 0)) {
                Intent next = new Intent();
                next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                next.setClass(this, LoginActivity.class);
                startActivity(next);

            } else {
                String upgradeURL = String.format("https://upgrade.example/ns/registration/smart_phone/mobile_upgrade.html?&sessionKey=%s&naps_app_id=YOUR_APP_ID&affiliate_id=7&promo_id=MARKET",
                        AppVariables.user.sessionKey);

                Intent upgradeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
                startActivity(upgradeIntent);
            }
            return;

        } else {
            // A tab click stores the choice both in the field and in AppVariables, so it outlives
            // this activity, then requests that tab's data.
            if (view.getId() == R.id.list_view_2tabs_button2) {
                buttonSelected = "All";
                AppVariables.artistViewTabSelected = buttonSelected;

                requestByType("All");

            } else {
                if (view.getId() == R.id.list_view_2tabs_button1) {
                    buttonSelected = "Favorite";
                    AppVariables.artistViewTabSelected = buttonSelected;
                    requestByType("Favorite");
                }
            }

            // The upgrade branch returns before this point, so only tab clicks refresh the
            // highlight and the cold-start message.
            setButtonState();
            
            anonymousUserColdStartMsg();
        }

        return;
    }

    private void setButtonState() {
        if (buttonSelected == "Favorite") {
            ((TabButton) findViewById(R.id.list_view_2tabs_button1)).setSelected(true);
            ((TabButton) findViewById(R.id.list_view_2tabs_button2)).setSelected(false);
        } else {
            ((TabButton) findViewById(R.id.list_view_2tabs_button1)).setSelected(false);
            ((TabButton) findViewById(R.id.list_view_2tabs_button2)).setSelected(true);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Hands the error dialog shown by netResultReceived to the base class before delegating,
        // so the base handler acts on that dialog.
        super.errorDialog = errorDialog;
        super.onClick(dialog, which);
    }

    @Override
    public void netResultReceived(NetworkResponse netres) {

        // If checkNetworkError reports a problem the reply is dropped here and the progress dialog
        // is left as is; otherwise the progress dialog is dismissed first.
        if (!checkNetworkError(netres)) {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
        } else
            return;

        // Replies are handled only while a request started by requestByType is pending, and the
        // flag is reset before handling.
        if (isInConnectingState) {
            isInConnectingState = false;
            // When reloadAfterLogin reports a login refresh, the screen reloads instead of using
            // this reply.
            if (reloadAfterLogin(netres)) {
                reload();
            } else {
                if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {

                    try {
                        // The response is cast to a list of NapTrack; an empty response still
                        // clears the list and shows the cold-start text, and any exception here,
                        // such as a response of another type, finishes the activity.
                        if (((ArrayList<NapTrack>) netres.response).size() >= 1) {
                            if (napTrackList != null)
                                napTrackList.clear();
                            napTrackList.addAll((ArrayList<NapTrack>) netres.response);
                            loadTracksToCustomListView();
                        } else {
                            if (napTrackList != null)
                                napTrackList.clear();
                            loadTracksToCustomListView();
                        }
                    } catch (Exception e) {
                        finish();
                    }

                } else {
                    // show error message
                    if (napTrackList != null)
                        napTrackList.clear();

                    // A failed top-played request falls back to recently played tracks from the
                    // local database; a failed favorites request leaves the list empty.
                    if (buttonSelected.equalsIgnoreCase("All")) {
                        ArrayList<NapTrack> tmpList;

                        if (napTrackList != null)
                            napTrackList.clear();

                        try {
                            DatabaseController dbc = DatabaseController.getInstance(this);
                            // Database errors are swallowed, leaving the list empty so the
                            // cold-start message appears.
                            napTrackList.addAll(dbc.getRecentlyPlayed());


                        } catch (Exception e) {

                        }

                        // keep only the first track of each artist
                        if (napTrackList.size() > 0) {
                            tmpList = new ArrayList<NapTrack>();

                            // Keeps the first track of each artist, matching artistId
                            // case-insensitively; for tracks by artists A, B, a, C this yields A,
                            // B, C. Each track is checked against every kept one, so the work
                            // grows with the square of the list size.
                            for (int i = 0; i < (napTrackList.size()); i++) {
                                boolean found = false;
                                for (int j = 0; j < tmpList.size(); j++) {
                                    if (tmpList.get(j).artistId.equalsIgnoreCase(napTrackList.get(i).artistId)) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found)
                                    tmpList.add(napTrackList.get(i));
                            }

                            if (napTrackList != null)
                                napTrackList.clear();

                            if (tmpList.size() > 0) napTrackList.addAll(tmpList);

                        }
                    }

                    // The list is bound before any error handling, so the fallback artists appear
                    // behind the error dialog.
                    loadTracksToCustomListView();

                    if (netres.errorCodeName != null) {
                        // A "401 UNAUTHORIZED" error name goes to sessionError; any other error
                        // name is shown in an OK dialog kept in errorDialog for the dialog click
                        // handler.
                        if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
                            sessionError();
                        } else {

                            final String errorMessage = netres.errorCodeName;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage,
                                            getText(R.string.ok_button_text), dialogListener);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    // #region Network Requests

    private void requestByType(String type) {
        // "All" asks for the top-played artists and any other type for favorites; the progress
        // dialog uses this activity as its cancel listener.
        if ((AppVariables.user.authId.length() == 0) || "anonymous_user".equals(AppVariables.user.authId)) {
            return;
        }

        progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
                getText(R.string.cancel_text), this);
        networkController = NetworkController.getInstance();

        if (type.equalsIgnoreCase("All"))
            networkController.artistMyTop10Transaction_(AppVariables.user.authId, this);
        else
            networkController.getFavoriteArtistTransaction_(AppVariables.user.authId, this);
        // Set only after the request is started; netResultReceived ignores replies while this is
        // false.
        isInConnectingState = true;
    }

    // #endregion
}
