package com.cysanix.vell.ui.friends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.cysanix.vell.R;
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

public class FriendDownloadTest extends FriendsTestBase {
	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void refreshDownloadsTheVellsNotYetHere() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		signUp();
		long alice = friend("010-2222-3333", "Alice", "1001");
		friend("010-3333-4444", "Bob", "1002");
		File stale = new File(GlobalPreferences.MY_VELL_FRIENDS_PATH, "999.vell");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		openFriends();

		tabs.findViewById(R.id.title_refreshBtn).performClick();
		waitFor("download", () -> received("enddownload") == 1 && DBManager.getInstance().getAllNeedDownloadVideoID().isEmpty());
		assertArrayEquals(server.media("1001").data(), read(Util.checkFriendFileExist("1001")));
		assertArrayEquals(server.media("1002").thumb(), read(GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH + "1002.png"));
		assertEquals("[1001, 1002]", DBManager.getInstance().getAllDownloadVideoID().toString());
		assertFalse(stale.exists());
		assertNotNull(Phone.phoneBook.photo(alice)); // activate_save_contact_img is on by default
		assertTrue(ShadowToast.showedToast(app.getString(R.string.update_all_complete)));
	}

	@Test
	public void rowDownloadFetchesOneFriendsVell() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		signUp();
		SharedPrefUtils.getInstance().setSharedPreference(SharedPrefUtils.ACTIVATE_SAVE_CONTACT_IMG, false);
		long bob = friend("010-3333-4444", "Bob", "1002");
		ListView list = openFriends();
		waitFor("list", () -> list.getChildCount() == 1);

		list.getChildAt(0).findViewById(R.id.iv_download).performClick();
		tabs.findViewById(R.id.title_refreshBtn).performClick();
		assertEquals(app.getString(R.string.exception_download_in_progress), ShadowToast.getTextOfLatestToast());
		waitFor("download", () -> DBManager.getInstance().getFriendInfoByNumber("+821033334444").getDownloadTime() > 0);
		assertEquals("1002", DBManager.getInstance().getFriendInfoByNumber("+821033334444").getVideoId());
		assertNotNull(Util.checkFriendFileExist("1002"));
		assertNull(Util.checkFriendFileExist("1001"));
		assertNull(Phone.phoneBook.photo(bob));
	}

	@Test
	public void rowDownloadWithoutRoomFailsAndOffersTheButtonAgain() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		signUp();
		friend("010-3333-4444", "Bob", "1002");
		ListView list = openFriends();
		waitFor("list", () -> list.getChildCount() == 1);

		View download = list.getChildAt(0).findViewById(R.id.iv_download);
		download.performClick();
		assertEquals(View.INVISIBLE, download.getVisibility());
		waitFor("failure", () -> download.getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.space_limit_download)));
		assertNull(Util.checkFriendFileExist("1002"));
		assertEquals("[1002]", DBManager.getInstance().getAllNeedDownloadVideoID().toString());
	}
}
