/*
 * Hosts the panels from auth_input_view and shows the one that matches the requested
 * AuthInputType. showInputView hides the previous panel, shows the chosen one and wires its
 * callbacks to TrustSdk: a close cancels the remote password request, and completed input goes to
 * checkPassword. Its callback then posts an error display back onto the panel. The other setters
 * forward to whichever panel is current and do nothing before the first successful showInputView.
 * The remembered fold flag is applied again to each newly shown panel.
 */
package com.xiaomi.trustservice.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import authinput.AuthInputType;

import com.xiaomi.mirror.R;
import trust.TrustSdk;

import trust2.AuthResultCallback;

public class AuthInputView extends RelativeLayout {

    public AuthInputBaseView inputView;

    /**
     * Left at its default of 0; AuthInputBaseView.setActionButton maps only 1 and 2 to button
     * labels.
     */
    public static int tipTypeNone;
    public static int tipTypeFirst = 1;
    public static int tipTypeSecond = 2;

    /**
     * Kept so that a panel chosen later by showInputView gets the same layout as the current one.
     */
    public boolean isFlipFold = false;

    public AuthInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public void adjustLayout(boolean isFlipFold) {
        Log.d("AuthInputView", "adjustLayout: isFlipFold=" + isFlipFold + ", mAuthInputView=" + this.inputView);
        this.isFlipFold = isFlipFold;
        if (this.inputView != null) {
            this.inputView.adjustLayout(isFlipFold);
        }
    }

    public void cancelAuth() {
        TrustSdk.getInstance().cancelRemotePassword();
    }


    /**
     * attachToRoot is true, so the panels become children of this view and findViewById in
     * showInputView can reach them.
     */
    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.auth_input_view, this, true);
    }

    public void showInputView(AuthInputType authMode, int tipType, AuthInputBaseView.AuthInputCloseListener listener) {
        // The old panel is cleared and hidden first, so at most one panel is visible after a mode
        // switch.
        if (this.inputView != null) {
            this.inputView.clearInput();
            this.inputView.setVisibility(GONE);
        }
        // An authMode that matches no case leaves inputView as it was, and the steps below then
        // show that panel again. A null authMode throws a NullPointerException here.
        switch (authMode) {
            case NUMERIC:
                this.inputView = (AuthInputBaseView) this.findViewById(R.id.numberInputView);
                break;
            case GESTURE:
                this.inputView = (AuthInputBaseView) this.findViewById(R.id.gestureDrawingView);
                break;
            case ALPHANUMERIC:
                this.inputView = (AuthInputBaseView) this.findViewById(R.id.alphanumericInputView);
                break;
            case ERROR_PASSWORD:
                this.inputView = (AuthInputBaseView) this.findViewById(R.id.errorTipView);
                break;
        }
        // findViewById returns null when the layout has no view with that id; nothing else is
        // wired in that case.
        if (this.inputView == null) return;
        this.inputView.clearInput();
        inputView.setVisibility(VISIBLE);
        inputView.setInputType(authMode, tipType);
        // The remote password request is cancelled before the caller's listener runs, so the
        // caller can rely on it being cancelled.
        inputView.setAuthInputCloseListener(new AuthInputBaseView.AuthInputCloseListener() {
            @Override
            public void onClose() {
                TrustSdk.getInstance().cancelRemotePassword();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        inputView.setAuthInputCompleteListener(new AuthInputBaseView.AuthInputCompleteListener() {
            @Override
            public void onInputComplete(final String password) {
                Log.d("AuthInputView", "onInputComplete");
                // Resetting before the check means the panel is back in its idle state while the
                // result is pending.
                inputView.reset();
                TrustSdk.getInstance().checkPassword(password, new AuthResultCallback() {
                    @Override
                    public void onResult(int result) {
                        // post queues the update on the panel's UI thread. The callback's result
                        // value is not read here.
                        inputView.post(new Runnable() {
                            @Override
                            public void run() {
                                inputView.showError();
                                inputView.requestFocus();
                                inputView.setContentDescription(AuthInputView.this.getResources().getString(R.string.authFailedDescription));
                            }
                        });
                    }
                });
            }
        });

        // Without this step, a panel selected after adjustLayout was called would keep its default
        // layout.
        inputView.adjustLayout(this.isFlipFold);
    }

    public void setActionButton(boolean isShow, int tipType, OnClickListener onClickListener) {
        if (this.inputView != null) {
            this.inputView.setActionButton(isShow, tipType, onClickListener);
        }
    }

    public void setDeviceHint(String hint) {
        if (this.inputView != null) {
            this.inputView.setDeviceHint(hint);
        }
    }

    public void showRiskTips(String tip) {
        // A null or empty tip is dropped, so the panel keeps its current text.
        if (TextUtils.isEmpty(tip)) {
            Log.d("AuthInputView", "showRiskTips: riskTips is null, return");
            return;
        }
        if (this.inputView != null) {
            this.inputView.setRiskTips(tip);
        }
    }

    public void setRemoteDeviceName(String deviceName) {
        if (this.inputView != null) {
            this.inputView.setRemoteDeviceName(deviceName);
        }
    }
}
