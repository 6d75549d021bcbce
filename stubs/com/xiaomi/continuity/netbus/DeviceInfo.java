// Stand-in for the connection service SDK's device record (com.xiaomi.continuity.netbus.DeviceInfo).
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {
    private String deviceId;
    private String deviceName;
    private int deviceType;
    private String uidHash;
    private int groupId;
    private long noGroupId;
    private int capability;
    private int capabilityV2;
    private long capabilityV3;
    private int connectMediumTypes;
    private int discoveryMediumTypes;
    private boolean isCutOff;

    public DeviceInfo() {
    }

    public DeviceInfo(String deviceId, String deviceName, int deviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public DeviceInfo(Parcel in) {
        deviceId = in.readString();
        deviceName = in.readString();
        deviceType = in.readInt();
        uidHash = in.readString();
        groupId = in.readInt();
        noGroupId = in.readLong();
        capability = in.readInt();
        capabilityV2 = in.readInt();
        capabilityV3 = in.readLong();
        connectMediumTypes = in.readInt();
        discoveryMediumTypes = in.readInt();
        isCutOff = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeInt(deviceType);
        dest.writeString(uidHash);
        dest.writeInt(groupId);
        dest.writeLong(noGroupId);
        dest.writeInt(capability);
        dest.writeInt(capabilityV2);
        dest.writeLong(capabilityV3);
        dest.writeInt(connectMediumTypes);
        dest.writeInt(discoveryMediumTypes);
        dest.writeInt(isCutOff ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public String getDeviceId() { return deviceId; }
    public String getDeviceName() { return deviceName; }
    public int getDeviceType() { return deviceType; }
    public String getUidHash() { return uidHash; }
    public int getGroupId() { return groupId; }
    public long getNoGroupId() { return noGroupId; }
    public int getCapability() { return capability; }
    public int getCapabilityV2() { return capabilityV2; }
    public long getCapabilityV3() { return capabilityV3; }
    public int getConnectMediumTypes() { return connectMediumTypes; }
    public int getDiscoveryMediumTypes() { return discoveryMediumTypes; }
    public boolean getIsCutOff() { return isCutOff; }
}
