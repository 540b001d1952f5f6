/*
 * Launches SplashActivity under Robolectric against a started VellServer, idles the main looper
 * one second, builds the activity it started next, then recursively prints that screen's visible
 * non-empty TextView texts before stopping the server.
 */
package vellstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysanix.vell.ui.intro.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as its launcher would do it, with Robolectric as the host and the stub server up:
 * SplashActivity on a fresh install, then the screen it opens, printed (activity and its texts).
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() {
		VellServer server = VellServer.start();
		try {
			Phone.setUp(server);
			System.out.println("Vell stub server at " + server.xmlUrl());
			Activity splash = Robolectric.buildActivity(SplashActivity.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent next = shadowOf(splash).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Start.<Activity>screenClass(next), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Screen: " + screen.getClass().getName());
			print(screen.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> Class<T> screenClass(Intent intent) {
		try {
			return (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
