/*
 * Builds the password input UI on a SinkWindow when AuthCallback.onShowInputUi reports an input
 * type and length. It acts only when the type is not NONE, the window has a sinkView and the
 * remote device reports its keyguard as locked. It then fills the input view, gives it a
 * CloseManuallyListener and a ShowAuthClickListener that both point back to this runnable, and
 * picks a tip from an ordered chain of RemoteTrustManager checks. It ends by setting the window's
 * secure flag to true, which AuthCallback resets on lockout or success.
 */
package com.xiaomi.mirror.sink;

import android.view.View;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.TrustReporter;

import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import app.message3.LyraUtils;

import authinput.AuthInputType;

public class ShowAuthInputRunnable implements Runnable {
    public final AuthCallback authCallback;
    public final AuthInputType authInputType;
    /**
     * Expected input length, passed unchanged to showInputView.
     */
    public final int length;

    public ShowAuthInputRunnable(AuthCallback authCallback, AuthInputType authInputType, int length) {
        this.authCallback = authCallback;
        this.authInputType = authInputType;
        this.length = length;
    }

    @Override
    public void run() {
        MirrorLogger.error3("SinkWindow", "onShowAuthInputUI type = " + this.authInputType + " , length = " + this.length);

        // A NONE type leaves the window unchanged.
        if (this.authInputType != AuthInputType.NONE) {
            if (authCallback.sinkWindow.sinkView == null) {
                MirrorLogger.info3("SinkWindow", "onShowAuthInputUI sinkView is null");
                return;
            }
            MirrorLogger.info3("SinkWindow", "onShowAuthInputUI()  isKeyguardLock:" + authCallback.sinkWindow.sinkView.getRemoteDeviceKeyguardLock());

            // 获取对手端的锁屏状态
            if (authCallback.sinkWindow.sinkView.getRemoteDeviceKeyguardLock()) {
                authCallback.sinkWindow.authInputView.showInputView(this.authInputType, this.length, new CloseManuallyListener(this));
                // While slidingAway is set, the device name goes into the hint; otherwise it is
                // shown as the remote device name.
                if (authCallback.sinkWindow.slidingAway) {
                    authCallback.sinkWindow.authInputView.setDeviceHint(LyraUtils.getDeviceDisplayName(authCallback.sinkWindow.sinkView.getDeviceId()));
                } else {
                    authCallback.sinkWindow.authInputView.setRemoteDeviceName(LyraUtils.getDeviceDisplayName(authCallback.sinkWindow.sinkView.getDeviceId()));
                }

                authCallback.sinkWindow.sinkView.setIsShowAuth(true);

                authCallback.sinkWindow.authInputView.setVisibility(View.VISIBLE);
                boolean canBind = RemoteTrustManager.getInstance().canBind();
                boolean isFirstCrossLock = SharedPreferencesUtils.isFirstCrossLock(authCallback.sinkWindow.getContext(), authCallback.sinkWindow.sinkView.getDeviceId());
                int padUnloadMethod = RemoteTrustManager.getInstance().getPadUnloadMethod();
                MirrorLogger.debug3("SinkWindow", "canBind = " + canBind + ", isFirstCrossLock = " + isFirstCrossLock + ", padUnloadMethod = " + padUnloadMethod);
                // The button is enabled only when binding is possible and this is not the device's
                // first cross lock; for example, canBind true with isFirstCrossLock true gives
                // false.
                authCallback.sinkWindow.authInputView.setActionButton(canBind && !isFirstCrossLock, padUnloadMethod, new ShowAuthClickListener(this));
                // The checks run in order and the first match wins. Direct auth adds nothing. Next
                // comes a needed trust rebind view, then the fingerprint-locked tip, the
                // risk-rebind tip and the pad-unlock risk tips.
                if (RemoteTrustManager.getInstance().canAuth()) {
                    MirrorLogger.debug3("SinkWindow", "can auth");
                } else if (authCallback.sinkWindow.showTrustAuthViewIfNeeded(authCallback.sinkWindow.sinkView.getContext(), authCallback.sinkWindow.sinkView.getDeviceId())) {
                    MirrorLogger.debug3("SinkWindow", "need rebind because of switch is turned on");
                } else {
                    MirrorLogger.debug3("SinkWindow", "cannot auth");
                    // Each of the three risk branches below also reports a risk exposure for the
                    // device; if none matches, only "cannot auth" is logged and no tip is shown.
                    if (RemoteTrustManager.getInstance().canFingerprintUnlock()) {
                        MirrorLogger.debug3("SinkWindow", "phone is locked by error");
                        authCallback.sinkWindow.authView.showLockedTips(LyraUtils.getDeviceDisplayName(authCallback.sinkWindow.sinkView.getDeviceId()));
                        TrustReporter.reportRiskExpose(authCallback.sinkWindow.sinkView.getDeviceId());
                    } else if (RemoteTrustManager.getInstance().canBindWithRiskAuth()) {
                        MirrorLogger.debug3("SinkWindow", "needRebindBecauseOfRisk");
                        authCallback.sinkWindow.authView.showRebindTipsForDevice(LyraUtils.getDeviceDisplayName(authCallback.sinkWindow.sinkView.getDeviceId()));
                        TrustReporter.reportRiskExpose(authCallback.sinkWindow.sinkView.getDeviceId());
                    } else if (RemoteTrustManager.getInstance().isReadyForUnlock()) {
                        MirrorLogger.error3("SinkWindow", "support pad unlock, but can not auth by risk");
                        // If the risk can be removed on this side, the message is shown inside the
                        // input view; otherwise the tip on authView carries the risk status from
                        // RemoteTrustManager.
                        if (RemoteTrustManager.getInstance().canRemoveRiskByPad()) {
                            MirrorLogger.debug3("SinkWindow", "can remove risk by pad");
                            authCallback.sinkWindow.authInputView.showRiskTips(RemoteTrustManager.getInstance().getRiskMessage(LyraUtils.getDeviceDisplayName(authCallback.sinkWindow.sinkView.getDeviceId())));
                        } else {
                            MirrorLogger.debug3("SinkWindow", "need remove risk by phone");
                            authCallback.sinkWindow.authView.showRiskTipsForDevice(LyraUtils.getDeviceDisplayName(authCallback.sinkWindow.sinkView.getDeviceId()), RemoteTrustManager.getInstance().getRiskStatus());
                        }
                        TrustReporter.reportRiskExpose(authCallback.sinkWindow.sinkView.getDeviceId());
                    }
                }
                // Reached on every keyguard-locked path, including canAuth.
                authCallback.sinkWindow.setSecureFlag(true);
            }
        }
    }
}
