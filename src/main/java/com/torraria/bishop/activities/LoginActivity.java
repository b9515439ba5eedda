/*
 * Runs the sign-in screen. It fills the id and password fields from the stored user, then may
 * start an automatic login or, for a registration launch URI, a session update. Network replies
 * return through netResultReceived, which chains the requests: a successful login or session
 * update saves the user and asks for user privileges, and a successful privileges reply saves the
 * user again and, unless the caller required a login, broadcasts a widget update and opens
 * ExploreActivity. The inherited isInConnectingState flag is set by every request method and
 * cleared when a chain ends, and replies that arrive while it is false are ignored.
 */
package com.torraria.bishop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import com.torraria.bishop.util.PreviousAPIHandler;

/**
 * The activity is its own network callback and its own click, dialog-button and focus listener, so
 * every listener registered below is this one instance.
 */
public class LoginActivity extends BishopActivity implements NetResultHandler, View.OnClickListener, DialogInterface.OnClickListener,
View.OnFocusChangeListener {

    /**
     * Set in onCreate and used to load the user, save it after each successful reply, and store
     * the auto-login flag.
     */
    private DatabaseController databaseController;
    /**
     * Set, with password, from the saved bundle in onRestoreInstanceState and written back into
     * the text fields there.
     */
    private String id;
    private String password;
    /**
     * When true, a successful privileges reply only finishes this activity instead of opening
     * ExploreActivity; set from the sessionTimeOut or loginRequired launch extras.
     */
    private boolean loginRequired = false;
    /**
     * Set once a registration session key from the launch URI has been sent, which keeps the first
     * auto-login branch in onCreate from also starting a login.
     */
    private boolean handledOpcode = false;
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saves whether a request was in flight, then closes the network and clears the flag so
        // this instance ignores any late reply; the recreated activity uses the saved flag to
        // start validation again.
        savedInstanceState.putBoolean("isInConnectingState", isInConnectingState);
        if (isInConnectingState)
            networkController.closeNetwork();
        isInConnectingState = false;

        if (progressDialog != null)
            progressDialog.dismiss();

        // The field text is saved rather than AppVariables.user, so edits that were never
        // submitted survive recreation.
        savedInstanceState.putString("Id", ((EditText)findViewById(R.id.id_field)).getText().toString());
        savedInstanceState.putString("Password", ((EditText)findViewById(R.id.passwd_field)).getText().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    /*
     * Restore instance state when the activity is recreated
     */

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // id and password are written back into the fields here because onCreate hands the
        // superclass a fresh bundle, not the saved state.
        this.id = savedInstanceState.getString("Id");
        this.password = savedInstanceState.getString("Password");

        ((EditText)findViewById(R.id.id_field)).setText(id);
        ((EditText)findViewById(R.id.passwd_field)).setText(password);

        // The login is restarted from scratch; validateAccount sends the credentials in
        // AppVariables.user, not the restored field text.
        if (savedInstanceState.getBoolean("isInConnectingState")) {
            validateAccount();
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass receives a new bundle holding only no_init_session=true instead of the
        // saved state.
        Bundle savedInstanceState_ = new Bundle();
        savedInstanceState_.putBoolean("no_init_session", true);
        super.onCreate(savedInstanceState_);
        
        this.databaseController = DatabaseController.getInstance(this);
        
        setContentView(R.layout.login_screen);

        // The stored user becomes the shared AppVariables.user, which every later step in this
        // class reads and changes.
        AppVariables.user = databaseController.loadUser();

        if( findViewById(R.id.title_bar_title) != null){
            // When the layout has a title bar, its text is replaced by a large logo chosen from
            // appOwner (compared ignoring case), and the separate logo view loses its drawable.
            if (AppVariables.appOwner.equalsIgnoreCase("dell")) {
                ((TextView)findViewById(R.id.title_bar_title)).setText("");
                ((TextView)findViewById(R.id.title_bar_title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.torraria_dell_stage_logo_large,0,0,0);
                ((TextView)findViewById(R.id.title_bar_logo)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            } else {
                ((TextView)findViewById(R.id.title_bar_title)).setText("");
                ((TextView)findViewById(R.id.title_bar_title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.torraria_logo_large,0,0,0);
                ((TextView)findViewById(R.id.title_bar_logo)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }
            ((TextView)findViewById(R.id.title_bar_title)).setGravity(Gravity.LEFT);
            ((TextView)findViewById(R.id.title_bar_logo)).setVisibility(View.VISIBLE);
        }

        ((Button)findViewById(R.id.signin_button)).setOnClickListener(this);
        ((Button)findViewById(R.id.play_offline_button)).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.checkbox_login)).setOnClickListener(this);
        ((Button)findViewById(R.id.not_reg_text)).setOnClickListener(this);
        ((Button)findViewById(R.id.redeem_code_text)).setOnClickListener(this);

        ((Button)findViewById(R.id.not_reg_text)).setOnFocusChangeListener(this);
        ((Button)findViewById(R.id.redeem_code_text)).setOnFocusChangeListener(this);

        ((EditText)findViewById(R.id.id_field)).setText(AppVariables.user.id);
        ((EditText)findViewById(R.id.passwd_field)).setText(AppVariables.user.passwd);
        ((TextView)findViewById(R.id.app_version_text)).setText(AppVariables.versionNum);
        ((CheckBox)findViewById(R.id.checkbox_login)).setChecked(AppVariables.user.isAutoLoginOn);

        // Without auto-login the fields start empty, though AppVariables.user still holds the
        // stored credentials.
        if (!AppVariables.user.isAutoLoginOn){
            ((EditText)findViewById(R.id.id_field)).setText("");
            ((EditText)findViewById(R.id.passwd_field)).setText("");
        } 

        // Only the logout extra turns this off, so returning after a logout never signs in again
        // automatically.
        boolean checkAutoLogin = true;
        Intent intent = getIntent();
        if (intent != null){
            // A session timeout shows an alert and returns before any auto-login check, so the
            // user has to sign in by hand.
            if (intent.getBooleanExtra("sessionTimeOut", false)) {
                loginRequired = true;
                runOnUiThread(new Runnable() {

                    public void run() {
                        String errorMsg = (String) getText(R.string.session_timeout_msg);
                        NapUtils.showAlertDialogWithButton(context_, errorMsg, "OK", dialogListener_);
                    }
                });
                return;
            } else if (intent.getBooleanExtra("logout", false)) {
                checkAutoLogin = false;
            } else if (intent.getBooleanExtra("loginRequired", false))
                loginRequired = true;
            else {

                // Handle a registration opcode passed in the launch URI
                final Uri opcodeUri =  intent.getData();
                if (opcodeUri != null) {
                	// For example, a launch URI whose query holds op=Registration and a non-empty
                	// sessionKey starts a session update; op is compared ignoring case, and an
                	// empty key is ignored.
                	String opcode = opcodeUri.getQueryParameter("op");
                    if (opcode != null && opcode.equalsIgnoreCase("registration")) {
                    	String sessionKey = opcodeUri.getQueryParameter("sessionKey");
                        if (sessionKey != null && sessionKey.length() > 0) {
                        	handledOpcode = true;
                        	requestUpdateSession(sessionKey);
                        }
                    }
                }
            }
        }

        final String mId = ((EditText)findViewById(R.id.id_field)).getText().toString();
        final String mPwd = ((EditText)findViewById(R.id.passwd_field)).getText().toString();

        // Auto-login is considered only if the fields or the stored user hold both an id and a
        // password of at least one character.
        if ((mId.length() >= 1 && mPwd.length() >= 1)
                || (AppVariables.user.id.length() >= 1 && AppVariables.user.passwd.length() >= 1)) {

            if (!handledOpcode && checkAutoLogin && AppVariables.user.isAutoLoginOn
                    && AppVariables.user.id != null && AppVariables.user.id.length() > 0
                    && AppVariables.user.passwd != null && AppVariables.user.passwd.length() > 0
                    && !isInConnectingState) {
                validateAccount();
            }

            // validateAccount above sets isInConnectingState, so this check starts a login only
            // when the first branch did not; unlike that branch it accepts empty but non-null
            // credentials, ignores handledOpcode, and skips a user whose authId is anonymous_user.
            if (checkAutoLogin && (AppVariables.user.isAutoLoginOn && !"anonymous_user".equals(AppVariables.user.authId)
                && AppVariables.user.id != null 
                && AppVariables.user.passwd != null 
                && !isInConnectingState)) {
                validateAccount();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The progress dialog is tied to this window, so it is dismissed whenever the activity
        // pauses or is destroyed.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null)
            progressDialog.dismiss();
    }
    
    /**
     * Callback from the NetworkController
     */
    public void netResultReceived(final NetworkResponse netres) {
    	// Replies are dropped unless a request is in flight, and the method also returns early
    	// when checkNetworkError reports an error for the reply.
    	if (!isInConnectingState) 
    		return;
        else if (checkNetworkError(netres))
            return;

        // 1 and 35: login / session update, 34: user privileges
        if (netres.requestType == NetworkController.CMD_LOGIN
                || netres.requestType == NetworkController.CMD_UPDATE_SESSION) {
            
            // On success the country code and authId go to private preferences, the user and local
            // queue are handled, and privileges are requested; the early return keeps
            // isInConnectingState true so the privileges reply is accepted.
            if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
            	SharedPreferences.Editor editor = getSharedPreferences("com.torraria.bishop", MODE_PRIVATE).edit();
            	editor.putString("country_code",AppVariables.country_code);
            	editor.putString("temp_auth_id", AppVariables.user.authId);
            	editor.commit();
            	
                this.databaseController.saveUser(AppVariables.user);
                loadLocalQueue();
                requestUserPrivileges(AppVariables.user.authId);
                return;

            } else {
                
                final String msg;
            	// A message from the server is preferred; otherwise the generic validation failure
            	// text is shown.
            	if (netres.message != null)
            		msg = netres.message;
            	else
            		msg = (String) this.getText(R.string.account_validation_failure_text);

                // The alert is posted with runOnUiThread because this callback is not assumed to
                // run on the UI thread.
                runOnUiThread(new Runnable() {

                    public void run() {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setMessage(msg)
                                .setNeutralButton(LoginActivity.this.getText(R.string.ok_button_text), null)
                                .show();

                    }
                });
            }
        } else if (netres.requestType == NetworkController.CMD_USER_PRIVILEGES) {
            if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
                
            	// Logs the privilege fields from the reply before they are saved with the user.
            	Log.i("", "user.expiresTime: " + AppVariables.user.expiresTime);
            	Log.i("", "canStream: " + AppVariables.user.canStream);
            	Log.i("", "canCache: " + AppVariables.user.canCache);
            	Log.i("", "exceededAllowedDevices: " + AppVariables.user.exceededAllowedDevices);
                this.databaseController.saveUser(AppVariables.user);

                if (!loginRequired) {
                    // The widget update goes only to receivers registered at runtime, as
                    // FLAG_RECEIVER_REGISTERED_ONLY makes it.
                    final Intent updateIntent = new Intent("com.torraria.bishop.service.musicservicecommand");
                    updateIntent.putExtra("command", "appwidgetupdate");
                    updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    context.sendBroadcast(updateIntent);
                    
                    final Intent next = new Intent();
                    next.putExtra("upgradeUserPrivileges", true);
                    next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    next.setClass(this, ExploreActivity.class);
                    
                    // On SDK levels above 4 the transition is overridden to 0,0 both before
                    // starting and after finishing, so the switch to ExploreActivity shows no
                    // animation.
                    if(Build.VERSION.SDK_INT>4) {
                    	PreviousAPIHandler ph = new PreviousAPIHandler(this);
                    	ph.OverridePendingTransition(0,0);
                    }

                    startActivity(next);
                    finish();
                    
                    if(Build.VERSION.SDK_INT>4) {
                    	PreviousAPIHandler ph = new PreviousAPIHandler(this);
                    	ph.OverridePendingTransition(0,0);
                    }
                }

                this.isInConnectingState = false;

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // The activity finishes even when loginRequired is set, returning to whatever
                // screen asked for the login.
                finish();

            } else {
            	final String msg;
            	if (netres.message != null)
            		msg = netres.message;
            	else
            		msg = (String) this.getText(R.string.account_validation_failure_text);

                runOnUiThread(new Runnable() {

                    public void run() {
                        try {
                            // Any exception raised while building or showing the alert is caught
                            // and dropped, so the callback itself cannot throw from here.
                            new AlertDialog.Builder(LoginActivity.this).setMessage(msg).setNeutralButton(
                                    LoginActivity.this.getText(R.string.ok_button_text), null).show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
        // The shared end for failed replies and privileges success: the flag and dialog are
        // cleared; a successful login or session update skips this through its early return.
        this.isInConnectingState = false;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void onClick(final View v) {
        if (v.getId() == R.id.signin_button) {
            // The trimmed field text is written into AppVariables.user before it is checked, so
            // even a rejected attempt replaces the in-memory credentials.
            AppVariables.user.id = ((EditText)this.findViewById(R.id.id_field)).getText().toString().trim();
            AppVariables.user.passwd = ((EditText)this.findViewById(R.id.passwd_field)).getText().toString().trim();

            // The id is checked first, so when both fields are empty the user is asked for the
            // member name.
            if ((AppVariables.user.id != null && AppVariables.user.id.length() <= 0)
                    || (AppVariables.user.passwd != null && AppVariables.user.passwd.length() <= 0)) {
            	
            	String msg = null;
                if (AppVariables.user.id.length() <= 0) {
                    msg = (String) this.getText(R.string.enter_member_name);
                } else {
                    msg = (String) this.getText(R.string.enter_password);
                }
                final String s = msg;
                runOnUiThread(new Runnable() {

                    public void run() {
                        new AlertDialog.Builder(LoginActivity.this).setMessage(s).setNeutralButton(
                                LoginActivity.this.getText(R.string.ok_button_text), null).show();
                    }
                });
                
            } else {
                validateAccount();
            }

        } else if (v.getId() == R.id.play_offline_button) {
            Intent next = new Intent();
            // Offline mode opens HomeActivity with isOfflineMode set, clears the activities above
            // it and closes this screen without any network request.
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            next.putExtra("isOfflineMode", true);
            next.setClass(this, HomeActivity.class);
            if(Build.VERSION.SDK_INT>4) {
            	PreviousAPIHandler ph = new PreviousAPIHandler(this);
            	ph.OverridePendingTransition(0,0);
            }
            startActivity(next);
            finish();

        } else if (v.getId() == R.id.checkbox_login) {
            // Toggles the in-memory flag, redraws the checkbox from it, and stores the new value
            // at once.
            if (AppVariables.user.isAutoLoginOn) {
                AppVariables.user.isAutoLoginOn = false;
            } else {
                AppVariables.user.isAutoLoginOn = true;
            }
            ((CheckBox)findViewById(R.id.checkbox_login)).setChecked(AppVariables.user.isAutoLoginOn);
            this.databaseController.updateUserAutoLogin(AppVariables.user.isAutoLoginOn);

        } else if (v.getId() == R.id.not_reg_text) {
            Intent next = new Intent();
            // Registration opens on top of this screen, which stays open for the user to return
            // to.
            next.setClass(this, RegistrationActivity.class);
            startActivity(next);
            
        } else if (v.getId() == R.id.redeem_code_text) {
            String redeemCodeURL = "http://www.store.example/redeem?naps_app_id=YOUR_APP_ID&affiliate_id=7&promo_id=MARKET";
        	// The redeem page is opened by whichever app handles ACTION_VIEW for that address.
        	Intent redeemCodeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redeemCodeURL));
        	startActivity(redeemCodeIntent);
        }
    }

    private void validateAccount() {

        // The progress dialog's cancel button reports to this activity's dialog listener, which
        // passes the click to the superclass.
        progressDialog = NapUtils.showProgressDialogWithButton(this, getText(R.string.progress_dialog_loading_text), getText(R.string.cancel_text), this);

        networkController = NetworkController.getInstance();
        // The login uses the credentials already in AppVariables.user, so callers must fill them
        // first; the flag is set after the request is sent.
        networkController.loginTransaction_(AppVariables.user.id, AppVariables.user.passwd, this);
        isInConnectingState = true;
        
    }
    
    private void requestUserPrivileges(final String userId) {
    	networkController = NetworkController.getInstance();
    	// Called only after a successful login or session update, with the authId from that reply.
    	networkController.userPrivilegesTransaction(userId, this);
        isInConnectingState = true;
    }
    
    private void requestUpdateSession(final String sessionKey) {
    	// Also sets handledOpcode itself, so any caller blocks the first auto-login branch in
    	// onCreate.
    	handledOpcode = true;
    	networkController = NetworkController.getInstance();
    	networkController.updateSessionTransaction(sessionKey, this);
        isInConnectingState = true;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Cancel and other dialog button clicks are handled entirely by the superclass.
        super.onClick(dialog, which);
    }

    private void setImageFocusChanged(final int id, final boolean hasFocus) {

        // The two link buttons turn cyan while focused and white otherwise; any other id changes
        // nothing.
        if (id == R.id.not_reg_text) {
            if (hasFocus) {
                ((Button)findViewById(R.id.not_reg_text)).setTextColor(Color.CYAN);
            } else {
                ((Button)findViewById(R.id.not_reg_text)).setTextColor(Color.WHITE);
            }
        } else if (id == R.id.redeem_code_text) {
            if (hasFocus) {
                ((Button)findViewById(R.id.redeem_code_text)).setTextColor(Color.CYAN);
            } else {
                ((Button)findViewById(R.id.redeem_code_text)).setTextColor(Color.WHITE);
            }
        }
    }

    public void onFocusChange(final View v, final boolean hasFocus) {
        // Focus changes are registered only for the two link buttons, and each is passed on by
        // view id.
        setImageFocusChanged(v.getId(), hasFocus);
    }
}
