/*
 * Asks the bound trust service for a device's support status and turns the JSON reply into an
 * AuthResult for the caller's callback. getSupportStatus stores the callback and picks a path from
 * the manager's proxies. The newer service gets a JSON request that is answered through
 * statusCallback, the legacy service gets a fixed password-only result at once, and with neither
 * bound an error result is returned. Full successful replies are cached per device in a static
 * map, and a later quick reply updates that cached entry instead of building a new one.
 */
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

public class RemoteAuthQuery {
    public static RemoteAuthQuery instance;
    /**
     * Shared by all instances, keyed by device id, with AuthResult values. This class only adds
     * entries and updates them in place.
     */
    public static Map quickAuthCache = Collections.synchronizedMap(new ArrayMap());
    public RemoteAuthManager authManager = null;
    /**
     * Overwritten on each getSupportStatus call, so with overlapping queries every reply goes to
     * the latest callback.
     */
    public BindResultCallback resultCallback = null;
    public RemoteAuthServiceCallback statusCallback = new RemoteAuthServiceCallback.Stub() {
        @Override
        public IMiRemoteAuthCallback getCallback() {
            return null;
        }

        @Override
        public void onResult(String resultJson) {
            Log.d("MiTrustService/SDK", "statusResult");
            // Without a callback, the reply is dropped unparsed.
            if (RemoteAuthQuery.this.resultCallback == null) {
                Log.d("MiTrustService/SDK", "mCallback is null");
                return;
            }
            String deviceId = null;
            try {
                JSONObject jsonObject = new JSONObject(resultJson);
                AuthResult authResult = new AuthResult(-1);
                // A quick result only refreshes the cached status of a known device.
                if (jsonObject.has("isQuickResult")) {
                    deviceId = jsonObject.getString("deviceID");
                    // For a cached device, localStatus and the local risk status are overwritten
                    // in place and the same cached object is delivered, so anyone already holding
                    // it sees the change. An uncached device gets a default AuthResult with
                    // errorCode -1.
                    if (RemoteAuthQuery.quickAuthCache.containsKey(deviceId)) {
                        ((AuthResult) RemoteAuthQuery.quickAuthCache.get(deviceId)).localStatus = jsonObject.getInt("localAuthStatus");
                        ((AuthResult) RemoteAuthQuery.quickAuthCache.get(deviceId)).quickState.localRiskStatus = jsonObject.getInt("quickRemoteAuthLocalRiskStatus");
                        RemoteAuthQuery.this.resultCallback.onResult((AuthResult) RemoteAuthQuery.quickAuthCache.get(deviceId));
                        return;
                    }
                    RemoteAuthQuery.this.resultCallback.onResult(authResult);
                    return;
                }
                // A missing errorCode leaves it at -1. In that case nothing else is parsed, the
                // result is not cached, and the caller gets only the error code.
                if (jsonObject.has("errorCode")) {
                    authResult.errorCode = jsonObject.getInt("errorCode");
                }
                // Example: errorCode 0 with remoteAuthStatus 1 and quickRemoteAuthisSupport true
                // reads the version, risk and bind statuses but skips the strengths and auth
                // types, because 1 is neither 0 nor 2.
                if (authResult.errorCode == 0) {
                    deviceId = jsonObject.getString("deviceID");
                    authResult.localStatus = jsonObject.getInt("localAuthStatus");
                    authResult.remoteStatus = jsonObject.getInt("remoteAuthStatus");
                    authResult.quickState.isSupport = jsonObject.getBoolean("quickRemoteAuthisSupport");
                    QuickAuthState quickAuthState = authResult.quickState;
                    if (quickAuthState.isSupport) {
                        quickAuthState.version = jsonObject.getInt("quickRemoteAuthVersion");
                        authResult.quickState.localRiskStatus = jsonObject.getInt("quickRemoteAuthLocalRiskStatus");
                        authResult.quickState.remoteRiskStatus = jsonObject.getInt("quickRemoteAuthRemoteRiskStatus");
                        authResult.quickState.bindStatus = jsonObject.getInt("quickRemoteAuthBindStatus");
                        // Each auth type is added only when both its flag key and its strength key
                        // are present.
                        if (authResult.remoteStatus == 0 || authResult.remoteStatus == 2) {
                            authResult.quickState.maxStrength = jsonObject.getInt("quickRemoteAuthMaxStrength");
                            authResult.quickState.minStrength = jsonObject.getInt("quickRemoteAuthMinStrength");
                            if (jsonObject.has("typePattern") && jsonObject.has("typePatternStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(1, jsonObject.getInt("typePatternStrength")));
                            }
                            if (jsonObject.has("typePin") && jsonObject.has("typePinStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(3, jsonObject.getInt("typePinStrength")));
                            }
                            if (jsonObject.has("typePassword") && jsonObject.has("typePasswordStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(4, jsonObject.getInt("typePasswordStrength")));
                            }
                            if (jsonObject.has("typeFinger") && jsonObject.has("typeFingerStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(5, jsonObject.getInt("typeFingerStrength")));
                            }
                            if (jsonObject.has("typeFace") && jsonObject.has("typeFaceStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(6, jsonObject.getInt("typeFaceStrength")));
                            }
                            if (jsonObject.has("typeHybrid") && jsonObject.has("typeHybridStrength")) {
                                authResult.quickState.authTypes.add(new AuthType(7, jsonObject.getInt("typeHybridStrength")));
                            }
                        }
                    }
                    authResult.passwordState.isSupport = jsonObject.getBoolean("remotePasswordisSupport");
                    PasswordState passwordState = authResult.passwordState;
                    if (passwordState.isSupport) {
                        passwordState.version = jsonObject.getInt("remotePasswordVersion");
                        authResult.passwordState.localRiskStatus = jsonObject.getInt("remotePasswordLocalRiskStatus");
                        authResult.passwordState.remoteRiskStatus = jsonObject.getInt("remotePasswordRemoteRiskStatus");
                    }
                    // Password type and length depend only on the local status, whether or not
                    // remote password is supported.
                    if (authResult.localStatus == 0 || authResult.localStatus == 2) {
                        authResult.passwordState.passwordType = jsonObject.getInt("localPasswordType");
                        authResult.passwordState.passwordLength = jsonObject.getInt("localPasswordLength");
                    }
                    // Caching comes after every read, so a reply missing a required key throws
                    // before this point. Nothing is cached then, and because the exception is
                    // caught below, the callback is never called.
                    RemoteAuthQuery.quickAuthCache.put(deviceId, authResult);
                }
                RemoteAuthQuery.this.resultCallback.onResult(authResult);
            } catch (JSONException e) {
                Log.d("MiTrustService/SDK", "error:" + e);
            }
        }
    };

    public RemoteAuthQuery(RemoteAuthManager remoteAuthManager) {
        Log.d("MiTrustService/SDK", "RemoteAuthQuery");
        this.authManager = remoteAuthManager;
    }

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
        this.resultCallback = bindResultCallback;
        if (this.authManager.remoteAuthService != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // quickMode is sent only when the caller asks for it and the device already has a
                // cached full result, so the service is asked for a quick check only when there is
                // an entry to update.
                if (deviceInfo.isQuickMode() && quickAuthCache.containsKey(deviceInfo.getDeviceId())) {
                    jsonObject.put("quickMode", true);
                }
                jsonObject.put("deviceId", deviceInfo.getDeviceId());
                this.authManager.remoteAuthService.authenticate(jsonObject.toString(), this.statusCallback);
            } catch (JSONException | RemoteException e) {
                // On a JSON or remote-call failure, the callback is not called.
                Log.d("MiTrustService/SDK", "call RemoteAuth error:" + e);
            }
        } else if (this.authManager.remoteAuth != null) {
            // The legacy service only supports remote passwords.
            AuthResult authResult = new AuthResult(6);
            authResult.quickState.isSupport = false;
            authResult.passwordState.isSupport = true;
            // The synthesized result is cached like a full reply, so later quick-mode requests for
            // this device meet the cache condition.
            quickAuthCache.put(deviceInfo.getDeviceId(), authResult);
            this.resultCallback.onResult(authResult);
        } else {
            Log.d("MiTrustService/SDK", "service not connected");
            // With no proxy bound, the caller still gets an answer: an AuthResult carrying error
            // code 256.
            this.resultCallback.onResult(new AuthResult(256));
        }
    }
}
