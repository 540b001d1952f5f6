/*
 * Drives the share menu from the friends tab and checks what each destination sends: an SMS or
 * email intent to the checked contacts, a Facebook post that keeps and renews its token, a Twitter
 * post with its length check, and invites from the find-friends screens. Each test calls signUp
 * and seeds Phone.phoneBook before the tabs open, because the rows the lists show come from those
 * entries. shareScreen is the shared entry point: it opens the friends tab, builds the screen
 * named by the started intent, and checks the refusal to send when nothing is checked. It then
 * returns the list, and send ticks rows in it.
 */
package com.cysanix.vell.ui.friends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysanix.vell.R;
import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.sns.FacebookActivity;
import com.cysanix.vell.sns.TwitterActivity;
import com.cysanix.vell.util.SharedPrefUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vellstub.Phone;

public class ShareTest extends FriendsTestBase {
	/**
	 * The toast the send button shows when no row is checked; shareScreen asserts it as soon as
	 * the list has filled.
	 */
	private static final String NONE = "not select any friends...";

	/** Opens the share menu's item from the friends tab; its list shows the two contacts; the send button refuses without a choice. */
	private ListView shareScreen(Class<? extends Activity> screen, int item) {
		openFriends();
		Intent intent = share(item);
		// The menu item only yields an intent, so the test checks that intent's target class and
		// then builds that activity itself with the same intent.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		ListView list = (ListView) a.findViewById(R.id.lv_results);
		// Both seeded contacts must be laid out as rows; every caller seeds exactly two, so any
		// other count never satisfies the wait.
		waitFor("list", () -> list.getChildCount() == 2);
		// Pressing send before any checkbox is ticked must be refused, which also proves that the
		// button is wired before send relies on it.
		a.findViewById(R.id.title_sendBtn).performClick();
		assertEquals(NONE, ShadowToast.getTextOfLatestToast());
		return list;
	}

	/**
	 * Ticks the checkbox of each given child row (0 is the first row shown), presses send, and
	 * returns the next activity the application recorded as started, or null if none was.
	 */
	private Intent send(ListView list, int... rows) {
		for (int row : rows) {
			list.getChildAt(row).findViewById(R.id.checkBox).performClick();
		}
		((View) list.getParent()).findViewById(R.id.title_sendBtn).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void smsRecommendsToTheCheckedNonUsersShownWithTheirPhotos() throws Exception {
		signUp();
		// The returned raw contact id ties the photo row inserted below to this first contact.
		long carol = Phone.phoneBook.add("Carol", "010-6666-7777", null);
		Phone.phoneBook.add("Erin", "010-7777-1111", null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7 by 5 PNG gives the thumbnail an unusual width, so the wait below can tell this photo
		// apart from any default drawable.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, carol);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		// A Photo data row for that raw contact gives the SMS list a picture to load for row 0.
		app.getContentResolver().insert(Data.CONTENT_URI, photo);
		ListView list = shareScreen(ShareSMSActivity.class, 2);

		// Advances the main looper 600 ms so that posted or delayed thumbnail work gets its turn
		// before polling starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View thumb = list.getChildAt(0).findViewById(R.id.btn_play); // Util.getContactThumbnail
		// Passes only when row 0's background is the decoded bitmap that is 7 pixels wide, not
		// merely some drawable.
		waitFor("photo", () -> thumb.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getBackground()).getBitmap().getWidth() == 7);
		// Ticking rows 0 and 1 selects both contacts. The expected smsto data lists their numbers
		// with the dashes removed, joined by semicolons in row order.
		Intent sms = send(list, 0, 1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:01066667777;01077771111", sms.getDataString());
		assertEquals(app.getString(R.string.recommend_sms), sms.getStringExtra("sms_body"));
	}

	/** Typing narrows the list (each search answers when let); the rows on screen change only with a new adapter; deleting the first letter searches the rest. */
	private void narrows(ListView list) {
		EditText name = list.getRootView().findViewById(R.id.et_name);
		// A paused executor holds each AsyncTask started while it is installed, so the test
		// decides when a search result arrives.
		PausedExecutorService later = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(later);
		// Runs every held background task, then idles the main looper so that their results reach
		// the list.
		Runnable answer = () -> {
			later.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		};
		name.setText("c");
		answer.run();
		// Keeps the adapter that answered "c", so that after the next keystroke the test can show
		// this adapter is unchanged until that search is run.
		ListAdapter c = list.getAdapter();
		assertEquals(1, c.getCount());
		// Appending starts a new search whose task is still held, so the old adapter must still
		// report one row.
		name.append("a");
		assertEquals(1, c.getCount()); // its rows stay until the search answers
		answer.run();
		// Deleting the first character of "ca" leaves "a". The single expected row is the first
		// contact, so the remaining text is searched rather than the search being cleared.
		name.getText().delete(0, 1);
		answer.run();
		// Restores the normal executor before the final assertions, so the second narrows call and
		// later tests run AsyncTasks without being held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Carol", ((ContactInfo) list.getAdapter().getItem(0)).getName());
		// The clear-search button stays visible while text remains in the field.
		assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.btn_del_search).getVisibility());
	}

	@Test
	public void searchNarrowsAndKeepsToTheTextLeftWhenItsFirstLetterGoes() {
		signUp();
		Phone.phoneBook.add("Carol", "010-6666-7777", "carol@example.com");
		Phone.phoneBook.add("Erin", "010-7777-1111", "erin@example.com");
		// The same narrowing runs on the SMS screen (menu item 2) and on the email screen (menu
		// item 1), each with a freshly built screen.
		narrows(shareScreen(ShareSMSActivity.class, 2));
		narrows(shareScreen(ShareEmailActivity.class, 1));
	}

	@Test
	public void emailRecommendsToTheCheckedAddresses() {
		signUp();
		Phone.phoneBook.add("Zoe", "010-6666-7777", "zoe@example.com");
		Phone.phoneBook.add("Carol", "010-7777-1111", "carol@example.com");
		// Only row 1 is checked, and the expected address belongs to the contact added first, so
		// the list does not keep insertion order. With these two names its order is alphabetical.
		Intent mail = send(shareScreen(ShareEmailActivity.class, 1), 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "zoe@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(app.getString(R.string.recommend_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Runs the Facebook screen until it posts; returns the token it keeps. */
	private String facebook(Intent intent) {
		// Clears the latest toast so the success check below cannot pass on a toast left over from
		// an earlier run.
		ShadowToast.reset();
		Activity fb = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		// The screen finishing marks the end of the post flow.
		waitFor("post", fb::isFinishing);
		assertEquals("페이스북 업데이트를 완료하였습니다.", ShadowToast.getTextOfLatestToast());
		// The stored expiry must lie in the future right after a post; the test later moves it
		// into the past to force a new token.
		assertTrue(SharedPrefUtils.getInstance().getLongSharedPreference("account_facebook_actoken_expire") > System.currentTimeMillis());
		return SharedPrefUtils.getInstance().getStringSharedPreference("account_facebook_actoken");
	}

	@Test
	public void facebookSignsInOnceKeepsTheTokenAndAsksAgainWhenExpired() {
		signUp();
		openFriends();
		// Share item 3 opens the Facebook screen.
		Intent intent = share(3);
		assertEquals(FacebookActivity.class.getName(), intent.getComponent().getClassName());
		String token = facebook(intent);
		assertEquals("Vell User", SharedPrefUtils.getInstance().getStringSharedPreference("account_facebook"));
		// A second run while the token is still valid must keep the same token.
		assertEquals(token, facebook(intent));
		// An expiry one second in the past makes the next run obtain a different token.
		SharedPrefUtils.getInstance().setSharedPreference("account_facebook_actoken_expire", System.currentTimeMillis() - 1000);
		assertNotEquals(token, facebook(intent));
	}

	@Test
	public void twitterFromSettingsPostsTheRecommendation() {
		signUp();
		openFriends();
		// Switches to the settings tab and waits until the fragment tagged SETTINGS exists before
		// reaching into its view.
		tabs.findViewById(R.id.tab_setting).performClick();
		waitFor("settings", () -> tabs.getSupportFragmentManager().findFragmentByTag("SETTINGS") != null);
		// The settings share button opens an item dialog, and item 4 leads to the Twitter screen,
		// reached here outside the friends share menu.
		tabs.getSupportFragmentManager().findFragmentByTag("SETTINGS").getView().findViewById(R.id.btn_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// Read from the tabs activity's shadow, because the dialog that started it belongs to that
		// activity.
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), intent.getComponent().getClassName());
		Activity tw = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
		EditText text = (EditText) tw.findViewById(R.id.et_msg);
		String recommendation = text.getText().toString();
		// Doubling the prefilled text pushes it past the 140-character limit; the test relies on
		// the recommendation being longer than 70 characters.
		text.setText(recommendation + recommendation);
		tw.findViewById(R.id.btnPost).performClick();
		waitFor("refused", () -> "Status is over 140 characters.".equals(ShadowToast.getTextOfLatestToast()));
		// A refused post leaves the screen open so that the text can be edited.
		assertFalse(tw.isFinishing());
		text.setText(recommendation);
		tw.findViewById(R.id.btnPost).performClick();
		// With the original text the post goes through and the screen finishes; the account name
		// stored under account_twitter shows that the sign-in was saved.
		waitFor("tweet", tw::isFinishing);
		assertEquals("vell_user", SharedPrefUtils.getInstance().getStringSharedPreference("account_twitter"));
	}

	/** Vell users in the phone book who have not added us: FindFriendsActivity, from the share menu. */
	private Activity findFriends() {
		signUp();
		// Each contact is registered through otherPhone with the international form of the number,
		// and added to the local phone book with the dashed form.
		otherPhone("+821044445555", "Bob", null, null);
		Phone.phoneBook.add("Bob", "010-4444-5555", null);
		otherPhone("+821077778888", "Boris", null, null);
		Phone.phoneBook.add("Boris", "010-7777-8888", null);
		openFriends();
		// Share item 0 opens the find-friends screen.
		Intent find = share(0);
		assertEquals(FindFriendsActivity.class.getName(), find.getComponent().getClassName());
		return Robolectric.buildActivity(FindFriendsActivity.class, find).setup().get();
	}

	/**
	 * Waits for the expected row count and presses the first row's add button. It then checks that
	 * the label flips to the sent text and that the sync ends with the invite toast. It also
	 * checks that exactly one invite command names mdn, and that the first push for mdn is of type
	 * Invite.
	 */
	private void invite(Activity screen, int rows, String mdn) {
		ListView list = (ListView) screen.findViewById(R.id.lv_results);
		waitFor("rows", () -> list.getChildCount() == rows);
		// Always the first row; each caller arranges for that row to hold the user with the given
		// mdn.
		Button add = (Button) list.getChildAt(0).findViewById(R.id.ibt_addfriend);
		assertEquals(screen.getString(R.string.find_friends_addfriend), add.getText().toString());
		add.performClick();
		// The label changes at once on click, before any server answer.
		assertEquals(screen.getString(R.string.find_friends_reqsent), add.getText().toString());
		// Waits for both the global sync flag to clear and the toast to show, so the server checks
		// that follow see the finished request.
		waitFor("invite sync", () -> !GlobalPreferences.isContactSyncProgress && "Send invite message!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, received("<contact command=\"invite\"><mdn>" + mdn + "</mdn>"));
		assertEquals("Invite", server.pushes(mdn).get(0).type());
	}

	@Test
	public void findFriendsInvitesAVellUser() {
		// Two other users are seeded, so two rows appear, and the first holds the number invited
		// here.
		invite(findFriends(), 2, "+821044445555");
	}

	@Test
	public void searchOneWayFriendsThenInvite() {
		Activity find = findFriends();
		// The search button starts the one-way search screen, which the test builds from that
		// started intent.
		find.findViewById(R.id.title_searchFriendBtn).performClick();
		Activity search = Robolectric.buildActivity(Search1WayFriendActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
		((EditText) search.findViewById(R.id.et_name)).setText("bor");
		// Typing "bor" narrows the result to a single row before anything is selected, as the
		// label's 0 / 1 reports.
		assertEquals("Select ( 0 / 1 )", ((TextView) search.findViewById(R.id.tv_result)).getText().toString());
		// Only the matching user remains, so invite expects one row and that user's number.
		invite(search, 1, "+821077778888");
	}
}
