/*
 * Robolectric tests of the main tab activity against the stub server from AppTestBase. The tabs
 * helper registers this phone, stores the returned user id and a push token, then starts the
 * activity and drains the main looper so posted work has run. Each test then drives tab clicks,
 * push-type extras, badge counts, lifecycle calls or back keys, and checks fragments by tag, badge
 * views, dialogs, toasts and stored preferences. The activity reads shared singletons and static
 * flags (SharedPrefUtils, Util, GuideViewManager, GlobalPreferences), so a test that starts a
 * second activity inherits whatever the first one left there.
 */
package com.cysanix.vell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.registration.SignupContactSyncAllow;
import com.cysanix.vell.ui.settings.NoticeActivity;
import com.cysanix.vell.util.GuideViewManager;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FragmentTabActivityTest extends AppTestBase {
	/**
	 * The other phone used by the badge and leaving tests; it is not registered until a test does
	 * so.
	 */
	private static final String FRIEND = "+821099990000";

	/**
	 * Util is touched first so its singleton exists before preferences are written and the
	 * activity starts. The myContacts numbers go to register as this phone's contacts with the
	 * command "add".
	 */
	private ActivityController<FragmentTabActivity> tabs(Intent intent, String... myContacts) throws Exception {
		Util.getInstance();
		// The id returned by the registration is stored as prefs_user_id, so the activity starts
		// as a signed-up user.
		SharedPrefUtils.getInstance().setSharedPreference("prefs_user_id", register("+821012345678", "Me", "add", myContacts));
		SharedPrefUtils.getInstance().setSharedPreference("prefs_c2dm_token", "T");
		// setup() runs create, start and resume; the idle afterwards runs the main-looper tasks
		// those steps posted, so callers see the finished first screen.
		ActivityController<FragmentTabActivity> c = Robolectric.buildActivity(FragmentTabActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/**
	 * A fragment found by its tag but not added counts as not shown; findFragmentByTag is called
	 * twice, once for the null check and once for isAdded.
	 */
	private static boolean shown(FragmentTabActivity a, String tag) {
		return a.getSupportFragmentManager().findFragmentByTag(tag) != null && a.getSupportFragmentManager().findFragmentByTag(tag).isAdded();
	}

	@Test
	public void theFiveTabsSwitchTheirFragments() throws Exception {
		FragmentTabActivity a = tabs(new Intent()).get();
		assertTrue(shown(a, "MY"));
		// buttons and tags are parallel arrays; the order ends on MY, so the loop also checks
		// returning to the starting tab.
		int[] buttons = { R.id.tab_store, R.id.tab_record, R.id.tab_friends, R.id.tab_setting, R.id.tab_my };
		String[] tags = { "STORE", "RECORD", "FRIENDS", "SETTINGS", "MY" };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(tags[i], shown(a, tags[i]));
			// tab_record is excused from the selected-state check; every other button must be
			// selected after its click.
			assertTrue(buttons[i] == R.id.tab_record || a.findViewById(buttons[i]).isSelected());
		}
		// the latest version is asked; the same version as installed shows no update badge
		waitFor("version", () -> fromApp("getappversioninfo") == 1 && "market://details?id=com.cysanix.vell"
				.equals(SharedPrefUtils.getInstance().getStringSharedPreference(SharedPrefUtils.PREF_APP_INFO_URL)));
		// With the installed version equal to the latest one, the settings badge stays INVISIBLE
		// rather than GONE.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.badge_settings).getVisibility());
	}

	@Test
	public void aPushTypeOpensFriendsOrSettingsWithNotices() throws Exception {
		// The push type "UpdateFriend" makes the activity open FRIENDS instead of the default MY
		// tab.
		FragmentTabActivity friends = tabs(new Intent().putExtra("type", "UpdateFriend")).get();
		assertTrue(shown(friends, "FRIENDS"));
		assertFalse(shown(friends, "MY"));
		Intent ask = shadowOf(friends).getNextStartedActivity(); // contact sync not allowed yet: asked for
		assertEquals(SignupContactSyncAllow.class.getName(), ask.getComponent().getClassName());
		// The consent screen is told it was started from a fragment.
		assertTrue(ask.getBooleanExtra("fromFragment", false));
		// Built directly without tabs(), so it reuses the user id and token the first start
		// stored. Advancing the clock by one second lets delayed posts run, including the start of
		// the notice screen.
		FragmentTabActivity settings = Robolectric.buildActivity(FragmentTabActivity.class, new Intent().putExtra("type", "UpdateNotice")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown(settings, "SETTINGS"));
		assertEquals(NoticeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theBadgeBroadcastRedrawsTheBadges() throws Exception {
		// Jisoo registers with the command "invite" and this phone in its contacts, which makes
		// the pending invitation counted on the friends badge.
		register(FRIEND, "Jisoo", "invite", "+821012345678");
		Util.getInstance().checkNoticeCount(); // as the start does: two notices unread
		SharedPrefUtils.getInstance().setSharedPreference("allow_contact_sync", true);
		FragmentTabActivity a = tabs(new Intent().putExtra("needContactSync", -1)).get(); // and a soft contact sync
		TextView friends = a.findViewById(R.id.badge_friends), settings = a.findViewById(R.id.badge_settings);
		waitFor("badges", () -> friends.getVisibility() == View.VISIBLE && settings.getVisibility() == View.VISIBLE);
		// Exactly one synccontact request came from the soft sync the extra asked for.
		assertEquals(1, fromApp("synccontact"));
		assertEquals("1", friends.getText().toString()); // Jisoo's invitation
		assertEquals("N", settings.getText().toString());
		// Index 4 holds the friends badge count (ContactSyncTest reads it after a sync); zeroing
		// it and idling lets the redraw run, which hides the friends badge.
		Util.setBadgeAtIndex(4, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, friends.getVisibility());
	}

	@Test
	public void aNewerVersionShowsTheUpdateBadge() throws Exception {
		// The installed version is lowered to 0.9.0, so the server's 1.0.0 counts as newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
		FragmentTabActivity a = tabs(new Intent()).get();
		waitFor("update badge", () -> a.findViewById(R.id.badge_settings).getVisibility() == View.VISIBLE);
		// The newer version the server reported is stored for the settings screen.
		assertEquals("1.0.0", SharedPrefUtils.getInstance().getStringSharedPreference(SharedPrefUtils.PREF_APP_INFO_VERSION));
	}

	@Test
	public void theDataUsagePopupShowsUntilDeclined() throws Exception {
		// The first start shows the data-usage dialog, which the shadow records as the latest
		// dialog.
		tabs(new Intent());
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.popup_data_usage_notify_description), shadowOf(popup).getMessage().toString());
		// Declining stores prefs_3g_network_use_warn as true, which stops the popup on later
		// starts.
		popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SharedPrefUtils.getInstance().getBoolSharedPreference("prefs_3g_network_use_warn"));
		GlobalPreferences.isNetworkAlertPopupShow = false; // the next start of the app
		// Clearing the shadow's record means a null latest dialog after the next start proves that
		// start showed none.
		ShadowDialog.reset();
		Robolectric.buildActivity(FragmentTabActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backClosesTheGuideThenTwiceLeaves() throws Exception {
		FragmentTabActivity a = tabs(new Intent()).get();
		// The same key event is reused for all three presses.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(GuideViewManager.getInstance().isVisibleGuideView()); // no vells of mine yet
		// The first press closes the guide instead of counting toward leaving.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(GuideViewManager.getInstance().isVisibleGuideView());
		// The second press only shows the exit toast; the activity keeps running until the third
		// press.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.notice_exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
		assertTrue(GlobalPreferences.isTabDisappearWithBackKey);
	}

	@Test
	public void leavingTellsFriendsOnce() throws Exception {
		// Jisoo adds this phone and tabs lists Jisoo among this phone's contacts, so the two are
		// friends in both directions.
		register(FRIEND, "Jisoo", "add", "+821012345678");
		ActivityController<FragmentTabActivity> c = tabs(new Intent(), FRIEND);
		// Set after the start, so the coming pause is the one that sends the update pushes.
		SharedPrefUtils.getInstance().setSharedPreference(SharedPrefUtils.PREF_SEND_VELL_UPDATE_PUSH, true);
		// Pausing sends two pushes to the friend, one UpdateFriend and one UpdateVideo, and clears
		// both the first-launch and the update-push flags.
		c.pause();
		waitFor("pushes", () -> server.pushes(FRIEND).size() == 2);
		assertEquals("UpdateFriend,UpdateVideo", server.pushes(FRIEND).stream().map(p -> p.type()).sorted().collect(Collectors.joining(",")));
		assertFalse(SharedPrefUtils.getInstance().getBoolSharedPreference(SharedPrefUtils.PREF_IS_FIRST_APP_LAUNCH));
		assertFalse(SharedPrefUtils.getInstance().getBoolSharedPreference(SharedPrefUtils.PREF_SEND_VELL_UPDATE_PUSH));
		// The flags are now false, so this second resume and pause must not push again; the
		// friend's push count stays at two.
		c.resume().pause();
		Util.getInstance().checkNoticeCount(); // queued after anything the second pause sent
		// The notice-count request serves as a marker: once the server has received it, anything
		// the second pause sent has arrived too.
		waitFor("notice count", () -> received("Locale=") == 1);
		// Only one UpdateFriend came from the app in total, the one from the first pause.
		assertEquals(1, fromApp("UpdateFriend"));
		assertEquals(2, server.pushes(FRIEND).size());
	}
}
