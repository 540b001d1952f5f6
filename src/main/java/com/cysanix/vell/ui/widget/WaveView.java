package com.cysanix.vell.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cysanix.vell.R;

/*
 * Call slider: a centre handle the user drags; dragging it farther than TRIGGER_DP fires onTrigger(CENTER_HANDLE).
 * The art comes from the view's id: incomingCallWidget answers, incomingCallWidget1 declines, endCallWidget ends.
 */
public class WaveView extends View {
	private static final float TRIGGER_DP = 60f;

	private final Drawable mHandle;
	private final Drawable mHandleGrabbed;
	private final float mTriggerDistance;
	private OnTriggerListener mOnTriggerListener;
	private boolean mFingerDown = false;
	private boolean mTriggered = false;
	private float mDownX, mDownY, mDragX, mDragY;

	public interface OnTriggerListener {
		int NO_HANDLE = 0;
		int CENTER_HANDLE = 10;

		void onTrigger(View v, int whichHandle);

		void onGrabbedStateChange(View v, int grabbedState);
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int nor, sel;
		switch (getId()) {
		case R.id.incomingCallWidget1:
			nor = R.drawable.call_btn_decline_nor;
			sel = R.drawable.call_btn_decline_sel;
			break;
		case R.id.endCallWidget:
			nor = R.drawable.call_btn_end_nor;
			sel = R.drawable.call_btn_end_sel;
			break;
		default:
			nor = R.drawable.call_btn_answer_nor;
			sel = R.drawable.call_btn_answer_sel;
			break;
		}
		mHandle = context.getResources().getDrawable(nor);
		mHandleGrabbed = context.getResources().getDrawable(sel);
		mTriggerDistance = TRIGGER_DP * context.getResources().getDisplayMetrics().density;
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mOnTriggerListener = listener;
	}

	public boolean getIsFingerDown() {
		return mFingerDown;
	}

	public void reset() {
		mTriggered = false;
		mDragX = 0;
		mDragY = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mHandle.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(mHandle.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable handle = mFingerDown ? mHandleGrabbed : mHandle;
		int w = handle.getIntrinsicWidth();
		int h = handle.getIntrinsicHeight();
		int left = (int) (getWidth() / 2f + mDragX - w / 2f);
		int top = (int) (getHeight() / 2f + mDragY - h / 2f);
		handle.setBounds(left, top, left + w, top + h);
		handle.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mFingerDown = true;
			mDownX = event.getX();
			mDownY = event.getY();
			if (mOnTriggerListener != null) {
				mOnTriggerListener.onGrabbedStateChange(this, OnTriggerListener.CENTER_HANDLE);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mDragX = event.getX() - mDownX;
			mDragY = event.getY() - mDownY;
			if (!mTriggered && Math.hypot(mDragX, mDragY) > mTriggerDistance) {
				mTriggered = true;
				if (mOnTriggerListener != null) {
					mOnTriggerListener.onTrigger(this, OnTriggerListener.CENTER_HANDLE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mFingerDown = false;
			if (!mTriggered) {
				mDragX = 0;
				mDragY = 0;
			}
			if (mOnTriggerListener != null) {
				mOnTriggerListener.onGrabbedStateChange(this, OnTriggerListener.NO_HANDLE);
			}
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
}
