/*
 * Handles trust requests that a connected remote device sends (status query, bind, verify and
 * remote auth), runs them through TrustSdk and answers each with an event message sent over
 * FusionUtils. onMessage posts the work to a named task; processMessage then records the sender as
 * the connected device, asks for a service rebind if needed and picks a handler by message type.
 * The handlers share the per-device enable status, the pending flags of running SDK operations and
 * a snapshot of the last local keyguard and risk values, which updateStatus refreshes from each
 * SupportStatus reply. Service connection changes, device disconnects and screen or keyguard
 * changes re-send status, cancel running operations or show the unlock island.
 */
package com.xiaomi.mirror.trust;

import android.text.TextUtils;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.cast.IslandUtils;
import com.xiaomi.mirror.message.TrustMessage;

import java.util.ArrayList;

import app.common.SettingsUtils;
import app.message3.DeviceStatus2;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.RandomUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import trust.TrustSdk;

import car.CarIslandManager;

import control.input.InputController;

import trust2.BindListener;
import trust2.SupportStatus;

/**
 * Implements BindListener so the trust service's connect and disconnect callbacks arrive here;
 * other code reaches the instance through getInstance, which returns the one TrustRoleManager
 * holds.
 */
public class LocalTrustManager implements BindListener {
    private static final String TAG = "LocalTrustManager";

    /**
     * Value of lastLocalKeyguard that makes a screen-off or keyguard-gone event re-query the local
     * status.
     */
    private static final int LOCAL_KEYGUARD_CLOSE = 2;

    /**
     * Per-device enable setting; the constructor registers a listener on it that re-sends status
     * when the connected device's setting changes.
     */
    public final TrustSettingManager authManager = new TrustSettingManager();

    /**
     * Set only by onServiceConnected; isServiceReady needs this to be at least 2 and serviceBound
     * to be true.
     */
    public volatile int serviceVersion;
    public volatile boolean serviceBound = false;

    /**
     * -2 means not yet resolved for the current device, and processMessage and
     * onDeviceDisconnected reset it to that. Bind is refused only at -1, verify and auth need
     * exactly 1, and onStatusAction sets 0 when the peer lists no auth features. The value goes
     * out as authEnableStatus in every status event.
     */
    public volatile int localEnableStatus = -2;

    /**
     * Snapshot of the last accepted SupportStatus; updateStatus reports whether any of these three
     * changed, and that result decides whether recheckLocalStatus re-sends.
     */
    public volatile int lastLocalKeyguardType;
    public volatile int lastLocalKeyguard;
    public volatile int lastLocalRisk;

    /**
     * Each flag is set just before its SDK call and cleared by that call's callback or by
     * cancelBindAndAuth; a callback that finds its flag already false logs a multiple callback.
     * Only bindPending and verifyPending feed updateSessionState.
     */
    public volatile boolean bindPending;
    public volatile boolean verifyPending;
    public volatile boolean authPending;

    /**
     * True from sendStatus's getSupportStatus request until its callback, so recheckLocalStatus
     * does not start a second query. A service or device disconnect clears it, since the callback
     * may then never arrive and rechecks would stay blocked.
     */
    public volatile boolean gettingStatus;

    public volatile String connectedDeviceId;

    /**
     * Time of the last successful unlock auth, 0 when there is none; showUnlockIsland consumes it
     * and resets it to 0.
     */
    public volatile long lastUnlockTime;

    public LocalTrustManager() {
        // Reacts only to the connected device and only when the value differs from
        // localEnableStatus, so a setStatus that writes the value already held sends nothing. The
        // status is re-sent with biometric true only while the device is still connected.
        authManager.addListener((deviceId, status) -> {
            if (TextUtils.equals(deviceId, connectedDeviceId) && status != localEnableStatus) {
                localEnableStatus = status;
                if (LyraUtils.isDeviceConnected(deviceId)) {
                    MirrorLogger.info3(TAG, "onStatusChanged resend status");
                    sendStatus(deviceId, true);
                }
            }
        });
    }

    public static LocalTrustManager getInstance() {
        return TrustRoleManager.getInstance().getSinkManager();
    }

    @Override
    public void onServiceConnected(int version) {
        MirrorLogger.info3(TAG, "onServiceConnected version: " + version);
        // serviceBound has to be set before sendStatus runs, because sendStatus checks it and
        // would otherwise send the default status instead of asking the SDK.
        serviceBound = true;
        serviceVersion = version;
        if (!TextUtils.isEmpty(connectedDeviceId) && LyraUtils.isDeviceConnected(connectedDeviceId)) {
            MirrorLogger.info3(TAG, "onServiceConnected resend status");
            // Gives the peer a real support status now that the SDK can answer, replacing any
            // default status sent while unbound.
            sendStatus(connectedDeviceId, false);
        }
    }

    @Override
    public void onServiceDisconnected() {
        MirrorLogger.info3(TAG, "onServiceDisconnected");
        serviceBound = false;
        // A getSupportStatus callback from the lost service may never come, so the flag is cleared
        // here to keep recheckLocalStatus from being blocked.
        gettingStatus = false;
        if (!TextUtils.isEmpty(connectedDeviceId) && LyraUtils.isDeviceConnected(connectedDeviceId)) {
            MirrorLogger.info3(TAG, "onServiceDisconnected resend status");
            // serviceBound is already false here, so sendStatus sends
            // SupportStatus.createDefault() at once and the biometric argument has no effect.
            sendStatus(connectedDeviceId, true);
        }
    }

    public void onDeviceDisconnected(String deviceId) {
        // Must run before connectedDeviceId is cleared, since cancelBindAndAuth acts only when the
        // id matches the connected device.
        cancelBindAndAuth(deviceId);
        if (TextUtils.equals(deviceId, connectedDeviceId)) {
            MirrorLogger.info3(TAG, "onDeviceDisconnected " + deviceId);
            connectedDeviceId = null;
            // Back to unresolved, so the next message from any device reads the enable setting
            // again.
            localEnableStatus = -2;
            lastUnlockTime = 0;
            gettingStatus = false;
        }
    }

    public void clearConnectedDevice() {
        // Clears only the id; enable status, pending flags and lastUnlockTime are left as they
        // are.
        connectedDeviceId = null;
    }

    /**
     * Cancels only what is marked pending, and only for the connected device; any other id returns
     * without changes. Because the flags are cleared here, a later SDK callback for the cancelled
     * operation sees pending as false, so a bind result then shows no toast.
     */
    public void cancelBindAndAuth(String deviceId) {
        if (!TextUtils.equals(deviceId, connectedDeviceId)) {
            return;
        }
        if (bindPending) {
            MirrorLogger.info3(TAG, "cancelBindAndAuth cancel bind");
            TrustSdk.getInstance().cancelBind(deviceId);
            bindPending = false;
        }
        if (authPending) {
            MirrorLogger.info3(TAG, "cancelBindAndAuth cancel auth");
            TrustSdk.getInstance().cancelRemoteAuth(deviceId);
            authPending = false;
        }
        if (verifyPending) {
            MirrorLogger.info3(TAG, "cancelBindAndAuth cancel verify");
            TrustSdk.getInstance().cancelVerify(deviceId);
            verifyPending = false;
        }
        lastUnlockTime = 0;
        // Runs after the bind and verify flags are cleared, so the status helper learns that
        // binding or verifying has ended.
        updateSessionState();
    }

    // isOn is the lock screen (keyguard) showing: the keyguard going within 5 s of an unlock
    // auth shows the island, as MiTrustSdkHelper.onKeyguardChanged does.
    public void onKeyguardChanged(boolean keyguardLocked) {
        onScreenStateChanged(keyguardLocked);
    }

    public void onScreenStateChanged(boolean isOn) {
        // A screen-on or keyguard-showing event only re-checks the status and returns before any
        // of the island logic below.
        if (isOn) {
            recheckLocalStatus();
            return;
        }

        // The keyguard going within 5000 ms of a successful unlock auth turns off the backlight and
        // shows the island. When lastUnlockTime is 0 the difference is huge, so this never fires
        // without a recent unlock.
        if (System.currentTimeMillis() - lastUnlockTime < 5000) {
            turnOffScreen();
            showUnlockIsland();
        }

        // Even without the island, the status is re-checked when the last local keyguard value is
        // 2 or the last local risk is anything but 0 or 1; for example, lastLocalRisk 4 leads to a
        // re-check.
        if (lastLocalKeyguard == LOCAL_KEYGUARD_CLOSE) {
            recheckLocalStatus();
            return;
        }

        if (lastLocalRisk != 0 && lastLocalRisk != 1) {
            recheckLocalStatus();
        }
    }

    public void onMessage(String deviceId, TrustMessage message) {
        // Processing is handed to Mirror.runNamedTask under the name TrustManager.onMsg instead of
        // running within this call.
        Mirror.runNamedTask("TrustManager.onMsg", () -> processMessage(deviceId, message));
    }

    public void onBindAction(String remoteId, TrustMessage.BindActionMessage msg) {
        // An unbind request gets no reply message, only a log line.
        if (msg.unbind) {
            MirrorLogger.info3(TAG, "not support unbind");
            return;
        }
        if (msg.cancel) {
            // The pending flag is left for the bind callback to clear; no event is sent for the
            // cancel itself.
            TrustSdk.getInstance().cancelBind(remoteId);
            return;
        }

        if (!isServiceReady()) {
            MirrorLogger.warn3(TAG, "onBindAction service not ready");
            TrustMessage.BindEventMessage eventMessage = new TrustMessage.BindEventMessage();
            eventMessage.unbind = false;
            // 256 marks the service as not ready; sendStatusEvent likewise sets compatibility bit
            // 0x01 when a status carries code 256.
            eventMessage.code = 256;
            eventMessage.feature = msg.feature;
            sendMessage(remoteId, eventMessage);
            return;
        }

        // Only -1 blocks a bind, so a device whose status is still unresolved (-2) or 0 can bind;
        // notCheckSetting skips this check entirely.
        if (!msg.notCheckSetting && localEnableStatus == -1) {
            MirrorLogger.warn3(TAG, "onBindAction disabled");
            TrustMessage.BindEventMessage eventMessage = new TrustMessage.BindEventMessage();
            eventMessage.unbind = false;
            eventMessage.code = -2000;
            eventMessage.feature = msg.feature;
            sendMessage(remoteId, eventMessage);
            return;
        }

        // The flag and session state are published before the SDK call so the status helper shows
        // binding while the bind UI runs.
        bindPending = true;
        updateSessionState();
        String title = getBindTitle(remoteId, msg.feature, msg.reason);
        String subTitle = getBindSubtitle(remoteId, msg.feature, msg.reason);

        TrustSdk.getInstance().bind(remoteId, msg.unlockUi, title, subTitle, code -> {
            MirrorLogger.info3(TAG, "onBindAction callback code: " + code);
            // Read before clearing: true only for the first callback of a bind not cancelled
            // since, and it becomes isAction in onBindResult.
            boolean pending = bindPending;
            bindPending = false;
            updateSessionState();

            if (!pending) {
                MirrorLogger.info3(TAG, "onBindAction multiple callback");
            }

            TrustMessage.BindEventMessage eventMessage = new TrustMessage.BindEventMessage();
            eventMessage.unbind = false;
            eventMessage.code = code;
            eventMessage.feature = msg.feature;
            // The peer gets the raw result code first; onBindResult then handles toasts, the
            // stored setting and the status re-send.
            sendMessage(remoteId, eventMessage);

            onBindResult(remoteId, code, pending, msg.notCheckSetting);
        });
    }

    /**
     * code 0 is success and marks the device enabled unless notCheckSetting is set; code 3 and
     * every other code only choose a toast. Toasts appear only when isAction is true, so repeated
     * or cancelled callbacks stay silent.
     */
    public void onBindResult(String remoteId, int code, boolean isAction, boolean notCheckSetting) {
        switch (code) {
            case 0:
                if (isAction) {
                    ToastUtils.showLongToastResId(R.string.local_trust_manager_toast_3);
                }
                if (!notCheckSetting) {
                    localEnableStatus = 1;
                    TrustedDeviceInfo deviceInfo = LyraUtils.getTrustedDeviceInfo(remoteId);
                    if (deviceInfo == null) {
                        MirrorLogger.warn3(TAG, "onBindResult deviceInfo is null");
                    } else if (deviceInfo.g() == 11) {
                        DeviceStatus2 iphoneDevice = RemoteDeviceStatusManager.getInstance().getDeviceStatus(remoteId);
                        if (iphoneDevice != null && iphoneDevice.supportIPhoneMirror) {
                            authManager.setStatus(remoteId, 1);
                        } else {
                            MirrorLogger.warn3(TAG, "peer device doesn't support iphone mirror");
                        }
                    } else {
                        authManager.setStatus(remoteId, 1);
                    }
                }
                break;
            case 3:
                if (isAction) {
                    ToastUtils.showLongToastResId(R.string.local_trust_manager_toast);
                }
                break;
            default:
                if (isAction) {
                    ToastUtils.showLongToastResId(R.string.local_trust_manager_toast_2);
                }
                break;
        }
        // Status is re-sent for every code except 3 and 1; for example success (0) re-sends and
        // code 3 does not.
        if (code != 3 && code != 1) {
            sendStatus(remoteId, false);
        }
    }

    public void onVerifyAction(String remoteId, TrustMessage.VerifyActionMessage msg) {
        if (msg.cancel) {
            TrustSdk.getInstance().cancelVerify(remoteId);
            return;
        }
        // A feature other than 1 is only logged; the verify goes ahead.
        if (msg.feature != 1) {
            MirrorLogger.warn3(TAG, "onVerifyAction unknown feature: " + msg.feature);
        }
        if (!isServiceReady()) {
            MirrorLogger.warn3(TAG, "onVerifyAction service not ready");
            TrustMessage.VerifyEventMessage event = new TrustMessage.VerifyEventMessage();
            event.feature = msg.feature;
            event.code = 256;
            sendMessage(remoteId, event);
            return;
        }

        // Unlike bind, verify needs the enable status to be exactly 1, so an unresolved status
        // (-2) is refused with -2000 unless notCheckSetting is set.
        if (!msg.notCheckSetting && localEnableStatus != 1) {
            MirrorLogger.warn3(TAG, "onVerifyAction not enabled");
            TrustMessage.VerifyEventMessage event = new TrustMessage.VerifyEventMessage();
            event.feature = msg.feature;
            event.code = -2000;
            sendMessage(remoteId, event);
            return;
        }

        verifyPending = true;
        updateSessionState();
        String title = getVerifyTitle(remoteId, msg.feature, msg.risk);
        String subtitle = getVerifySubtitle(remoteId, msg.feature, msg.risk);
        TrustSdk.getInstance().verify(remoteId, msg.unlockUi, title, subtitle, code -> {
            MirrorLogger.info3(TAG, "onVerifyAction callback code: " + code);
            // Same first-callback check as in bind; the result is sent either way.
            boolean pending = verifyPending;
            verifyPending = false;
            updateSessionState();

            if (!pending) {
                MirrorLogger.info3(TAG, "onVerifyAction multiple callback");
            }

            TrustMessage.VerifyEventMessage event = new TrustMessage.VerifyEventMessage();
            event.feature = msg.feature;
            event.code = code;
            sendMessage(remoteId, event);

            // Same re-send rule as onBindResult: every code except 3 and 1.
            if (code != 3 && code != 1) {
                sendStatus(remoteId, false);
            }
        });
    }

    /**
     * An empty feature list sets 0 each time. Otherwise the status is resolved only while it is
     * -2, so once set it holds until a device change, a disconnect or the settings listener
     * replaces it. Device type 11 without supportIPhoneMirror takes 1 without asking authManager.
     */
    public void onStatusAction(String remoteId, TrustMessage.StatusActionMessage msg) {
        if (msg.authFeatures.isEmpty()) {
            localEnableStatus = 0;
        } else if (localEnableStatus == -2) {
            TrustedDeviceInfo deviceInfo = LyraUtils.getTrustedDeviceInfo(remoteId);
            if (deviceInfo == null) {
                MirrorLogger.warn3(TAG, "deviceInfo of " + remoteId + " should not be null");
                localEnableStatus = 0;
            } else if (deviceInfo.g() == 11) {
                DeviceStatus2 iphoneDevice = RemoteDeviceStatusManager.getInstance().getDeviceStatus(remoteId);
                if (iphoneDevice != null && iphoneDevice.supportIPhoneMirror) {
                    localEnableStatus = authManager.getStatus(remoteId, msg.authMethods);
                } else {
                    localEnableStatus = 1;
                    MirrorLogger.warn3(TAG, "peer device doesn't support iphone mirror");
                }
            } else {
                localEnableStatus = authManager.getStatus(remoteId, msg.authMethods);
            }
        }
        // eventMode 1 sends an immediate event built from a new SupportStatus carrying only code
        // -2000, before sendStatus below sends the real status.
        if (msg.eventMode == 1) {
            SupportStatus supportStatus = new SupportStatus();
            supportStatus.code = -2000;
            sendStatusEvent(remoteId, localEnableStatus, supportStatus);
        }
        sendStatus(remoteId, false);
    }

    /**
     * Follows the pattern of bind and verify, but authPending is not part of updateSessionState,
     * so a running auth does not show as binding or verifying.
     */
    public void onAuthAction(String remoteId, TrustMessage.AuthActionMessage msg) {
        if (msg.cancel) {
            TrustSdk.getInstance().cancelRemoteAuth(remoteId);
            return;
        }
        if (msg.feature != 1) {
            MirrorLogger.warn3(TAG, "onAuthAction unknown feature: " + msg.feature);
        }
        if (!isServiceReady()) {
            MirrorLogger.warn3(TAG, "onAuthAction service not ready");
            TrustMessage.AuthEventMessage event = new TrustMessage.AuthEventMessage();
            event.feature = msg.feature;
            event.code = 256;
            sendMessage(remoteId, event);
            return;
        }

        if (!msg.notCheckSetting && localEnableStatus != 1) {
            MirrorLogger.warn3(TAG, "onAuthAction not enabled");
            TrustMessage.AuthEventMessage event = new TrustMessage.AuthEventMessage();
            event.feature = msg.feature;
            event.code = -2000;
            sendMessage(remoteId, event);
            return;
        }

        authPending = true;
        // Drop any earlier unlock time so a stale one cannot trigger the island on a keyguard
        // unlock while this auth runs.
        lastUnlockTime = 0;
        // The peer's method, min_strength, unlockUi and extras go to the SDK unchanged; the
        // callback also reports whether the status bar should be shown.
        TrustSdk.getInstance().callRemoteAuth(remoteId, msg.method, msg.min_strength,
                msg.unlockUi, msg.extras, (code, showStatusBar) -> {
            MirrorLogger.info3(TAG, "onAuthAction callback code: " + code);
            boolean pending = authPending;
            // Same first-callback check; only a first callback may start the unlock island below.
            authPending = false;
            if (!pending) {
                MirrorLogger.info3(TAG, "onAuthAction multiple callback");
            }

            TrustMessage.AuthEventMessage event = new TrustMessage.AuthEventMessage();
            event.feature = msg.feature;
            event.code = code;
            sendMessage(remoteId, event);

            // The island needs feature 1, unlock UI, the first callback, success and
            // showStatusBar. If the keyguard is still pending, lastUnlockTime stays set, so the
            // keyguard going within 5 s shows the island then.
            if (msg.feature == 1 && msg.unlockUi &&
                    pending && code == 0 && showStatusBar) {
                // Recorded before the keyguard check so that either path can use it:
                // showUnlockIsland now, or onScreenStateChanged once the keyguard goes.
                lastUnlockTime = System.currentTimeMillis();

                if (Mirror.getMainService().getScreenLockController().isKeyguardPending()) {
                    MirrorLogger.info3(TAG, "wait for keyguard unlock");
                } else {
                    showUnlockIsland();
                }
            }

            // Unlike bind and verify, a successful auth (0) does not re-send status; only codes
            // other than 0, 3 and 1 do.
            if (code != 0 && code != 3 && code != 1) {
                sendStatus(remoteId, false);
            }
        });
    }

    public void processMessage(String remoteId, TrustMessage msg) {
        // A message from a different device replaces the connected device and drops the enable
        // status that belonged to the previous one.
        if (!TextUtils.equals(connectedDeviceId, remoteId)) {
            connectedDeviceId = remoteId;
            localEnableStatus = -2;
        }

        // Handling goes on without waiting for the rebind; each handler checks isServiceReady
        // itself and answers 256 when not ready.
        if (!serviceBound) {
            MirrorLogger.info3(TAG, "processMsg rebind service");
            TrustRoleManager.getInstance().bindService();
        }

        if (msg instanceof TrustMessage.StatusActionMessage) {
            onStatusAction(remoteId, (TrustMessage.StatusActionMessage) msg);
        } else if (msg instanceof TrustMessage.BindActionMessage) {
            onBindAction(remoteId, (TrustMessage.BindActionMessage) msg);
        } else if (msg instanceof TrustMessage.AuthActionMessage) {
            onAuthAction(remoteId, (TrustMessage.AuthActionMessage) msg);
        } else if (msg instanceof TrustMessage.VerifyActionMessage) {
            onVerifyAction(remoteId, (TrustMessage.VerifyActionMessage) msg);
        } else {
            MirrorLogger.info3(TAG, "unknown msg");
        }
    }

    public boolean updateStatus(SupportStatus status) {
        // A non-zero code leaves the snapshot untouched and returns false, so failed queries never
        // count as a change.
        if (status.code != 0) {
            MirrorLogger.info3(TAG, "updateStatus code: " + status.code);
            return false;
        }

        boolean result = false;
        // Each field is copied when it differs, and any difference makes the result true; for
        // example, a keyguard value going from 0 to 2 returns true even when the type and risk
        // stay the same.
        if (lastLocalKeyguardType != status.passwordStatus.method) {
            lastLocalKeyguardType = status.passwordStatus.method;
            MirrorLogger.info3(TAG, "lastLocalKeyguardType -> " + lastLocalKeyguardType);
            result = true;
        }
        if (lastLocalKeyguard != status.localKeyguardStatus) {
            lastLocalKeyguard = status.localKeyguardStatus;
            MirrorLogger.info3(TAG, "lastLocalKeyguard -> " + lastLocalKeyguard);
            result = true;
        }
        if (lastLocalRisk != status.authStatus.localRisk) {
            lastLocalRisk = status.authStatus.localRisk;
            MirrorLogger.info3(TAG, "lastLocalRisk -> " + lastLocalRisk);
            result = true;
        }
        return result;
    }

    public void updateSessionState() {
        // Only bind and verify count as a session state; a running auth does not.
        boolean state = bindPending || verifyPending;
        // The flag goes to the main status helper for a direct device and to the secondary helper
        // otherwise, judged on the connected device rather than the message sender.
        if (FusionUtils.isDirectDevice(connectedDeviceId)) {
            Mirror.getMainService().getDeviceStatusManager().getStatusHelper().setBindingOrVerifying(state);
        } else {
            Mirror.getMainService().getDeviceStatusManager().getSecondaryHelper().setBindingOrVerifying(state);
        }
    }

    public void sendMessage(String remoteId, TrustMessage msg) {
        // Every outgoing message gets a new random session id just before sending.
        msg.setSessionId(RandomUtils.nextRandomLong());
        MirrorLogger.info3(TAG, "sendMsg " + msg);

        FusionUtils.sendMessage(msg, remoteId);
    }

    public void sendStatus(String remoteId, boolean biometric) {
        // While unbound the peer gets the default SupportStatus with the current enable status at
        // once, with no SDK call.
        if (!serviceBound) {
            MirrorLogger.info3(TAG, "sendStatus service not bind");
            sendStatusEvent(remoteId, localEnableStatus, SupportStatus.createDefault());
            return;
        }

        gettingStatus = true;
        // The reply updates the snapshot (its change result is ignored here), is always forwarded,
        // and then lets TrustRoleManager send any status it holds pending for this device.
        TrustSdk.getInstance().getSupportStatus(remoteId, biometric, status -> {
            gettingStatus = false;
            MirrorLogger.debug3(TAG, "getSupportStatus success, status = " + status);
            updateStatus(status);
            sendStatusEvent(remoteId, localEnableStatus, status);
            TrustRoleManager.getInstance().sendPendingStatus(remoteId);
        });
    }

    /**
     * Builds the status event from one SupportStatus; the feature list always holds just 1 and
     * supportUnbind is always 0.
     */
    public void sendStatusEvent(String remoteId, int enableStatus, SupportStatus status) {
        TrustMessage.StatusEventMessage msg = new TrustMessage.StatusEventMessage();
        msg.code = status.code;
        msg.authFeatures = new ArrayList<>();
        msg.authFeatures.add(1);
        msg.authStatus = status.authStatus;
        msg.authEnableStatus = enableStatus;
        msg.supportUnbind = 0;
        int compatibility = getAuthCompatibility(remoteId);
        msg.authCompatibility = compatibility;
        // Example: compatibility 0x06 with status code 256 becomes 0x07, the same bit
        // getAuthCompatibility sets when the service is not ready.
        if (status.code == 256) {
            msg.authCompatibility = compatibility | 0x01;
        }

        // password related
        msg.passwordFeatures = new ArrayList<>();
        msg.passwordStatus = status.passwordStatus;
        int passwordCompatibility = getPasswordCompatibility(remoteId);
        msg.passwordCompatibility = passwordCompatibility;
        msg.localKeyguardStatus = status.localKeyguardStatus;
        msg.remoteKeyguardStatus = status.remoteKeyguardStatus;

        // 0、100不生效，其它值scanRisk-100和risk互换
        int riskStatus = SettingsUtils.getSecureInt(Mirror.getApp(), "mirror_trust_risk_status", 0);
        // The secure setting overrides one risk value in the outgoing message; 0 (the default) and
        // 100 leave both risks as reported.
        if (riskStatus != 0 && riskStatus != 100) {
            MirrorLogger.warn3(TAG, "Waring! riskStatus has been mocked as " + riskStatus);
            // Example: 103 sets remoteRisk to 3, and 5 sets localRisk to 5.
            if (riskStatus >= 100) {
                msg.authStatus.remoteRisk = riskStatus - 100;
            } else {
                msg.authStatus.localRisk = riskStatus;
            }
        }

        sendMessage(remoteId, msg);
    }

    /**
     * Reasons 1 and 2 take precedence over the feature and share one title; otherwise only feature
     * 1 has a title, chosen by the peer's device type, and every other case returns null.
     */
    public String getBindTitle(String remoteId, int feature, int reason) {
        switch (reason) {
            case 1:
            case 2:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_9);
            default:
                break;
        }

        switch (feature) {
            case 1:
                TrustedDeviceInfo deviceInfo = LyraUtils.getTrustedDeviceInfo(remoteId);
                if (deviceInfo == null) {
                    MirrorLogger.info3(TAG, "getBindTitle deviceInfo is null");
                    return null;
                }
                return getTitleForDeviceType(deviceInfo.g());
            default:
                MirrorLogger.info3(TAG, "getBindTitle unknown feature: " + feature);
                break;
        }
        return null;
    }

    /**
     * Types 13 to 17 share one string; any type not listed gives null.
     */
    public String getTitleForDeviceType(int deviceType) {
        switch (deviceType) {
            case 1:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_17);
            case 2:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_16);
            case 8:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_12);
            case 11:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_14);
            case 12:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_13);
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_15);
            default:
                return null;
        }
    }

    /**
     * Reasons 1 and 2 give a fixed subtitle for feature 1 and null for other features. Otherwise
     * the subtitle depends on the local lock credential type, read fresh here and written into
     * lastLocalKeyguardType, the same field updateStatus compares.
     */
    public String getBindSubtitle(String remoteId, int feature, int reason) {
        switch (reason) {
            case 1:
            case 2:
                if (feature != 1) {
                    MirrorLogger.info3(TAG, "getBindSubtitle unknown feature: " + feature);
                    return null;
                }
                return Mirror.getApp().getString(R.string.local_trust_manager_text_5);
            default:
                break;
        }

        TrustedDeviceInfo deviceInfo = LyraUtils.getTrustedDeviceInfo(remoteId);
        if (deviceInfo == null) {
            MirrorLogger.info3(TAG, "getBindSubtitle deviceInfo is null");
            return null;
        }

        int localKeyguardType = SystemUtils.getLockCredentialType(Mirror.getApp());
        if (lastLocalKeyguardType != localKeyguardType) {
            lastLocalKeyguardType = localKeyguardType;
            MirrorLogger.info3(TAG, "getBindSubtitle localKeyguardType -> " + localKeyguardType);
        }

        // Type 1 selects one string and every other type the other; both are formatted with the
        // peer's display name.
        if (lastLocalKeyguardType == 1) {
            return Mirror.getApp().getString(R.string.local_trust_manager_text_11, LyraUtils.displayName(deviceInfo));
        }
        return Mirror.getApp().getString(R.string.local_trust_manager_text_10, LyraUtils.displayName(deviceInfo));
    }

    public String getVerifyTitle(String remoteId, int feature, int risk) {
        // The non-short-circuit & evaluates isDirectDevice even when risk is not 6, but gives the
        // same result as &&: only risk 6 on a direct device gets the other title.
        if (risk == 6 & FusionUtils.isDirectDevice(remoteId)) {
            return Mirror.getApp().getString(R.string.local_trust_manager_text_2);
        } else {
            return Mirror.getApp().getString(R.string.local_trust_manager_text_9);
        }
    }

    /**
     * Risks 1 to 5 each map to a subtitle, 6 has one only for direct devices, and any other risk
     * gives null; the feature is checked only for risk 2, and there only logged.
     */
    public String getVerifySubtitle(String remoteId, int feature, int risk) {
        switch (risk) {
            case 1:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_8);
            case 2:
                if (feature != 1) {
                    MirrorLogger.warn3(TAG, "getVerifySubtitle wrong feature: " + feature);
                }
                return Mirror.getApp().getString(R.string.local_trust_manager_text_7);
            case 3:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_6);
            case 4:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_3);
            case 5:
                return Mirror.getApp().getString(R.string.local_trust_manager_text_4);
            case 6:
                return FusionUtils.isDirectDevice(remoteId) ? Mirror.getApp().getString(R.string.local_trust_manager_text) : null;
            default:
                return null;
        }
    }

    /**
     * Decides whether the unlock island may be shown; type 8 depends on CarIslandManager at call
     * time, and an unlisted type gives false.
     */
    public boolean isSupportedDeviceType(int deviceType) {
        switch (deviceType) {
            case 1:
            case 2:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return true;
            case 8:
                return CarIslandManager.getInstance().isSupported();
            default:
                return false;
        }
    }

    public boolean isDeviceSupported(String remoteId) {
        // An unknown device, with no trusted info, counts as unsupported.
        TrustedDeviceInfo deviceInfo = LyraUtils.getTrustedDeviceInfo(remoteId);
        if (deviceInfo == null) {
            return false;
        }
        return isSupportedDeviceType(deviceInfo.g());
    }

    /**
     * Each failed check sets its own bit. Example: service ready on a pad, peer type 12 and
     * settings supported gives 0x02 | 0x04 = 0x06.
     */
    public int getAuthCompatibility(String remoteId) {
        int compatibility = 0;
        if (!isServiceReady()) {
            MirrorLogger.info3(TAG, "getAuthCompatibility service not ready");
            compatibility |= 0x01;
        }
        if (!isLocalAuthTested()) {
            MirrorLogger.info3(TAG, "getAuthCompatibility local not tested");
            compatibility |= 0x02;
        }
        if (!isRemoteAuthTested(remoteId)) {
            MirrorLogger.info3(TAG, "getAuthCompatibility remote not tested");
            compatibility |= 0x04;
        }
        if (!authManager.isSupported()) {
            MirrorLogger.info3(TAG, "getAuthCompatibility not support setting");
            compatibility |= 0x08;
        }
        return compatibility;
    }

    public boolean isServiceReady() {
        // A bound service older than version 2 counts as not ready, and requests then get code
        // 256.
        return serviceBound && serviceVersion >= 2;
    }

    public boolean isLocalAuthTested() {
        return DeviceUtils2.isNotPad();
    }

    /**
     * Differs from isSupportedDeviceType: type 8 counts here without the car check, and type 12 is
     * excluded.
     */
    public boolean isAuthSupportedType(int deviceType) {
        switch (deviceType) {
            case 1:
            case 2:
            case 8:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return true;
            default:
                return false;
        }
    }

    public boolean isRemoteAuthTested(String remoteId) {
        TrustedDeviceInfo deviceInfo = LyraUtils.getTrustedDeviceInfo(remoteId);
        if (deviceInfo == null) {
            return false;
        }
        return isAuthSupportedType(deviceInfo.g());
    }

    /**
     * Same bit layout as getAuthCompatibility, without the 0x08 settings bit.
     */
    public int getPasswordCompatibility(String remoteId) {
        int compatibility = 0;
        if (!isServiceReady()) {
            MirrorLogger.info3(TAG, "getPasswordCompatibility service not ready");
            compatibility |= 0x01;
        }
        if (!isLocalPasswordTested()) {
            MirrorLogger.info3(TAG, "getPasswordCompatibility local not tested");
            compatibility |= 0x02;
        }
        if (!isRemotePasswordTested(remoteId)) {
            MirrorLogger.info3(TAG, "getPasswordCompatibility remote not tested");
            compatibility |= 0x04;
        }
        return compatibility;
    }

    public boolean isLocalPasswordTested() {
        return false;
    }

    public boolean isPasswordSupportedType(int deviceType) {
        return false;
    }

    public boolean isRemotePasswordTested(String remoteId) {
        TrustedDeviceInfo deviceInfo = LyraUtils.getTrustedDeviceInfo(remoteId);
        if (deviceInfo == null) {
            return false;
        }
        return isPasswordSupportedType(deviceInfo.g());
    }

    /**
     * Re-queries the local support status for the connected device and sends an event only if the
     * keyguard type, keyguard status or local risk changed. It stops when there is no connected
     * device, the device has gone, the service is not ready, or a sendStatus query is in flight.
     */
    public void recheckLocalStatus() {
        MirrorLogger.info3(TAG, "recheckLocalStatus");
        // Copied once so the check and the callback use the same id even if connectedDeviceId
        // changes while the query runs.
        String deviceId = connectedDeviceId;
        if (TextUtils.isEmpty(deviceId) || !LyraUtils.isDeviceConnected(deviceId) || !isServiceReady()) {
            return;
        }

        if (gettingStatus) {
            MirrorLogger.info3(TAG, "recheckLocalStatus isGettingStatus");
            return;
        }

        MirrorLogger.info3(TAG, "recheckLocalStatus local keyguard: " + lastLocalKeyguard +
                ", local risk: " + lastLocalRisk);

        // Unlike sendStatus, this query does not set gettingStatus and does not send pending
        // status afterwards.
        TrustSdk.getInstance().getSupportStatus(deviceId, true, status -> {
            if (updateStatus(status)) {
                MirrorLogger.info3(TAG, "recheckLocalStatus resend status");
                sendStatusEvent(deviceId, localEnableStatus, status);
            }
        });
    }

    public void turnOffScreen() {
        TrustedDeviceInfo deviceInfo = LyraUtils.getTrustedDeviceInfo(connectedDeviceId);
        // Only peers that LyraUtils reports as an iPhone or an Android phone turn off the
        // backlight.
        if (deviceInfo == null || (!LyraUtils.isIphone(deviceInfo) && !LyraUtils.isAndroidPhone(deviceInfo))) {
            return;
        }

        MirrorLogger.info3(TAG, "turnOffScreen");
        InputController.turnOffBacklight("trust", 0);
    }

    public void showUnlockIsland() {
        // One-shot: the unlock time is consumed before any other check, so a second call from the
        // keyguard path or the auth path does nothing, and pads and unsupported devices lose the
        // pending island too.
        if (lastUnlockTime == 0) {
            return;
        }
        lastUnlockTime = 0;

        if (!DeviceUtils2.isNotPad() || !isDeviceSupported(connectedDeviceId)) {
            return;
        }

        MirrorLogger.info3(TAG, "showUnlockByAuthIsland");
        IslandUtils.showUnlockIsland(Mirror.getApp(), connectedDeviceId);
    }
}
