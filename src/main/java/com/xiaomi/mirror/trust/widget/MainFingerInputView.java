/*
 * Drives a main-screen authentication panel that switches one action button between two states and
 * reports user choices to the listener and to RemoteTrustManager. showAuth always ends in the
 * password-entry state. An aborted auth switches to the finger-entry state. A cancelled auth
 * notifies the listener and returns to password entry when fingerprint is available. Clicks in
 * either state send an auth action for mDeviceId with the current auth source; the two calls
 * differ only in the first boolean flag.
 */
package com.xiaomi.mirror.trust.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.trust.RemoteTrustEventImpl;
import com.xiaomi.mirror.trust.RemoteTrustManager;

import app.authui.AuthView;
import app.mirror.util.DeviceUtils2;
import app.message3.LyraUtils;

public class MainFingerInputView extends AuthView {
    public MainFingerInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAuthCancelled() {
        MirrorLogger.debug3("MainFingerInputView", "onPasswordCanceled");
        // The listener hears of the cancel only when it implements FingerInputCallback; a plain
        // AuthCallback gets nothing here.
        if (mListener instanceof MainFingerInputView.FingerInputCallback) {
            ((MainFingerInputView.FingerInputCallback) mListener).onPasswordCancel();
        }
        // Without fingerprint the button keeps whatever state it was already in.
        if (RemoteTrustManager.getInstance().isFingerprintAvailable()) {
            showPasswordEntry();
        }

    }

    @Override
    public void onAuthAborted() {
        MirrorLogger.debug3("MainFingerInputView", "onFingerCanceled");
        showFingerEntry();
    }

    @Override
    public void onAuthRetry() {
    }

    @Override
    public void onAuthError() {
    }

    @Override
    public String getTAG() {
        return "MainFingerInputView";
    }

    @Override
    public void adjustLayout(boolean isFlip) {
        // Layout changes from the base class are ignored on turner devices; showAuth applies the
        // flipped layout there by calling the base method directly.
        if (DeviceUtils2.isTurnerDevice()) {
            return;
        }
        super.adjustLayout(isFlip);
    }

    private String getTipsText() {
        Resources res = getResources();
        String localDeviceName = LyraUtils.getLocalDeviceName(getContext());
        // Falls back to a resource string when the local device name is null or empty, so the
        // formatted tip never gets a blank name.
        if (TextUtils.isEmpty(localDeviceName)) {
            localDeviceName = res.getString(R.string.sub_finger_input_view_text);
        }

        // With fingerprint available the main text is used, otherwise
        // sub_finger_input_view_text_3, the same text SubFingerInputView shows without
        // fingerprint.
        return RemoteTrustManager.getInstance().isFingerprintAvailable() ? res.getString(
                R.string.main_finger_input_view_text, localDeviceName) : res.getString(
                R.string.sub_finger_input_view_text_3, localDeviceName);
    }

    @Override
    public void onDowngraded() {
        // The title is refreshed before the listener hears of the downgrade, so it already matches
        // the current fingerprint availability.
        this.refreshContent();
        if (mListener instanceof MainFingerInputView.FingerInputCallback) {
            ((MainFingerInputView.FingerInputCallback) mListener).onDowngradeAuth();
        }

    }

    @Override
    public void showAuth(RemoteTrustEventImpl.AuthCallback callback) {
        super.showAuth(callback);
        if (DeviceUtils2.isTurnerDevice()) {
            // Calls the base adjustLayout directly, skipping this class's override, which would
            // return early on turner devices.
            super.adjustLayout(true);
        }

        this.showPasswordEntry();
    }

    @Override
    public void refreshContent() {
        this.mTitle.setText(getTipsText());
    }

    /**
     * Password-entry state: the subtitle is hidden but keeps its space (INVISIBLE), and each call
     * replaces the button's previous click listener.
     */
    public final void showPasswordEntry() {
        this.mSubTitle.setVisibility(INVISIBLE);
        this.mActionBtn.setText(R.string.main_finger_input_view_action_button_2);
        this.mActionBtn.setOnClickListener((v) -> {
            if (this.mListener instanceof MainFingerInputView.FingerInputCallback) {
                ((MainFingerInputView.FingerInputCallback) this.mListener).onFingerRetry();
            }

            // Sent after the listener callback, with false as the first flag where showFingerEntry
            // sends true.
            RemoteTrustManager.getInstance().sendAuthAction(this.mDeviceId, this.getAuthFrom(), false, true);
        });
    }

    public final void showFingerEntry() {
        this.mSubTitle.setVisibility(VISIBLE);
        this.mActionBtn.setText(R.string.main_finger_input_view_action_button);
        this.mActionBtn.setOnClickListener((v) -> {
            // Switching to password entry first means a second tap sends the password-state action
            // rather than repeating this one.
            this.showPasswordEntry();
            RemoteTrustManager.getInstance().sendAuthAction(this.mDeviceId, this.getAuthFrom(), true, true);
        });
    }

    /**
     * The instanceof checks above mean only listeners implementing this interface receive cancel,
     * downgrade and retry notices.
     */
    public interface FingerInputCallback extends RemoteTrustEventImpl.AuthCallback {
        void onPasswordCancel();

        void onDowngradeAuth();

        void onFingerRetry();
    }
}
