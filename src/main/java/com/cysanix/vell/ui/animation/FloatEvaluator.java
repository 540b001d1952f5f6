package com.cysanix.vell.ui.animation;

public class FloatEvaluator implements TypeEvaluator<Number> {


    public Float evaluate(float fraction, Number startValue, Number endValue) {
        float startFloat = startValue.floatValue();
        return (float)(startFloat + fraction * (endValue.floatValue() - startFloat));
    }

}
