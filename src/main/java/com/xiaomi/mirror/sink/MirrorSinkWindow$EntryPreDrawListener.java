package com.xiaomi.mirror.sink;

import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

/**
 * Runs the entry slide once, after the first layout of the added window.
 */
class EntryPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        private final MirrorSinkWindow window;
        private final int startX;

        EntryPreDrawListener(MirrorSinkWindow window, int startX) {
            this.window = window;
            this.startX = startX;
        }

        @Override
        public boolean onPreDraw() {
            // Removed on the first call so the slide is started only once. Returning true lets the
            // frame draw.
            window.getContainer().getViewTreeObserver().removeOnPreDrawListener(this);

            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                if (!window.isVisible()) {
                    return;
                }
                // The end x is recomputed each frame, so a width change during the slide is
                // followed.
                int endX = window.isLeftSide() ? (0 - window.getShadowWidth())
                    : window.getDisplayWidth() - window.getWindowParams().width
                        + window.getShadowWidth();
                float progress = (float) animation.getAnimatedValue();
                float newX = startX + (endX - startX) * progress;
                window.setWindowX(newX);
            });
            animator.start();

            return true;
        }
    }
