/*
 * When its animation listener completes, zeroes the keyboard spacer and applies right-side window
 * bounds at full device size.
 */
package com.xiaomi.mirror.sink;

import app.mirror.util.AnimUtils;

public class WindowSwitchListener extends AnimUtils.CompleteOnCancelListener {
    private final SinkActivity activity;

    public WindowSwitchListener(SinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object captureDelayParam) {
        activity.applySinkHeight(0);
        activity.applyWindowBounds(true, false);
    }
}
