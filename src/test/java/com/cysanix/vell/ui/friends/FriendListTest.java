package com.cysanix.vell.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.util.SharedPrefUtils;

import org.junit.Test;

public class FriendListTest extends FriendsTestBase {
	private String row(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.tv_name)).getText().toString();
	}

	@Test
	public void listsNewFriendsUpdatedVellsRequestsThenFriendsWithIndex() {
		signUp();
		friend("010-2222-3333", "Alice", null);
		friend("010-3333-4444", "\uAE40\uCCA0\uC218", null); // 김철수
		friend("010-5555-6666", "Bob", "1001");
		otherPhone("+821088889999", "Dave", "invite", null);

		ListView list = openFriends(); // first visit: all friends are new
		waitFor("list refresh", () -> list.getAdapter().getCount() == 4);
		assertEquals(ContactInfo.ContactKind.NEWFRIEND, ((ContactInfo) list.getAdapter().getItem(0)).getContactKind());
		assertEquals("Dave", row(list, 3));
		assertEquals("4", ((TextView) tabs.findViewById(R.id.badge_friends)).getText().toString());

		tabs.findViewById(R.id.tab_my).performClick();
		waitFor("my tab", () -> tabs.getSupportFragmentManager().findFragmentByTag("FRIENDS") == null);
		ListView again = openFriends(); // a later visit: Bob's vell is updated, Dave asks, then the friends
		assertEquals("Bob", row(again, 0));
		assertEquals("Dave", row(again, 1));
		assertEquals("Alice", row(again, 2));
		assertEquals("\uAE40\uCCA0\uC218", row(again, 3));
		assertEquals("2", ((TextView) tabs.findViewById(R.id.badge_friends)).getText().toString());

		SectionIndexer index = (SectionIndexer) again.getAdapter();
		assertEquals(-1, index.getPositionForSection('B'));
		View bar = ((View) again.getParent()).findViewById(R.id.indexbar);
		float y = bar.getHeight() * 26.5f / 45; // the bar's 27th letter: the initial of 김
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		TextView notice = (TextView) ((View) again.getParent()).findViewById(R.id.indexNotice);
		assertEquals("\u3131", notice.getText().toString());
		assertEquals(3, index.getPositionForSection('\u3131'));
	}

	@Test
	public void firstVisitWithoutFriendsShowsTheGuide() {
		signUp();
		ListView list = openFriends();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, ((View) tabs.findViewById(R.id.friend_guide_top).getParent()).getVisibility());
		assertEquals(false, SharedPrefUtils.getInstance().getBoolSharedPreference("pref_is_first_visit_friend"));
		assertTrue(received("initcontact") > 0);
	}
}
