/*
 * Lets the user pick a chart category, year and season from three spinners, then requests that
 * chart and shows the result as a song list or an album list. onCreate loads the country's lists
 * into AppVariables and copies them here. The category and season spinners are bound at once, but
 * the year spinner is rebuilt each time a category is chosen, because each category has its own
 * first year. The Go button sends the three current selections and records whether tracks or
 * albums were asked for; netResultReceived reads that flag, stores the list and a heading in
 * AppVariables, and opens the matching list screen.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.StringListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class BillboardViewActivity extends BishopActivity implements
		NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener {
	// common controls
	final Context context = this;
	/**
	 * Kept as fields so the anonymous Runnables below can hand this activity to dialogs as both
	 * context and button listener.
	 */
	final DialogInterface.OnClickListener dialogListener = this;

	private AlertDialog errorDialog;

	// list of dropdowns
	private ArrayList<String[]> categoryBillboard = new ArrayList<String[]>();
	/**
	 * Each year entry is a two-element array holding the same year string twice, and only index 1
	 * is read; loadBillboardYear refills this list.
	 */
	private ArrayList<String[]> yearBillboard = new ArrayList<String[]>();
	private ArrayList<String[]> seasonBillboard = new ArrayList<String[]>();

	/**
	 * Each bind method replaces its adapter with a new one over the current list whenever it runs,
	 * rather than reusing the old one.
	 */
	private StringListAdapter categoryBillboardAdapter;
	private StringListAdapter yearBillboardAdapter;
	private StringListAdapter seasonBillboardAdapter;

	// currently selected items
	private String billboardCategory, billboardCategoryTitle, billboardYear,
			billboardSeason;

	// error alerts
	private int errorCode;

	// biz vars
	private boolean isTrackRequest;
	private int reqType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billboard_screen);

		Button go = (Button) findViewById(R.id.button_go_billboard);
		go.setOnClickListener(this); // set the onclick listener

		// Logo and title bar text depend on the country code: GB and DE have their own resources,
		// and any other code gets the _us ones.
		if (AppVariables.country_code.equalsIgnoreCase("GB")) {
			((ImageView) findViewById(R.id.image_billboard_billboard))
					.setBackgroundResource(R.drawable.billboard_logo);
			((TextView) findViewById(R.id.title_bar_title))
					.setText(R.string.btn_explore_billboard_charts);
		} else if (AppVariables.country_code.equalsIgnoreCase("DE")) {
			((ImageView) findViewById(R.id.image_billboard_billboard))
					.setBackgroundResource(R.drawable.billboard_logo_de);
			((TextView) findViewById(R.id.title_bar_title))
					.setText(R.string.btn_explore_billboard_charts_de);
		} else {
			((ImageView) findViewById(R.id.image_billboard_billboard))
					.setBackgroundResource(R.drawable.billboard_logo_us);
			((TextView) findViewById(R.id.title_bar_title))
					.setText(R.string.btn_explore_billboard_charts_us);
		}

		/* Setting nav bar */
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);
		redirectActivity(this);

		// Fills the shared category, year and season lists for the current country, so it must run
		// before they are copied below.
		new AppVariables().loadConstants(this, AppVariables.country_code);

		this.categoryBillboard.addAll(AppVariables.categoryBillboard);
		this.yearBillboard.addAll(AppVariables.yearBillboard);
		this.seasonBillboard.addAll(AppVariables.seasonBillboard);

		// The year spinner is not bound here; it is filled once a category is selected, since its
		// range depends on the category.
		bindCategoryBillboard();
		bindSeasonBillboard();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		/* Setting nav bar */
		bishop.setNavBarHandler(this);
		// Re-registers this activity as the nav bar handler each time it returns to the
		// foreground.
		bishop.getnavBarListener().setOnIconID(-1);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// fills the year list from the current year down to the given year
	private void loadBillboardYear(int startingYear) {
		// Cleared first so that choosing another category replaces the years instead of appending
		// to them.
		this.yearBillboard.clear();

		Calendar rightNow = Calendar.getInstance();
		int cYear = rightNow.get(Calendar.YEAR);
		// Years run newest first with both ends included: with startingYear 1989 the list starts
		// at the current year and ends at 1989. A startingYear after the current year leaves the
		// list empty, and bindYearBillboard then binds nothing.
		for (int i = cYear; i >= startingYear; i--) {
			yearBillboard.add(new String[] { new StringBuilder().append(i)
					.toString(), new StringBuilder().append(i).toString() });
		}
	}

	// first year for which the given chart has data
	private int getStartingYearFromChart(String chartCode) {
		// Codes are compared as strings ignoring case; for example "14" gives 1995 and "12" gives
		// 1960.
		if (chartCode.equalsIgnoreCase("7"))
			return 1964;
		else if (chartCode.equalsIgnoreCase("6"))
			return 1956;
		else if (chartCode.equalsIgnoreCase("2"))
			return 1959;
		else if (chartCode.equalsIgnoreCase("3"))
			return 1967;
		else if (chartCode.equalsIgnoreCase("5"))
			return 1989;

		else if (chartCode.equalsIgnoreCase("9"))
			return 1967;
		else if (chartCode.equalsIgnoreCase("10"))
			return 1967;
		else if (chartCode.equalsIgnoreCase("11"))
			return 1967;
		else if (chartCode.equalsIgnoreCase("12"))
			return 1960;

		else if (chartCode.equalsIgnoreCase("13"))
			return 1960;
		else if (chartCode.equalsIgnoreCase("14"))
			return 1995;
		else if (chartCode.equalsIgnoreCase("15"))
			return 1995;
		else if (chartCode.equalsIgnoreCase("16"))
			return 1994;
		else if (chartCode.equalsIgnoreCase("17"))
			return 1994;
		else if (chartCode.equalsIgnoreCase("18"))
			return 1994;
		else if (chartCode.equalsIgnoreCase("19"))
			return 1992;

		// Any code not matched above falls back to 1954, so its list covers the most years.
		return 1954;
	}

	// binds category adapter to ui
	private void bindCategoryBillboard() {
		// An empty list leaves the spinner without an adapter, so no category is ever selected and
		// the year spinner is never filled.
		if (categoryBillboard.size() >= 1) {
			// We have content so populate the category list
			runOnUiThread(new Runnable() {
				public void run() {
					// Both branches build a fresh adapter over the current list and re-attach the
					// selection listener; only the second also turns on the title bar progress
					// indicator.
					if (categoryBillboardAdapter == null) {
						categoryBillboardAdapter = new StringListAdapter(
								context, categoryBillboard, true,Color.BLACK);
						Spinner genreSpinner = (Spinner) findViewById(R.id.spinner_type_billboard);
						genreSpinner.setAdapter(categoryBillboardAdapter);
						registerCategoryAdapterListener();
					} else {
						categoryBillboardAdapter = new StringListAdapter(
								context, categoryBillboard, true,Color.BLACK);
						Spinner genreSpinner = (Spinner) findViewById(R.id.spinner_type_billboard);
						genreSpinner.setAdapter(categoryBillboardAdapter);
						registerCategoryAdapterListener();
						categoryBillboardAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);
					}
				}
			});
		}
	}

	// binds year adapter to ui
	private void bindYearBillboard() {
		// billboardCategory must already be set; the category listener assigns it right before
		// calling this.
		int startingYear = getStartingYearFromChart(this.billboardCategory);
		loadBillboardYear(startingYear);
		if (yearBillboard.size() >= 1) {
			// We have content so populate the year list
			runOnUiThread(new Runnable() {
				public void run() {
					if (yearBillboardAdapter == null) {
						yearBillboardAdapter = new StringListAdapter(context,
								yearBillboard, true,Color.BLACK);
						Spinner yearSpinner = (Spinner) findViewById(R.id.spinner_year_billboard);
						yearSpinner.setAdapter(yearBillboardAdapter);
						registerYearAdapterListener();

					} else {
						yearBillboardAdapter = new StringListAdapter(context,
								yearBillboard, true,Color.BLACK);
						Spinner yearSpinner = (Spinner) findViewById(R.id.spinner_year_billboard);
						yearSpinner.setAdapter(yearBillboardAdapter);
						registerYearAdapterListener();
						yearBillboardAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);
					}
				}
			});
		}
	}

	// binds season adapter to ui
	private void bindSeasonBillboard() {
		if (seasonBillboard.size() >= 1) {
			// We have content so populate the season list
			runOnUiThread(new Runnable() {
				public void run() {
					if (seasonBillboardAdapter == null) {
						seasonBillboardAdapter = new StringListAdapter(context,
								seasonBillboard, true,Color.BLACK);
						Spinner seasonSpinner = (Spinner) findViewById(R.id.spinner_season_billboard);
						seasonSpinner.setAdapter(seasonBillboardAdapter);
						registerSeasonAdapterListener();
					} else {
						seasonBillboardAdapter = new StringListAdapter(context,
								seasonBillboard, true,Color.BLACK);
						Spinner seasonSpinner = (Spinner) findViewById(R.id.spinner_season_billboard);
						seasonSpinner.setAdapter(seasonBillboardAdapter);
						registerSeasonAdapterListener();
						seasonBillboardAdapter.notifyDataSetChanged();
						setProgressBarIndeterminateVisibility(true);
					}
				}
			});
		}
	}

	private void registerCategoryAdapterListener() {
		// register the spinner control here
		Spinner spGenre = (Spinner) findViewById(R.id.spinner_type_billboard);
		spGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Index 1 of a category entry is the chart code sent with the request, and index 2
				// is the title used in the list screen heading. Each new category rebuilds the
				// year list.
				billboardCategory = categoryBillboard.get((int) id)[1]
						.toString();
				billboardCategoryTitle = categoryBillboard.get((int) id)[2]
						.toString();
				bindYearBillboard();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Falls back to the first entry but, unlike a real selection, leaves the year list
				// unchanged.
				billboardCategory = categoryBillboard.get(0)[1].toString();
				billboardCategoryTitle = categoryBillboard.get(0)[2]
						.toString();
			}
		});
	}

	private void registerYearAdapterListener() {
		// register the spinner control here
		Spinner spGenre = (Spinner) findViewById(R.id.spinner_year_billboard);
		spGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Index 1 of a year entry is the year string sent with the request and shown in
				// the heading.
				billboardYear = yearBillboard.get((int) id)[1].toString();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				billboardYear = yearBillboard.get(0)[1].toString();
			}
		});
	}

	private void registerSeasonAdapterListener() {
		// register the spinner control here
		Spinner spGenre = (Spinner) findViewById(R.id.spinner_season_billboard);
		spGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Index 1 of a season entry is the season value passed to the chart request.
				billboardSeason = seasonBillboard.get((int) id)[1].toString();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				billboardSeason = seasonBillboard.get(0)[1].toString();
			}
		});
	}

	@Override
	public void netResultReceived(NetworkResponse netres) {
		// cancel dialog (if 1 was displayed)
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		// checkNetworkError handles transport errors itself, and reloadAfterLogin decides whether
		// the request must be sent again through reload.
		if (checkNetworkError(netres)) {
			// do nothing, the parent class took care of it
		} else {
			if (reloadAfterLogin(netres)) {
				reload();
			} else {
				// A success whose response is null or not a list throws in the cast below and
				// lands in the catch, which closes the screen.
				if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
					// the response must be a list, otherwise close the screen
					try {
						((ArrayList<?>) netres.response).size();
					} catch (Exception e) {
						this.finish();
						return;
					}
					// isTrackRequest was set by the Go click that sent this request, so it picks
					// the song screen or the album screen.
					if (isTrackRequest) {
						AppVariables.songView_list = (ArrayList) netres.response;
						AppVariables.songViewType = AppConstants.type_billlboard;
						// The heading is the category title, a dash, then the year; a title T with
						// year 1990 gives "T - 1990".
						AppVariables.songViewTitle = new StringBuilder()
								.append(billboardCategoryTitle).append(" - ")
								.append(billboardYear).toString();

						// load the song listview
						Intent next = new Intent();
						next.addFlags(67108864);
						next.setClass(context, SongViewActivity.class);
						startActivity(next);
					} else {
						AppVariables.albumView_list = (ArrayList) netres.response;
						AppVariables.albumViewType = AppConstants.type_billlboard;
						AppVariables.albumViewTitle = new StringBuilder()
								.append(billboardCategoryTitle).append(" - ")
								.append(billboardYear).toString();

						// load the album listview
						Intent next = new Intent();
						next.addFlags(67108864);
						next.setClass(context, AlbumViewActivity.class);
						startActivity(next);
					}
				} else if (netres.errorCodeName != null) {
					// An error name of 401 UNAUTHORIZED, ignoring case and surrounding spaces,
					// means the session is invalid. Any other error name is shown word for word in
					// an alert. A failure with no error name shows nothing.
					if (netres.errorCodeName.trim().equalsIgnoreCase(
							"401 UNAUTHORIZED".trim())) {
						// invalid session
						sessionError();

					} else {
						final String errorMessage = netres.errorCodeName;
						runOnUiThread(new Runnable() {
							public void run() {
								errorDialog = NapUtils
										.showAlertDialogWithButton(context,
												errorMessage,
												getText(R.string.ok_button_text),
												dialogListener);

							}
						});
					}
				}
			}
		}
	}

	/**
	 * The cancel button of the progress dialog reports to this activity's dialog click handler.
	 */
	@Override
	public void onClick(View v) {
		// begin loading
		// show 1 dialog
		progressDialog = NapUtils.showProgressDialogWithButton(
				BillboardViewActivity.this,
				getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text),
				BillboardViewActivity.this);

		networkController = NetworkController.getInstance();
		isInConnectingState = true;
		// These eight category codes request tracks, and any other code requests albums. The flag
		// is stored before sending so netResultReceived can route the reply. The year and season
		// sent are whatever their spinners last reported.
		if ("2".equals(billboardCategory) || "3".equals(billboardCategory)
				|| "5".equals(billboardCategory) || "6".equals(billboardCategory)
				|| "19".equals(billboardCategory) || "13".equals(billboardCategory)
				|| "17".equals(billboardCategory) || "15".equals(billboardCategory)) {
			isTrackRequest = true;
			networkController.chartsByBillboardTransaction_(true,
					billboardCategory, billboardYear, billboardSeason, this);
		} else {
			isTrackRequest = false;
			networkController.chartsByBillboardTransaction_(false,
					billboardCategory, billboardYear, billboardSeason, this);
		}
	}

	/**
	 * Copies this class's errorDialog into the parent's field first, so the parent's handler acts
	 * on the alert created here.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// let the parent class handle the dialog button
		super.errorDialog = this.errorDialog;
		super.onClick(dialog, which);
	}
}
