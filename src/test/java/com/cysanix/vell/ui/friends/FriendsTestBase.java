package com.cysanix.vell.ui.friends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.ui.registration.SignupNameGreetings;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import vellstub.Phone;

/** This phone signed up with contact sync allowed; other phones act on the stub server through the protocol. */
public abstract class FriendsTestBase extends AppTestBase {
	protected static final String ME = "+821012345678";

	protected FragmentTabActivity tabs;

	protected void signUp() {
		Util.getInstance(); // SplashActivity's start
		Activity screen = Robolectric.buildActivity(SignupNameGreetings.class).setup().get();
		((EditText) screen.findViewById(R.id.registration_name_edittext)).setText("Minsu");
		screen.findViewById(R.id.registration_btn_agree).performClick();
		waitFor("sign-up", () -> shadowOf(screen).peekNextStartedActivity() != null);
		SharedPrefUtils.getInstance().setSharedPreference("allow_contact_sync", true);
	}

	/** Another phone registers with its number and name, puts ours in its contacts with the command (none if null) and sets its vell. */
	protected String otherPhone(String mdn, String name, String command, String videoId) {
		String id = post("<message><request type=\"register\"><registerinfo><name>" + name + "</name><greeting>Hi from " + name
				+ "</greeting><mdn>" + mdn + "</mdn></registerinfo></request></message>").replaceAll(".*<userid>(.*)</userid>.*", "$1");
		if (command != null) {
			post("<message><request type=\"initcontact\"><userid>" + id + "</userid><contactlist><contact command=\"" + command + "\"><mdn>" + ME
					+ "</mdn></contact></contactlist></request></message>");
		}
		if (videoId != null) {
			post("<message><request type=\"updateuserinfo\"><userid>" + id + "</userid><userinfo><video id=\"" + videoId
					+ "\" /></userinfo></request></message>");
		}
		return id;
	}

	/** A friend: in the phone book, registered, with this phone in its contacts. */
	protected long friend(String national, String name, String videoId) {
		otherPhone(Util.convertNationalToGlobal(national), name, "add", videoId);
		return Phone.phoneBook.add(name, national, null);
	}

	/** Starts the main tabs if needed and opens the friends tab; waits for the sync it may start; returns the list. */
	protected ListView openFriends() {
		if (tabs == null) {
			tabs = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
		}
		tabs.findViewById(R.id.tab_friends).performClick();
		waitFor("friends tab", () -> tabs.getSupportFragmentManager().findFragmentByTag("FRIENDS") != null);
		waitFor("contact sync", () -> !GlobalPreferences.isContactSyncProgress);
		Fragment f = tabs.getSupportFragmentManager().findFragmentByTag("FRIENDS");
		return (ListView) f.getView().findViewById(R.id.lv_friends);
	}

	/** Taps the title's share button and the menu item; returns the screen it starts. */
	protected Intent share(int item) {
		tabs.findViewById(R.id.title_shareFriendBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(tabs).getNextStartedActivity();
	}

	protected String post(String xml) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.xmlUrl()).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs a contact sync in the mode as its callers do and waits for its callback; returns the callback's message. */
	protected int sync(int mode, String targetMdn) {
		AtomicInteger what = new AtomicInteger(-1);
		Handler done = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				what.set(msg.what);
			}
		};
		ContactManager.getInstance().contactSync(mode, done, false, null, targetMdn);
		waitFor("contact sync", () -> what.get() >= 0 && !GlobalPreferences.isContactSyncProgress);
		return what.get();
	}
}
