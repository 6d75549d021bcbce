// Stand-in for the connection service SDK's channel record, second form (ChannelInfoV2).
package com.xiaomi.continuity.channel;

import android.os.Parcel;

public class ChannelInfoV2 extends ChannelInfo {
    public ChannelInfoV2(int channelId, int peerChannelId, String address, String localAddress, int mediumType) {
        super(channelId, peerChannelId, address, localAddress, mediumType);
    }

    public ChannelInfoV2(ChannelInfo info) {
        super(info);
    }

    public static final Creator<ChannelInfoV2> CREATOR = new Creator<ChannelInfoV2>() {
        @Override
        public ChannelInfoV2 createFromParcel(Parcel in) {
            return new ChannelInfoV2(ChannelInfo.CREATOR.createFromParcel(in));
        }

        @Override
        public ChannelInfoV2[] newArray(int size) {
            return new ChannelInfoV2[size];
        }
    };
}
