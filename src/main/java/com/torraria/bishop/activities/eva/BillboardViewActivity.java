/*
 * Lets the user pick a Billboard chart, then a year, and then requests that chart's entries,
 * opening an album or song screen with the result. A single CustomListView serves every step.
 * Binding the year list swaps its adapter and replaces its click listener, so the same tap first
 * picks a chart code and title, then a year. A year tap starts a network request whose answer
 * arrives in netResultReceived. That method either stores the list in shared AppVariables fields
 * and starts the next activity, or shows an error dialog.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.eva.StringListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serves as both the network result callback and the dialog button listener, so the progress
 * dialog's cancel and the error dialog's OK both reach onClick.
 */
public class BillboardViewActivity extends BishopActivity
        implements NetResultHandler, android.content.DialogInterface.OnClickListener {

    /**
     * Kept as a field so anonymous Runnables and listeners, where this would mean the inner
     * object, can still pass the activity as a Context.
     */
    final Context context = this;

    // This handles dialog display of an error message
    final android.content.DialogInterface.OnClickListener dialogListener = this;

    /**
     * Assigned on the UI thread when an error is shown, and handed to the superclass in onClick.
     */
    private AlertDialog errorDialog;

    private int errorCode;

    /**
     * Chart code taken from column 1 of the tapped chart row; it decides the first year offered
     * and whether tracks or albums are requested.
     */
    private String billboardCategory;
    private String billboardYear;
    private String billboardSeason;
    /**
     * Chart title from column 2 of the tapped row, used in the heading and in the next screen's
     * title.
     */
    private String billboardCategoryTitle;

    private int reqType;

    // indicate if the request is for track browse in a category, else it will be for album browse in a category
    private boolean isTrackRequest;

    // list of billboard charts
    private ArrayList<String[]> categoryBillboard = new ArrayList<String[]>();
    ;
    /**
     * Each row is a String array; the click handlers read column 1 as the code and, for charts,
     * column 2 as the title.
     */
    private StringListAdapter categoryBillboardAdapter;

    // list of years for the selected chart
    private ArrayList<String[]> yearBillboard = new ArrayList<String[]>();
    ;
    /**
     * Replaced with a fresh adapter each time a chart is chosen.
     */
    private StringListAdapter yearBillboardAdapter;

    // list of seasons
    private ArrayList<String[]> seasonBillboard = new ArrayList<String[]>();
    ;
    private StringListAdapter seasonBillboardAdapter;


    /**
     * Activity's life cycle events
     */
    @Override
    public void onResume() {
        // Re-registered on every resume so navigation bar events come back here after another
        // screen was on top.
        bishop.setNavBarHandler(this);
        bishop.getnavBarListener().setOnIconID(-1);
        // Gives the list focus again whenever the screen returns.
        findViewById(R.id.napList_view_List).requestFocus();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.billboard_screen);

        ((TextView) (findViewById(R.id.napList_view_title_text))).setText("Select a chart");

        ((ImageView) (findViewById(R.id.napList_view_List_title_image))).setBackgroundResource(R.drawable.billboard_side);

        // Runs before the AppVariables lists are copied below.
        new AppVariables().loadConstants(this, AppVariables.country_code);


        // Rows are copied into this activity's own lists, so the clear in loadBillboardYear
        // empties only the local year list and leaves AppVariables.yearBillboard as it was.
        categoryBillboard.addAll(AppVariables.categoryBillboard);
        yearBillboard.addAll(AppVariables.yearBillboard);

        // Starts on the chart step; nothing else is bound until a chart is tapped.
        bindCategoryBillboard();

        bishop.setNavBarHandler(this);
        bishop.getnavBarListener().setOnIconID(-1);

        redirectActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Rebuilds the year list newest first, from the calendar's current year down to startingYear
     * inclusive, with the year string in both columns. A chart starting in 1989 gets one row per
     * year from now back to 1989; a starting year after the current year leaves the list empty.
     */
    private void loadBillboardYear(int startingYear) {
        yearBillboard.clear();
        int cYear;
        Calendar rightNow = Calendar.getInstance();
        cYear = rightNow.get(Calendar.YEAR);

        for (int i = cYear; i >= startingYear; i--) {
            yearBillboard.add(new String[]{"" + i, "" + i});
        }
    }


    /**
     * Returns a fixed name whatever the date.
     */
    private String getSeasonWithName() {
        return "Winter";
    }

    /**
     * Returns a fixed code whatever the date; this is the season sent with every chart request
     * from onYearClick.
     */
    private String getCurrentSeason() {
        return "WI";
    }

    /**
     * LIST BINDING
     */

    private void bindCategoryBillboard() {

        // An empty list binds nothing, leaving any earlier adapter and listeners in place.
        if (categoryBillboard.size() >= 1) {

            // Adapter and listener work is posted to the UI thread; runOnUiThread runs it at once
            // when already on that thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (categoryBillboardAdapter == null) {
                        categoryBillboardAdapter = new StringListAdapter(context, categoryBillboard, true);
                        ((CustomListView) findViewById(R.id.napList_view_List))
                                .setAdapter(categoryBillboardAdapter);

                        registerCategoryAdapterListener();

                    } else {

                        // A new adapter is built even when one exists, so the view reflects the
                        // current contents of categoryBillboard.
                        categoryBillboardAdapter = new StringListAdapter(context, categoryBillboard, true);
                        ((CustomListView) findViewById(R.id.napList_view_List))
                                .setAdapter(categoryBillboardAdapter);

                        registerCategoryAdapterListener();

                        categoryBillboardAdapter.notifyDataSetChanged();
                        // Only this rebinding path switches on the title-bar progress indicator.
                        setProgressBarIndeterminateVisibility(true);
                    }

                }
            });

        }
    }

    /**
     * Maps a chart code to the first year offered, comparing without case; any code not listed
     * falls through to 1954. For example "7" gives 1956, "5" gives 1989 and "1" gives 1954.
     */
    private int getStartingYearFromChart(String billboardCategory) {
        return 	billboardCategory.equalsIgnoreCase("7")? 1956:
            billboardCategory.equalsIgnoreCase("6")?1963:
                billboardCategory.equalsIgnoreCase("2")? 1958:
                    billboardCategory.equalsIgnoreCase("3")? 1959:
                        billboardCategory.equalsIgnoreCase("5")? 1989:
                            billboardCategory.equalsIgnoreCase("9")? 1967:
                            billboardCategory.equalsIgnoreCase("10")? 1968:
                                billboardCategory.equalsIgnoreCase("11")? 1965:
                                    1954;
    }

    /**
     * Called from the chart click handler, so billboardCategory is already set when the starting
     * year is looked up.
     */
    private void bindYearBillboard() {
        int startingYear = getStartingYearFromChart(billboardCategory);
        loadBillboardYear(startingYear);
        // If the starting year lies after the current year the list is empty, and the chart list
        // with its listener stays bound.
        if (yearBillboard.size() >= 1) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (yearBillboardAdapter == null) {
                        yearBillboardAdapter = new StringListAdapter(context, yearBillboard, true);
                        ((CustomListView) findViewById(R.id.napList_view_List))
                                .setAdapter(yearBillboardAdapter);

                        // Registering on the same list view replaces the chart click handler, so
                        // the next tap is read as a year.
                        registerYearAdapterListener();

                    } else {

                        yearBillboardAdapter = new StringListAdapter(context, yearBillboard, true);
                        ((CustomListView) findViewById(R.id.napList_view_List))
                                .setAdapter(yearBillboardAdapter);

                        registerYearAdapterListener();

                        yearBillboardAdapter.notifyDataSetChanged();
                        setProgressBarIndeterminateVisibility(true);
                    }

                }
            });

        }
    }

    /**
     * Binds the season rows to the spinner rather than to the shared list view.
     */
    private void bindSeasonBillboard() {

        if (seasonBillboard.size() >= 1) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (seasonBillboardAdapter == null) {
                        seasonBillboardAdapter = new StringListAdapter(context, seasonBillboard, true);
                        ((Spinner) findViewById(R.id.spinner_season_billboard))
                                .setAdapter(seasonBillboardAdapter);

                        registerSeasonAdapterListener();

                    } else {

                        seasonBillboardAdapter = new StringListAdapter(context, seasonBillboard, true);
                        ((Spinner) findViewById(R.id.spinner_season_billboard))
                                .setAdapter(seasonBillboardAdapter);

                        registerSeasonAdapterListener();

                        seasonBillboardAdapter.notifyDataSetChanged();
                        setProgressBarIndeterminateVisibility(true);
                    }

                }
            });

        }
    }

    /**
     * LISTENERS FOR BINDED LISTS
     */

    private void registerCategoryAdapterListener() {
        ((CustomListView) findViewById(R.id.napList_view_List)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> lv, View v, int position, long id) {

                // The row id is used as the index, so it must equal the row's position in
                // categoryBillboard for the right chart to be picked.
                billboardCategory = (categoryBillboard.get((int) id))[1].toString();
                billboardCategoryTitle = (categoryBillboard.get((int) id))[2].toString();

                ((TextView) (findViewById(R.id.napList_view_title_text)))
                        .setText(billboardCategoryTitle
                                + " > Choose a year");

                // Moves to the year step inside the same list view.
                bindYearBillboard();
            }
        });

        ((CustomListView) findViewById(R.id.napList_view_List)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
                // Any selection change resets the shared gTimer to zero.
                AppVariables.gTimer = 0;
            }

            public void onNothingSelected(AdapterView parentView) {
            }
        });
    }

    private void registerYearAdapterListener() {
        ((CustomListView) findViewById(R.id.napList_view_List)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> lv, View v, int position, long id) {

                // Column 1 of a year row is the year string itself, such as "1990".
                billboardYear = (yearBillboard.get((int) id))[1]
                        .toString();

                // The request starts at once; the list stays on the year step, so another tap
                // sends another request.
                onYearClick();
            }
        });

        ((CustomListView) findViewById(R.id.napList_view_List)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
                AppVariables.gTimer = 0;
            }

            public void onNothingSelected(AdapterView parentView) {
            }
        });
    }

    private void registerSeasonAdapterListener() {
        ((CustomListView) findViewById(R.id.napList_view_List)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> lv, View v, int position, long id) {

                // Only records the season; no request follows.
                billboardSeason = (seasonBillboard.get((int) id))[1].toString();

            }
        });

        ((CustomListView) findViewById(R.id.napList_view_List)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
                AppVariables.gTimer = 0;
            }

            public void onNothingSelected(AdapterView parentView) {

            }
        });
    }

    /**
     * Net Result Handler
     */
    @Override
    public void netResultReceived(NetworkResponse netres) {

        // Stays null on success and is filled only on the error path.
        String errorMessage = null;

        // A successful result carrying an artist name only raises the favorite toast; the progress
        // dialog is not dismissed and no screen opens.
        if (netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null) {
            showFavoriteToast();
        } else {
            // Hide the progress dialog
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {

                // Probes that the payload is an ArrayList: a null response or any other type
                // throws, and the activity finishes instead of opening a screen.
                try {
                    ((ArrayList) netres.response).size();
                } catch (Exception e1) {
                    this.finish();
                    return;
                }

                if (isTrackRequest == false) /* fill list with album services */ {

                    // The list travels through shared AppVariables fields rather than the Intent;
                    // the title joins chart title and year, for example "Hot 100 - 1990".
                    AppVariables.albumView_list = ((ArrayList) netres.response);
                    AppVariables.albumViewType = AppConstants.type_billlboard;
                    AppVariables.albumViewTitle = billboardCategoryTitle + " - " + billboardYear;

                    Intent genreIntent = new Intent();
                    // Extras carry the chart and year codes alongside the withSeasonButtons flag.
                    genreIntent.putExtra("withSeasonButtons", true);
                    genreIntent.putExtra("chartCode", billboardCategory);
                    genreIntent.putExtra("yearCode", billboardYear);
                    // With CLEAR_TOP, if the target is already in the task, the activities above
                    // it are closed instead of stacking a second copy.
                    genreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    genreIntent.setClass(context, AlbumViewActivity.class);
                    startActivity(genreIntent);

                } else {
                    // Same hand-off as the album branch, but into the song fields and
                    // SongViewActivity.
                    AppVariables.songView_list = ((ArrayList) netres.response);
                    AppVariables.songViewType = AppConstants.type_billlboard;
                    AppVariables.songViewTitle = billboardCategoryTitle + " - " + billboardYear;

                    Intent genreIntent = new Intent();
                    genreIntent.putExtra("withSeasonButtons", true);
                    genreIntent.putExtra("chartCode", billboardCategory);
                    genreIntent.putExtra("yearCode", billboardYear);
                    genreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    genreIntent.setClass(context, SongViewActivity.class);
                    startActivity(genreIntent);
                }

            } else {

                // Get error message from response that is in-turn from server
                if (netres.errorCodeName != null) {
                    // Both sides are trimmed and compared ignoring case, so " 401 unauthorized "
                    // also ends the session.
                    if (netres.errorCodeName
                            .trim()
                            .equalsIgnoreCase(
                                    "401 UNAUTHORIZED"
                                            .trim())) {
                        // This is really an error in authentication, so logout
                        // of this session
                        sessionError();
                        // Returns without a dialog; sessionError takes over from here.
                        return;
                    } else {
                        errorMessage = netres.errorCodeName;
                    }
                } else {
                    // A failure with no error name from the server shows this fixed no-results
                    // message.
                    errorMessage = "Sorry, this Billboard chart does not have results for this year.\nPlease try another year.";
                }

                // Copied into a final local so the Runnable can capture it.
                final String errorMsg = errorMessage;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog is kept in errorDialog so onClick can pass it to the
                        // superclass.
                        errorDialog = NapUtils
                                .showAlertDialogWithButton(context, errorMsg, getText(R.string.ok_button_text),
                                        dialogListener);
                    }
                });
            }

        }
    }

    /**
     * Service calls
     */
    public void onYearClick() {

        // The progress dialog's cancel button calls back into this activity's onClick.
        progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
                getText(R.string.cancel_text), this);

        networkController = NetworkController
                .getInstance();

        isInConnectingState = true;

        // Codes 2, 3, 5 and 6 request tracks; every other code requests albums. For example "3"
        // leads to SongViewActivity, while "7" leads to AlbumViewActivity.
        if ("2".equals(billboardCategory) || "3".equals(billboardCategory) || "5".equals(billboardCategory) || "6".equals(billboardCategory)) {
            // Set before the call so netResultReceived knows which screen to open when the answer
            // arrives.
            isTrackRequest = true;
            networkController
                    .chartsByBillboardTransaction_(true, billboardCategory, billboardYear, getCurrentSeason(), this);
        } else {
            isTrackRequest = false;
            networkController
                    .chartsByBillboardTransaction_(false, billboardCategory, billboardYear, getCurrentSeason(), this);
        }

    }

    /**
     * Dialog button click event handlers
     */
    public void onClick(DialogInterface dialog, int which) {

        // The superclass handles the click through its own errorDialog field, so this activity's
        // dialog is copied there first.
        super.errorDialog = errorDialog;
        super.onClick(dialog, which);

    }


}
