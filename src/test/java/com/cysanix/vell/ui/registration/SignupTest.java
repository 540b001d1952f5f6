/*
 * Walks sign-up through its two screens: the agreement form, where both boxes are checked before
 * agreeing, and the name-and-greeting screen, whose submission registers the user with the stub
 * server. A successful registration stores the returned user id and a my-vell row, then moves on
 * to the contact-sync screen; an empty name is stopped before any request goes out.
 */
package com.cysanix.vell.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import vellstub.VellServer;

public class SignupTest extends AppTestBase {
	/**
	 * Returns the name screen right after its submit click; what follows may still be on its way
	 * from the server.
	 */
	private Activity nameScreen(String name, String greeting) {
		Util.getInstance(); // SplashActivity's start
		Activity form = Robolectric.buildActivity(SignupFormActivity.class).setup().get();
		((CheckBox) form.findViewById(R.id.signup_btn_agree_1_check_btn)).setChecked(true);
		((CheckBox) form.findViewById(R.id.signup_btn_agree_2_check_btn)).setChecked(true);
		form.findViewById(R.id.btn_agree).performClick();
		// Agreeing starts the name screen; its intent is replayed into a real SignupNameGreetings
		// so any extras carry over.
		Intent next = shadowOf(form).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(SignupNameGreetings.class, next).setup().get();
		((EditText) screen.findViewById(R.id.registration_name_edittext)).setText(name);
		((EditText) screen.findViewById(R.id.registration_greeting_edittext)).setText(greeting);
		screen.findViewById(R.id.registration_btn_agree).performClick();
		return screen;
	}

	@Test
	public void registersThenAsksForContactSync() {
		Activity screen = nameScreen("Minsu", "Hello from Vell");
		// Registration answers asynchronously, so the test waits until the next activity has been
		// queued.
		waitFor("sign-up", () -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(SignupContactSyncAllow.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		VellServer.User user = server.users().get("+821012345678");
		assertEquals("Minsu", user.name());
		assertEquals("Hello from Vell", user.greeting());
		assertEquals(user.id(), SharedPrefUtils.getInstance().getStringSharedPreference("prefs_user_id"));
		// Sign-up also stores exactly one my-vell row, with video id "0".
		ArrayList<Vell> mine = DBManager.getInstance().getVells("is_myvell", "1");
		assertEquals(1, mine.size());
		assertEquals("0", mine.get(0).getVideoId());
	}

	@Test
	public void emptyNameIsRefusedAndNothingSent() {
		Activity screen = nameScreen("", "Hello");
		assertEquals(screen.getString(R.string.exception_empty_display_name), ShadowToast.getTextOfLatestToast());
		assertEquals(0, received("register"));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
