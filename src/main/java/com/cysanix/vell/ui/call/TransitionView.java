/*
 * Displays a decoded photo centered on the screen and animates it. The constructor decodes the
 * image from the path in GlobalPreferences and throws if decoding fails. Each changePage call
 * plays the next of six animations from a list that is shuffled unless the preview flag is set.
 * Zoom entries load an XML animation, while pan entries combine a fade, a fixed 1.3x scale and a
 * computed translation in one AnimationSet. releaseResource removes the image view and clears the
 * shared path.
 */
package com.cysanix.vell.ui.call;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cysanix.vell.R;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.CustomImageView;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;
import java.util.Collections;

public class TransitionView extends RelativeLayout {

	private Context mCtx;
	/**
	 * Index of the next entry in arrayAni; it wraps to 0 after the last entry, so the six
	 * animations repeat in a fixed cycle.
	 */
	private int nPlayCount;
	
	private CustomImageView imageView;

	private AnimationSet aniSet;
	private Animation animation;
	
	private ArrayList<Integer> arrayAni;
	
	
	private boolean isDecodeImage;
	
	/**
	 * Throws if the image at GlobalPreferences.PREVIEW_IMAGE_PATH cannot be decoded.
	 */
	public TransitionView(Context a_context) throws Exception {
		super(a_context);
		mCtx = a_context;
		initLayout();
	}
	
	public void releaseResource() {
		
		if(imageView != null) {
			removeView(imageView);
			imageView.releaseResource();
			imageView = null;
		}
		
	    GlobalPreferences.PREVIEW_IMAGE_PATH = "";
	}
	
	private void initLayout() throws Exception {

		arrayAni = new ArrayList<Integer>();
		arrayAni.add(R.anim.ani_zoomin);
		arrayAni.add(R.anim.ani_zoomout);
		arrayAni.add(R.anim.ani_translate_01);
		arrayAni.add(R.anim.ani_translate_02);
		arrayAni.add(R.anim.ani_translate_03);
		arrayAni.add(R.anim.ani_translate_04);
		
		// The order is only randomised outside preview; in preview it stays zoom-in, zoom-out,
		// then the four pans.
		if(GlobalPreferences.IS_PREVIEW_STATE == false)
			Collections.shuffle(arrayAni);
		
		imageView = new CustomImageView(mCtx);
		
		isDecodeImage = imageView.setFilePath(GlobalPreferences.PREVIEW_IMAGE_PATH);
		
	    if(isDecodeImage == false) {
	    	throw new Exception("Decode fail");
	    }
	    
	    imageView.setScaleType(ImageView.ScaleType.MATRIX);
	    
		// The view keeps the bitmap's own size and is centered with negative margins. For example,
		// a 1600-wide bitmap on a 1080-wide screen gets leftMargin (1600-1080)/2*-1 = -260.
		LayoutParams fullScreenLayout = new LayoutParams(imageView.getBitmapWidth(), imageView.getBitmapHeight());
		fullScreenLayout.leftMargin = (imageView.getBitmapWidth()- Util.getLCDW()) / 2 *-1;
		fullScreenLayout.topMargin = (imageView.getBitmapHeight()- Util.getLCDH()) / 2 *-1;
		
		this.setBackgroundColor(Color.rgb(242, 242, 239));
		this.addView(imageView,  fullScreenLayout);
	}
	
	public void changePage() {
		aniSet = new AnimationSet(false);

		AlphaAnimation alpha = new AlphaAnimation(0.5f, 1.0f);
		alpha.setDuration(800);
		aniSet.addAnimation(alpha);

		// Scale stays at 1.3 on both axes for the whole 5800 ms, so the pans below are sized for
		// an image enlarged 1.3 times.
		ScaleAnimation scaleAni = new ScaleAnimation(1.3f, 1.3f, 1.3f, 1.3f);
		scaleAni.setDuration(5800);
		aniSet.addAnimation(scaleAni);
		
		animation  = null;

		// Reads the current slot, then advances: after index 5, nPlayCount becomes 6, equals the
		// size, and resets to 0.
		int nAni = arrayAni.get(nPlayCount++);
		if(nPlayCount == arrayAni.size())
			nPlayCount = 0;
		
		float fromXDelta = 0.0f;
		float toXDelta = 0.0f;
		float fromYDelta = 0.0f;
		float toYDelta = 0.0f;
		
		int nImageWidth = imageView.getBitmapWidth();
		int nImageHeight = imageView.getBitmapHeight();
		
		switch(nAni)
		{
		case R.anim.ani_translate_01:
			// X is held at half of the 1.3x overgrowth; for width 1000 that is 1000*1.3/2 - 500 =
			// 150, so X stays at -150. Y pans from -0.1h to -0.3h.
			toXDelta = toXDelta - ((float) (nImageWidth*1.3/2.0)-nImageWidth/2);
			fromXDelta = toXDelta;
			fromYDelta = fromYDelta - ((float) (nImageHeight*1.1)-nImageHeight);
			toYDelta = toYDelta - ((float) (nImageHeight*1.3)-nImageHeight);
			break;
		case R.anim.ani_translate_02:
			toXDelta = toXDelta - ((float) (nImageWidth*1.3/2.0)-nImageWidth/2);
			fromXDelta = toXDelta;
			// Same as translate_01, but the vertical pan runs the other way, from -0.3h to -0.1h.
			fromYDelta = fromYDelta - ((float) (nImageHeight*1.3)-nImageHeight);
			toYDelta = toYDelta - ((float) (nImageHeight*1.1)-nImageHeight);
			break;
		case R.anim.ani_translate_03:
			// Y is held at -(0.65h - h/2) = -0.15h, and X pans from 0 to -0.3w; translate_04
			// reverses the X pan, from -0.3w to 0.
			toYDelta = toYDelta - ((float) (nImageHeight*1.3/2.0)-nImageHeight/2);
			fromYDelta = toYDelta;
			toXDelta = toXDelta - ((float) (nImageWidth*1.3)-nImageWidth);
			break;
		case R.anim.ani_translate_04:
			toYDelta = toYDelta - ((float) (nImageHeight*1.3/2.0)-nImageHeight/2);
			fromYDelta = toYDelta;
			fromXDelta = fromXDelta - ((float) (nImageWidth*1.3)-nImageWidth);
			break;
			
		case R.anim.ani_zoomin:
		case R.anim.ani_zoomout:
			// Zoom entries run the XML animation on its own and return before the built set is
			// used.
			animation = AnimationUtils.loadAnimation(mCtx, nAni);
			imageView.startAnimation(animation);
			return;
		} 
		
		TranslateAnimation trans = new TranslateAnimation(fromXDelta, toXDelta,fromYDelta, toYDelta);
			trans.setDuration(5000l);
			trans.setFillAfter(true);
			aniSet.addAnimation(trans);
			imageView.startAnimation(aniSet);	
			return;
	}
}
