// Stand-in for the OS trust service (package com.xiaomi.trustservice): answers remote password checks
// and device status from its own state. The lock screen password is system property
// "persist.trust.password" (empty: none set) and its kind "persist.trust.password_type" (1 gesture,
// 3 numeric, 4 alphanumeric); five wrong tries lock it out. A device's status is 0 (trusted) for the
// trusted peers of the connection service, else 1. The newer
// JSON interface (RemoteAuthJson) answers support status, bind (enroll), remote and risk auth from the
// same password, the devices bound to it and a local risk flag ("persist.trust.local_risk", 1: risk).
package com.xiaomi.trustservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemProperties;

import org.json.JSONException;
import org.json.JSONObject;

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

    private static RemoteAuth remoteAuth;
    private static DeviceStatus deviceStatus;
    private static RemoteAuthJson remoteAuthJson;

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

    public static synchronized RemoteAuthJson remoteAuthJson() {
        if (remoteAuthJson == null) {
            remoteAuthJson = new RemoteAuthJson();
        }
        return remoteAuthJson;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (IMiDeviceStatusService.DESCRIPTOR.equals(intent.getAction())) {
            return deviceStatus(this).asBinder();
        }
        if (RemoteAuthJson.DESCRIPTOR.equals(intent.getAction())) {
            return remoteAuthJson();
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
            boolean trusted = LoopbackConnectionService.get(context).getPeers().containsKey(deviceId);
            callback.onResult(deviceId, trusted ? 0 : 1, trusted ? "trusted" : "unknown device");
        }
    }

    /**
     * The newer interface (descriptor ...remoteauthservice.IMiRemoteAuthService): each request is a JSON
     * string; the answer goes back as one JSON string through the callback binder's code 2.
     */
    public static class RemoteAuthJson extends Binder {
        public static final String DESCRIPTOR = "com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthService";
        private static final String CALLBACK = DESCRIPTOR + "Callback";
        private static final String UI_CALLBACK = DESCRIPTOR + "UICallback";
        private final Set<String> bound = ConcurrentHashMap.newKeySet();
        private IBinder uiCallback;
        private int localRisk = SystemProperties.getInt("persist.trust.local_risk", 0);

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            try {
                JSONObject request = new JSONObject(data.readString());
                switch (code) {
                    case 2:
                        answer(data.readStrongBinder(), CALLBACK, authenticate(request));
                        break;
                    case 7:
                        answer(data.readStrongBinder(), CALLBACK, enroll(request));
                        break;
                    case 9:
                        synchronized (this) {
                            uiCallback = data.readStrongBinder();
                        }
                        break;
                    case 8:
                        if ("cancelBindRemote".equals(request.optString("cancelType"))) {
                            bound.remove(request.optString("deviceId"));
                        }
                        break;
                    case 3:
                    case 4:
                        data.readStrongBinder();
                        break;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            reply.writeNoException();
            return true;
        }

        private static int passwordType() {
            return SystemProperties.getInt("persist.trust.password_type", 3);
        }

        /** The strength of the one way this device is unlocked: pattern 1, PIN 2, password 3. */
        private static int strength() {
            return passwordType() == 1 ? 1 : passwordType() == 3 ? 2 : 3;
        }

        /** 0 when the request may go on, else the error: no password (RESULT_ERROR) or locked out. */
        private static int passwordCheck() {
            if (RemoteAuth.password().isEmpty()) {
                return RESULT_ERROR;
            }
            return remoteAuth().wrongTries >= MAX_TRIES ? RESULT_LOCKOUT : RESULT_OK;
        }

        private JSONObject authenticate(JSONObject request) throws JSONException, RemoteException {
            String deviceId = request.optString("deviceId");
            int keyguard = RemoteAuth.password().isEmpty() ? 1 : 0;
            JSONObject result = new JSONObject();
            if ("remoteAuthRisk".equals(request.optString("checkPasswordType"))) {
                int error = passwordCheck();
                if (error == RESULT_OK) {
                    localRisk = 0;
                }
                return result.put("errorCode", error).put("remoteAuthResult", error == RESULT_OK);
            }
            if (request.has("authType")) {
                int error = passwordCheck();
                if (error == RESULT_OK && (!bound.contains(deviceId) || request.optInt("minStrength") > strength())) {
                    error = RESULT_ERROR;
                }
                if (error == RESULT_OK && request.optBoolean("unlockUI")) {
                    showUi(RESULT_OK);
                }
                return result.put("errorCode", error).put("remoteAuthResult", error == RESULT_OK);
            }
            result.put("deviceID", deviceId).put("localAuthStatus", keyguard).put("quickRemoteAuthLocalRiskStatus", localRisk);
            if (request.optBoolean("quickMode")) {
                return result.put("isQuickResult", true);
            }
            String type = passwordType() == 1 ? "typePattern" : passwordType() == 3 ? "typePin" : "typePassword";
            return result.put("errorCode", RESULT_OK).put("remoteAuthStatus", keyguard)
                    .put("quickRemoteAuthisSupport", true).put("quickRemoteAuthVersion", 2)
                    .put("quickRemoteAuthRemoteRiskStatus", 0)
                    .put("quickRemoteAuthBindStatus", bound.contains(deviceId) ? 0 : 1)
                    .put("quickRemoteAuthMaxStrength", strength()).put("quickRemoteAuthMinStrength", strength())
                    .put(type, true).put(type + "Strength", strength())
                    .put("remotePasswordisSupport", true).put("remotePasswordVersion", 1)
                    .put("remotePasswordLocalRiskStatus", localRisk).put("remotePasswordRemoteRiskStatus", 0)
                    .put("localPasswordType", passwordType()).put("localPasswordLength", RemoteAuth.password().length());
        }

        private JSONObject enroll(JSONObject request) throws JSONException, RemoteException {
            int error = passwordCheck();
            if (error == RESULT_OK) {
                if (request.optBoolean("unlockUI")) {
                    showUi(RESULT_OK);
                }
                bound.add(request.getString("deviceId"));
            }
            return new JSONObject().put("errorCode", error);
        }

        /** Asks the registered quick-auth UI listener to show the service's auth UI. */
        private void showUi(int code) throws JSONException, RemoteException {
            IBinder ui;
            synchronized (this) {
                ui = uiCallback;
            }
            if (ui != null) {
                answer(ui, UI_CALLBACK, new JSONObject().put("error_code", code));
            }
        }

        private static void answer(IBinder callback, String descriptor, JSONObject result) throws RemoteException {
            if (callback == null) {
                return;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor);
                data.writeString(result.toString());
                callback.transact(2, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
