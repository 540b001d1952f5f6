package com.cysanix.vell.ui.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class AccelerateDecelerateInterpolator implements Interpolator {


        public AccelerateDecelerateInterpolator() {
        }

        public AccelerateDecelerateInterpolator(Context context, AttributeSet attrs) {
        }

        public float getInterpolation(float input) {
            // Eased curve, slow at both ends: input 0 gives 0, 0.5 gives 0.5, 1 gives 1.
            return (float)(Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
        }

}
