/*
 * Lets the user choose a crop area on a photo given by file path, rotate it, and save the result.
 * onCreate checks the file and decodes a downsampled bitmap through getBitmap. It then applies
 * EXIF or device-specific rotation, wires the buttons and calls startFaceDetection, which shows
 * the bitmap and then runs mRunFaceDetection to place a centered default HighlightView that
 * becomes mCrop. On save, checkCropRect widens the selection with padding, the area is copied into
 * a new bitmap, and saveOutput writes it over the input file, moves that file into the app folder,
 * writes a thumbnail and opens EditPhotoActivity. Backing out deletes the input file unless it
 * came from the gallery.
 */
package com.cysanix.vell.ui.record;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.FileUtils;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;

public class CropImage extends MonitoredActivity {
	// These are various options can be specified in the intent.
	private Bitmap.CompressFormat mOutputFormat = Bitmap.CompressFormat.PNG;
	/**
	 * Set from the input path in onCreate, so saveOutput compresses the crop over the very file
	 * that was opened; the other saveOutput branch runs only while this stays null.
	 */
	private Uri mSaveUri = null;
	/**
	 * Only has an effect together with nonzero mOutputX and mOutputY, when onSaveClicked rescales
	 * the crop with ImageUtil.transform.
	 */
	private boolean mScale;
	private boolean mScaleUp = true;

	/**
	 * When both are nonzero, makeDefault asks the HighlightView to keep a fixed aspect ratio.
	 */
	private int mAspectX, mAspectY;

	/**
	 * Created with the activity on the main thread, so runnables posted from background jobs run
	 * on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	// These options specify the output image size and whether we should
	// scale the output to fit it (or just crop it).
	private int mOutputX, mOutputY;

	private CropImageView mImageView;
	private ContentResolver mContentResolver;

	/**
	 * Working bitmap. Rotation replaces it, onSaveClicked and onDestroy recycle it, and the null
	 * checks elsewhere cover a failed decode.
	 */
	private Bitmap mBitmap;
	/**
	 * Stays null until the default highlight has been placed, and onSaveClicked ignores taps until
	 * then.
	 */
	HighlightView mCrop;
	private IImage mImage;
	private IImageList mAllImages;
	private String mImagePath;

	/**
	 * Timestamp taken in saveFile. It names the saved photo and thumbnail and is passed on as the
	 * photo id.
	 */
	private Long nCurrentTime;
	private int m_nExifDegree;

	private boolean fromGallery = false;
	/**
	 * Running total of the rotate buttons, reset to 0 when it reaches 180.
	 */
	private int m_nRotateDegree = 0;
	private final int m_nDefaultDegree = 90;
	private final int m_nRightDegree = -90;
	private boolean bIsFrontFacing;
	/**
	 * Set by goBack so that startFaceDetection and makeDefault stop if they run after the user
	 * leaves.
	 */
	private boolean bPressBack;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mContentResolver = getContentResolver();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.cropimage);

		mImageView = (CropImageView) findViewById(R.id.image);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mImagePath = extras.getString("filePath");
			// The filePath extra is required. A missing or empty file ends the activity at once.
			if (!Util.isFileExist(mImagePath)) {
				ToastUtils.showToast("file does not exist");
				goBack();
				return;
			}
			if (Util.getFileSize(mImagePath) <= 0) {
				ToastUtils.showToast("invalid file!");
				goBack();
				return;
			}
			bIsFrontFacing = extras.getBoolean("isfrontfacing");
			// The same path is both the source and the save target.
			mSaveUri = getImageUri(mImagePath);
			// Null here on any decode failure, handled in the size check below.
			mBitmap = getBitmap(mImagePath);
			mAspectX = extras.getInt("aspectX");
			mAspectY = extras.getInt("aspectY");

			mScale = extras.getBoolean("scale", true);
			mScaleUp = extras.getBoolean("scaleUpIfNeeded", true); // 원본보다 해상도 작을
																	// 때 업스케일 관련
			fromGallery = extras.getBoolean("fromGallery", false);			
		}

		if (mBitmap == null) {
			ToastUtils.showToast("invalid file!");
			goBack();
		}else if (mBitmap.getWidth() < 320 || mBitmap.getHeight() < 320) {
			ToastUtils.showToast("width or height is less than 320px");
			goBack();
		} else {

			m_nExifDegree = Util.getInstance().getRotateDegree(mImagePath);
			Ln.d("@ onCreate() m_nExifDegree : " + m_nExifDegree);

			// On front-camera shots from the devices matched by checkRotate, a fixed -90 rotation
			// replaces the EXIF rotation. Everywhere else, only a positive EXIF degree rotates.
			if (bIsFrontFacing) {
				// front camera rotate
				if (checkRotate())
					mBitmap = ImageUtil.rotate(mBitmap, m_nRightDegree);
				else if (m_nExifDegree > 0)
					mBitmap = ImageUtil.rotate(mBitmap, m_nExifDegree);
			} else {
				if (m_nExifDegree > 0)
					mBitmap = ImageUtil.rotate(mBitmap, m_nExifDegree);
			}

			findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRotateClicked(true);
				}
			});

			findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRotateClicked(false);
				}
			});

			findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSaveClicked();
				}
			});

			// First display of the bitmap and of the default crop box.
			startFaceDetection();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bIsKeyDownBack = false;

		// Back is always consumed here and runs goBack instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			bIsKeyDownBack = true;
		} else {
			bIsKeyDownBack = super.onKeyDown(keyCode, event);
		}

		return bIsKeyDownBack;
	}

	private void goBack() {
		bPressBack = true;
		if (!fromGallery)
			deletePhoto();
		finish();
	}

	private boolean checkRotate() {
		String strDevice = GlobalPreferences.DEVICE_MODEL;

		// Matched against the stored device model: an exact match ignoring case for one name, a
		// substring match for the other two.
		if (strDevice.equalsIgnoreCase("NEXUS S") || strDevice.contains("SHW-M340L") || strDevice.contains("SHW-M130L"))
			return true;
		else
			return false;
	}

	private void deletePhoto() {
		File file = new File(mImagePath);

		if (file.exists()) {
			file.delete();
		}
	}

	private Uri getImageUri(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * Decodes in two passes: first bounds only, then with a power-of-two inSampleSize chosen from
	 * the longer side. For 4000x3000, log(1280/4000)/log(0.5) is about 1.64, which rounds to 2, so
	 * scale 4 gives 1000x750. For a 1500-pixel side the exponent rounds to 0, so the image is
	 * decoded at full size. Returns null after reporting any exception.
	 */
	private Bitmap getBitmap(String path) {

		Uri uri = getImageUri(path);
		InputStream in = null;
		try {
			int scaleSize = 1280; // 이미지가 한쪽 변의 길이가 1280이 넘을 때 작게 조절
			in = mContentResolver.openInputStream(uri);

			// Decode image size only
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, o);
			// The bounds pass consumes the stream, so it is closed and reopened for the real
			// decode.
			in.close();

			int scale = 1;
			// 한쪽 변의 길이가 scaleSize 넘었을 때, 적당한 스케일 찾기
			if (o.outHeight > scaleSize || o.outWidth > scaleSize) {
				scale = (int) Math.pow(2, Math.round(Math.log(scaleSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = mContentResolver.openInputStream(uri);
			Bitmap b = BitmapFactory.decodeStream(in, null, o2);
			in.close();

			return b;
		} catch (FileNotFoundException e) {
			Ln.e("file " + path + " not found");
			Util.getInstance().sendErrorReport(e);
			e.printStackTrace();
		} catch (IOException e) {
			Ln.e("file " + path + " not found");
			Util.getInstance().sendErrorReport(e);
			e.printStackTrace();
		} catch (Exception e) {
			Ln.e("file " + path + " error");
			Util.getInstance().sendErrorReport(e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each tap rotates the bitmap by 90 degrees, left negative and right positive. Two right taps
	 * take the total to 90 and then 180, which resets to 0.
	 */
	private void onRotateClicked(boolean bIsLeft) {
		int nDegree = 0;
		
		if(bIsLeft) {
			m_nRotateDegree -= m_nDefaultDegree;
			nDegree = -m_nDefaultDegree;
		} else {
			m_nRotateDegree += m_nDefaultDegree;
			nDegree = m_nDefaultDegree;
		}

		if (m_nRotateDegree == 180)
			m_nRotateDegree = 0;

		Ln.d("onRotateClicked" + " m_nRotateDegree : " + m_nRotateDegree + " m_nDefaultDegree : " + nDegree);
		if(mBitmap !=null ) {
		// Rebuilds the view and the default box for the rotated bitmap. The zoom then uses the
		// cropWidth and cropHeight that makeDefault last computed, since the new values are set
		// later on the UI thread.
		mBitmap = ImageUtil.rotate(mBitmap, nDegree);
		startFaceDetection();
        mImageView.zoomTo(1, cropWidth, cropHeight, 300);
		}
	}

	/**
	 * Returns false only for exactly 90.
	 */
	private boolean checkVertical(int nRotateDegree) {
		if (nRotateDegree == 90)
			return false;
		else
			return true;
	}

	/**
	 * Shows the bitmap at once, then runs a background job. The job posts to the UI thread and
	 * waits on the latch until that post has run. Only then does it run mRunFaceDetection, so the
	 * image matrix it reads reflects the set and centered bitmap.
	 */
	private void startFaceDetection() {
		if (isFinishing() || bPressBack || mBitmap == null)
			return;

		mImageView.setFromGallery(fromGallery);
		mImageView.setImageBitmapResetBase(mBitmap, true);

		ImageUtil.startBackgroundJob(this, null, null, new Runnable() {
			public void run() {
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = mBitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// b was read from mBitmap just before posting, so this swap only happens
						// if mBitmap changed in between.
						if (b != mBitmap && b != null) {
							mImageView.setImageBitmapResetBase(b, true);

							if (mBitmap != null) {
								mBitmap.recycle();
								mBitmap = null;
							}

							mBitmap = b;
						}
						if (mImageView.getScale() == 1F) {
							mImageView.center(true, true);
						}
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				mRunFaceDetection.run();
			}
		}, mHandler);
	}

	private void onSaveClicked() {
		// TODO this code needs to change to use the decode/crop/encode single
		// step API so that we don't require that the whole (possibly large)
		// Bitmap be in memory.
		if (mCrop == null || mSaving) {
			return;
		}
		mSaving = true;

		Rect r = mCrop.getCropRect();
		// Replaces r in place with the padded area actually copied.
		checkCropRect(r);

		int width = r.width();
		int height = r.height();

		// RGB_565 has no alpha channel, so the crop is saved without transparency.
		Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(croppedImage);
		Rect dstRect = new Rect(0, 0, width, height);
		canvas.drawBitmap(mBitmap, r, dstRect, null);

		// Release bitmap memory as soon as possible
		mImageView.clear();
		// The source pixels are no longer needed once drawn into croppedImage.
		mBitmap.recycle();

		if (mOutputX != 0 && mOutputY != 0 && mScale) {
			croppedImage = ImageUtil.transform(new Matrix(), croppedImage, mOutputX, mOutputY, mScaleUp, true);
		}

		mImageView.setImageBitmapResetBase(croppedImage, true);
		mImageView.center(true, true);
		// Removes the crop box so it is not drawn over the saved result.
		mImageView.mHighlightViews.clear();
		
		final Bitmap b = croppedImage;
		ImageUtil.startBackgroundJob(this, null, "Saving Image", new Runnable() {
			public void run() {
				// Runs off the UI thread while the "Saving Image" job is shown.
				saveOutput(b);
			}
		}, mHandler);
	}

	/**
	 * Written by makeDefault and read by onRotateClicked for its zoom.
	 */
	private int cropWidth = 0;
	private int cropHeight = 0;

	/**
	 * Grows the selection by a quarter of its width on each side, then by a quarter of its height
	 * on each side, or an eighth when the width hit an edge. It shifts or clamps the result to
	 * stay inside the bitmap. In a 1000-wide bitmap, left 300 and right 500 give padding 50 and
	 * columns 250 to 550. With left 20 instead, the area starts at 0 and ends at right plus 50.
	 */
	private void checkCropRect(Rect r) {
		int nCropLeft;
		int nCropRight;
		int nCropTop;
		int nCropBottom;
		int nPadding = 0;
		boolean bIsEdge = false;

		// 선택 영역 바깥으로 여백을 더해 크롭 영역 확장
		if (r.width() < mBitmap.getWidth()) {
			nPadding = r.width() / 4;

			if (r.width() + nPadding >= mBitmap.getWidth()) {
				nCropLeft = 0;
				nCropRight = mBitmap.getWidth();
			} else {
				if (r.left - nPadding <= 0) {
					nCropLeft = 0;
					nCropRight = r.right + nPadding;
					bIsEdge = true;
				} else if (r.right + nPadding >= mBitmap.getWidth()) {
					nCropRight = mBitmap.getWidth();
					int nRightExtra = mBitmap.getWidth() - r.right;
					// Works out to r.left minus the padding, so only the left side is padded when
					// the right edge is reached.
					nCropLeft = mBitmap.getWidth() - nRightExtra - r.width() - nPadding;
					bIsEdge = true;
				} else {
					nCropLeft = r.left - nPadding;
					nCropRight = nCropLeft + r.width() + (nPadding * 2);
				}

				if (nCropLeft < 0)
					nCropLeft = 0;

				if (nCropRight > mBitmap.getWidth())
					nCropRight = mBitmap.getWidth();
			}

		} else {
			nCropLeft = 0;
			nCropRight = mBitmap.getWidth();
		}

		if (r.height() < mBitmap.getHeight()) {
			if (bIsEdge)
				nPadding = r.height() / 8; // 1/8 padding
			else
				nPadding = r.height() / 4;

			// If the padded height already covers the bitmap, the full height is used.
			if (r.height() + nPadding >= mBitmap.getHeight()) {
				nCropTop = 0;
				nCropBottom = mBitmap.getHeight();
			} else {
				if (r.top - nPadding <= 0) {
					nCropTop = 0;
					// Keeps the full padded span but starts it at 0. With top 10, bottom 210 and
					// padding 50, the bottom becomes 260 - (-40) = 300.
					nCropBottom = (r.bottom + nPadding) - (r.top - nPadding);
				} else if (r.bottom + nPadding >= mBitmap.getHeight()) {
					nCropBottom = mBitmap.getHeight();
					int nBottomExtra = mBitmap.getHeight() - r.bottom;

					// Simplifies to height - r.height() - 2 * padding, a padded span ending at the
					// bottom edge.
					nCropTop = mBitmap.getHeight() - nBottomExtra - r.height() - nPadding - (nPadding - nBottomExtra);
				} else {
					nCropTop = r.top - nPadding;
					nCropBottom = nCropTop + r.height() + (nPadding * 2);
				}

				if (nCropTop < 0)
					nCropTop = 0;

				if (nCropBottom > mBitmap.getHeight())
					nCropBottom = mBitmap.getHeight();
			}

		} else {
			nCropTop = 0;
			nCropBottom = mBitmap.getHeight();
		}

		r.set(nCropLeft, nCropTop, nCropRight, nCropBottom);
	}

	private boolean mSaving; // Whether the "save" button is already clicked.

	/**
	 * Runs on the background job thread. It writes the crop with mOutputFormat, where PNG ignores
	 * the quality value, then hands over to saveFile and sets RESULT_OK. A failed open returns
	 * before anything else.
	 */
	private void saveOutput(Bitmap croppedImage) {
		if (mSaveUri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = mContentResolver.openOutputStream(mSaveUri);
				if (outputStream != null) {
					croppedImage.compress(mOutputFormat, 75, outputStream);
				}

			} catch (IOException ex) {
				Ln.e("Cannot open file: " + mSaveUri + " error : " + ex);
				Util.getInstance().sendErrorReport(ex);
				return; // the crop is not written: nothing to save or edit
			} finally {
				ImageUtil.closeSilently(outputStream);
			}

			saveFile(croppedImage);

			Bundle extras = new Bundle();
			setResult(RESULT_OK, new Intent(mSaveUri.toString()).putExtras(extras));

		} else {
			Bundle extras = new Bundle();
			extras.putString("rect", mCrop.getCropRect().toString());

			File oldPath = new File(mImage.getDataPath());
			File directory = new File(oldPath.getParent());

			// Try file-1.png, file-2.png, ... until we find a filename
			// which does not exist yet.
			int x = 0;
			File newFile = null;

			String fileName = oldPath.getName();
			fileName = fileName.substring(0, fileName.lastIndexOf("."));

			do {
				x += 1;
				newFile = new File(directory.toString() + "/" + fileName + "-" + x + ".png");
			} while (newFile.exists());
		}

		final Bitmap b = croppedImage;
		// Recycles on the UI thread after clearing the view, so the view never draws a recycled
		// bitmap.
		mHandler.post(new Runnable() {
			public void run() {
				mImageView.clear();
				b.recycle();
			}
		});

		mCrop.recycleBitmap();

		// NO_HISTORY keeps the next screen off the back stack. The delete flag is true unless the
		// photo came from the gallery.
		Intent intent = new Intent(CropImage.this, EditPhotoActivity.class);
		intent.putExtra("photoid", nCurrentTime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("delete", !fromGallery);
		startActivity(intent);

		finish();
	}

	/**
	 * 원본 파일을 앱 폴더로 옮기고, 크롭된 이미지로 100x100 썸네일을 저장한다.
	 * */
	private void saveFile(Bitmap croppedImage) {

		// One timestamp keys both file names and the photo id passed on.
		GregorianCalendar calendar = new GregorianCalendar();
		nCurrentTime = calendar.getTimeInMillis();

		// File names are appended directly to these directory strings.
		String strDestPhotoPath = GlobalPreferences.MY_VELL_DEFAULT_PATH;
		String strThumbnailPath = GlobalPreferences.MY_VELL_THUMB_PATH;

		try {
			// Create directory
			FileUtils.makeDir(strDestPhotoPath);
			FileUtils.makeDir(strThumbnailPath);

		} catch (IOException e) {
			Util.getInstance().sendErrorReport(e);
			e.printStackTrace();
			ToastUtils.showToast("failed to save file 1");
			return;
		}

		String strCurrentTime = String.valueOf(nCurrentTime);
		strDestPhotoPath = strDestPhotoPath + "myVell_" + strCurrentTime + ".png";
		strThumbnailPath = strThumbnailPath + "myVell_" + strCurrentTime + ".png";

		// Moves the file at mImagePath, which saveOutput has already overwritten with the crop. A
		// failed move only shows a toast, and the thumbnail is still written.
		boolean bResult = FileUtils.renameFilePath(mImagePath, strDestPhotoPath);
		if (!bResult) {
			ToastUtils.showToast("failed to save file 2");
		}

		int nWidth = croppedImage.getWidth();
		int nHeight = croppedImage.getHeight();

		// Takes the top-left square with a side equal to the shorter dimension and scales it to
		// 100x100. A 400x700 crop becomes 400x400 from (0,0), then 100x100. If both sides are
		// under 100, it is saved unscaled.
		if (100 <= nWidth || 100 <= nHeight) {

			Bitmap cropimage;

			if (nWidth > nHeight)
				cropimage = Bitmap.createBitmap(croppedImage, 0, 0, nHeight, nHeight);
			else
				cropimage = Bitmap.createBitmap(croppedImage, 0, 0, nWidth, nWidth);

			croppedImage = Bitmap.createScaledBitmap(cropimage, 100, 100, true);
			cropimage.recycle();
		}

		FileOutputStream out;
		try {
			out = new FileOutputStream(strThumbnailPath);
			croppedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
			if (out == null)
				return;
		} catch (FileNotFoundException e) {
			Util.getInstance().sendErrorReport(e);
			e.printStackTrace();
			ToastUtils.showToast("failed to save file 3");
			return;
		}

		try {
			out.close();
		} catch (IOException e) {
			Util.getInstance().sendErrorReport(e);
			e.printStackTrace();
			ToastUtils.showToast("failed to save file 4");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Places the default crop box. run reads the image matrix on the background thread and posts
	 * makeDefault to the UI thread, which also makes the single highlight the focused mCrop.
	 */
	Runnable mRunFaceDetection = new Runnable() {

		Matrix mImageMatrix;
		float mScale = 1F;

		private void makeDefault() {
			Ln.d("## makeDefault() ##");

			// skip when the activity is closing or the bitmap is gone
			if (isFinishing() || bPressBack || mBitmap == null)
				return;

			HighlightView hv = new HighlightView(mImageView);
			final int width = mBitmap.getWidth();
			final int height = mBitmap.getHeight();

			final int LCDW = Util.getLCDW();
			final int LCDH = Util.getLCDH();

			Ln.d("## makeDefault width : " + width + " height : " + height);
			Ln.d("## makeDefault LCDW : " + LCDW + " LCDH : " + LCDH);

			Rect imageRect = new Rect(0, 0, width, height);


			// The default box is 3:5 and takes two thirds of the shorter side. For 750x1000 it is
			// 500x833 at (125, 83). For 1000x750 the width would be 300, so it is raised to 321
			// with height 535.
			if (width < height) {
				// default crop : 짧은 변의 2/3 크기
				cropWidth = Math.min(width, height) * 4 / 6;
				cropHeight = cropWidth * 5 / 3; // 3:5 ratio
			} else {
				cropHeight = Math.min(width, height) * 4 / 6;
				cropWidth = cropHeight * 3 / 5;
			}

			if (cropWidth <= 321) {
				cropWidth = 321;
				cropHeight = 321 * 5 / 3;

				if (cropHeight > height)
					cropHeight = height;
			} else if (cropHeight <= 321) {
				cropHeight = 321;
				cropWidth = 321 * 3 / 5;

				if (cropWidth > width)
					cropWidth = width;
			}

			Ln.d("## cropWidth : " + cropWidth);
			Ln.d("## cropHeight : " + cropHeight);

			final int x = (width - cropWidth) / 2;
			final int y = (height - cropHeight) / 2;

			Ln.d("## x : " + x + " Y : " + y);
			Ln.d("## x + cropWidth : " + (x + cropWidth) + " y + cropHeight : " + (y + cropHeight));

			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			hv.setup(mImageMatrix, imageRect, cropRect, mAspectX != 0 && mAspectY != 0);
			// Drops the previous box so that rotations do not stack highlights.
			if (mImageView.mHighlightViews.size() == 1) {
				mImageView.mHighlightViews.clear();
			}

			mImageView.add(hv);
		}

		// Makes a copy at most 256 pixels wide and records the factor in mScale, for example 0.256
		// for a 1000-wide bitmap.
		private Bitmap prepareBitmap() {
			if (mBitmap == null) {
				return null;
			}

			// 256 pixels wide is enough.
			if (mBitmap.getWidth() > 256) {
				mScale = 256.0F / mBitmap.getWidth();
			}
			Matrix matrix = new Matrix();
			matrix.setScale(mScale, mScale);
			Bitmap faceBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			return faceBitmap;
		}

		public void run() {
			mImageMatrix = mImageView.getImageMatrix();

			// Inverts mScale, turning a downscale factor into the factor back to full size, and
			// leaves 1 unchanged.
			mScale = 1.0F / mScale;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Ln.d("mHandler.post(new Runnable() {");

					makeDefault();

					mImageView.invalidate();

					if (mImageView.mHighlightViews.size() == 1) {
						mCrop = mImageView.mHighlightViews.get(0);
						mCrop.setFocus(true);
					}
				}
			});
		}
	};

	/**
	 * Releases the working bitmap and closes the image list, if one was set.
	 */
	@Override
	protected void onDestroy() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mAllImages != null) {
			mAllImages.close();
		}

		super.onDestroy();
	}
}
