/*
 * Serves a list of recent apps to remote devices over a continuity channel. The constructor runs
 * initialize, which builds the receive listener, the service info and the send callback, then
 * queues registration of the channel listener and the death callback on ExecutorUtils' serial
 * queue. Incoming packets go from RecentChannelListener.onChannelReceive to messageListener, which
 * decodes them and passes them to MessageHandler.dispatchMessage. A RecentAppsMessage with action
 * 1 is answered on the same channel through sendMessage. When the trusted-device death callback
 * fires, the listeners are unregistered and initialize runs again.
 */
package app.recent;

import app.mirror.util.SystemUtils;
import networking.TrustedDeviceManager;

import android.content.Context;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.RecentAppsMessage;

import business.ServiceProvider.ChannelReceiveListener;
import app.common.ExecutorUtils;
import app.common.Logger2;
import app.message3.LyraUtils;

public class RecentAppsChannelManager {
    public final Object lock = new Object();
    /**
     * Built by registerChannel from serviceInfo and read again by unregisterChannel, so both calls
     * name the same package and service.
     */
    public ServiceName serviceName;
    public BusinessServiceInfo serviceInfo;
    public RecentChannelListener channelListener;
    public Context context;
    public ServerChannelOptions channelOptions;
    public ChannelReceiveListener messageListener;
    public PacketTransferProgressCallback sendCallback;
    public abstract static class MessageHandler {
        /**
         * Only a RecentAppsMessage whose action is 1 gets a reply; every other message is only
         * logged. The reply wraps a copy of RecentAppsManager's list, taken under that manager's
         * lock, and is sent to the channel's own device id.
         */
        public static void dispatchMessage(String tag, Channel channel, Message msg, RecentAppsChannelManager mgr) {
            String deviceId = channel.getDeviceId();
            MirrorLogger.debug3(tag, "deviceId:"+deviceId+",handleMessage :"+msg);
            if (msg instanceof RecentAppsMessage && 1 == ((RecentAppsMessage)msg).action) {
                mgr.sendMessage(
                        channel,
                        RecentAppsMessage.generateRecentAppsMessage(
                                RecentAppsManager.getInstance().getRecentApps(),
                                Mirror.getInstance(),
                                SystemUtils.isVersionAtLeast3()
                        ), deviceId);
            }
        }
    }
    /**
     * Inner class so its callbacks can read the enclosing manager's context and messageListener.
     * Only onChannelConfirm and onChannelReceive do more than log.
     */
    public class RecentChannelListener implements ChannelListener {

        @Override
        public void onChannelConfirm(String remoteDeviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
            MirrorLogger.debug3("RecentAppsChannelManager", "Channel confirmation remoteDeviceId: " + remoteDeviceId + ",serviceName: " + serviceName + ",mediumType: " + confirmInfo.getMediumType());
            // Every incoming channel request is confirmed with code 0 and null extra data,
            // whatever the remote device or service is.
            ChannelManagerProxy.getInstance(context).confirmChannelWithCode(channelId, 0, null);
        }

        @Override
        public void onChannelCreateFailed(String remoteDeviceId, ServiceName serviceName, int channel, int error) {
            MirrorLogger.debug3("RecentAppsChannelManager", "Channel creation failed: " + remoteDeviceId + ", " + serviceName + ", reason: " + error);
        }

        @Override
        public void onChannelCreateSuccess(Channel channel) {
            MirrorLogger.debug3("RecentAppsChannelManager", "onChannelCreateSuccess Id: " + channel.getChannelId());
        }

        @Override
        public void onChannelReceive(Channel channel, Packet packet) {
            MirrorLogger.debug3("RecentAppsChannelManager", "onChannelReceive channel::" + channel.getChannelId() + ",p:" + packet);
            // initialize sets messageListener before it queues registration of this listener, so
            // the error branch is reached only if that listener was never built.
            if (null != messageListener) {
                messageListener.onChannelReceive(channel, packet);
                return;
            }
            MirrorLogger.error3("RecentAppsChannelManager", "sSimpleChannelListener is empty !!");
        }

        @Override
        public void onChannelRelease(Channel channel, int reason) {
            MirrorLogger.debug3("RecentAppsChannelManager", "Channel release: " + channel.getChannelId() + ", reason: " + reason);
        }

        @Override
        public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress packetTransferProgress) {

        }
    }
    /**
     * After death the callback and channel are unregistered, then the full initialize sequence
     * runs again with Mirror.getInstance() as context instead of the original one. All of these
     * steps are queued through ExecutorUtils.executeSerially.
     */
    public final Runnable deathCallback = () -> {
        MirrorLogger.error3("RecentAppsChannelManager", "onDeathCallback" );
        // Both unregistrations are queued on the serial executor before initialize queues the new
        // registrations, so they run first.
        unregisterDeathCallback();
        unregisterChannel();
        initialize(Mirror.getInstance());
    };

    public RecentAppsChannelManager(Context context){
        initialize(context);
    }

    /**
     * Order matters here: serviceInfo must exist before registerChannel reads its package and
     * service names, and messageListener must exist before packets can arrive. The proxy
     * registrations run later on the serial queue and read the fields as they are at that moment.
     */
    public final void initialize(Context context) {
        this.context = context;
        initMessageListener();
        initServiceInfo();
        initSendCallback();
        registerChannel();
        registerDeathCallback();
    }

    public final void initMessageListener() {
        messageListener = new ChannelReceiveListener() {
            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                int packetType = packet.getPacketType();
                // Only packets of type 1 are decoded; packets of any other type are dropped
                // without a log line.
                if (1 == packetType) {
                    try {
                        Message xMessage = LyraUtils.decodeMessage(packet.asBytes());
                        MessageHandler.dispatchMessage("RecentAppsChannelManager", channel, xMessage, RecentAppsChannelManager.this);
                    } catch (Exception e) {
                        MirrorLogger.debug2("RecentAppsChannelManager", "handle message from cast ", e);
                    }
                }
            }
        };
    }

    public final void initSendCallback() {
        sendCallback = (packet, packetTransferProgress) -> {
            // A callback without progress information is ignored.
            if (null == packetTransferProgress) {
                return;
            }
            int state = packetTransferProgress.getTransferState();
            // State 0 is logged as success and state 3 as failure. Any other state is ignored.
            if (0 == state) {
                MirrorLogger.debug3("RecentAppsChannelManager", "send success: "+ LyraUtils.decodeCallbackMessage(packet));
            } else if (3 == state) {
                MirrorLogger.debug3("RecentAppsChannelManager", "send fail " + LyraUtils.decodeCallbackMessage(packet));
            }
        };
    }

    public final void initServiceInfo() {
        serviceInfo = RecentAppsConfig.createServiceInfo();
        channelOptions = RecentAppsConfig.createChannelOptions();
    }

    public void unregisterChannel() {
        // The lambda reads context and serviceName when it runs on the queue, not when it is
        // queued, so it uses whatever the fields hold at that point.
        ExecutorUtils.executeSerially("RecentAppsChannelManager onUnInit", () -> ChannelManagerProxy.getInstance(context).unregisterChannelListener(serviceName));
    }

    public final void registerChannel() {
        channelListener = new RecentChannelListener();
        serviceName = new ServiceName(serviceInfo.getPackageName(), serviceInfo.getServiceName());
        // Channel callbacks for this listener are delivered on the worker executor.
        ExecutorUtils.executeSerially("RecentAppsChannelManager register channel listener", () -> ChannelManagerProxy.getInstance(context).registerChannelListener(serviceName, channelOptions, channelListener, ExecutorUtils.getWorkerExecutor()));
    }

    public final void registerDeathCallback() {
        // The same deathCallback object is later passed to unregisterDeathCallback, so both calls
        // refer to one registration.
        ExecutorUtils.executeSerially("RecentAppsChannelManager registerDeathCallback", () -> TrustedDeviceManager.getInstance(Mirror.getInstance()).registerDeathCallback(deathCallback));
    }

    /**
     * A null channel or a message that LyraUtils cannot turn into a packet is logged and dropped.
     * Otherwise the send is asynchronous and its outcome reaches sendCallback on the worker
     * executor. toDeviceId appears only in the log.
     */
    public void sendMessage(Channel channel, Message message, String toDeviceId) {
        if (channel == null) {
            Logger2.debug("RecentAppsChannelManager", "channel is empty:" + message);
            return;
        }
        MirrorLogger.debug3("RecentAppsChannelManager", "send msg to " + toDeviceId + ":" + message);
        Packet packet = LyraUtils.packetFromBytes(message);
        if (packet == null) {
            MirrorLogger.error3("RecentAppsChannelManager", "convert fail:" + message);
            return;
        }
        channel.send(packet, sendCallback, ExecutorUtils.getWorkerExecutor());
    }

    public final void unregisterDeathCallback() {
        ExecutorUtils.executeSerially("RecentAppsChannelManager register channel listener", () -> TrustedDeviceManager.getInstance(Mirror.getInstance()).unregisterDeathCallback(deathCallback));
    }
}
