/*
 * Starts a SinkWindow's slide-in just before its root view next draws, running a 300 ms
 * decelerating animator from 0 to 1 whose updates SlideAnimatorUpdateListener turns into X
 * positions.
 */
package com.xiaomi.mirror.sink;

import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

public class SlideInPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final SinkWindow sinkWindow;
    public final int startPosition;

    public SlideInPreDrawListener(SinkWindow sinkWindow, int startPosition) {
        this.sinkWindow = sinkWindow;
        this.startPosition = startPosition;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public boolean onPreDraw() {
        // The listener is removed first so the animation starts once and not on every later draw
        // pass; returning true lets the frame draw.
        sinkWindow.rootView.getViewTreeObserver().removeOnPreDrawListener(this);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(300L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new SlideAnimatorUpdateListener(SlideInPreDrawListener.this));
        animator.start();
        return true;
    }
}
