/*
 * Public contract for the trust features: service binding, support and device status queries, bind
 * and verify, remote auth, and remote password input, check and cancel. Every method returns void
 * and answers through a listener or callback when it takes one.
 */
package trust2;

import android.content.Context;

public interface TrustService {
    void callRemotePassword(String callerId, PasswordCallback callback, int businessType, int level);

    void cancelVerify(String deviceId);

    /**
     * 绑定服务
     * @param listener
     */
    void bindService(BindListener listener);

    void getSupportStatus(String deviceId, boolean isQuickMode, SupportStatusListener listener);

    void bind(String deviceId, boolean isShowUi, String mainTitle, String sideTitle, CryptoCallback listener);

    void checkRemoteDeviceStatus(String deviceId, DeviceStatusListener listener, int businessType, boolean isShowUi);

    void verify(String deviceId, boolean isShowUi, String mainTitle, String sideTitle, VerifyListener listener);

    void registerAuthUiListener(AuthUiListener listener);

    /**
     * In TrustServiceImpl, callerId becomes the token that cancelRemotePassword later sends.
     */
    void registerPasswordInputListener(String callerId, PasswordInputListener listener);

    void cancelRemoteAuth(String deviceId);

    /**
     * In TrustServiceImpl, a scene of zero or more picks an explicit auth type, and a negative
     * scene uses level as the minimum strength instead.
     */
    void callRemoteAuth(String negoId, int scene, int level, boolean showUi, String subTypes, AuthResultListener listener);

    void startAuthUi(Context context);

    void cancelRemotePassword();

    void cancelBind(String deviceId);

    void checkPassword(String passwd, AuthResultCallback callback);
}
