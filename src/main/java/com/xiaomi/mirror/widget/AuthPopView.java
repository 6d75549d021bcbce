/*
 * A panel that shows a peer device's permission status and an optional action button. The
 * constructor inflates auth_pop_view. updatePermissionState stores the device id, resolves its
 * display name through Lyra when available, chooses the message and shows or hides the button. A
 * button click sends an open-mirror-screen message to the stored device over P2P.
 */
package com.xiaomi.mirror.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.ScreenActionMessage;

import app.mirror.util.FusionUtils;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;

public class AuthPopView extends RelativeLayout implements View.OnClickListener {

    public TextView messageView;
    public TextView actionButton;
    public Context hostContext;
    public String deviceId;

    public AuthPopView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AuthPopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        // Using this as the inflate root with attachToRoot false turns the XML layout_* attributes
        // into RelativeLayout params. addView then attaches the panel.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.auth_pop_view, this, false);
        messageView = rootView.findViewById(R.id.mirror_auth_tips);
        actionButton = rootView.findViewById(R.id.mirror_auth_action_button);
        actionButton.setOnClickListener(this);
        hostContext = context;
        addView(rootView);
    }

    public void updatePermissionState(int permissionState, String deviceId) {
        MirrorLogger.debug3("AuthPopView", "permissionState " + permissionState + ",deviceId" + deviceId);
        this.deviceId = deviceId;
        String content = "";
        String name = "";
        LyraManager manager = LyraManager.getInstance();
        // If Lyra has no instance or is unavailable, name stays "" and the message is formatted
        // with an empty name.
        if ((manager != null) && manager.isAvailable()) {
            name = LyraUtils.getDeviceDisplayName(deviceId);
        }
        // State 1000 uses a local string resource. Every other state's text comes from
        // FusionUtils.
        if (permissionState == 1000) {
            content = hostContext.getString(R.string.auth_pop_view_text, name);
        } else {
            content = FusionUtils.buildNoticeText(permissionState, name, getContext(), deviceId);
        }
        messageView.setText(content);
        messageView.setContentDescription(content);
        // The action button is visible only for states 1 and 3 and is removed from layout (GONE)
        // for all others.
        if (permissionState == 1
            || permissionState == 3) {
            actionButton.setVisibility(VISIBLE);
        } else {
            actionButton.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks before a non-empty device id has been stored do nothing.
        if (!TextUtils.isEmpty(deviceId)) {
            ScreenActionMessage screenActionMessage = ScreenActionMessage.generateOpenMirrorScreenMsg(
                    12, null);
            FusionUtils.sendMessageByP2p(screenActionMessage, deviceId);
        }
    }
}
