/*
 * Dialog on a transparent theme whose content is always wrapped in the dialog_frame layout.
 * Callers store the title, message, option message and button labels through the setters, choose a
 * layout with setContentView, then call show. show copies each stored string into the matching
 * view of the current layout and hides the views whose string was never set. Because the lookup
 * happens in show, the setters can run in any order before it, but a change made after show is not
 * displayed until show runs again.
 */
package com.cysanix.vell.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cysanix.vell.R;

public class Custom_Dialog extends Dialog
{
	private Context mContext = null;
	private LinearLayout mRoot = null;
	private View mView = null;
	private Handler mProgressHandler = null;
	private int m_nDialogType;
	private String mTitle = null;
	private String mMsg = null;
	private String mPositiveBtn = null;
	private String mNegativeBtn = null;
	private String mOptionMsg = null;
	private int m_nProgress = 0;
	private static final int MAX_PROGRESS = 100;
	private static ProgressBar mPBar = null;

	public Custom_Dialog(Context context)
	{
		super(context, R.style.Theme_TransparentBackground);
		
		mContext = context;
	}

	/**
	 * Needs a content view first, since resId is looked up in the current layout.
	 */
	public void setEnabled(int resId, boolean b)
	{
		findViewById(resId).setEnabled(b);
		findViewById(resId).setFocusable(b);
	}

	public void setTitle(String str)
	{
		mTitle = str;
	}

	public void setMsg(String str)
	{
		mMsg = str;
	}

	public void setPositiveBtn(String str)
	{
		mPositiveBtn = str;
	}

	public void setNegativeBtn(String str)
	{
		mNegativeBtn = str;
	}

	public void setOptionMsg(String str)
	{
		mOptionMsg = str;
	}

	@Override
	public void setContentView(int a_nDialogType)
	{
		int resId = 0;
		m_nDialogType = a_nDialogType;
		// maps the dialog type to its content layout
		switch(a_nDialogType)
		{
		case 1:
			resId = R.layout.dialog_yesno_title;
			break;
		case 2:
			resId = R.layout.dialog_yesno_notitle;
			break;
		case 3:
			resId = R.layout.dialog_yesno_checkbox;
			break;
		case 4:
			resId = R.layout.progressbar_title;
			break;
		case 5:
			resId = R.layout.progressbar_notitle;
			break;
		case 6:
			resId = R.layout.loadingbar_notitle;
			break;
		case 7:
			resId = R.layout.dialog_yesno_noti_image;
			break;
		case 8:
			resId = R.layout.dialog_confirm_title;
			break;
		case 9:
			resId = R.layout.dialog_confirm_title;
			break;
		case 10:
			resId = R.layout.context_share_menu;
			break;
		case 11:
			resId = R.layout.dialog_editbox_noti_image;
			break;
		default:
			break;
		}

		// Inflated with no parent; it gets one only when added to the frame below.
		View view = getLayoutInflater().inflate(resId, null);

		// Each call inflates a fresh frame, so an earlier content view is replaced rather than
		// stacked.
		mRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_frame, null);
		mRoot.addView(view);

		super.setContentView(mRoot);

	}

	@Override
	public void setContentView(View view)
	{
		mRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_frame, null);
		mRoot.addView(view);
		super.setContentView(mRoot);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		mRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_frame, null);
		mRoot.addView(view);
		super.setContentView(mRoot);
	}

	@Override
	public void show()
	{
		// An id missing from the current layout yields null, and that view is simply skipped.
		CustomTextView mTitleTv = (CustomTextView) findViewById(R.id.title);
		if(mTitle != null && mTitleTv != null)
		{
			mTitleTv.setText(mTitle);
		}
		else if(mTitleTv != null)
		{
			// INVISIBLE rather than GONE, so an unset title still takes up its space in the
			// layout.
			mTitleTv.setVisibility(View.INVISIBLE);
		}

		CustomTextView mMsgTv = (CustomTextView) findViewById(R.id.message);
		if(mMsg != null && mMsgTv != null)
		{
			mMsgTv.setText(mMsg);
		}
		else if(mMsgTv != null)
		{
			mMsgTv.setVisibility(View.INVISIBLE);
		}
		CustomTextView mOMsgTv = (CustomTextView) findViewById(R.id.optionmessage);
		if(mOptionMsg != null && mOMsgTv != null)
		{
			mOMsgTv.setText(mOptionMsg);
		}
		else if(mOMsgTv != null)
		{
			mOMsgTv.setVisibility(View.INVISIBLE);
		}

		CustomButton mPositiveBtnTv = (CustomButton) findViewById(R.id.dialogButtonOK);
		if(mPositiveBtn != null && mPositiveBtnTv != null)
		{
			mPositiveBtnTv.setText(mPositiveBtn);
		}
		else if(mPositiveBtnTv != null)
		{
			mPositiveBtnTv.setVisibility(View.INVISIBLE);
		}

		CustomButton mNegativeBtnTv = (CustomButton) findViewById(R.id.dialogButtonCancel);
		if(mNegativeBtn != null && mNegativeBtnTv != null)
		{
			mNegativeBtnTv.setText(mNegativeBtn);
		}
		else if(mNegativeBtnTv != null)
		{
			mNegativeBtnTv.setVisibility(View.INVISIBLE);
		}

		// The superclass show runs last, so text and visibility are in place before the dialog
		// appears.
		super.show();
	}

}
