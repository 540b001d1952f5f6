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
import android.widget.EditText;
import android.widget.ListView;

import com.cysanix.vell.R;
import com.cysanix.vell.sns.FacebookActivity;
import com.cysanix.vell.sns.TwitterActivity;
import com.cysanix.vell.util.SharedPrefUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vellstub.Phone;

public class ShareTest extends FriendsTestBase {
	private static final String NONE = "not select any friends...";

	private Activity shareScreen(Class<? extends Activity> screen, int item) {
		openFriends();
		Intent intent = share(item);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		waitFor("list", () -> ((ListView) a.findViewById(R.id.lv_results)).getChildCount() == 2);
		return a;
	}

	private static void check(Activity a, int row) {
		((ListView) a.findViewById(R.id.lv_results)).getChildAt(row).findViewById(R.id.checkBox).performClick();
	}

	@Test
	public void smsRecommendsToTheCheckedNonUsersWithTheirPhotos() throws Exception {
		signUp();
		long carol = Phone.phoneBook.add("Carol", "010-6666-7777", null);
		Phone.phoneBook.add("Erin", "010-7777-1111", null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, carol);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		app.getContentResolver().insert(Data.CONTENT_URI, photo);
		Activity sms = shareScreen(ShareSMSActivity.class, 2);

		sms.findViewById(R.id.title_sendBtn).performClick();
		assertEquals(NONE, ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View carolRow = ((ListView) sms.findViewById(R.id.lv_results)).getChildAt(0);
		waitFor("photo", () -> carolRow.findViewById(R.id.btn_play).getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) carolRow.findViewById(R.id.btn_play).getBackground()).getBitmap().getWidth() == 7);
		check(sms, 0);
		check(sms, 1);
		sms.findViewById(R.id.title_sendBtn).performClick();
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertEquals("smsto:01066667777;01077771111", send.getDataString());
		assertEquals(app.getString(R.string.recommend_sms), send.getStringExtra("sms_body"));
	}

	@Test
	public void emailRecommendsToTheCheckedAddresses() {
		signUp();
		Phone.phoneBook.add("Zoe", "010-6666-7777", "zoe@example.com");
		Phone.phoneBook.add("Carol", "010-7777-1111", "carol@example.com");
		Activity mail = shareScreen(ShareEmailActivity.class, 1);
		mail.findViewById(R.id.title_sendBtn).performClick();
		assertEquals(NONE, ShadowToast.getTextOfLatestToast());
		check(mail, 1);
		mail.findViewById(R.id.title_sendBtn).performClick();
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "zoe@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(app.getString(R.string.recommend_email_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void facebookSignsInOnceKeepsTheTokenAndAsksAgainWhenExpired() {
		signUp();
		openFriends();
		Intent intent = share(3);
		assertEquals(FacebookActivity.class.getName(), intent.getComponent().getClassName());
		SharedPrefUtils prefs = SharedPrefUtils.getInstance();
		String posted = "페이스북 업데이트를 완료하였습니다.";

		Activity fb = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		waitFor("post", fb::isFinishing);
		assertEquals(posted, ShadowToast.getTextOfLatestToast());
		assertEquals("Vell User", prefs.getStringSharedPreference("account_facebook"));
		String token = prefs.getStringSharedPreference("account_facebook_actoken");
		assertTrue(prefs.getLongSharedPreference("account_facebook_actoken_expire") > System.currentTimeMillis());

		ShadowToast.reset();
		Activity again = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		waitFor("post with the kept token", again::isFinishing);
		assertEquals(posted, ShadowToast.getTextOfLatestToast());
		assertEquals(token, prefs.getStringSharedPreference("account_facebook_actoken"));

		prefs.setSharedPreference("account_facebook_actoken_expire", System.currentTimeMillis() - 1000);
		Activity expired = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		waitFor("sign-in again", expired::isFinishing);
		assertNotEquals(token, prefs.getStringSharedPreference("account_facebook_actoken"));
		assertTrue(prefs.getLongSharedPreference("account_facebook_actoken_expire") > System.currentTimeMillis());
	}

	@Test
	public void twitterFromSettingsPostsTheRecommendation() {
		signUp();
		openFriends();
		tabs.findViewById(R.id.tab_setting).performClick();
		waitFor("settings", () -> tabs.getSupportFragmentManager().findFragmentByTag("SETTINGS") != null);
		tabs.getSupportFragmentManager().findFragmentByTag("SETTINGS").getView().findViewById(R.id.btn_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), intent.getComponent().getClassName());
		Activity tw = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, tw.findViewById(R.id.thumbExist).getVisibility());
		tw.findViewById(R.id.thumbDelButton).performClick();
		assertEquals(View.VISIBLE, tw.findViewById(R.id.thumbNotExist).getVisibility());

		EditText text = (EditText) tw.findViewById(R.id.et_msg);
		String recommendation = text.getText().toString();
		text.setText(recommendation + recommendation);
		tw.findViewById(R.id.btnPost).performClick();
		waitFor("refused", () -> "Status is over 140 characters.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(tw.isFinishing());

		text.setText(recommendation);
		tw.findViewById(R.id.btnPost).performClick();
		waitFor("tweet", tw::isFinishing);
		assertEquals("vell_user", SharedPrefUtils.getInstance().getStringSharedPreference("account_twitter"));
	}
}
