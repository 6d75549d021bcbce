// Stand-in for the connection service SDK's channel manager (NChannelManager): turns the service's
// inner channel events into Channel objects and ChannelListener calls, and packets into payloads.
package com.xiaomi.continuity.channel;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.netbus.PayloadInfo;
import com.xiaomi.continuity.netbus.utils.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class NChannelManager {
    private static final String TAG = "ContinuityChannel.N";
    private final Context context;
    private final ContinuityConnectionManager connection;
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();

    public NChannelManager(Context context, ContinuityConnectionManager connection) {
        this.context = context;
        this.connection = connection;
    }

    private final class Inner implements ChannelInnerListener {
        final ChannelListener listener;
        final Executor executor;
        final int role;

        Inner(ChannelListener listener, Executor executor, int role) {
            this.listener = listener;
            this.executor = executor;
            this.role = role;
        }

        @Override
        public void onReceived(int channelId, byte[] payload, PayloadInfo info, int pause) {
            Channel channel = channels.get(channelId);
            if (channel == null) {
                Log.e(TAG, "payload for unknown channel " + channelId);
                return;
            }
            Packet packet;
            try {
                packet = Packet.fromWire(payload);
            } catch (IOException e) {
                Log.e(TAG, "bad payload on channel " + channelId, e);
                return;
            }
            executor.execute(() -> {
                listener.onChannelReceive(channel, packet);
                if (packet.getPacketType() == Packet.TYPE_FILE) {
                    long length = packet.asBytes() == null ? 0 : packet.asBytes().length;
                    listener.onChannelTransferProgressUpdate(channel, packet,
                            new PacketTransferProgress(PacketTransferProgress.STATE_SUCCESS, length, length));
                }
            });
        }

        @Override
        public void onChannelCreated(String deviceId, ServiceName serviceName, ChannelInfoV2 info) {
            Channel channel = new Channel(NChannelManager.this, info.getChannelId(), deviceId, serviceName, info, role);
            channels.put(info.getChannelId(), channel);
            executor.execute(() -> listener.onChannelCreateSuccess(channel));
        }

        @Override
        public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfo) {
            executor.execute(() -> listener.onChannelConfirm(deviceId, serviceName, channelId, confirmInfo));
        }

        @Override
        public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
            executor.execute(() -> listener.onChannelCreateFailed(deviceId, serviceName, channelId, errorCode));
        }

        @Override
        public void onChannelFeatureChanged(String deviceId, int channelId, ChannelFeatureInfo featureInfo) {
        }

        @Override
        public void onChannelRelease(int channelId, int reason) {
            Channel channel = channels.remove(channelId);
            if (channel != null) {
                channel.setInactive();
                executor.execute(() -> listener.onChannelRelease(channel, reason));
            }
        }

        @Override
        public void onReceivedSharedMemory(int channelId, ParcelFileDescriptor fd, PayloadInfo info, int pause) {
        }

        @Override
        public void onRequestSocketPort(String deviceId, ServiceName serviceName, int port) {
        }

        @Override
        public void onServerRegisterStatus(ServiceName serviceName, int status) {
        }

        @Override
        public void onException(int code) {
            for (Channel channel : channels.values()) {
                onChannelRelease(channel.getChannelId(), code);
            }
        }
    }

    public int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptionsV2 options,
                             ChannelListener listener, Executor executor) {
        return connection.createChannel(deviceId, serviceName, options, new Inner(listener, executor, Channel.ROLE_CLIENT), executor);
    }

    public int createChannel2(LinkAddress address, ServiceName serviceName, ClientChannelOptionsV2 options,
                              ChannelListener listener, Executor executor) {
        return connection.createChannel(address, serviceName, options, new Inner(listener, executor, Channel.ROLE_CLIENT), executor);
    }

    public int registerChannelListener(ServiceName serviceName, ServerChannelOptionsV2 options,
                                       ChannelListener listener, Executor executor) {
        return connection.registerChannelListener(serviceName, options, new Inner(listener, executor, Channel.ROLE_SERVER), executor);
    }

    public int unregisterChannelListener(ServiceName serviceName) {
        return connection.unregisterChannelListener(serviceName);
    }

    public int confirmChannel(int channelId, int result, String inputCode) {
        return connection.confirmChannel(channelId, result, new ChannelConfirmOptions(inputCode, null));
    }

    public int destroyChannel(int channelId) {
        return connection.destroyChannel(channelId);
    }

    public Channel getChannel(int channelId) {
        return channels.get(channelId);
    }

    int send(Channel channel, Packet packet, PacketTransferProgressCallback callback, Executor executor) {
        byte[] wire;
        try {
            wire = packet.toWire(context);
        } catch (IOException e) {
            Log.e(TAG, "cannot read packet " + packet, e);
            if (callback != null) {
                Executor run = executor != null ? executor : Runnable::run;
                run.execute(() -> callback.onPacketTransferProgressUpdate(packet,
                        new PacketTransferProgress(PacketTransferProgress.STATE_FAILED, 0, 0)));
            }
            return 1104000;
        }
        Executor run = executor != null ? executor : Runnable::run;
        return connection.send(channel.getChannelId(), wire, packet.getExtras(), (payloadId, reason) -> {
            if (callback != null) {
                boolean ok = "success".equals(reason);
                callback.onPacketTransferProgressUpdate(packet, new PacketTransferProgress(
                        ok ? PacketTransferProgress.STATE_SUCCESS : PacketTransferProgress.STATE_FAILED,
                        ok ? wire.length : 0, wire.length));
            }
        }, run);
    }
}
