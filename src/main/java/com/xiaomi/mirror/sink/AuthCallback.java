/*
 * Receives password-authentication events for a SinkWindow and turns them into changes on its
 * views. Every event except a wrong password does its work through Mirror.runOnMainThread. Showing
 * the input is handed to ShowAuthInputRunnable. Lockout and success both hide the auth input,
 * dismiss authView and set the secure flag back to configState.secure, undoing the
 * setSecureFlag(true) that ShowAuthInputRunnable applies.
 */
package com.xiaomi.mirror.sink;

import android.view.View;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import app.authui.TrustGuideDialog;

import app.synergy4.DeviceStatusManager;

import trust2.PasswordInputListener;

import authinput.AuthInputType;

public class AuthCallback implements PasswordInputListener {
    /**
     * Window whose views this callback changes; ShowAuthInputRunnable and ShowAuthClickListener
     * reach the window through this field.
     */
    public final SinkWindow sinkWindow;

    public AuthCallback(SinkWindow sinkWindow) {
        this.sinkWindow = sinkWindow;
    }

    @Override // trust2.PasswordInputListener
    public void onWrongPassword(int code) {
        // Only logged; no view is changed here.
        MirrorLogger.error3("SinkWindow", "onPasswordError code = " + code);
    }

    @Override // trust2.PasswordInputListener
    public void onLockout(int code) {
        MirrorLogger.error3("SinkWindow", "onAuthFailed code = " + code);
        Mirror.runOnMainThread(() -> {
            // The window may be dismissed before the posted work runs, and its views are then left
            // alone.
            if (sinkWindow.isDismissed()) {
                MirrorLogger.debug3("SinkWindow", "onAuthFailed, but SinkWindow isDismissed");
                return;
            }
            sinkWindow.sinkView.setIsShowAuth(false);
            sinkWindow.authInputView.setVisibility(View.GONE);
            sinkWindow.authView.dismiss();
            sinkWindow.setSecureFlag(sinkWindow.configState.secure);
        });
    }

    @Override // trust2.PasswordInputListener
    public void onShowInputUi(AuthInputType authInputType, int length) {
        Mirror.runOnMainThread(
                new ShowAuthInputRunnable(this, authInputType, length)
        );
    }

    @Override // trust2.PasswordInputListener
    public void onSuccess() {
        MirrorLogger.error3("SinkWindow", "onAuthSuccess");
        Mirror.runOnMainThread(() -> {
            if (sinkWindow.sinkView != null) {
                sinkWindow.sinkView.setIsShowLock(false);
            }
            // The lock is cleared at once, but the auth UI is torn down 250 ms later, so the
            // dismissed check is repeated inside the delayed block.
            sinkWindow.postDelayed(() -> {
                if (sinkWindow.isDismissed()) {
                    MirrorLogger.debug3("SinkWindow", "onAuthSuccess, but SinkWindow isDismissed");
                    return;
                }
                if ((sinkWindow.authInputView != null) && (sinkWindow.sinkView != null)) {
                    sinkWindow.sinkView.setIsShowAuth(false);
                    sinkWindow.authInputView.setVisibility(View.GONE);
                    sinkWindow.authView.dismiss();
                    sinkWindow.setSecureFlag(sinkWindow.configState.secure);
                    DeviceStatusManager.sendWakeUpRequest(sinkWindow.sinkView.getDeviceId());
                }
                if (sinkWindow.sinkView == null) {
                    return;
                }
                // Shown after the auth UI is hidden; its listener puts authView back to its
                // default tips.
                sinkWindow.guideDialog = (new TrustGuideDialog());
                sinkWindow.guideDialog.show(sinkWindow.getContext(), sinkWindow.sinkView.getDeviceId(), (dialogInterface, i) -> sinkWindow.authView.showDefaultAuthTips());
            }, 250);
        });
    }
}
