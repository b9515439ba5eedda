/*
 * Shows a screen that previews content passed in the launching intent and posts it, with the
 * user's comment, to the signed-in user's Facebook feed. onCreate reads the intent extras and
 * restores any saved session into the static mFb, which all instances share. It starts
 * authorization at once when no valid session exists. Tapping post hides the keyboard, shows a
 * progress dialog and, 300 ms later, runs postToFB on a new thread; that thread hands back to the
 * UI thread to dismiss the dialog and show a confirmation. The dialog click handler, used by both
 * dialogs, then either finishes the screen or shows a one-time like prompt whose answer is kept in
 * shared preferences.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.facebook.AsyncFacebookRunner;
import com.torraria.bishop.controllers.facebook.BaseDialogListener;
import com.torraria.bishop.controllers.facebook.BaseRequestListener;
import com.torraria.bishop.controllers.facebook.DialogError;
import com.torraria.bishop.controllers.facebook.Facebook;
import com.torraria.bishop.controllers.facebook.FacebookError;
import com.torraria.bishop.controllers.facebook.SessionEvents;
import com.torraria.bishop.controllers.facebook.SessionStore;
import com.torraria.bishop.controllers.facebook.Util;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FBPostEntryActivity extends BishopActivity implements
		View.OnClickListener, DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {

	/**
	 * Static, so it outlives this activity: onCreate creates it only when null, and every later
	 * instance reuses it along with whatever session it holds.
	 */
	public static Facebook mFb;

	private ImageView albumImage;
	/**
	 * Shared by all instances; loadAlbumImage sets it and resets it to null when loading fails.
	 */
	private static Bitmap albumImageBitmap = null;
	private TextView shareText;
	private TextView linkText;
	private EditText commentEditText;
	private ScrollView scrollView;
	private Button postButton;
	private LinearLayout fbLikeLayout;
	private Button likeButton;
	private Button noThanksButton;

	protected AnimationDrawable animation;

	private Context context;

	/**
	 * Read from the intent with a default of 0; it picks both the preview image in loadAlbumImage
	 * and the picture URL template in postToFB.
	 */
	private int contentType;
	private String shareComment;
	private String shareContent;
	private String shareLink;
	private String fullShareText;
	private String contentArtId;
	private String mFacebookAccessToken;

	/**
	 * Created with the activity on the UI thread, so runnables posted here run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Only fbInit registers this listener with SessionEvents.
	 */
	private SessionListener mSessionListener = new SessionListener();
	public AsyncFacebookRunner mAsyncRunner;

	/**
	 * Passed to every authorize2 call; fbInit can replace it.
	 */
	private String[] mPermissions = { "publish_stream" };

	/**
	 * The same object as this, kept so the anonymous click listener in onCreate can pass the
	 * activity as the progress dialog's button listener.
	 */
	final DialogInterface.OnClickListener dialogListener = this;
	private AlertDialog alertDialog = null;

	/**
	 * Scrolls the form to its bottom; onClick posts it 400 ms after the comment field is tapped.
	 */
	private Runnable scrolldown = new Runnable() {
		@Override
		public void run() {
			scrollView.fullScroll(View.FOCUS_DOWN);
		}
	};

	private Runnable scrollup = new Runnable() {
		@Override
		public void run() {
			scrollView.fullScroll(View.FOCUS_UP);
		}
	};

	/**
	 * Starts on the handler thread but hands postToFB to a new thread, because mFb.request returns
	 * its response synchronously and would otherwise block the UI thread during the network call.
	 */
	private Runnable postToFB = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					postToFB();
				}
			}).start();
		}
	};

	private Runnable onAnimationFinish = new Runnable() {

		@Override
		public void run() {
			findViewById(R.id.title_bar_anime_layout).setVisibility(View.GONE);
			finish();
		}
	};

	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		context = this;

		setContentView(R.layout.fb_post_entry_view);

		((TextView) findViewById(R.id.title_bar_title))
				.setText("Share with Facebook");

		// Returning true for every editor action consumes it, so the keyboard's action key does
		// nothing further.
		commentEditText = (EditText) findViewById(R.id.fb_post_entry_eidt_text);
		commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				return true;
			}
		});

		commentEditText.setOnClickListener(this);

		fbLikeLayout = (LinearLayout) findViewById(R.id.fb_like_torraria_layout);
		likeButton = (Button) findViewById(R.id.fb_like_torraria_like_btn);
		likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Both the like and no-thanks buttons store the same flag, so either answer keeps
				// the prompt from showing after later posts.
				SharedPreferences settings = getSharedPreferences(
						"com.torraria.bishop", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("facebook_like_on_torraria", true);
				editor.commit();

				fbLikeLayout.setVisibility(View.GONE);
				// The page depends on AppVariables.country_code: GB and DE (case-insensitive) each
				// get their own page and any other code gets the default. It opens in whatever app
				// handles ACTION_VIEW, and then this screen finishes.
				String redeemCodeURL = "http://www.facebook.com/ExampleMusic";
				if (AppVariables.country_code.equalsIgnoreCase("GB")) {
					redeemCodeURL = "http://www.facebook.com/examplemusic.co.uk";
				} else if (AppVariables.country_code.equalsIgnoreCase("DE")) {
					redeemCodeURL = "http://www.facebook.com/examplemusic.de";
				}
				Intent redeemCodeIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(redeemCodeURL));
				startActivity(redeemCodeIntent);
				finish();
			}
		});

		noThanksButton = (Button) findViewById(R.id.fb_like_torraria_no_btn);
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SharedPreferences settings = getSharedPreferences(
						"com.torraria.bishop", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("facebook_like_on_torraria", true);
				editor.commit();

				fbLikeLayout.setVisibility(View.GONE);
				finish();
			}
		});

		postButton = (Button) findViewById(R.id.fb_post_entry_button);
		shareText = (TextView) findViewById(R.id.fb_post_entry_text);
		linkText = (TextView) findViewById(R.id.fb_post_entry_link_text);
		albumImage = (ImageView) findViewById(R.id.fb_post_entry_image);
		scrollView = (ScrollView) findViewById(R.id.fb_post_entry_scrollview);
		postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(commentEditText.getWindowToken(),
						0);

				// The dialog's cancel button goes to onClick(DialogInterface, int) through
				// dialogListener.
				progressDialog = NapUtils.showProgressDialogWithButton(context,
						getText(R.string.progress_dialog_loading_text),
						getText(R.string.cancel_text), dialogListener);

				// Removing the pending runnable first means several taps within 300 ms start only
				// one post.
				mHandler.removeCallbacks(postToFB);
				mHandler.postDelayed(postToFB, 300);
			}
		});
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Only the first instance builds the client and its async runner; later instances keep
		// both as they are.
		if (mFb == null) {
			mFb = new Facebook("YOUR_FACEBOOK_APP_ID");
			mAsyncRunner = new AsyncFacebookRunner(mFb);
		}

		// The saved token must be loaded into mFb before the isSessionValid check below.
		SessionStore.restore(mFb, this);
		SessionEvents.addAuthListener(new FBAuthListener());
		SessionEvents.addLogoutListener(new FBLogoutListener());

		Intent intent = getIntent();
		// With no intent, finish is requested but onCreate goes on with null share fields.
		if (null != intent) {
			shareContent = intent.getStringExtra("share_content");
			shareLink = intent.getStringExtra("share_link");
			contentType = intent.getIntExtra("share_content_type", 0);
			contentArtId = intent.getStringExtra("share_content_art_id");
		} else {
			finish();
		}

		loadAlbumImage();

		shareText.setText(shareContent);
		linkText.setText(shareLink);

		// Authorization runs right away when there is no valid session, so postToFB normally finds
		// one.
		if (!mFb.isSessionValid()) {
			mFb.authorize2(this, mPermissions, new LoginDialogListener());
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only clicks from the comment field act here; removing before posting leaves a single pending
	 * scroll.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.fb_post_entry_eidt_text) {
			mHandler.removeCallbacks(scrolldown);
			mHandler.postDelayed(scrolldown, 400);
		}
	}

	/**
	 * User playlists get a bundled image; other types load cached art by contentArtId. If loading
	 * runs out of memory or throws, the bitmap stays null and the view keeps its layout image.
	 */
	private void loadAlbumImage() {
		if (contentType == AppConstants.type_share_user_playlist) {
			albumImage.setImageResource(R.drawable.no_image_fs);
		} else {
			try {
				albumImageBitmap = NapFileUtils.cachedImageForId(contentArtId,
						false);
			} catch (OutOfMemoryError e) {
				albumImageBitmap = null;
			} catch (Exception ex) {
				albumImageBitmap = null;
				ex.printStackTrace();
			}

			if (albumImageBitmap != null) {
				// The background is cleared only when real art is shown.
				albumImage.setBackgroundResource(R.drawable.transparent);
				albumImage.setImageBitmap(albumImageBitmap);
			}
		}
	}

	/**
	 * Runs on a worker thread. With a valid session it posts the comment and content to me/feed
	 * and counts any response other than null, empty or "false" as success. Without a session it
	 * restarts authorization on the UI thread. In every case the progress dialog is dismissed at
	 * the end, and the confirmation appears only on success.
	 */
	private void postToFB() {
		String response = null;
		boolean result = false;

		if (mFb.isSessionValid()) {
			try {
				shareComment = commentEditText.getText().toString();
				if (shareComment == null) {
					fullShareText = shareContent;
				} else {
					// A comment of "Great" with content "Song X" gives "Great" followed by a blank
					// line and then "Song X".
					fullShareText = shareComment + "\n\n" + shareContent;
				}

				// Its result is discarded; only the feed POST decides success.
				mFb.request("me");
				Bundle parameters = new Bundle();
				parameters.putString("message", fullShareText);
				parameters.putString("name", "Shared from Torraria on Android");
				parameters.putString("link", shareLink);
				// Torraria playlists use the playlist template and every other type uses the album
				// template; String.format fills in contentArtId and then the country code.
				String shareImageUrl = AppConstants.shareAlbumImageURL;
				if (contentType == AppConstants.type_share_torraria_playlist) {
					shareImageUrl = AppConstants.sharePlaylistImageURL;
				}
				shareImageUrl = String.format(shareImageUrl, contentArtId,
						AppVariables.country_code);
				parameters.putString("picture", shareImageUrl);
				response = mFb.request("me/feed", parameters, "POST");
				if (response != null && !response.equals("")
						&& !response.equals("false")) {
					result = true;
				} else {
					Log.e("Error", "Blank response");
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.title_bar_anime_layout).setVisibility(
								View.GONE);
					}
				});
			}
		} else {
			// authorize2 needs the activity, so it is run on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					mFb.authorize2(FBPostEntryActivity.this, mPermissions,
							new LoginDialogListener());
					findViewById(R.id.title_bar_anime_layout).setVisibility(
							View.GONE);
				}
			});
		}

		// Copied into a final local so the anonymous runnable can read it.
		final boolean posted = result;
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				if (posted) {
					// The activity is passed as both the click and the cancel listener, so closing
					// the confirmation either way lands in onClick or onCancel below.
					alertDialog = NapUtils.showAutoCloseAlertDialogWithButton(
							FBPostEntryActivity.this,
							getText(R.string.shared_on_facebook), "OK",
							FBPostEntryActivity.this, FBPostEntryActivity.this);
				}
			}
		});
	}

	/**
	 * Used by the progress dialog's cancel button and by the confirmation. After the base
	 * handling, it finishes if the like prompt was already answered and otherwise shows the
	 * prompt, whose buttons finish the screen.
	 */
	public void onClick(DialogInterface dialog, int which) {

		super.onClick(dialog, which);
		SharedPreferences settings = getSharedPreferences(
				"com.torraria.bishop", Context.MODE_PRIVATE);
		boolean fb_like_torraria = settings.getBoolean(
				"facebook_like_on_torraria", false);
		if (fb_like_torraria) {
			finish();
		} else {
			fbLikeLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		SharedPreferences settings = getSharedPreferences(
				"com.torraria.bishop", Context.MODE_PRIVATE);
		boolean fb_like_torraria = settings.getBoolean(
				"facebook_like_on_torraria", false);
		if (fb_like_torraria) {
			finish();
		}
	}

	/**
	 * Replaces the client, permissions and handler, and registers mSessionListener so that sign-in
	 * saves the session and sign-out clears it.
	 */
	public void fbInit(Facebook fb, String[] permissions) {
		mFb = fb;
		mPermissions = permissions;
		mHandler = new Handler();
		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
	}

	/**
	 * Handle a login / logout checking the current state first.
	 */
	public void fbLoginOrOut() {
		Log.e("", "mFb.isSessionValid(): " + mFb.isSessionValid());
		if (mFb.isSessionValid()) {
			Log.i("", "mFb.logout");
			SessionEvents.onLogoutBegin();
			// Logout runs asynchronously, and LogoutRequestListener reports the finish back on
			// mHandler.
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
			asyncRunner.logout(context, new LogoutRequestListener());
		} else {
			Log.i("", "mFb.login");
			mFb.authorize2(this, mPermissions, new LoginDialogListener());
		}
	}

	/**
	 * Send the authorization request callback on to the Facebook object.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only this request code with RESULT_OK reaches authorizeCallback; cancelled or other
		// results stop here.
		if (requestCode == 32665) {
			if (resultCode == RESULT_OK) {
				mFb.authorizeCallback(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Saves the session on completion and ignores errors and cancellation.
	 */
	public class AuthorizeListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			SessionStore.save(mFb, context);
		}

		public void onFacebookError(FacebookError e) {
		}

		@Override
		public void onError(DialogError error) {
		}

		@Override
		public void onCancel() {
		}

	}

	/**
	 * Registered in onCreate; it saves the session on success and only logs a failure.
	 */
	public class FBAuthListener implements SessionEvents.AuthListener {

		public void onAuthSucceed() {
			SessionStore.save(mFb, FBPostEntryActivity.this.context);
			Log.d("Facebook", "You have logged in! ");
		}

		public void onAuthFail(String error) {
			Log.d("Facebook", "Login Failed: " + error);
		}
	}

	/**
	 * When a post_id comes back, the post is fetched through mAsyncRunner and
	 * WallPostRequestListener logs the result.
	 */
	public class FBDialogListener extends BaseDialogListener {

		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			if (postId != null) {
				Log.d("Facebook", "Dialog Success! post_id=" + postId);
				mAsyncRunner.request(postId, new WallPostRequestListener());
			} else {
				Log.d("Facebook", "No wall post made");
			}
		}
	}

	public class FBLogoutListener implements SessionEvents.LogoutListener {
		public void onLogoutBegin() {
			Log.d("Facebook", "Logging out...");
		}

		public void onLogoutFinish() {
			Log.d("Facebook", "You have logged out! ");
		}
	}

	/**
	 * Parses the response and reads "name"; JSON and Facebook errors are only logged.
	 */
	public class FBRequestListener extends BaseRequestListener {
		public void onComplete(final String response) {
			try {
				Log.d("Facebook", "Response: " + response.toString());
				JSONObject json = Util.parseJson(response);
				final String name = json.getString("name");
				FBPostEntryActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("Facebook", "Hello there, " + name + "!");
					}
				});
			} catch (JSONException e) {
				Log.w("Facebook", "JSON Error in response");
			} catch (FacebookError e) {
				Log.w("Facebook", "Facebook Error: " + e.getMessage());
			}
		}
	}

	/**
	 * Dismisses the progress dialog, reads "src" from the response and shows an alert on the UI
	 * thread; parse errors are only logged.
	 */
	public class FBUploadListener extends BaseRequestListener {
		public void onComplete(final String response) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Log.d("Facebook-Example", "Response: " + response.toString());
				JSONObject json = Util.parseJson(response);
				final String src = json.getString("src");
				FBPostEntryActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("Facebook",
								"Hello there, photo has been uploaded at \n"
										+ src);
					}
				});

				FBPostEntryActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(FBPostEntryActivity.this.context)
								.setMessage(
										"Facebook\n\n"
												+ "The photo has been uploaded!")
								.setNeutralButton("Ok", null).show();
					}
				});

			} catch (JSONException e) {
				Log.w("Facebook", "JSON Error in response");
			} catch (FacebookError e) {
				Log.w("Facebook", "Facebook Error: " + e.getMessage());
			}
		}

	}

	/**
	 * Saves the session before announcing success; a Facebook error, a dialog error and a cancel
	 * are all reported as login errors.
	 */
	public final class LoginDialogListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			SessionStore.save(mFb, FBPostEntryActivity.this.context);
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Used by fbLoginOrOut's logout request.
	 */
	public class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	/**
	 * Only registered through fbInit; a successful sign-in saves the session and a finished logout
	 * clears the stored one.
	 */
	private class SessionListener implements SessionEvents.AuthListener,
			SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			SessionStore.save(mFb, FBPostEntryActivity.this.context);
		}

		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {

		}

		public void onLogoutFinish() {
			SessionStore.clear(FBPostEntryActivity.this.context);
		}
	}

	public class WallPostDeleteListener extends BaseRequestListener {
		public void onComplete(final String response) {
			// Only the exact body "true" counts as a deletion.
			if (response.equals("true")) {
				Log.d("Facebook", "Successfully deleted wall post");
				FBPostEntryActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("Facebook", "Deleted Wall Post");
					}
				});
			} else {
				Log.d("Facebook", "Could not delete wall post");
			}
		}
	}

	public class WallPostRequestListener extends BaseRequestListener {
		public void onComplete(final String response) {
			Log.d("Facebook", "Got response: " + response);
			// If parsing fails, "<empty>" is logged in place of the message.
			String message = "<empty>";
			try {
				JSONObject json = Util.parseJson(response);
				message = json.getString("message");
			} catch (JSONException e) {
				Log.w("Facebook", "JSON Error in response");
			} catch (FacebookError e) {
				Log.w("Facebook", "Facebook Error: " + e.getMessage());
			}
			final String text = "Your Wall Post: " + message;
			FBPostEntryActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					Log.d("Facebook", text);
				}
			});
		}
	}

}
