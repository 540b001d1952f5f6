package com.cysanix.vell.ui.animation;

public interface TimeInterpolator {

    /**
     * Maps the elapsed fraction of an animation to the fraction to apply.
     */
    float getInterpolation(float input);
}
