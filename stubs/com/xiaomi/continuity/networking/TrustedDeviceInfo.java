// Stand-in for the connection service SDK's trusted device record
// (com.xiaomi.continuity.networking.TrustedDeviceInfo), with the plain accessors and the obfuscated
// ones callers use: e() id, f() name, g() type, h() capability flags, i() Bluetooth online,
// j() WLAN online.
package com.xiaomi.continuity.networking;

import android.os.Parcel;
import android.os.Parcelable;

public class TrustedDeviceInfo implements Parcelable {
    private String deviceId;
    private String deviceName;
    private int deviceType;
    private int capability;
    private boolean btOnline;
    private boolean wlanOnline = true;

    public TrustedDeviceInfo() {
    }

    public String getDeviceId() { return deviceId; }
    public String getId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }

    public String e() { return deviceId; }
    public String f() { return deviceName; }
    public int g() { return deviceType; }
    public int h() { return capability; }
    public boolean i() { return btOnline; }
    public boolean j() { return wlanOnline; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeInt(deviceType);
        dest.writeInt(capability);
        dest.writeInt(btOnline ? 1 : 0);
        dest.writeInt(wlanOnline ? 1 : 0);
    }

    public static final Creator<TrustedDeviceInfo> CREATOR = new Creator<TrustedDeviceInfo>() {
        @Override
        public TrustedDeviceInfo createFromParcel(Parcel in) {
            TrustedDeviceInfo info = new TrustedDeviceInfo();
            info.deviceId = in.readString();
            info.deviceName = in.readString();
            info.deviceType = in.readInt();
            info.capability = in.readInt();
            info.btOnline = in.readInt() != 0;
            info.wlanOnline = in.readInt() != 0;
            return info;
        }

        @Override
        public TrustedDeviceInfo[] newArray(int size) {
            return new TrustedDeviceInfo[size];
        }
    };

    @Override
    public String toString() {
        return "TrustedDeviceInfo{" + deviceId + ", " + deviceName + ", type=" + deviceType + "}";
    }
}
