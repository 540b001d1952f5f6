package com.cysanix.vell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.registration.SignupContactSyncAllow;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vellstub.Phone;

public class ContactSyncAllowTest extends AppTestBase {
	private Activity consent(int button, boolean fromFragment) throws Exception {
		Util.getInstance();
		// Signs up with "add" and no contacts, then opens the consent screen with the given
		// fromFragment flag.
		SharedPrefUtils.getInstance().setSharedPreference("prefs_user_id", register("+821012345678", "Me", "add"));
		Activity screen = Robolectric.buildActivity(SignupContactSyncAllow.class, new Intent().putExtra("fromFragment", fromFragment)).setup().get();
		screen.findViewById(button).performClick();
		return screen;
	}

	private void assertOpensTabs(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(FragmentTabActivity.class.getName(), next.getComponent().getClassName());
		// -9 as the default makes a missing extra fail the check.
		assertEquals(0, next.getIntExtra("needContactSync", -9));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void yesSyncsThePhoneBookThenOpensTabs() throws Exception {
		// Jisoo lists this number, so Jisoo becomes a two-way friend. "Nobody" is unknown to the
		// server. "Me" is this phone's own number.
		register("+821099990000", "Jisoo", "add", "+821012345678");
		Phone.phoneBook.add("Jisoo", "010-9999-0000", "jisoo@gmail.com");
		Phone.phoneBook.add("Nobody", "010-5555-1111", null);
		Phone.phoneBook.add("Me", "010-1234-5678", null);
		Activity screen = consent(R.id.btn_yes, false);
		screen.findViewById(R.id.btn_yes).performClick(); // a second sync while the first runs is refused
		assertEquals("Sync in Progress...", ShadowToast.getTextOfLatestToast());
		waitFor("sync", () -> shadowOf(screen).peekNextStartedActivity() != null);
		assertOpensTabs(screen);
		assertTrue(SharedPrefUtils.getInstance().getBoolSharedPreference("allow_contact_sync"));
		assertEquals(1, fromApp("initcontact"));
		// 010-5555-1111 is sent as +821055551111. The phone's own number is never sent (next
		// check).
		assertEquals(1, fromApp("<mdn>+821055551111</mdn>"));
		assertEquals(0, fromApp("<mdn>+821012345678</mdn>"));
		ArrayList<ContactInfo> friends = new ArrayList<ContactInfo>();
		DBManager.getInstance().getFriendList2WayFromDB(friends);
		assertEquals(1, friends.size());
		assertEquals("+821099990000", friends.get(0).getNumber());
		assertTrue(SharedPrefUtils.getInstance().getLongSharedPreference("recent_sync_date") > 0);
	}

	@Test
	public void cancellingTheLoadingEndsTheSync() throws Exception {
		// Backlog 1 and a 20 ms accept timeout. accept() inside waitFor returns false on timeout
		// instead of blocking the loop.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // a server that does not answer
			silent.setSoTimeout(20);
			GlobalPreferences.REQUEST_XML_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/vell/request";
			Activity screen = consent(R.id.btn_yes, true);
			Socket[] sync = new Socket[1];
			waitFor("sync request", () -> {
				try {
					return (sync[0] = silent.accept()) != null;
				} catch (IOException e) {
					return false;
				}
			});
			// Cancels the loading dialog while the sync request is still unanswered.
			ShadowDialog.getLatestDialog().cancel();
			waitFor("end of the sync", screen::isFinishing);
			assertFalse(GlobalPreferences.isContactSyncProgress);
			// Closed only after the checks, so the sync could not have ended by a closed
			// connection first.
			sync[0].close();
		}
	}

	@Test
	public void noOpensTabsWithoutSync() throws Exception {
		Activity screen = consent(R.id.btn_no, false);
		assertOpensTabs(screen);
		assertFalse(SharedPrefUtils.getInstance().getBoolSharedPreference("allow_contact_sync"));
		assertNull(SharedPrefUtils.getInstance().getStringSharedPreference("recent_sync_date_xml"));
		// "contact\"" matches the request type attribute, as in type="initcontact" or
		// type="synccontact".
		assertEquals(0, fromApp("contact\""));
	}

	@Test
	public void askedFromTheFriendsTabItSyncsAndOnlyFinishes() throws Exception {
		Activity screen = consent(R.id.btn_yes, true);
		waitFor("sync", () -> screen.isFinishing());
		assertEquals(1, fromApp("initcontact"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		// "Locale=" marks the notice count request.
		assertEquals(0, received("Locale=")); // no notice count from here
	}
}
