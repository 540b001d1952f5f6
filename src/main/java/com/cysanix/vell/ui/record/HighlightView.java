/*
 * Keeps the crop rectangle in bitmap coordinates and maps it into view coordinates through mMatrix
 * each time it is drawn or hit-tested. The owning view calls setup first, then draw on each frame.
 * It calls getHit when a touch starts and handleMotion for each move, passing the edge code getHit
 * returned. getCropRect gives the result truncated to whole pixels. Every change is kept inside
 * the image bounds and invalidates the view.
 */
package com.cysanix.vell.ui.record;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

import com.cysanix.vell.R;

/** The crop rectangle over a CropImageView, in bitmap coordinates: dragged inside it moves, dragged by an edge it grows or shrinks. */
public class HighlightView {
	/**
	 * Bit flags: getHit combines at most one horizontal and one vertical edge, for example LEFT |
	 * TOP = 5 for a corner, while MOVE and NONE stand alone.
	 */
	static final int NONE = 0, LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8, MOVE = 16;
	/**
	 * Smallest width and height, in bitmap pixels, that a resize may leave.
	 */
	private static final float MIN_SIZE = 50F;

	final Matrix mMatrix = new Matrix();	// bitmap to view, kept up to date by the CropImageView
	private final View mView;
	private final RectF mImageRect = new RectF();
	private final RectF mCropRect = new RectF();
	private boolean mMaintainAspectRatio;
	private float mAspect;
	private boolean mFocused;
	private Bitmap mHandle;
	private final float mHandleSize;
	private final Paint mOutlinePaint = new Paint();
	private final Paint mOutsidePaint = new Paint();

	public HighlightView(View view) {
		mView = view;
		mHandle = BitmapFactory.decodeResource(view.getResources(), R.drawable.indicator_autocrop);
		// 24 dp in pixels: the size at which handles are drawn, and how far from an edge a touch
		// still counts in getHit.
		mHandleSize = 24 * view.getResources().getDisplayMetrics().density;
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(3F);
		mOutlinePaint.setColor(0xFFFF8A00);
		mOutlinePaint.setAntiAlias(true);
		mOutsidePaint.setColor(0x99000000);
	}

	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
		mMatrix.set(m);
		mImageRect.set(imageRect);
		mCropRect.set(cropRect);
		mMaintainAspectRatio = maintainAspectRatio;
		// The aspect is taken from the initial rectangle and kept for every resize while
		// maintainAspectRatio is set; a 300 x 200 rectangle gives 1.5.
		mAspect = cropRect.width() / cropRect.height();
	}

	public Rect getCropRect() {
		// The casts truncate toward zero, so 10.7 becomes 10.
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}

	public void setFocus(boolean focused) {
		mFocused = focused;
		mView.invalidate();
	}

	/** Frees the resize-handle bitmap. */
	public void recycleBitmap() {
		if (mHandle != null) {
			mHandle.recycle();
			mHandle = null;
		}
	}

	private RectF getScreenRect() {
		RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		return r;
	}

	void draw(Canvas canvas) {
		RectF r = getScreenRect();
		if (mFocused) {
			canvas.save();
			// Dims everything outside the rectangle by painting with the rectangle clipped out;
			// save and restore undo the clip before the outline is drawn.
			canvas.clipRect(r, Region.Op.DIFFERENCE);
			canvas.drawPaint(mOutsidePaint);
			canvas.restore();
		}
		canvas.drawRect(r, mOutlinePaint);
		if (mFocused && mHandle != null) {
			float h = mHandleSize / 2;
			// Handle centres sit at the middles of the left, right, top and bottom sides.
			float[] points = { r.left, r.centerY(), r.right, r.centerY(), r.centerX(), r.top, r.centerX(), r.bottom };
			for (int i = 0; i < points.length; i += 2) {
				canvas.drawBitmap(mHandle, null, new RectF(points[i] - h, points[i + 1] - h, points[i] + h, points[i + 1] + h), null);
			}
		}
	}

	/** Which edges (or MOVE, or NONE) a touch at view point (x, y) takes. */
	int getHit(float x, float y) {
		RectF r = getScreenRect();
		float d = mHandleSize;
		// alongX and alongY limit edge hits to touches near the rectangle's span, so a point far
		// beyond a corner does not catch an edge.
		boolean alongX = x > r.left - d && x < r.right + d;
		boolean alongY = y > r.top - d && y < r.bottom + d;
		int edge = NONE;
		if (alongY && Math.abs(x - r.left) < d) {
			edge |= LEFT;
		} else if (alongY && Math.abs(x - r.right) < d) {
			edge |= RIGHT;
		}
		if (alongX && Math.abs(y - r.top) < d) {
			edge |= TOP;
		} else if (alongX && Math.abs(y - r.bottom) < d) {
			edge |= BOTTOM;
		}
		// A touch inside the rectangle but near no edge moves it; a touch outside and near no edge
		// gives NONE.
		return edge == NONE && r.contains(x, y) ? MOVE : edge;
	}

	/** Moves the rectangle, or grows it about its centre by the dragged edges, by (dx, dy) view pixels, inside the image. */
	void handleMotion(int edge, float dx, float dy) {
		// mapRadius(1) is the number of view pixels per bitmap pixel, so dividing turns the drag
		// into bitmap pixels; at scale 2, a 10 px drag becomes 5.
		float scale = mMatrix.mapRadius(1F);
		dx /= scale;
		dy /= scale;
		RectF r = new RectF(mCropRect);
		if (edge == MOVE) {
			r.offset(dx, dy);
		} else {
			float growX = (edge & LEFT) != 0 ? -dx : (edge & RIGHT) != 0 ? dx : 0;
			// Dragging the left or top edge outward gives a negative delta, so the sign is flipped
			// to make it growth.
			float growY = (edge & TOP) != 0 ? -dy : (edge & BOTTOM) != 0 ? dy : 0;
			if (mMaintainAspectRatio) {
				if (growX != 0) {
					// Example: aspect 1.5 and growX 6 set growY to 4; with only a vertical edge
					// dragged, growY 4 sets growX to 6.
					growY = growX / mAspect;
				} else {
					growX = growY * mAspect;
				}
			}
			// Insetting by negative amounts pushes both opposite sides out, so the width changes
			// by twice growX and the centre stays put.
			r.inset(-growX, -growY);
			// A size out of range rejects the whole step and leaves the rectangle as it was.
			if (r.width() < MIN_SIZE || r.height() < MIN_SIZE || r.width() > mImageRect.width() || r.height() > mImageRect.height()) {
				return;
			}
		}
		// Shifts the rectangle back inside the image, whose size it already fits: if the left side
		// is 8 px past the image's left edge, the rectangle moves right by 8.
		r.offset(Math.max(0, mImageRect.left - r.left) + Math.min(0, mImageRect.right - r.right),
				Math.max(0, mImageRect.top - r.top) + Math.min(0, mImageRect.bottom - r.bottom));
		mCropRect.set(r);
		mView.invalidate();
	}
}
