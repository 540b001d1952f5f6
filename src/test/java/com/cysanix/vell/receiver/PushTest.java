package com.cysanix.vell.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.util.PushSync;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import vellstub.Phone;
import vellstub.VellServer;

public class PushTest extends AppTestBase {
	private static final String ME = "+821012345678";
	private static final String FRIEND = "+821022223333";

	/** This phone, signed up (its start has run). */
	private void signedUp() throws Exception {
		// The start runs and the user id is stored. Pushes delivered before this are ignored, as
		// pushesDecideByKindAndSwitches shows.
		Util.getInstance();
		SharedPrefUtils.getInstance().setSharedPreference("prefs_user_id", register(ME, "Me"));
	}

	/** The push service's part: the broadcast it would deliver to the app. */
	private void deliver(Intent push) {
		// The category is the one the push service would add. The idle lets the receiver run
		// before returning.
		app.sendBroadcast(push.addCategory("com.cysanix.vell"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A friend on the server and in this phone's book under a local name, synced as the app syncs its contacts. */
	private String friend() throws Exception {
		// The server name "Jisoo" differs from the phone book name "Jisoo Kim". The notification
		// must show the local name.
		String id = register(FRIEND, "Jisoo");
		post("initcontact", id, "<contactlist><contact><mdn>" + ME + "</mdn></contact></contactlist>");
		Phone.phoneBook.add("Jisoo Kim", "010-2222-3333", null);
		SharedPrefUtils.getInstance().setSharedPreference("allow_contact_sync", true);
		ContactManager.getInstance().contactSync(ContactManager.SYNC_MODE_FULL, null, false);
		// Waits both for the sync flag to clear and for the friend to be stored. Either one alone
		// could be checked too early.
		waitFor("contact sync", () -> !GlobalPreferences.isContactSyncProgress && DBManager.getInstance().getFriendInfoByNumber(FRIEND) != null);
		return id;
	}

	private Intent receive(VellServer.Push p) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("guid", p.guid()).putExtra("type", p.type())
				.putExtra("mdn", p.mdn()).putExtra("name", p.name()).putExtra("subject", p.subject());
	}

	private Notification shown(int id) {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
	}

	@Test
	public void friendsPushBecomesNotificationThatOpensFriendsTab() throws Exception {
		signedUp();
		String friend = friend();
		post("sendpush", friend, "<pushinfo type=\"UpdateVideo\"/>");
		// The first push the server made for this phone, from the sendpush above.
		VellServer.Push push = server.pushes(ME).get(0);
		deliver(receive(push));
		// The push's guid is recorded as received.
		assertEquals(List.of(push.guid()), DBManager.getInstance().getReceiveNotification());
		Notification n = shown(GlobalPreferences.NOTIFICATION_TAG_FRIENDS);
		assertEquals("Jisoo Kim" + app.getString(R.string.c2dm_update_video), shadowOf(n).getContentText());
		// With the Invite push delivered, the friends count stays at 1.
		deliver(receive(push).putExtra("guid", "G2").putExtra("type", "Invite")); // a friend's request is not shown
		assertEquals(1, GlobalPreferences.NOTIFICATION_COUNT_FRIENDS);
		// Notice notifications are switched on before the notice push is delivered.
		SharedPrefUtils.getInstance().setSharedPreference("prefs_noti_new_notice", true);
		deliver(receive(push).putExtra("guid", "G3").putExtra("type", "UpdateNotice")); // a notice before the friend's is tapped
		// The notice is checked only after the notice count has been stored.
		waitFor("notice count", () -> SharedPrefUtils.getInstance().getIntSharedPreference("prefs_notice_count_total") > 0);
		PendingIntent notice = shown(GlobalPreferences.NOTIFICATION_TAG_NOTICE).contentIntent;
		assertEquals("UpdateNotice", shadowOf(notice).getSavedIntent().getStringExtra("type"));
		// Sending the notice's intent must not cancel the friend's pending intent.
		notice.send(); // tapping one leaves the other
		assertFalse(shadowOf(n.contentIntent).isCanceled());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// started, not laid out: the friends list's rows are issue 5's
		FragmentTabActivity tabs = Robolectric.buildActivity(FragmentTabActivity.class, tap).create().start().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag("FRIENDS"));
	}

	@Test
	public void tabsWithoutTokenRegisterForPushAndTheKeyReachesTheServer() throws Exception {
		signedUp();
		Robolectric.buildActivity(FragmentTabActivity.class).setup();
		// With no token stored, the tabs start a REGISTER intent to com.google.android.gsf that
		// carries an "app" extra.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertNotNull(register.getParcelableExtra("app"));
		// The registration broadcast stores the key and sends it to the server.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "KEY1"));
		waitFor("c2dm key", () -> "KEY1".equals(server.users().get(ME).c2dmKey()));
		assertEquals("KEY1", SharedPrefUtils.getInstance().getStringSharedPreference("prefs_c2dm_token"));
		// A token is now stored, so no second REGISTER is started.
		Robolectric.buildActivity(FragmentTabActivity.class).setup(); // registered: not again
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushesDecideByKindAndSwitches() throws Exception {
		Intent video = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("guid", "G1").putExtra("type", "UpdateVideo").putExtra("mdn", FRIEND);
		// Nothing is stored yet, so the list checked after sign-up is empty.
		deliver(video); // before sign-up: ignored
		signedUp();
		assertEquals(List.of(), DBManager.getInstance().getReceiveNotification());
		// With friend updates switched off, the guid is still recorded but no notification is
		// shown.
		SharedPrefUtils.getInstance().setSharedPreference("prefs_noti_friend_vell_update", false);
		deliver(video.putExtra("guid", "G2"));
		assertEquals(List.of("G2"), DBManager.getInstance().getReceiveNotification());
		assertNull(shown(GlobalPreferences.NOTIFICATION_TAG_FRIENDS));
		SharedPrefUtils.getInstance().setSharedPreference("prefs_noti_new_notice", true);
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("guid", "G3").putExtra("type", "UpdateNotice").putExtra("subject", "Service update"));
		waitFor("notice count", () -> SharedPrefUtils.getInstance().getIntSharedPreference("prefs_notice_count_total") > 0);
		Notification notice = shown(GlobalPreferences.NOTIFICATION_TAG_NOTICE);
		// Text = notice string + " : " + subject.
		assertEquals(app.getString(R.string.c2dm_update_notice) + " : Service update", shadowOf(notice).getContentText());
		assertEquals("UpdateNotice", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("type"));
		assertNull(shown(GlobalPreferences.NOTIFICATION_TAG_FRIENDS));
	}

	@Test
	public void tabsCatchUpOnMissedPushesAndStoreTheSyncTime() throws Exception {
		signedUp();
		// A stored token keeps the tabs from starting a REGISTER intent.
		SharedPrefUtils.getInstance().setSharedPreference("prefs_c2dm_token", "KEY1");
		post("synccontact", register(FRIEND, "Jisoo"), "<contactlist><contact command=\"invite\"><mdn>" + ME + "</mdn></contact></contactlist>");
		VellServer.Push live = server.pushes(ME).get(0);
		deliver(receive(live));
		// This invite's push is never delivered, so only the catch-up sync can count it.
		post("synccontact", register("+821044445555", "Minho"), "<contactlist><contact command=\"invite\"><mdn>" + ME + "</mdn></contact></contactlist>");
		Robolectric.buildActivity(FragmentTabActivity.class).setup();
		waitFor("push sync", () -> !PushSync.isRunning && SharedPrefUtils.getInstance().getStringSharedPreference("prefs_notification_list_last_sync") != null);
		// The live push's guid appears in exactly one request.
		assertEquals(1, received("<notification guid=\"" + live.guid() + "\""));
		// Two activities: the live invite and the missed one.
		assertEquals(app.getString(R.string.c2dm_recent_msg_head) + 2 + app.getString(R.string.c2dm_recent_activities),
				shadowOf(shown(GlobalPreferences.NOTIFICATION_TAG_FRIENDS)).getContentText());
		// After the sync the received list is empty.
		assertEquals(List.of(), DBManager.getInstance().getReceiveNotification());
		String last = SharedPrefUtils.getInstance().getStringSharedPreference("prefs_notification_list_last_sync");
		new PushSync().execute();
		// The second sync sends the stored time as lastStync. The friends count stays at 2
		// afterwards.
		waitFor("second sync", () -> received("lastStync=\"" + last + "\"") == 1 && !PushSync.isRunning);
		assertEquals(2, GlobalPreferences.NOTIFICATION_COUNT_FRIENDS);
	}
}
