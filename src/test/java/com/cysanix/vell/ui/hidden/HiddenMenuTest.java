/*
 * Checks that a sequence of taps on the version screen's logo and version text opens the hidden
 * menu, that the menu lists a video registered in the stub media store, and that picking it starts
 * a preview that plays that file. The tap helper clicks each given view id in order.
 */
package com.cysanix.vell.ui.hidden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.ui.call.PreviewVideoActivity;
import com.cysanix.vell.ui.settings.VersionActivity;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import vellstub.MediaStoreProvider;

public class HiddenMenuTest extends AppTestBase {
	private void tap(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
	}

	@Test
	public void tapSequenceOpensHiddenMenuWhosePickedVideoPlays() throws Exception {
		Util.getInstance();
		File video = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
		video.getParentFile().mkdirs();
		// Copies a small video under DCIM and registers it with the stub media store, so that the
		// hidden menu's list has one entry.
		Files.copy(new File("stubs/data/blank_video.mp4").toPath(), video.toPath());
		MediaStoreProvider.install().addVideo(video, "video/mp4");

		Activity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
		int logo = R.id.iv_logo, current = R.id.tv_current_version_detail;
		tap(version, logo, logo, current, logo); // two logo taps are not enough: the count starts over
		// The broken sequence starts nothing.
		assertNull(shadowOf(version).getNextStartedActivity());
		tap(version, current);
		// Three logo taps, then the version text, then a logo tap open the menu; the failed
		// attempt above had only two logo taps before the version text.
		tap(version, logo, logo, logo, current, logo);
		Intent menu = shadowOf(version).getNextStartedActivity();
		assertEquals(hiddenMenuActivity.class.getName(), menu.getComponent().getClassName());

		Activity hidden = Robolectric.buildActivity(hiddenMenuActivity.class, menu).setup().get();
		ListView list = hidden.findViewById(R.id.PhoneVideoList);
		// Robolectric's ListView shadow builds the rows on request, so the first row's text can be
		// read.
		shadowOf(list).populateItems();
		// The row shows the file name followed by the number the test takes from video.length().
		assertEquals("clip.mp4 Size(KB):" + video.length(), ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent play = shadowOf(hidden).getNextStartedActivity();
		// The play intent carries the file's absolute path in the videopath extra.
		assertEquals(video.getAbsolutePath(), play.getStringExtra("videopath"));

		PreviewVideoActivity preview = Robolectric.buildActivity(PreviewVideoActivity.class, play).setup().get();
		SurfaceView surface = preview.findViewById(R.id.sv_SurfaceView);
		FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder(); // Robolectric makes no surface: its callbacks by hand
		// Calls surfaceCreated on every registered callback, which is what lets the preview start
		// its player.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		// Playback must begin, and the player's file info must start with the video's path.
		waitFor("playback", () -> preview.playerControl.IsPlaying());
		assertTrue(preview.playerControl.GetFileInfo().startsWith(video.getAbsolutePath()));
	}
}
