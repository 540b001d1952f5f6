/*
 * EditText with the same asset-font choice as CustomButton, plus an optional listener that is told
 * the text length in bytes after each change. Only the XML-inflating constructors set a font. The
 * listener is set with setOnTextLengthListener; while it is null, no length is computed.
 */
package com.cysanix.vell.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cysanix.vell.R;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.Util;

import java.io.UnsupportedEncodingException;

public class CustomEditText extends EditText
{

	private final String BOLD_STYLE = "BOLD";
	private final String m_strRegFont = "fonts/Roboto-Regular.ttf";
	private final String m_strBoldFont = "fonts/Roboto-Bold.ttf";

	public CustomEditText(Context context)
	{
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}
	
	/**
	 * Null until setOnTextLengthListener is called; onTextChanged checks it on every change.
	 */
	private OnTextLengthListener onTextLengthListener = null;

	private void setCustomFont(Context ctx, AttributeSet attrs)
	{
		if(isInEditMode() == false)
		{
			TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
			String fontStyle = typedArray.getString(0);
			if(fontStyle != null && fontStyle.equals(BOLD_STYLE))
			{
				setCustomFont(ctx, m_strBoldFont);
			}
			else
			{
				setCustomFont(ctx, m_strRegFont);
			}
			typedArray.recycle();
		}
	}

	public boolean setCustomFont(Context ctx, String asset)
	{
		Typeface tf = null;
		try
		{
			tf = Typeface.createFromAsset(ctx.getAssets(), asset);
		}
		catch(Exception e)
		{
			Util.getInstance().sendErrorReport(e);
			Ln.d("CustomTextView Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);
		return true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after)
	{
		if(onTextLengthListener != null)
		{
			int length = 0;
			try
			{
				// Counts encoded bytes, not characters: "abc" gives 3, while a character outside
				// ASCII takes more than one byte. If the charset is unavailable, length stays 0
				// and the listener is still called with 0.
				length = text.toString().getBytes("EUC-KR").length;
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
				Util.getInstance().sendErrorReport(e);
			}
			onTextLengthListener.onTextLength(length);
		}
		// The superclass hook runs whether or not a listener is set.
		super.onTextChanged(text, start, before, after);
	}

	public void setOnTextLengthListener(OnTextLengthListener onTextLengthListener)
	{
		this.onTextLengthListener = onTextLengthListener;
	}

	/**
	 * Receives the byte length computed in onTextChanged, once per text change.
	 */
	public interface OnTextLengthListener
	{
		void onTextLength(int length);
	}

}
