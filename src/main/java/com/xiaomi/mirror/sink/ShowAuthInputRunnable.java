package com.xiaomi.mirror.sink;

import android.view.View;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.TrustReporter;

import app.mirror.util.SharedPreferencesUtils;

import app.message3.LyraUtils;

import authinput.AuthInputType;

/**
 * Posted to the main thread by AuthCallback.onShowAuthInputUI. It shows auth input of the given
 * type and length only while the remote device is keyguard-locked.
 */
public class ShowAuthInputRunnable implements Runnable {
    public final AuthCallback authCallback;
    public final AuthInputType authInputType;
    public final int length;

    public ShowAuthInputRunnable(AuthCallback authCallback, AuthInputType authInputType, int length) {
        this.authCallback = authCallback;
        this.authInputType = authInputType;
        this.length = length;
    }

    @Override
    public void run() {
        MirrorLogger.error3("SinkWindow", "onShowAuthInputUI type = " + this.authInputType + " , length = " + this.length);

        AuthInputType authInputType2 = this.authInputType;
        // NONE shows nothing and leaves the secure flag unchanged.
        if (authInputType2 != AuthInputType.NONE) {
            // The sink view can be gone by the time this posted task runs, so the task stops here.
            if (SinkWindow.getSinkView(authCallback.sinkWindow) == null) {
                MirrorLogger.info3("SinkWindow", "onShowAuthInputUI sinkView is null");
                return;
            }
            MirrorLogger.info3("SinkWindow", "onShowAuthInputUI()  isKeyguardLock:" + SinkWindow.getSinkView(authCallback.sinkWindow).getRemoteDeviceKeyguardLock());

            // 获取对手端的锁屏状态
            if (SinkWindow.getSinkView(authCallback.sinkWindow).getRemoteDeviceKeyguardLock()) {
                SinkWindow.getAuthInputView(authCallback.sinkWindow).showAuthInput(this.authInputType, this.length, new CloseManuallyListener(this));
                // While the window is sliding away, the name is updated instead of set.
                if (SinkWindow.isSlidingAway(authCallback.sinkWindow)) {
                    SinkWindow.getAuthInputView(authCallback.sinkWindow).updateRemoteDeviceName(LyraUtils.getDeviceDisplayName(SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId()));
                } else {
                    SinkWindow.getAuthInputView(authCallback.sinkWindow).setRemoteDeviceName(LyraUtils.getDeviceDisplayName(SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId()));
                }

                SinkWindow.getSinkView(authCallback.sinkWindow).setIsShowAuth(true);

                SinkWindow.getAuthInputView(authCallback.sinkWindow).setVisibility(View.VISIBLE);
                boolean canBind = RemoteTrustManager.getInstance().canBind();
                boolean isFirstCrossLock = SharedPreferencesUtils.isFirstCrossLock(authCallback.sinkWindow.getContext(), SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId());
                int padUnloadMethod = RemoteTrustManager.getInstance().getPadUnloadMethod();
                MirrorLogger.debug3("SinkWindow", "canBind = " + canBind + ", isFirstCrossLock = " + isFirstCrossLock + ", padUnloadMethod = " + padUnloadMethod);
                // The bind entry is offered only when binding is possible and this is not the
                // device's first cross lock.
                SinkWindow.getAuthInputView(authCallback.sinkWindow).setBindEntry(canBind && !isFirstCrossLock, padUnloadMethod, new ShowAuthClickListener(this));
                // If auth is possible or trust auth is needed, only the input stays shown.
                // Otherwise the first matching risk state shows its view and reports risk
                // exposure. If no risk state matches, nothing is reported.
                if (RemoteTrustManager.getInstance().canAuth()) {
                    MirrorLogger.debug3("SinkWindow", "can auth");
                } else if (SinkWindow.isTrustAuthNeeded(authCallback.sinkWindow, SinkWindow.getSinkView(authCallback.sinkWindow).getContext(), SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId())) {
                    MirrorLogger.debug3("SinkWindow", "need rebind because of switch is turned on");
                } else {
                    MirrorLogger.debug3("SinkWindow", "cannot auth");
                    if (RemoteTrustManager.getInstance().canFingerprintUnlock()) {
                        MirrorLogger.debug3("SinkWindow", "phone is locked by error");
                        SinkWindow.getTrustAuthView(authCallback.sinkWindow).showPhoneLockedByError(LyraUtils.getDeviceDisplayName(SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId()));
                        TrustReporter.reportRiskExpose(SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId());
                    } else if (RemoteTrustManager.getInstance().canBindWithRiskAuth()) {
                        MirrorLogger.debug3("SinkWindow", "needRebindBecauseOfRisk");
                        SinkWindow.getTrustAuthView(authCallback.sinkWindow).showRebindForRisk(LyraUtils.getDeviceDisplayName(SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId()));
                        TrustReporter.reportRiskExpose(SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId());
                    } else if (RemoteTrustManager.getInstance().isReadyForUnlock()) {
                        MirrorLogger.error3("SinkWindow", "support pad unlock, but can not auth by risk");
                        if (RemoteTrustManager.getInstance().canRemoveRiskByPad()) {
                            MirrorLogger.debug3("SinkWindow", "can remove risk by pad");
                            SinkWindow.getAuthInputView(authCallback.sinkWindow).showRiskMessage(RemoteTrustManager.getInstance().getRiskMessage(LyraUtils.getDeviceDisplayName(SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId())));
                        } else {
                            MirrorLogger.debug3("SinkWindow", "need remove risk by phone");
                            SinkWindow.getTrustAuthView(authCallback.sinkWindow).showRemoveRiskByPhone(LyraUtils.getDeviceDisplayName(SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId()), RemoteTrustManager.getInstance().getRiskStatus());
                        }
                        TrustReporter.reportRiskExpose(SinkWindow.getSinkView(authCallback.sinkWindow).getDeviceId());
                    }
                }
                // Reached on every remote-locked path. AuthCallback restores the configured flag
                // on success or failure.
                authCallback.sinkWindow.setSecureFlag(true);
            }
        }
    }
}
