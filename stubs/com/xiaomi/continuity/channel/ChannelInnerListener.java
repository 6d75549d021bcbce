// Stand-in for the connection service SDK's service-side channel events (ChannelInnerListener), which
// the SDK's channel manager turns into ChannelListener calls.
package com.xiaomi.continuity.channel;

import android.os.ParcelFileDescriptor;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.PayloadInfo;

public interface ChannelInnerListener {
    void onReceived(int channelId, byte[] payload, PayloadInfo info, int pause);

    void onChannelCreated(String deviceId, ServiceName serviceName, ChannelInfoV2 channelInfo);

    void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfo);

    void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode);

    void onChannelFeatureChanged(String deviceId, int channelId, ChannelFeatureInfo featureInfo);

    void onChannelRelease(int channelId, int reason);

    void onReceivedSharedMemory(int channelId, ParcelFileDescriptor fd, PayloadInfo info, int pause);

    void onRequestSocketPort(String deviceId, ServiceName serviceName, int port);

    void onServerRegisterStatus(ServiceName serviceName, int status);

    void onException(int code);
}
