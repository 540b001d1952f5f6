package com.cysanix.vell.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.PlayerControl;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.service.IncomingCallService;
import com.cysanix.vell.service.OutgoingCallService;
import com.cysanix.vell.ui.DummyActivity;
import com.cysanix.vell.util.PushSync;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vellstub.MediaStoreProvider;
import vellstub.Phone;

/** Calls with a vell on the overlay (incoming, answer/decline, outgoing, the callee accepting) and the previews. */
public class CallTest extends AppTestBase {
	private static final String ME = "+821012345678";
	private static final String FRIEND = "+821098765432";

	private TelephonyManager tm() {
		return app.getSystemService(TelephonyManager.class);
	}

	private List<View> overlays() {
		// Robolectric's window manager shadow lists the views added as windows. Overlays are such
		// windows, so this shows which ones are up, with the newest last.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private SharedPrefUtils signedIn() throws Exception {
		Util.getInstance();
		SharedPrefUtils sp = SharedPrefUtils.getInstance();
		sp.setSharedPreference("prefs_user_id", register(ME, "Me"));
		// A delay of 0 lets dial() read the overlay as soon as the service's start command has
		// run.
		sp.setSharedPreference("pref_outgoing_delay", 0);
		return sp;
	}

	/** The friend's row as contact sync leaves it, and its downloaded vell (a video or a photo). */
	private String friend(String block, String ext) throws Exception {
		// The id "7" names the vell file below. Callers pass "yes" as block for a blocked friend.
		DBManager.getInstance().friendAdd(FRIEND, "Jiwoo", "", "Ring-ring!", "7", "7", "1", "friend", "no", block, "no", 0, null, null, "Jiwoo");
		return file(GlobalPreferences.MY_VELL_FRIENDS_PATH + "7" + ext);
	}

	private static String file(String path) throws Exception {
		// The app's folders may not exist yet in a fresh test.
		new File(path).getParentFile().mkdirs();
		// A .vell gets bytes without an MP4 header. Every other path gets a black 480x800 PNG,
		// even when it is named .jpg.
		if (path.endsWith(".vell")) {
			try (FileOutputStream out = new FileOutputStream(path)) {
				out.write("no mp4 header".getBytes());
			}
		} else {
			ImageIO.write(new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB), "png", new File(path));
		}
		return path;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString().replace('\u00A0', ' '); // CustomTextView's no-break spaces
	}

	/** The window's surface comes up (Robolectric has none): the screen's player opens the vell. */
	private static PlayerControl surfaceCreated(View root) throws Exception {
		SurfaceView sv = root.findViewById(R.id.sv_SurfaceView);
		// Takes the first registered callback as the screen's. This holds only while the screen is
		// the one callback on the fake holder.
		SurfaceHolder.Callback screen = shadowOf(sv).getFakeSurfaceHolder().getCallbacks().iterator().next();
		screen.surfaceCreated(sv.getHolder());
		// getField finds public fields only, so playerControl must stay public on the callback's
		// class.
		return (PlayerControl) screen.getClass().getField("playerControl").get(screen);
	}

	/** The user drags the slider's handle past its trigger distance. */
	private static void drag(View root, int id) {
		View handle = root.findViewById(id);
		long t = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The move from x 10 to x 400 covers 390 px, well past the trigger distance.
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 10, 0));
	}

	/** Cancels the screen's clock and fade timers (real threads) once the test has seen it. */
	private static void stopTimers(Object screen) throws Exception {
		// getDeclaredFields sees only the screen class's own fields. A Timer held in a superclass
		// would keep running.
		for (Field f : screen.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			if (f.get(screen) instanceof Timer) {
				((Timer) f.get(screen)).cancel();
			} else if (f.get(screen) instanceof TimerTask) {
				((TimerTask) f.get(screen)).cancel();
			}
		}
	}

	/** The screen object behind an overlay, found through its slider's listener. */
	private static Object screenOf(View root, int handleId) throws Exception {
		// The listener is read from the slider's private field. Its class must be a non-static
		// inner class of the screen, because this$0 holds the enclosing instance. A lambda or a
		// static listener class has no this$0, and the lookup would throw.
		Field l = root.findViewById(handleId).getClass().getDeclaredField("mOnTriggerListener");
		l.setAccessible(true);
		Object listener = l.get(root.findViewById(handleId));
		Field outer = listener.getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		return outer.get(listener);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone rings: telephony's state, a call in telecom, the PHONE_STATE broadcast; the service it starts runs. */
	private Intent ring(String number) {
		// The call state must be set before the broadcast, because the receiver reads it when
		// idle() runs it. The telecom call is what makes isRinging() true.
		shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		app.getSystemService(TelecomManager.class).addNewIncomingCall(new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "1"), new Bundle());
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		idle();
		// The service is built from the intent the receiver started. The result is null when no
		// activity was started, as for a blocked friend or an unknown caller with unknown calls
		// off.
		Robolectric.buildService(IncomingCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedActivity();
	}

	private void hangUp() {
		shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		idle();
	}

	private View dial(String number) {
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		idle();
		Robolectric.buildService(OutgoingCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The outgoing path also brings up DummyActivity behind its overlay.
		assertEquals(DummyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		return overlays().get(overlays().size() - 1);
	}

	@Test
	public void incomingCallShowsTheFriendsVellUntilPickedUp() throws Exception {
		signedIn();
		String vell = friend("no", ".vell");
		Phone.phoneBook.add("Jiwoo", "010-9876-5432", null);
		file(GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH + "7.png");
		Util.setContactThumbnail(FRIEND, "7", false);
		Intent dummy = ring("010-9876-5432");
		assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(DummyActivity.class, dummy).setup().get();
		View overlay = overlays().get(0);
		assertEquals("Jiwoo", text(overlay, R.id.tv_name));
		assertEquals("010-9876-5432", text(overlay, R.id.tv_number));
		assertEquals("Ring-ring!", text(overlay, R.id.tv_greeting));
		stopTimers(screenOf(overlay, R.id.incomingCallWidget));
		waitFor("contact photo", () -> ((ImageView) overlay.findViewById(R.id.iv_play)).getDrawable() != null);
		PlayerControl player = surfaceCreated(overlay);
		waitFor("playing", player::IsPlaying);
		assertTrue(player.GetFileInfo().startsWith(vell));
		// Only the shadow's call state changes: no broadcast is sent and the looper is not idled.
		// The overlay and the activity must therefore react at once.
		shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertFalse(overlays().contains(overlay));
		assertTrue(activity.isFinishing());
		synced();
		assertEquals(1, received("syncnotification"));
	}

	@Test
	public void answerTellsTheCallerAndDeclineEndsIt() throws Exception {
		signedIn();
		register(FRIEND, "Jiwoo");
		friend("no", ".vell");
		TelecomManager telecom = app.getSystemService(TelecomManager.class);
		ring("010-9876-5432");
		assertTrue(telecom.isRinging());
		stopTimers(screenOf(overlays().get(0), R.id.incomingCallWidget));
		drag(overlays().get(0), R.id.incomingCallWidget);
		assertFalse(telecom.isRinging());
		assertTrue(overlays().isEmpty());
		waitFor("accept push", () -> server.pushes(FRIEND).size() == 1);
		// The accept push reaches the caller and carries my own number.
		assertEquals(ME, server.pushes(FRIEND).get(0).acceptCall());
		// Returns to idle so the next ring starts from a clean state.
		hangUp();

		ring("010-9876-5432");
		// incomingCallWidget1 is the declining slider: ringing stops and no accept push follows.
		stopTimers(screenOf(overlays().get(0), R.id.incomingCallWidget1));
		drag(overlays().get(0), R.id.incomingCallWidget1);
		assertFalse(telecom.isRinging());
		assertTrue(overlays().isEmpty());
		synced();
	}

	@Test
	public void incomingPhotoVellShowsItsSlideshow() throws Exception {
		ShadowChoreographer.setPaused(true); // the slideshow animates without end: frames only as the clock moves
		signedIn();
		friend("no", ".jpg");
		ring("010-9876-5432");
		// A photo vell adds two windows: the slideshow first, beneath the info overlay.
		assertEquals(2, overlays().size());
		assertTrue(overlays().get(0) instanceof TransitionViewScreen);
		assertEquals("Jiwoo", text(overlays().get(1), R.id.tv_name));
		stopTimers(screenOf(overlays().get(1), R.id.incomingCallWidget));
		hangUp();
		assertTrue(overlays().isEmpty());
		synced();
		assertEquals(1, received("syncnotification"));
	}

	@Test
	public void onlyAllowedCallersGetAnOverlay() throws Exception {
		SharedPrefUtils sp = signedIn();
		friend("yes", ".vell");
		// Neither a blocked friend nor an unknown number gets an activity while unknown calls are
		// off.
		assertNull(ring("010-9876-5432"));
		assertNull(ring("010-5555-0000"));
		sp.setSharedPreference("activate_unknowncall", true);
		sp.setSharedPreference("profile_unknownvell_path", file(GlobalPreferences.MY_VELL_DEFAULT_PATH + "unknown.vell"));
		sp.setSharedPreference("activate_incomingcall", false);
		// With unknown calls on but incoming overlays off, there is still nothing to show.
		assertNull(ring("010-5555-0000"));
		assertTrue(overlays().isEmpty());

		sp.setSharedPreference("activate_incomingcall", true);
		assertNotNull(ring("010-5555-0000"));
		View overlay = overlays().get(0);
		stopTimers(screenOf(overlay, R.id.incomingCallWidget));
		assertEquals("Unknown", text(overlay, R.id.tv_name));
		assertEquals(app.getString(R.string.unknown_user_msg), text(overlay, R.id.tv_greeting));
		hangUp();
	}

	@Test
	public void outgoingCallPlaysTheCalleesVellTwice() throws Exception {
		signedIn().setSharedPreference("activate_outgoingcall", true);
		String vell = friend("no", ".vell");
		// A dialled number without dashes or a country code still has to match FRIEND's row.
		View overlay = dial("01098765432");
		stopTimers(screenOf(overlay, R.id.endCallWidget));
		assertEquals("Jiwoo", text(overlay, R.id.tv_name));
		overlay.findViewById(R.id.iv_speak).performClick();
		assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
		PlayerControl player = surfaceCreated(overlay);
		waitFor("playing", player::IsPlaying);
		assertTrue(player.GetFileInfo().startsWith(vell));
		// The overlay closes by itself once the vell has played twice.
		waitFor("two plays", () -> overlays().isEmpty());
		synced();
		assertEquals(1, received("syncnotification"));
	}

	@Test
	public void outgoingPhotoCountsDownAndEndCallCloses() throws Exception {
		ShadowChoreographer.setPaused(true); // the slideshow animates without end: frames only as the clock moves
		signedIn().setSharedPreference("activate_outgoingcall", true);
		friend("no", ".png");
		View overlay = dial("01098765432");
		assertEquals(2, overlays().size());
		stopTimers(screenOf(overlay, R.id.endCallWidget));
		// With the screen's timers cancelled, five seconds of looper time leave both windows up.
		// Only the drag closes them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, overlays().size());
		drag(overlay, R.id.endCallWidget);
		assertTrue(overlays().isEmpty());
		synced();
		assertEquals(1, received("syncnotification"));
	}

	@Test
	public void calleeAcceptingClosesTheOutgoingOverlay() throws Exception {
		signedIn().setSharedPreference("activate_outgoingcall", true);
		String friendId = register(FRIEND, "Jiwoo");
		friend("no", ".vell");
		stopTimers(screenOf(dial("01098765432"), R.id.endCallWidget));
		// The friend's accept goes through the server. It is then delivered as the C2DM broadcast
		// the receiver listens for.
		post("sendpush", friendId, "<pushinfo type=\"Custom\"><recipient type=\"mdn\"><mdn>" + ME
				+ "</mdn></recipient><data><item key=\"acceptCall\" value=\"" + FRIEND + "\"/></data></pushinfo>");
		String accepted = server.pushes(ME).get(0).acceptCall();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("acceptCall", accepted));
		idle();
		assertTrue(overlays().isEmpty());
		synced();
		assertEquals(1, received("syncnotification"));
	}

	@Test
	public void videoPreviewPlaysLikeACall() throws Exception {
		Util.getInstance();
		String vell = file(GlobalPreferences.VELL_STORE_PATH + "12.vell");
		Intent i = new Intent(app, PreviewVideoActivity.class).putExtra("name", "Me").putExtra("greeting", "Hello!").putExtra("number", "010-1234-5678")
				.putExtra("videopath", vell).putExtra("thumbpath", file(GlobalPreferences.VELL_STORE_THUMB_PATH + "12.png"));
		PreviewVideoActivity preview = Robolectric.buildActivity(PreviewVideoActivity.class, i).setup().get();
		// The preview's timers are fields of the activity itself.
		stopTimers(preview);
		assertEquals("Me", text(preview.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("Hello!", text(preview.getWindow().getDecorView(), R.id.tv_greeting));
		assertEquals(preview.getString(R.string.indicator_preview_msg), text(preview.getWindow().getDecorView(), R.id.tv_incoming));
		waitFor("thumbnail", () -> ((ImageView) preview.findViewById(R.id.iv_play)).getDrawable() != null);
		PlayerControl player = surfaceCreated(preview.getWindow().getDecorView());
		waitFor("playing", player::IsPlaying);
		assertTrue(player.GetFileInfo().startsWith(vell));
		preview.findViewById(R.id.iv_close).performClick();
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.lv_previewmsg).getVisibility());
		assertFalse(preview.isFinishing());
		drag(preview.getWindow().getDecorView(), R.id.incomingCallWidget);
		assertTrue(preview.isFinishing());
	}

	@Test
	public void photoPreviewShowsTheSlideshowForThirtySeconds() throws Exception {
		ShadowChoreographer.setPaused(true); // the slideshow animates without end: frames only as the clock moves
		Util.getInstance();
		Intent i = new Intent(app, PreviewPhotoActivity.class).putExtra("name", "Jiwoo").putExtra("greeting", "Ring-ring!").putExtra("number", "010-9876-5432")
				.putExtra("photopath", file(GlobalPreferences.MY_VELL_FRIENDS_PATH + "7.jpg")).putExtra("isMultiple", false).putExtra("isPreview", true);
		PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class, i).setup().get();
		stopTimers(preview);
		assertTrue(((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0) instanceof TransitionViewScreen);
		assertEquals("Jiwoo", text(preview.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("010-9876-5432", text(preview.getWindow().getDecorView(), R.id.tv_number));
		preview.findViewById(R.id.iv_close).performClick();
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.lv_previewmsg).getVisibility());
		assertFalse(preview.isFinishing());
		// Running the task directly stands for the thirty seconds passing, without waiting in real
		// time.
		preview.previewTimerTask.run();
		assertTrue(preview.isFinishing());
	}

	@Test
	public void previewWithoutAFileToShowJustCloses() throws Exception {
		Util.getInstance();
		var video = Robolectric.buildActivity(PreviewVideoActivity.class, new Intent(app, PreviewVideoActivity.class).putExtra("name", "Me")).create();
		assertTrue(video.get().isFinishing());
		video.destroy(); // Android destroys an activity finished in onCreate without starting it
		var photo = Robolectric.buildActivity(PreviewPhotoActivity.class, new Intent(app, PreviewPhotoActivity.class).putExtra("name", "Me")).create();
		assertTrue(photo.get().isFinishing());
		photo.destroy();
	}

	@Test
	public void localVideoPreviewPlaysItsFileAgain() throws Exception {
		Util.getInstance();
		String vell = file(GlobalPreferences.MY_VELL_DEFAULT_PATH + "clip.vell");
		// The preview gets a content URI rather than a file path.
		String uri = vellstub.MediaStoreProvider.install().addVideo(new File(vell), "video/mp4").toString();
		var preview = Robolectric.buildActivity(PreviewVideoActivity.class, new Intent(app, PreviewVideoActivity.class).putExtra("localvideo", uri)).setup();
		stopTimers(preview.get());
		PlayerControl player = surfaceCreated(preview.get().getWindow().getDecorView());
		waitFor("playing", player::IsPlaying);
		waitFor("the end", () -> !player.IsPlaying()); // the stand-in plays a file without an MP4 header for 1 s
		waitFor("playing again", player::IsPlaying);
		assertTrue(player.GetFileInfo().startsWith(vell));
		preview.pause().stop().destroy();
	}

	@Test
	public void closedPreviewsStopTheirTimers() throws Exception {
		ShadowChoreographer.setPaused(true); // the slideshow animates without end: frames only as the clock moves
		Util.getInstance();
		Set<Thread> before = timerThreads();
		var video = Robolectric.buildActivity(PreviewVideoActivity.class, new Intent(app, PreviewVideoActivity.class)
				.putExtra("videopath", file(GlobalPreferences.VELL_STORE_PATH + "12.vell"))).setup();
		var photo = Robolectric.buildActivity(PreviewPhotoActivity.class, new Intent(app, PreviewPhotoActivity.class)
				.putExtra("photopath", file(GlobalPreferences.MY_VELL_FRIENDS_PATH + "7.jpg"))).setup();
		video.pause().stop().destroy();
		photo.pause().stop().destroy();
		waitFor("timer threads ended", () -> before.containsAll(timerThreads()));
	}

	// Overlays that end whole: their timers stop, nothing to play adds none, a local vell replays, a decline sends no accept.

	private static Set<Thread> timerThreads() {
		// java.util.Timer's default constructor names its thread "Timer-" followed by a number.
		// Threads left by other tests are filtered out by comparing against the set taken earlier.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	/** The push sync that a closed overlay starts has had its answer (the clock moves: a paused choreographer's frames). */
	private void synced() {
		// Each poll moves the main looper 20 ms, so delayed tasks and paused-choreographer frames
		// can run until the sync's static flag drops.
		waitFor("push sync", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return !PushSync.isRunning;
		});
	}

	/** The callee accepts; the clock moves on so that the removed windows' frames can run. */
	private void accepted() {
		app.sendBroadcast(new Intent("com.cysanix.vell.action.ACCEPT_CALL"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void overlaysStopTheirTimersWhenRemoved() throws Exception {
		signedIn().setSharedPreference("activate_outgoingcall", true);
		Set<Thread> before = timerThreads();
		String vell = friend("no", ".vell");
		ring("010-9876-5432");
		hangUp();
		dial("01098765432");
		accepted();
		// The same id now holds a photo, so the second round uses the photo overlays.
		new File(vell).delete();
		file(GlobalPreferences.MY_VELL_FRIENDS_PATH + "7.jpg");
		ShadowChoreographer.setPaused(true); // the slideshow animates without end: frames only as the clock moves
		ring("010-9876-5432");
		hangUp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		dial("01098765432");
		accepted();
		assertTrue(overlays().isEmpty());
		waitFor("timer threads ended", () -> before.containsAll(timerThreads()));
		synced();
	}

	@Test
	public void theOutgoingPhotoOverlayClosesOnceOnly() throws Exception {
		ShadowChoreographer.setPaused(true);
		signedIn().setSharedPreference("activate_outgoingcall", true);
		friend("no", ".png");
		OutgoingImageView screen = (OutgoingImageView) screenOf(dial("01098765432"), R.id.endCallWidget);
		stopTimers(screen);
		accepted();
		assertTrue(overlays().isEmpty());
		// A second removal after the accept has already closed the overlay must not throw or start
		// another sync.
		screen.removeView();
		synced();
	}

	@Test
	public void nothingToPlayShowsNoOverlay() throws Exception {
		SharedPrefUtils sp = signedIn();
		// activate_outgoingcall is still at its default here, so no overlay appears even with a
		// file.
		new OutgoingCallView().init(app, "Jiwoo", FRIEND, "Hi", friend("no", ".vell"), null); // outgoing vells turned off
		sp.setSharedPreference("activate_outgoingcall", true);
		shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_RINGING, FRIEND);
		// An empty path means there is nothing to play, so no window is added.
		new OutgoingCallView().init(app, "Jiwoo", FRIEND, "Hi", "", null);
		new IncomingCallView().init(app, "Jiwoo", FRIEND, "Hi", "", null);
		new TransitionCallView().init(app, "Jiwoo", FRIEND, "Hi", "");
		assertTrue(overlays().isEmpty());
		synced();
	}

	@Test
	public void aLocalVellPlaysFromItsFileAgain() throws Exception {
		signedIn().setSharedPreference("activate_outgoingcall", true);
		shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_RINGING, FRIEND);
		// A URI-less path outside the media store closes the overlay once the surface comes up.
		new IncomingCallView().init(app, "Jiwoo", FRIEND, "Hi", "", "/sdcard/not-in-media-store.vell");
		surfaceCreated(overlays().get(0));
		assertTrue(overlays().isEmpty());

		String uri = MediaStoreProvider.install().addVideo(new File(friend("no", ".vell")), "video/mp4").toString();
		new IncomingCallView().init(app, "Jiwoo", FRIEND, "Hi", "", uri);
		View incoming = overlays().get(0);
		stopTimers(screenOf(incoming, R.id.incomingCallWidget));
		PlayerControl player = surfaceCreated(incoming);
		waitFor("playing", player::IsPlaying);
		long replay = System.currentTimeMillis() + 1200; // the vell without a header plays for 1 s
		waitFor("playing again", () -> System.currentTimeMillis() > replay && player.IsPlaying());
		hangUp();

		new OutgoingCallView().init(app, "Jiwoo", FRIEND, "Hi", "", uri);
		stopTimers(screenOf(overlays().get(0), R.id.endCallWidget));
		surfaceCreated(overlays().get(0));
		waitFor("two plays", () -> overlays().isEmpty());
		synced();
	}

	@Test
	public void declineSendsNoAcceptPush() throws Exception {
		signedIn();
		register(FRIEND, "Jiwoo");
		friend("no", ".vell");
		ring("010-9876-5432");
		stopTimers(screenOf(overlays().get(0), R.id.incomingCallWidget1));
		drag(overlays().get(0), R.id.incomingCallWidget1);
		synced();
		// A decline sends nothing to sendpush.
		assertEquals(0, fromApp("sendpush"));
	}
}
