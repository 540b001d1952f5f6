/*
 * Follows a photo vell from capture to save. The photo screen or a gallery result hands a file
 * path to CropImage. CropImage shows the picture upright, allows rotation, and saves the picture
 * and a thumbnail into the my-vell folders before starting EditPhotoActivity, which saves a
 * database row or deletes the files. Camera setup and the record tab come from VideoVellTest
 * helpers, and picture and file write generated images where the screens expect them. Each test
 * builds the next screen itself from the intent the previous one started.
 */
package com.cysanix.vell.ui.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cysanix.vell.AppTestBase;
import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vellstub.MediaStoreProvider;

public class PhotoVellTest extends AppTestBase {
	/**
	 * Set by the tests that open the record tab; the crop and edit tests do not use it.
	 */
	private FragmentActivity tabs;

	/** A picture as a camera or the gallery has it: w x h, JPEG or PNG. */
	static byte[] picture(int w, int h, String format) throws Exception {
		// ImageIO writes a blank RGB image, so format must be an ImageIO name such as "jpg" or
		// "png", and the bytes form a real file of that kind.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/**
	 * Writes content to name inside dir, creating missing parent folders, and returns the file.
	 */
	private static File file(String dir, String name, byte[] content) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	@Test
	public void takesAPhotoWithItsOrientationAndOpensTheCrop() throws Exception {
		// Camera setup is shared with the video tests and must happen before the record tab opens.
		VideoVellTest.cameras();
		tabs = VideoVellTest.recordTab();
		tabs.findViewById(R.id.btn_pic).performClick();
		RecPhotoActivity rec = Robolectric.buildActivity(RecPhotoActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		// The camera view's surface is made ready so that the screen starts its preview, which is
		// checked next.
		VideoVellTest.surfaceReady(rec.findViewById(R.id.sv_cameraview));
		// Read by reflection through the field name mCamera.
		Camera camera = ReflectionHelpers.getField(rec, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(800, camera.getParameters().getPictureSize().width);
		rec.findViewById(R.id.btn_recphoto).performClick();
		// The capture button first requests autofocus; the picture is then fed in by hand below.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		byte[] jpeg = picture(800, 600, "jpg");
		rec.onPictureTaken(jpeg, camera); // what the camera delivers once focused (ShadowCamera's pictures are empty)
		Intent crop = shadowOf(rec).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		String path = crop.getStringExtra("filePath");
		// The photo is written to the temp folder with a tmp_ prefix.
		assertTrue(path.startsWith(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH + "tmp_"));
		// EXIF orientation 6 means the picture is shown turned 90 degrees clockwise, so the crop
		// gets aspectX 600 and aspectY 800, the 800 by 600 picture's sides swapped.
		assertEquals(6, new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertEquals(600, crop.getIntExtra("aspectX", 0));
		assertEquals(800, crop.getIntExtra("aspectY", 0));
		// The back camera was used, so isfrontfacing is false.
		assertFalse(crop.getBooleanExtra("isfrontfacing", true));
		assertTrue(rec.isFinishing());
	}

	@Test
	public void picksAPictureFromTheGalleryAndOpensTheCrop() throws Exception {
		// The stub media store answers the content resolver for the picked image's URI.
		MediaStoreProvider media = MediaStoreProvider.install();
		byte[] jpeg = picture(1024, 768, "jpg");
		File original = file(Environment.getExternalStorageDirectory() + "/DCIM/Camera", "beach.jpg", jpeg);
		Uri picked = media.addImage(original, "image/jpeg");
		tabs = VideoVellTest.recordTab();
		tabs.findViewById(R.id.btn_gallery).performClick();
		Intent gallery = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());

		// Delivers a successful gallery result straight to the tabs activity.
		shadowOf(tabs).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(tabs).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// The picked image is copied to temp.jpg in the temp folder; its bytes match and the
		// original stays.
		assertEquals(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH + "temp.jpg", crop.getStringExtra("filePath"));
		assertTrue(crop.getBooleanExtra("fromGallery", false));
		// For a gallery pick, aspectX equals the wallpaper's desired minimum width.
		assertEquals(tabs.getWallpaperDesiredMinimumWidth(), crop.getIntExtra("aspectX", -1));
		assertArrayEquals(jpeg, Files.readAllBytes(new File(crop.getStringExtra("filePath")).toPath()));
		assertTrue(original.exists());
		// The request code kept in GlobalPreferences reads 0 after the result is handled.
		assertEquals(0, GlobalPreferences.getCurrentReqCode());

		// the Record tab's own handler, for a host that passes results on to its fragments
		Fragment record = tabs.getSupportFragmentManager().findFragmentByTag("RECORD");
		// A cancelled result under request code 11 starts nothing; the same code with OK starts
		// the crop again on the same temp path.
		record.onActivityResult(11, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(tabs).getNextStartedActivity());
		record.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(crop.getStringExtra("filePath"), shadowOf(tabs).getNextStartedActivity().getStringExtra("filePath"));
	}

	/**
	 * Opens CropImage on the file with aspect 600:800 and scaling on. fromGallery decides whether
	 * a refused file is kept or deleted.
	 */
	private CropImage crop(File picture, boolean fromGallery) {
		Intent i = new Intent(app, CropImage.class).putExtra("filePath", picture.getPath()).putExtra("aspectX", 600).putExtra("aspectY", 800)
				.putExtra("scale", true).putExtra("fromGallery", fromGallery);
		return Robolectric.buildActivity(CropImage.class, i).setup().get();
	}

	/**
	 * The bitmap the crop view currently displays.
	 */
	private static Bitmap shown(CropImage crop) {
		return ((BitmapDrawable) ((CropImageView) crop.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	@Test
	public void cropsTheUprightPhotoTurnsItAndSavesItWithAThumbnail() throws Exception {
		Util.getInstance();
		// An 800 by 600 picture under the temp folder, then tagged with EXIF orientation 6.
		File photo = file(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH, "tmp_1.png", picture(800, 600, "jpg"));
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		CropImage crop = crop(photo, false);
		// mCrop is set only once the picture has loaded and a crop rectangle has been placed.
		waitFor("crop rectangle", () -> crop.mCrop != null);
		// The orientation is applied on load, so the shown bitmap is 600 wide and 800 high.
		assertEquals(600, shown(crop).getWidth());
		assertEquals(800, shown(crop).getHeight());

		crop.findViewById(R.id.rotate).performClick();
		waitFor("crop rectangle", () -> crop.mCrop != null && crop.mCrop.getCropRect().width() > 321);
		// Rotating swaps the shown bitmap's sides back to 800 by 600.
		assertEquals(800, shown(crop).getWidth());
		assertEquals(600, shown(crop).getHeight());

		crop.findViewById(R.id.save).performClick();
		// Peeking leaves the started intent queued, so the following getNextStartedActivity still
		// returns it.
		waitFor("saved", () -> shadowOf(crop).peekNextStartedActivity() != null);
		Intent edit = shadowOf(crop).getNextStartedActivity();
		assertEquals(EditPhotoActivity.class.getName(), edit.getComponent().getClassName());
		// delete is true for a photo from the capture screen, and photoid names the saved files.
		assertTrue(edit.getBooleanExtra("delete", false));
		long id = edit.getLongExtra("photoid", 0);
		// The picture is saved as myVell_<photoid>.png, the temp file is removed, and a 100 by 100
		// thumbnail is written beside it.
		assertTrue(new File(GlobalPreferences.MY_VELL_DEFAULT_PATH + "myVell_" + id + ".png").exists());
		assertFalse(photo.exists());
		Bitmap thumb = BitmapFactory.decodeFile(GlobalPreferences.MY_VELL_THUMB_PATH + "myVell_" + id + ".png");
		assertEquals(100, thumb.getWidth());
		assertEquals(100, thumb.getHeight());
		assertTrue(crop.isFinishing());
	}

	@Test
	public void refusesAMissingOrTooSmallPicture() throws Exception {
		Util.getInstance();
		// A path that does not exist makes the crop show a toast and finish at once.
		CropImage crop = crop(new File(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH, "none.png"), false);
		assertEquals("file does not exist", ShadowToast.getTextOfLatestToast());
		assertTrue(crop.isFinishing());

		File small = file(GlobalPreferences.DOWNLOAD_REC_TEMP_PATH, "temp.png", picture(400, 300, "png"));
		crop = crop(small, true);
		// A 400 by 300 picture is refused, because its height is under 320 pixels.
		assertEquals("width or height is less than 320px", ShadowToast.getTextOfLatestToast());
		assertTrue(crop.isFinishing());
		assertTrue(small.exists()); // the gallery's copy stays
		// The same file passed as a fresh photo, with fromGallery false, is refused again.
		crop = crop(small, false);
		assertTrue(crop.isFinishing());
		assertFalse(small.exists()); // a photo just taken is deleted
	}

	private EditPhotoActivity editPhoto(long id) throws Exception {
		// Writes a 480 by 640 picture and a 100 by 100 thumbnail under the id, then opens the
		// screen as the crop would, with delete true.
		file(GlobalPreferences.MY_VELL_DEFAULT_PATH, "myVell_" + id + ".png", picture(480, 640, "png"));
		file(GlobalPreferences.MY_VELL_THUMB_PATH, "myVell_" + id + ".png", picture(100, 100, "png"));
		Intent i = new Intent(app, EditPhotoActivity.class).putExtra("photoid", id).putExtra("delete", true);
		return Robolectric.buildActivity(EditPhotoActivity.class, i).setup().get();
	}

	@Test
	public void playsThePhotoVellAndSavesIt() throws Exception {
		Util.getInstance();
		EditPhotoActivity edit = editPhoto(1700000000000L);
		edit.findViewById(R.id.btn_play).performClick();
		// Pressing play hides the play button.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.btn_play).getVisibility());
		edit.findViewById(R.id.btn_save).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(app.getString(R.string.edit_content_save), ShadowToast.getTextOfLatestToast());
		List<Vell> vells = DBManager.getInstance().getVells("is_myvell", "0");
		assertEquals(1, vells.size());
		// The saved row is a photo, not a video, with paths built from the id.
		assertEquals(0, vells.get(0).getIsVideo());
		assertEquals(GlobalPreferences.MY_VELL_DEFAULT_PATH + "myVell_1700000000000.png", vells.get(0).getPath());
		assertEquals(GlobalPreferences.MY_VELL_THUMB_PATH + "myVell_1700000000000.png", vells.get(0).getThumbPath());
		// The row is named "Vell " plus the id formatted as a time in milliseconds.
		assertEquals("Vell " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), vells.get(0).getTitle());
	}

	@Test
	public void cancelDeletesThePhotoAndItsThumbnail() throws Exception {
		Util.getInstance();
		EditPhotoActivity edit = editPhoto(1700000000000L);
		edit.findViewById(R.id.btn_cancel).performClick();
		assertTrue(edit.isFinishing());
		// Cancel shows its toast, deletes both files and adds no row.
		assertEquals(app.getString(R.string.edit_content_delete), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(GlobalPreferences.MY_VELL_DEFAULT_PATH + "myVell_1700000000000.png").exists());
		assertFalse(new File(GlobalPreferences.MY_VELL_THUMB_PATH + "myVell_1700000000000.png").exists());
		assertEquals(0, DBManager.getInstance().getVells("is_myvell", "0").size());

		edit = editPhoto(1700000000001L);
		// Back discards the photo as cancel does, so the picture file is gone afterwards.
		edit.onBackPressed();
		edit.onBackPressed(); // a second press before the screen is gone
		assertTrue(edit.isFinishing());
		assertFalse(new File(GlobalPreferences.MY_VELL_DEFAULT_PATH + "myVell_1700000000001.png").exists());
	}
}
