package com.cysanix.vell.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vellstub.Phone;

public class InfoPopupTest extends FriendsTestBase {
	private Intent info;

	/** Signs up with the friend in the phone book, opens the friends tab and taps the friend's name. */
	private long openInfo(String email) {
		signUp();
		otherPhone("+821022223333", "Alice", "add", null);
		long id = Phone.phoneBook.add("Alice", "010-2222-3333", email);
		ListView list = openFriends();
		waitFor("list", () -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.tv_name).performClick();
		info = shadowOf(tabs).getNextStartedActivity();
		return id;
	}

	/** Opens the popup and taps the button; returns the activity the tap started. */
	private Intent tap(int button) {
		Activity popup = Robolectric.buildActivity(InfoPopupActivity.class, info).setup().get();
		popup.findViewById(button).performClick();
		assertTrue(popup.isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void callsMessagesMailsAndEditsTheFriend() {
		long id = openInfo("alice@gmail.com");
		Activity popup = Robolectric.buildActivity(InfoPopupActivity.class, info).setup().get();
		assertEquals("Alice", ((TextView) popup.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("010-2222-3333", ((TextView) popup.findViewById(R.id.tv_phone)).getText().toString());

		Intent call = tap(R.id.btn_call);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01022223333", call.getDataString());
		assertEquals("smsto:01022223333", tap(R.id.btn_msg).getDataString());
		assertEquals("mailto:alice@gmail.com", tap(R.id.btn_email).getDataString());
		Intent edit = tap(R.id.btnEdit);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + id, edit.getDataString());

		tap(R.id.btn_videocall);
		assertEquals(app.getString(R.string.video_call_not_supported), ShadowToast.getTextOfLatestToast());
		ResolveInfo phone = new ResolveInfo();
		phone.activityInfo = new ActivityInfo();
		phone.activityInfo.packageName = "com.android.phone";
		phone.activityInfo.name = "VideoCall";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.phone.videocall"), phone);
		Intent video = tap(R.id.btn_videocall);
		assertEquals("com.android.phone.videocall", video.getAction());
		assertEquals("tel:01022223333", video.getDataString());
	}

	@Test
	public void withoutMailOrPhoneBookEntryTheButtonsRefuse() {
		long id = openInfo(null);
		Activity popup = Robolectric.buildActivity(InfoPopupActivity.class, info).setup().get();
		assertFalse(popup.findViewById(R.id.btn_email).isEnabled());

		app.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id=?", new String[] { String.valueOf(id) });
		tap(R.id.btnEdit);
		assertEquals("contact not in list", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blockingAFriendSyncsTheBlock() {
		openInfo(null);
		tap(R.id.btnBlock);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("block sync", () -> app.getString(R.string.block_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, received("<contact command=\"block\"><mdn>+821022223333</mdn>"));
		assertEquals("yes", DBManager.getInstance().getFriendInfoByNumber("+821022223333").getBlock());
	}
}
