/*
 * Exercises the My tab's list of vells. It covers the user's own vell in the header row, then the
 * others newest first, the row toolbar animation, and the guide shown when only the own vell
 * exists. It also covers setting a vell as one's own by upload or by a known id, plus rename and
 * remove. Tests seed vells with vell(), which writes a picture and thumbnail and adds a database
 * row; openMyTab then builds the tab screen and keeps the MY fragment's list. row lays the list
 * out before returning a child, and titles reads the database so that state can be checked apart
 * from the screen.
 */
package com.cysanix.vell.ui.my;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.FragmentTabActivity;
import com.cysanix.vell.util.GuideViewManager;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MyVellsTest extends AppTestBase {
	/**
	 * Set by openMyTab and used by every test after it; removesAVellButNotTheDefaultOne fetches
	 * list again after switching tabs.
	 */
	private FragmentActivity tabs;
	private ListView list;

	private void openMyTab() {
		tabs = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
		tabs.findViewById(R.id.tab_my).performClick();
		// Idling lets the fragment transaction commit, so the MY fragment can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		list = ((ListFragment) tabs.getSupportFragmentManager().findFragmentByTag("MY")).getListView();
	}

	/** The list's row view at a position, laid out. */
	private View row(int position) {
		// Measures the list at 480 by 2000 pixels and lays it out, so the ListView creates child
		// rows that reflect the adapter's current data.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		// position is a child index, which equals the adapter position only while the list sits at
		// its top, as it does here.
		return list.getChildAt(position);
	}

	/** Runs a view's animation from its start to its end, as the screen's frames would. */
	private static void animate(View v) {
		// The view must already carry an animation, started by the row click, or this is null.
		Animation a = v.getAnimation();
		long now = AnimationUtils.currentAnimationTimeMillis();
		// The first call at the current time starts the animation, and the second, one duration
		// later, drives it to its end, so whatever it applies on ending takes effect.
		a.getTransformation(now, new Transformation());
		a.getTransformation(now + a.getDuration(), new Transformation());
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.tv_header_title)).getText().toString();
	}

	/** A photo vell made on this phone (files in the my-vell folders, a database row), or a store vell. */
	private Vell vell(String title, long time, String videoId, boolean store) throws Exception {
		// Store vells go to the store folders and own vells to the my-vell folders, both named
		// myVell_<time>.png, so time must be unique within a test.
		File media = new File(store ? GlobalPreferences.VELL_STORE_PATH : GlobalPreferences.MY_VELL_DEFAULT_PATH, "myVell_" + time + ".png");
		File thumb = new File(store ? GlobalPreferences.VELL_STORE_THUMB_PATH : GlobalPreferences.MY_VELL_THUMB_PATH, "myVell_" + time + ".png");
		for (File f : new File[] { media, thumb }) {
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// The picture is 320 by 100 and the thumbnail 100 by 100, both written as PNG.
				Bitmap.createBitmap(f == media ? 320 : 100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		Vell v = new Vell();
		v.setTitle(title);
		v.setPath(media.getPath());
		v.setThumbPath(thumb.getPath());
		v.setDate(time);
		v.setIsStoreContent(store ? 1 : 0);
		// Every seeded vell starts as not the user's own; is_myvell "0" is what titles("0") lists.
		v.setIsMyVell("0");
		v.setIsUnknownVell("0");
		v.setVideoId(videoId);
		v.setAddTime(time);
		// Only the database row is added, so tests seed before openMyTab, or switch tabs away and
		// back to see a later vell.
		DBManager.getInstance().addVell(v.getContentValues());
		return v;
	}

	/** The phone plays the set-my-vell chime (res/raw/alert), half a second long. */
	private void chime() {
		// ShadowMediaPlayer needs media info for a data source before it can prepare it; 500 ms
		// lets the one-second idle in the test reach the end state.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/**
	 * Titles of the database vells whose is_myvell equals the given value, in the order getVells
	 * returns them.
	 */
	private static List<String> titles(String isMyVell) {
		List<String> t = new ArrayList<>();
		for (Vell v : DBManager.getInstance().getVells("is_myvell", isMyVell)) {
			t.add(v.getTitle());
		}
		return t;
	}

	@Test
	public void browsesMyVellOnTopThenNewestFirstAndOpensARowToolbar() throws Exception {
		signUp("Minsu", "Hello");
		vell("Older", 1000000L, null, false);
		vell("Newer", 2000000L, null, false);
		openMyTab();
		// Two seeded vells plus the header row holding the user's own vell.
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(GuideViewManager.getInstance().isVisibleGuideView());
		// The header shows the greeting given to signUp and the phone number with dashes.
		assertEquals("Hello", ((TextView) row(0).findViewById(R.id.tv_header_greetingMsg)).getText().toString());
		assertEquals("010-1234-5678", ((TextView) row(0).findViewById(R.id.tv_header_phoneNumber)).getText().toString());
		// The vell dated 2000000 ms is newer than the one at 1000000 ms, so it comes first, in row
		// 1.
		assertEquals("Newer", title(row(1)));
		assertEquals("Older", title(row(2)));
		// The thumbnail is decoded into the play button's background.
		assertNotNull(((BitmapDrawable) row(1).findViewById(R.id.btn_play).getBackground()).getBitmap());

		View toolbar = row(1).findViewById(R.id.toolbar);
		// The toolbar starts hidden; one row click shows it and a second hides it, each checked
		// after its animation has been run to the end.
		assertEquals(View.GONE, toolbar.getVisibility());
		row(1).performClick();
		animate(toolbar);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		// Once open, the toolbar's bottom margin ends at 0.
		assertEquals(0, ((LinearLayout.LayoutParams) toolbar.getLayoutParams()).bottomMargin);
		row(1).performClick();
		animate(toolbar);
		assertEquals(View.GONE, toolbar.getVisibility());
	}

	@Test
	public void showsTheGuideWhenThereIsNoVellButMine() {
		signUp("Minsu", "Hello");
		openMyTab();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(GuideViewManager.getInstance().isVisibleGuideView());
	}

	@Test
	public void setsAVellAsMyVellByUploadingItOrByItsId() throws Exception {
		signUp("Minsu", "Hello");
		// Mine has no video id, so setting it must upload; Lost carries an id that the server no
		// longer knows.
		Vell mine = vell("Mine", 2000000L, null, false);
		vell("Lost", 1000000L, "4242", false);
		chime();
		List<MediaPlayer> chimes = new ArrayList<>();
		// Records every MediaPlayer created, so the chime's player can be inspected below.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> chimes.add(player));
		openMyTab();
		// The row click opens its toolbar, whose set button is pressed next.
		row(1).performClick();
		row(1).findViewById(R.id.btn_setting).performClick();
		waitFor("upload", () -> titles("1").contains("Mine"));

		// The id the server assigned to this user after the upload.
		String id = server.users().get("+821012345678").videoId();
		// The uploaded media and thumbnail bytes equal the local files.
		assertArrayEquals(Files.readAllBytes(new File(mine.getPath()).toPath()), server.media(id).data());
		assertArrayEquals(Files.readAllBytes(new File(mine.getThumbPath()).toPath()), server.media(id).thumb());
		assertEquals(id, DBManager.getInstance().getVells("is_myvell", "1").get(0).getVideoId());
		// The previous own vell returns to the ordinary list, alongside Lost.
		assertEquals(List.of("Welcome to Vell", "Lost"), titles("0"));
		SharedPrefUtils prefs = SharedPrefUtils.getInstance();
		assertEquals(id, prefs.getStringSharedPreference("prefs_profile_video_id"));
		assertEquals(mine.getPath(), prefs.getStringSharedPreference("profile_video_path"));
		assertEquals(mine.getThumbPath(), prefs.getStringSharedPreference("profile_thumb_path"));
		// The push-update flag is set after a successful set; the failed-upload test checks that
		// it stays false.
		assertTrue(prefs.getBoolSharedPreference("pref_send_vell_update_push"));
		assertEquals(R.raw.alert, shadowOf(chimes.get(0)).getSourceResId());
		// One second outlasts the chime's 500 ms, so its player reaches END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(chimes.get(0)).getState());

		// the welcome vell has an id the server knows: it is set by that id, with no upload
		assertEquals("Welcome to Vell", title(row(1)));
		row(1).findViewById(R.id.btn_setting).performClick();
		waitFor("set by id", () -> titles("1").contains("Welcome to Vell"));
		// The server now holds the welcome vell's id "0" for the user, and only the first upload
		// ever began.
		assertEquals("0", server.users().get("+821012345678").videoId());
		assertEquals(1, received("beginupload"));
		assertEquals("0", prefs.getStringSharedPreference("prefs_profile_video_id"));

		// an id the server no longer knows: the vell is uploaded again
		row(2).findViewById(R.id.btn_setting).performClick();
		waitFor("upload", () -> titles("1").contains("Lost"));
		// A second endupload shows that Lost was uploaded again rather than being set by its old
		// id.
		assertEquals(2, received("endupload"));
		// The new own vell's id matches the one the server holds after that upload.
		assertEquals(server.users().get("+821012345678").videoId(), DBManager.getInstance().getVells("is_myvell", "1").get(0).getVideoId());
	}

	@Test
	public void aFailedUploadLeavesMyVellAsItWas() throws Exception {
		signUp("Minsu", "Hello");
		Vell gone = vell("Gone", 2000000L, null, false);
		// The picture file is deleted, so the upload begins but never ends.
		new File(gone.getPath()).delete();
		openMyTab();
		row(1).findViewById(R.id.btn_setting).performClick();
		waitFor("the failure", () -> app.getString(R.string.exception_network_connect_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, received("beginupload"));
		assertEquals(0, received("endupload"));
		// The welcome vell stays the user's own and the push flag stays false.
		assertEquals(List.of("Welcome to Vell"), titles("1"));
		assertFalse(SharedPrefUtils.getInstance().getBoolSharedPreference("pref_send_vell_update_push"));
	}

	@Test
	public void renamesTheVellOfItsRow() throws Exception {
		signUp("Minsu", "Hello");
		vell("Older", 1000000L, null, false);
		vell("Newer", 2000000L, null, false);
		openMyTab();
		// Row 2 is the older vell, since the rows after the header run newest first.
		row(2).findViewById(R.id.btn_rename).performClick();
		Activity rename = Robolectric.buildActivity(RenameActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		EditText name = rename.findViewById(R.id.et_vellname);
		assertEquals("Older", name.getText().toString());
		name.setText("Beach");
		rename.findViewById(R.id.title_doneBtn).performClick();
		assertTrue(rename.isFinishing());
		// The title changes in place, so the newer-first order is unchanged.
		assertEquals(List.of("Newer", "Beach"), titles("0"));
	}

	@Test
	public void renamesTheRightVellWhenThereIsNoMyVell() throws Exception {
		// There is no signUp here, so there is no own-vell header, and row 0 is the newest seeded
		// vell.
		Util.getInstance();
		vell("Older", 1000000L, null, false);
		vell("Newer", 2000000L, null, false);
		openMyTab();
		row(0).findViewById(R.id.btn_rename).performClick();
		Activity rename = Robolectric.buildActivity(RenameActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		((EditText) rename.findViewById(R.id.et_vellname)).setText("");
		// An empty name is replaced by "Vell " plus the vell's time in this pattern and the
		// default time zone; 2000000 ms is 33 minutes 20 seconds after the epoch.
		rename.findViewById(R.id.title_doneBtn).performClick();
		assertEquals(List.of("Vell " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(2000000L)), "Older"), titles("0"));
	}

	@Test
	public void removesAVellButNotTheDefaultOne() throws Exception {
		signUp("Minsu", "Hello");
		Vell older = vell("Older", 1000000L, null, false);
		vell("Newer", 2000000L, null, false);
		openMyTab();
		// Removing row 2, the older vell, first asks for confirmation.
		row(2).findViewById(R.id.btn_remove).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.popup_remove_vell), shadowOf(popup).getMessage().toString());
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the removal finish and show its toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.toast_remove_vell_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Newer"), titles("0"));
		// Both the picture and the thumbnail files are deleted along with the database row.
		assertFalse(new File(older.getPath()).exists());
		assertFalse(new File(older.getThumbPath()).exists());
		// The list then holds the header and the one remaining vell.
		assertEquals(2, list.getAdapter().getCount());

		// a store vell made the default vell is refused
		Vell store = vell("Rain", 3000000L, "3", true);
		// Storing the store vell's path as profile_defaultvell_path makes it the default vell.
		SharedPrefUtils.getInstance().setSharedPreference("profile_defaultvell_path", store.getPath());
		// Switching to the record tab and back rebuilds the MY list so that the new vell appears,
		// which is why list is fetched again.
		tabs.findViewById(R.id.tab_record).performClick();
		tabs.findViewById(R.id.tab_my).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list = ((ListFragment) tabs.getSupportFragmentManager().findFragmentByTag("MY")).getListView();
		// At 3000000 ms the store vell is the newest, so it is in row 1.
		assertEquals("Rain", title(row(1)));
		// Clears earlier dialogs so that the null check below proves no confirmation was opened.
		ShadowAlertDialog.reset();
		row(1).findViewById(R.id.btn_remove).performClick();
		assertEquals(app.getString(R.string.my_alert_defaultVell), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The refused removal leaves the file in place.
		assertTrue(new File(store.getPath()).exists());
	}
}
