/*
 * Finishes the SinkActivity reached through the given SinkGestureHandler when the card's fade-out
 * listener reports completion, logging the event first.
 */
package com.xiaomi.mirror.sink;

import com.xiaomi.mirror.MirrorLogger;

import app.mirror.util.AnimUtils;

public class FinishAnimationListener extends AnimUtils.CompleteOnCancelListener {
    private final SinkGestureHandler gestureHandler;

    public FinishAnimationListener(SinkGestureHandler gestureResponder) {
        this.gestureHandler = gestureResponder;
    }

    @Override
    public void onComplete(Object animTargetView) {
        MirrorLogger.debug3("SinkActivity", "switch end alpha complete");
        gestureHandler.activity.finish();
    }
}
