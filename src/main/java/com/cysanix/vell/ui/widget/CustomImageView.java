/*
 * ImageView that loads a picture from a file path, scales it against the screen size minus
 * padding, and shows the scaled copy. setFilePath does all the work: it frees any earlier bitmap,
 * decodes the file through the media content resolver, picks one scale factor, builds the scaled
 * bitmap and records its size for getBitmapWidth and getBitmapHeight. releaseResource frees the
 * bitmap, and onDraw then draws nothing until a new file is set.
 */
package com.cysanix.vell.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.Util;

import java.io.File;

public class CustomImageView extends ImageView
{

	private final BitmapFactory.Options mOptions = new BitmapFactory.Options();

	private float dx = 0;
	private float dy = 0;
	/**
	 * Scale factor from the last load that did not fit. It keeps its old value when an image fits.
	 */
	private float scale;

	private Bitmap bitmap;
	private Paint paint;

	/**
	 * Size of the decoded source bitmap, before scaling.
	 */
	private int mBitmapWidth;
	private int mBitmapHeight;
	private int mNewWidth;
	private int mNewHeight;
	/**
	 * True only when the source matches the available area exactly in both dimensions.
	 */
	private boolean mFits;
	private Matrix mDrawMatrix;
	private String mStrPath;

	public CustomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setFocusable(true);
		mOptions.inPurgeable = true;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	public CustomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFocusable(true);
		mOptions.inPurgeable = true;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	public CustomImageView(Context context)
	{
		super(context);
		setFocusable(true);
		mOptions.inPurgeable = true;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	public void releaseResource()
	{
		if(bitmap != null)
		{
			bitmap.recycle();
		}
		bitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Drawing is skipped while no bitmap is held, so nothing is drawn once releaseResource has
		// recycled it.
		if(bitmap != null)
		{
			super.onDraw(canvas);
		}
	}

	public boolean setFilePath(String strFilePath)
	{
		mStrPath = strFilePath;
		// The old bitmap is freed before the new file is decoded.
		if(bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}

		Ln.d("## setFilePath filepath : " + strFilePath);

		File file = new File(mStrPath);

		Uri uri = Uri.fromFile(file);

		Bitmap b;
		try
		{
			b = MediaStore.Images.Media.getBitmap(GlobalPreferences.getContext().getContentResolver(), uri);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// By this point the old bitmap is already recycled and the field is null, so after a
			// failed decode the view draws nothing.
			return false;
		}

		mBitmapWidth = b.getWidth();
		mBitmapHeight = b.getHeight();

		// d* is the source bitmap size, v* the available screen area
		int dwidth = mBitmapWidth;
		int dheight = mBitmapHeight;

		int mPaddingLeft = getPaddingLeft();
		int mPaddingRight = getPaddingRight();
		int mPaddingTop = getPaddingTop();
		int mPaddingBottom = getPaddingBottom();

		int vwidth = Util.getLCDW() - mPaddingLeft - mPaddingRight;
		int vheight = Util.getLCDH() - mPaddingTop - mPaddingBottom;

		Ln.d("vwidth : " + vwidth + " vheight : " + vheight);

		mFits = (dwidth < 0 || vwidth == dwidth) && (dheight < 0 || vheight == dheight);
		dx = 0;
		dy = 0;
		if(mFits)
		{
			mDrawMatrix = null;
			mNewWidth = dwidth;
			mNewHeight = dheight;
		}
		else
		{
			mDrawMatrix = new Matrix();

			// Example: a 2000x1000 bitmap on a 1080x1920 area gives 2000*1920 = 3,840,000 >
			// 1080*1000 = 1,080,000, so the height is matched. That gives scale = 1920/1000 = 1.92
			// and dx = (1080 - 3840) * 0.5 = -1380, and the result is 3840x1920, which fills the
			// area and overflows its width.
			if(dwidth * vheight > vwidth * dheight)
			{
				scale = (float) vheight / (float) dheight;
				dx = (vwidth - dwidth * scale) * 0.5f;
			}
			else
			{
				scale = (float) vwidth / (float) dwidth;
				dy = (vheight - dheight * scale) * 0.5f;
			}

			// The int cast truncates, so a side can be up to one pixel smaller than the exact
			// product.
			mNewHeight = (int) (dheight * scale);
			mNewWidth = (int) (dwidth * scale);
			Ln.d("dwidth : " + dwidth + " newWidth : " + mNewWidth);
			Ln.d("dheight : " + dheight + " newHeight : " + mNewHeight);
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(mDrawMatrix);
		}

		bitmap = Bitmap.createScaledBitmap(b, mNewWidth, mNewHeight, true);
		Ln.d("@@ newBitmap width : " + bitmap.getWidth() + " height : " + bitmap.getHeight());

		if(bitmap != b)
		{
			// createScaledBitmap returns the source itself when no scaling is needed
			b.recycle();
		}

		setImageBitmap(bitmap);
		invalidate();
		// These limits cap the view at the scaled bitmap's size.
		setMaxWidth(bitmap.getWidth());
		setMaxHeight(bitmap.getHeight());

		return true;
	}

	public boolean getbIsFit()
	{
		return mFits;
	}

	public int getBitmapWidth()
	{
		// Returns the scaled width, not the source width. It is 0 before the first successful
		// load.
		return mNewWidth;
	}

	public int getBitmapHeight()
	{
		return mNewHeight;
	}

}
