// Stand-in for the OS trust service (package com.xiaomi.trustservice): answers remote password checks
// and device status from its own state. The lock screen password is system property
// "persist.trust.password" (empty: none set) and its kind "persist.trust.password_type" (1 gesture,
// 3 numeric, 4 alphanumeric); five wrong tries lock it out. A device's status is 0 (trusted) for the
// trusted peers of the connection service and for devices added with trustDevice, else 1.
package com.xiaomi.trustservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import continuity.LoopbackConnectionService;

public class TrustServiceStandIn extends Service {
    public static final int RESULT_OK = 0;
    public static final int RESULT_WRONG = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_LOCKOUT = 3;
    public static final int CANCEL_BY_CALLER = 1;
    public static final int MAX_TRIES = 5;

    private static final Set<String> TRUSTED = ConcurrentHashMap.newKeySet();
    private static RemoteAuth remoteAuth;
    private static DeviceStatus deviceStatus;

    public static synchronized RemoteAuth remoteAuth() {
        if (remoteAuth == null) {
            remoteAuth = new RemoteAuth();
        }
        return remoteAuth;
    }

    public static synchronized DeviceStatus deviceStatus(Context context) {
        if (deviceStatus == null) {
            deviceStatus = new DeviceStatus(context.getApplicationContext());
        }
        return deviceStatus;
    }

    public static void trustDevice(String deviceId) {
        TRUSTED.add(deviceId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (IMiDeviceStatusService.DESCRIPTOR.equals(intent.getAction())) {
            return deviceStatus(this).asBinder();
        }
        return remoteAuth().asBinder();
    }

    /** Remote password check: one pending request at a time, answered by checkPassword. */
    public static class RemoteAuth extends IMiRemoteAuth.Stub {
        private IMiRemoteAuthUICallback ui;
        private IMiRemoteAuthCallback pending;
        private String pendingCaller;
        private int wrongTries;

        private static String password() {
            return SystemProperties.get("persist.trust.password", "");
        }

        @Override
        public synchronized void callRemoteAuth(String callerId, IMiRemoteAuthCallback callback, int businessType, int level)
                throws RemoteException {
            if (password().isEmpty()) {
                callback.onCheckResult(RESULT_ERROR);
                return;
            }
            if (wrongTries >= MAX_TRIES) {
                callback.onCheckResult(RESULT_LOCKOUT);
                return;
            }
            if (pending != null) {
                pending.onCancel(CANCEL_BY_CALLER);
            }
            pending = callback;
            pendingCaller = callerId;
            if (ui != null) {
                ui.onShowAuthInputUI(SystemProperties.getInt("persist.trust.password_type", 3), password().length());
            }
        }

        @Override
        public synchronized void cancel(String token) throws RemoteException {
            if (pending != null && (token == null || token.equals(pendingCaller))) {
                pending.onCancel(CANCEL_BY_CALLER);
                pending = null;
                pendingCaller = null;
            }
        }

        @Override
        public synchronized void registerUICallback(IMiRemoteAuthUICallback callback) {
            ui = callback;
        }

        @Override
        public synchronized void checkPassword(byte[] password) throws RemoteException {
            int result;
            if (wrongTries >= MAX_TRIES) {
                result = RESULT_LOCKOUT;
            } else if (password().equals(new String(password, StandardCharsets.UTF_8))) {
                wrongTries = 0;
                result = RESULT_OK;
            } else {
                wrongTries++;
                result = wrongTries >= MAX_TRIES ? RESULT_LOCKOUT : RESULT_WRONG;
            }
            if (ui != null) {
                ui.onResult(result);
            }
            if (pending != null && result != RESULT_WRONG) {
                pending.onCheckResult(result);
                pending = null;
                pendingCaller = null;
            }
        }
    }

    /** Device status: trusted (0) or not (1), with the device's id echoed back. */
    public static class DeviceStatus extends IMiDeviceStatusService.Stub {
        private final Context context;

        DeviceStatus(Context context) {
            this.context = context;
        }

        @Override
        public void getDeviceStatus(String deviceId, IMiDeviceStatusCallback callback, int businessType, boolean showUi)
                throws RemoteException {
            boolean trusted = TRUSTED.contains(deviceId)
                    || LoopbackConnectionService.get(context).getPeers().containsKey(deviceId);
            callback.onResult(deviceId, trusted ? 0 : 1, trusted ? "trusted" : "unknown device");
        }
    }
}
