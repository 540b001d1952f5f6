/*
 * Tests the contact sync modes of ContactManager end to end. Other phones register on the stub
 * server and add or invite this phone, the stub phone book gets local entries, then the base
 * class's sync helper runs a mode and waits for its callback. The results are read back through
 * DBManager into one shared list: 2-way friends, 1-way, recommended, requests and blocked, plus
 * badges, preferences, notifications and broadcasts. Each DBManager fetch refills the list from
 * empty, as the zero-size check after the block shows.
 */
package com.cysanix.vell.ui.friends;

import static com.cysanix.vell.contact.ContactManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.receiver.C2DMReceiver;
import com.cysanix.vell.ui.registration.SignupContactSyncAllow;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import vellstub.Phone;

public class ContactSyncTest extends FriendsTestBase {
	/**
	 * Assigned by the signUp override, so every test must call signUp before using it.
	 */
	private DBManager db;
	private final ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();

	@Override
	protected void signUp() {
		super.signUp();
		db = DBManager.getInstance();
	}

	@Test
	public void fullSyncStoresFriendsUsersNonUsersAndInvitations() {
		signUp();
		// Alice is a registered friend with the vell 1001 who has this phone in her contacts; Bob
		// is registered but absent from the phone book until the next line adds him.
		friend("010-2222-3333", "Alice", "1001");
		otherPhone("+821044445555", "Bob", null, null);
		Phone.phoneBook.add("Bob", "010-4444-5555", "bob@gmail.com");
		// Carol is only in the phone book and not registered, so she becomes a recommendation;
		// Dave invites this phone.
		Phone.phoneBook.add("Carol", "010-6666-7777", null);
		otherPhone("+821088889999", "Dave", "invite", null);
		// The friends notification is put in place so the test can show that a full sync clears
		// it.
		C2DMReceiver.registerNotification(app, "Invite", "+821088889999", "Dave", null); // the push of Dave's invitation
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertNotNull(shadowOf(nm).getNotification(GlobalPreferences.NOTIFICATION_TAG_FRIENDS));

		// The full sync's callback message is 1.
		assertEquals(1, sync(SYNC_MODE_FULL, null));
		db.getFriendList2WayFromDB(list);
		assertEquals(1, list.size());
		assertEquals("Alice", list.get(0).getName());
		assertEquals("1001", list.get(0).getNewVideoId());
		db.getFriendList1WayFromDB(list);
		assertEquals("bob@gmail.com", list.get(0).getEmail());
		db.getFriendListRecommendFromDB(list, "all");
		// The recommendation keeps Carol's number in global form, turned from 010-6666-7777 into
		// +821066667777.
		assertEquals("+821066667777", list.get(0).getNumber());
		db.getFriendListRequestFromDB(list);
		assertEquals("Dave", list.get(0).getName());
		assertEquals(2, Util.getBadgeNumAtIndex(4)); // Alice new, Dave's request
		assertTrue(SharedPrefUtils.getInstance().getLongSharedPreference("recent_sync_date") > 0);
		assertNull(shadowOf(nm).getNotification(GlobalPreferences.NOTIFICATION_TAG_FRIENDS));
		// The sync announces the change with the friends-list-update broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.cysanix.vell.action.FRIENDS_LIST_UPDATE".equals(i.getAction())));
	}

	@Test
	public void laterSyncsBringInvitationsVellsAndBlocks() {
		signUp();
		friend("010-2222-3333", "Alice", null);
		sync(SYNC_MODE_FULL, null);

		otherPhone("+821088889999", "Dave", "invite", null);
		// After one full sync the preferred mode becomes half.
		assertEquals(SYNC_MODE_HALF, getPreferedSyncMode());
		assertEquals(1, sync(SYNC_MODE_HALF, null));
		db.getFriendListRequestFromDB(list);
		assertEquals("Dave", list.get(0).getName());
		assertTrue(list.get(0).getAddTime() > 0); // a new row gets its time (DBManager.friendUpdate)

		// Alice posts the new vell 1002; a soft sync then lists it as needing download.
		post("updateuserinfo", server.users().get("+821022223333").id(), "<userinfo><video id=\"1002\" /></userinfo>");
		sync(SYNC_MODE_SOFT, null);
		assertEquals("[1002]", db.getAllNeedDownloadVideoID().toString());

		ContactInfo alice = db.getFriendInfoByNumber("+821022223333");
		// friendBlock is followed by a block-mode sync for her number, which sends exactly one
		// block command.
		ContactManager.getInstance().friendBlock(alice);
		sync(SYNC_MODE_BLOCK, alice.getNumber());
		assertEquals(1, received("command=\"block\""));
		db.getFriendList2WayFromDB(list);
		assertEquals(0, list.size());
		db.getFriendListBlockFromDB(list);
		assertEquals("Alice", list.get(0).getName());

		// Unblocking moves Alice back into the 2-way list.
		sync(SYNC_MODE_UNBLOCK, alice.getNumber());
		db.getFriendList2WayFromDB(list);
		assertEquals("Alice", list.get(0).getName());
	}

	@Test
	public void syncAsksForConsentOrWaitsForTheRunningOne() {
		signUp();
		// Without consent, a sync whose third argument is true starts the consent screen instead
		// of syncing.
		SharedPrefUtils.getInstance().setSharedPreference("allow_contact_sync", false);
		ContactManager.getInstance().contactSync(SYNC_MODE_FULL, null, true);
		assertEquals(SignupContactSyncAllow.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		SharedPrefUtils.getInstance().setSharedPreference("allow_contact_sync", true);
		ContactManager.getInstance().contactSync(SYNC_MODE_FULL, null, false);
		// A second call while the first runs only shows the in-progress toast, so the server gets
		// one initcontact request.
		ContactManager.getInstance().contactSync(SYNC_MODE_FULL, null, false);
		assertEquals("Sync in Progress...", ShadowToast.getTextOfLatestToast());
		waitFor("sync", () -> !GlobalPreferences.isContactSyncProgress);
		assertEquals(1, received("initcontact"));
	}
}
