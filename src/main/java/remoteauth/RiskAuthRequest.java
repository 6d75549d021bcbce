/*
 * Parameters for a risk authentication. callRiskAuth sends only unlockUi and the titles, and
 * deviceId is read only by cancelRiskAuth.
 */
package remoteauth;

public class RiskAuthRequest {
    public String deviceId;
    /**
     * Each title is added to the request JSON only when it is non-null.
     */
    public String mainTitle = null;
    public String sideTitle = null;
    public boolean unlockUi;

    public RiskAuthRequest() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSideTitle() {
        return sideTitle;
    }

    public boolean isUnlockUi() {
        return unlockUi;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setSideTitle(String sideTitle) {
        this.sideTitle = sideTitle;
    }

    public void setUnlockUi(boolean unlockUi) {
        this.unlockUi = unlockUi;
    }
}
