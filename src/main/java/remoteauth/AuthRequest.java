/*
 * Mutable remote-authentication request that the client's callRemoteAuth and cancelRemoteAuth read
 * to build the JSON they send to the service.
 */
package remoteauth;

public class AuthRequest {
    public String deviceId;
    public int minStrength;
    public boolean unlockUi;
    /**
     * When set, callRemoteAuth sends its type and takes the strength from the quick-auth cache or
     * from this object, and minStrength is not used; when null, type 0 is sent with minStrength.
     */
    public AuthType authType = null;
    /**
     * Sent as "additionalData" only if it parses as a JSON object; otherwise it is logged and left
     * out, and the rest of the request is still sent.
     */
    public String additionalData = null;

    public AuthRequest() {
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getMinStrength() {
        return minStrength;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public boolean isUnlockUi() {
        return unlockUi;
    }

    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * 认证类型为0时设置认证需要的最小的认证强度
     *
     * @param minStrength 认证强度
     */
    public void setMinStrength(int minStrength) {
        this.minStrength = minStrength;
    }

    /**
     * 设置认证类型和强度
     *
     * @param authType 认证类型和强度
     */
    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public void setUnlockUi(boolean unlockUi) {
        this.unlockUi = unlockUi;
    }
}
