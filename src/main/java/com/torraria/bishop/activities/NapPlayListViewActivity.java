/*
 * Lists playlist groups in two tabs: genres, headed by a featured entry, and categories. Genres
 * come from AppVariables.genrePlayLists at creation. Categories are cached in
 * AppVariables.categoryPlayLists and fetched from the network only when that cache is empty.
 * Tapping a row calls requestPlaylists; its reply is stored in AppVariables.playlistsNapTrack and
 * PlayListViewActivity is opened. isCategoryRequested tells netResultReceived which kind of
 * request a reply belongs to, and the chosen tab is kept in
 * AppVariables.napPlaylistIsGenreSelected.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.controls.TabButton;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

public class NapPlayListViewActivity extends BishopActivity implements NetResultHandler, View.OnClickListener,
        DialogInterface.OnClickListener {

    private int errorCode;
    private AlertDialog errorDialog;

    final Context context = this;
    final DialogInterface.OnClickListener dialogListener = this;
    private StringListAdapter genreListAdapter;
    private StringListAdapter categoryListAdapter;
    /**
     * Each row is {title, id}; an id of "0" marks the featured entry rather than a genre.
     */
    private ArrayList<String[]> genreList = new ArrayList<String[]>();

    /**
     * Set by whichever request was started last, and read by netResultReceived to route the reply.
     */
    private boolean isCategoryRequested = false;
    private boolean isGenreSelected;

    private int prev_item_position;
    private View pre_selected_view = null;

    /** Called when the activity is first created. */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_view_with_2tabs);
        ((TextView) findViewById(R.id.title_bar_title)).setText(R.string.torraria_playlists_screen_title);

        // This screen hides the scroll view holding the cold-start message and does not show it
        // again.
        findViewById(R.id.list_view_2tabs_scrollview).setVisibility(View.GONE);
        
        ((TabButton) findViewById(R.id.list_view_2tabs_button1)).setOnClickListener(this);

        ((TabButton) findViewById(R.id.list_view_2tabs_button2)).setOnClickListener(this);

        bishop.setNavBarHandler(this);
        bishop.getnavBarListener().setOnIconID(-1);

        redirectActivity(this);

        // Runs before genrePlayLists is copied below.
        new AppVariables().loadConstants(this, AppVariables.country_code);

        // last genre displayed
        isGenreSelected = AppVariables.napPlaylistIsGenreSelected;
        genreList.addAll(AppVariables.genrePlayLists);
        // The featured row is inserted at index 0 with id "0", so genre n of the stored list
        // appears at row n+1.
        genreList.add(0, new String[] { ("" + getText(R.string.featured_playlists)).toString(), "0" });

        // The genre tab binds at once; the category tab binds the cached categories or, if the
        // cache is empty, requests them first.
        if (isGenreSelected)
            bindGenreList();
        else {
            ((TabButton) findViewById(R.id.list_view_2tabs_button1)).setSelected(false);
            ((TabButton) findViewById(R.id.list_view_2tabs_button2)).setSelected(true);
            if (AppVariables.categoryPlayLists.size() > 0)
                bindCategoryList();
            else
                requestCategories();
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
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // #region Private Methods

    private void bindGenreList() {
        // After onCreate the list holds at least the featured row. Both tabs share one list view,
        // so the adapter and click listener are reattached each time a tab is shown.
        if (genreList.size() >= 1) {
            ((TabButton) findViewById(R.id.list_view_2tabs_button1)).setSelected(true);
            ((TabButton) findViewById(R.id.list_view_2tabs_button2)).setSelected(false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (genreListAdapter == null) {
                        genreListAdapter = new StringListAdapter(context, genreList, true, Color.BLACK);
                        ((CustomListView) findViewById(R.id.list_view_2tabs_list)).setAdapter(genreListAdapter);
                        registerAdapterListener();
                    } else {
                        ((CustomListView) findViewById(R.id.list_view_2tabs_list)).setAdapter(genreListAdapter);
                        registerAdapterListener();
                        genreListAdapter.notifyDataSetChanged();
                        setProgressBarIndeterminateVisibility(true);
                    }

                }
            });
        }
    }

    private void bindCategoryList() {
        // With an empty cache nothing is bound and the list view keeps its previous adapter.
        if (AppVariables.categoryPlayLists.size() >= 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (categoryListAdapter == null) {
                        // The adapter wraps the shared AppVariables list directly, so the
                        // clear-and-refill in netResultReceived changes what it shows.
                        categoryListAdapter = new StringListAdapter(context, AppVariables.categoryPlayLists, true, Color.BLACK);
                        ((CustomListView) findViewById(R.id.list_view_2tabs_list)).setAdapter(categoryListAdapter);
                        registerAdapterListener();
                    } else {
                        ((CustomListView) findViewById(R.id.list_view_2tabs_list)).setAdapter(categoryListAdapter);
                        registerAdapterListener();
                        categoryListAdapter.notifyDataSetChanged();
                        setProgressBarIndeterminateVisibility(true);
                    }
                }
            });
        }
    }

    /**
     * One click handler serves both tabs and reads isGenreSelected at click time to choose the
     * list; the row id is bounds-checked against that list's size before it is used as an index.
     */
    private void registerAdapterListener() {

        ((CustomListView) findViewById(R.id.list_view_2tabs_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
                if (isGenreSelected) {
                    // request to the server
                    if (genreList.size() > id)
                        if (!((String[]) genreList.get((int) id))[1].toString().equalsIgnoreCase("0")) {
                            AppVariables.playlistTitle = ((String[]) genreList.get((int) id))[0].toString();
                            requestPlaylists("genres", ((String[]) genreList.get((int) id))[1].toString());
                        } else {
                            AppVariables.playlistTitle = "" + getText(R.string.featured);
                            requestPlaylists("featured", "all");
                        }
                } else {
                    // request to the server
                    if (AppVariables.categoryPlayLists.size() > id) {
                        AppVariables.playlistTitle = AppVariables.categoryPlayLists.get((int) id)[0].toString();
                        requestPlaylists("categories", AppVariables.categoryPlayLists.get((int) id)[1].toString());
                    }
                }
            }
        });
    }

    /**
     * Clears isCategoryRequested so the reply is treated as playlists and opens
     * PlayListViewActivity.
     */
    public void requestPlaylists(String selectBy, String selectValue) {
        isCategoryRequested = false;
        progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
                getText(R.string.cancel_text), this);
        networkController = NetworkController.getInstance();
        networkController.napPlaylistsTransaction_(selectBy, selectValue, this);
        isInConnectingState = true;
    }

    /**
     * Sets isCategoryRequested so the reply refills the category cache instead of opening
     * playlists.
     */
    public void requestCategories() {
        isCategoryRequested = true;
        progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text),
                getText(R.string.cancel_text), this);
        networkController = NetworkController.getInstance();
        networkController.categoryTransaction_(this);
        isInConnectingState = true;
    }

    // #region Action listeners

    @Override
    public void onClick(View view) {
        // Clicking the tab that is already active does nothing; switching stores the new choice in
        // AppVariables as well.
        if (view.getId() == R.id.list_view_2tabs_button1) {
            if (!isGenreSelected) {
                isGenreSelected = true;
                AppVariables.napPlaylistIsGenreSelected = isGenreSelected;
                bindGenreList();
            }
        } else {
            if (isGenreSelected) {
                isGenreSelected = false;
                AppVariables.napPlaylistIsGenreSelected = isGenreSelected;
                ((TabButton) findViewById(R.id.list_view_2tabs_button1)).setSelected(false);
                ((TabButton) findViewById(R.id.list_view_2tabs_button2)).setSelected(true);
                if (AppVariables.categoryPlayLists.size() > 0)
                    bindCategoryList();
                else
                    requestCategories();
            }
        }
        return;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.errorDialog = errorDialog;
        super.onClick(dialog, which);
    }

    // #endregion
    // #region NetResultHandler delegate Methods

    @Override
    public void netResultReceived(NetworkResponse netres) {
        // The progress dialog is dismissed and the pending flag cleared before any check, so even
        // a dropped reply ends the wait.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        isInConnectingState = false;

        // Handling happens only when checkNetworkError reports no problem and no login reload is
        // needed.
        if (!checkNetworkError(netres))
            if (reloadAfterLogin(netres)) {
                reload();
            } else {
                if (netres.errorCodeName != null) {
                    if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim()))
                        sessionError();
                    else {
                        final String errorMessage = netres.errorCodeName;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage,
                                        getText(R.string.ok_button_text), dialogListener);
                            }
                        });
                    }

                } else if (netres.responseStatus != NetworkController.NET_RES_FAILURE) {
                    // Reached when there is no error name and the status is not failure; the
                    // response is cast to a list of NapTrack.
                    int cnt = ((ArrayList<NapTrack>) netres.response).size();
                    if (isCategoryRequested) {
                        try {
                            // The category cache is cleared and refilled with {categoryName,
                            // categoryId} pairs, then bound; exceptions are swallowed, leaving
                            // whatever was added so far.
                            AppVariables.categoryPlayLists.clear();
                            for (int i = 0; i < cnt; i++) {
                                AppVariables.categoryPlayLists.add(new String[] {
                                        ((NapTrack) ((ArrayList<NapTrack>) netres.response).get(i)).categoryName,
                                        ((NapTrack) ((ArrayList<NapTrack>) netres.response).get(i)).categoryId });
                            }
                            bindCategoryList();
                        } catch (Exception e) {

                        }
                    } else {// playlists
                        try {
                            // Marks the playlist source, replaces the shared playlist contents in
                            // place and opens PlayListViewActivity with FLAG_ACTIVITY_CLEAR_TOP;
                            // exceptions are swallowed and the screen stays here.
                            AppVariables.playlistType = AppConstants.type_torrariaPlaylists;
                            if (AppVariables.playlistsNapTrack != null)
                                AppVariables.playlistsNapTrack.clear();
                            AppVariables.playlistsNapTrack.addAll((ArrayList<NapTrack>) netres.response);

                            Intent next = new Intent();
                            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            next.setClass(context, PlayListViewActivity.class);
                            startActivity(next);
                        } catch (Exception e) {

                        }
                    }
                }
            }
    }

    // #endregion

}
