package com.xiaomi.mirror.sink;

import android.view.View;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import app.authui.TrustGuideDialog;

import app.synergy4.DeviceStatusManager;

import trust2.PasswordInputListener;

import authinput.AuthInputType;

/**
 * PasswordInputListener for one sink window. Every UI change is posted to the main thread;
 * password errors are only logged.
 */
public class AuthCallback implements PasswordInputListener {
    public final SinkWindow sinkWindow;

    public AuthCallback(SinkWindow sinkWindow) {
        this.sinkWindow = sinkWindow;
    }

    @Override // trust2.PasswordInputListener
    public void onPasswordError(int i) {
        MirrorLogger.error3("SinkWindow", "onPasswordError code = " + i);
    }

    @Override // trust2.PasswordInputListener
    public void onAuthFailed(int code) {
        MirrorLogger.error3("SinkWindow", "onAuthFailed code = " + code);
        Mirror.runOnMainThread(() -> {
            // The window can be detached before the posted task runs; its views are then left
            // alone.
            if (SinkWindow.isDetached(sinkWindow)) {
                MirrorLogger.debug3("SinkWindow", "onAuthFailed, but SinkWindow isDismissed");
                return;
            }
            SinkWindow.getSinkView(sinkWindow).setIsShowAuth(false);
            SinkWindow.getAuthInputView(sinkWindow).setVisibility(View.GONE);
            SinkWindow.getTrustAuthView(sinkWindow).reset();
            // Undoes the forced secure flag set by ShowAuthInputRunnable.
            sinkWindow.setSecureFlag(SinkWindow.getConfigState(sinkWindow).secure);
        });
    }

    @Override // trust2.PasswordInputListener
    public void onShowAuthInputUI(AuthInputType authInputType, int i) {
        Mirror.runOnMainThread(
                new ShowAuthInputRunnable(this, authInputType, i)
        );
    }

    @Override // trust2.PasswordInputListener
    public void onAuthSuccess() {
        MirrorLogger.error3("SinkWindow", "onAuthSuccess");
        Mirror.runOnMainThread(() -> {
            if (SinkWindow.getSinkView(sinkWindow) != null) {
                // The mask clears at once, but hiding the input waits 250 ms.
                SinkWindow.getSinkView(sinkWindow).setLockMaskShown(false);
            }
            sinkWindow.postDelayed(() -> {
                // Checked again because the window can detach during the 250 ms delay.
                if (SinkWindow.isDetached(sinkWindow)) {
                    MirrorLogger.debug3("SinkWindow", "onAuthSuccess, but SinkWindow isDismissed");
                    return;
                }
                if ((SinkWindow.getAuthInputView(sinkWindow) != null) && (SinkWindow.getSinkView(sinkWindow) != null)) {
                    SinkWindow.getSinkView(sinkWindow).setIsShowAuth(false);
                    SinkWindow.getAuthInputView(sinkWindow).setVisibility(View.GONE);
                    SinkWindow.getTrustAuthView(sinkWindow).reset();
                    sinkWindow.setSecureFlag(SinkWindow.getConfigState(sinkWindow).secure);
                    DeviceStatusManager.sendWakeUpRequest(SinkWindow.getSinkView(sinkWindow).getDeviceId());
                }
                // Each success stores a new TrustGuideDialog. Its button opens the trust guide.
                SinkWindow.setScreenShotHelper(sinkWindow, new TrustGuideDialog());
                SinkWindow.getScreenShotHelper(sinkWindow).show(sinkWindow.getContext(), SinkWindow.getSinkView(sinkWindow).getDeviceId(), (dialogInterface, i) -> SinkWindow.getTrustAuthView(sinkWindow).showTrustGuide());
            }, 250);
        });
    }
}
