/*
 * Connects share-to-PC device events and incoming packets to the rest of the app. onInit must run
 * first: it keeps the SharePcFeature, registers a medium listener, and installs a fresh
 * ShareChannelListener as the input listener. The medium listener turns device additions and
 * removals into Terminal objects reported to ResourceManagerImpl. shareDevice and shareDeviceId
 * track the most recently added device and are cleared only when that same device is removed.
 */
package app.message3;

import app.lyra3.LyraManager;

import app.share.SharePcFeature;
import app.share.ShareChannelListener;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.HIDReportMessage;
import com.xiaomi.mirror.message.SharePCParseMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import app.remote.ResourceManagerImpl;
import app.sharing.ShareLyraMessageProcessor;

import app.lyra2.ChannelBinding;
import app.lyra2.ChannelManager;

import app.mirror.util.NetworkUtils;

import app.common.Logger2;

/**
 * Turns SharePcFeature medium events into Terminal discovery and loss, and hands decoded packets
 * to the share processor (share control, HID reports) or else to the dispatcher.
 */
public class SharePcBusinessWrapper {

    public ChannelManager.MediumListener listener;
    public ShareChannelListener manager;
    public SharePcFeature pcManager;
    public Terminal shareDevice;
    /**
     * Kept next to shareDevice so a removal can be matched by id; both fields are written only
     * from the listener callbacks.
     */
    private String shareDeviceId;

    public Terminal getShareDevice() {
        return shareDevice;
    }

    public void onInit(SharePcFeature manager) {
        MirrorLogger.debug3("SharePcBusinessWrapper", "onInit");
        pcManager = manager;

        listener = new ChannelManager.MediumListener() {
            @Override
            public int getMediumMask() {
                return 160;
            }

            @Override
            public void onDeviceAdded(String deviceId, int medium, String deviceType, String deviceAddress) {
                MirrorLogger.debug3("SharePcBusinessWrapper", "onDeviceConnected : " + deviceId);
                if (pcManager != null) {
                    ChannelBinding binding = pcManager.getDevice(deviceId);
                    // A device the feature does not know is logged and ignored, and shareDevice
                    // stays unchanged.
                    if (binding == null) {
                        Logger2.error("SharePcBusinessWrapper", "onDeviceConnected but device is null");
                        return;
                    }
                    TrustedDeviceInfo deviceInfo = binding.getTrustedDevice();
                    Terminal terminal = Terminal.forId(deviceId);
                    terminal.setTrusted(true);
                    // Without trusted info the terminal gets no name or model but is still
                    // reported.
                    if (deviceInfo != null) {
                        terminal.setName(LyraUtils.platformName(deviceInfo.g()));
                        terminal.setModel(LyraUtils.displayName(deviceInfo));
                    }
                    try {
                        terminal.setAddress(NetworkUtils.resolveHost(deviceAddress));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Each added device replaces the previous one, so the most recent addition is
                    // the share device.
                    shareDevice = terminal;
                    shareDeviceId = deviceId;
                    ResourceManagerImpl.getInstance().onTerminalFound(terminal);
                }
            }

            @Override
            public void onDeviceRemoved(String deviceId, int medium) {
                MirrorLogger.debug3("SharePcBusinessWrapper", "onDeviceDisConnected : " + deviceId);
                if (pcManager != null) {
                    Terminal terminal = Terminal.forId(deviceId);
                    // Removing any other device still reports it lost, but leaves the share device
                    // and the share session as they are.
                    boolean isShareDevice = shareDeviceId != null && shareDeviceId.equals(deviceId);
                    if (isShareDevice) {
                        // Cleared before onTerminalLost, so getShareDevice already returns null
                        // while the loss is handled. exitShare runs last.
                        shareDevice = null;
                        shareDeviceId = null;
                    }
                    ResourceManagerImpl.getInstance().onTerminalLost(terminal);
                    if (isShareDevice) {
                        ShareLyraMessageProcessor.getInstance().exitShare(false, false);
                    }
                }
            }
        };
        // pcManager must be non-null here, even though the callbacks check it.
        this.pcManager.registerListener(listener);
        this.manager = new ShareChannelListener();
        SharePcFeature.setInputListener(this.manager);
    }

    public void onUnInit() {
        MirrorLogger.debug3("SharePcBusinessWrapper", "onUnInit");
        if (pcManager != null) {
            pcManager.unregisterListener(listener);
        }
        // Only the medium listener is unregistered and this object's field cleared; pcManager and
        // shareDevice keep their values.
        manager = null;
    }

    public void onMessageReceived(Channel channel, Packet packet) {
        byte[] bytes = packet.asBytes();
        MirrorLogger.debug3("SharePcBusinessWrapper", String.format(
                Locale.getDefault(),
                "%s receiving...channel:%d,msg-len:%d",
                ChannelUtils.getChannelRoleName(channel), channel.getChannelId(), bytes.length));
        try {
            // The whole packet is decoded by the shared codec. Any failure, including a null
            // LyraManager, is logged and the packet is dropped.
            var msg = LyraManager.getInstance().getMessageCodec().decodeMsg(java.nio.ByteBuffer.wrap(bytes));
            if (msg instanceof SharePCParseMessage || msg instanceof HIDReportMessage) {
                // Share control and HID reports go to the share processor's queue, whose thread
                // answers on this peer's channel.
                ShareLyraMessageProcessor.getInstance().peer.channel = channel;
                ShareLyraMessageProcessor.getInstance().enqueueMessage(msg);
            } else {
                // Every other message type goes to the generic dispatcher together with its
                // channel.
                ChannelUtils.dispatchToSink(channel, msg);
            }
        } catch (Exception e) {
            MirrorLogger.warn2("SharePcBusinessWrapper", "decode failed", e);
        }
    }

}
