package com.cysanix.vell.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.global.GlobalPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import vellstub.Phone;

public class FindFriendsTest extends FriendsTestBase {
	@Test
	public void searchFiltersFriendsByNameOrNumber() {
		signUp();
		friend("010-2222-3333", "Alice", null);
		friend("010-3333-4444", "Malik", null);
		friend("010-5555-6666", "Bob", null);
		openFriends();
		tabs.findViewById(R.id.title_searchFriendBtn).performClick();
		waitFor("search", () -> tabs.getSupportFragmentManager().findFragmentByTag("SEARCH_FRIENDS") != null);
		android.view.View search = tabs.getSupportFragmentManager().findFragmentByTag("SEARCH_FRIENDS").getView();
		ListView list = (ListView) search.findViewById(R.id.lv_results);
		TextView result = (TextView) search.findViewById(R.id.tv_result);

		((EditText) search.findViewById(R.id.et_name)).setText("LI");
		assertEquals("Result ( 2 / 3 )", result.getText().toString());
		assertEquals("Alice", ((ContactInfo) list.getAdapter().getItem(0)).getName());
		((EditText) search.findViewById(R.id.et_name)).setText("5555");
		search.findViewById(R.id.bt_search).performClick();
		assertEquals("Result ( 1 / 3 )", result.getText().toString());
		assertEquals("Bob", ((ContactInfo) list.getAdapter().getItem(0)).getName());
	}

	/** Vell users in the phone book who have not added us: FindFriendsActivity, from the share menu. */
	private Activity findFriends() {
		signUp();
		otherPhone("+821044445555", "Bob", null, null);
		Phone.phoneBook.add("Bob", "010-4444-5555", null);
		otherPhone("+821077778888", "Boris", null, null);
		Phone.phoneBook.add("Boris", "010-7777-8888", null);
		openFriends();
		Intent find = share(0);
		assertEquals(FindFriendsActivity.class.getName(), find.getComponent().getClassName());
		return Robolectric.buildActivity(FindFriendsActivity.class, find).setup().get();
	}

	private void assertInvited(String mdn) {
		waitFor("invite sync", () -> !GlobalPreferences.isContactSyncProgress && "Send invite message!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, received("<contact command=\"invite\"><mdn>" + mdn + "</mdn>"));
		assertEquals("Invite", server.pushes(mdn).get(0).type());
	}

	@Test
	public void findFriendsInvitesAVellUser() {
		Activity find = findFriends();
		ListView list = (ListView) find.findViewById(R.id.lv_results);
		waitFor("rows", () -> list.getChildCount() == 2);
		Button add = (Button) list.getChildAt(0).findViewById(R.id.ibt_addfriend);
		assertEquals(find.getString(R.string.find_friends_addfriend), add.getText().toString());
		add.performClick();
		assertEquals(find.getString(R.string.find_friends_reqsent), add.getText().toString());
		assertInvited("+821044445555");
	}

	@Test
	public void searchOneWayFriendsThenInvite() {
		Activity find = findFriends();
		find.findViewById(R.id.title_searchFriendBtn).performClick();
		Activity search = Robolectric.buildActivity(Search1WayFriendActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
		((EditText) search.findViewById(R.id.et_name)).setText("bor");
		ListView list = (ListView) search.findViewById(R.id.lv_results);
		assertEquals("Select ( 0 / 1 )", ((TextView) search.findViewById(R.id.tv_result)).getText().toString());
		waitFor("rows", () -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.ibt_addfriend).performClick();
		assertInvited("+821077778888");
	}
}
