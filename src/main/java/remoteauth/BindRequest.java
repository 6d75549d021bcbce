/*
 * Device-binding request that bindRemoteAuth and cancelBindRemote turn into JSON for the service.
 */
package remoteauth;

public class BindRequest {
    public String deviceId;
    /**
     * Both titles are added to the JSON only when they are non-null. unlockUi is always sent,
     * under the key "unlockUI", and defaults to false.
     */
    public String mainTitle = null;
    public String sideTitle = null;
    public boolean unlockUi = false;

    public BindRequest() {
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
