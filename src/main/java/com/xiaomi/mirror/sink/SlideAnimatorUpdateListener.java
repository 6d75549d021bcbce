/*
 * Moves the SinkWindow horizontally on each frame of the slide-in animation.
 */
package com.xiaomi.mirror.sink;

import android.animation.ValueAnimator;

public class SlideAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SlideInPreDrawListener slideInPreDrawListener;

    public SlideAnimatorUpdateListener(SlideInPreDrawListener slideInPreDrawListener) {
        this.slideInPreDrawListener = slideInPreDrawListener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        if (!this.slideInPreDrawListener.sinkWindow.showing) {
            return;
        }
        // Interpolates from startPosition to the docked edge, which is -shadowWidth on the left or
        // screenWidth + shadowWidth - window width on the right. For example, 1080 + 20 - 400 =
        // 700, so a start of 1500 at fraction 0.5 gives 1100.
        this.slideInPreDrawListener.sinkWindow.setPositionX(((this.slideInPreDrawListener.sinkWindow.leftDocked ? 0 - this.slideInPreDrawListener.sinkWindow.shadowWidth : (this.slideInPreDrawListener.sinkWindow.screenWidth + this.slideInPreDrawListener.sinkWindow.shadowWidth) - this.slideInPreDrawListener.sinkWindow.windowParams.width) - this.slideInPreDrawListener.startPosition) * ((Float) valueAnimator.getAnimatedValue()).floatValue() + (float) this.slideInPreDrawListener.startPosition);
    }
}
