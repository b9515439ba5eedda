/*
 * Shows the biography of the artist held in AppVariables.artistNapTrack in a WebView. onCreate
 * sets the title bar to the artist's name and at once requests the bio. netResultReceived either
 * wraps the first returned track's bio in an HTML page or shows a "no bio" alert whose button
 * closes the screen. Links in the loaded page are caught and open the artist or album detail
 * screens instead of navigating the WebView.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

public class BioViewActivity extends BishopActivity implements
		NetResultHandler, DialogInterface.OnClickListener {

	private AlertDialog errorDialog;
	private final Handler handler = new Handler();

	private int errorCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.bio_screen);

		/* Setting nav bar */
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);

		redirectActivity(this);

		((TextView) findViewById(R.id.title_bar_title2)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title_bar_title2)).setText(R.string.biography);
		((TextView) findViewById(R.id.title_bar_title)).setTextSize(18);
		((TextView) findViewById(R.id.title_bar_title)).setPadding(0, -1, 0, 0);
		((TextView) findViewById(R.id.title_bar_title))
				.setText(AppVariables.artistNapTrack.artistName);

		// links in the biography open the artist or album screens
		final WebViewClient myWebClient = new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				Log.d("MYAPP", "Page loaded");

				// Dismisses the progress dialog shown by requestBioArtist once the bio HTML has
				// rendered.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("shouldOverrideUrlLoading..." + url);
				// The id is whatever follows the marker: "x?type=artist&id=42" splits into
				// "x?type=" and "42". The shared artistNapTrack is then replaced by one that
				// carries only that id.
				if (url.contains("artist&id=")) {
					String[] sarr = url.split("artist&id=");
					String artist_id = sarr[1];
					if (artist_id != null) {
						Log.i("", "artist_id: " + artist_id);
						AppVariables.artistNapTrack = new NapTrack();
						AppVariables.artistNapTrack.artistId = artist_id;
						Intent next = new Intent();
						next.addFlags(67108864);
						ArtistDetailActivity ada = new ArtistDetailActivity(
								AppVariables.artistNapTrack);
						next.setClass(context, ada.getClass());
						startActivity(next);
					}
				} else if (url.contains("album&id=")) {
					// The album id is taken the same way, and the detail screen is built with it
					// and four empty strings.
					String[] sarr = url.split("album&id=");
					String album_id = sarr[1];
					if (album_id != null) {
						Log.i("", "album_id: " + album_id);
						Intent next = new Intent();
						next.addFlags(67108864);

						AlbumDetailActivity ada = new AlbumDetailActivity(
								album_id, "", "", "", "");
						next.setClass(context, ada.getClass());
						startActivity(next);
					}
				}
				// Returning true for every link keeps the WebView from loading any URL itself, so
				// links that match neither marker do nothing.
				return true;
			}
		};

		((WebView) findViewById(R.id.bio_webview)).setWebViewClient(myWebClient);

		requestBioArtist();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		/* Setting nav bar */
		bishop.setNavBarHandler(this);
		bishop.getnavBarListener().setOnIconID(-1);

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.errorDialog = this.errorDialog;
		super.onClick(dialog, which);
		// Finishing after the parent handles the button means dismissing the no-bio alert also
		// leaves this screen.
		finish();
	}

	private void requestBioArtist() {

		// The cancel button of this progress dialog reports to onClick above.
		progressDialog = NapUtils.showProgressDialogWithButton(
				BioViewActivity.this,
				getText(R.string.progress_dialog_loading_text),
				getText(R.string.cancel_text), BioViewActivity.this);

		networkController = NetworkController.getInstance();
		// artistNapTrack must be set before this activity starts, since both the title and the
		// request read it.
		networkController.getBioByArtistTransaction_(
				AppVariables.artistNapTrack.artistId, this);
		isInConnectingState = true;

	}

	@Override
	public void netResultReceived(NetworkResponse netres) {
		isInConnectingState = false;
		if (checkNetworkError(netres)) {
			// do nothing, the parent class took care of it
		} else {
			if (reloadAfterLogin(netres)) {
				reload();

			} else {
				if (netres.errorCodeName != null
						&& netres.errorCodeName.trim().equalsIgnoreCase(
								"401 UNAUTHORIZED".trim())) {
					// invalid session
					sessionError();

				} else {

					// cnt stays 0 unless the request succeeded, so a failure, an empty list or any
					// error name all lead to the no-bio alert.
					int cnt = 0;
					if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
						cnt = ((ArrayList<?>) netres.response).size();
					}

					if (netres.responseStatus == NetworkController.NET_RES_FAILURE || cnt < 1
							|| netres.errorCodeName != null) {

						// We have no content
						runOnUiThread(new Runnable() {
							public void run() {

								errorDialog = NapUtils
										.showAlertDialogWithButton(
												context,
												getText(R.string.sorry_no_bio),
												getText(R.string.ok_button_text),
												dialogListener);

							}
						});

					} else {
						// Only the first track's bio is shown. It is inserted as raw HTML into a
						// body styled with black text, blue links, 15px Helvetica and a 30px
						// first-line indent, and loaded with no base URL.
						String data = "<html><head></head><body text=\"#000000\" link=\"#0000FF\" style=\"font-family: Helvetica; font-size:15px; text-indent:30px\">"
								+ ((NapTrack) ((ArrayList<?>) netres.response)
										.get(0)).bio + "</body></html>";
						((WebView) findViewById(R.id.bio_webview))
								.loadDataWithBaseURL(null, data, "text/html",
										"UTF-8", null);
					}

				}
			}
		}
	}
}
