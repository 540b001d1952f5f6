/*
 * Exercises the Settings tab and the screens it opens against the stub server: switches and delays
 * kept in shared preferences, profile edits sent to the server before being stored, the
 * default-vell choice, block list, notices, version and account deletion, and profile backup and
 * restore. Most tests start from settingsTab(), which registers this phone on the server and
 * stores its id before the tabs open. Server calls answer asynchronously, so outcomes are awaited
 * with waitFor before assertions; dialogs are read through popup() and accepted with confirm().
 */
package com.cysanix.vell.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.ui.registration.TermsActivity;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import vellstub.VellServer;

public class SettingsTest extends AppTestBase {
	/**
	 * Set by settingsTab(); tests that skip it build their own screens.
	 */
	private Activity tabs;

	private static SharedPrefUtils prefs() {
		return SharedPrefUtils.getInstance();
	}

	/** This phone signed up on the server (as SignupNameGreetings does), then the Settings tab opened. */
	private void settingsTab() {
		signUp();
		tabs = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
		// Idling runs what the tab click queued before a test looks up the tab's views.
		click(tabs, R.id.tab_setting);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void signUp() {
		Util.getInstance();
		// register() returns the id the server assigned; storing it as prefs_user_id makes later
		// requests go out as this user.
		prefs().setSharedPreference("prefs_user_id", register(GlobalPreferences.DEVICE_MDN, "Minsu"));
		prefs().setSharedPreference("nickname", "Minsu");
	}

	private void backup(String userId, String email, String password) {
		// Stores a profile backup for the given user on the server directly, in the request form
		// the export screen sends.
		post("backupprofile", userId, "<profilekey><email>" + email + "</email><password>" + password + "</password></profilekey>");
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	private static ArrayList<Vell> vells(String column, String value) {
		return DBManager.getInstance().getVells(column, value);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Clicks the view on the Settings tab and opens the screen it starts. */
	private <T extends Activity> T open(int id, Class<T> screen) {
		tabs.findViewById(id).performClick();
		Intent next = shadowOf(tabs).getNextStartedActivity();
		// Fails if the click started a different screen than expected, before building that screen
		// from the same intent.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static void slide(SeekBar bar, int to) {
		// Replays a finger drag on the shadow seek bar: start tracking, a user-made change to the
		// given progress, stop tracking.
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		l.onProgressChanged(bar, to, true);
		l.onStopTrackingTouch(bar);
	}

	private static String popup() {
		// Null when no alert dialog has been shown; otherwise the message of the latest one.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void confirm() {
		// Presses the latest dialog's positive button and drains the main looper so whatever it
		// queued has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void vell(String title, String videoId, String unknown) {
		// Inserts a video row straight into the database; its path and thumbnail name files that
		// are never created, and unknown is the is_unknownvell flag, "1" for the unknown-caller
		// vell.
		Vell v = new Vell();
		v.setTitle(title);
		v.setPath("/sdcard/Vell/" + title + ".vell");
		v.setThumbPath("/sdcard/Vell/thumb/" + title + ".jpg");
		v.setDate((double) System.currentTimeMillis());
		v.setAddTime(System.currentTimeMillis());
		v.setIsVideo(1);
		v.setIsStoreContent(0);
		v.setIsMyVell("0");
		v.setIsUnknownVell(unknown);
		v.setVideoId(videoId);
		DBManager.getInstance().addVell(v.getContentValues());
	}

	@Test
	public void switchesAreStoredAndTheUnknownCallerOneOpensTheDefaultVell() throws Exception {
		settingsTab();
		// 17 turns the outgoing switch on, and the incoming bar then reads 17 as well.
		slide(tabs.findViewById(R.id.seekBar_outgoing), 17);
		assertTrue(prefs().getBoolSharedPreference("activate_outgoingcall"));
		SeekBar incoming = tabs.findViewById(R.id.seekBar_incoming);
		assertEquals(17, incoming.getProgress());
		slide(incoming, 9); // not past the middle: it snaps back to off
		assertEquals(0, incoming.getProgress());
		assertFalse(prefs().getBoolSharedPreference("activate_incomingcall"));
		slide(tabs.findViewById(R.id.seekBar_noti_new_notice), 15);
		assertTrue(prefs().getBoolSharedPreference("prefs_noti_new_notice"));
		// None of the switches so far opened a screen; only turning on the unknown-caller switch
		// opens SettingVellActivity.
		assertNull(shadowOf(tabs).getNextStartedActivity());
		slide(tabs.findViewById(R.id.seekBar_defaultsetting), 17);
		assertTrue(prefs().getBoolSharedPreference("activate_unknowncall"));
		assertEquals(SettingVellActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callDelayIsChosenFromTheList() throws Exception {
		settingsTab();
		click(tabs, R.id.btn_outgoing_delay);
		// The third entry (index 2) is 1500 ms, shown as "1.5 sec".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(1500, prefs().getIntSharedPreference("pref_outgoing_delay"));
		assertEquals("1.5 sec", ((TextView) tabs.findViewById(R.id.tv_outgoing_delay)).getText().toString());
	}

	@Test
	public void nameIsSentThenStored() throws Exception {
		settingsTab();
		Activity screen = open(R.id.bt_name, EditNameActivity.class);
		EditText name = screen.findViewById(R.id.et_name);
		// The name field starts filled with the stored nickname.
		assertEquals("Minsu", name.getText().toString());
		name.setText("Jiwoo");
		click(screen, R.id.title_doneBtn);
		// The screen closes once the server has answered, so the wait is for finishing; only then
		// are the nickname and the server record both Jiwoo.
		waitFor("name saved", screen::isFinishing);
		assertEquals("Jiwoo", prefs().getStringSharedPreference("nickname"));
		assertEquals("Jiwoo", server.users().get(GlobalPreferences.DEVICE_MDN).name());
	}

	@Test
	public void emptyNameIsRefusedAndAFailedAnswerKeepsTheOldName() throws Exception {
		settingsTab();
		Activity screen = open(R.id.bt_name_arrow, EditNameActivity.class);
		type(screen, R.id.et_name, "");
		click(screen, R.id.title_doneBtn);
		// An empty name is caught locally: a toast and no updateuserinfo request.
		assertEquals("Insert Name!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, received("updateuserinfo"));

		prefs().setSharedPreference("prefs_user_id", "U999"); // the server no longer knows this user
		type(screen, R.id.et_name, "Jiwoo");
		click(screen, R.id.title_doneBtn);
		// The server's ENOTEXIST answer becomes a toast; the screen stays open and the old
		// nickname is kept.
		waitFor("answer", () -> "user name update fail : ENOTEXIST".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertEquals("Minsu", prefs().getStringSharedPreference("nickname"));
	}

	@Test
	public void greetingIsSentThenStored() throws Exception {
		settingsTab();
		Activity screen = open(R.id.bt_greetingmsg, EditProfileActivity.class);
		type(screen, R.id.et_profile, "Call me later");
		click(screen, R.id.title_doneBtn);
		waitFor("greeting saved", screen::isFinishing);
		assertEquals("Call me later", prefs().getStringSharedPreference("greeting_msg"));
		assertEquals("Call me later", server.users().get(GlobalPreferences.DEVICE_MDN).greeting());
	}

	@Test
	public void emailIsSentAndStoredAsUnverified() throws Exception {
		signUp();
		// This screen submits on the keyboard's Done action rather than a button.
		Activity screen = Robolectric.buildActivity(EditEmailActivity.class).setup().get();
		EditText email = screen.findViewById(R.id.et_email);
		email.setText("minsu@");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// An address without a domain is refused locally, and no request carrying an <email>
		// element is sent.
		assertEquals("invalid email!!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, received("<email>"));

		email.setText("minsu@example.com");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("e-mail saved", screen::isFinishing);
		assertEquals("minsu@example.com", server.users().get(GlobalPreferences.DEVICE_MDN).email());
		// The server holds the bare address, while the stored copy carries a suffix marking it
		// unverified.
		assertEquals("minsu@example.com (미인증)", prefs().getStringSharedPreference("account_email"));
	}

	@Test
	public void twitterAndFacebookIdsAreStored() {
		// Twitter and Facebook ids are kept only in preferences, so no sign-up is needed.
		Util.getInstance();
		Activity twitter = Robolectric.buildActivity(EditTwitterActivity.class).setup().get();
		type(twitter, R.id.et_twitter, "@minsu");
		click(twitter, R.id.title_doneBtn);
		Activity facebook = Robolectric.buildActivity(EditFaceBookActivity.class).setup().get();
		type(facebook, R.id.et_facebook, "minsu.kim");
		click(facebook, R.id.title_doneBtn);
		assertTrue(twitter.isFinishing() && facebook.isFinishing());
		assertEquals("@minsu", prefs().getStringSharedPreference("account_twitter"));
		assertEquals("minsu.kim", prefs().getStringSharedPreference("account_facebook"));
	}

	@Test
	public void defaultVellIsChosenFromTheListAndPlays() throws Exception {
		// Current starts as the unknown-caller vell and Other does not.
		vell("Current", "1001", "1");
		vell("Other", "1002", "0");
		settingsTab();
		SettingVellActivity screen = open(R.id.tv_unknown_setting, SettingVellActivity.class);
		ListView list = screen.findViewById(R.id.vellList);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is Other, as its play path confirms; its play button opens PreviewVideoActivity on
		// that file.
		View other = list.getAdapter().getView(1, null, list);
		other.findViewById(R.id.btn_play).performClick();
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(PreviewVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("/sdcard/Vell/Other.vell", play.getStringExtra("videopath"));
		// Choosing Other and pressing Done swaps the flags between the two rows and stores Other's
		// path as profile_unknownvell_path.
		other.findViewById(R.id.rbtn_set).performClick();
		click(screen, R.id.title_doneBtn);
		assertTrue(screen.isFinishing());
		assertEquals("Other", vells("is_unknownvell", "1").get(0).getTitle());
		assertEquals("Current", vells("is_unknownvell", "0").get(0).getTitle());
		assertEquals("/sdcard/Vell/Other.vell", prefs().getStringSharedPreference("profile_unknownvell_path"));
	}

	@Test
	public void doneOnTheCurrentDefaultVellKeepsIt() throws Exception {
		vell("Current", "1001", "1");
		vell("Other", "1002", "0");
		Util.getInstance();
		SettingVellActivity screen = Robolectric.buildActivity(SettingVellActivity.class).setup().get();
		// Done without a new choice keeps Current as the only default and still writes its path to
		// preferences.
		click(screen, R.id.title_doneBtn);
		ArrayList<Vell> unknown = vells("is_unknownvell", "1");
		assertEquals(1, unknown.size());
		assertEquals("Current", unknown.get(0).getTitle());
		assertEquals("/sdcard/Vell/Current.vell", prefs().getStringSharedPreference("profile_unknownvell_path"));
	}

	@Test
	public void doneWithNoVellToChooseLeavesTheScreen() {
		Util.getInstance();
		// With an empty list, Done just closes the screen.
		SettingVellActivity screen = Robolectric.buildActivity(SettingVellActivity.class).setup().get();
		click(screen, R.id.title_doneBtn);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void thumbnailsGoneByTheNextVisitAreNotDrawn() {
		signUp("Minsu", "");
		// The tabs are built through a controller so the activity can be paused and resumed later.
		ActivityController<FragmentTabActivity> c = Robolectric.buildActivity(FragmentTabActivity.class).setup();
		click(c.get(), R.id.tab_setting);
		shadowOf(Looper.getMainLooper()).idle();
		View settings = c.get().getSupportFragmentManager().findFragmentByTag("SETTINGS").getView();
		// At first the my-vell button shows its thumbnail as a bitmap.
		assertTrue(settings.findViewById(R.id.btn_play).getBackground() instanceof BitmapDrawable);
		assertTrue(new File(prefs().getStringSharedPreference("profile_thumb_path")).delete()); // my vell's thumbnail is gone
		prefs().setSharedPreference("profile_unknownvell_thumb_path", ""); // the default vell has none
		// Resuming reads both thumbnail paths again; each button must then show no bitmap or one
		// not yet recycled, since a recycled bitmap can no longer be drawn.
		c.pause().resume();
		for (int id : new int[] { R.id.btn_play, R.id.btn_play_01 }) {
			Drawable shown = settings.findViewById(id).getBackground();
			assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().isRecycled());
		}
	}

	@Test
	public void unblockSyncsAndEmptiesTheList() throws Exception {
		settingsTab();
		// as the earlier contact syncs left them: a friend blocked
		prefs().setSharedPreference("allow_contact_sync", true);
		prefs().setSharedPreference("recent_sync_date_xml", "2013-02-01T00:00:00Z");
		DBManager.getInstance().friendAdd("+821055556666", "Hana", null, "Hello", "0", "0", "yes", "friend", "no", "yes", "no", 0L, null, null, "Hana");
		// The block list shows that one friend and hides the empty-list label.
		BlockListActivity screen = open(R.id.btn_blocklist, BlockListActivity.class);
		ListView list = screen.findViewById(R.id.lv_results);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.noItem).getVisibility());
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_unblock).performClick();
		// The preferences above give the sync its permission and a last sync date; the wait ends
		// at the unblock toast, by which time one unblock command was sent, the list is empty and
		// the empty-list label shows.
		waitFor("unblock sync", () -> screen.getString(R.string.unblock_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, received("command=\"unblock\""));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.noItem).getVisibility());
	}

	@Test
	public void noticeCountSetsTheBadgeAndReadingTheNoticesClearsIt() throws Exception {
		settingsTab();
		// checkNoticeCount asks the server asynchronously; badge slot 5, the one badge_settings
		// shows, ends at the server's count of 2.
		Util.getInstance().checkNoticeCount();
		waitFor("notice count", () -> Util.getBadgeNumAtIndex(5) == 2);
		assertEquals(2, prefs().getIntSharedPreference("prefs_notice_count_total"));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.badge_settings).getVisibility());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// A notice notification is posted and the notice board pointed at the stub server, so
		// opening the notices can be checked against both.
		nm.notify(GlobalPreferences.NOTIFICATION_TAG_NOTICE, new Notification());
		prefs().setSharedPreference("skpvell_notice_board", server.noticeUrl());

		Activity screen = open(R.id.bt_notices, NoticeActivity.class);
		// Opening the notices marks both as read, zeroes the badge and cancels the notification;
		// the page loads with the current locale as a query parameter.
		assertEquals(0, Util.getBadgeNumAtIndex(5));
		assertEquals(2, prefs().getIntSharedPreference("prefs_notice_count_read"));
		assertNull(shadowOf(nm).getNotification(GlobalPreferences.NOTIFICATION_TAG_NOTICE));
		WebView page = screen.findViewById(R.id.webView1);
		assertEquals(server.noticeUrl() + "?locale=" + GlobalPreferences.getCurrentLocale(), shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void askTheDeveloperSendsTheForm() throws Exception {
		settingsTab();
		Activity screen = open(R.id.bt_help, ToDeveloperActivity.class);
		type(screen, R.id.tv_from, "minsu@example.com");
		type(screen, R.id.et_msg, "It rings twice");
		click(screen, R.id.ok_btn);
		assertEquals(screen.getString(R.string.contact_us_result_empty_subject), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.et_sub, "Bug");
		click(screen, R.id.ok_btn);
		waitFor("sent", screen::isFinishing);
		assertEquals(new VellServer.Ask("minsu@example.com", "Bug", "It rings twice"), server.asks().get(0));
		assertEquals(1, server.asks().size());
		assertEquals(screen.getString(R.string.contact_us_result_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionScreenOffersTheUpdateTheServerNamed() throws Exception {
		// The installed version is set to 0.9.0 before the tabs open, so the version check finds
		// the server's 1.0.0 newer and sets badge slot 6 to 1.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
		settingsTab();
		waitFor("latest version", () -> Util.getBadgeNumAtIndex(6) == 1);
		assertEquals("1.0.0", prefs().getStringSharedPreference("pref_app_info_version"));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.badge_version).getVisibility());
		Activity screen = open(R.id.btn_version, VersionActivity.class);
		assertEquals("0.9.0", ((TextView) screen.findViewById(R.id.tv_current_version_detail)).getText().toString());
		assertEquals("1.0.0", ((TextView) screen.findViewById(R.id.tv_latest_version_detail)).getText().toString());
		assertTrue(screen.findViewById(R.id.btn_update).isEnabled());
		int[] buttons = { R.id.btn_update, R.id.btn_website, R.id.btn_facebook };
		String[] urls = { "market://details?id=com.cysanix.vell", "http://www.product.example/", "http://www.facebook.com/examplepage" };
		// Update, website and Facebook each start ACTION_VIEW on their own URL, paired by index.
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
		}
		click(screen, R.id.tv_privacy_kr);
		Intent terms = shadowOf(screen).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
		// The privacy link opens TermsActivity with privacy passed as the string "true".
		assertEquals("true", terms.getStringExtra("privacy"));

		// When the app version equals the latest one, the update button is disabled.
		GlobalPreferences.DEVICE_APP_VERSION = "1.0.0";
		Activity same = Robolectric.buildActivity(VersionActivity.class).setup().get();
		assertFalse(same.findViewById(R.id.btn_update).isEnabled());
	}

	@Test
	public void deleteAccountUnregistersWipesAndCloses() throws Exception {
		settingsTab();
		// A my-vell row and a file in the my-vell folder exist so the wipe can be seen.
		vell("Mine", "0", "0");
		File folder = new File(GlobalPreferences.MY_VELL_DEFAULT_PATH);
		folder.mkdirs();
		assertTrue(new File(folder, "Mine.vell").createNewFile());
		Activity screen = open(R.id.btn_version, VersionActivity.class);
		click(screen, R.id.bt_delete);
		// The first confirm accepts the warning; once the server has unregistered the user, the
		// id, every vell row and the folder are gone.
		confirm();
		waitFor("unregistered", () -> screen.getString(R.string.delete_account_complete_description).equals(popup()));
		assertTrue(server.users().isEmpty());
		assertNull(prefs().getStringSharedPreference("prefs_user_id"));
		assertTrue(DBManager.getInstance().getAllVells().isEmpty());
		assertFalse(folder.exists());
		// Confirming the completion dialog closes the tabs and kills the process.
		confirm();
		assertTrue(tabs.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void deleteAccountWithoutAnAnswerKeepsEverything() throws Exception {
		settingsTab();
		Activity screen = open(R.id.btn_version, VersionActivity.class);
		String userId = prefs().getStringSharedPreference("prefs_user_id");
		// With the server stopped the request gets no answer: an error toast shows, the user id
		// stays and the process lives on.
		server.stop();
		click(screen, R.id.bt_delete);
		confirm();
		waitFor("no answer", () -> "일시적인 오류입니다. 잠시 후 다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(userId, prefs().getStringSharedPreference("prefs_user_id"));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** Types the e-mail and password(s) on the backup or restore screen and presses OK. */
	private static void submit(Activity screen, String email, String password, String confirm) {
		type(screen, R.id.et_email, email);
		type(screen, R.id.et_pw, password);
		// Only the export screen has a confirmation field; restore callers pass null.
		if (confirm != null) {
			type(screen, R.id.et_pwconfirm, confirm);
		}
		click(screen, R.id.ok_btn);
	}

	/** This phone set store vell 1001 as its vell and backed its profile up (as the export does). */
	private void backedUpWithVell1001() {
		String me = prefs().getStringSharedPreference("prefs_user_id");
		// The server is told this user's vell is store vell 1001 before the backup, so a restore
		// has a vell to bring back.
		post("updateuserinfo", me, "<userinfo><video id=\"1001\" /></userinfo>");
		backup(me, "minsu@example.com", "abcd");
	}

	@Test
	public void exportChecksThePasswordsThenBacksUpAndRemembersThem() throws Exception {
		settingsTab();
		Activity screen = open(R.id.btn_export, ExportProfileActivity.class);
		// A three-character password is refused, then a mismatched confirmation; neither reaches
		// the server, and four characters are accepted below.
		submit(screen, "minsu@example.com", "abc", "abc");
		assertEquals(screen.getString(R.string.backup_profile_password_length_limit), ShadowToast.getTextOfLatestToast());
		submit(screen, "minsu@example.com", "abcd", "abce");
		assertEquals(screen.getString(R.string.backup_profile_password_not_same), ShadowToast.getTextOfLatestToast());
		assertEquals(0, received("backupprofile"));

		// Ticking save makes a successful backup remember the e-mail and password in preferences.
		click(screen, R.id.save_checkbox);
		submit(screen, "minsu@example.com", "abcd", "abcd");
		waitFor("backup", () -> screen.getString(R.string.backup_profile_complete_msg).equals(popup()));
		assertEquals(1, received("<profilekey><email>minsu@example.com</email><password>abcd</password>"));
		assertEquals("minsu@example.com", prefs().getStringSharedPreference("prefs_backup_profile_email"));
		assertEquals("abcd", prefs().getStringSharedPreference("prefs_backup_profile_password"));
		// Confirming the completion dialog closes the screen.
		confirm();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void exportToAnEmailAnotherNumberHoldsIsRefused() throws Exception {
		// Another number has already backed up under this e-mail, so the server refuses this
		// phone's export and nothing is remembered.
		backup(register("+821099990000", "Minsu"), "minsu@example.com", "wxyz");
		settingsTab();
		Activity screen = open(R.id.btn_export, ExportProfileActivity.class);
		submit(screen, "minsu@example.com", "abcd", "abcd");
		waitFor("refusal", () -> screen.getString(R.string.backup_profile_mail_address_in_use).equals(popup()));
		assertNull(prefs().getStringSharedPreference("prefs_backup_profile_email"));
	}

	@Test
	public void importRestoresTheGreetingAndDownloadsTheBackedUpVell() throws Exception {
		settingsTab();
		backedUpWithVell1001();
		// A local greeting change made after the backup; the restore replaces it with the server's
		// copy, Hi.
		prefs().setSharedPreference("greeting_msg", "Changed since");
		vell("Later", "10010", "0"); // its id merely contains the restored one
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000); // the card has room
		Activity screen = open(R.id.btn_import, ImportProfileActivity.class);
		// The number field starts with this phone's number in national form.
		assertEquals(Util.getNationalMDN(GlobalPreferences.DEVICE_MDN), ((EditText) screen.findViewById(R.id.et_mdn)).getText().toString());
		submit(screen, "minsu@example.com", "abcd", null);
		waitFor("restore", () -> popup() != null && popup().contains(screen.getString(R.string.backup_complete_msg)));
		assertEquals("Hi", prefs().getStringSharedPreference("greeting_msg"));
		// Only the restored row matches video_id 1001, not the one with 10010, so the match is
		// exact.
		ArrayList<Vell> restored = vells("video_id", "1001");
		assertEquals(1, restored.size());
		// The downloaded vell gets the restore_vell title, becomes my vell, and its file in the
		// my-vell folder is non-empty.
		assertEquals(screen.getString(R.string.restore_vell), restored.get(0).getTitle());
		assertEquals("1001", vells("is_myvell", "1").get(0).getVideoId());
		assertEquals(restored.get(0).getPath(), prefs().getStringSharedPreference("profile_video_path"));
		assertTrue(restored.get(0).getPath().startsWith(GlobalPreferences.MY_VELL_DEFAULT_PATH));
		assertTrue(new File(restored.get(0).getPath()).length() > 0);
	}

	@Test
	public void importWithoutRoomForTheVellDoesNotReportItRestored() throws Exception {
		settingsTab();
		backedUpWithVell1001();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0); // the card is full
		Activity screen = open(R.id.btn_import, ImportProfileActivity.class);
		submit(screen, "minsu@example.com", "abcd", null);
		// The full card stops the download with a space toast; after idling, the completion popup
		// must be absent and no 1001 row stored.
		waitFor("failure", () -> ShadowToast.showedToast(screen.getString(R.string.space_limit_download)));
		shadowOf(Looper.getMainLooper()).idle();
		// String.valueOf turns a missing popup into "null", so the check also holds when no dialog
		// was shown.
		assertFalse(String.valueOf(popup()).contains(screen.getString(R.string.backup_complete_msg)));
		assertEquals(0, vells("video_id", "1001").size());
	}

	@Test
	public void importUsesTheLocalCopyOfTheVell() throws Exception {
		settingsTab();
		backedUpWithVell1001();
		// A local row already carries video id 1001, so the restore uses it and no download
		// begins.
		vell("Stored", "1001", "0");
		Activity screen = open(R.id.btn_import, ImportProfileActivity.class);
		submit(screen, "minsu@example.com", "abcd", null);
		waitFor("restore", () -> popup() != null && popup().contains(screen.getString(R.string.backup_complete_msg)));
		assertEquals("Stored", vells("is_myvell", "1").get(0).getTitle());
		assertEquals(0, received("begindownload"));
	}

	@Test
	public void importChecksThePasswordAndReportsAMissingBackup() throws Exception {
		settingsTab();
		backedUpWithVell1001();
		Activity screen = open(R.id.btn_import, ImportProfileActivity.class);
		// A too-short password never reaches the server; a wrong one gets the missing-backup
		// answer.
		submit(screen, "minsu@example.com", "abc", null);
		assertEquals(screen.getString(R.string.backup_profile_password_length_limit), ShadowToast.getTextOfLatestToast());
		assertEquals(0, received("restoreprofile"));
		submit(screen, "minsu@example.com", "abce", null);
		waitFor("answer", () -> screen.getString(R.string.restore_profile_backup_info_not_exist).equals(popup()));
	}
}
