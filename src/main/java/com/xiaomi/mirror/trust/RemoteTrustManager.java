/*
 * Caches the trust and unlock state that a connected peer device reports, and drives the bind,
 * auth and verify message exchanges with it. Incoming messages enter through onReceiveMessage and
 * are routed by type to the status, bind, auth and verify handlers. These handlers update the
 * cached fields and notify the registered callback sets, mostly through Mirror.runOnMainThread.
 * Outgoing requests are built by sendStatusAction, sendAuthAction and cancelAuth and all leave
 * through sendMessage, while authActionHolder keeps the one auth action in flight and its peer.
 * Most can/is predicates return false until a code-0 status reply has made isValid true, and
 * statusFuture lets callers wait for that reply.
 */
package com.xiaomi.mirror.trust;

import app.remote.ResultFuture;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.trustservice.ui.AuthInputView;

import com.google.gson.Gson;
import app.message3.LyraUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import trust.TrustSdk;
import trust2.AuthMethod;
import trust2.AuthStatus;
import trust2.BindListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Service connect and disconnect notifications arrive here as the BindListener; peer traffic
 * arrives through onReceiveMessage.
 */
public class RemoteTrustManager implements BindListener {
    private static final String TAG = "RemoteTrustManager";
    /**
     * Set only on the main thread by the code-0 branch of onStatusEvent, after authStatus has been
     * assigned, and cleared on disconnect. Every check that reads authStatus tests this flag
     * first.
     */
    public boolean isValid;
    public boolean hasFingerprintMethod;
    /**
     * Filled from the peer's localKeyguardStatus in onStatusEvent, so "remote" is named from this
     * side's point of view. Zero means valid.
     */
    public int remoteKeyguardStatus;
    public int localKeyguardStatus;
    /**
     * 0 allows binding only, 1 allows both binding and auth, and any other value allows neither. A
     * -2000 status event may update it alone.
     */
    public int authEnableStatus;
    public AuthStatus authStatus;
    /**
     * Completed with TRUE by every status event except -2000. A fresh future is installed on
     * connect, on restartStatusCheck and on disconnect, so isDone reflects only the current
     * connection.
     */
    public ResultFuture<Boolean> statusFuture = new ResultFuture<>();
    public boolean isSupportAuth;
    public final Set<BindEventCallback> bindCallbacks = ConcurrentHashMap.newKeySet();   //  跟绑定相关的回调

    /**
     * AuthEventCallback extends AuthPeer, so these members also serve as peers: they are counted
     * as half windows, checked for authentication, and supply the context used to open the auth
     * UI.
     */
    public final Set<AuthEventCallback> authCallbacks = ConcurrentHashMap.newKeySet();   //  跟解锁相关的回调

    public final Set<StatusEventCallback> statusCallbacks = ConcurrentHashMap.newKeySet(); //  跟状态事件相关的回调

    public final Set<VerifyEventCallback> verifyCallbacks = ConcurrentHashMap.newKeySet();  //  跟验证事件相关的回调

    /**
     * Notified with whether status has arrived and whether the remote allows auth, both after each
     * status reply and after each waitForStatus wait ends.
     */
    public final Set<WaitForStatusCallback> waitForStatusCallbacks = ConcurrentHashMap.newKeySet();

    /**
     * Holds the peer and auth action of the single session in flight, plus an "authorized" flag.
     * The flag marks a replacement action that is waiting for the peer to confirm that the old
     * action was cancelled.
     */
    public final AuthSession authActionHolder = new AuthSession();

    /**
     * Registered when an auth is sent with uiUnlock. Its downgrade signal is forwarded on the main
     * thread to every auth callback's onDowngraded.
     */
    public final AuthBroadcastReceiver downgradeGuard = new AuthBroadcastReceiver(() -> {
        MirrorLogger.debug3(TAG, "onDowngrade: downgrade");
        Mirror.runOnMainThread(() -> {
            for (AuthEventCallback callback : authCallbacks) {
                callback.onDowngraded();
            }
        });
    });

    /**
     * Returns the manager owned by TrustRoleManager instead of keeping a static instance here.
     */
    public static RemoteTrustManager getInstance() {
        return TrustRoleManager.getInstance().getTrustManager();
    }

    /**
     * Returns tipTypeNone unless status is valid and remote keyguard status is 0; then the first tip
     * type when the peer offers fingerprint, else the second.
     */
    public int getPadUnloadMethod() {
        if (!this.isValid) {
            MirrorLogger.error3(TAG, "getPadUnloadMethod, mIsValid is false");
            return AuthInputView.tipTypeNone;
        }
        if (this.remoteKeyguardStatus != 0) {
            MirrorLogger.error3(TAG, "getPadUnloadMethod, mRemoteKeyguardStatus is invalid, mRemoteKeyguardStatus = " + this.remoteKeyguardStatus);
            return AuthInputView.tipTypeNone;
        } else if (this.hasFingerprintMethod) {
            return AuthInputView.tipTypeFirst;
        } else {
            return AuthInputView.tipTypeSecond;
        }
    }

    /**
     * A bindable high-risk state overrides the specific texts. Otherwise the risk status chooses
     * the text, and codes 3 to 5 each have a separate wording for devices that are not pads.
     */
    public String getRiskMessage(String friendlyName) {
        if (this.canBindWithRiskAuth()) {
            return Mirror.getApp().getString(R.string.auth_risk_title_message, new Object[]{friendlyName});
        }
        boolean isNotPad = DeviceUtils2.isNotPad();
        String result = "";
        // An invalid status gives -1, which falls to default and gets the general risk text. Only
        // 0 yields the empty string.
        switch (this.getRiskStatus()) {
            case 0:
                return result;
            case 1:
            case 2:
            default:
                return Mirror.getApp().getString(R.string.auth_risk_title_message, new Object[]{friendlyName});
            case 3:
                if (isNotPad) {
                    return Mirror.getApp().getString(R.string.auth_risk_screen_disable_title_message2, new Object[]{friendlyName});
                }
                return Mirror.getApp().getString(R.string.auth_risk_screen_disable_title_message, new Object[]{friendlyName});
            case 4:
                if (isNotPad) {
                    return Mirror.getApp().getString(R.string.auth_risk_screen_disable_connect_other_device_title_message2, new Object[]{friendlyName});
                }
                return Mirror.getApp().getString(R.string.auth_risk_screen_disable_connect_other_device_title_message, new Object[]{friendlyName});
            case 5:
                if (isNotPad) {
                    return Mirror.getApp().getString(R.string.auth_risk_keep_screen_on_title_message2, new Object[]{friendlyName});
                }
                return Mirror.getApp().getString(R.string.auth_risk_keep_screen_on_title_message, new Object[]{friendlyName});
        }
    }

    /**
     * Maps the peer's localRisk to a status code: 0 gives 0, 1 gives 4, 2 gives 5, 3 gives 3, and
     * any other value gives 0. For example, localRisk 2 returns 5, which getRiskMessage shows as
     * the keep-screen-on text.
     */
    public int getRiskStatus() {
        if (!this.isValid) {
            return -1;
        }
        int localRisk = this.authStatus.localRisk;
        if (localRisk == 0) {
            return 0;
        }
        if (localRisk == 1) {
            return 4;
        }
        if (localRisk != 2) {
            return localRisk != 3 ? 0 : 3;
        }
        return 5;
    }

    /**
     * Builds an unlock-feature (1) verify reply. Declining sets cancel, and reason is carried in
     * the risk field.
     */
    public TrustMessage.VerifyActionMessage createVerifyActionMessage(boolean confirm, int reason, boolean notCheckSetting) {
        TrustMessage.VerifyActionMessage msg = new TrustMessage.VerifyActionMessage();
        msg.feature = 1;
        msg.cancel = !confirm;
        msg.unlockUi = true;
        msg.risk = reason;
        msg.notCheckSetting = notCheckSetting;
        return msg;
    }

    public AuthPeer getAuthFrom() {
        return this.authActionHolder.getPeer();
    }

    /**
     * Each check is logged when it fails. Availability needs a valid status, a fingerprint method
     * offered by the peer, and a local keyguard status of 0.
     */
    public boolean isFingerprintAvailable() {
        if (!this.isValid) {
            MirrorLogger.debug3(TAG, "fingerprint is not available, mIsValid is false");
            return false;
        } else if (!this.hasFingerprintMethod) {
            MirrorLogger.debug3(TAG, "fingerprint is not available, mHasFingerprintMethod is false");
            return false;
        } else if (this.localKeyguardStatus != 0) {
            MirrorLogger.debug3(TAG, "fingerprint is not available, mLocalKeyguardStatus is invalid, mLocalKeyguardStatus = " + this.localKeyguardStatus);
            return false;
        } else if (this.downgradeGuard.isFingerVerified()) {
            MirrorLogger.debug3(TAG, "fingerprint is not available, isFingerDowngraded is true");
            return false;
        } else {
            return true;
        }
    }

    public final boolean isKeyguardStatusValid() {
        if ((this.remoteKeyguardStatus == 0) && this.localKeyguardStatus == 0) {
            return true;
        }
        return false;
    }

    public boolean isLocalKeyguardValid() {
        return this.localKeyguardStatus == 0;
    }

    /**
     * Returns true as soon as one auth callback is not authenticated, and false for an empty set.
     * sendAuthAction uses the result as the unlockUi flag.
     */
    public final boolean isAnyAuthFromNotReady() {
        for (AuthPeer callback : this.authCallbacks) {
            if (!callback.isAuthenticated()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Examples: an authEnableStatus of 0 or 1 allows binding, while 2 allows neither binding nor
     * auth.
     */
    public final boolean isRemoteAllowBind() {
        int status = this.authEnableStatus;
        return status == 0 || status == 1;
    }
    //  去判断远端允许验证
    public boolean isRemoteAllowAuth() {
        return this.authEnableStatus == 1;
    }

    public boolean isRemoteAllowUnset() {
        return this.authEnableStatus == 0;
    }

    public boolean isRemoteKeyguardValid() {
        return remoteKeyguardStatus == 0;
    }

    /**
     * Unlike isReadyForUnlock, this checks only the local keyguard and asks
     * authStatus.isBindBlocked rather than isBindReady.
     */
    public boolean canFingerprintUnlock() {
        if (this.isValid && !this.authStatus.methods.isEmpty() && this.localKeyguardStatus == 0 && this.isRemoteAllowAuth() && this.authStatus.isBindBlocked()) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isRemoteAllowAuth, with validity added.
     */
    public boolean isRemoteAuthEnabled() {
        return this.isValid && this.authEnableStatus == 1;
    }

    /**
     * Method 5 is the fingerprint method, the one sendAuthAction sets when fingerprint has
     * priority.
     */
    public boolean isWaitingFingerprintUnlock() {
        TrustMessage.AuthActionMessage action = this.authActionHolder.getActionMessage();
        if (action == null) {
            MirrorLogger.debug3(TAG, "isWaitingFingerprintUnlock, action is null, return false");
            return false;
        }
        return action.method == 5;
    }

    public boolean isAuthing() {
        return this.authActionHolder.getActionMessage() != null;
    }

    /**
     * authStatus is only read when canBindForSide passes, and that already requires isValid. The
     * risk flag is what separates this method from canBindWithRisk.
     */
    public boolean canBindWithoutRisk(boolean isFingerAuth, boolean isPhone) {
        if (canBindForSide(isFingerAuth, isPhone) && !this.authStatus.isLocalRiskHigh())
            return true;
        return false;
    }

    public boolean canBindWithRisk(boolean isFingerAuth, boolean isPhone) {
        if (canBindForSide(isFingerAuth, isPhone) && this.authStatus.isLocalRiskHigh())
            return true;
        return false;
    }

    /**
     * canBind requires authEnableStatus 0 or 1, and isRemoteAuthEnabled requires 1. Together this
     * method and canBindWithRiskAuth hold only at status 1, and they are told apart by
     * isLocalRiskHigh.
     */
    public boolean canBindForPhone() {
        if (canBind() && !this.authStatus.isLocalRiskHigh() && isRemoteAuthEnabled())
            return true;
        return false;
    }

    public boolean canBindWithRiskAuth() {
        if (canBind() && authStatus.isLocalRiskHigh() && isRemoteAuthEnabled())
            return true;
        return false;
    }

    /**
     * The whole handler runs on the main thread. Events that arrive while no session is stored are
     * dropped without a report. By code: 0 is success, 3 cancel, 20 abort, 21 retry, and anything
     * else is an error.
     */
    public final void onAuthEvent(String deviceId, TrustMessage.AuthEventMessage msg) {
        Mirror.runOnMainThread(() -> {
            AuthPeer from = this.authActionHolder.getPeer();
            TrustMessage.AuthActionMessage action = this.authActionHolder.getActionMessage();
            if (from == null) {
                MirrorLogger.warn3(TAG, "from is null, ignore it");
                return;
            }
            if (action == null) {
                MirrorLogger.warn3(TAG, "action is null, ignore it");
                return;
            }
            // This is the peer's answer to the cancel that sendAuthAction sent for an older
            // action. The queued replacement is sent now, the session stays open, and nothing is
            // reported.
            if ((msg.code == 20 || msg.code == 3) && this.authActionHolder.isAuthorized()) {
                MirrorLogger.debug3(TAG, "there is a new auth event waiting to send");
                this.authActionHolder.clearAuthorized();
                sendMessage(deviceId, action);
                return;
            }
            // The session is cleared before callbacks run, so a callback or the retry below can
            // start a new session.
            this.authActionHolder.clear();
            if (msg.code == 0) {
                if (!isFingerprintAvailable()) {
                    MirrorLogger.debug3(TAG, "current fingerprint is not available, send status check request");
                    sendStatusAction(deviceId);
                }
                // Iterates a snapshot, so callbacks that add or remove themselves during
                // onAuthSuccess don't change this round.
                for (AuthEventCallback callback : new ArrayList<>(this.authCallbacks)) {
                    callback.onAuthSuccess(from, action);
                }
                this.downgradeGuard.unregister(Mirror.getApp());
            } else if (msg.code == 3) {
                // On a pad with fingerprint still available, a cancel re-sends the auth with
                // fingerprint priority. That opens a new session and registers the guard again.
                if (DeviceUtils2.isPad() && isFingerprintAvailable()) {
                    sendAuthAction(deviceId, from, true, true);
                }
                for (AuthEventCallback callback : this.authCallbacks) {
                    callback.onAuthCancelled();
                }
            } else if (msg.code == 20) {
                for (AuthEventCallback callback : this.authCallbacks) {
                    callback.onAuthAborted();
                }
            } else if (msg.code == 21) {
                // On devices that are not pads, a retry re-sends the auth, using fingerprint
                // priority only if fingerprint is still available.
                if (DeviceUtils2.isNotPad()) {
                    sendAuthAction(deviceId, from, isFingerprintAvailable(), true);
                }
                for (AuthEventCallback callback4 : this.authCallbacks) {
                    callback4.onAuthRetry();
                }
            } else {
                MirrorLogger.error3(TAG, "unknown auth event:" + msg);
                for (AuthEventCallback callback5 : this.authCallbacks) {
                    callback5.onAuthError();
                }
            }
            // Every event that closed the session is reported, with the fingerprint flag taken
            // from the closed action's method.
            reportAuthResult(deviceId, action.method == 5, msg.code);
            // The watch ends with the session, unless a retry above or a callback sent a new auth.
            if (this.authActionHolder.getActionMessage() == null) {
                this.downgradeGuard.unregister(Mirror.getApp());
            }
        });
    }


    /**
     * Unbind events are dropped before both reporting and dispatch. Codes other than 0, 3 and 2
     * are not reported but still reach the callbacks.
     */
    public final void onBindEvent(String device, TrustMessage.BindEventMessage msg) {
        if (msg.unbind) {
            MirrorLogger.warn3(TAG, "not support unbind!");
            return;
        }
        // The labels passed to the reporter mean success, cancel and failure.
        if (msg.code == 0) {
            TrustReporter.reportAuthorize(device, "成功");
        } else if (msg.code == 3) {
            TrustReporter.reportAuthorize(device, "取消");
        } else if (msg.code == 2) {
            TrustReporter.reportAuthorize(device, "失败");
        }
        // Reporting happens on the caller's thread; the callbacks are notified on the main thread.
        Mirror.runOnMainThread(() -> {
            for (BindEventCallback callback : bindCallbacks) {
                callback.onBindEvent(device, msg);
            }
        });
    }

    /**
     * deviceType is only logged. A status request goes out only when a pad connects to a peer that
     * FusionUtils says supports input.
     */
    public void onPhoneConnected(String deviceId, int deviceType) {
        boolean isPhone = FusionUtils.isSupportInput(deviceId);
        MirrorLogger.debug3(TAG, "onPhoneConnected: isPhone=" + isPhone + ", role=" + deviceType);
        if (isPhone && DeviceUtils2.isPad()) {
            // A new future makes waitForStatus wait for this connection's reply instead of seeing
            // the previous one as done.
            statusFuture = new ResultFuture<>();
            sendStatusAction(deviceId);
        }
    }

    /**
     * Clears every callback set, so screens must register again after the next connect. authStatus
     * keeps its last value, but isValid false blocks reading it.
     */
    public void onPhoneDisconnected() {
        MirrorLogger.debug3(TAG, "onPhoneDisconnected()");
        this.isValid = false;
        this.statusFuture = new ResultFuture<>();
        this.downgradeGuard.unregister(Mirror.getApp());
        this.authCallbacks.clear();
        this.bindCallbacks.clear();
        this.statusCallbacks.clear();
        this.verifyCallbacks.clear();
        this.waitForStatusCallbacks.clear();
    }

    @Override
    public void onServiceDisconnected() {
        MirrorLogger.info3(TAG, "bindService: serviceDisConnected");
    }

    /**
     * Message types outside the four trust events are only logged.
     */
    public void onReceiveMessage(String deviceId, TrustMessage msg) {
        MirrorLogger.debug3(TAG, "onReceiveMsg: " + msg);
        if (msg instanceof TrustMessage.StatusEventMessage) {
            onStatusEvent(deviceId, (TrustMessage.StatusEventMessage) msg);
        } else if (msg instanceof TrustMessage.BindEventMessage) {
            onBindEvent(deviceId, (TrustMessage.BindEventMessage) msg);
        } else if (msg instanceof TrustMessage.AuthEventMessage) {
            onAuthEvent(deviceId, (TrustMessage.AuthEventMessage) msg);
        } else if (msg instanceof TrustMessage.VerifyEventMessage) {
            onVerifyEvent(deviceId, (TrustMessage.VerifyEventMessage) msg);
        } else {
            MirrorLogger.warn3(TAG, "no need to handle");
        }
    }

    @Override
    public void onServiceConnected(int bindType) {
        MirrorLogger.info3(TAG, "bindService: serviceConnected");
        TrustSdk.getInstance().registerAuthUiListener(code -> {
            MirrorLogger.debug3(TAG, "on ShowUi called, code = " + code);
            AuthPeer from = this.authActionHolder.getPeer();
            if (from == null) {
                MirrorLogger.error3(TAG, "from is null");
                return;
            } else if (from.isAuthenticated()) {
                TrustSdk.getInstance().startAuthUi(from.getContext());
                return;
            }
            for (AuthPeer callback : this.authCallbacks) {
                if (callback.isRemote()) {
                    TrustSdk.getInstance().startAuthUi(callback.getContext());
                    return;
                }
            }
        });
    }

    /**
     * A code-0 reply replaces the cached status. A -2000 reply only refreshes authEnableStatus and
     * returns without completing statusFuture. Any other code is logged and changes nothing except
     * completing the future.
     */
    public final void onStatusEvent(String deviceId, TrustMessage.StatusEventMessage msg) {
        MirrorLogger.debug3(TAG, "onStatusEvent() called with: deviceId = [" + deviceId + "], msg = [" + msg + "]");
        if (msg.code == -2000) {
            this.authEnableStatus = msg.authEnableStatus;
            return;
        } else if (msg.code == 0) {
            this.authStatus = msg.authStatus;
            boolean hasFingerprint = false;
            // The scan stops at the first method 5, so hasFingerprintMethod is true if the peer
            // offers fingerprint among any of its methods.
            Iterator it = this.authStatus.methods.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (((AuthMethod) it.next()).method == 5) {
                    hasFingerprint = true;
                    break;
                }
            }
            this.hasFingerprintMethod = hasFingerprint;
            // The peer reports its own keyguard as local, so the two values swap sides when stored
            // here.
            this.remoteKeyguardStatus = msg.localKeyguardStatus;
            this.localKeyguardStatus = msg.remoteKeyguardStatus;
            this.authEnableStatus = msg.authEnableStatus;
            // Validity is worked out on the main thread and needs all three of these: unlock
            // feature 1 is offered, authCompatibility is 0, and supportVersion is at least 2.
            // Status callbacks run after isValid is set, whatever its value.
            Mirror.runOnMainThread(() -> {
                //  校验解锁 feature、兼容性和保底版本
                if (!msg.authFeatures.contains(1)) {
                    this.isValid = false;
                    MirrorLogger.warn3(TAG, "authFeatures doesn't contains FEATURE_UNLOCK_DEVICE");
                } else if (msg.authCompatibility != 0) {
                    this.isValid = false;
                    MirrorLogger.warn3(TAG, "authCompatibility != 0, authCompatibility: " + msg.authCompatibility);
                } else if (this.authStatus.supportVersion < 2) {
                    this.isValid = false;
                    MirrorLogger.warn3(TAG, "authSupportVersion < 2, authSupportVersion: " + this.authStatus.supportVersion);
                } else {
                    this.isValid = true;
                    MirrorLogger.debug3(TAG, "onStatusEvent() end,  mIsValid = true");
                }
                for (StatusEventCallback callback : this.statusCallbacks) {
                    callback.onStatusEvent(deviceId, msg);
                }
            });
        } else {
            MirrorLogger.error3(TAG, "status event code is not success, code: " + msg.code);
        }
        // Reached for code 0 and for error codes. The future and the wait callbacks are handled
        // here directly, while the validity check was handed to Mirror.runOnMainThread.
        this.statusFuture.setResult(Boolean.TRUE);
        notifyWaitForStatusCallbacks();
    }

    /**
     * Only unlock-feature (1) events with code 0 or 3 are forwarded, through a snapshot of the
     * callbacks. Everything else is dropped.
     */
    public final void onVerifyEvent(String deviceId, TrustMessage.VerifyEventMessage msg) {
        if (msg.feature == 1 && (msg.code == 0 || msg.code == 3)) {
            for (VerifyEventCallback callback : new ArrayList<>(this.verifyCallbacks)) {
                callback.onVerifyEvent(deviceId, msg);
            }
        }
    }

    public void removeAuthEventCallback(AuthEventCallback callback) {
        this.authCallbacks.remove(callback);
        MirrorLogger.debug3(TAG, "removeAuthEventCallback, callbacks size: " + this.authCallbacks.size());
    }

    public void removeBindEventCallback(BindEventCallback callback) {
        this.bindCallbacks.remove(callback);
        MirrorLogger.debug3(TAG, "removeBindEventCallback, callbacks size: " + this.bindCallbacks.size());
    }

    public void removeStatusEventCallback(StatusEventCallback callback) {
        this.statusCallbacks.remove(callback);
        MirrorLogger.debug3(TAG, "removeStatusEventCallback, callbacks size: " + this.statusCallbacks.size());
    }

    public void removeVerifyEventCallback(VerifyEventCallback callback) {
        this.verifyCallbacks.remove(callback);
        MirrorLogger.debug3(TAG, "removeVerifyEventCallback, callbacks size: " + this.verifyCallbacks.size());
    }

    public void removeWaitForStatusCallback(WaitForStatusCallback callback) {
        this.waitForStatusCallbacks.remove(callback);
        MirrorLogger.debug3(TAG, "removeWaitForStatusCallback, callbacks size: " + this.waitForStatusCallbacks.size());
    }

    /**
     * Codes 3 and 20 are both reported as cancel. Other non-zero codes are reported as failure
     * with the code appended, for example 7 becomes the failure label followed by "_7".
     */
    public final void reportAuthResult(String deviceId, boolean isFingers, int res) {
        if (res == 0) {
            TrustReporter.reportUnlock(deviceId, isFingers, "成功");
        } else if (res == 20 || res == 3) {
            TrustReporter.reportUnlock(deviceId, isFingers, "取消");
        } else {
            TrustReporter.reportUnlock(deviceId, isFingers, "失败_" + res);
        }
    }

    /**
     * Asks TrustRoleManager to bind the service before each send, then hands the message to
     * FusionUtils.
     */
    public void sendMessage(String deviceId, TrustMessage msg) {
        TrustRoleManager.getInstance().bindService();
        MirrorLogger.debug3(TAG, "send msg: " + msg + " to deviceId: " + deviceId);
        FusionUtils.sendMessage(msg, deviceId);
    }

    /**
     * Method 5 requests fingerprint and method 4 the other method. When uiUnlock is false, the
     * action goes out with cancel set and is neither stored as a session nor watched by the guard.
     */
    public void sendAuthAction(String deviceId,
                               AuthPeer from,
                               boolean fingerprintPriority,
                               boolean uiUnlock) {
        // Registered before every auth send; an auth event that ends the session, cancelAuth or a
        // disconnect unregisters it.
        if (uiUnlock) {
            this.downgradeGuard.register(Mirror.getApp());
        }
        TrustMessage.AuthActionMessage action = new TrustMessage.AuthActionMessage();
        action.feature = 1;
        action.cancel = !uiUnlock;
        action.method = fingerprintPriority ? 5 : 4;
        // Any unauthenticated auth callback makes the peer show its unlock UI.
        action.unlockUi = isAnyAuthFromNotReady();
        action.notCheckSetting = from.isAuthenticated() && DeviceUtils2.isNotPad();
        RemoteTrustExtras remoteTrustExtras = new RemoteTrustExtras();
        // Example: a non-pad device with one remote callback, fingerprint priority and an
        // unauthenticated peer gets externalCall true and the half-window title. With zero remote
        // callbacks, the same peer gets externalCall false and the auth title.
        remoteTrustExtras.externalCall = from.isAuthenticated() || (getHalfWindowCount() == 1 && fingerprintPriority);
        // Pads always use the screen tip. Other devices use the full auth title only when there is
        // no half window and fingerprint has priority, and the half-window title otherwise; both
        // include the local device name.
        remoteTrustExtras.remoteSideTitle = DeviceUtils2.isPad() ? Mirror.getApp().getString(R.string.auth_screen_tip) : getHalfWindowCount() == 0 && fingerprintPriority ? Mirror.getApp().getString(R.string.auth_title_message, LyraUtils.getLocalDeviceName(from.getContext())) : Mirror.getApp().getString(R.string.auth_half_window_title_message, LyraUtils.getLocalDeviceName(from.getContext()));
        remoteTrustExtras.cancelIsTimeout = DeviceUtils2.isNotPad();

        // The extras travel as a JSON string inside the action.
        action.extras = new Gson().toJson(remoteTrustExtras);
        MirrorLogger.debug3(TAG, "sendAuthAction: from = " + from.getAuthFromName() + ", fingerPriority=" + fingerprintPriority + ", auth=" + uiUnlock + ", unlockUi=" + action.unlockUi + ", extras = " + action.extras + ", getHalfWindowCount() = " + getHalfWindowCount());
        if (uiUnlock) {
            // An older session is not replaced directly. Its copy is sent as a cancel, and the new
            // action is stored as authorized until onAuthEvent sees code 3 or 20 and sends it.
            if (this.authActionHolder.getActionMessage() != null) {
                MirrorLogger.debug3(TAG, "there is an old auth action, cancel the old one first");
                TrustMessage.AuthActionMessage cancel = TrustMessage.AuthActionMessage.copyFrom(this.authActionHolder.getActionMessage());
                cancel.cancel = true;
                this.authActionHolder.setAuthorizedSession(from, action);
                sendMessage(deviceId, cancel);
                return;
            }
            // Storing the session before sending lets an early auth event find its peer and
            // action.
            this.authActionHolder.setSession(from, action);
        }
        sendMessage(deviceId, action);
    }

    public void addAuthEventCallback(AuthEventCallback callback) {
        this.authCallbacks.add(callback);
        MirrorLogger.debug3(TAG, "addAuthEventCallback, callbacks size: " + this.authCallbacks.size());
    }

    /**
     * Asks only for feature 1, the one onStatusEvent requires; the local connected device is
     * cleared after the request goes out.
     */
    public void sendStatusAction(String deviceId) {
        TrustMessage.StatusActionMessage statusActionMessage = new TrustMessage.StatusActionMessage();
        statusActionMessage.authFeatures = new ArrayList<>();
        statusActionMessage.authFeatures.add(1);
        statusActionMessage.passwordFeatures = new ArrayList<>();
        statusActionMessage.eventMode = 1;
        sendMessage(deviceId, statusActionMessage);
        LocalTrustManager.getInstance().clearConnectedDevice();
        MirrorLogger.debug3(TAG, "sendStatusAction");
    }

    public void addBindEventCallback(BindEventCallback callback) {
        this.bindCallbacks.add(callback);
        MirrorLogger.debug3(TAG, "addBindEventCallback, callbacks size: " + this.bindCallbacks.size());
    }

    //  重置状态等待，并重新发送状态请求
    public void restartStatusCheck(String deviceId) {
        // Installing the new future before sending means a reply to the new request completes it,
        // not the discarded one.
        this.statusFuture = new ResultFuture<>();
        sendStatusAction(deviceId);
    }

    public void addStatusEventCallback(StatusEventCallback callback) {
        this.statusCallbacks.add(callback);
        MirrorLogger.debug3(TAG, "addStatusEventCallback, callbacks size: " + this.statusCallbacks.size());
    }

    /**
     * True for risk codes 3, 4 and 5, which come from localRisk 3, 1 and 2. It is false for 0 and
     * for an invalid status (-1).
     */
    public boolean canRemoveRiskByPad() {
        int localRisk = getRiskStatus();
        MirrorLogger.debug3(TAG, "canRemoveRiskByPad called(), riskStatus = " + localRisk);
        return localRisk == 3 || localRisk == 5 || localRisk == 4;
    }

    public void addVerifyEventCallback(VerifyEventCallback callback) {
        this.verifyCallbacks.add(callback);
        MirrorLogger.debug3(TAG, "addVerifyEventCallback, callbacks size: " + this.verifyCallbacks.size());
    }

    public boolean updateIsSupportAuth(DeviceStatusMessage deviceStatusMessage) {
        // Only the lowest bit of extra counts: extra 3 gives true, and extra 2 gives false.
        this.isSupportAuth = ((deviceStatusMessage.extra & 1L) == 1L);
        MirrorLogger.debug3(TAG, "updateIsSupportAuth:" + this.isSupportAuth);
        return this.isSupportAuth;
    }

    public void addWaitForStatusCallback(WaitForStatusCallback callback) {
        this.waitForStatusCallbacks.add(callback);
        MirrorLogger.debug3(TAG, "addWaitForStatusCallback, callbacks size: " + this.waitForStatusCallbacks.size());
    }

    /**
     * doKeyguard always runs on the main thread, whether the status arrives, the wait times out or
     * the wait fails.
     */
    public void waitForStatus(long timeoutMills, Runnable doKeyguard) {
        // When status is already in, the wait callbacks are not notified again, since
        // onStatusEvent already notified them.
        if (this.statusFuture.isDone()) {
            MirrorLogger.debug3(TAG, "hasStatus is true, invoke callback");
            Mirror.runOnMainThread(doKeyguard::run);
            return;
        }
        MirrorLogger.debug3(TAG, "waitForStatus started");
        long start = System.currentTimeMillis();
        // The blocking get runs on a named background task. It reads statusFuture when the task
        // runs, so a restart before then is waited on instead.
        Mirror.runNamedTask("waitForStatus", () -> {
            try {
                this.statusFuture.get(timeoutMills, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                MirrorLogger.error2(TAG, "waitForStatus: ExecutionException", e);
            } catch (InterruptedException e2) {
                MirrorLogger.error2(TAG, "waitForStatus: InterruptedException", e2);
            } catch (TimeoutException e3) {
                MirrorLogger.error3(TAG, "waitForStatus: TimeoutException");
            }
            MirrorLogger.debug3(TAG, "waitForStatus: " + (System.currentTimeMillis() - start) + "ms");
            // doKeyguard runs before the wait callbacks. After a timeout they receive
            // statusReceived false.
            Mirror.runOnMainThread(() -> {
                doKeyguard.run();
                this.notifyWaitForStatusCallbacks();
            });
        });
    }

    /**
     * Runs on the caller's thread and reads isDone again for each callback.
     */
    public final void notifyWaitForStatusCallbacks() {
        boolean remoteAllowAuth = isRemoteAllowAuth();
        MirrorLogger.debug3(TAG, "mHasReceivedStatusEvent = " + this.statusFuture.isDone() + ", isRemoteAllowAuth = " + remoteAllowAuth);
        for (WaitForStatusCallback callback : this.waitForStatusCallbacks) {
            callback.onWaitForStatus(this.statusFuture.isDone(), remoteAllowAuth);
        }
    }

    public boolean canAuth() {
        return canAuthCheck(false);
    }

    /**
     * Checks run in a fixed order and the first failure is logged. Passing requires a bind that is
     * already ready and no risk. skipRemoteCheck drops only the authEnableStatus 1 requirement.
     */
    public boolean canAuthCheck(boolean skipRemoteCheck) {
        if (!this.isValid) {
            MirrorLogger.error3(TAG, "can't auth because mIsValid is false");
            return false;
        } else if (this.authStatus.methods.isEmpty()) {
            MirrorLogger.error3(TAG, "can't auth because mAuthStatus.methods is empty");
            return false;
        } else if (!isKeyguardStatusValid()) {
            MirrorLogger.error3(TAG, "can't auth because keyguardStatus is invalid");
            return false;
        } else if (!skipRemoteCheck && !isRemoteAllowAuth()) {
            MirrorLogger.error3(TAG, "can't auth because remoteAllowAuth is false");
            return false;
        } else if (!this.authStatus.isBindReady()) {
            MirrorLogger.error3(TAG, "can't auth because bindReady isn't true");
            return false;
        } else if (!this.authStatus.hasRisk()) {
            return true;
        } else {
            MirrorLogger.error3(TAG, "can't auth because mAuthStatus.hasRisk is true");
            return false;
        }
    }

    //  这属于 "未绑定 -> 可以绑定" 的可绑定状态
    public boolean canBind() {
        // This is the reverse of canAuthCheck: a bind that is already ready blocks binding here.
        if (!this.isValid) {
            MirrorLogger.error3(TAG, "can't bind because mIsValid is false");
            return false;
        } else if (!isKeyguardStatusValid()) {
            MirrorLogger.error3(TAG, "can't bind because keyguardStatus is invalid");
            return false;
        } else if (!isRemoteAllowBind()) {
            MirrorLogger.error3(TAG, "can't bind because remoteAllowBind is false");
            return false;
        } else if (!authStatus.isBindReady()) {
            return true;
        } else {
            MirrorLogger.error3(TAG, "can't bind because bindReady is true");
            return false;
        }
    }

    //  判断单侧
    public boolean canBindForSide(boolean isFingerAuth, boolean isPhone) {
        MirrorLogger.debug3(TAG, "canBind isSubScreen:" + isFingerAuth + ", isPhone:" + isPhone);
        // When isPhone is false both flags are false, so every check after validity fails and the
        // method returns false.
        boolean isMain = (!isFingerAuth) && isPhone;
        boolean isMinor = isFingerAuth && isPhone;
        if (!this.isValid) {
            MirrorLogger.error3(TAG, "can't bind because mIsValid is false");
            return false;
        } else if (!isKeyguardStatusValid()) {
            MirrorLogger.error3(TAG, "can't bind because keyguardStatus is invalid");
            return false;
        } else if (!this.authStatus.isBindReady() && isMinor) {
            MirrorLogger.debug3(TAG, "sub&!bindReady&isPhone can bind");
            return true;
        } else if (!this.authStatus.isBindReady() && isMain && isRemoteAllowBind()) {
            MirrorLogger.debug3(TAG, "main&!bindReady&isRemoteAllowBind can bind");
            return true;
        } else if (isMain && isRemoteAllowUnset()) {
            MirrorLogger.debug3(TAG, "main&isRemoteAllowUnset can bind");
            return true;
        } else {
            MirrorLogger.warn3(TAG, "can't bind mAuthStatus.bindReady():" + this.authStatus.isBindReady() + "," + this.authStatus.toString()
                    + ", isRemoteAllowUnset:" + isRemoteAllowUnset() + ", isPhoneMain:" + isMain);
            return false;
        }
    }

    /**
     * from is the target device id for the cancel message.
     */
    public void cancelAuth(String from) {
        MirrorLogger.debug3(TAG, "cancelAuth called");
        TrustMessage.AuthActionMessage action = this.authActionHolder.getActionMessage();
        // The session and guard are cleared before the cancel is sent, so an auth event the peer
        // sends back finds no session and is ignored.
        this.authActionHolder.clear();
        this.downgradeGuard.unregister(Mirror.getApp());
        if (action != null) {
            TrustMessage.AuthActionMessage copy = TrustMessage.AuthActionMessage.copyFrom(action);
            copy.cancel = true;
            sendMessage(from, copy);
            // Callbacks receive onAuthAborted only when the cancelled action was a fingerprint
            // auth; other cancels notify nobody.
            boolean isFinger = copy.method == 5;
            Mirror.runOnMainThread(() -> {
                for (AuthEventCallback it : this.authCallbacks) {
                    if (isFinger) {
                        it.onAuthAborted();
                    }
                }
            });
            return;
        }
        MirrorLogger.debug3(TAG, "not authing, so don't need to cancel auth");
    }

    /**
     * Requires valid status, at least one method, both keyguards valid, authEnableStatus 1 and a
     * bind that is ready, but unlike canAuthCheck it does not test risk.
     */
    public boolean isReadyForUnlock() {
        if (this.isValid && !this.authStatus.methods.isEmpty() && isKeyguardStatusValid() && isRemoteAllowAuth() && this.authStatus.isBindReady()) {
            return true;
        }
        return false;
    }

    /**
     * Always a bind, never an unbind, for the unlock feature (1). Declining sets cancel.
     */
    public TrustMessage.BindActionMessage createBindActionMessage(boolean bind, int reason, boolean notCheckSetting) {
        TrustMessage.BindActionMessage msg = new TrustMessage.BindActionMessage();
        msg.unbind = false;
        msg.cancel = !bind;
        msg.feature = 1;
        msg.reason = reason;
        msg.unlockUi = true;
        msg.notCheckSetting = notCheckSetting;
        return msg;
    }

    /**
     * Returns -1 until a code-0 status has stored authStatus.
     */
    public int getAuthMode() {
        return this.authStatus == null ? -1 : this.authStatus.bindStatus;
    }

    /**
     * Counts the auth callbacks whose peer is remote. sendAuthAction uses the count to pick
     * externalCall and the title.
     */
    public final int getHalfWindowCount() {
        int count = 0;
        for (AuthPeer callback : this.authCallbacks) {
            if (callback.isRemote()) {
                MirrorLogger.debug3(TAG, callback.getAuthFromName() + " is half window");
                count++;
            }
        }
        return count;
    }

    public interface VerifyEventCallback {
        void onVerifyEvent(String deviceId, TrustMessage.VerifyEventMessage verifyEventMessage);
    }

    /**
     * Cancel, abort, retry, success and error each come from onAuthEvent codes 3, 20, 21, 0 and
     * unknown codes; abort also comes from cancelAuth, and downgrade comes from the guard.
     */
    public interface AuthEventCallback extends AuthPeer {
        void onAuthCancelled();

        void onAuthAborted();

        void onAuthRetry();

        void onAuthSuccess(AuthPeer from, TrustMessage.AuthActionMessage action);

        void onAuthError();

        void onDowngraded();
    }

    public interface BindEventCallback {
        void onBindEvent(String deviceId, TrustMessage.BindEventMessage bindEventMessage);
    }

    /**
     * statusReceived is false when a wait ended by timeout or error.
     */
    public interface WaitForStatusCallback {
        void onWaitForStatus(boolean statusReceived, boolean remoteAllowAuth);
    }

    public interface StatusEventCallback {
        void onStatusEvent(String deviceId, TrustMessage.StatusEventMessage statusEventMessage);
    }
}
