/*
 * Applies a Roboto typeface loaded from the app's assets at construction. Bold is chosen only when
 * the customFontStyle attribute is exactly BOLD. When useCustomLinebreak is set, the view rewrites
 * its text before each measure so spaces no longer act as break points. A font that fails to load
 * leaves the default typeface and is reported through Util.
 */
package com.cysanix.vell.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cysanix.vell.R;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.Util;

/*
 * TextView in the Roboto font of attribute customFontStyle ("BOLD" or regular).
 * useCustomLinebreak: at layout time the spaces become no-break spaces, so lines break at any character.
 */
public class CustomTextView extends TextView
{
	private final String BOLD_STYLE = "BOLD";
	private final String m_strRegFont = "fonts/Roboto-Regular.ttf";
	private final String m_strBoldFont = "fonts/Roboto-Bold.ttf";

	public boolean useCustomLinebreak = false;

	public CustomTextView(Context context)
	{
		super(context);
		// Without attributes, the regular font is always used.
		setCustomFont(context, m_strRegFont);
	}

	public CustomTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs)
	{
		// In the layout editor nothing is loaded, so the preview keeps the default typeface.
		if(isInEditMode() == false)
		{
			TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
			// Index 0 is the first attribute declared in the CustomTextView styleable.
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

	private boolean setCustomFont(Context ctx, String asset)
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
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if(useCustomLinebreak)
		{
			String text = getText().toString();
			// setText is called only while a space remains, so the next measure finds none and
			// leaves the text alone; the rewrite also drops any spans, since the text goes through
			// toString.
			if(text.indexOf(' ') >= 0)
			{
				setText(text.replace(' ', '\u00A0'));
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
