/*
 * Tests the friends tab and its list, search, index bar and vell downloads through the main tab
 * activity. Tests sign up, add friends and requests through the base class, open the friends tab,
 * and wait for the sync it may start. Rows are read by building each view straight from the
 * adapter. Download tests first register fake storage statistics to choose how much room there is,
 * then check the files written under the vell paths, DB download state and toasts.
 */
package com.cysanix.vell.ui.friends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import vellstub.Phone;

public class FriendListTest extends FriendsTestBase {
	/**
	 * Set only by signUpWithFreeBlocks; tests using plain signUp leave it null.
	 */
	private DBManager db;

	/**
	 * A new view is built with no recycled view, so the text read is the adapter's data for
	 * position i, whether or not that row is on screen.
	 */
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
		// Dave invites this phone, so he appears as a request alongside the three friends.
		otherPhone("+821088889999", "Dave", "invite", null);

		ListView list = openFriends(); // first visit: all friends are new
		// Four rows on the first visit: the three friends, all marked new, and Dave's request
		// last.
		waitFor("list refresh", () -> list.getAdapter().getCount() == 4);
		assertEquals(ContactInfo.ContactKind.NEWFRIEND, ((ContactInfo) list.getAdapter().getItem(0)).getContactKind());
		assertEquals("Dave", row(list, 3));
		assertEquals("4", ((TextView) tabs.findViewById(R.id.badge_friends)).getText().toString());

		// Switching to MY removes the FRIENDS fragment, so the next openFriends builds a fresh one
		// that sees this as a later visit.
		tabs.findViewById(R.id.tab_my).performClick();
		waitFor("my tab", () -> tabs.getSupportFragmentManager().findFragmentByTag("FRIENDS") == null);
		ListView again = openFriends(); // a later visit: Bob's vell is updated, Dave asks, then the friends
		assertEquals("Bob", row(again, 0));
		assertEquals("Dave", row(again, 1));
		assertEquals("Alice", row(again, 2));
		assertEquals("\uAE40\uCCA0\uC218", row(again, 3));
		// The badge drops to 2, Bob's updated vell and Dave's request.
		assertEquals("2", ((TextView) tabs.findViewById(R.id.badge_friends)).getText().toString());

		SectionIndexer index = (SectionIndexer) again.getAdapter();
		// Bob is listed only in the updated row at the top, and the index gives -1 for 'B'.
		assertEquals(-1, index.getPositionForSection('B'));
		View bar = ((View) again.getParent()).findViewById(R.id.indexbar);
		// The bar is split into 45 equal slots; the middle of the 27th is (26 + 0.5) × height /
		// 45, which is 26.5 / 45 of the height.
		float y = bar.getHeight() * 26.5f / 45; // the bar's 27th letter: the initial of 김
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		TextView notice = (TextView) ((View) again.getParent()).findViewById(R.id.indexNotice);
		assertEquals("\u3131", notice.getText().toString());
		// The Hangul section starts at position 3, the row after Alice.
		assertEquals(3, index.getPositionForSection('\u3131'));
	}

	@Test
	public void firstVisitWithoutFriendsShowsTheGuide() {
		signUp();
		ListView list = openFriends();
		assertEquals(0, list.getAdapter().getCount());
		// With no friends, the parent of the guide's top view is shown, and the first-visit flag
		// is cleared.
		assertEquals(View.VISIBLE, ((View) tabs.findViewById(R.id.friend_guide_top).getParent()).getVisibility());
		assertFalse(SharedPrefUtils.getInstance().getBoolSharedPreference("pref_is_first_visit_friend"));
	}

	@Test
	public void searchFiltersFriendsByNameOrNumber() {
		signUp();
		friend("010-2222-3333", "Alice", null);
		friend("010-3333-4444", "Malik", null);
		friend("010-5555-6666", "Bob", null);
		openFriends();
		tabs.findViewById(R.id.title_searchFriendBtn).performClick();
		waitFor("search", () -> tabs.getSupportFragmentManager().findFragmentByTag("SEARCH_FRIENDS") != null);
		View search = tabs.getSupportFragmentManager().findFragmentByTag("SEARCH_FRIENDS").getView();
		ListView list = (ListView) search.findViewById(R.id.lv_results);
		TextView result = (TextView) search.findViewById(R.id.tv_result);
		EditText name = (EditText) search.findViewById(R.id.et_name);

		// "LI" matches Alice and Malik regardless of case; the result updates as the text changes,
		// before any button is pressed.
		name.setText("LI");
		assertEquals("Result ( 2 / 3 )", result.getText().toString());
		assertEquals("Alice", row(list, 0));
		// A number fragment matches Bob's 010-5555-6666; this check is made after the search
		// button is pressed.
		name.setText("5555");
		search.findViewById(R.id.bt_search).performClick();
		assertEquals("Result ( 1 / 3 )", result.getText().toString());
		assertEquals("Bob", row(list, 0));
	}

	private void signUpWithFreeBlocks(int free) {
		// Registers 100000 total blocks with the given free and available counts for external
		// storage before sign-up, so downloads see that much room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, free, free);
		signUp();
		db = DBManager.getInstance();
	}

	/** Bob, a friend whose vell is not here yet: his row's download button. */
	private View bobsDownloadButton() {
		// Only Bob is a friend in these tests, so the list waits for a single child.
		ListView list = openFriends();
		waitFor("list", () -> list.getChildCount() == 1);
		return list.getChildAt(0).findViewById(R.id.iv_download);
	}

	@Test
	public void refreshDownloadsTheVellsNotYetHere() throws Exception {
		signUpWithFreeBlocks(50000);
		// The return value is Alice's phone-book id, used to check her contact photo.
		long alice = friend("010-2222-3333", "Alice", "1001");
		friend("010-3333-4444", "Bob", "1002");
		// A vell file with no matching friend, which the refresh deletes.
		File stale = new File(GlobalPreferences.MY_VELL_FRIENDS_PATH, "999.vell");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		openFriends();

		tabs.findViewById(R.id.title_refreshBtn).performClick();
		// Waits for one enddownload request and an empty need-download list.
		waitFor("download", () -> received("enddownload") == 1 && db.getAllNeedDownloadVideoID().isEmpty());
		assertArrayEquals(server.media("1001").data(), Files.readAllBytes(new File(Util.checkFriendFileExist("1001")).toPath()));
		assertArrayEquals(server.media("1002").thumb(), Files.readAllBytes(new File(GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH, "1002.png").toPath()));
		assertEquals("[1001, 1002]", db.getAllDownloadVideoID().toString());
		assertFalse(stale.exists());
		assertNotNull(Phone.phoneBook.photo(alice)); // activate_save_contact_img is on by default
		assertTrue(ShadowToast.showedToast(app.getString(R.string.update_all_complete)));
	}

	@Test
	public void rowDownloadFetchesOneFriendsVell() {
		signUpWithFreeBlocks(50000);
		// With the contact-image setting off, Bob's phone-book photo stays null after his
		// download.
		SharedPrefUtils.getInstance().setSharedPreference(SharedPrefUtils.ACTIVATE_SAVE_CONTACT_IMG, false);
		long bob = friend("010-3333-4444", "Bob", "1002");
		bobsDownloadButton().performClick();
		// A refresh while the row download runs is refused with the in-progress toast.
		tabs.findViewById(R.id.title_refreshBtn).performClick();
		assertEquals(app.getString(R.string.exception_download_in_progress), ShadowToast.getTextOfLatestToast());
		waitFor("download", () -> db.getFriendInfoByNumber("+821033334444").getDownloadTime() > 0);
		assertEquals("1002", db.getFriendInfoByNumber("+821033334444").getVideoId());
		assertNotNull(Util.checkFriendFileExist("1002"));
		// Only Bob's vell was fetched.
		assertNull(Util.checkFriendFileExist("1001"));
		assertNull(Phone.phoneBook.photo(bob));
	}

	@Test
	public void rowDownloadWithoutRoomFailsAndOffersTheButtonAgain() {
		// Zero free blocks make the download fail for lack of room.
		signUpWithFreeBlocks(0);
		friend("010-3333-4444", "Bob", "1002");
		View download = bobsDownloadButton();
		download.performClick();
		// The button hides as soon as it is tapped and comes back when the download fails.
		assertEquals(View.INVISIBLE, download.getVisibility());
		waitFor("failure", () -> download.getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.space_limit_download)));
		assertNull(Util.checkFriendFileExist("1002"));
		assertEquals("[1002]", db.getAllNeedDownloadVideoID().toString());
	}

	@Test
	public void rowDownloadWithNoFolderForItFails() throws Exception {
		signUpWithFreeBlocks(50000);
		friend("010-3333-4444", "Bob", "1002");
		View download = bobsDownloadButton();
		assertTrue(new File(GlobalPreferences.MY_VELL_DEFAULT_PATH).createNewFile()); // a file where the vell folder goes
		download.performClick();
		waitFor("failure", () -> download.getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.showedToast("다운로드가 실패하였습니다. 다시 시도해 주세요."));
		// After the failure 1002 still needs download.
		assertEquals("[1002]", db.getAllNeedDownloadVideoID().toString());
	}
}
