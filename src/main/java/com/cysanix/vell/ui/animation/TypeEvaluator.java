package com.cysanix.vell.ui.animation;

public interface TypeEvaluator<T> {
    /**
     * Returns the value lying fraction of the way from startValue to endValue.
     */
    public T evaluate(float fraction, T startValue, T endValue);
}
