/*
 * Checks that errors reach the test server in two ways. A parse failure on a background thread,
 * before the app's singletons exist, is sent as a form-encoded report of error type, call stack,
 * app version, SDK level and model. sendExceptionReport with a handler messages it straight on
 * when no screen is up to ask. With a screen, it asks first: declining only messages the handler,
 * and accepting sends the report and then messages it.
 */
package com.cysanix.vell.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.network.XMLFactory;
import com.cysanix.vell.ui.settings.VersionActivity;
import com.facebook.android.DialogError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ErrorReportTest extends AppTestBase {
	@Test
	public void caughtErrorReachesServerFromAnyThreadBeforeTheSingletonsAreUp() throws Exception {
		// a background job's parse failure, before anything has started the app's singletons
		Thread job = new Thread(() -> XMLFactory.parseXML("<status>", "status"));
		// The unclosed tag makes the parse fail. Joining before the wait means the job has
		// finished, leaving only the report's delivery to wait for.
		job.start();
		job.join();
		waitFor("error report", () -> server.errors().size() == 1);
		String report = server.errors().get(0);
		assertTrue(report, report.startsWith("ErrorType=org.xml.sax.SAXParseException&CallStack="));
		assertTrue(report, report.contains("XMLFactory.parseXML") && report.endsWith("&AppVersion=1.0.0&SdkVersion=35&Model=robolectric"));
	}

	@Test
	public void exceptionReportAsksThenSendsAndMessagesItsHandler() {
		Util.getInstance();
		SharedPrefUtils.getInstance().setSharedPreference("prefs_user_id", "U1");
		List<Integer> done = new ArrayList<>();
		// Records each message's what on the main looper, so the test can count how often the
		// report flow finished.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				done.add(msg.what);
			}
		};
		DialogError error = new DialogError("login dialog failed");
		Util.getInstance().sendExceptionReport(error, handler); // no screen to ask on: the handler goes on
		Robolectric.buildActivity(VersionActivity.class).setup(); // a screen to ask on
		Util.getInstance().sendExceptionReport(error, handler);
		// Declining the dialog sends nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One message came from the call with no screen and one from the declined dialog, both
		// with what 0.
		assertEquals(List.of(0, 0), done);
		Util.getInstance().sendExceptionReport(error, handler);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("exception report", () -> server.errors().size() == 1);
		assertTrue(server.errors().get(0), server.errors().get(0).contains("DialogError: login dialog failed"));
		// Accepting sends exactly one error_exception request carrying the error's class and
		// message, then the handler gets a third 0.
		assertEquals(List.of(0, 0, 0), done);
		assertEquals(1, received("error_exception"));
	}
}
