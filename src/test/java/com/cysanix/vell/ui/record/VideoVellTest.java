/*
 * Drives the video-vell flow end to end under Robolectric: RecVideoActivity previews, counts down
 * and records through the camcorder library's static MediaRecorder, then hands the clip to
 * EditVideoActivity, which plays it and saves or discards it. The shadow camera, surface and
 * recorder do nothing real, so the static helpers supply what a device would: cameras() registers
 * the camera devices, surfaceReady() fires the surface callbacks, and mp4() writes the file the
 * recorder would have left. matrix() then reads back the rotation written into that file's track
 * header.
 */
package com.cysanix.vell.ui.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.velnelia.camcorder.TMI_Camcorder_Lib;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * The app context and the stub server used below come from AppTestBase.
 */
public class VideoVellTest extends AppTestBase {

	/** The phone's two cameras. */
	static void cameras() {
		// Id 0 becomes the back camera and id 1 the front one; the switch-camera test relies on id
		// 1 being front-facing.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/** Robolectric never creates a SurfaceView's surface: tell its callbacks as the window would. */
	static void surfaceReady(SurfaceView view) {
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Each registered callback gets surfaceCreated and then surfaceChanged at 480 by 800, the
		// order a window delivers them, so code that waits on either callback runs.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, 0, 480, 800);
		}
	}

	/** What the camera records (ShadowMediaRecorder writes nothing): an MP4 with one w x h video track, unrotated. */
	static byte[] mp4(int w, int h) {
		// The tkhd payload is 84 bytes: a zeroed 40-byte header (version 0, flags, times, track
		// id, duration, layer, volume), then the 36-byte matrix at offset 40, then width and
		// height.
		ByteBuffer tkhd = ByteBuffer.allocate(84);
		tkhd.position(40);
		// The nine matrix entries form the identity (0x10000 is 1.0 in 16.16 fixed point,
		// 0x40000000 is 1.0 in the 2.30 entry); width and height are shifted into 16.16 fixed
		// point, so 640 is written as 0x02800000.
		for (int v : new int[] { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, w << 16, h << 16 }) {
			tkhd.putInt(v);
		}
		byte[] hdlr = new byte[24];
		// The handler type sits at offset 8, after version/flags and pre-defined, and marks the
		// track as video; the other bytes stay zero.
		System.arraycopy("vide".getBytes(StandardCharsets.US_ASCII), 0, hdlr, 8, 4);
		// ftyp declares major brand isom, minor version 0 and compatible brands isom and mp41.
		byte[] ftyp = box("ftyp", "isom\0\0\0\0isommp41".getBytes(StandardCharsets.US_ASCII));
		// Nesting gives moov > trak > (tkhd, mdia > hdlr); each box() call computes its own size,
		// so inner sizes are final before the outer box wraps them.
		byte[] moov = box("moov", box("trak", box("tkhd", tkhd.array()), box("mdia", box("hdlr", hdlr))));
		// No sample data follows; the tests only read the header back or compare the bytes whole.
		return ByteBuffer.allocate(ftyp.length + moov.length).put(ftyp).put(moov).array();
	}

	/**
	 * Builds an ISO base media box: a 4-byte big-endian size that counts itself, the 4-character
	 * type, then the payloads joined. Example: box("hdlr", 24 bytes) is 32 bytes long and starts
	 * with 0x00000020.
	 */
	private static byte[] box(String type, byte[]... content) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Placeholder for the size, written once the total length is known.
		b.writeBytes(new byte[4]);
		b.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
		for (byte[] c : content) {
			b.writeBytes(c);
		}
		byte[] r = b.toByteArray();
		// ByteBuffer writes big-endian by default, the byte order MP4 box sizes use.
		ByteBuffer.wrap(r).putInt(r.length);
		return r;
	}

	/** The a, b, c, d entries of the video track's matrix. */
	private static int[] matrix(byte[] mp4) {
		// ISO-8859-1 maps each byte to exactly one char, so the index of "tkhd" is its byte
		// offset; skipping the 4 type bytes and the 40-byte header lands on the matrix, and the
		// 20-byte window covers a, b, u, c and d.
		ByteBuffer m = ByteBuffer.wrap(mp4, new String(mp4, StandardCharsets.ISO_8859_1).indexOf("tkhd") + 44, 20);
		// After two relative reads the position is matrix+8; absolute reads at +4 and +8 from
		// there skip u and fetch c and d, giving {a, b, c, d}.
		return new int[] { m.getInt(), m.getInt(), m.getInt(m.position() + 4), m.getInt(m.position() + 8) };
	}

	/** The tabs of a signed-up user, on the Record tab. */
	static FragmentActivity recordTab() {
		// Util is initialised first, as at app start; the stored prefs_user_id is what marks the
		// user as signed up.
		Util.getInstance();
		SharedPrefUtils.getInstance().setSharedPreference("prefs_user_id", "U1");
		FragmentActivity tabs = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
		tabs.findViewById(R.id.tab_record).performClick();
		// Drains the main looper so the work the tab click queued has finished before the caller
		// looks up Record tab views.
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	@Test
	public void recordsFiveSecondsAfterTheCountdownAndTurnsTheClip() throws Exception {
		cameras();
		FragmentActivity tabs = recordTab();
		tabs.findViewById(R.id.btn_video).performClick();
		Intent start = shadowOf(tabs).getNextStartedActivity();
		assertEquals(RecVideoActivity.class.getName(), start.getComponent().getClassName());

		Activity rec = Robolectric.buildActivity(RecVideoActivity.class, start).setup().get();
		surfaceReady(rec.findViewById(R.id.sv_cameraview));
		// Firing the surface callbacks is what starts the preview on the activity's camera.
		assertTrue(shadowOf(((RecVideoActivity) rec).prCamera).isPreviewing());
		assertEquals(640, RecorderInfo.getBackResolutionSizeList().get(0).width); // largest preview size first
		rec.findViewById(R.id.btn_recvideo).performClick();
		// Two seconds in, the countdown image is showing; by four seconds it is hidden again and
		// recording has begun.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, rec.findViewById(R.id.iv_countdown_number).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.INVISIBLE, rec.findViewById(R.id.iv_countdown_number).getVisibility());
		// The camcorder library holds the MediaRecorder statically, so it is read from there.
		MediaRecorder recorder = TMI_Camcorder_Lib.getMediaRecorder();
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(MediaRecorder.VideoSource.CAMERA, shadow.getVideoSource());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
		assertEquals(MediaRecorder.VideoEncoder.MPEG_4_SP, shadow.getVideoEncoder());
		// Recording is capped at 5000 ms; reaching the cap ends the clip, so below the test fires
		// that event instead of waiting.
		assertEquals(5000, shadow.getMaxDuration());
		assertEquals(640, shadow.getVideoWidth());
		assertEquals(480, shadow.getVideoHeight());
		File clip = new File(shadow.getOutputPath());
		assertTrue(clip.getPath().startsWith(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH + "tmp_"));

		// The shadow recorder writes no file, so an unrotated 640x480 MP4 is put at the output
		// path before the stop is triggered.
		Files.write(clip.toPath(), mp4(640, 480));
		// Firing MAX_DURATION_REACHED on the recorder's info listener runs the stop path: the
		// recorder is released, the clip's track header rewritten and the editor started.
		shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		int[] m = matrix(Files.readAllBytes(clip.toPath()));
		// The rewritten matrix is a=0, b=1.0, c=-1.0, d=0 in 16.16 fixed point (0xFFFF0000 is
		// -1.0): a quarter turn for a back-camera clip.
		assertEquals(0, m[0]);
		assertEquals(0x10000, m[1]);
		assertEquals(0xFFFF0000, m[2]);
		assertEquals(0, m[3]);
		// The editor gets the clip path, delete=true so cancelling removes the temp file, and
		// isfront=false for the back camera, while the recording screen closes.
		Intent edit = shadowOf(rec).getNextStartedActivity();
		assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(clip.getPath(), edit.getStringExtra("videoPath"));
		assertTrue(edit.getBooleanExtra("delete", false));
		assertFalse(edit.getBooleanExtra("isfront", true));
		assertTrue(rec.isFinishing());
		assertEquals(List.of(), server.errors());
	}

	@Test
	public void turnsAFrontCameraClipTheOtherWayAndRefusesModelsThatCannotRecord() throws Exception {
		cameras();
		Util.getInstance();
		String model = GlobalPreferences.DEVICE_MODEL;
		// With the device model set to this value RecVideoActivity finishes at once; the real
		// model is restored before the next screen is built.
		GlobalPreferences.DEVICE_MODEL = "IM-A730S";
		assertTrue(Robolectric.buildActivity(RecVideoActivity.class).setup().get().isFinishing());
		GlobalPreferences.DEVICE_MODEL = model;

		RecVideoActivity rec = Robolectric.buildActivity(RecVideoActivity.class).setup().get();
		surfaceReady(rec.findViewById(R.id.sv_cameraview));
		// Switching opens camera id 1, which cameras() registered as front-facing.
		rec.findViewById(R.id.btn_switchcamera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		rec.findViewById(R.id.btn_recvideo).performClick();
		// Four seconds covers the countdown, as in the first test, so recording is under way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		MediaRecorder recorder = TMI_Camcorder_Lib.getMediaRecorder();
		File clip = new File(shadowOf(recorder).getOutputPath());
		Files.write(clip.toPath(), mp4(640, 480));
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		int[] m = matrix(Files.readAllBytes(clip.toPath()));
		// A front-camera clip gets the opposite quarter turn: b=-1.0 and c=1.0.
		assertEquals(0xFFFF0000, m[1]);
		assertEquals(0x10000, m[2]);
		assertTrue(shadowOf(rec).getNextStartedActivity().getBooleanExtra("isfront", false));
	}

	/**
	 * Writes an unrotated MP4 at the given path, creating its folder, and opens EditVideoActivity
	 * with the same extras RecVideoActivity sends; delete says whether cancelling removes the
	 * clip.
	 */
	private EditVideoActivity edit(File clip, boolean delete) throws Exception {
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), mp4(640, 480));
		Intent i = new Intent(app, EditVideoActivity.class).putExtra("videoPath", clip.getPath()).putExtra("delete", delete).putExtra("isfront", false);
		return Robolectric.buildActivity(EditVideoActivity.class, i).setup().get();
	}

	@Test
	public void showsTheClipUprightPlaysItAndSavesItAsAVell() throws Exception {
		Util.getInstance();
		File clip = new File(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH, "tmp_1.vell");
		EditVideoActivity edit = edit(clip, true);
		// the player's still (SaveThumbnail), fitted to the screen's width
		Bitmap still = ((BitmapDrawable) edit.findViewById(R.id.ivPreview).getBackground()).getBitmap();
		// The still is scaled to the screen's narrower side.
		assertEquals(Math.min(Util.getLCDW(), Util.getLCDH()), still.getWidth());
		// The player's surface callbacks are fired and the main looper drained before play is
		// pressed.
		surfaceReady(edit.findViewById(R.id.sv_SurfaceView));
		shadowOf(Looper.getMainLooper()).idle();
		edit.findViewById(R.id.btn_play).performClick();
		assertTrue(edit.playerControl.IsPlaying());

		// Saving closes the editor and shows the saved toast; the temp clip is gone and its bytes
		// reappear at the new vell's path.
		edit.findViewById(R.id.btn_save).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(app.getString(R.string.edit_content_save), ShadowToast.getTextOfLatestToast());
		assertFalse(clip.exists());
		// The saved clip is the only row with is_myvell "0".
		List<Vell> vells = DBManager.getInstance().getVells("is_myvell", "0");
		assertEquals(1, vells.size());
		Vell v = vells.get(0);
		assertEquals(1, v.getIsVideo());
		// Stripping every non-digit from the file name leaves the save time in milliseconds, e.g.
		// myVell_1234.vell yields 1234; path and title are both checked against that one time.
		long time = Long.parseLong(v.getFileName().replaceAll("\\D", ""));
		assertEquals(GlobalPreferences.MY_VELL_DEFAULT_PATH + "myVell_" + time + ".vell", v.getPath());
		// The title is "Vell " plus that time as yyyy-MM-dd HH:mm:ss in the default time zone.
		assertEquals("Vell " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)), v.getTitle());
		// The stored file is byte-for-byte the recorded clip.
		assertArrayEquals(mp4(640, 480), Files.readAllBytes(new File(v.getPath()).toPath()));
		Bitmap thumb = BitmapFactory.decodeFile(v.getThumbPath());
		assertEquals(100, thumb.getWidth());
		assertEquals(100, thumb.getHeight());
	}

	@Test
	public void cancelDeletesTheClipUnlessItIsOnlyAPreview() throws Exception {
		Util.getInstance();
		File clip = new File(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH, "tmp_2.vell");
		EditVideoActivity edit = edit(clip, false);
		// With delete=false, neither cancel nor the following save removes the clip or closes the
		// screen.
		edit.findViewById(R.id.btn_cancel).performClick();
		edit.findViewById(R.id.btn_save).performClick();
		assertTrue(clip.exists());
		assertFalse(edit.isFinishing());

		// Reopened on the same path with delete=true, cancel deletes the clip, closes with the
		// delete toast and stores no vell.
		edit = edit(clip, true);
		edit.findViewById(R.id.btn_cancel).performClick();
		assertFalse(clip.exists());
		assertTrue(edit.isFinishing());
		assertEquals(app.getString(R.string.edit_content_delete), ShadowToast.getTextOfLatestToast());
		assertEquals(0, DBManager.getInstance().getVells("is_myvell", "0").size());
	}

	@Test
	public void aClipThatFailsToStopClosesTheRecordingScreen() {
		cameras();
		Util.getInstance();
		RecVideoActivity rec = Robolectric.buildActivity(RecVideoActivity.class).setup().get();
		surfaceReady(rec.findViewById(R.id.sv_cameraview));
		rec.findViewById(R.id.btn_recvideo).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		MediaRecorder recorder = TMI_Camcorder_Lib.getMediaRecorder();
		// After recording has started, the library's recorder is swapped for one whose stop()
		// throws.
		TMI_Camcorder_Lib.setMediaRecorder(new MediaRecorder() {
			@Override
			public void stop() {
				throw new IllegalStateException("stop failed"); // as a device's recorder that got no frames
			}
		});
		// The event still arrives through the original recorder's listener; a failed stop must
		// close the screen without starting the editor.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertTrue(rec.isFinishing());
		assertNull(shadowOf(rec).getNextStartedActivity());
	}

	@Test
	public void camcorderLibraryCopesWithAMissingCameraAndOpensOneOfAFacing() {
		// Only a front camera at id 0: the exact back-camera query returns null while the _max
		// variant still returns a result.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		assertNull(TMI_Camcorder_Lib.getinfo_camera_display_back());
		assertNotNull(TMI_Camcorder_Lib.getinfo_camera_display_back_max());

		// CameraInfo.facing defaults to 0, CAMERA_FACING_BACK, and adding id 0 again replaces the
		// front camera.
		Camera.CameraInfo back = new Camera.CameraInfo();
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, back); // two back cameras, no front
		assertNull(TMI_Camcorder_Lib.getinfo_camera_display_front());
		assertNotNull(TMI_Camcorder_Lib.getinfo_camera_display_front_max());
		TMI_Camcorder_Lib.openBackFacingCameraGingerbread();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId()); // the first, and no second one over it
		// An empty size list has no optimal preview size, so null comes back.
		assertNull(RecorderInfo.getOptimalPreviewSize(new ArrayList<Camera.Size>(), 480, 800));
	}
}
