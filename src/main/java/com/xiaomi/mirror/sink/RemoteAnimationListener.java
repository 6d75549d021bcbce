/*
 * Finishes a window resize animation for SinkWindow. A cancelled run snaps the window to the
 * target width, height and Y position and hides the mask at once, while a finished run hides the
 * mask one second later.
 */
package com.xiaomi.mirror.sink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.xiaomi.mirror.MirrorLogger;

public class RemoteAnimationListener extends AnimatorListenerAdapter {
    public final int height;
    public final SinkWindow sinkWindow;
    public final int positionY;
    public final int width;

    public RemoteAnimationListener(SinkWindow sinkWindow, int width, int height, int positionY) {
        this.sinkWindow = sinkWindow;
        this.width = width;
        this.height = height;
        this.positionY = positionY;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Animator also calls onAnimationEnd after a cancel, so a cancelled run additionally
        // queues the delayed hide.
        super.onAnimationCancel(animator);
        MirrorLogger.debug3("SinkWindow", "handle Remote onAnimationCancel!");
        sinkWindow.setWindowSize(width, height);
        sinkWindow.setPositionY(positionY);
        sinkWindow.animateMaskViewVisibility(false, null);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        MirrorLogger.debug3("SinkWindow", "handle Remote onAnimationEnd!");
        // Removing the earlier pending hide first keeps repeated animation ends from queuing
        // several hides.
        sinkWindow.removeCallbacks(sinkWindow.cancelRunnable);
        sinkWindow.cancelRunnable = (() -> {
            MirrorLogger.debug3("SinkWindow", "hide MirrorMaskView by resize windows");
            sinkWindow.animateMaskViewVisibility(false, null);
        });

        sinkWindow.postDelayed(sinkWindow.cancelRunnable, 1000);
    }
}
