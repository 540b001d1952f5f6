package com.cysanix.vell.ui.friends;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import vellstub.Phone;

/** This phone signs up with contact sync allowed; other phones act on the stub server through the protocol. */
public abstract class FriendsTestBase extends AppTestBase {
	protected FragmentTabActivity tabs;

	/**
	 * The contact-sync preference is set only after signUp has run.
	 */
	protected void signUp() {
		signUp("Minsu", "");
		SharedPrefUtils.getInstance().setSharedPreference("allow_contact_sync", true);
	}

	/** Another phone registers, puts ours in its contacts with the command (if any) and sets its vell (if any). */
	protected String otherPhone(String mdn, String name, String command, String videoId) {
		// Without a command the other phone only registers. With one, it puts "+821012345678",
		// this phone's number in global form, into its contacts under that command.
		String id = (command == null) ? register(mdn, name) : register(mdn, name, command, "+821012345678");
		if (videoId != null) {
			post("updateuserinfo", id, "<userinfo><video id=\"" + videoId + "\" /></userinfo>");
		}
		return id;
	}

	/** A friend: registered, with this phone in its contacts, and in this phone's phone book. */
	protected long friend(String national, String name, String videoId) {
		// The other phone is registered under the global form of the number, while this phone's
		// book keeps the national form. The returned id is the phone-book entry.
		otherPhone(Util.convertNationalToGlobal(national), name, "add", videoId);
		return Phone.phoneBook.add(name, national, null);
	}

	/** Starts the main tabs if needed and opens the friends tab; waits for the sync it may start; returns the list. */
	protected ListView openFriends() {
		// The activity is built once per test. Later calls only switch back to the friends tab.
		if (tabs == null) {
			tabs = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
		}
		tabs.findViewById(R.id.tab_friends).performClick();
		// The fragment is added after the click is handled, so it is waited for rather than looked
		// up at once.
		waitFor("friends tab", () -> tabs.getSupportFragmentManager().findFragmentByTag("FRIENDS") != null);
		// Opening the tab may start a contact sync. The list is read only after that sync ends, so
		// its rows are complete.
		waitFor("contact sync", () -> !GlobalPreferences.isContactSyncProgress);
		return (ListView) tabs.getSupportFragmentManager().findFragmentByTag("FRIENDS").getView().findViewById(R.id.lv_friends);
	}

	/** Taps the title's share button and the menu item; returns the screen it starts. */
	protected Intent share(int item) {
		tabs.findViewById(R.id.title_shareFriendBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(tabs).getNextStartedActivity();
	}

	/** Runs a contact sync in the mode and waits for its callback; returns the callback's message. */
	protected int sync(int mode, String targetMdn) {
		// -1 means no callback yet. Any message code of 0 or more counts as the answer.
		AtomicInteger what = new AtomicInteger(-1);
		Handler done = new Handler(Looper.getMainLooper(), m -> {
			what.set(m.what);
			return true;
		});
		ContactManager.getInstance().contactSync(mode, done, false, null, targetMdn);
		// Both conditions are awaited, so the callback has arrived and the sync has ended,
		// whichever happens first.
		waitFor("contact sync", () -> what.get() >= 0 && !GlobalPreferences.isContactSyncProgress);
		return what.get();
	}
}
