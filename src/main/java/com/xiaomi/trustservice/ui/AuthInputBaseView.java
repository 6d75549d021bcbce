/*
 * Abstract base for the password-entry panels that AuthInputView shows one at a time. Subclasses
 * supply layout, error, reset, input-type and text setters. setActionButton turns a tip type into
 * a label and passes it to the abstract showActionButton. The two nested interfaces report back to
 * the host: one carries the entered password string, the other a close request.
 */
package com.xiaomi.trustservice.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import authinput.AuthInputType;

import com.xiaomi.mirror.R;

public abstract class AuthInputBaseView extends RelativeLayout {

    public AuthInputBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthInputBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void adjustLayout(boolean isFlipFold);

    public abstract void showError();

    public abstract void reset();

    public abstract void clearInput();

    public abstract void setInputType(AuthInputType authMode, int tipType);    // 设置验证方式

    /**
     * 设置按钮显示及按钮文字
     *
     * @param show          是否显示
     * @param tipType       按钮文字类型，AuthInputView.tipTypeFirst 或 AuthInputView.tipTypeSecond
     * @param onClickListener 按钮点击监听
     */
    public void setActionButton(boolean show, int tipType, OnClickListener onClickListener) {
        // The label stays empty when tipType matches neither constant (for example
        // AuthInputView.tipTypeNone, which is 0), so showActionButton then receives "".
        String text = "";
        Resources resources = this.getResources();
        if (tipType == AuthInputView.tipTypeFirst) {
            text = resources.getString(R.string.actionButtonFirst);
        } else if (tipType == AuthInputView.tipTypeSecond) {
            text = resources.getString(R.string.actionButtonSecond);
        }
        showActionButton(show, text, onClickListener);
    }

    public abstract void showActionButton(boolean show, String text, OnClickListener onClickListener);

    public abstract void setDeviceHint(String hint);

    public abstract void setRiskTips(String tip);

    public abstract void setAuthInputCloseListener(AuthInputBaseView.AuthInputCloseListener listener);

    public abstract void setAuthInputCompleteListener(AuthInputBaseView.AuthInputCompleteListener listener);

    public abstract void setRemoteDeviceName(String deviceName);

    public interface AuthInputCompleteListener {
        /**
         * For GestureDrawingView the password is the drawn cells' indexes concatenated into one
         * string.
         */
        void onInputComplete(String password);
    }

    public interface AuthInputCloseListener {
        void onClose();
    }

}
