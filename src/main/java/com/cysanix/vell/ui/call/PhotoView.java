package com.cysanix.vell.ui.call;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Holds a TransitionView and switches its page every 5 s from construction until stopped or
 * released.
 */
public class PhotoView extends RelativeLayout implements View.OnClickListener{

    private Handler mCountdownHandler;
    private TransitionView mTransitionView;

    public PhotoView(Context context) throws Exception {
        super(context);
        mTransitionView = new TransitionView(context);

        this.addView(mTransitionView);

        mCountdownHandler = new Handler();
        // Posted without delay, so the first page change happens right away.
        mCountdownHandler.post(countdownUpdateTask);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Any click on this view stops the paging.
        mCountdownHandler.removeCallbacks(countdownUpdateTask);
    }

    public void releaseResource() {
        if (mTransitionView != null) {
            mTransitionView.releaseResource();
            mCountdownHandler.removeCallbacks(countdownUpdateTask);
            mTransitionView = null;
        }
    }

    public void stopAnimation() {
        if (mCountdownHandler != null) {
            mCountdownHandler.removeCallbacks(countdownUpdateTask);
        }
    }

    /**
     * Posts without removing first; call stopAnimation before this to keep a single 5 s cycle.
     */
    public void restartAnimation() {
        if (mCountdownHandler == null) {
            mCountdownHandler = new Handler();
        }
        mCountdownHandler.post(countdownUpdateTask);
    }

    // switches the page every 5 sec
    private Runnable countdownUpdateTask = new Runnable() {

        @Override
        public void run() {

            // Reposts before changing the page, so the cycle continues until the callback is
            // removed.
            mCountdownHandler.postDelayed(countdownUpdateTask, 5000);
            mTransitionView.changePage();
        }
    };
}
