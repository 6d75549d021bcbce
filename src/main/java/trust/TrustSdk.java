package trust;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import trust2.AuthResultCallback;
import trust2.AuthResultListener;
import trust2.AuthUiListener;
import trust2.BindListener;
import trust2.CryptoCallback;
import trust2.DeviceStatusListener;
import trust2.PasswordCallback;
import trust2.PasswordInputListener;
import trust2.SupportStatusListener;
import trust2.TrustService;
import trust2.TrustServiceImpl;
import trust2.VerifyListener;

/**
 * Each method forwards to the TrustService call in its body; the wrapper names differ from those
 * calls. Methods that do not check isSupported need initialize to have run first, or service is
 * still null.
 */
public class TrustSdk {
    public TrustService service;

    /**
     * The JVM creates sdk on first access to this holder, and class initialization makes that
     * thread-safe.
     */
    public static abstract class SdkHolder {
        public static final TrustSdk sdk = new TrustSdk();

        public static TrustSdk getSdk() {
            return sdk;
        }
    }

    public static TrustSdk getInstance() {
        return SdkHolder.getSdk();
    }

    /**
     * service is assigned only when isSupported returns true. Because isSupported always returns
     * true, initialize always creates the service.
     */
    public boolean initialize(Application application) {
        boolean support = isSupported();
        if (support) {
            service = new TrustServiceImpl(application);
        }
        return support;
    }

    public void loadConfig(String key, boolean z, SupportStatusListener listener) {
    	service.getSupportStatus(key, z, listener);
    }

    public void updateData(String key, boolean isRemote, String data, String tag, VerifyListener listener) {
    	service.verify(key, isRemote, data, tag, listener);
    }

    public void removeKey(String key) {
    	service.cancelBind(key);
    }

    public void encryptData(String key, boolean encryptAlg, String content, String type, CryptoCallback listener) {
    	service.bind(key, encryptAlg, content, type, listener);
    }

    public void setListener(BindListener listener) {
    	service.bindService(listener);
    }

    public void checkPassword(String key, AuthResultCallback resultCallback) {
    	Log.d("MiTrustSDK", "checkPassword");
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.checkPassword(key, resultCallback);
        }
    }

    /**
     * Always returns true, so every isSupported check below takes the forwarding branch.
     */
    public final boolean isSupported() {
        return true;
    }

    public void bindKey(String key, PasswordCallback callback, int maxRetries, int timeoutSec) {
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.callRemotePassword(key, callback, maxRetries, timeoutSec);
        }
    }

    public void queryStatus(String key, PasswordInputListener listener) {
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.registerPasswordInputListener(key, listener);
        }
    }

    public void verifyAccess(String key, DeviceStatusListener callback, int maxRetries, boolean f) {
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.checkRemoteDeviceStatus(key, callback, maxRetries, f);
        }
    }

    public void checkKey(String key) {
    	service.cancelRemoteAuth(key);
    }

    public void decryptData(String key, int maxRetries, int timeoutSec, boolean f, String content, AuthResultListener callback) {
    	service.callRemoteAuth(key, maxRetries, timeoutSec, f, content, callback);
    }

    public void clearKeys() {
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.cancelRemotePassword();
        }
    }

    public void setOptions(AuthUiListener listener) {
    	service.registerAuthUiListener(listener);
    }

    public void deleteKey(String key) {
    	service.cancelVerify(key);
    }

    public void attachContext(Context context) {
    	service.startAuthUi(context);
    }

}
