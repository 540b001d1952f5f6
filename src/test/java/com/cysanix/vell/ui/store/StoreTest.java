/*
 * Drives the store screens against the test server from AppTestBase: a registered phone opens the
 * main tabs and then the Store tab. The tests check paging five items at a time, the top, new and
 * all filters, keyword search, previews, downloads into My, and refusals when storage is full or
 * the card is gone. signedUpTabs must run before any tab is touched, and openStore builds on it.
 * The static StoreListFragment.storeListAdapter is the shared state the waits poll, so it is
 * cleared before each activity is built.
 */
package com.cysanix.vell.ui.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class StoreTest extends AppTestBase {
	/**
	 * Built by signedUpTabs; every view lookup in the tests goes through it.
	 */
	private FragmentTabActivity tabs;

	/** This phone signed up (through the protocol), and the main tabs are up. */
	private void signedUpTabs() {
		String id = register("+821012345678", "Me");
		// Brings up the Util singleton before the preferences are written, the same order
		// ErrorReportTest keeps.
		Util.getInstance();
		SharedPrefUtils.getInstance().setSharedPreference("prefs_user_id", id);
		SharedPrefUtils.getInstance().setSharedPreference("prefs_3g_network_use_warn", true);
		// Without this, openStore's wait could be met by an adapter left over from an earlier test
		// rather than by the list this activity loads.
		StoreListFragment.storeListAdapter = null;
		tabs = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
	}

	/** The main tabs, then the Store tab opened. */
	private ListView openStore() throws Exception {
		signedUpTabs();
		tabs.findViewById(R.id.tab_store).performClick();
		// Met only once the adapter exists and holds one full page of five.
		waitFor("the store list", () -> StoreListFragment.storeListAdapter != null && StoreListFragment.storeListAdapter.getCount() == 5);
		return (ListView) tabs.findViewById(android.R.id.list);
	}

	/**
	 * Keeps list order so whole pages can be compared against List.of.
	 */
	private static List<String> titles(List<StoreInfo> items) {
		List<String> l = new ArrayList<>();
		for (StoreInfo i : items) {
			l.add(i.getTitle());
		}
		return l;
	}

	/**
	 * The footer sits at the adapter's last position, so item rows number getCount() - 1. The view
	 * read before paging is later found hidden, which shows the adapter hands back its own footer
	 * view rather than the null convertView.
	 */
	private static View footer(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** The row on screen that shows this title. */
	private static View row(ViewGroup list, String title) {
		return row(list, R.id.tv_header_contentname, title);
	}

	/**
	 * Looks only at children attached to the list, so the row must be on screen. Rows without a
	 * view of this id, such as the footer, are skipped, and an AssertionError names the title when
	 * nothing matches.
	 */
	private static View row(ViewGroup list, int id, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(id);
			if (t != null && t.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void browsesTopNewAndAllFiveAtATimeWithThumbnails() throws Exception {
		ListView list = openStore();
		// Opening the tab asks for exactly one first page of the top list.
		assertEquals(1, received("<storequery type=\"top\" offset=\"0\" count=\"5\""));
		assertEquals(List.of("Happy Birthday", "Good Morning", "Love Song", "Ocean Waves", "Rainy Day"), titles(StoreListFragment.storeListAdapter.getCurrentList()));
		TextView more = footer(list).findViewById(R.id.list_store_footer_text);
		// With three more beyond the five shown, the next page at offset 5 brings those three and
		// the count reaches 5 + 3 = 8.
		assertEquals("3 more items", more.getText().toString());

		View rain = row(list, "Rainy Day");
		assertEquals("2013.02.01", ((TextView) rain.findViewById(R.id.tv_header_date)).getText().toString());
		assertEquals("12", ((TextView) rain.findViewById(R.id.tv_header_downloadcount)).getText().toString());
		// INVISIBLE rather than GONE keeps the marker's space in rows without it.
		assertEquals(View.VISIBLE, rain.findViewById(R.id.img_top).getVisibility());
		assertEquals(View.INVISIBLE, row(list, "Ocean Waves").findViewById(R.id.img_top).getVisibility());
		File thumb = new File(GlobalPreferences.VELL_STORE_THUMB_PATH + "1001.png");
		// The thumbnail is saved under the store thumb path as the media id plus .png, then set as
		// the play button's bitmap background. The saved bytes must equal the server's.
		waitFor("the thumbnail", () -> rain.findViewById(R.id.btn_play).getBackground() instanceof BitmapDrawable);
		assertArrayEquals(server.media("1001").thumb(), Files.readAllBytes(thumb.toPath()));

		footer(list).performClick();
		waitFor("the next page", () -> StoreListFragment.storeListAdapter.getCount() == 8);
		assertEquals(1, received("<storequery type=\"top\" offset=\"5\" count=\"5\""));
		assertEquals(List.of("Sunday Jazz", "Office Call", "Cat Dance"), titles(StoreListFragment.storeListAdapter.getCurrentList()).subList(5, 8));
		// After the last page the footer text is gone, and more is the same view read before the
		// click.
		assertEquals(View.GONE, more.getVisibility());

		// Switching filters restarts paging at offset 0 with a fresh page of five.
		tabs.findViewById(R.id.btn_new).performClick();
		waitFor("the new list", () -> StoreListFragment.storeListAdapter.getCount() == 5);
		assertEquals(1, received("<storequery type=\"new\" offset=\"0\" count=\"5\""));
		assertEquals("Cat Dance", StoreListFragment.storeListAdapter.getCurrentList().get(0).getTitle());
		tabs.findViewById(R.id.btn_all).performClick();
		// The count alone is already 5 from the new list, so the wait also needs the all request
		// to tell that the new page has come.
		waitFor("the whole list", () -> received("<storequery type=\"all\" offset=\"0\" count=\"5\"") == 1 && StoreListFragment.storeListAdapter.getCount() == 5);
		assertTrue(tabs.findViewById(R.id.btn_all).isSelected());
	}

	@Test
	public void searchesByKeywordPaged() throws Exception {
		openStore();
		tabs.findViewById(R.id.title_searchVellBtn).performClick();
		// The search screen appears after the click, so its keyword field is waited for rather
		// than read at once.
		waitFor("the search screen", () -> tabs.findViewById(R.id.et_name) != null);
		EditText keyword = tabs.findViewById(R.id.et_name);
		keyword.setText("a");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = tabs.findViewById(R.id.lv_results);
		// Waiting for the third row as well as the request makes sure the answer has reached the
		// adapter.
		waitFor("the results", () -> received("<storequery type=\"search\" offset=\"0\" count=\"5\">a</storequery>") == 1
				&& ((StoreInfo) results.getAdapter().getItem(2)).getTitle().equals("Office Call"));
		TextView count = tabs.findViewById(R.id.tv_result);
		// The label counts rows loaded so far. The footer promises one more, so the next page
		// makes it 5 + 1 = 6.
		assertEquals("Result (5)", count.getText().toString());
		assertEquals("1 more items", ((TextView) footer(results).findViewById(R.id.list_store_footer_text)).getText().toString());
		footer(results).performClick();
		waitFor("the next page", () -> count.getText().toString().equals("Result (6)"));
		assertEquals(1, received("<storequery type=\"search\" offset=\"5\" count=\"5\">a</storequery>"));
		assertEquals("Sunday Jazz", ((StoreInfo) results.getAdapter().getItem(5)).getTitle());

		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // a new search pages from its own start
		// Three requests end with the keyword: the first search, its second page and this new
		// search.
		waitFor("the new results", () -> received(">a</storequery>") == 3 && count.getText().toString().equals("Result (5)"));
		footer(results).performClick();
		waitFor("its next page", () -> received(">a</storequery>") == 4 && count.getText().toString().equals("Result (6)"));
		// A second request at offset 5 shows the new search's paging began again from 0.
		assertEquals(2, received("<storequery type=\"search\" offset=\"5\" count=\"5\">a</storequery>"));
	}

	@Test
	public void theSearchFooterBeforeAnySearchAsksNothing() throws Exception {
		openStore();
		tabs.findViewById(R.id.title_searchVellBtn).performClick();
		waitFor("the search screen", () -> tabs.findViewById(R.id.lv_results) != null);
		ListView results = tabs.findViewById(R.id.lv_results);
		// Tapped before any keyword was entered.
		footer(results).performClick();
		((EditText) tabs.findViewById(R.id.et_name)).onEditorAction(EditorInfo.IME_ACTION_SEARCH); // nothing typed: no search
		footer(results).performClick();
		Util.getInstance().checkNoticeCount(); // queued after anything the taps sent
		// The notice-count request is sent after anything the taps might have sent, so once it
		// arrives, any search request would already have arrived too.
		waitFor("notice count", () -> received("Locale=") == 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Neither the footer taps nor the empty search sent a search query.
		assertEquals(0, received("type=\"search\""));
		assertEquals(List.of(), server.errors());
		assertEquals(5, results.getAdapter().getCount() - 1); // and the footer
		answered(); // the rows' thumbnail downloads and the notice count
	}

	@Test
	public void leavingTheStoreBeforeItsListCameKeepsTheApp() {
		signedUpTabs();
		// AsyncTask work is held in this executor until runAll, so the store list's answer can
		// arrive after the tab has changed.
		PausedExecutorService later = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(later);
		tabs.findViewById(R.id.tab_store).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Leaves the Store tab while its list request is still held.
		tabs.findViewById(R.id.tab_my).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		later.runAll(); // the store list's answer comes now
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received("<storequery type=\"top\""));
		// The late answer for a tab no longer shown must not end the activity.
		assertFalse(tabs.isFinishing());
	}

	@Test
	public void previewPlaysThePreviewClipOrTheVellAlreadyGot() throws Exception {
		ListView list = openStore();
		// A vell that is not yet held is fetched as the preview clip, then PreviewVideoActivity
		// starts with that path.
		row(list, "Rainy Day").findViewById(R.id.btn_play).performClick();
		waitFor("the preview", () -> shadowOf(tabs).peekNextStartedActivity() != null);
		Intent preview = shadowOf(tabs).getNextStartedActivity();
		assertEquals(PreviewVideoActivity.class.getName(), preview.getComponent().getClassName());
		File clip = new File(GlobalPreferences.VELL_STORE_PREVIEW_PATH + "preview.vell");
		assertEquals(clip.getPath(), preview.getStringExtra("videopath"));
		assertArrayEquals(server.media("1001").data(), Files.readAllBytes(clip.toPath()));
		// The preview screen built from that very intent must stay open.
		PreviewVideoActivity shown = Robolectric.buildActivity(PreviewVideoActivity.class, preview).setup().get();
		assertFalse(shown.isFinishing());
		assertEquals(app.getString(R.string.preview_no_greeting), preview.getStringExtra("greeting"));

		// Once the store file for an id exists, play points at it directly. The start is checked
		// without waiting, since nothing is fetched.
		File got = new File(GlobalPreferences.VELL_STORE_PATH + "1006.vell");
		got.getParentFile().mkdirs();
		Files.write(got.toPath(), server.media("1006").data());
		row(list, "Ocean Waves").findViewById(R.id.btn_play).performClick();
		assertEquals(got.getPath(), shadowOf(tabs).getNextStartedActivity().getStringExtra("videopath"));
	}

	@Test
	public void getItDownloadsTheVellIntoMy() throws Exception {
		ListView list = openStore();
		View rain = row(list, "Rainy Day");
		rain.findViewById(R.id.btn_download).performClick();
		// The second download is tapped while the first is still running.
		row(list, "Ocean Waves").findViewById(R.id.btn_download).performClick(); // queued behind it
		// The first row shows progress while its download runs.
		assertEquals(View.VISIBLE, rain.findViewById(R.id.progressbar01).getVisibility());
		// Both vells end up in the database marked as store content.
		waitFor("both downloads", () -> DBManager.getInstance().getVells("is_store", "1").size() == 2);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.edit_content_save)));
		assertArrayEquals(server.media("1006").data(), Files.readAllBytes(new File(GlobalPreferences.VELL_STORE_PATH + "1006.vell").toPath()));
		assertArrayEquals(server.media("1001").data(), Files.readAllBytes(new File(GlobalPreferences.VELL_STORE_PATH + "1001.vell").toPath()));
		assertEquals(View.INVISIBLE, rain.findViewById(R.id.progressbar01).getVisibility());
		// The regex drops everything up to the last verifydownload in the joined requests, with
		// (?s) letting it span newlines. Whatever remains must hold an enddownload, so an end came
		// after the last verify.
		waitFor("verify, then end download", () -> received("verifydownload") == 2
				&& String.join("\n", server.requests()).replaceAll("(?s).*verifydownload", "").contains("enddownload"));
		for (String id : List.of("1001", "1006")) {
			// Each id is verified exactly once, so the queued download is not verified twice.
			assertEquals(1, server.requests().stream().filter(r -> r.contains("verifydownload") && r.contains("\"" + id + "\"")).count());
		}
		Vell v = DBManager.getInstance().getVells("video_id", "1001").get(0);
		assertEquals(1, v.getIsStoreContent());
		assertEquals("Rainy Day", v.getTitle());
		assertEquals(GlobalPreferences.VELL_STORE_PATH + "1001.vell", v.getPath());

		// The My tab must list both downloaded titles; row throws if either is missing.
		tabs.findViewById(R.id.tab_my).performClick();
		waitFor("the My list", () -> tabs.findViewById(R.id.tv_header_title) != null);
		ListView my = (ListView) tabs.findViewById(android.R.id.list);
		row(my, R.id.tv_header_title, "Rainy Day");
		row(my, R.id.tv_header_title, "Ocean Waves");
	}

	@Test
	public void getItWithoutSpaceOrCardSaysSoAndSavesNothing() throws Exception {
		ListView list = openStore();
		// Waits until all three rows used below have their thumbnails before the storage is
		// changed.
		waitFor("the thumbnails", () -> row(list, "Love Song").findViewById(R.id.btn_play).getBackground() instanceof BitmapDrawable
				&& row(list, "Ocean Waves").findViewById(R.id.btn_play).getBackground() instanceof BitmapDrawable
				&& row(list, "Rainy Day").findViewById(R.id.btn_play).getBackground() instanceof BitmapDrawable);
		// External storage is registered with 262144 blocks, none of them free or available, so
		// there is no room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 0, 0);
		row(list, "Love Song").findViewById(R.id.btn_play).performClick();
		waitFor("no space for the preview", () -> ShadowToast.showedToast(app.getString(R.string.space_limit_preview)));
		View rain = row(list, "Rainy Day");
		rain.findViewById(R.id.btn_download).performClick();
		waitFor("no space", () -> ShadowToast.showedToast(app.getString(R.string.space_limit_download)));
		// With the card removed, the check reports it as not mounted rather than as short of
		// space.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		row(list, "Ocean Waves").findViewById(R.id.btn_download).performClick();
		waitFor("no card", () -> ShadowToast.showedToast(app.getString(R.string.exception_sdcard_not_mounted)));
		// After a refusal, the row's download button comes back.
		waitFor("the buttons back", () -> rain.findViewById(R.id.btn_download).getVisibility() == View.VISIBLE);
		// No preview was started, no save toast shown, no vell stored and no download verified.
		assertNull(shadowOf(tabs).getNextStartedActivity());
		assertFalse(ShadowToast.showedToast(app.getString(R.string.edit_content_save)));
		assertEquals(View.VISIBLE, row(list, "Ocean Waves").findViewById(R.id.btn_download).getVisibility());
		assertTrue(DBManager.getInstance().getVells("is_store", "1").isEmpty());
		assertEquals(0, received("verifydownload"));
	}
}
