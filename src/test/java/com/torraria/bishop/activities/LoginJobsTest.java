/*
 * Robolectric tests of the sign-in screen and the sessions it leads to: field checks, wrong and
 * right passwords, the saved profile, automatic sign-in on the next start, the offline and browser
 * links, the registration callback, signing out and a timed-out session. Each test starts with
 * Device.start. launch builds LoginActivity from a launcher intent, and type fills the name and
 * password fields. Results are read from the latest dialog text, from the intents recorded by
 * shadowOf(app), and from the profile stored through DatabaseController.
 */
package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.waitFor;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.model.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;
import stubs.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * Used to resolve string resources and to read the intents the app starts.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
	}

	@Test
	public void signInChecksTheFieldsThenOpensExplore() {
		LoginActivity login = launch();
		// The name is checked before the password: with both empty, only the member-name message
		// is expected.
		login.findViewById(R.id.signin_button).performClick();
		assertEquals(app.getString(R.string.enter_member_name), dialog());

		type(login, "demo", "");
		login.findViewById(R.id.signin_button).performClick();
		assertEquals(app.getString(R.string.enter_password), dialog());

		type(login, "demo", "wrong");
		login.findViewById(R.id.signin_button).performClick();
		// The wrong password is expected to bring back this exact server text, which arrives after
		// the request, hence the wait.
		waitFor(() -> "The member name or password is not correct.".equals(dialog()));

		type(login, "demo", "demo");
		login.findViewById(R.id.signin_button).performClick();
		// A good sign-in finishes the login screen and starts Explore.
		waitFor(() -> login.isFinishing());
		assertEquals(ExploreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Profile saved = DatabaseController.getInstance(app).loadUser();
		// demo's stored profile is expected to carry auth id 1001, with auto-login on and no
		// streaming right.
		assertEquals("1001", saved.authId);
		assertTrue(saved.isAutoLoginOn);
		assertFalse(saved.canStream);
	}

	@Test
	public void rememberedMemberIsSignedInOnTheNextStart() {
		LoginActivity login = launch();
		type(login, "demo", "demo");
		login.findViewById(R.id.signin_button).performClick();
		waitFor(() -> login.isFinishing());
		// Cleared so the next read sees only what the second launch starts.
		shadowOf(app).clearNextStartedActivities();

		LoginActivity next = launch();
		// The second launch gets no typing; it relies on the profile the first sign-in saved to
		// finish on its own and open Explore.
		waitFor(() -> next.isFinishing());
		assertEquals(ExploreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playOfflineOpensHomesOfflinePage() {
		launch().findViewById(R.id.play_offline_button).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		// After Play offline, Home is expected to show flipper child 1.
		assertEquals(1, ((android.widget.ViewFlipper) home.findViewById(R.id.home_screen_flipper)).getDisplayedChild());
	}

	@Test
	public void notRegisteredAndRedeemCodeOpenTheBrowser() {
		LoginActivity login = launch();
		login.findViewById(R.id.redeem_code_text).performClick();
		// Redeem code goes straight to the browser with an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

		login.findViewById(R.id.not_reg_text).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
		// Not registered goes through RegistrationActivity first; its start-trial button opens the
		// registration page and finishes that screen.
		registration.findViewById(R.id.reg_start_trial).performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().contains("mobile_registration.html"));
		assertTrue(registration.isFinishing());
	}

	@Test
	public void registrationCallBackSignsIn() {
		// register hands back a session key, which the callback URI carries in its sessionKey
		// parameter.
		String key = MusicServer.register("newbie", "secret");
		Intent callBack = new Intent(Intent.ACTION_VIEW, Uri.parse("torraria://registration?op=registration&sessionKey=" + key));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, callBack).setup().get();
		waitFor(() -> login.isFinishing());
		assertEquals(ExploreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The key from the callback is expected to be the one stored in the saved profile.
		assertEquals(key, DatabaseController.getInstance(app).loadUser().sessionKey);
	}

	@Test
	public void signingOutStartsAnAnonymousSession() {
		ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, Device.signIn(LoginActivity.class, "demo", "demo")).setup().get();

		shadowOf(explore).clickMenuItem(BishopActivity.MENU_LOGOUT);
		assertEquals("Do you want to sign out?", dialog());
		// The negative button is the one that confirms signing out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Signing out is expected to open an anonymous session, with a non-empty session key.
		waitFor(() -> "anonymous_user".equals(AppVariables.user.authId) && AppVariables.user.sessionKey.length() > 0);
		Intent next = shadowOf(app).getNextStartedActivity();
		// The login intent started after sign-out carries a true "logout" extra.
		assertTrue(next.getBooleanExtra("logout", false));

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("", ((EditText) again.findViewById(R.id.id_field)).getText().toString());
		// With that extra, the login screen stays open with an empty name field instead of signing
		// in again.
		assertFalse(again.isFinishing());
	}

	@Test
	public void timedOutSessionSendsTheMemberBackToSignIn() {
		// a member who signed up on the web: the app holds no password to sign in again with
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("torraria://registration?op=registration&sessionKey=" + MusicServer.register("sleepy", "secret")))).setup().get();
		waitFor(() -> login.isFinishing());
		// Clears the Explore start left by the callback, so the only started activity read below
		// is the one the timeout causes.
		shadowOf(app).clearNextStartedActivities();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		MusicServer.timeOut("sleepy");
		// After the server times the member out, any request from Home is expected to send them
		// back to LoginActivity.
		home.findViewById(R.id.image_my_top_10_songs).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(LoginActivity.class, next).setup();
		// That login screen is expected to show the session timeout message.
		assertEquals(app.getString(R.string.session_timeout_msg), dialog());
	}

	private LoginActivity launch() {
		// Built as the launcher would start the app, so the screen takes its normal start path.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginActivity.class);
		return Robolectric.buildActivity(LoginActivity.class, main).setup().get();
	}

	/**
	 * Sets both fields each time, so an empty password clears any earlier one.
	 */
	private static void type(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.id_field)).setText(name);
		((EditText) login.findViewById(R.id.passwd_field)).setText(password);
	}
}
