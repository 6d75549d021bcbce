/*
 * Binds to the trust service, trying the newer interface first and the legacy one only if that
 * bind fails, and keeps whichever binder proxy connects. Both connections clear their proxy on
 * disconnect and pass connect and disconnect events to the single listener given to
 * bindAuthService. The query helper picks its path by checking which proxy is non-null, so a
 * status query works only after the matching connection has fired.
 */
package app.remoteauth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.xiaomi.trustservice.IMiRemoteAuth;

import app.remoteauth2.RemoteAuthService;

import remoteauth.MiTrustClient;

import remotepassword.TrustSettings;

public class RemoteAuthManager {
    public static RemoteAuthManager instance;
    /**
     * 2 after binding the newer interface, 1 after binding the legacy one, and 0 if no bind has
     * succeeded.
     */
    public int bindMode = 0;
    public AuthServiceListener listener = null;
    public IMiRemoteAuth remoteAuth = null;
    public RemoteAuthService remoteAuthService = null;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("MiTrustService/SDK", "onServiceConnected");
            RemoteAuthManager.this.remoteAuthService = RemoteAuthService.Stub.asInterface(iBinder);
            if (RemoteAuthManager.this.listener != null) {
                RemoteAuthManager.this.listener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("MiTrustService/SDK", "onServiceDisConnected");
            // Clearing the proxy makes later status queries fall back to the legacy proxy or
            // report that no service is connected.
            RemoteAuthManager.this.remoteAuthService = null;
            if (RemoteAuthManager.this.listener != null) {
                RemoteAuthManager.this.listener.onServiceDisconnected();
            }
        }
    };
    public ServiceConnection legacyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("MiTrustService/SDK", "onServiceConnected");
            RemoteAuthManager.this.remoteAuth = IMiRemoteAuth.Stub.asInterface(iBinder);
            if (RemoteAuthManager.this.listener != null) {
                RemoteAuthManager.this.listener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("MiTrustService/SDK", "onServiceDisConnected");
            RemoteAuthManager.this.remoteAuth = null;
            if (RemoteAuthManager.this.listener != null) {
                RemoteAuthManager.this.listener.onServiceDisconnected();
            }
        }
    };
    /**
     * These helpers are process-wide singletons, so only the first manager created is passed to
     * them.
     */
    public RemoteAuthQuery queryer = RemoteAuthQuery.getInstance(this);
    public MiTrustClient authState = MiTrustClient.getInstance(this);
    public TrustSettings settings = TrustSettings.getInstance(this);

    public static RemoteAuthManager getInstance() {
        if (instance == null) {
            instance = new RemoteAuthManager();
        }
        return instance;
    }

    // Prefers the newer service interface and falls back to the legacy one.
    public void bindAuthService(Context context, AuthServiceListener callback) {
        Log.d("MiTrustService/SDK", "bindAuthService");
        AuthResult authResult = new AuthResult(-1);
        // A null context or callback ends the call after a log line, with no bind made and the
        // previous listener left in place.
        if (context == null) {
            Log.d("MiTrustService/SDK", "context is null");
        } else if (callback == null) {
            Log.d("MiTrustService/SDK", "callback is null");
        } else {
            // Replaces any earlier listener, so only the latest one receives connection events.
            this.listener = callback;
            Intent intent = new Intent("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthService");
            intent.setPackage("com.xiaomi.trustservice");
            // A successful bind returns at once, so the legacy interface is never bound as well.
            if (context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE)) {
                this.bindMode = 2;
                Log.d("MiTrustService/SDK", "found interface IMiRemoteAuthService");
                return;
            }
            Log.d("MiTrustService/SDK", "interface IMiRemoteAuthService not found");
            Intent legacyIntent = new Intent("com.xiaomi.trustservice.IMiRemoteAuth");
            legacyIntent.setPackage("com.xiaomi.trustservice");
            // If the legacy bind also fails, bindMode keeps its previous value and the listener is
            // never called.
            if (context.bindService(legacyIntent, this.legacyServiceConnection, Context.BIND_AUTO_CREATE)) {
                this.bindMode = 1;
                Log.d("MiTrustService/SDK", "found interface IMiRemoteAuth");
            }
        }
    }
}
