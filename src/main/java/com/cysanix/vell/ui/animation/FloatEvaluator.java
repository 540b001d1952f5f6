package com.cysanix.vell.ui.animation;

public class FloatEvaluator implements TypeEvaluator<Number> {


    public Float evaluate(float fraction, Number startValue, Number endValue) {
        float startFloat = startValue.floatValue();
        // Linear blend, for example fraction 0.25 from 2 to 10 gives 4.
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }

}
