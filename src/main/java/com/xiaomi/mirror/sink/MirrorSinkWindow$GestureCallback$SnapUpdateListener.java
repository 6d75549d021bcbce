package com.xiaomi.mirror.sink;

import android.animation.ValueAnimator;

import androidx.annotation.NonNull;

/**
 * Moves the window toward targetY from its current y each frame rather than from a fixed start.
 */
class SnapUpdateListener implements ValueAnimator.AnimatorUpdateListener {
            private final MirrorSinkWindow window;
            private int targetY;

            SnapUpdateListener(MirrorSinkWindow window, int targetY) {
                this.window = window;
                this.targetY = targetY;
            }

            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                if (!window.isVisible()) {
                    return;
                }
                float progress = (float) animation.getAnimatedValue();

                // lastY changes every frame, so each step covers a fraction of the remaining gap.
                // Example: lastY 100, target 200, progress 0.5 gives 150; at 0.8 the next step
                // gives 190. It lands on the target at progress 1.
                float newY = window.getLastY() + progress * (targetY - window.getLastY());

                window.setWindowY(newY);
            }
        }
