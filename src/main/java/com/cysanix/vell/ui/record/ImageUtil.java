package com.cysanix.vell.ui.record;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;

/** Bitmap helpers and background jobs of the crop and edit screens. */
public class ImageUtil {

	/** Returns the bitmap turned by degrees; the source is recycled when a new bitmap was made. */
	public static Bitmap rotate(Bitmap b, int degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		if (rotated != b) {
			b.recycle();
		}
		return rotated;
	}

	/** Scales the source to cover targetWidth x targetHeight (not above its size unless scaleUp) and crops the centre. */
	public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp, boolean recycle) {
		float scale = Math.max((float) targetWidth / source.getWidth(), (float) targetHeight / source.getHeight());
		if (scale > 1F && !scaleUp) {
			scale = 1F;
		}
		scaler.setScale(scale, scale);
		Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
		int w = Math.min(targetWidth, scaled.getWidth());
		int h = Math.min(targetHeight, scaled.getHeight());
		Bitmap result = Bitmap.createBitmap(scaled, (scaled.getWidth() - w) / 2, (scaled.getHeight() - h) / 2, w, h);
		if (scaled != source && scaled != result) {
			scaled.recycle();
		}
		if (recycle && source != result) {
			source.recycle();
		}
		return result;
	}

	/** New bitmap with the top-left square of b. */
	public static Bitmap cropBitmap(Bitmap b) {
		int side = Math.min(b.getWidth(), b.getHeight());
		Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		new Canvas(square).drawBitmap(b, 0, 0, null);
		return square;
	}

	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Runs job on a worker thread behind a progress dialog, which goes when the job ends or the activity is destroyed. */
	public static void startBackgroundJob(final MonitoredActivity activity, String title, String message, final Runnable job, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		final Runnable dismiss = new Runnable() {
			public void run() {
				activity.removeDestroyListener(this);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		};
		activity.addDestroyListener(dismiss);
		new Thread(new Runnable() {
			public void run() {
				try {
					job.run();
				} finally {
					handler.post(dismiss);
				}
			}
		}).start();
	}
}
