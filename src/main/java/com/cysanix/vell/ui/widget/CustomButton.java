/*
 * Button that sets its typeface from a Roboto font in the app assets. The XML constructors pick
 * bold when the first attribute of the CustomButton styleable reads exactly "BOLD", and regular
 * otherwise; the code-only constructor always uses regular. setCustomFont(Context, String) can
 * also be called later to switch fonts, and it reports whether the asset loaded.
 */
package com.cysanix.vell.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.cysanix.vell.R;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.Util;

public class CustomButton extends Button
{
	private final String BOLD_STYLE = "BOLD";
	private final String m_strRegFont = "fonts/Roboto-Regular.ttf";
	private final String m_strBoldFont = "fonts/Roboto-Bold.ttf";

	public CustomButton(Context context)
	{
		super(context);
		setCustomFont(context, m_strRegFont);
	}

	public CustomButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs)
	{
		// Skipped in the layout editor preview, so the view keeps the platform default font there.
		if(isInEditMode() == false)
		{
			TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomButton);
			String fontStyle = typedArray.getString(0);
			if(fontStyle != null && fontStyle.equals(BOLD_STYLE))
			{
				setCustomFont(ctx, m_strBoldFont);
			}
			else
			{
				setCustomFont(ctx, m_strRegFont);
			}
			// The TypedArray goes back to the pool only after the style string has been read from
			// it.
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
			// On failure the error is reported and logged, the current typeface stays as it was,
			// and false is returned.
			Util.getInstance().sendErrorReport(e);
			Ln.d("CustomTextView Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);
		return true;
	}

}
