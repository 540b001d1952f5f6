/*
 * Tests the friend info popup (dialogType 12) and the friend request popup (13), each reached by
 * tapping a row in the friends list. tapRow opens the list, taps a view in its single row, and
 * keeps the intent that starts the popup. popup() then builds a new activity from that intent each
 * time it is called, so each button is tested on a fresh popup. The checks cover the intents and
 * toasts the buttons give, and the block, accept and reject results on the server, in DBManager
 * and in the phone book.
 */
package com.cysanix.vell.ui.friends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** InfoPopupActivity: a friend's info (dialogType 12) and a friend request (13), opened from the friends list. */
public class InfoPopupTest extends FriendsTestBase {
	/**
	 * Set by tapRow and read by every later call to popup().
	 */
	private Intent info;

	/** Taps the only row's view in the friends list; keeps the popup it starts. */
	private void tapRow(int view, int dialogType) {
		ListView list = openFriends();
		waitFor("list", () -> list.getChildCount() == 1);
		// The tapped view decides the popup: the name opens type 12, and the download icon of a
		// request row opens type 13.
		list.getChildAt(0).findViewById(view).performClick();
		info = shadowOf(tabs).getNextStartedActivity();
		assertEquals(dialogType, info.getIntExtra("dialogType", 0));
	}

	/**
	 * Alice is a registered friend saved in the phone book with the given email, which may be
	 * null; the returned phone-book id is used for the edit intent.
	 */
	private long openInfo(String email) {
		signUp();
		otherPhone("+821022223333", "Alice", "add", null);
		long id = vellstub.Phone.phoneBook.add("Alice", "010-2222-3333", email);
		tapRow(R.id.tv_name, 12);
		return id;
	}

	private Activity popup() {
		return Robolectric.buildActivity(InfoPopupActivity.class, info).setup().get();
	}

	/** Opens the popup and taps the button; returns the activity the tap started. */
	private Intent tap(int button) {
		// Every button tested here must finish the popup; what it started is read from the
		// application shadow.
		Activity popup = popup();
		popup.findViewById(button).performClick();
		assertTrue(popup.isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void callsMessagesMailsAndEditsTheFriend() {
		long id = openInfo("alice@gmail.com");
		assertEquals("010-2222-3333", ((TextView) popup().findViewById(R.id.tv_phone)).getText().toString());
		Intent call = tap(R.id.btn_call);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dashes of 010-2222-3333 are dropped, giving tel:01022223333.
		assertEquals("tel:01022223333", call.getDataString());
		assertEquals("smsto:01022223333", tap(R.id.btn_msg).getDataString());
		assertEquals("mailto:alice@gmail.com", tap(R.id.btn_email).getDataString());
		Intent edit = tap(R.id.btnEdit);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The edit intent points at the contact by its phone-book id.
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + id, edit.getDataString());

		// With nothing resolving the video-call intent, only a toast appears; after a resolver is
		// added for com.android.phone.videocall, the tap starts a call with the same tel number.
		tap(R.id.btn_videocall);
		assertEquals(app.getString(R.string.video_call_not_supported), ShadowToast.getTextOfLatestToast());
		ResolveInfo phone = new ResolveInfo();
		phone.activityInfo = new ActivityInfo();
		phone.activityInfo.packageName = "com.android.phone";
		phone.activityInfo.name = "VideoCall";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.phone.videocall"), phone);
		assertEquals("tel:01022223333", tap(R.id.btn_videocall).getDataString());
	}

	@Test
	public void withoutMailOrPhoneBookEntryTheButtonsRefuse() {
		long id = openInfo(null);
		// A friend without an email gets a disabled mail button.
		assertFalse(popup().findViewById(R.id.btn_email).isEnabled());
		// Deleting the contact's data rows makes the edit tap fall back to the "contact not in
		// list" toast.
		app.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id=?", new String[] { String.valueOf(id) });
		tap(R.id.btnEdit);
		assertEquals("contact not in list", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blockingAFriendSyncsTheBlock() {
		openInfo(null);
		tap(R.id.btnBlock);
		// The block only goes ahead after the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("block sync", () -> app.getString(R.string.block_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, received("<contact command=\"block\"><mdn>+821022223333</mdn>"));
		assertEquals("yes", DBManager.getInstance().getFriendInfoByNumber("+821022223333").getBlock());
	}

	/** Dave (with a vell) asks to be friends: his row fetches his thumbnail; its button opens the request popup; the answer syncs. */
	private void answerRequest(int button, boolean save) throws Exception {
		// Enough free room for the inviter's thumbnail to be downloaded.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		signUp();
		otherPhone("+821088889999", "Dave", "invite", "1003");
		tapRow(R.id.iv_download, 13);
		waitFor("inviter's thumbnail", () -> received("enddownload") == 1);
		assertArrayEquals(server.media("1003").thumb(), Files.readAllBytes(new File(GlobalPreferences.MY_VELL_REQ_FRIENDS_THUMB_PATH, "1003.png").toPath()));
		Activity popup = popup();
		assertEquals("Dave", ((TextView) popup.findViewById(R.id.tv_name)).getText().toString());
		((CheckBox) popup.findViewById(R.id.cb_add)).setChecked(save);
		popup.findViewById(button).performClick();
		// Either answer leads to one synccontact request, after which no requests are left.
		waitFor("sync", () -> received("synccontact") == 1 && !GlobalPreferences.isContactSyncProgress);
		ArrayList<ContactInfo> requests = new ArrayList<ContactInfo>();
		DBManager.getInstance().getFriendListRequestFromDB(requests);
		assertEquals(0, requests.size());
	}

	/**
	 * Reads the phone book's phone rows as display name and number.
	 */
	private Cursor phoneBook() {
		return app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
	}

	@Test
	public void acceptingARequestSavesTheInviterAndMakesFriends() throws Exception {
		answerRequest(R.id.btn_confirm, true);
		assertEquals("friend", DBManager.getInstance().getFriendInfoByNumber("+821088889999").getStatus());
		Cursor c = phoneBook();
		assertTrue(c.moveToFirst());
		assertEquals("Dave", c.getString(0));
		// The saved number is in national form, 01088889999.
		assertEquals("01088889999", c.getString(1));
	}

	@Test
	public void acceptingWithoutSavingLeavesThePhoneBook() throws Exception {
		answerRequest(R.id.btn_confirm, false);
		assertEquals("friend", DBManager.getInstance().getFriendInfoByNumber("+821088889999").getStatus());
		// Without the checkbox, nothing is written to the phone book.
		assertEquals(0, phoneBook().getCount());
	}

	@Test
	public void rejectingARequestTellsTheServerAndForgetsIt() throws Exception {
		answerRequest(R.id.btn_reject, false);
		// Rejecting sends a reject command for Dave's number and removes his row from the local
		// DB.
		assertEquals(1, received("<reject><mdn>+821088889999</mdn></reject>"));
		assertNull(DBManager.getInstance().getFriendInfoByNumber("+821088889999"));
	}
}
