/*
 * Shows the artists related to one artist. onCreate reads the artist name and id from the
 * launching intent, sets the title bar, and, if an id is present, starts a network request behind
 * a cancellable progress dialog. The network controller then calls netResultReceived. It dismisses
 * the dialog and clears the connecting flag, then either reloads after login, refills the shared
 * track list and binds it to the list view, or shows an error dialog. Tapping a row opens the
 * artist detail screen, and any dialog button routed to this activity finishes it.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.NapListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

public class ArtistsViewActivity extends BishopActivity implements
		NetResultHandler, View.OnClickListener,
		DialogInterface.OnClickListener {

	private NapListAdapter napListAdapter;
	private AlertDialog errorDialog;
	final Context context = this;
	final DialogInterface.OnClickListener dialogListener = this;
	private int errorCode;
	private String artistName;

	/**
	 * Cleared and refilled in place, so the adapter built on the first load keeps pointing at the
	 * current data.
	 */
	private ArrayList<NapTrack> napTrackList = new ArrayList<NapTrack>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_list_view);

		((TextView) this.findViewById(R.id.title_bar_title))
				.setText(R.string.related_artists);
		bishop.setNavBarHandler(this);
		// -1: no nav bar button is pressed
		bishop.getnavBarListener().setOnIconID(-1);
		redirectActivity(this);
		Intent intent = getIntent();
		if (intent != null) {
			// An empty or missing name keeps the default title; otherwise the name becomes the
			// main title and "related artists" moves to the second title line.
			if (intent.getStringExtra("artistName") != null
					&& !intent.getStringExtra("artistName")
							.equalsIgnoreCase("")) {
				((TextView) this.findViewById(R.id.title_bar_title))
						.setText(intent.getStringExtra("artistName"));
				((TextView) this.findViewById(R.id.title_bar_title2))
						.setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.title_bar_title2))
						.setText(R.string.related_artists);
				((TextView) this.findViewById(R.id.title_bar_title))
						.setTextSize(18);
				((TextView) this.findViewById(R.id.title_bar_title))
						.setPadding(0, -1, 0, 0);
			}

			if (intent.getStringExtra("artistId") != null
					&& !intent.getStringExtra("artistId")
							.equalsIgnoreCase("")) {
				// Without an artist id no request is made, so the list stays empty.
				requestRelatedArtists(intent.getStringExtra("artistId"));
			}

		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {

		// Registers again as nav bar handler on each resume, with -1 meaning no button pressed, as
		// in onCreate.
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/***
	 * Loads the tracks received from related artists response into custom list
	 * view.
	 */
	private void loadTracksToCustomListView() {

		// An empty list binds nothing, leaving the view as it was.
		if (napTrackList.size() >= 1) {

			// Adapter and view changes run on the UI thread because this method is reached from
			// the network callback.
			runOnUiThread(new Runnable() {
				public void run() {
					// The first load creates the adapter over napTrackList; later loads only
					// rebind it and notify it, since the list was mutated in place.
					if (napListAdapter == null) {
						napListAdapter = new NapListAdapter(context,
								napTrackList, AppConstants.listType_artist);
						((CustomListView) findViewById(R.id.basic_list_view_list))
								.setAdapter(napListAdapter);
						((CustomListView) findViewById(R.id.basic_list_view_list))
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										// The row id is cast to an index into napTrackList.
										goToSelectedArtistDetail(napTrackList
												.get((int) id));
									}
								});

					} else {

						((CustomListView) findViewById(R.id.basic_list_view_list))
								.setAdapter(napListAdapter);

						napListAdapter.notifyDataSetChanged();

						setProgressBarIndeterminateVisibility(true);

					}
				}
			});

			// Selected listener on list view
			((CustomListView) findViewById(R.id.basic_list_view_list))
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView parentView,
								View childView, int position, long id) {
						}

						public void onNothingSelected(AdapterView parentView) {
						}
					});
		}
	}

	private void goToSelectedArtistDetail(NapTrack napList) {
		Intent next = new Intent();
		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_TOP closes activities above an existing detail screen in the task instead of
		// stacking a new one.
		next.setClass(context, new ArtistDetailActivity(napList).getClass());

		startActivity(next);

	}

	public void onClick(View view) {
		// no button is available on this screen.
	}

	public void onClick(DialogInterface dialog, int which) {
		// Hands this screen's error dialog to the superclass before it handles the click, then
		// finishes.
		super.errorDialog = errorDialog;
		super.onClick(dialog, which);
		finish();
	}

	private void noResultFound() {
		runOnUiThread(new Runnable() {
			public void run() {
				errorDialog = NapUtils.showAlertDialogWithButton(context,
						getText(R.string.sorry_no_related_artists),
						getText(R.string.ok_button_text), dialogListener);
			}
		});
	}

	public void netResultReceived(NetworkResponse netres) {
		if (!checkNetworkError(netres)) {

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			// Results that arrive while no request is pending are ignored.
			if (isInConnectingState) {
				isInConnectingState = false;
				if (reloadAfterLogin(netres)) {
					reload();
				} else {
					if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
						try {
							// The response is cast to a list; a failed cast or other exception is
							// caught below and finishes the screen.
							if (((ArrayList) netres.response).size() < 1) {
								noResultFound();

							} else {
								if (napTrackList != null) {

									napTrackList.clear();
								} else {
									napTrackList = new ArrayList<NapTrack>();
								}
								napTrackList
										.addAll((Collection) netres.response);

								loadTracksToCustomListView();

							}

						} catch (Exception ex) {
							ex.printStackTrace();
							finish();
						}
					} else if (netres.errorCodeName != null) {
						// The error name is compared after trimming and ignoring case, so " 401
						// unauthorized" also leads to sessionError; any other name is shown as is.
						if (netres.errorCodeName.trim().equalsIgnoreCase(
								"401 UNAUTHORIZED".trim())) {
							sessionError();
						} else {
							final String errorMessage = netres.errorCodeName;
							runOnUiThread(new Runnable() {
								public void run() {
									errorDialog = NapUtils
											.showAlertDialogWithButton(
													context, errorMessage,
													getText(R.string.ok_button_text),
													dialogListener);
								}
							});

						}
					} else {
						// A non-success status with no error name is treated as an empty result.
						noResultFound();
					}
				}
			}
		}
	}

	private void requestRelatedArtists(String artistId) {

		progressDialog = NapUtils.showProgressDialogWithButton(this,
				getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text), this);
		networkController = NetworkController.getInstance();
		networkController.getRelatedArtistTransaction_(artistId, this);

		// Set after the request starts so that netResultReceived processes the reply.
		isInConnectingState = true;
	}

}
