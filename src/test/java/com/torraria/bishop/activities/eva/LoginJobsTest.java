/*
 * Covers the television sign-in flow: launch from Welcome to Login, a failed and a successful
 * sign-in, signing out to an anonymous session and back in, the options menu's pause and exit
 * items, and a session the server has timed out. Each test starts from Device.start, and most sign
 * in through Device.signIn and build ExploreActivity from the intent it returns. Screens the app
 * starts are taken from the shadow application's queue of started activities, where each
 * getNextStartedActivity call removes one intent, so the order of these calls matters. Server-side
 * state is forced through stubs.MusicServer, and results are read from AppVariables,
 * DatabaseController and MusicPlayerService.
 */
package com.torraria.bishop.activities.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.waitFor;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.service.MusicPlayerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;
import stubs.MusicServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class LoginJobsTest {

	private Application app;

	@Before
	public void setUp() {
		app = Device.start();
	}

	@Test
	public void welcomeLeadsToSignInThenExplore() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, main).setup().get();
		// Welcome finishes at once when launched and leaves the Login intent in the started queue.
		assertTrue(welcome.isFinishing());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

		login.findViewById(R.id.signin_button).performClick();
		// Signing in with empty fields shows no dialog.
		assertNull(dialog());
		login.findViewById(R.id.not_reg_button).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		login.findViewById(R.id.redeem_code_button).performClick();
		// Not-registered and redeem-code each hand an ACTION_VIEW intent to another app; each
		// assert takes one intent off the queue.
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

		type(login, "demo", "wrong");
		login.findViewById(R.id.signin_button).performClick();
		waitFor(() -> "The member name or password is not correct.".equals(dialog()));

		type(login, "demo", "demo");
		login.findViewById(R.id.signin_button).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(ExploreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A successful sign-in finishes Login, starts Explore and stores the user, whose authId is
		// 1001, in the database.
		assertEquals("1001", DatabaseController.getInstance(app).loadUser().authId);
	}

	@Test
	public void userNameButtonSignsOutToAnAnonymousSessionAndBackIn() {
		ExploreActivity explore = signIn();
		Button user = (Button) explore.findViewById(R.id.torraria_main_username);
		assertEquals("demo", user.getText().toString());

		user.performClick();
		assertEquals("Do you want to sign out?", dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Here the negative button is the one that signs out; the app then holds an anonymous user
		// with a non-empty session key.
		waitFor(() -> "anonymous_user".equals(AppVariables.user.authId) && AppVariables.user.sessionKey.length() > 0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("logout", false));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("", ((EditText) login.findViewById(R.id.id_field)).getText().toString());
		// Login opened with the logout flag shows an empty name field and stays open instead of
		// signing in again.
		assertFalse(login.isFinishing());

		// signed out, the button offers to sign in
		ExploreActivity anonymous = Robolectric.buildActivity(ExploreActivity.class).setup().get();
		Button signIn = (Button) anonymous.findViewById(R.id.torraria_main_username);
		assertEquals("Sign In", signIn.getText().toString());
		signIn.performClick();
		assertEquals("Do you want to sign in?", dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Login is started only after an asynchronous step, so the intent is awaited before it is
		// read.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void optionsMenuPausesAndQuits() throws Exception {
		ExploreActivity explore = signIn();
		waitFor(() -> explore.acService != null);
		MusicPlayerService.playerQueue.add(firstTrackOf("300001"));
		// The first track of album 300001 is queued and started through the service by its id, so
		// there is something to pause.
		explore.acService.setTrackSourceWithId(MusicPlayerService.playerQueue.get(0).trackId, true);
		waitFor(() -> playing(explore));

		// Item 0's title shows the current playback state: Pause while playing, Play once stopped.
		assertEquals("Pause", menu(explore).getItem(0).getTitle().toString());
		shadowOf(explore).clickMenuItem(BishopActivity.MENU_STOP_PLAYING);
		assertFalse(explore.acService.isPlaying());
		assertEquals("Play", menu(explore).getItem(0).getTitle().toString());

		shadowOf(explore).clickMenuItem(BishopActivity.MENU_BACK);
		assertEquals("Do you want to exit?", dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> explore.isFinishing());
		// Here too the negative button goes ahead; exiting finishes Explore and sets
		// AppVariables.forceQuit.
		assertTrue(AppVariables.forceQuit);
	}

	@Test
	public void timedOutSessionSendsTheMemberBackToSignIn() {
		// a member who didn't ask to be remembered
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.checkbox_login).performClick();
		type(login, "demo", "demo");
		login.findViewById(R.id.signin_button).performClick();
		waitFor(() -> login.isFinishing());
		// Clearing the queue means the next intent awaited is the one the timeout causes.
		shadowOf(app).clearNextStartedActivities();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The server ends the demo session, so the next request made from Home meets an expired
		// session.
		MusicServer.timeOut("demo");
		home.findViewById(R.id.image_my_top_10_songs).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("sessionTimeOut", false));
		Robolectric.buildActivity(LoginActivity.class, next).setup();
		// Login started with the sessionTimeOut flag shows this message during setup.
		assertEquals("Please sign in again, your account timed out due to inactivity or you signed in at another location.", dialog());
	}

	private ExploreActivity signIn() {
		return Robolectric.buildActivity(ExploreActivity.class, Device.signIn(LoginActivity.class, "demo", "demo")).setup().get();
	}

	private static void type(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.id_field)).setText(name);
		((EditText) login.findViewById(R.id.passwd_field)).setText(password);
	}

	@SuppressWarnings("unchecked")
	private static NapTrack firstTrackOf(String albumId) {
		List<NapTrack> tracks = new ArrayList<NapTrack>();
		// The response arrives through the callback as an untyped list, hence the unchecked cast;
		// waitFor holds until it has filled the list.
		NetworkController.getInstance().trackByAlbumTransaction_(albumId, r -> tracks.addAll((List<NapTrack>) r.response));
		waitFor(() -> !tracks.isEmpty());
		return tracks.get(0);
	}

	private static boolean playing(BishopActivity activity) {
		try {
			// Any exception, such as acService being null, counts as not playing, so polling can
			// go on.
			return activity.acService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	private static RoboMenu menu(BishopActivity activity) {
		// A fresh menu is filled only by onPrepareOptionsMenu, with no call to
		// onCreateOptionsMenu, so its titles show the state at the moment of the call.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}
}
