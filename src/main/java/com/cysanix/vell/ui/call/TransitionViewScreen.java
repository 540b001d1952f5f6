/*
 * Black container holding a single 1600x1600 PhotoView; its release, stop and restart calls are
 * passed through to that view and do nothing while it is null.
 */
package com.cysanix.vell.ui.call;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class TransitionViewScreen extends FrameLayout {
	
	private PhotoView _mainView;
	
	public TransitionViewScreen(Context a_context) throws Exception {
		super(a_context);
		
		setBackgroundColor(Color.BLACK);
		_mainView = new PhotoView(a_context);
		addView(_mainView, new FrameLayout.LayoutParams(1600, 1600));
	}
	
	public void releaseResource() {
		if(_mainView != null) {
			_mainView.releaseResource();
		}
	}
	
	public void stopAnimation() {
		if(_mainView != null) {
			_mainView.stopAnimation();
		}
	}
	
	public void restartAnimation() {
		if(_mainView != null) {
			_mainView.restartAnimation();
		}
	}
}
