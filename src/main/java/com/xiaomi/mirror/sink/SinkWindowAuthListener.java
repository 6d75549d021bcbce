/*
 * Reacts to fingerprint-input events for a SinkWindow by changing its lock state and asking
 * SinkViewController to toggle the sink window fold. Cancel and a successful unlock pass false to
 * toggleSinkWindowFold, and both downgrade events pass true. When fingerprint auth is unavailable,
 * the window switches from the fingerprint view to the lock view and showAuthInputIfNeeded is
 * called. The retry, error, abort and finger-retry callbacks change no state.
 */
package com.xiaomi.mirror.sink;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.trust.AuthPeer;
import com.xiaomi.mirror.trust.widget.MainFingerInputView;

import app.synergy4.DeviceStatusManager;

public class SinkWindowAuthListener implements MainFingerInputView.FingerInputCallback {
    public final SinkWindow sinkWindow;

    public SinkWindowAuthListener(SinkWindow sinkWindow) {
        this.sinkWindow = sinkWindow;
    }

    @Override
    public void onPasswordCancel() {
        MirrorLogger.debug3("SinkWindow", "onPasswordCancel");
        SinkViewController.getInstance().toggleSinkWindowFold(false);
    }

    @Override
    public void onAuthRetry() {
        // NO-ACTION
    }

    @Override // com.xiaomi.mirror.trust.widget.MainFingerInputView.FingerInputCallback
    public void onAuthError() {
        // NO-ACTION
    }

    @Override // com.xiaomi.mirror.trust.widget.MainFingerInputView.FingerInputCallback
    public void onAuthSuccess(AuthPeer authPeer, TrustMessage.AuthActionMessage message) {
        String suid = authPeer.getAuthFromName();
        MirrorLogger.debug3("SinkWindow", "onAuthSuccess, authFrom= " + suid + ", unlockUi = " + message.unlockUi);
        // The lock is cleared only when the message asks to unlock the UI and the window still has
        // a sinkView. Then the secure flag goes back to configState.secure and a wake-up is sent
        // for the remote device; otherwise only the log line above runs.
        if (message.unlockUi && sinkWindow.sinkView != null) {
            sinkWindow.sinkView.setIsShowLock(false);
            sinkWindow.setSecureFlag(sinkWindow.configState.secure);
            SinkViewController.getInstance().toggleSinkWindowFold(false);
            DeviceStatusManager.sendWakeUpRequest(sinkWindow.sinkView.getDeviceId());
        }
    }

    @Override // com.xiaomi.mirror.trust.widget.MainFingerInputView.FingerInputCallback
    public void onAuthAborted() {
        // NO-ACTION
    }

    @Override // com.xiaomi.mirror.trust.widget.MainFingerInputView.FingerInputCallback
    public void onDowngradeAuth() {
        MirrorLogger.debug3("SinkWindow", "onAuthDowngrade");
        SinkViewController.getInstance().toggleSinkWindowFold(true);
    }

    @Override
    public void onDowngraded() {
        MirrorLogger.debug3("SinkWindow", "onPasswordInput");
        SinkViewController.getInstance().toggleSinkWindowFold(true);
    }

    @Override // com.xiaomi.mirror.trust.widget.MainFingerInputView.FingerInputCallback
    public void onAuthUnavailable() {
        MirrorLogger.debug3("SinkWindow", "onNonsupport");
        // Without a sinkView there is nothing to switch, so the event is ignored.
        if (sinkWindow.sinkView != null) {
            sinkWindow.sinkView.setIsShowFingerAuth(false);
            sinkWindow.sinkView.setIsShowLock(true);
            sinkWindow.showAuthInputIfNeeded();
        }
    }

    @Override // com.xiaomi.mirror.trust.widget.MainFingerInputView.FingerInputCallback
    public void onFingerRetry() {
        MirrorLogger.debug3("SinkWindow", "onCanceled");
    }
}
