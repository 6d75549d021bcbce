/*
 * Connects app-side request objects to the remote authentication binder held by a
 * RemoteAuthManager, using JSON strings in both directions. Each request method checks the
 * callback and the connection, stores the callback in a field, serializes the request, and calls
 * enroll, authenticate or authenticateWithUi with one of three listener stubs. The stub later
 * parses the JSON reply and passes it to whatever callback that field holds at that moment. There
 * is one field per kind of request, so a newer request replaces the older callback, and normal and
 * risk authentication share authCallback. The cancel methods only send a message and leave the
 * stored callbacks in place.
 */
package remoteauth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.trustservice.IMiRemoteAuthCallback;
import com.xiaomi.trustservice.IMiRemoteAuthUICallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.remoteauth.RemoteAuthManager;
import app.remoteauth.RemoteAuthQuery;
import app.remoteauth2.RemoteAuthServiceCallback;
import app.remoteauth2.RemoteAuthServiceUICallback;

public class MiTrustClient {
    /**
     * Shared instance, created on the first getInstance call.
     */
    public static MiTrustClient instance ;
    public RemoteAuthManager service = null;

    /**
     * Each of these holds the callback of the most recent request of its kind. It is null until
     * such a request is made and is not cleared after the reply.
     */
    public AuthResultCallback authCallback = null;
    public BindResultCallback bindCallback = null;
    public BindCallback quickAuthCallback = null;

    // service端给App发的call back函数。
    public RemoteAuthServiceCallback authResultListener = new RemoteAuthServiceCallback.Stub() {
        // errorCode defaults to -1 when absent, and authSuccess stays true unless the reply has
        // "remoteAuthResult". For example, {"errorCode":0,"remoteAuthResult":false} gives code 0
        // with authSuccess false. Invalid JSON is only logged, and the callback is not called for
        // that reply.
        @Override
        public void onResult(String message) {
            Log.d("MiTrustService/SDK","onAuthResult");
            if (authCallback == null) {
                Log.d("MiTrustService/SDK","mAuthResultCallback is null");
            } else {
                try {
                    JSONObject data = new JSONObject(message);
                    int errorCode = -1;
                    if (data.has("errorCode")) {
                        errorCode = data.getInt("errorCode");
                    }
                    AuthResult result = new AuthResult(errorCode);
                    if (data.has("remoteAuthResult")) {
                        result.authSuccess = data.getBoolean("remoteAuthResult");
                    }
                    authCallback.onResult(result);
                } catch (JSONException je) {
                    Log.d("MiTrustService/SDK", "error:" + je);
                }
            }
        }

        // The three stubs all return null here, so they expose no wrapped callback.
        @Override
        public IMiRemoteAuthCallback getCallback() {
            return null;
        }
    };

    public RemoteAuthServiceCallback bindResultListener = new RemoteAuthServiceCallback.Stub() {
        // Bind replies are parsed the same way, but only errorCode is read (-1 when absent). A
        // JSONException is logged and bindCallback is not called.
        @Override
        public void onResult(String message) {
            Log.d("MiTrustService/SDK","onBindResult");
            if (bindCallback == null) {
                Log.d("MiTrustService/SDK","mBindResultCallback is null");
            } else {
                try {
                    JSONObject data = new JSONObject(message);
                    int errorCode = -1;
                    if (data.has("errorCode")) {
                        errorCode = data.getInt("errorCode");
                    }
                    BindResult result = new BindResult(errorCode);
                    bindCallback.onResult(result);
                } catch (JSONException je) {
                    Log.d("MiTrustService/SDK", "error:" + je);
                }
            }
        }

        @Override
        public IMiRemoteAuthCallback getCallback() {
            return null;
        }
    };

    public RemoteAuthServiceUICallback quickAuthUiListener = new RemoteAuthServiceUICallback.Stub() {
        // Reads "error_code", spelled differently from the "errorCode" key used by the other
        // listeners. Messages without this key, or with invalid JSON, are only logged and reach no
        // callback.
        @Override
        public void onUiMessage(String message) {
            Log.d("MiTrustService/SDK","quickRemoteAuth onShowAuthInputUI" + message);
            if (quickAuthCallback == null) {
                Log.d("MiTrustService/SDK", "quickRemoteAuthUICallback callback is null");
                return;
            }
            try {
                JSONObject data = new JSONObject(message);
                if (data.has("error_code")) {
                    int error_code = data.getInt("error_code");
                    quickAuthCallback.onResult(error_code);
                }
            } catch (JSONException je) {
                Log.d("MiTrustService/SDK", "JSONException: " + je);
            }
        }

        @Override
        public IMiRemoteAuthUICallback getUiCallback() {
            return null;
        }
    };

    /**
     * Public, so instances other than the shared one can exist, each with its own callback fields
     * and listeners.
     */
    public MiTrustClient(RemoteAuthManager service) {
        Log.d("MiTrustService/SDK","quickRemoteAuth");
        this.service = service;
    }

    /**
     * The argument is used only on the first call. Later calls return the existing instance even
     * when given a different manager.
     */
    public static MiTrustClient getInstance(RemoteAuthManager service) {
        if(instance == null) {
            instance = new MiTrustClient(service);
        }
        return instance;
    }

    /**
     * A null callback makes the method return with no result at all. If the manager's binder is
     * null, the callback gets BindResult(256) at once and nothing is sent. Otherwise bindCallback
     * is replaced before sending, so a JSONException or RemoteException is only logged and the
     * callback is never answered.
     */
    public void bindRemoteAuth(BindRequest request, BindResultCallback bindRequestCallback) {
        Log.d("MiTrustService/SDK","bindRemoteAuth");
        if (bindRequestCallback == null) {
            Log.d("MiTrustService/SDK","callback is null");
            return;
        }
        if (service.remoteAuthService == null) {
            Log.d("MiTrustService/SDK","service not connected");
            bindRequestCallback.onResult(new BindResult(256));
            return;
        }

        this.bindCallback = bindRequestCallback;

        JSONObject json = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so a null deviceId leaves
            // "deviceId" out of the message.
            json.put("deviceId", request.getDeviceId());
            if (request.getMainTitle() != null) {
                json.put("mainTitle", request.getMainTitle());
            }
            if (request.getSideTitle() != null) {
                json.put("sideTitle", request.getSideTitle());
            }
            json.put("unlockUI", request.isUnlockUi());

            service.remoteAuthService.enroll(json.toString(), bindResultListener);

        } catch (JSONException | RemoteException e) {
            Log.d("MiTrustService/SDK", "call RemoteAuth error:" + e);
        }
    }

    /**
     * Uses the same guard order and not-connected code 256 as bindRemoteAuth, and the reply
     * arrives through authResultListener.
     */
    public void callRemoteAuth(AuthRequest request, AuthResultCallback authRequestCallback) {
        Log.d("MiTrustService/SDK","callRemoteAuth");
        if (authRequestCallback == null) {
            Log.d("MiTrustService/SDK","callback is null");
            return;
        }
        if (service.remoteAuthService == null) {
            Log.d("MiTrustService/SDK","service not connected");
            authRequestCallback.onResult(new AuthResult(256));
            return;
        }
        this.authCallback = authRequestCallback;

        JSONObject json = new JSONObject();
        try {
            json.put("deviceId",request.getDeviceId());
            AuthType authType = request.getAuthType();
            if (authType != null) {
                json.put("authType", authType.type);
                // If the quick-auth cache has an entry for this device, the strength comes from
                // the cached entry whose type matches. For example, authType (2,1) with cached
                // types [(1,3),(2,5)] sends minStrength 5. With no cache entry or no matching
                // type, the request's own strength 1 is sent.
                if (RemoteAuthQuery.quickAuthCache.containsKey(request.getDeviceId())) {
                    // The cached value is cast to app.remoteauth.AuthResult, a different type from
                    // this package's AuthResult, to reach its quickState.
                    QuickAuthState qS = ((app.remoteauth.AuthResult) RemoteAuthQuery.quickAuthCache.get(request.getDeviceId())).quickState;
                    // Each matching entry overwrites minStrength, so when types repeat the last
                    // match wins.
                    for (int i = 0; i < qS.authTypes.size(); ++i) {
                        if (qS.authTypes.get(i).type == authType.type) {
                            json.put("minStrength", qS.authTypes.get(i).strength);
                        }
                    }
                }
                if (!json.has("minStrength")) {
                    json.put("minStrength", authType.strength);
                }
            } else {
                // Without an AuthType, type 0 is sent with the request's minStrength, which is 0
                // if it was never set.
                json.put("authType", 0);
                json.put("minStrength", request.getMinStrength());
            }
            json.put("unlockUI", request.isUnlockUi());
            if (request.getAdditionalData() != null) {
                // A JSON array or plain text fails this parse and is dropped. A valid value is
                // stored as the original string, not as a nested object.
                try {
                    // 校验是否为Json格式，若不为json格式，抛出JSONException
                    new JSONObject(request.getAdditionalData());
                    json.put("additionalData", request.getAdditionalData());
                } catch (JSONException e) {
                    Log.d("MiTrustService/SDK", "JSONException: " + e);
                }
            }
            service.remoteAuthService.authenticate(json.toString(), authResultListener);
        } catch (JSONException | RemoteException e) {
            Log.d("MiTrustService/SDK", "call RemoteAuth error:" + e);
        }
    }

    /**
     * Sends checkPasswordType "remoteAuthRisk", unlockUI and the optional titles, but no deviceId.
     * It shares authCallback and authResultListener with callRemoteAuth, so replies to both kinds
     * of request go to whichever callback was stored last.
     */
    public void callRiskAuth(RiskAuthRequest request, AuthResultCallback authRequestCallback) {
        Log.d("MiTrustService/SDK","callRiskAuth");
        if (authRequestCallback == null) {
            Log.d("MiTrustService/SDK","callback is null");
            return;
        }
        if (service.remoteAuthService == null) {
            Log.d("MiTrustService/SDK","service not connected");
            authRequestCallback.onResult(new AuthResult(256));
            return;
        }
        this.authCallback = authRequestCallback;

        JSONObject json = new JSONObject();
        try {
            json.put("checkPasswordType", "remoteAuthRisk");
            json.put("unlockUI", request.isUnlockUi());
            if (request.getMainTitle() != null) {
                json.put("mainTitle", request.getMainTitle());
            }
            if (request.getSideTitle() != null) {
                json.put("sideTitle", request.getSideTitle());
            }
            service.remoteAuthService.authenticate(json.toString(), authResultListener);
        } catch (JSONException | RemoteException e) {
            Log.d("MiTrustService/SDK", "call RemoteAuth error:" + e);
        }
    }

    /**
     * Sends the device id with cancelType "cancelBindRemote" and expects no reply. bindCallback is
     * left as it was.
     */
    public void cancelBindRemote(BindRequest request) {
        Log.d("MiTrustService/SDK","cancelBindRemote");

        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", request.getDeviceId());
            json.put("cancelType", "cancelBindRemote");

            service.remoteAuthService.cancel(json.toString());

        } catch (JSONException | RemoteException e) {
            Log.d("MiTrustService/SDK", "call RemoteAuth error:" + e);
        }
    }

    /**
     * Same message shape with cancelType "cancelRemoteAuth"; the stored authCallback stays set.
     */
    public void cancelRemoteAuth(AuthRequest request) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", request.getDeviceId());
            json.put("cancelType", "cancelRemoteAuth");

            service.remoteAuthService.cancel(json.toString());

        } catch (JSONException | RemoteException e) {
            Log.d("MiTrustService/SDK", "call RemoteAuth error:" + e);
        }
    }

    /**
     * Sends the request's deviceId with cancelType "cancelRiskAuth"; no callback is cleared.
     */
    public void cancelRiskAuth(RiskAuthRequest request) {
        Log.d("MiTrustService/SDK","cancelRiskAuth");

        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", request.getDeviceId());
            json.put("cancelType", "cancelRiskAuth");

            service.remoteAuthService.cancel(json.toString());
        } catch (JSONException | RemoteException e) {
            Log.d("MiTrustService/SDK", "call RemoteAuth error:" + e);
        }
    }

    /**
     * Starts the quick-auth flow: the message holds only UIType "quickAuth" and version 2 and goes
     * through authenticateWithUi. Results therefore arrive as UI messages in quickAuthUiListener,
     * not through authResultListener. When the service is not connected, the callback gets 256
     * directly.
     */
    public void callQuickAuth(BindCallback mQuickAuthCallback) {
        Log.d("MiTrustService/SDK","callRemoteAuth");
        if (mQuickAuthCallback == null) {
            Log.d("MiTrustService/SDK","callback is null");
            return;
        }
        if (service.remoteAuthService == null) {
            Log.d("MiTrustService/SDK","service not connected");
            mQuickAuthCallback.onResult(256);
            return;
        }
        this.quickAuthCallback = mQuickAuthCallback;

        JSONObject json = new JSONObject();
        try {
            json.put("UIType","quickAuth");
            json.put("version", 2);
            service.remoteAuthService.authenticateWithUi(json.toString(), quickAuthUiListener);
        } catch (JSONException | RemoteException e) {
            Log.d("MiTrustService/SDK", "call RemoteAuth error:" + e);
        }
    }

    /**
     * Opens an activity by explicit component name in another package; a null context is logged
     * and nothing is started.
     */
    public void startQuickAuthUi(Context ctx) {
        Log.d("MiTrustService/SDK","startQuickAuthUIActivity");
        if (ctx == null) {
            Log.d("MiTrustService/SDK","context is null");
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.xiaomi.trustservice",
                "com.xiaomi.trustservice.remoteservice.locksettings.AuthUIActivity"));
        ctx.startActivity(intent);
    }

    /**
     * These static accessors return the client's currently stored callback, or null before any
     * request of that kind.
     */
    public static BindCallback getQuickAuthCallback(MiTrustClient mTrustClient) {
        return mTrustClient.quickAuthCallback;
    }

    public static BindResultCallback getBindCallback(MiTrustClient mTrustClient) {
        return mTrustClient.bindCallback;
    }

    public static AuthResultCallback getAuthCallback(MiTrustClient mTrustClient) {
        return mTrustClient.authCallback;
    }
}
