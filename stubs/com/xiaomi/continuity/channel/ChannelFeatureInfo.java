// Stand-in for the connection service SDK's per-medium channel status (ChannelFeatureInfo).
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelFeatureInfo implements Parcelable {
    private final String deviceName;
    private final int mediumType;
    private final int channelStatus;

    public ChannelFeatureInfo(String deviceName, int mediumType, int channelStatus) {
        this.deviceName = deviceName;
        this.mediumType = mediumType;
        this.channelStatus = channelStatus;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getMediumType() {
        return mediumType;
    }

    public int getChannelStatus() {
        return channelStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeInt(mediumType);
        dest.writeInt(channelStatus);
    }

    public static final Creator<ChannelFeatureInfo> CREATOR = new Creator<ChannelFeatureInfo>() {
        @Override
        public ChannelFeatureInfo createFromParcel(Parcel in) {
            return new ChannelFeatureInfo(in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public ChannelFeatureInfo[] newArray(int size) {
            return new ChannelFeatureInfo[size];
        }
    };
}
