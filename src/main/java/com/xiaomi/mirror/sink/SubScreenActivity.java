package com.xiaomi.mirror.sink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.mirror.InputListener;
import com.xiaomi.mirror.MirrorLogger;

import miuix.appcompat.app.AppCompatActivity;

/**
 * Base of the two pad sub-screen windows (SubScreen1MirrorActivity, SubScreen2MirrorActivity) that
 * MirrorController.startSubScreenActivity opens for a relayed app. Each shows its own SinkView,
 * registers with SinkViewController while it lives, and finishes on the close broadcasts that its
 * subclass registers closeReceiver for.
 */
public abstract class SubScreenActivity extends AppCompatActivity implements SinkViewController.LoadingCallback {
    public String deviceId;
    public int startReason;
    public SinkView sinkView;

    /**
     * The "ById" actions close only the window showing screen mirror:screen_id; the force-close
     * action only the windows of device mirror:device_id; the others close this window.
     */
    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MirrorLogger.info3(getAuthFromName(), "close action: " + action);
            if (action != null && action.endsWith("ById")) {
                if (sinkView == null || intent.getIntExtra("mirror:screen_id", -1) != sinkView.getScreenId()) {
                    return;
                }
            } else if ("com.xiaomi.mirror.forceCloseSubMirror".equals(action)
                    && !TextUtils.equals(intent.getStringExtra("mirror:device_id"), deviceId)) {
                return;
            }
            finish();
        }
    };

    public abstract String getAuthFromName();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("mirror:device_id");
        startReason = intent.getIntExtra("mirror:start_reason", 0);
        // Set up for the device like the relay window's view: the start reason is the source
        // screen it mirrors.
        sinkView = SinkView.create(this, deviceId, startReason, this);
        sinkView.setSubScreen(true);
        setContentView(sinkView);
        SinkViewController.getInstance().addSubScreenActivity(this);
    }

    @Override
    public void onDestroy() {
        SinkViewController.getInstance().removeSubScreenActivity(this);
        if (sinkView != null) {
            sinkView.release();
            sinkView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLoadingStart() {
        MirrorLogger.debug3(getAuthFromName(), "onLoadingStart");
    }

    @Override
    public void onLoadingEnd() {
        MirrorLogger.debug3(getAuthFromName(), "onLoadingEnd");
    }

    public String getDeviceIdValue() {
        return deviceId;
    }

    public InputListener getInputHandlerOrNull() {
        return sinkView == null ? null : sinkView.getGenericInputHandler();
    }

    public void showCrossView(String deviceId) {
        sinkView.showAuthDialog(deviceId);
    }

    public void hideCrossView() {
        sinkView.setIsShowAuth(false);
    }

    public void updateAuthInputView(boolean isLock) {
        sinkView.setIsShowLock(isLock);
    }

    public void resetForNewSession() {
        sinkView.postStartMirror(sinkView.getScreenId());
    }

    public void hideAppPopView() {
        sinkView.setIsShowAuthTips(false);
    }

    public void showAuthError(int subCode, String message) {
        MirrorLogger.warn3(getAuthFromName(), "showAuthError " + subCode + " " + message);
        sinkView.setIsShowAuthTips(true);
    }
}
