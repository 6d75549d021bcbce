/*
 * Process-wide facade that forwards trust, binding, password and remote-auth calls to a
 * TrustService. The singleton comes from a holder class. initialize must run first, because it
 * creates the TrustServiceImpl that every other method delegates to. Some methods check
 * isSupported and log instead of delegating; the rest call the service directly.
 */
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

public class TrustSdk {
    /**
     * Null until initialize runs, so any method that reaches it before then throws
     * NullPointerException.
     */
    public TrustService service;

    /**
     * Holder idiom: the JVM creates sdk only when this class is first initialized, and class
     * initialization runs once even across threads.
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
     * isSupported returns true unconditionally, so this always builds a new TrustServiceImpl and
     * returns true. Calling it again replaces the service, and this class then holds no reference
     * to the earlier one.
     */
    public boolean initialize(Application application) {
        boolean support = isSupported();
        if (support) {
            service = new TrustServiceImpl(application);
        }
        return support;
    }

    /**
     * Arguments are forwarded unchanged; results arrive through the listener, not a return value.
     */
    public void getSupportStatus(String deviceId, boolean isQuickMode, SupportStatusListener listener) {
    	service.getSupportStatus(deviceId, isQuickMode, listener);
    }

    public void verify(String deviceId, boolean isShowUi, String mainTitle, String sideTitle, VerifyListener listener) {
    	service.verify(deviceId, isShowUi, mainTitle, sideTitle, listener);
    }

    public void cancelBind(String deviceId) {
    	service.cancelBind(deviceId);
    }

    public void bind(String deviceId, boolean isShowUi, String mainTitle, String sideTitle, CryptoCallback listener) {
    	service.bind(deviceId, isShowUi, mainTitle, sideTitle, listener);
    }

    public void bindService(BindListener listener) {
    	service.bindService(listener);
    }

    public void checkPassword(String password, AuthResultCallback resultCallback) {
    	Log.d("MiTrustSDK", "checkPassword");
        // This guard checks only isSupported, not whether service is set, so initialize must still
        // have run.
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.checkPassword(password, resultCallback);
        }
    }

    /**
     * Declared final so a subclass cannot change the answer that initialize and the guards rely
     * on.
     */
    public final boolean isSupported() {
        return true;
    }

    public void callRemotePassword(String callerId, PasswordCallback callback, int businessType, int level) {
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.callRemotePassword(callerId, callback, businessType, level);
        }
    }

    public void registerPasswordInputListener(String callerId, PasswordInputListener listener) {
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.registerPasswordInputListener(callerId, listener);
        }
    }

    public void checkRemoteDeviceStatus(String deviceId, DeviceStatusListener listener, int businessType, boolean isShowUi) {
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.checkRemoteDeviceStatus(deviceId, listener, businessType, isShowUi);
        }
    }

    /**
     * Unlike the password methods, the auth, bind and verify calls skip the isSupported check and
     * delegate directly.
     */
    public void cancelRemoteAuth(String deviceId) {
    	service.cancelRemoteAuth(deviceId);
    }

    public void callRemoteAuth(String negoId, int scene, int level, boolean showUi, String subTypes, AuthResultListener listener) {
    	service.callRemoteAuth(negoId, scene, level, showUi, subTypes, listener);
    }

    public void cancelRemotePassword() {
        if (!isSupported()) {
            Log.d("MiTrustSDK", "The environment does not support or failed to initialize");
        } else {
        	service.cancelRemotePassword();
        }
    }

    public void registerAuthUiListener(AuthUiListener listener) {
    	service.registerAuthUiListener(listener);
    }

    public void cancelVerify(String deviceId) {
    	service.cancelVerify(deviceId);
    }

    public void startAuthUi(Context context) {
    	service.startAuthUi(context);
    }

}
