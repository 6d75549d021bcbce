/*
 * Tracks a single current channel for the CrossFileShare service. It accepts incoming channels as
 * a server and opens outgoing ones on demand as a client. The constructor registers a channel
 * listener and a death callback with TrustedDeviceManager; when that callback runs, the manager
 * drops the channel, unregisters both and runs init again. Outgoing messages enter through
 * sendOrQueue and either wait in pendingMessages until onChannelCreateSuccess flushes them or are
 * sent at once, with send results only logged. Incoming packets of type 1 are decoded and handed
 * to ChannelUtils.dispatchToSink. The channel field and the confirming flag together decide
 * whether an incoming confirmation is accepted.
 */
package talvilin;

import networking.TrustedDeviceManager;

import cast.control.DeviceRegistry;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.Message;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import business.ServiceProvider;

import app.common.ExecutorUtils;
import app.common.Logger2;

import app.message3.ChannelUtils;
import app.message3.LyraUtils;

public class TalviLinChannelManager {
    private static final String TAG = "TalviLinChannelManager";

    /**
     * Set by init; after the death callback it is replaced by Mirror.getApp().
     */
    private Context context;

    /**
     * Always equals confirmingChannelId != -1, because updateConfirmingState is the only writer of
     * both.
     */
    private boolean confirming;
    private int confirmingChannelId = -1;
    /**
     * Volatile because it is written from listener callbacks and releaseChannel but read without
     * the lock; readers copy it to a local first.
     */
    private volatile Channel channel;

    private BusinessServiceInfo serviceInfo;
    private ServiceName serviceName;
    private ServerChannelOptions serverOptions;

    private ChannelEventListener channelListener;
    private PacketTransferProgressCallback transferCallback;

    private ServiceProvider.ChannelReceiveListener simpleChannelListener;

    /**
     * Concurrent because callers add to it while onChannelCreateSuccess drains it on the worker
     * executor. releaseChannel empties it.
     */
    private final ConcurrentLinkedQueue<Message> pendingMessages = new ConcurrentLinkedQueue<>();

    private final Object lock = new Object();

    /**
     * Counts failed registration attempts for the backoff in registerChannelListener; the death
     * callback resets it to 0.
     */
    private int registerRetries = 0;

    public TalviLinChannelManager(Context context) {
        init(context);
    }

    private void unregisterDeathCallback() {
        ExecutorUtils.execute("TalviLinChannelManager unregisterDeathCallback", () ->
                TrustedDeviceManager.getInstance(Mirror.getApp()).unregisterDeathCallback(deathCallback)
        );
    }

    /**
     * 清除Channel，更新状态
     */
    public void releaseChannel() {
        // A quick unlocked check, repeated under the lock so two concurrent releases destroy the
        // channel only once.
        if (channel == null) {
            return;
        }
        synchronized (lock) {
            if (channel != null) {
                MirrorLogger.debug3(TAG, "clear channel");
                // Only an active channel is destroyed through the proxy; an inactive one is just
                // dropped.
                if (hasActiveChannel()) {
                    ChannelManagerProxy.getInstance(context).destroyChannel(channel.getChannelId());
                }

                // Queued messages that never got a channel are discarded here.
                pendingMessages.clear();
                channel = null;
            }
        }
    }

    public void createChannel(String deviceId, ClientChannelOptions options) {
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.error2(TAG, "deviceId is null", new Throwable());
            return;
        }
        // The outcome arrives later through channelListener on the worker executor. The returned
        // id is only logged.
        int channelId = ChannelManagerProxy.getInstance(context).createChannel(deviceId, ChannelConfig.createServiceName(), options, channelListener, ExecutorUtils.getWorkerExecutor());
        MirrorLogger.debug3(TAG, "try to create channel:" + channelId + " with device " + deviceId + ",connectMediumType:" + options.getConnectMediumType());
    }


    /**
     * initServiceInfo must run before registerChannelListener, which passes serviceName and
     * serverOptions. The message listener is set first so packets received right after
     * registration can be dispatched.
     */
    private void init(Context context) {
        this.context = context;
        initSimpleChannelListener();
        initServiceInfo();
        initTransferCallback();
        registerChannelListener();
        registerDeathCallback();
    }

    private void initSimpleChannelListener() {
        simpleChannelListener = new ServiceProvider.ChannelReceiveListener() {
            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                // Only packets of type 1 are decoded; all other packet types are dropped.
                if (1 == packet.getPacketType()) {
                    try {
                        // sub thread
                        Message msg = LyraUtils.decodeMessage(packet.asBytes());
                        ChannelUtils.dispatchToSink(channel, msg);
                    } catch (Exception exp) {
                        MirrorLogger.debug2(TAG, "handle message from cast ", exp);
                    }
                }
            }
        };
    }

    private void initTransferCallback() {
        transferCallback = new PacketTransferProgressCallback() {
            @Override
            public void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress progress) {
                /**
                 * callback只监听消息的发送结果，不能监听到消息的处理情况。
                 */
                if (progress == null) {
                    return;
                }
                int state = progress.getTransferState();
                // State 0 is logged as a success and 3 as a failure; other states are ignored.
                if (state == 0) {
                    MirrorLogger.debug3(TAG, "send success " + LyraUtils.decodeCallbackMessage(packet));
                } else if (3 == state) {
                    MirrorLogger.debug3(TAG, "send fail " + LyraUtils.decodeCallbackMessage(packet));
                }
            }
        };
    }

    private void initServiceInfo() {
        serviceInfo = ChannelConfig.createServiceInfo();
        serverOptions = ChannelConfig.createServerOptions();

        // Built from the info's package and service name, so registration and unregistration of
        // the listener use the same name.
        serviceName = new ServiceName(serviceInfo.getPackageName(), serviceInfo.getServiceName());
    }

    boolean hasActiveChannel() {
        // A local copy keeps the null check and isActive on the same object while another thread
        // may clear the field.
        final Channel current = channel;
        return current != null && current.isActive();
    }

    private void registerChannelListener() {
        channelListener = new ChannelEventListener();

        ExecutorUtils.execute("TalviLinChannelManager register channel listener", () -> {
            int result = ChannelManagerProxy.getInstance(context).registerChannelListener(
                    serviceName, serverOptions, channelListener, ExecutorUtils.getWorkerExecutor()
            );
            MirrorLogger.debug3(TAG, "registerChannelListener result = " + result);
            // After a failure the attempt is retried with a growing delay of 1 s, then 2 s, up to
            // 5 s. Once registerRetries reaches 6 it stops, so there are six attempts in all.
            if (result != 0 && ++registerRetries <= 5) {
                Mirror.getApp().getMainHandler().postDelayed(
                        () -> registerChannelListener(),
                        TimeUnit.SECONDS.toMillis(registerRetries)
                );
            }
        });
    }

    private void registerDeathCallback() {
        ExecutorUtils.execute("TalviLinChannelManager registerDeathCallback", () ->
                TrustedDeviceManager.getInstance(Mirror.getApp()).registerDeathCallback(deathCallback)
        );
    }

    /**
     * Resets everything in order: drops the channel, clears the retry count, unregisters both
     * registrations, then runs init again with the application context.
     */
    private final Runnable deathCallback = () -> {
        MirrorLogger.error3(TAG, "onDeathCallback");
        releaseChannel();
        registerRetries = 0;
        unregisterDeathCallback();
        unregisterChannelListener();
        init(Mirror.getApp());
    };

    /**
     * Needs only a non-null channel and does not check isActive. deviceId is used only in the log.
     */
    public void sendMessage(Message msg, String deviceId) {
        final Channel current = channel;
        if (current == null) {
            Logger2.debug(TAG, "channel is empty:" + msg);
            return;
        }
        MirrorLogger.debug3(TAG, "send msg to " + deviceId + ":" + msg);
        Packet packet = LyraUtils.packetFromBytes(msg);
        if (packet == null) {
            MirrorLogger.error3(TAG, "convert fail:" + msg);
            return;
        }

        /*
         * track the result(success or fail) in transferCallback
         */
        current.send(packet, transferCallback, ExecutorUtils.getWorkerExecutor());
    }


    /**
     * 需要连接且没有活跃的Channel时，先把消息放入队列再建立Channel，
     * Channel建立成功后发送队列中的消息；否则直接发送
     *
     * @param msg 要发送的消息
     * @param deviceId 目标设备id
     * @param needConnect 是否需要主动建立连接
     */
    public void sendOrQueue(Message msg, String deviceId, boolean needConnect) {
        // Example: with needConnect false and no channel, sendMessage logs the message and drops
        // it. With needConnect true the message waits for the new channel.
        if (needConnect && !hasActiveChannel()) {
            pendingMessages.add(msg);
            createChannel(deviceId, ChannelConfig.createClientOptions());
        } else {
            sendMessage(msg, deviceId);
        }
    }

    /**
     * -1 means no channel is being confirmed.
     */
    private void updateConfirmingState(int channelId) {
        confirmingChannelId = channelId;
        confirming = confirmingChannelId != -1;
    }

    private void unregisterChannelListener() {
        ExecutorUtils.execute("TalviLinChannelManager unregisterChannelListener", () ->
                ChannelManagerProxy.getInstance(context).unregisterChannelListener(
                        serviceName
                )
        );
    }

    private class ChannelEventListener implements ChannelListener {
        @Override
        public void onChannelCreateSuccess(final Channel channel) {
            MirrorLogger.debug3(TAG, "Channel creation success: " + channel);
            // Stores the new channel and clears confirming, so later confirmations are judged by
            // hasActiveChannel.
            TalviLinChannelManager.this.channel = channel;
            updateConfirmingState(-1);

            // 发送一下待发消息
            while (!pendingMessages.isEmpty()) {
                Message msg = pendingMessages.poll();
                sendMessage(msg, channel.getDeviceId());
            }
        }

        @Override
        public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int reason) {
            MirrorLogger.debug3(TAG, "Channel creation failed: " + deviceId + ", " + serviceName + ", reason: " + reason);
            updateConfirmingState(-1);
        }

        @Override
        public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
            MirrorLogger.debug3(TAG, "Channel confirmation: " + deviceId + ", " + serviceName + ",mediumType: " + confirmInfo.getMediumType());
            // 确认device
            if (DeviceRegistry.getChannelBinding(deviceId) == null) {
                MirrorLogger.debug3(TAG, "device is not reported to android");
                ChannelManagerProxy.getInstance(context).confirmChannelWithCode(channelId, 1, "device is not reported to android");
                return;
            }
            // 检测channel或者confirming状态
            if (hasActiveChannel()) {
                MirrorLogger.debug3(TAG, "isExistActiveChannel so refuse");
                ChannelManagerProxy.getInstance(context).confirmChannelWithCode(channelId, 1, "isExistActiveChannel so refuse");
                return;
            }

            if (confirming) {
                ChannelManagerProxy.getInstance(context).confirmChannelWithCode(channelId, 1, "is confirming so refuse");
                MirrorLogger.debug3(TAG, "mIsConfirming so refuse");
                return;
            }

            // 更新状态
            updateConfirmingState(channelId);

            MirrorLogger.debug3(TAG, "passive confirm accept deviceId:" + deviceId + " channelId:" + channelId + ",mConfirmingChannelId:" + confirmingChannelId + ",mIsConfirming:" + confirming);
            // Accepts with code 0 after marking confirming. The flag stays set until
            // onChannelCreateSuccess or onChannelCreateFailed clears it, and confirmations
            // arriving in between are refused.
            ChannelManagerProxy.getInstance(context).confirmChannelWithCode(channelId, 0, null);
        }

        @Override
        public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
            // 发送结果由PacketTransferProgressCallback的回调方法处理
        }

        @Override
        public void onChannelRelease(Channel channel, int errCode) {
            MirrorLogger.debug3(TAG, "Channel release: " + channel.getChannelId() + ", reason: " + errCode);
            // releaseChannel acts on the stored channel field, not on the channel passed in.
            releaseChannel();
        }

        @Override
        public void onChannelReceive(Channel channel, Packet packet) {
            // simpleChannelListener is set in init before the listener is registered.
            if (simpleChannelListener != null) {
                simpleChannelListener.onChannelReceive(channel, packet);
            } else {
                MirrorLogger.error3(TAG, "sSimpleChannelListener is empty !!");
            }
        }
    }
}
