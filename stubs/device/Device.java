package stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.model.Profile;
import com.torraria.bishop.service.MusicPlayerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device around a job test: the app freshly installed (empty database, nobody signed in, nothing
 * queued; the app's static state outlives a test here, a process on a device would not), the stand-in server up with
 * its catalogue as shipped and nothing of earlier tests, and the playback service bound; and the device's main thread,
 * which runs what the app's network threads post to it.
 */
public class Device {

	// the playback service running for the test
	public static MusicPlayerService service;

	public static Application start() {
		MusicServer.reset();
		ReflectionHelpers.setStaticField(DatabaseController.class, "dbo", null);
		AppVariables.user = new Profile();
		AppVariables.loggedIn = false;
		AppVariables.initialized = false;
		AppVariables.is10ft = false;
		AppVariables.forceQuit = false;
		AppVariables.noRunningActivity = 0;
		AppVariables.country_code = "US";
		AppVariables.appCookies.clear();
		AppVariables.radioGenresList.clear();
		AppVariables.recentlyPlayedRadioList.clear();
		AppVariables.cachedImageDir = "";
		AppVariables.categoryPlayLists.clear();
		AppVariables.napPlaylistIsGenreSelected = true;
		MusicPlayerService.playerQueue.clear();
		MusicPlayerService.shuffleQueue.clear();
		MusicPlayerService.downloadQueue.clear();
		MusicPlayerService.savedAlbums.clear();
		MusicPlayerService.savedPlaylists.clear();
		MusicPlayerService.currentSongIndex = 0;
		MusicPlayerService.resetMetaData();
		MusicPlayerService.onPlaybackPreparing = false;
		MusicPlayerService.onDecrypting = false;
		MusicPlayerService.lastPlayedSongIndex = -1;
		MusicPlayerService.shuffleMode = 0;
		MusicPlayerService.repeatMode = 0;
		Application app = RuntimeEnvironment.getApplication();
		service = DeviceAudio.install(app);
		return app;
	}

	// signs the member in on a front end's sign-in screen, as the person holding the device would; returns the intent of
	// the screen it leads to
	public static Intent signIn(Class<? extends Activity> loginScreen, String member, String password) {
		Activity login = Robolectric.buildActivity(loginScreen).setup().get();
		((TextView) login.findViewById(R.id.id_field)).setText(member);
		((TextView) login.findViewById(R.id.passwd_field)).setText(password);
		login.findViewById(R.id.signin_button).performClick();
		waitFor(() -> login.isFinishing() && shadowOf(login.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(login.getApplication()).getNextStartedActivity();
	}

	// the intent of the next screen the app starts, once it has started it (some screens wait for the server first)
	public static Intent started(Class<? extends Activity> screen) {
		Application app = RuntimeEnvironment.getApplication();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
				&& screen.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
		return shadowOf(app).getNextStartedActivity();
	}

	// lets time pass on the main looper until the condition holds (network answers arrive on other threads)
	public static void waitFor(BooleanSupplier condition) {
		waitFor(Duration.ofMillis(10), condition);
	}

	// the same with a longer tick at each look (for what the app does seconds later)
	public static void waitFor(Duration tick, BooleanSupplier condition) {
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			// Robolectric's main looper runs posted work only when it is idled here, whereas a
			// device's runs work as it arrives; the sleep gives the app's own threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(tick);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	// the system's part in startService: the running playback service gets what the app started it with
	public static void deliverServiceStarts(Application app) {
		// Only starts of MusicPlayerService reach a service here, with flags and start id 0. On a
		// device the system delivers every start, with a start id that counts up.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (MusicPlayerService.class.getName().equals(i.getComponent().getClassName())) {
				service.onStartCommand(i, 0, 0);
			}
		}
	}

	// the texts each row of a list shows: "[texts of row 0, texts of row 1, ...]"
	public static String rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(String.join(" ", Start.texts(list.getAdapter().getView(i, null, list), new ArrayList<String>())));
		}
		return rows.toString();
	}

	// the position of the first row of a list that shows the text, or -1
	public static int row(AdapterView<?> list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (String.join(" ", Start.texts(list.getAdapter().getView(i, null, list), new ArrayList<String>())).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	// what the system's search box does for a searchable activity: asks the suggestion provider its manifest names for
	// the typed words and returns the intent of the suggestion picked (its action and data, to that activity)
	public static Intent suggestion(Class<? extends Activity> searchable, String words, int picked) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, searchable), PackageManager.GET_META_DATA);
		XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
		String ns = "http://schemas.android.com/apk/res/android";
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		String authority = xml.getAttributeValue(ns, "searchSuggestAuthority");
		String data = xml.getAttributeValue(ns, "searchSuggestIntentData");
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY
				+ "/" + Uri.encode(words)), null, null, null, null)) {
			c.moveToPosition(picked);
			return new Intent(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)))
					.setData(Uri.parse(data + "/" + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))))
					.setClass(app, searchable);
		}
	}

	// the message of the dialog shown last, or null
	public static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : "" + shadowOf(dialog).getMessage();
	}
}
