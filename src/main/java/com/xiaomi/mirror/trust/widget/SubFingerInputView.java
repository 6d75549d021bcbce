/*
 * Runs the sub-screen side of fingerprint or password authentication. The action button is hidden
 * while fingerprint is available, and shown with password tips once fingerprint is aborted,
 * downgraded or unavailable. onStart registers this view for auth and status events with
 * RemoteTrustManager when authorization is possible. It also shows auth again if the view is
 * visible and fingerprint is on. onStop undoes the registration and cancels. Clicks on the action
 * button and on the container go straight to RemoteTrustManager for mDeviceId.
 */
package com.xiaomi.mirror.trust.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.trust.RemoteTrustEventImpl;
import com.xiaomi.mirror.trust.RemoteTrustManager;

import app.authui.AuthView;

import app.mirror.util.DeviceUtils2;

import app.message3.LyraUtils;

public class SubFingerInputView extends AuthView {
    public SubFingerInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAuthCancelled() {
        boolean useFingerprint = RemoteTrustManager.getInstance().isFingerprintAvailable();
        MirrorLogger.debug3("SubFingerInputView", "onReceiveAuthEvent: cancel password auth, fingerprintAvailable=" + useFingerprint);
        // Without fingerprint the view is left as it is, keeping the password state.
        if (useFingerprint) {
            this.mSubTitle.setVisibility(View.INVISIBLE);
            this.mActionBtn.setVisibility(View.INVISIBLE);
            this.refreshContent();
        }

    }

    @Override
    public void onAuthAborted() {
        MirrorLogger.debug3("SubFingerInputView", "onReceiveAuthError: cancel fingerprint auth");
        this.mSubTitle.setVisibility(View.VISIBLE);
        this.mActionBtn.setVisibility(View.VISIBLE);
        // Passing true forces the non-fingerprint text even when fingerprint is still available.
        String tipsText = this.buildTipsText(true);
        this.mTitle.setText(tipsText);
    }

    @Override
    public void onAuthRetry() {
    }

    @Override
    public void onAuthError() {
    }

    @Override
    public String getTAG() {
        return "SubFingerInputView";
    }

    @Override
    public void onDowngraded() {
        // A downgrade shows the same password state as an aborted fingerprint auth.
        this.onAuthAborted();
    }

    @Override
    public void init(Context context) {
        super.init(context);
        this.mContainer.setOnClickListener((v) -> {
            // Taps on the container cancel the pending auth only when canBindForPhone allows it;
            // otherwise they do nothing.
            if (RemoteTrustManager.getInstance().canBindForPhone()) {
                RemoteTrustManager.getInstance().cancelAuth(this.mDeviceId);
            }
        });
        // Sends the auth action with false as the first flag, the same call MainFingerInputView
        // makes from its password state.
        this.mActionBtn.setOnClickListener((v) -> RemoteTrustManager.getInstance()
            .sendAuthAction(this.mDeviceId, this.getAuthFrom(), false, true));
        if (DeviceUtils2.isTurnerDevice()) {
            this.adjustLayout(true);
        }

    }

    @Override
    public void showAuth(RemoteTrustEventImpl.AuthCallback callback) {
        super.showAuth(callback);
        if (DeviceUtils2.isNotPad()) {
            // On non-pad devices the layout is flipped when the auth comes from a remote source.
            this.adjustLayout(this.getAuthFrom().isRemote());
        }

        // The subtitle is hidden in both branches; only the button depends on fingerprint
        // availability.
        if (RemoteTrustManager.getInstance().isFingerprintAvailable()) {
            this.mSubTitle.setVisibility(View.INVISIBLE);
            this.mActionBtn.setVisibility(View.INVISIBLE);
        } else {
            this.mSubTitle.setVisibility(View.INVISIBLE);
            this.mActionBtn.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void refreshContent() {
        String tipsText = this.buildTipsText(false);
        this.mTitle.setText(tipsText);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DeviceUtils2.isTurnerDevice()) {
            return;
        }
        // Pads flip only when the auth is remote and the screen is in landscape: a remote auth in
        // portrait gives adjustLayout(false). Turner devices keep the layout set in init.
        boolean isFlip = this.getAuthFrom().isRemote();
        if (DeviceUtils2.isPad()) {
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            MirrorLogger.debug3("SubFingerInputView", "onConfigurationChanged: isLandscape = " + isLandscape);
            isFlip = isFlip && isLandscape;
        }

        this.adjustLayout(isFlip);
    }

    public final String buildTipsText(boolean isFingerprintCanceled) {
        Resources res = this.getResources();
        String fingerprintText = LyraUtils.getLocalDeviceName(this.getContext());
        if (TextUtils.isEmpty(fingerprintText)) {
            fingerprintText = this.getResources().getString(R.string.sub_finger_input_view_text);
        }

        // Returns text_2 only when fingerprint is available and not cancelled. For example,
        // fingerprint available but cancelled gives text_3.
        return RemoteTrustManager.getInstance().isFingerprintAvailable() && !isFingerprintCanceled ? res.getString(
            R.string.sub_finger_input_view_text_2, fingerprintText) : res.getString(
            R.string.sub_finger_input_view_text_3, fingerprintText);
    }

    public void onStart() {
        MirrorLogger.debug3("SubFingerInputView", "onStart: deviceId=" + this.mDeviceId + ", from=" + this.getAuthFromName());
        if (RemoteTrustManager.getInstance().canAuth()) {
            RemoteTrustManager.getInstance().addAuthEventCallback(this);
            RemoteTrustManager.getInstance().addStatusEventCallback(this);
            // Auth is shown again only when the view is visible and fingerprint is available, so a
            // hidden view registers but stays idle.
            if (this.getVisibility() == VISIBLE && RemoteTrustManager.getInstance()
                .isFingerprintAvailable()) {
                this.showAuth(this.mListener);
            }
        }

    }

    public void onStop() {
        MirrorLogger.debug3("SubFingerInputView", "onStop: deviceId=" + this.mDeviceId + ", from=" + this.getAuthFromName());
        RemoteTrustManager.getInstance().removeAuthEventCallback(this);
        RemoteTrustManager.getInstance().removeStatusEventCallback(this);
        // Unregisters and then cancels; both run whether or not canAuth held at onStart.
        super.cancel();
    }
}
