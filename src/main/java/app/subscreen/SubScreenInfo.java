/*
 * Mutable holder for one sub-screen icon entry, with public fields written directly by IconKeeper
 * and read through getters.
 */
package app.subscreen;

import android.graphics.Bitmap;

import java.util.Objects;

public class SubScreenInfo {

    /**
     * String fields start empty rather than null because equals calls equals on this object's own
     * strings.
     */
    public String packageName = "";
    public Bitmap iconBitmap = null;
    public String packageDescription = "";
    public String deviceName = "";
    public String deviceId = "";
    public int deviceType = 0;
    public boolean supportHandoff = false;
    public boolean supportPin = false;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public String getPackageDescription() {
        return packageDescription;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSupportHandoff() {
        return supportHandoff;
    }

    public boolean isSupportPin() {
        return supportPin;
    }

    @Override
    public int hashCode() {
        // Hash and equality cover package name, description, device id and the two flags; bitmap,
        // device name and device type are ignored, so entries that differ only there compare
        // equal.
        return Objects.hash(packageName, packageDescription, deviceId, supportHandoff, supportPin);
    }

    @Override
    public boolean equals(Object otherObj) {
        if (this == otherObj) {
            return true;
        } else if (otherObj == null || this.getClass() != otherObj.getClass()) {
            return false;
        } else {
            SubScreenInfo other = (SubScreenInfo) otherObj;
            // Null strings in the other object only make the comparison false, since they are the
            // arguments of equals.
            return this.supportHandoff == other.supportHandoff && this.supportPin == other.supportPin && this.packageName.equals(other.packageName) && this.packageDescription.equals(other.packageDescription) && this.deviceId.equals(other.deviceId);
        }
    }

    @Override
    public String toString() {
        return "SubScreenInfo{packageName='" + this.packageName + '\'' + ", iconBitmap=" + this.iconBitmap + ", packageDescription='" + this.packageDescription + '\'' + ", deviceName='" + this.deviceName + '\'' + ", deviceId='" + this.deviceId + '\'' + ", deviceType=" + this.deviceType + ", supportHandoff=" + this.supportHandoff + ", supportPin=" + this.supportPin + '}';
    }
}
