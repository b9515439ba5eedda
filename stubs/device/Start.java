/*
 * Stands in for the device: starts the stand-in server, launches a front end's MAIN/LAUNCHER activity as the manifest
 * declares it, and each activity of the app that one starts in turn, as the system would, until the screen settles;
 * then prints the texts shown and saves a PNG of the screen under target/. Given -Dmember and -Dpassword, it signs in
 * on the sign-in screen as the person holding the device would.
 * Run: mvn -B test -Dtest=Start#phone (or Start#eva, under the television configuration)
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torraria.bishop.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void phone() throws Exception {
		launch("com.torraria.bishop.activities", 480, 800);
	}

	@Test
	@Config(qualifiers = "television")
	public void eva() throws Exception {
		launch("com.torraria.bishop.activities.eva", 1280, 720);
	}

	void launch(String pkg, int width, int height) throws Exception {
		System.out.println("Stand-in server at " + MusicServer.start());
		Application app = RuntimeEnvironment.getApplication();
		DeviceAudio.install(app);
		Intent intent = null;
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.startsWith(pkg + ".") && info.activityInfo.name.indexOf('.', pkg.length() + 1) < 0) {
				intent = new Intent(main).setClassName(app, info.activityInfo.name);
			}
		}
		Activity shown = null;
		boolean signedIn = System.getProperty("member") == null;
		for (long end = System.currentTimeMillis() + 30000; intent != null && System.currentTimeMillis() < end; ) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("Starting " + type.getName());
			shown = Robolectric.buildActivity(type, intent).setup().get();
			intent = null;
			for (String before = ""; intent == null && System.currentTimeMillis() < end; ) {
				settle();
				if (!signedIn && signIn(shown)) {
					signedIn = true;
					continue;
				}
				intent = nextOwnActivity(app);
				String now = texts(shown.getWindow().getDecorView(), new ArrayList<String>()).toString();
				if (intent == null && now.equals(before) && !shown.isFinishing()) {
					break;
				}
				before = now;
			}
		}
		System.out.println("Screen " + shown.getClass().getName() + ":");
		for (String text : texts(shown.getWindow().getDecorView(), new ArrayList<String>())) {
			System.out.println("  " + text);
		}
		View root = shown.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = "target/start-" + (pkg.endsWith("eva") ? "eva" : "phone") + ".png";
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png);
	}

	// lets the app's network threads answer and the main thread handle what they post
	static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	// the next activity of the app that was started; others (the browser) are not the app's
	static Intent nextOwnActivity(Application app) {
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				return next;
			}
		}
		return null;
	}

	// types the member name and password into the sign-in screen and presses sign in
	boolean signIn(Activity activity) {
		View name = activity.findViewById(R.id.id_field);
		View password = activity.findViewById(R.id.passwd_field);
		View button = activity.findViewById(R.id.signin_button);
		if (name == null || password == null || button == null) {
			return false;
		}
		((TextView) name).setText(System.getProperty("member"));
		((TextView) password).setText(System.getProperty("password"));
		button.performClick();
		return true;
	}

	static List<String> texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
