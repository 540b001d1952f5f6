/*
 * Runs SplashActivity and checks where it goes next. With no user id, or with a stored last-read
 * number different from the phone's own, it goes to the signup form. With a matching number it
 * goes to the tab screen with needContactSync set to -1 and sends one notice-count request. With
 * airplane mode on it shows a popup and starts nothing. launch builds the splash, advances the
 * main looper one second, and returns the activity it started, or null.
 */
package com.cysanix.vell.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.ui.registration.SignupFormActivity;
import com.cysanix.vell.util.SharedPrefUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SplashActivityTest extends AppTestBase {
	private Intent launch() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// One second of looper time lets any delayed step of the splash run before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void withoutUserIdOpensSignup() {
		assertEquals(SignupFormActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void withUserIdOpensTabsAndAsksNoticeCount() {
		SharedPrefUtils.getInstance().setSharedPreference("prefs_user_id", "U1");
		// The last-read number here must match the phone's own number; changedNumberDropsUserId
		// stores a different one and lands on signup.
		SharedPrefUtils.getInstance().setSharedPreference("prefs_last_read_mdn", "+821012345678");
		Intent next = launch();
		assertEquals(FragmentTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(-1, next.getIntExtra("needContactSync", 0));
		// Exactly one request carrying Locale= is expected, and it is the notice-count query.
		waitFor("notice count", () -> received("Locale=") == 1);
	}

	@Test
	public void changedNumberDropsUserId() {
		SharedPrefUtils.getInstance().setSharedPreference("prefs_user_id", "U1");
		SharedPrefUtils.getInstance().setSharedPreference("prefs_last_read_mdn", "+821099998888");
		assertEquals(SignupFormActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void flightModeShowsItsPopupInstead() {
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		// No next activity is started, because the popup takes the place of navigation.
		assertNull(launch());
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.exception_flightmode), ((ShadowAlertDialog) shadowOf(popup)).getMessage().toString());
	}
}
