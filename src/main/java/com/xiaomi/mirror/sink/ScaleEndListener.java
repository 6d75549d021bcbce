/*
 * Runs when the card's scale-back animation completes: unless a hardware keyboard is present, it
 * reapplies the keyboard height last measured by the activity's KeyboardHeightObserver to the
 * spacer through applySinkHeight.
 */
package com.xiaomi.mirror.sink;

import app.mirror.util.AnimUtils;
import app.mirror.util.DeviceUtils2;

public class ScaleEndListener extends AnimUtils.CompleteOnCancelListener {
    private final SinkGestureHandler gestureHandler;

    public ScaleEndListener(SinkGestureHandler gestureResponder) {
        this.gestureHandler = gestureResponder;
    }

    @Override
    public void onComplete(Object targetView) {
        if (!DeviceUtils2.isHardKeyboard() && gestureHandler.activity.scaleController != null) {
            gestureHandler.activity.applySinkHeight(gestureHandler.activity.scaleController.getKeyboardHeight());
        }
    }
}
