/*
 * Abstract AnimatorUpdateListener that adds no members; subclasses supply onAnimationUpdate.
 */
package com.xiaomi.trustservice.ui.gesture;

import android.animation.ValueAnimator;

public abstract class GestureAnimatorListener implements ValueAnimator.AnimatorUpdateListener{

    public GestureAnimatorListener() {
    }
}
