/*
 * Animates a LinearLayout child's bottom margin so the view slides in or out. The direction is
 * fixed in the constructor from the current margin. The view's layout params must be
 * LinearLayout.LayoutParams, and for a collapse its height must already be measured.
 */
package com.cysanix.vell.ui.my;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/*
 * Slides a row's toolbar open (bottomMargin -> 0) or shut (bottomMargin -> -height, then GONE).
 */
public class ExpandAnimation extends Animation {
	private final View mAnimatedView;
	private final LinearLayout.LayoutParams mLayoutParams;
	private final int mMarginStart;
	private final int mMarginEnd;
	private final boolean mCollapse;
	private boolean mEnded = false;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		mAnimatedView = view;
		mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		// A margin of 0 means the view is open, so this run collapses it; any other margin opens
		// it to 0. Example: a height of 120 collapses from 0 to -120.
		mCollapse = mLayoutParams.bottomMargin == 0;
		mMarginStart = mLayoutParams.bottomMargin;
		mMarginEnd = mCollapse ? -view.getHeight() : 0;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// Frames before the end interpolate; halfway through a collapse from 0 to -120, the margin
		// is set to -60.
		if (interpolatedTime < 1.0f) {
			mLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			mAnimatedView.requestLayout();
		} else if (!mEnded) {
			// mEnded stops the final step from running again when the end time is delivered more
			// than once.
			mLayoutParams.bottomMargin = mMarginEnd;
			mAnimatedView.requestLayout();
			if (mCollapse) {
				mAnimatedView.setVisibility(View.GONE);
			}
			mEnded = true;
		}
	}
}
