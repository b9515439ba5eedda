package stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.Profile;
import com.torraria.bishop.service.MusicPlayerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device around a job test: the app freshly installed (empty database, nobody signed in, nothing
 * queued; the app's static state outlives a test here, a process on a device would not), the stand-in server up and the
 * playback service bound; and the device's main thread, which runs what the app's network threads post to it.
 */
public class Device {

	public static Application start() {
		MusicServer.start();
		ReflectionHelpers.setStaticField(DatabaseController.class, "dbo", null);
		AppVariables.user = new Profile();
		AppVariables.loggedIn = false;
		AppVariables.initialized = false;
		AppVariables.is10ft = false;
		AppVariables.forceQuit = false;
		AppVariables.noRunningActivity = 0;
		AppVariables.country_code = "US";
		AppVariables.appCookies.clear();
		MusicPlayerService.playerQueue.clear();
		MusicPlayerService.shuffleQueue.clear();
		MusicPlayerService.downloadQueue.clear();
		MusicPlayerService.savedAlbums.clear();
		MusicPlayerService.currentSongIndex = 0;
		MusicPlayerService.lastPlayedSongIndex = -1;
		MusicPlayerService.shuffleMode = 0;
		MusicPlayerService.repeatMode = 0;
		Application app = RuntimeEnvironment.getApplication();
		DeviceAudio.install(app);
		return app;
	}

	// the member signs in and is remembered, as the sign-in screen leaves it, with the rights the server gives
	public static void signIn(String name, String password) {
		final int[] answers = { 0 };
		AppVariables.user.id = name;
		AppVariables.user.passwd = password;
		AppVariables.user.isAutoLoginOn = true;
		NetworkController.getInstance().loginTransaction_(name, password, r -> answers[0]++);
		waitFor(() -> answers[0] == 1);
		NetworkController.getInstance().userPrivilegesTransaction(AppVariables.user.authId, r -> answers[0]++);
		waitFor(() -> answers[0] == 2);
		DatabaseController.getInstance(RuntimeEnvironment.getApplication()).saveUser(AppVariables.user);
	}

	// lets time pass on the main looper until the condition holds (network answers arrive on other threads)
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	// the message of the dialog shown last, or null
	public static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : "" + shadowOf(dialog).getMessage();
	}

	// the text of each row of a list, as the user reads it (its shown texts, one space apart)
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && list.getVisibility() == View.VISIBLE && i < adapter.getCount(); i++) {
			rows.add(text(adapter.getView(i, null, list)).trim());
		}
		return rows;
	}

	private static String text(View v) {
		String s = "";
		if (v.getVisibility() != View.VISIBLE) {
			return s;
		}
		if (v instanceof TextView) {
			s = ((TextView) v).getText() + " ";
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += text(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}
}
