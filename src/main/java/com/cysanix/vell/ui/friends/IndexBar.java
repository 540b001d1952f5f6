package com.cysanix.vell.ui.friends;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/*
 * Side index of the friend list: touching a letter scrolls the list to the first friend with that initial.
 * The letters are the initials ContactAdapter indexes: A-Z and the Hangul initial consonants.
 */
public class IndexBar extends View {
	private static final char[] LETTERS = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145"
			+ "\u3146\u3147\u3148\u3149\u314a\u314b\u314c\u314d\u314e").toCharArray();

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView mListView;
	private SectionIndexer mSectionIndexer;
	private TextView mIndexNotice;
	private int mDelay;
	private int mLastIndex = -1;

	private final Runnable mDisappear = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.GONE);
			if (mIndexNotice != null) {
				mIndexNotice.setVisibility(View.GONE);
			}
		}
	};

	public IndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		mListView = listView;
		mSectionIndexer = (SectionIndexer) listView.getAdapter();
	}

	public void willDisappear(int delayMs, TextView indexNotice) {
		mDelay = delayMs;
		mIndexNotice = indexNotice;
		removeCallbacks(mDisappear);
		postDelayed(mDisappear, delayMs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(cell * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, cell * (i + 1) - cell * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			removeCallbacks(mDisappear);
			int index = (int) (event.getY() * LETTERS.length / getHeight());
			index = Math.max(0, Math.min(LETTERS.length - 1, index));
			if (index != mLastIndex && mSectionIndexer != null) {
				mLastIndex = index;
				int position = mSectionIndexer.getPositionForSection(LETTERS[index]);
				if (position >= 0) {
					mListView.setSelection(position);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastIndex = -1;
			postDelayed(mDisappear, mDelay);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
