package app.remoteauth;

import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Log;

import com.xiaomi.trustservice.IMiRemoteAuthCallback;

import java.util.Collections;
import java.util.Map;

import app.remoteauth2.RemoteAuthServiceCallback;

import remoteauth.AuthType;
import remoteauth.QuickAuthState;

import remotepassword.PasswordState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that asks the trust service whether a device supports auth, and caches full results by
 * device ID.
 */
public class RemoteAuthQuery {
    public static RemoteAuthQuery instance;
    /**
     * Static and shared. Each full result for an ID replaces the earlier entry, and nothing here
     * removes entries.
     */
    public static Map quickAuthCache = Collections.synchronizedMap(new ArrayMap());
    public RemoteAuthManager callback = null;
    public BindResultCallback service = null;
    public RemoteAuthServiceCallback statusCallback = new RemoteAuthServiceCallback.Stub() {
        @Override
        public IMiRemoteAuthCallback getCallback() {
            return null;
        }

        @Override
        public void onResult(String str) {
            Log.d("MiTrustService/SDK", "statusResult");
            // Results that arrive while no callback is registered are dropped.
            if (RemoteAuthQuery.this.service == null) {
                Log.d("MiTrustService/SDK", "mCallback is null");
                return;
            }
            String str2 = null;
            try {
                JSONObject jSONObject = new JSONObject(str);
                AuthResult authResult = new AuthResult(-1);
                // A quick result only refreshes the cached status of a known device.
                if (jSONObject.has("isQuickResult")) {
                    str2 = jSONObject.getString("deviceID");
                    // The cached object is changed in place, so anyone already holding it sees the
                    // new local status.
                    if (RemoteAuthQuery.quickAuthCache.containsKey(str2)) {
                        ((AuthResult) RemoteAuthQuery.quickAuthCache.get(str2)).localStatus = jSONObject.getInt("localAuthStatus");
                        ((AuthResult) RemoteAuthQuery.quickAuthCache.get(str2)).quickState.localRiskStatus = jSONObject.getInt("quickRemoteAuthLocalRiskStatus");
                        RemoteAuthQuery.this.service.onResult((AuthResult) RemoteAuthQuery.quickAuthCache.get(str2));
                        return;
                    }
                    // For an unknown device the caller gets an empty result with errorCode -1.
                    RemoteAuthQuery.this.service.onResult(authResult);
                    return;
                }
                // Without an errorCode key the code stays -1, so the result is forwarded unparsed
                // and uncached.
                if (jSONObject.has("errorCode")) {
                    authResult.errorCode = jSONObject.getInt("errorCode");
                }
                if (authResult.errorCode == 0) {
                    str2 = jSONObject.getString("deviceID");
                    authResult.localStatus = jSONObject.getInt("localAuthStatus");
                    authResult.remoteStatus = jSONObject.getInt("remoteAuthStatus");
                    authResult.quickState.isSupport = jSONObject.getBoolean("quickRemoteAuthisSupport");
                    QuickAuthState quickAuthState = authResult.quickState;
                    if (quickAuthState.isSupport) {
                        quickAuthState.version = jSONObject.getInt("quickRemoteAuthVersion");
                        authResult.quickState.localRiskStatus = jSONObject.getInt("quickRemoteAuthLocalRiskStatus");
                        authResult.quickState.remoteRiskStatus = jSONObject.getInt("quickRemoteAuthRemoteRiskStatus");
                        authResult.quickState.bindStatus = jSONObject.getInt("quickRemoteAuthBindStatus");
                        // Strengths and auth types are read only when remoteStatus is 0 or 2.
                        if (authResult.remoteStatus == 0 || authResult.remoteStatus == 2) {
                            authResult.quickState.maxStrength = jSONObject.getInt("quickRemoteAuthMaxStrength");
                            authResult.quickState.minStrength = jSONObject.getInt("quickRemoteAuthMinStrength");
                            // A type is added only when both its flag key and its strength key are
                            // present. A flag alone is ignored.
                            if (jSONObject.has("typePattern") && jSONObject.has("typePatternStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(1, jSONObject.getInt("typePatternStrength")));
                            }
                            if (jSONObject.has("typePin") && jSONObject.has("typePinStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(3, jSONObject.getInt("typePinStrength")));
                            }
                            if (jSONObject.has("typePassword") && jSONObject.has("typePasswordStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(4, jSONObject.getInt("typePasswordStrength")));
                            }
                            if (jSONObject.has("typeFinger") && jSONObject.has("typeFingerStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(5, jSONObject.getInt("typeFingerStrength")));
                            }
                            if (jSONObject.has("typeFace") && jSONObject.has("typeFaceStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(6, jSONObject.getInt("typeFaceStrength")));
                            }
                            if (jSONObject.has("typeHybrid") && jSONObject.has("typeHybridStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(7, jSONObject.getInt("typeHybridStrength")));
                            }
                        }
                    }
                    authResult.passwordState.isSupport = jSONObject.getBoolean("remotePasswordisSupport");
                    PasswordState passwordState = authResult.passwordState;
                    if (passwordState.isSupport) {
                        passwordState.version = jSONObject.getInt("remotePasswordVersion");
                        authResult.passwordState.localRiskStatus = jSONObject.getInt("remotePasswordLocalRiskStatus");
                        authResult.passwordState.remoteRiskStatus = jSONObject.getInt("remotePasswordRemoteRiskStatus");
                    }
                    // Password type and length are read only when localStatus is 0 or 2.
                    if (authResult.localStatus == 0 || authResult.localStatus == 2) {
                        authResult.passwordState.passwordType = jSONObject.getInt("localPasswordType");
                        authResult.passwordState.passwordLength = jSONObject.getInt("localPasswordLength");
                    }
                    RemoteAuthQuery.quickAuthCache.put(str2, authResult);
                }
                RemoteAuthQuery.this.service.onResult(authResult);
            } catch (JSONException e) {
                Log.d("MiTrustService/SDK", "error:" + e);
            }
        }
    };

    public RemoteAuthQuery(RemoteAuthManager remoteAuthManager) {
        Log.d("MiTrustService/SDK", "RemoteAuthQuery");
        this.callback = remoteAuthManager;
    }

    /**
     * The first manager passed in wins, and later arguments are ignored.
     */
    public static RemoteAuthQuery getInstance(RemoteAuthManager remoteAuthManager) {
        if (instance == null) {
            instance = new RemoteAuthQuery(remoteAuthManager);
        }
        return instance;
    }

    public void getSupportStatus(DeviceInfo deviceInfo, BindResultCallback bindResultCallback) {
        Log.d("MiTrustService/SDK", "getSupportStatus");
        if (bindResultCallback == null) {
            Log.d("MiTrustService/SDK", "callback is null");
            return;
        }
        // Replaces any earlier callback, so with overlapping calls only the latest caller receives
        // results.
        this.service = bindResultCallback;
        if (this.callback.remoteAuthService != null) {
            JSONObject jSONObject = new JSONObject();
            try {
                // Quick mode is requested only for cached devices, because a quick result can only
                // update an existing cache entry.
                if (deviceInfo.isQuickMode() && quickAuthCache.containsKey(deviceInfo.getDeviceId())) {
                    jSONObject.put("quickMode", true);
                }
                jSONObject.put("deviceId", deviceInfo.getDeviceId());
                this.callback.remoteAuthService.authenticate(jSONObject.toString(), this.statusCallback);
            } catch (JSONException | RemoteException e) {
                Log.d("MiTrustService/SDK", "call RemoteAuth error:" + e);
            }
        } else if (this.callback.remoteAuth != null) {
            // The legacy service only supports remote passwords.
            AuthResult authResult = new AuthResult(6);
            authResult.quickState.isSupport = false;
            authResult.passwordState.isSupport = true;
            // Cached like a full result, so the device counts as known on later calls.
            quickAuthCache.put(deviceInfo.getDeviceId(), authResult);
            this.service.onResult(authResult);
        } else {
            Log.d("MiTrustService/SDK", "service not connected");
            // 256 is reported when neither service interface is bound.
            this.service.onResult(new AuthResult(256));
        }
    }
}
