package com.cysanix.vell.ui.friends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowStatFs;

public class FriendRequestTest extends FriendsTestBase {
	/** Dave (with a vell) asks to be friends; the request row fetches his thumbnail; its button opens the request popup. */
	private Activity requestPopup() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		signUp();
		otherPhone("+821088889999", "Dave", "invite", "1003");
		ListView list = openFriends();
		waitFor("list", () -> list.getChildCount() == 1);
		File thumb = new File(GlobalPreferences.MY_VELL_REQ_FRIENDS_THUMB_PATH + "1003.png");
		waitFor("inviter's thumbnail", () -> received("enddownload") == 1);
		assertArrayEquals(server.media("1003").thumb(), Files.readAllBytes(thumb.toPath()));

		list.getChildAt(0).findViewById(R.id.iv_download).performClick();
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(13, intent.getIntExtra("dialogType", 0));
		Activity popup = Robolectric.buildActivity(InfoPopupActivity.class, intent).setup().get();
		assertEquals("Dave", ((TextView) popup.findViewById(R.id.tv_name)).getText().toString());
		return popup;
	}

	private ArrayList<ContactInfo> requests() {
		ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
		DBManager.getInstance().getFriendListRequestFromDB(list);
		return list;
	}

	/** Confirms the request, saving the inviter to the phone book or not; returns the phone book's phones. */
	private Cursor accept(boolean save) throws Exception {
		Activity popup = requestPopup();
		((CheckBox) popup.findViewById(R.id.cb_add)).setChecked(save);
		popup.findViewById(R.id.btn_confirm).performClick();
		waitFor("sync", () -> received("synccontact") == 1 && !GlobalPreferences.isContactSyncProgress);
		assertEquals("friend", DBManager.getInstance().getFriendInfoByNumber("+821088889999").getStatus());
		assertEquals(0, requests().size());
		return app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
	}

	@Test
	public void acceptingSavesTheInviterAndMakesFriends() throws Exception {
		Cursor c = accept(true);
		assertTrue(c.moveToFirst());
		assertEquals("Dave", c.getString(0));
		assertEquals("01088889999", c.getString(1));
	}

	@Test
	public void acceptingWithoutSavingLeavesThePhoneBook() throws Exception {
		assertEquals(0, accept(false).getCount());
	}

	@Test
	public void rejectingTellsTheServerAndForgetsTheRequest() throws Exception {
		Activity popup = requestPopup();
		popup.findViewById(R.id.btn_reject).performClick();
		waitFor("sync", () -> received("synccontact") == 1 && !GlobalPreferences.isContactSyncProgress);
		assertEquals(1, received("<reject><mdn>+821088889999</mdn></reject>"));
		assertEquals(0, requests().size());
		assertEquals(null, DBManager.getInstance().getFriendInfoByNumber("+821088889999"));
	}
}
