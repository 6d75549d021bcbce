// Stand-in for the connection service SDK's channel record (com.xiaomi.continuity.channel.ChannelInfo):
// this side's and the peer's channel ids, addresses, medium and the transport key.
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelInfo implements Parcelable {
    protected int channelId;
    protected int peerChannelId;
    protected String address;
    protected String localAddress;
    protected int mediumType;
    protected byte[] transKey;

    public ChannelInfo(int channelId, int peerChannelId, String address, String localAddress, int mediumType) {
        this.channelId = channelId;
        this.peerChannelId = peerChannelId;
        this.address = address;
        this.localAddress = localAddress;
        this.mediumType = mediumType;
    }

    protected ChannelInfo(ChannelInfo other) {
        this(other.channelId, other.peerChannelId, other.address, other.localAddress, other.mediumType);
        transKey = other.transKey == null ? null : other.transKey.clone();
    }

    public int getChannelId() {
        return channelId;
    }

    public int getPeerChannelId() {
        return peerChannelId;
    }

    public String getAddress() {
        return address;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public int getMediumType() {
        return mediumType;
    }

    /** Clears the transport key once the channel no longer needs it. */
    public void WipeTransKey() {
        if (transKey != null) {
            java.util.Arrays.fill(transKey, (byte) 0);
            transKey = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelId);
        dest.writeInt(peerChannelId);
        dest.writeString(address);
        dest.writeString(localAddress);
        dest.writeInt(mediumType);
    }

    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ChannelInfo{id=" + channelId + ", peer=" + peerChannelId + ", " + localAddress + " -> " + address + "}";
    }
}
