/*
 * Sends the device status to the remote device each time the soft keyboard goes from shown to
 * hidden on the input view, comparing each new IME visibility with mLastImeVisible. A show records
 * its time and cancels any pending delayed send. In split-screen mode (windowMode 6), a hide
 * within 50 ms of that show is posted 50 ms later on the input view instead of being sent at once.
 */
package com.xiaomi.mirror.sink;

import android.view.View;
import android.view.WindowInsets;

import com.xiaomi.mirror.MirrorLogger;

import app.synergy4.DeviceStatusManager;

public class ImeInsetsListener implements View.OnApplyWindowInsetsListener {

    public long mImeShownTime;
    public final PhoneSubScreenMirrorActivity activity;
    public boolean mLastImeVisible;
    public final Runnable mSendStatusRunnable;

    public ImeInsetsListener(PhoneSubScreenMirrorActivity activity) {
        this.activity = activity;
        mLastImeVisible = false;
        this.mSendStatusRunnable = () -> DeviceStatusManager.sendDeviceStatusTo(activity.mDeviceId);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        boolean imeVisible = insets.isVisible(WindowInsets.Type.ime());
        MirrorLogger.info3("PhoneSubScreenMirrorActivity", "mEditText onApplyWindowInsets: imeVisible = " + imeVisible + ", lastImeVisible = " + this.mLastImeVisible);
        if (imeVisible) {
            this.mImeShownTime = System.currentTimeMillis();
            this.activity.mInputHandleView.removeCallbacks(this.mSendStatusRunnable);
        } else if (this.mLastImeVisible) {
            // 分屏下输入法刚显示又隐藏时延迟发送
            if (this.activity.windowMode == 6 && System.currentTimeMillis() - this.mImeShownTime <= 50L) {
                this.activity.mInputHandleView.removeCallbacks(this.mSendStatusRunnable);
                this.activity.mInputHandleView.postDelayed(this.mSendStatusRunnable, 50L);
            } else {
                DeviceStatusManager.sendDeviceStatusTo(this.activity.mDeviceId);
            }
        }
        // Stored after the branch so the next call compares against this one. A hide with no
        // earlier show sends nothing.
        this.mLastImeVisible = imeVisible;
        return insets;
    }

}
