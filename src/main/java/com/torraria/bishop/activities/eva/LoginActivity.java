/*
 * Shows the sign-in screen, fills its fields from the user record that DatabaseController loads
 * into AppVariables.user, and then either signs in automatically or waits for the sign-in button.
 * validateAccount starts a login request through NetworkController with this activity as the
 * result handler and sets the inherited isInConnectingState flag. netResultReceived clears that
 * flag and, on success, saves the user and moves to ExploreActivity unless loginRequired is set.
 * The launch extras sessionTimeOut, logout and loginRequired change this flow. Across a
 * configuration change the field text and the connecting flag are saved, the pending request is
 * closed, and the request is sent again on restore.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapUtils;

public class LoginActivity extends BishopActivity  implements NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener{
	private DatabaseController databaseController;
	/**
	 * Text of the two fields as restored from saved state; these are written only in
	 * onRestoreInstanceState.
	 */
	private String id;
	private String password;
	// flag indicating whether login is called from a timer or from within the app(We dont need to end up in the explore page here)
	private boolean loginRequired = false;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The flag is saved before it is cleared below, so onRestoreInstanceState can tell that a
		// login was in progress.
		savedInstanceState.putBoolean("isInConnectingState", isInConnectingState);
		// A pending login is closed here, and the restored instance sends it again instead.
		if(isInConnectingState)
		{
			//tries to reset the network
			networkController.closeNetwork();
		}
		isInConnectingState = false;
		if(progressDialog != null)
			progressDialog.dismiss();
		// we want to save the value of the two editfields in id and password fields
		savedInstanceState.putString("Id", ((EditText) findViewById(R.id.id_field)).getText().toString());
		savedInstanceState.putString("Password", ((EditText) findViewById(R.id.passwd_field)).getText().toString());

		super.onSaveInstanceState(savedInstanceState);
	}
	

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		id = savedInstanceState.getString("Id");
		password = savedInstanceState.getString("Password");
		((EditText) findViewById(R.id.id_field)).setText(id);
		((EditText) findViewById(R.id.passwd_field)).setText(password);
		// validateAccount sends the id and password held in AppVariables.user, not the text just
		// put back into the fields, and does nothing if that id is empty.
		if(savedInstanceState.getBoolean("isInConnectingState"))
			validateAccount();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate gets a new bundle that carries only no_init_session=true and never the
		// real savedInstanceState. Field values come back through onRestoreInstanceState instead.
		Bundle localBundle = new Bundle();
        localBundle.putBoolean("no_init_session", true);
        super.onCreate(localBundle);
        Log.d("", "------------------login screen created-----------");
		databaseController = DatabaseController.getInstance(this);
		setContentView(R.layout.login_screen);

		// Only the logout extra clears this; it gates the automatic sign-in check further down.
		boolean isAutoLogin = true;

		// The stored user replaces the global AppVariables.user, which the fields, the checkbox
		// and every later request read from.
		AppVariables.user = databaseController.loadUser();
		Log.d("","user:"+AppVariables.user.id);
		Log.d("","auth id:"+AppVariables.user.authId);
		Log.d("","auto login:"+AppVariables.user.isAutoLoginOn);
		Log.d("","expires:"+AppVariables.user.expires);

		// button to sign in to the service
		((Button) findViewById(R.id.signin_button)).setOnClickListener(this);

		((CheckBox) findViewById(R.id.checkbox_login)).setOnClickListener(this);	

		((EditText) findViewById(R.id.id_field)).setText(AppVariables.user.id);

		((EditText) findViewById(R.id.passwd_field)).setText(AppVariables.user.passwd);

		((TextView) findViewById(R.id.app_version_text)).setText(AppVariables.versionNum);
		
		((CheckBox) findViewById(R.id.checkbox_login)).setChecked(AppVariables.user.isAutoLoginOn);
		
		// Stored credentials are shown only when auto login is on; otherwise both fields start
		// empty, although AppVariables.user still holds them.
		if(!AppVariables.user.isAutoLoginOn)
		{
			((EditText) findViewById(R.id.id_field)).setText("");
			((EditText) findViewById(R.id.passwd_field)).setText("");
		}
			
		// session actions
		Intent intent = getIntent();
		if(intent != null)
		{
			// Only the first matching extra takes effect. A session timeout forces loginRequired
			// and shows a notice, logout turns off auto login for this launch only, and
			// loginRequired alone skips the move to ExploreActivity after sign-in.
			if(intent.getBooleanExtra("sessionTimeOut", false))
			{
				loginRequired = true;
				runOnUiThread(new Runnable() {
					public void run() {
						String errorMsg = "Please sign in again, your account timed out due to inactivity or you signed in at another location.";

						NapUtils.showAlertDialogWithButton(context_, errorMsg, "OK",dialogListener_);
					}
				});
			}
			else if(intent.getBooleanExtra("logout", false))
				isAutoLogin = false;
			else if(intent.getBooleanExtra("loginRequired", false))
				loginRequired = true;
		}

		// Auto login needs all of these: no logout extra, the stored auto-login flag, an auth id
		// other than anonymous_user, and a non-null id and password. For example, a user with
		// isAutoLoginOn true but authId anonymous_user stays on this screen.
		if(isAutoLogin && AppVariables.user.isAutoLoginOn&& !"anonymous_user".equals(AppVariables.user.authId)  && AppVariables.user.id!= null && AppVariables.user.passwd != null )
		{
			if(!isInConnectingState)
				validateAccount();
		}
		((Button) findViewById(R.id.not_reg_button)).setOnClickListener(this);	
		
		((Button) findViewById(R.id.redeem_code_button)).setOnClickListener(this);	
		
	}

	@Override
	public void netResultReceived(NetworkResponse netres) {
		// Responses that carry an artist name are handled first, whatever the connecting state, so
		// they never reach the login handling.
		if(netres.responseStatus == NetworkController.NET_RES_SUCCESS && netres.artistName != null )
			showFavoriteToast();
		else if(isInConnectingState)
		{
			// Only login responses are acted on, but any response that arrives while connecting
			// still ends the connecting state and dismisses the progress dialog below.
			if(netres.requestType == NetworkController.CMD_LOGIN )
			{
			if(netres.responseStatus == NetworkController.NET_RES_SUCCESS)
			{
				databaseController.saveUser(AppVariables.user);
				loadLocalQueue();
				// With loginRequired the activity finishes without starting ExploreActivity;
				// otherwise ExploreActivity is started with CLEAR_TOP before finish.
				if(!loginRequired)
				{
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(this, ExploreActivity.class);
					startActivity(intent);
				}
				finish();
			}
			else
			{

				// The server's message is shown when the response has one; the resource text is
				// used only when it has none.
				final String s = netres.message != null ? netres.message : (String)getText(R.string.account_validation_failure_text);
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(LoginActivity.this).setMessage(s).setNeutralButton(getText(R.string.ok_button_text), null).show();
					}
				});
			}
			}
			isInConnectingState = false;
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

		}
	}
	

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.signin_button)
		{
			Log.d("", "signin button clicked");
			// The trimmed field text is written into the global user before validating, so that is
			// what gets saved on success.
			AppVariables.user.id = ((EditText) findViewById(R.id.id_field)).getText().toString().trim();
			AppVariables.user.passwd = ((EditText) findViewById(R.id.passwd_field)).getText().toString().trim();
			validateAccount();
		}
		else if(v.getId() == R.id.checkbox_login){
			// The flag is flipped from its stored value rather than read from the checkbox, the
			// checkbox is then forced to match, and the new value goes to the database at once.
			if(AppVariables.user.isAutoLoginOn){
				AppVariables.user.isAutoLoginOn=false;
			}else{
				AppVariables.user.isAutoLoginOn=true;
			}
			((CheckBox) findViewById(R.id.checkbox_login)).setChecked(AppVariables.user.isAutoLoginOn);
			// update data base
			databaseController.updateUserAutoLogin(AppVariables.user.isAutoLoginOn);
			
			Log.e("", "isAutoLoginOn" + AppVariables.user.isAutoLoginOn);
			
		}
		else if(v.getId() == R.id.not_reg_button){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse("http://www.torraria.com/redeem?codestr=GOOGLETVANDROIDAPPUS&naps_app_id=YOUR_APP_ID");
			intent.setData(u);
			startActivity(intent);
			
		}
		else if(v.getId() == R.id.redeem_code_button){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse("http://www.torraria.com/redeem?naps_app_id=YOUR_APP_ID");
			intent.setData(u);
			startActivity(intent);
			
		}
	}

	private void validateAccount()
	{
		// An empty id leaves the screen idle, with no dialog and no request. The id must be
		// non-null here.
		if(!AppVariables.user.id.equalsIgnoreCase(""))//only non-empty ids are sent to the server
		{
			// Cancelling this progress dialog calls onClick(DialogInterface, int) on this
			// activity, which hands the event to the superclass.
			progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);
			networkController = NetworkController.getInstance();
			networkController.loginTransaction_ (AppVariables.user.id, AppVariables.user.passwd, this);
			// This is set after the request is issued. netResultReceived ignores login results
			// unless it is true.
			isInConnectingState = true;
			
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		errorDialog = this.errorDialog;
		super.onClick(dialog,which);
	}

}
