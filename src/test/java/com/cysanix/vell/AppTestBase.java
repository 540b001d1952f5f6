package com.cysanix.vell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.registration.SignupNameGreetings;
import com.cysanix.vell.util.DownloadManager;
import com.cysanix.vell.util.GuideViewManager;
import com.cysanix.vell.util.PushSync;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vellstub.Phone;
import vellstub.VellServer;

/** Every test: a fresh phone, the app's singletons cleared, and a stub server of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected VellServer server;
	protected Application app;

	@Before
	public void setUpPhone() throws Exception {
		Field db = DBManager.class.getDeclaredField("mInstance");
		db.setAccessible(true);
		if (db.get(null) != null) {
			((DBManager) db.get(null)).close();
		}
		// Each singleton is cleared so that its next getInstance() builds it again against this
		// test's phone.
		for (Class<?> c : new Class<?>[] { DBManager.class, SharedPrefUtils.class, ContactManager.class, DownloadManager.class, Util.class }) {
			setStatic(c, "mInstance", null);
		}
		// SharedPrefUtils keeps its context apart from its instance, so both are reset.
		setStatic(SharedPrefUtils.class, "context", null);
		// Cleared so that Util.getInstance() runs the app's start again.
		setStatic(Util.class, "mInitialized", false);
		// Replaced with a new instance, not nulled; it is built through its non-public
		// constructor.
		java.lang.reflect.Constructor<GuideViewManager> gvm = GuideViewManager.class.getDeclaredConstructor();
		gvm.setAccessible(true);
		setStatic(GuideViewManager.class, "gvm", gvm.newInstance());
		// Static flags and counters would otherwise carry over from the previous test and change
		// what this one sees.
		PushSync.isRunning = false;
		GlobalPreferences.context = null;
		GlobalPreferences.errorPopupContext = null;
		GlobalPreferences.fragmentActivity = null;
		GlobalPreferences.CALL_MDN = null;
		GlobalPreferences.CALL_MDN_BACKUP = null;
		GlobalPreferences.isContactSyncProgress = false;
		GlobalPreferences.isNetworkAlertPopupShow = false;
		GlobalPreferences.isTabDisappearWithBackKey = false;
		GlobalPreferences.NOTIFICATION_COUNT_FRIENDS = 0;
		GlobalPreferences.NOTIFICATION_COUNT_NOTICE = 0;
		GlobalPreferences.CURRENT_REQ_CODE = 0;
		// The server starts first because Phone.setUp takes it; the application context is set
		// only once the phone exists.
		server = VellServer.start();
		app = Phone.setUp(server);
		GlobalPreferences.applicationContext = app;
	}

	@After
	public void stopServer() {
		// Each test's server is stopped so that the next test starts its own.
		server.stop();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds (background work and the server answer meanwhile). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// A 10 s limit. The condition is checked before the deadline, so a condition that is
		// already true never times out.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Runs what background work has posted to the main looper. The 20 ms sleep then lets
			// other threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The app's server calls (its AsyncTasks) have had their answers, and so have the calls that those answers started. */
	protected static void answered() {
		ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// All three must hold. A finished task posts its result to the main looper, and that
		// result can queue a new call.
		waitFor("the app's server calls", () -> calls.getActiveCount() == 0 && calls.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Signs this phone up as the app does (SignupNameGreetings): the server knows it, the welcome vell is my vell. */
	protected void signUp(String name, String greeting) {
		// Util.getInstance() is called before the sign-up screen is built.
		Util.getInstance(); // SplashActivity's start
		Activity screen = Robolectric.buildActivity(SignupNameGreetings.class).setup().get();
		((EditText) screen.findViewById(R.id.registration_name_edittext)).setText(name);
		((EditText) screen.findViewById(R.id.registration_greeting_edittext)).setText(greeting);
		screen.findViewById(R.id.registration_btn_agree).performClick();
		// Sign-up counts as done once the screen finishes.
		waitFor("sign-up", screen::isFinishing);
	}

	/** The requests the server received whose body contains the text. */
	protected long received(String text) {
		return server.requests().stream().filter(r -> r.contains(text)).count();
	}

	/** The requests from the app itself (its messages carry a namespace; the other phones' do not) that contain the text. */
	protected long fromApp(String text) {
		// Only requests containing "xmlns" count. The other phones' requests built by post() never
		// contain it.
		return server.requests().stream().filter(r -> r.contains("xmlns") && r.contains(text)).count();
	}

	/** Another phone acting through the protocol: posts a request to the stub server and returns its reply. */
	protected String post(String type, String userId, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.xmlUrl()).openConnection();
			c.setDoOutput(true);
			// Values go in as given. The userid element is left out when userId is null, as
			// register() does.
			c.getOutputStream().write(("<message><request type=\"" + type + "\">" + (userId == null ? "" : "<userid>" + userId + "</userid>")
					+ body + "</request></message>").getBytes(StandardCharsets.UTF_8));
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A phone signing up through the protocol; returns its user id. */
	protected String register(String mdn, String name) {
		// (?s) lets . span newlines. The greedy .* takes the last <userid>. If nothing matches,
		// the whole reply comes back unchanged.
		return post("register", null, "<registerinfo><name>" + name + "</name><greeting>Hi</greeting><mdn>" + mdn + "</mdn></registerinfo>")
				.replaceAll("(?s).*<userid>(.*)</userid>.*", "$1");
	}

	/** A phone signing up, then listing the numbers as its contacts with the command (add, invite...); returns its user id. */
	protected String register(String mdn, String name, String command, String... contacts) {
		// With no contacts, an empty contactlist is still posted.
		String id = register(mdn, name);
		StringBuilder list = new StringBuilder();
		for (String number : contacts) {
			list.append("<contact command=\"" + command + "\"><mdn>" + number + "</mdn></contact>");
		}
		post("initcontact", id, "<contactlist>" + list + "</contactlist>");
		return id;
	}
}
