/*
 * Panel shown for ERROR_PASSWORD mode: it only shows a message and a confirm button that fires the
 * close listener. Every input-related AuthInputBaseView operation is left empty. Both setRiskTips
 * and setRemoteDeviceName write to the same tip text, so whichever runs last decides what is
 * shown. Each time the panel is made visible, the button label is reset.
 */
package com.xiaomi.trustservice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import authinput.AuthInputType;

import com.xiaomi.mirror.R;

public class ErrorTipView extends AuthInputBaseView {

    public TextView tipText;
    public TextView confirmButton;
    /**
     * Set through setAuthInputCloseListener; clicks are ignored while it is null.
     */
    public AuthInputBaseView.AuthInputCloseListener closeListener;

    public ErrorTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @Override
    public void adjustLayout(boolean isFlipFold) {

    }

    @Override
    public void showError() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void clearInput() {

    }

    @Override
    public void setAuthInputCompleteListener(AuthInputBaseView.AuthInputCompleteListener listener) {

    }

    @Override
    public void setInputType(AuthInputType authMode, int tipType) {

    }

    @Override
    public void showActionButton(boolean show, String text, OnClickListener onClickListener) {

    }

    @Override
    public void setDeviceHint(String hint) {

    }

    /**
     * 设置风险提示
     */
    @Override
    public void setRiskTips(String tip) {
        this.tipText.setText(tip);
    }

    /**
     * Called from the constructor, so tipText and confirmButton exist before any setter can run.
     */
    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.error_tip_view, this, true);
        tipText = (TextView) findViewById(R.id.errorTipText);
        confirmButton = (TextView) findViewById(R.id.errorConfirmButton);
        // The listener field is read at click time, so a listener assigned after inflation still
        // takes effect.
        confirmButton.setOnClickListener(v->{
            if (closeListener != null) {
                closeListener.onClose();
            }
        });
    }

    @Override
    public void setAuthInputCloseListener(AuthInputBaseView.AuthInputCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public void setRemoteDeviceName(String deviceName) {
        // The device name is formatted into the errorTipWithDevice string resource and replaces
        // any risk tip already shown.
        tipText.setText(getResources().getString(R.string.errorTipWithDevice, deviceName));
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only becoming VISIBLE restores the label; hiding the panel leaves the text as it is.
        if (visibility == VISIBLE) {
            confirmButton.setText(getResources().getString(R.string.closeText));
        }
    }
}
