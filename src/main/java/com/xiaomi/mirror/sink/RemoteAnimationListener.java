package com.xiaomi.mirror.sink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.xiaomi.mirror.MirrorLogger;

/**
 * Finishes a remote resize animation. Cancel applies the final size and Y at once; end delays
 * hiding the mask.
 */
public class RemoteAnimationListener extends AnimatorListenerAdapter {
    public final int height;
    public final SinkWindow sinkWindow;
    public final int positionY;
    public final int width;

    public RemoteAnimationListener(SinkWindow sinkWindow, int i, int i2, int i3) {
        this.sinkWindow = sinkWindow;
        this.width = i;
        this.height = i2;
        this.positionY = i3;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        super.onAnimationCancel(animator);
        MirrorLogger.debug3("SinkWindow", "handle Remote onAnimationCancel!");
        SinkWindow.updateWindowSize(sinkWindow, width, height);
        sinkWindow.setPositionY(positionY);
        // On cancel the mask is hidden at once, with no delay.
        SinkWindow.applyMaskVisibilityOf(sinkWindow, false, null);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        MirrorLogger.debug3("SinkWindow", "handle Remote onAnimationEnd!");
        // The earlier pending runnable is removed before it is replaced, so only one delayed hide
        // stays queued. It fires 1000 ms after the end.
        sinkWindow.removeCallbacks(SinkWindow.getPendingRunnable(sinkWindow));
        SinkWindow.setPendingRunnable(sinkWindow, () -> {
            MirrorLogger.debug3("SinkWindow", "hide MirrorMaskView by resize windows");
            SinkWindow.applyMaskVisibilityOf(sinkWindow, false, null);
        });

        sinkWindow.postDelayed(SinkWindow.getPendingRunnable(sinkWindow), 1000);
    }
}
