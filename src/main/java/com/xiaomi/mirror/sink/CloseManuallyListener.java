/*
 * Handles the user closing the auth input view that ShowAuthInputRunnable opens by asking the
 * SinkViewController singleton to dismiss the desktop sink window.
 */
package com.xiaomi.mirror.sink;

import com.xiaomi.mirror.MirrorLogger;

import com.xiaomi.trustservice.ui.AuthInputBaseView;

public class CloseManuallyListener implements AuthInputBaseView.AuthInputCloseListener {
    /**
     * Runnable that created this listener when it called showInputView.
     */
    public final ShowAuthInputRunnable showAuthInputRunnable;

    public CloseManuallyListener(ShowAuthInputRunnable showAuthInputRunnable) {
        this.showAuthInputRunnable = showAuthInputRunnable;
    }

    @Override // com.xiaomi.trustservice.ui.AuthInputBaseView.AuthInputCloseListener
    public void onClose() {
        MirrorLogger.error3("SinkWindow", "onCloseManually()");
        SinkViewController.getInstance().dismissDesktopSinkWindow();
    }
}
