/*
 * Receives the outcome of opening a connection for a file relay, and posts both results to the
 * helper's handler thread. On error it shows a toast and clears the pending connection. On success
 * it sends the held message over P2P, then restarts the 20 second release timer.
 */
package com.xiaomi.mirror.relay;

import com.xiaomi.mirror.connection.CallbackHolder;
import com.xiaomi.mirror.message.RelayOfficeMessage;

import app.mirror.util.FusionUtils;
import com.xiaomi.mirror.utils.ToastUtils;

public class RelayOfficeCallback implements CallbackHolder.CodeListener {
    private final AppRelayHelper helper;
    private final RelayOfficeMessage message;

    public RelayOfficeCallback(AppRelayHelper helper, RelayOfficeMessage message) {
        this.helper = helper;
        this.message = message;
    }

    @Override
    public void onError(int errorCode) {
        if(helper.getHandler() != null) {
            helper.getHandler().post(() -> {
                ToastUtils.showToastSequence("WPS" + "建立连接失败");
                helper.setPendingWpsConnection(null);
            });
        }
    }

    @Override
    public void onSuccess() {
        if(helper.getHandler() != null) {
            helper.getHandler().post(() -> {
                ToastUtils.showToastSequence("开始接力" + "WPS" + "数据");
                // Marks the message as sent over the new connection; doSyncRelayData built it with
                // 0.
                message.useAdv = 1;
                FusionUtils.sendMessageByP2p(message, helper.getDeviceId());
                helper.getHandler().removeCallbacks(helper.getWpsConnectTimeoutRunnable());
                helper.getHandler().postDelayed(helper.getWpsConnectTimeoutRunnable(), 20 * 1000);
            });
        }
    }
}
