/*
 * Manages all channels to one remote device for one service. These are an outgoing message slot,
 * an optional base message slot, a file slot, and the channels the peer opens toward this side,
 * kept in a map by channel id. To send, the code first looks for an already active channel; if
 * there is none, it asks a slot's request controller to create one. When the medium needs it,
 * creation first runs a chain of a Wi-Fi scheduler, a device lock and a resource lock. Slot fields
 * and the passive map change on the channel handler's thread. When nothing exists or is
 * connecting, checkIdleState releases both locks and wakes any thread blocked in
 * releaseAllChannelsWithWaiting.
 */
package app.lyra2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelFeatureInfo;
import com.xiaomi.continuity.channel.ChannelInfo;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ChannelManagerProxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import app.common.DeviceControlManager;
import app.common.ErrorCodeUtils;
import app.common.Logger2;
import app.common.ReportUtils;
import app.common.ExecutorUtils;
import business.ServiceProvider;
import errors.DisconnectReasons;
import request.ControllerChain;
import request.RequestController;
import request.WifiRequestController;

/**
 * 管理一个设备的消息 Channel、基础消息 Channel、文件 Channel 以及被动建立的 Channel。
 */
public class DeviceChannelManager {

    /**
     * Delay before autoDisconnectTask destroys every channel: 30 * 1000 = 30000 ms.
     * scheduleAutoDisconnect arms it only while passive channels exist, the message slot has no
     * keep callbacks and the file slot has no active channel.
     */
    private static final long CHANNEL_DISCONNECT_DELAY = 30 * 1000L;
    /**
     * Delay before a slot's autoReleaseTask destroys its channel: 5 * 1000 = 5000 ms. It is armed
     * only when the slot holds a channel and has no keep callbacks, and each send, receive or
     * progress event re-arms it. A channel therefore lives about 5 s past its last activity.
     */
    private static final long BLE_CHANNEL_RELEASE_DELAY = 5 * 1000L;

    /**
     * 被动建立的 Channel，以 channelId 为键。
     */
    private Map<Integer, Channel> passiveChannels = new ConcurrentHashMap<>();

    /**
     * Replaced by the application context in the constructor; every ChannelManagerProxy lookup in
     * this class uses it.
     */
    private Context context;
    private String deviceId;
    private ServiceProvider channelConfig;
    private ServiceProvider.ChannelDescriptor channelParams;
    /**
     * Worker executor. Creation callbacks and send-progress callbacks are delivered on it, not on
     * the channel handler.
     */
    private Executor mExecutor;
    /**
     * Listener for channels the peer initiates. It is handed out through getChannelListener; its
     * map and slot updates are posted back to the handler.
     */
    private ChannelListener channelListener;
    /**
     * Told through onChannelCreated and onChannelReleased about every channel this manager creates
     * or adopts and every one released, both active and passive.
     */
    private ChannelManager channelFactory;

    /**
     * Set by onDeviceRemoved and cleared by onDeviceAdded. DeviceLockCallback.onAcquired reads it
     * to drop a lock that is granted after the device went away.
     */
    private volatile boolean removed;
    /**
     * Created lazily in requestResource and reused afterwards. Both confirm callbacks read its
     * granted type to learn which medium was granted; releaseLocks releases it.
     */
    private volatile ResourceLockRequestController resourceController;
    /**
     * First link of the controller chain. requestResource creates it lazily on the channel
     * handler.
     */
    private WifiRequestController resourceScheduler;

    /**
     * Slot for outgoing messages. Besides channels it creates itself, it can adopt a passive
     * channel through setPassiveChannel, which marks it passive.
     */
    private ChannelSlot messageChannel;
    /**
     * Stays null unless channelParams has default options, so every use checks it for null first.
     */
    private ChannelSlot baseMessageChannel;
    /**
     * Slot for file transfers. While it holds an active channel, scheduleAutoDisconnect does not
     * arm the 30 s device-wide disconnect.
     */
    private ChannelSlot fileChannel;

    /**
     * True while a channel confirm is pending, which is exactly when passiveChannelId is not -1;
     * setPassiveChannelId keeps the two in step. A second confirm that arrives meanwhile is
     * refused with code 1.
     */
    private boolean passiveActive;

    /**
     * Lock granted through DeviceLockCallback. While it is non-null, DeviceLockRequestController
     * checks this lock instead of requesting a new one. onReleased sets it back to null.
     */
    private DeviceLock.LockRequest deviceLock;
    /**
     * Second link of the controller chain. requestResource creates it lazily on the work handler.
     */
    private DeviceLockRequestController deviceLockController;

    /**
     * ChannelManager 就地等待逻辑实现的 Monitor
     */
    private final Object releaseMutex = new Object();
    /**
     * True only while a thread waits on releaseMutex. Whoever notifies clears it, so each wait
     * gets at most one notify.
     */
    private boolean releaseWaiting = false;
    /**
     * Starts true, so a caller of releaseAllChannelsWithWaiting does not block before any channel
     * activity. checkIdleState sets it false while anything exists or is connecting, and true
     * after releasing the locks when idle.
     */
    private boolean channelsReleased = true;

    /**
     * Id of the channel whose confirm is pending, or -1 when none is.
     */
    private int passiveChannelId = -1;

    private DeviceLock.LockRequest pendingCallback = null;

    /**
     * Handler whose looper serves as the channel thread. runOnChannelThread runs work inline when
     * the caller is already on that looper.
     */
    private Handler handler = ExecutorUtils.getChannelHandler();

    public DeviceChannelManager(
            Context context,
            String deviceId,
            ServiceProvider channelConfig,
            ServiceProvider.ChannelDescriptor channelParams,
            ChannelManager channelFactory
    ) {
        this.context = context.getApplicationContext();
        this.deviceId = deviceId;
        this.channelConfig = channelConfig;
        this.channelParams = channelParams;
        this.mExecutor = ExecutorUtils.getWorkerExecutor();
        this.channelFactory = channelFactory;

        // The handler field initializer runs before this constructor body, so the
        // ChannelCreateController built in each slot's constructor receives a non-null handler.
        this.messageChannel = new MessageChannelSlot(deviceId);

        // 仅当配置了 Default Options 时才有 baseMessageChannel。
        if (this.channelParams.getDefaultOptions() != null) {
            this.baseMessageChannel = new BaseMessageChannelSlot(deviceId);
        }

        this.fileChannel = new FileChannelSlot(deviceId);

        // The listener is built here, so getChannelListener returns a usable listener right after
        // construction.
        initChannelListener();

        // One Runnable instance is kept so that scheduleAutoDisconnect's removeCallbacks can
        // cancel the pending run before posting it again.
        autoDisconnectTask = new Runnable() {
            @Override
            public void run() {
                Logger2.debug(getLogTagOf(DeviceChannelManager.this), "auto disconnect");
                DeviceChannelManager.this.disconnect();
            }
        };
    }

    public ChannelListener getChannelListener() {
        return this.channelListener;
    }

    /*
     * /---------------------\
     * |     Device State    |
     * \---------------------/
     */

    public void onDeviceAdded() {
        Logger2.info(this.getLogTag(), "onAdd");
        // With removed false again, locks granted later are stored instead of being released on
        // arrival.
        this.removed = false;
    }

    public void onDeviceRemoved() {
        Logger2.info(this.getLogTag(), "onRemove");
        // Set before disconnect, so a device lock granted after this point is released in
        // DeviceLockCallback.onAcquired instead of being kept.
        this.removed = true;
        this.disconnect();
        // Queued after disconnect's runnable on the same handler, or run after it inline when
        // already on the handler. The destroy calls are therefore issued before the locks are
        // released.
        runOnChannelThread(this::releaseLocks);
    }

    /*
     * /-------------------------\
     * |     WifiDeviceChannel   |
     * \-------------------------/
     */

    public void sendMessage(OutgoingPacket outgoingPacket) {
        // Plain send: the base slot is not used as a fallback, and needRequestCb is passed as
        // true.
        sendMessageOnAvailableChannel(outgoingPacket, false, true);
    }

    /**
     * Picks a channel in this order: the message slot's active channel, then the base slot's if
     * checkDefault is set, then the first active passive channel. With none active, the base slot
     * (checkDefault) or the message slot requests a channel and sends once its controller
     * succeeds. Example: checkDefault false, message slot empty, passive channel 7 active; then 7
     * is used directly.
     */
    public void sendMessageOnAvailableChannel(OutgoingPacket outgoingPacket, boolean checkDefault, boolean needRequestCb) {
        runOnChannelThread(() -> {
            // 先检查消息 Channel，按需再检查 Default Message Channel。
            Channel activeChannel = this.messageChannel.getActiveChannel();
            if (activeChannel == null && checkDefault && this.baseMessageChannel != null) {
                activeChannel = this.baseMessageChannel.getActiveChannel();
            }
            // 然后检查所有被动 Channel 是否可用。
            if (activeChannel == null && !this.passiveChannels.isEmpty()) {
                for (Channel existPassiveChannel : this.passiveChannels.values()) {
                    if (existPassiveChannel.isActive()) {
                        // Re-arms the message slot's 5 s release timer only when this passive
                        // channel is the one the slot adopted; otherwise it does nothing.
                        this.messageChannel.refreshIfPassive(existPassiveChannel);
                        activeChannel = existPassiveChannel;
                        break;
                    }
                }
            }
            if (activeChannel != null) {
                Logger2.debug(this.getLogTag(), "availablechannel exist. send");
                // Sends at once. Extras and the progress callback are handled in
                // sendMessageOnChannel.
                sendMessageOnChannel(activeChannel, outgoingPacket);
            } else if (checkDefault && this.baseMessageChannel != null) {
                // Send by Default Message Channel.
                this.baseMessageChannel.sendMessageWithOptions(outgoingPacket, needRequestCb);
            } else {
                // Request the message channel, then send.
                this.messageChannel.sendMessageWithOptions(outgoingPacket, needRequestCb);
            }
        });
    }

    public void sendMessageViaFileChannel(OutgoingPacket outgoingPacket) {
        // The file slot goes through its controller even when it already has a channel;
        // sendMessage passes needRequestCb as true.
        runOnChannelThread(() -> this.fileChannel.sendMessage(outgoingPacket));
    }

    public void keepChannel(ChannelCallback callback) {
        Logger2.debug(this.getLogTag(), "keepChannel. deviceId:" + deviceId + " callback:" + callback);
        // The slot adds the callback, cancels its auto release and asks its controller for a
        // channel. The outcome comes back through KeepChannelCallback.
        this.messageChannel.keepChannel(callback);
    }

    public void releaseChannel(ChannelCallback callback) {
        Logger2.debug(this.getLogTag(), "releaseChannel. deviceId:" + deviceId + " callback:" + callback);
        // Removing the last keep callback arms the 5 s auto release if the slot holds a channel.
        this.messageChannel.removeKeepCallback(callback);
    }

    /*
     * /-------------------------\
     * |     Channel for Message |
     * \-------------------------/
     */

    private class MessageChannelSlot extends ChannelSlot {

        private String deviceId;

        MessageChannelSlot(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public String getLogTag() {
            // Each slot subclass differs only in this tag, which its ChannelCreateController also
            // uses for logging.
            return "Business-DeviceChannelManager-" + this.deviceId + "-MessageChannel";

        }
    }

    /*
     * /-----------------------------\
     * |     Base Channel for Message|
     * \-----------------------------/
     */

    private class BaseMessageChannelSlot extends ChannelSlot {
        private String deviceId;

        BaseMessageChannelSlot(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public String getLogTag() {
            return "Business-DeviceChannelManager-" + this.deviceId + "-BaseMessageChannel";

        }
    }

    /*
     * /-------------------------\
     * |     Channel for File    |
     * \-------------------------/
     */

    private class FileChannelSlot extends ChannelSlot {
        private String deviceId;

        FileChannelSlot(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public String getLogTag() {
            return "Business-DeviceChannelManager-" + this.deviceId + "-FileChannel";

        }
    }

    /**
     * Destroys only channels whose medium type has bit 0x80 or 0x20 set, across the message slot,
     * the file slot and every passive channel. Channels of other media stay open.
     */
    public void disconnectP2pAndWlan() {
        Logger2.debug(this.getLogTag(), "call disconnectP2pAndWlan");
        this.runOnChannelThread(() -> {
            // A passive channel adopted by the message slot is also in passiveChannels, so the
            // loop below already reaches it; the slot is skipped in that case.
            if (!messageChannel.isPassive()) {
                releaseP2pChannel(messageChannel.getActiveChannel());
            }
            releaseP2pChannel(fileChannel.getActiveChannel());
            if (passiveChannels != null && !passiveChannels.isEmpty()) {
                for (Channel c : passiveChannels.values()) {
                    releaseP2pChannel(c);
                }
            }
        });
    }

    /**
     * 销毁消息 Channel、文件 Channel 以及所有被动 Channel。
     */
    public void disconnect() {
        // Only requests destruction. The slots and the map are emptied later in the
        // onChannelRelease callbacks, which then run checkIdleState. The base message slot's
        // channel is not touched here.
        Logger2.debug(this.getLogTag(), "disconnect");
        this.runOnChannelThread(() -> {
            Channel activeMessage = messageChannel.getActiveChannel();
            if (activeMessage != null) {
                ChannelManagerProxy.getInstance(context).destroyChannel(activeMessage.getChannelId());
            }
            Channel activeFile = fileChannel.getActiveChannel();
            if (activeFile != null) {
                ChannelManagerProxy.getInstance(context).destroyChannel(activeFile.getChannelId());
            }
            if (passiveChannels != null && !passiveChannels.isEmpty()) {
                for (Channel c : passiveChannels.values()) {
                    ChannelManagerProxy.getInstance(context).destroyChannel(c.getChannelId());
                }
            }
        });
    }

    /**
     * Runs when the device lock is lost. It posts destruction of every channel to the handler,
     * then blocks the calling thread for up to 3000 ms. The wait ends when checkIdleState finds
     * everything gone and notifies, or when the posted task finds nothing to destroy.
     */
    private void releaseAllChannelsWithWaiting() {
        Logger2.debug(this.getLogTag(), "releaseAllChannelsWithWaiting");

        // 在 Handler 线程上销毁所有 Channel；若没有可销毁的 Channel，则直接唤醒等待方。
        this.handler.post(() -> {
            // Stays true only if neither slot has an active channel and the passive map is empty.
            boolean hasNoTarget = true;

            Channel activeMessage = messageChannel.getActiveChannel();
            if (activeMessage != null) {
                ChannelManagerProxy.getInstance(context).destroyChannel(activeMessage.getChannelId());
                hasNoTarget = false;
            }
            Channel activeFile = fileChannel.getActiveChannel();
            if (activeFile != null) {
                ChannelManagerProxy.getInstance(context).destroyChannel(activeFile.getChannelId());
                hasNoTarget = false;
            }

            for (Channel c : passiveChannels.values()) {
                ChannelManagerProxy.getInstance(context).destroyChannel(c.getChannelId());
                hasNoTarget = false;
            }

            // If destroy calls were issued, nothing is notified here. The wake-up comes from
            // checkIdleState once the release callbacks have emptied the slots and the map.
            if (hasNoTarget) {
                synchronized (releaseMutex) {
                    // 要有 Wait 才 Notify。
                    if (releaseWaiting) {
                        releaseMutex.notify();
                        releaseWaiting = false;
                    }
                }
            }
        });

        // 在当前线程最多等待 3 秒，直到 Channel 全部释放。
        try {
            synchronized (releaseMutex) {
                // When the last idle check found nothing, there is nothing to wait for. Otherwise
                // releaseWaiting marks a waiter, so the notifier knows to call notify. The 3000 ms
                // timeout returns even if no notify comes.
                if (!channelsReleased) {
                    releaseWaiting = true;
                    releaseMutex.wait(3000);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; it is only logged.
            Logger2.error(this.getLogTag(),
                    "mChannelReleaseWaitMutex.wait fail. " + e.toString());
        }
    }

    private void releaseP2pChannel(Channel channel) {
        // Accepts null, so callers can pass getActiveChannel() directly.
        if (channel != null) {
            Logger2.debug(this.getLogTag(), "call releaseP2pChannel:" + channel.getChannelId());
            // 0xa0 is 0x80 | 0x20, the two bits the resource code maps to 128 and 32. Example:
            // medium 32 gives 32 & 0xa0 = 32, so the channel is destroyed; medium 2 gives 0, so it
            // is kept. A missing status gives 0 as well.
            if ((getChannelMediumType(channel) & 0xa0) > 0) {
                Logger2.debug(this.getLogTag(), "releaseP2pChannel:" + channel.getChannelId());
                ChannelManagerProxy.getInstance(context).destroyChannel(channel.getChannelId());
            }
        }
    }

    /*
     * /-----------------------------------\
     * |     Passive Channel Management    |
     * \-----------------------------------/
     */
    private void setPassiveChannelId(int id) {
        this.passiveChannelId = id;
        // Any id other than -1 marks a confirm as pending; -1 clears it.
        this.passiveActive = id != -1;
    }

    private String getLogTag() {
        return "Business-DeviceChannelManager-" + this.deviceId;
    }

    /*
     * /--------------------------\
     * |     Channel Resource     |
     * \--------------------------/
     */

    private static String getResourceName(int mediumType) {
        // Maps only the exact values 128 and 32. A combined value such as 160 (128 | 32) falls to
        // "res:none", while needsResourceCheck(160) is true.
        switch (mediumType) {
            case 128:
                return "res:channel_wlan_only";
            case 32:
                return "res:channel_p2p_only";
            default:
                return "res:none";
        }
    }

    private static boolean needsResourceCheck(int mediumType) {
        // True when either bit 0x80 or 0x20 is set. Example: 160 and 32 are true, 2 is false.
        return (mediumType & 0x80) > 0 || (mediumType & 0x20) > 0;
    }

    /**
     * Turns the granted resource name, which has no "_only" suffix, back into a medium value. Any
     * other name, including null, gives 0, and both onSuccess paths treat 0 as a failed grant.
     */
    private static int parseResourceMediumType(String resourceName) {
        if ("res:channel_p2p".equals(resourceName)) {
            return 32;
        } else if ("res:channel_wlan".equals(resourceName)) {
            return 128;
        }
        return 0;
    }

    /**
     * Each controller is created once and then reused. The chain runs the Wi-Fi scheduler, the
     * device lock controller and the resource lock controller in that order, and is started with
     * the callback. The callback's getExtra supplies resource_request_type.
     */
    private void requestResource(RequestController.Callback callback) {
        ControllerChain.Builder chainBuilder = new ControllerChain.Builder();

        if (this.resourceScheduler == null) {
            this.resourceScheduler = new WifiRequestController(this.handler);
        }

        if (this.deviceLockController == null) {
            // This controller runs on the work handler, unlike the other two, which use the
            // channel handler.
            this.deviceLockController = new DeviceLockRequestController(ExecutorUtils.getWorkHandler());
        }

        if (this.resourceController == null) {
            this.resourceController = new ResourceLockRequestController(
                    this.context,
                    this.deviceId,
                    this.channelConfig.getServiceName(),
                    this.channelParams.getServiceName().getServiceName(),
                    this.handler,
                    new ResourceLockRequestController.ResourceReleaseCallback() {
                        @Override
                        public void onResourceReleased() {
                            Logger2.debug(getLogTagOf(DeviceChannelManager.this), "onResourceRelease");
                            // Losing the resource destroys every channel. The release callbacks
                            // then clean up the state and run the idle check.
                            DeviceChannelManager.this.disconnect();
                        }
                    });
        }

        chainBuilder
                .add(this.resourceScheduler)
                .add(this.deviceLockController)
                .add(this.resourceController)
                .build()
                .start(callback);
    }

    /**
     * Called from checkIdleState when idle and after device removal. Each release happens only if
     * that controller or lock exists. The deviceLock field itself is cleared only by
     * DeviceLockCallback.onReleased.
     */
    private void releaseLocks() {
        Logger2.debug(this.getLogTag(), "checkReleaseLocks");
        if (this.resourceController != null) {
            Logger2.debug(this.getLogTag(), "releaseResource");
            this.resourceController.releaseResource();
        }
        if (this.deviceLock != null) {
            Logger2.debug(this.getLogTag(), "release device lock");
            this.deviceLock.releaseIfHeld();
        }
    }

    /*
     * /-------------------------------\
     * |     Operations Within Handler |
     * \-------------------------------/
     */

    private void runOnChannelThread(Runnable runnable) {
        // Comparing loopers means a caller already on the channel thread runs the work inline and
        // in order; any other caller has it posted to the back of the queue.
        if (this.handler.getLooper() != Looper.myLooper()) {
            this.handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private Runnable autoDisconnectTask;

    /**
     * Cancels the 30 s disconnect first on every call, then re-arms it only when nothing holds the
     * device. Example: a passive channel exists, the message slot has no keepers and the file slot
     * is empty, so it is armed. If a keeper is added, the next call cancels it.
     */
    private void scheduleAutoDisconnect() {
        runOnChannelThread(() -> {
            handler.removeCallbacks(autoDisconnectTask);
            // 有 Keep 回调或文件 Channel 可用时不自动断开。
            boolean hasActive = this.messageChannel.hasKeepCallbacks() || this.fileChannel.getActiveChannel() != null;
            if (!hasActive && this.passiveChannels.size() > 0) {
                handler.postDelayed(autoDisconnectTask, CHANNEL_DISCONNECT_DELAY);
            }
        });
    }

    /**
     * Runs after every create failure, create success, release and resource failure. It decides
     * whether locks can go and whether a waiter can wake, and then reschedules the device timer.
     */
    private void checkIdleState() {
        runOnChannelThread(() -> {
            // ① 检查是否存在 Channel
            boolean hasChannel = !this.passiveChannels.isEmpty()
                    || this.messageChannel.getActiveChannel() != null
                    || this.fileChannel.getActiveChannel() != null;
            // ② 检查是否有 Channel 正在连接或确认中
            boolean hasChannelConnecting =
                    this.messageChannel.isConnecting() || this.fileChannel.isConnecting() || this.passiveActive;
            // ③ 两者都没有时，唤醒等待方并释放资源锁。
            if (hasChannel || hasChannelConnecting) {
                // While this is false, a caller of releaseAllChannelsWithWaiting waits for a later
                // idle check.
                channelsReleased = false;
            } else {
                // The notify, the lock release and the flag update happen under releaseMutex, so
                // they cannot interleave with a waiter's check of channelsReleased.
                synchronized (releaseMutex) {
                    if (releaseWaiting) {
                        releaseMutex.notify();
                        releaseWaiting = false;
                    }
                    // The resource and device locks are released only when no channel exists and
                    // none is connecting or confirming.
                    this.releaseLocks();
                    channelsReleased = true;
                }
            }
            // Runs after each idle check, so the 30 s timer follows the new state of the slots and
            // the map.
            this.scheduleAutoDisconnect();
        });
    }

    /**
     * A packet with a null Packet is dropped with a log only; its target gets no failure callback.
     */
    private void sendMessageOnChannel(Channel channel, OutgoingPacket outgoingPacket) {
        Packet messagePacket = outgoingPacket.getPacket();
        if (messagePacket == null) {
            Logger2.debug(this.getLogTag(), "sendMsg but messagePacket is null");
            return;
        }

        int classType = outgoingPacket.getClassType();
        int mediumType = getChannelMediumType(channel);

        // Only for channels with medium type 2 and a class type above 0. Both extras are then put
        // into the packet before sending.
        if (mediumType == 2 && classType > 0) {
            if (mediumType == 2 && classType > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("com.xiaomi.continuity.bluetooth.EXTRA_RFCOMM_CLASS_TYPE", classType);
                bundle.putBoolean("com.xiaomi.continuity.bluetooth.EXTRA_GATT_ENABLE", true);
                messagePacket.putExtras(bundle);
            }
        }

        Logger2.debug(this.getLogTag(),
                "sendMsg to " + channel.getDeviceId() + ",by channel:" + channel.getChannelId() + "," + outgoingPacket.getTag());
        // With a progress callback, the overload that reports progress on mExecutor is used.
        if (outgoingPacket.getProgressCallback() != null) {
            channel.send(messagePacket, outgoingPacket.getProgressCallback(), mExecutor);
        } else {
            channel.send(messagePacket);
        }
    }

    private int getChannelMediumType(Channel channel) {
        // Reads the "wireless" status; when it is missing, 0 is returned, which matches none of
        // the medium checks here.
        ChannelFeatureInfo status = channel.getChannelStatus("wireless");
        return status != null ? status.getMediumType() : 0;
    }

    private void reportDisconnect(int errorCode) {
        Pair<String, String> devicePair = this.channelParams.getPair();
        // Reports only when the descriptor has a device and service pair and ErrorCodeUtils does
        // not recognise the code. The reason text comes from DisconnectReasons.
        if (devicePair != null && !ErrorCodeUtils.isKnownErrorCode(errorCode)) {
            reportDisconnectEvent(devicePair.first, devicePair.second,
                    DisconnectReasons.getReason(context, errorCode));
        }
    }

    private void reportDisconnectEvent(String deviceId, String serviceId, String disconnectReason) {
        // Capacity 8 for a map that gets a single entry, the disconnect reason.
        Map<String, String> params = new HashMap<>(8);
        params.put("disconnect_reason", disconnectReason);
        ReportUtils.trackWithTip(deviceId, serviceId, params);
    }

    /*
     * /---------------------------------\
     * |     Channel Event Listener      |
     * \---------------------------------/
     */

    private void initChannelListener() {
        // Called from the constructor, so the listener exists for as long as the manager does.
        this.channelListener = new ChannelEventListener(this);
    }

    /**
     * Handles channels the peer opens. Confirms are answered directly on the callback thread,
     * while map and slot changes are posted to the manager's handler. It shares the
     * pending-confirm id with ChannelCreateListener.
     */
    private class ChannelEventListener implements ChannelListener {
        private final DeviceChannelManager manager;

        ChannelEventListener(DeviceChannelManager manager) {
            this.manager = manager;
        }

        @Override
        public void onChannelConfirm(
                String deviceId,
                ServiceName serviceName,
                int channelId,
                ConfirmInfo info
        ) {
            Logger2.debug(getLogTagOf(manager), "passive onChannelConfirm channelId:" + channelId);
            // Only one confirm may be pending per device. A second one, whether from the peer or
            // from this side's own creation, is refused with code 1.
            if (isPassiveActive(manager)) {
                Logger2.debug(getLogTagOf(manager), "passive onChannelConfirm confirming, refuse");
                ChannelManagerProxy.getInstance(getContext(manager)).confirmChannelWithCode(channelId, 1, null);
                return;
            }

            // Marks this id as pending before the asynchronous resource request. Other confirms
            // are then refused, and PassiveConfirmCallback can check that the id is still current.
            applyPassiveChannelId(manager, channelId);

            int mediumType = info.getMediumType();
            Logger2.debug(getLogTagOf(manager), "onChannelConfirm mediumType:" + mediumType);

            ServiceProvider.ChannelDescriptor channelParams = getChannelParams(manager);
            // isSupported comes from the descriptor and is checked before deciding whether
            // resources are needed.
            boolean supported = channelParams.isSupported(mediumType);

            // 仅有 WLAN/P2P 才需要申请资源。
            boolean needLock = mediumType == 128 || mediumType == 32;

            // Takes the resource path only when the medium is supported and is exactly 128 or 32.
            // Every other combination reaches the immediate accept below.
            if (supported && needLock) {
                // The screen is turned on before the resource request starts.
                DeviceControlManager.getInstance().turnOnScreen();

                PassiveConfirmCallback callback = new PassiveConfirmCallback(this, mediumType, channelId);
                startResourceRequest(manager, callback);
                return;
            }

            // Code 0 accepts the channel. The pending id stays set until the create success or
            // failure callback resets it.
            ChannelManagerProxy.getInstance(getContext(manager)).confirmChannelWithCode(channelId, 0, null);
        }

        @Override
        public void onChannelCreateFailed(String deviceId, ServiceName uuid, int channelId, int errorCode) {
            Logger2.debug(getLogTagOf(manager), "passive onChannelCreateFailed i:" + channelId + " i1:" + errorCode);
            // Clearing the pending id lets the next confirm through. The idle check can then
            // release locks taken for this confirm.
            applyPassiveChannelId(manager, -1);
            triggerCheckIdleState(manager);
        }

        @Override
        public void onChannelCreateSuccess(Channel channel) {
            int passiveChannelId = channel.getChannelId();
            Logger2.debug(getLogTagOf(manager), "passive onChannelCreateSuccess channel:" + passiveChannelId);
            // Cleared at once on the callback thread, so a new confirm is not refused while the
            // map update is still queued.
            applyPassiveChannelId(manager, -1);
            // The wrapper is built before posting, and its mediumType decides below whether the
            // message slot adopts the channel.
            final ChannelManager.ChannelData wrapper = ChannelManager.ChannelData.create(getContext(manager), channel);
            getHandler(manager).post(() -> {
                getPassiveChannels(manager).put(passiveChannelId, channel);
                // Only channels with bit 0x80 or 0x20 are offered to the message slot, and
                // setPassiveChannel adopts them only if the slot is empty.
                boolean messageMedium = (wrapper.mediumType & 0xa0) > 0;
                if (messageMedium) {
                    getMessageChannel(manager).setPassiveChannel(channel, passiveChannelId);
                }
                getChannelFactory(manager).onChannelCreated(wrapper);
                // A new passive channel may arm the 30 s disconnect when nothing else keeps the
                // device.
                triggerAutoDisconnect(manager);
            });
        }

        @Override
        public void onChannelReceive(Channel channel, Packet packet) {
            // Incoming data re-arms the message slot's 5 s timer if it adopted this channel, and
            // pushes back the 30 s device timer.
            getMessageChannel(manager).refreshIfPassive(channel);
            triggerAutoDisconnect(manager);
            getChannelParams(manager).getListener().onChannelReceive(channel, packet);
        }

        @Override
        public void onChannelRelease(Channel channel, int errorCode) {
            int passiveChannelId = channel.getChannelId();
            Logger2.debug(getLogTagOf(manager), "passive onChannelRelease channel:"
                    + passiveChannelId + " reason" + errorCode);
            // Reported on the callback thread before the cleanup is posted.
            reportDisconnectOf(manager, errorCode);
            String peerDeviceId = channel.getDeviceId();
            getHandler(manager).post(() -> {
                getPassiveChannels(manager).remove(Integer.valueOf(passiveChannelId));
                // The message slot clears itself only if it adopted this id, and then notifies and
                // drops its keep callbacks.
                getMessageChannel(manager).onPassiveChannelRelease(passiveChannelId, errorCode);
                getChannelFactory(manager).onChannelReleased(channel, peerDeviceId, passiveChannelId, errorCode);
                // The passive map has just shrunk, so the idle check may release the locks and
                // wake a waiter.
                triggerCheckIdleState(manager);
            });
        }

        @Override
        public void onChannelTransferProgressUpdate(
                Channel channel,
                Packet packet,
                PacketTransferProgress progress
        ) {
            // Progress counts as activity, just like a received packet.
            getMessageChannel(manager).refreshIfPassive(channel);
            triggerAutoDisconnect(manager);
            getChannelParams(manager).getListener().onChannelTransferProgressUpdate(channel, packet, progress);
        }

        /**
         * Receives the result of the resource chain started for a pending passive confirm and
         * answers that confirm with code 0 or 1.
         */
        private class PassiveConfirmCallback implements RequestController.Callback {

            private final ChannelEventListener listener;
            private final int mediumType;
            private final int channelId;

            PassiveConfirmCallback(ChannelEventListener listener, int mtype, int passiveChannelId) {
                this.listener = listener;
                this.mediumType = mtype;
                this.channelId = passiveChannelId;
            }

            @Override
            public Bundle getExtra() {
                // Built from the requested medium. For example, 128 becomes
                // "res:channel_wlan_only".
                String resourceType = getResourceName(mediumType);
                Bundle extra = new Bundle();
                extra.putString("resource_request_type", resourceType);
                return extra;
            }

            @Override
            public void onFailed(int reason) {
                Logger2.debug(getLogTagOf(listener.manager), "passive confirm checkWifiDeviceAndResource failed. failCode:" + reason);
                Logger2.debug(getLogTagOf(listener.manager), "refuse deviceId:" + getDeviceId(listener.manager)
                        + " channelId:" + channelId);
                // Code 1 refuses the pending channel.
                ChannelManagerProxy.getInstance(getContext(listener.manager))
                        .confirmChannelWithCode(channelId, 1, null);

            }

            @Override
            public void onSuccess() {
                String resourceType = getResourceController(listener.manager).getGrantedType();
                // The granted name must map to exactly the requested medium. A request for 128
                // succeeds only if "res:channel_wlan" was granted.
                int mediumType = parseResourceMediumType(resourceType);

                if (this.mediumType == mediumType) {
                    // Accepts only if this id is still the pending confirm. If the pending id has
                    // changed or been cleared meanwhile, no answer is sent, and the idle check
                    // runs so the locks just acquired can be freed.
                    if (isPassiveActive(listener.manager) && getPassiveChannelId(listener.manager) == channelId) {
                        Logger2.debug(getLogTagOf(listener.manager),
                                "passive confirm accept deviceId:" + getDeviceId(listener.manager) + " channelId:" + channelId);
                        ChannelManagerProxy.getInstance(getContext(listener.manager)).confirmChannelWithCode(channelId, 0, null);
                    } else {
                        triggerCheckIdleState(listener.manager);
                    }
                } else {
                    Logger2.debug(getLogTagOf(listener.manager), "passive confirm getResource fail. need:"
                            + this.mediumType + " but get:" + resourceType+ "refuse deviceId:" + getDeviceId(listener.manager) + " channelId:" + channelId);
                    // A grant for the other medium is handled as failure -2, which refuses the
                    // channel.
                    this.onFailed(-2);
                }
            }
        }
    }

    /**
     * Holds at most one channel, either created through its own controller or adopted from the
     * passive side, together with the keep callbacks that pin it. Changes to its fields are made
     * through runOnChannelThread or handler posts. With no keepers it destroys its channel after 5
     * s of inactivity.
     */
    public abstract class ChannelSlot {

        /**
         * Set true when creation fails in ChannelCreateListener and cleared when a new request
         * starts. onKeepFailed receives it as its pending flag.
         */
        private boolean requestPending;
        private Channel channel;
        /**
         * Copy-on-write, so a loop that calls onChannelRelease iterates over a snapshot even if a
         * callback changes the list.
         */
        private List<ChannelCallback> keepCallbacks = new CopyOnWriteArrayList<>();
        /**
         * Set to -1 when the channel is cleared; it is used to match passive release events.
         */
        private int channelId;
        private boolean passive;
        /**
         * True from checkResourceAndCreate until creation succeeds, fails, or its resource request
         * fails. checkIdleState reads it.
         */
        private boolean connecting;
        private RequestController requestController;
        private Runnable autoReleaseTask;

        ChannelSlot() {
            // Each slot gets its own create controller, bound to the manager's channel handler.
            this.requestController = new ChannelCreateController(getHandler(DeviceChannelManager.this), DeviceChannelManager.this);

            autoReleaseTask = () -> {
                if (channel != null) {
                    ChannelInfo channelInfo = channel.getChannelInfo();
                    // The peer id is used only in the log; it is 0 when channel info is missing.
                    int remoteChannelId = channelInfo != null ? channelInfo.getPeerChannelId() : 0;
                    Logger2.debug(getLogTag(), "auto releaseChannel:" + channel.getChannelId()
                            + " isPassive:" + passive + ",remoteChannelID:" + remoteChannelId);
                    // Only requests destruction; the release callback clears the slot afterwards.
                    ChannelManagerProxy.getInstance(getContext(getOwner())).destroyChannel(channel.getChannelId());
                }
            };
        }

        void keepChannel(ChannelCallback callback) {
            // The callback is added before the request, so the contains check in
            // KeepChannelCallback passes, and the auto release is cancelled while the request
            // runs.
            runOnChannelThread(() -> {
                keepCallbacks.add(callback);
                checkAndSetAutoReleaseRunnable();
                requestController.request(new KeepChannelCallback(this, callback));
            });
        }

        void sendMessage(OutgoingPacket outgoingPacket) {
            sendMessageWithOptions(outgoingPacket, true);
        }

        void sendMessageWithOptions(OutgoingPacket outgoingPacket, boolean needRequestCb) {
            runOnChannelThread(() -> {
                // Cancels or re-arms the timer before requesting, so the 5 s count restarts from
                // this send.
                checkAndSetAutoReleaseRunnable();
                // needRequestCb is passed on to the controller unchanged.
                requestController.requestWithNeed(new SendMessageCallback(this, outgoingPacket), needRequestCb);
            });
        }

        void setPassiveChannel(Channel channel, int id) {
            Logger2.debug(this.getLogTag(), "setPassiveChannel:" + channel.getChannelId());
            runOnChannelThread(() -> {
                // Adopts only into an empty slot, so a channel this slot created itself is never
                // replaced by a passive one.
                if (this.channel == null) {
                    this.channel = channel;
                    this.channelId = id;
                    this.passive = true;
                    checkAndSetAutoReleaseRunnable();
                }
            });
        }

        void onPassiveChannelRelease(int passiveChannelId, int errorCode) {
            Logger2.debug(this.getLogTag(), "onPassiveChannelRelease:" + passiveChannelId);
            runOnChannelThread(() -> {
                // Acts only when the released id is the one adopted. The keepers are told, and the
                // list is then cleared, so each keeper must call keepChannel again.
                if (this.channel != null && this.channelId == passiveChannelId) {
                    Channel channelCopy = this.channel;
                    this.channel = null;
                    this.channelId = -1;
                    this.passive = false;

                    for (ChannelCallback callback : keepCallbacks) {
                        callback.onChannelRelease(channelCopy, errorCode);
                    }
                    keepCallbacks.clear();
                }
            });
        }

        void removeKeepCallback(ChannelCallback callback) {
            runOnChannelThread(() -> {
                keepCallbacks.remove(callback);
                checkAndSetAutoReleaseRunnable();
            });
        }

        /**
         * Always cancels the pending release first. It re-arms only when a channel is held and no
         * keeper remains. Example: with one keeper removed, the list is empty, so the channel is
         * destroyed in 5 s unless more activity arrives. It also reschedules the device-wide
         * timer.
         */
        private void checkAndSetAutoReleaseRunnable() {
            Logger2.debug(getLogTag(),
                    "checkAndSetAutoReleaseRunnable keepchannellist:" + keepCallbacks.size());
            final Handler handler = getHandler(DeviceChannelManager.this);
            handler.removeCallbacks(autoReleaseTask);
            if (channel != null && keepCallbacks.isEmpty()) {
                handler.postDelayed(autoReleaseTask, BLE_CHANNEL_RELEASE_DELAY);
            }
            triggerAutoDisconnect(DeviceChannelManager.this);
        }

        boolean hasKeepCallbacks() {
            return keepCallbacks.size() > 0;
        }

        Channel getActiveChannel() {
            // A channel that has gone inactive counts as none, so sends and keeps request a new
            // one.
            return channel != null && channel.isActive() ? channel : null;
        }

        boolean isPassive() {
            return passive;
        }

        boolean isConnecting() {
            return this.connecting;
        }

        void refreshIfPassive(Channel channel) {
            // Compares by reference, and acts only while the slot holds an adopted passive
            // channel.
            if (passive && this.channel == channel) {
                checkAndSetAutoReleaseRunnable();
            }
        }

        public abstract String getLogTag();

        DeviceChannelManager getOwner() {
            return DeviceChannelManager.this;
        }

        /**
         * Request controller that creates this slot's channel. isAvailable reports whether the
         * slot already holds an active channel.
         */
        private class ChannelCreateController extends RequestController {

            private ChannelSlot slot;
            private DeviceChannelManager manager;

            ChannelCreateController(Handler handler, DeviceChannelManager manager) {
                super(handler);
                this.slot = ChannelSlot.this;
                this.manager = manager;
            }

            @Override
            public String getTag() {
                return slot.getLogTag();
            }

            @Override
            public boolean isAvailable() {
                return slot.channel != null && slot.channel.isActive();
            }

            @Override
            public void startRequest(Bundle extra) {
                // Clears the failure flag left by any earlier failed create.
                slot.requestPending = false;
                checkResourceAndCreate();
            }

            private void checkResourceAndCreate() {
                // Set before any asynchronous step, so checkIdleState does not release locks while
                // this creation is still in progress.
                slot.connecting = true;
                ClientChannelOptionsV2 options = channelParams.getChannelOptions();
                int mediumType = options.getConnectMediumType();

                // A medium with bit 0x80 or 0x20 first runs the resource chain; any other medium
                // creates the channel directly.
                if (needsResourceCheck(mediumType)) {
                    ResourceCheckCallback callback = new ResourceCheckCallback(this, mediumType, options);
                    startResourceRequest(manager, callback);
                } else {
                    this.createChannel(options);
                }
            }

            private void createChannel(ClientChannelOptionsV2 options) {
                Logger2.debug(getTag(), "createChannelImpl");
                // Each attempt gets a new ChannelCreateListener, and its callbacks arrive on the
                // manager's executor.
                ChannelManagerProxy.getInstance(getContext(manager)).createChannelV2(
                        getDeviceId(manager),
                        channelParams.getServiceName(),
                        options,
                        new ChannelCreateListener(this),
                        getExecutor(manager));
            }

            /**
             * Handles callbacks for a channel this slot asked for. It updates the slot on the
             * handler and reports the outcome through the controller.
             */
            private final class ChannelCreateListener implements ChannelListener {
                private final ChannelCreateController controller;

                private ChannelCreateListener(ChannelCreateController controller) {
                    this.controller = controller;
                }

                @Override
                public void onChannelConfirm(
                        String deviceId,
                        ServiceName uuid,
                        int channelId,
                        ConfirmInfo info
                ) {
                    Logger2.debug(getTag(), "active onChannelConfirm channel:" + channelId);
                    // 已有 Channel 在确认中时拒绝。
                    if (isPassiveActive(manager)) {
                        ChannelManagerProxy.getInstance(getContext(manager)).confirmChannelWithCode(channelId, 1, null);
                    } else {
                        applyPassiveChannelId(manager, channelId);
                        Logger2.debug(getTag(), "mediumType:" + info.getMediumType());
                        ChannelManagerProxy.getInstance(getContext(manager)).confirmChannelWithCode(channelId, 0, null);
                    }
                }

                @Override
                public void onChannelCreateFailed(String deviceId, ServiceName uuid, int channelId, int errorCode) {
                    Logger2.debug(getTag(), "active onChannelCreateFailed. channel:"
                            + channelId + " reason:" + errorCode);
                    // The descriptor is told about the failure before the slot state is reset.
                    getChannelParams(manager).onConnectionChanged(false, errorCode);
                    applyPassiveChannelId(manager, -1);
                    // Marks the failure, so a keeper's onKeepFailed gets pending set to true until
                    // the next request starts.
                    slot.requestPending = true;
                    slot.connecting = false;
                    reportResult(controller, false, errorCode);
                    triggerCheckIdleState(manager);
                }

                @Override
                public void onChannelCreateSuccess(Channel channel) {
                    Logger2.debug(getTag(), "active onChannelCreateSuccess channel:" + channel.getChannelId());
                    // Cleared on the callback thread so new confirms are accepted without waiting
                    // for the posted update.
                    applyPassiveChannelId(manager, -1);
                    getChannelParams(manager).onConnectionChanged(true, 0);
                    ChannelManager.ChannelData wrapper = ChannelManager.ChannelData.create(getContext(manager), channel);
                    getHandler(manager).post(() -> {
                        // The slot is filled before the controller is told of success, so
                        // callbacks that read slot.channel see the new channel.
                        slot.channel = channel;
                        slot.channelId = wrapper.channelId;
                        slot.connecting = false;

                        reportSucceeded(controller, true, 0);

                        getChannelFactory(manager).onChannelCreated(wrapper);
                        // Arms the 5 s release if no keeper holds the slot yet.
                        slot.checkAndSetAutoReleaseRunnable();
                        triggerCheckIdleState(manager);
                    });
                }

                @Override
                public void onChannelReceive(Channel channel, Packet packet) {
                    // Incoming data restarts the slot's 5 s release timer.
                    slot.checkAndSetAutoReleaseRunnable();
                    getChannelParams(manager).getListener().onChannelReceive(channel, packet);
                }

                @Override
                public void onChannelRelease(Channel channel, int errorCode) {
                    Logger2.debug(getTag(), "active onChannelRelease channel:"
                            + channel.getChannelId() + " reason:" + errorCode);
                    // Reported on the callback thread before the slot is cleared on the handler.
                    reportDisconnectOf(manager, errorCode);
                    String peerDeviceId = channel.getDeviceId();
                    int channelId = channel.getChannelId();
                    getHandler(manager).post(() -> {
                        slot.channel = null;
                        slot.channelId = -1;
                        // Keepers are told about the release and then dropped, so each must call
                        // keepChannel again to pin a new channel.
                        for (ChannelCallback callback : slot.keepCallbacks) {
                            callback.onChannelRelease(channel, errorCode);
                        }
                        slot.keepCallbacks.clear();
                        getChannelFactory(manager).onChannelReleased(channel, peerDeviceId, channelId, errorCode);
                        triggerCheckIdleState(manager);
                    });
                }

                @Override
                public void onChannelTransferProgressUpdate(
                        Channel channel,
                        Packet packet,
                        PacketTransferProgress progress
                ) {
                    slot.checkAndSetAutoReleaseRunnable();
                    getChannelParams(manager).getListener().onChannelTransferProgressUpdate(channel, packet, progress);
                }
            }

            /**
             * Receives the resource chain's answer for an outgoing creation and either narrows the
             * options to the granted medium or fails the request.
             */
            private class ResourceCheckCallback implements RequestController.Callback {
                private final ChannelCreateController controller;
                private final int mediumType;
                private final ClientChannelOptionsV2 options;

                ResourceCheckCallback(ChannelCreateController controller, int mediumType, ClientChannelOptionsV2 options) {
                    this.controller = controller;
                    this.mediumType = mediumType;
                    this.options = options;
                }

                @Override
                public Bundle getExtra() {
                    // For example, 32 becomes "res:channel_p2p_only"; a combined request such as
                    // 160 becomes "res:none".
                    String mtResource = getResourceName(mediumType);
                    Bundle extra = new Bundle();
                    extra.putString("resource_request_type", mtResource);
                    return extra;
                }

                @Override
                public void onFailed(int reason) {
                    Logger2.debug(controller.getTag(), "createChannelWrapped checkWifiDeviceAndResource failed. failCode:" + reason);
                    reportResult(controller, false, reason);
                    // Clearing connecting lets the following idle check release any locks acquired
                    // so far.
                    ChannelSlot.this.connecting = false;
                    triggerCheckIdleState(manager);
                }

                @Override
                public void onSuccess() {
                    String resourceType = getResourceController(manager).getGrantedType();
                    int mediumType = parseResourceMediumType(resourceType);
                    // The grant must be nonzero and share a bit with the request. Example: request
                    // 160, grant "res:channel_p2p" gives 32, and 160 & 32 = 32, so the channel is
                    // created on 32. With request 128 and the same grant, 128 & 32 = 0, so it
                    // fails with -2.
                    if (mediumType > 0 && (this.mediumType & mediumType) > 0) {
                        Logger2.debug(controller.getTag(), "createChannelWrapped get resource success. mediumType:" + mediumType);
                        // The options are narrowed to the granted medium before the channel is
                        // created.
                        options.setConnectMediumType(mediumType);
                        createChannel(options);
                    } else {
                        Logger2.debug(controller.getTag(), "createChannelWrapped getResource fail. need:"
                                + this.mediumType + " but get:" + resourceType);
                        this.onFailed(-2);
                    }
                }
            }

            private void reportResult(
                    ChannelCreateController controller,
                    boolean success,
                    int errorCode
            ) {
                // Both reportResult and reportSucceeded pass their arguments to notifyResult
                // unchanged.
                controller.notifyResult(success, errorCode);
            }

            private void reportSucceeded(
                    ChannelCreateController controller,
                    boolean success,
                    int errorCode
            ) {
                controller.notifyResult(success, errorCode);
            }
        }

        /**
         * Bridges the create outcome to one keeper. The contains check skips keepers that were
         * removed through releaseChannel while the request ran.
         */
        private class KeepChannelCallback implements RequestController.Callback {

            private final ChannelSlot slot;
            private final ChannelCallback callback;

            KeepChannelCallback(ChannelSlot slot, ChannelCallback callback) {
                this.slot = slot;
                this.callback = callback;
            }

            @Override
            public void onFailed(int reason) {
                Logger2.debug(slot.getLogTag(), "keepChannel failed deviceId:" + getDeviceId(slot.getOwner()));
                if (slot.keepCallbacks.contains(callback)) {
                    // The keeper is told the failure code and the slot's pending flag, and is then
                    // dropped from the list.
                    callback.onKeepFailed(reason, slot.requestPending);
                    slot.keepCallbacks.remove(callback);
                }
            }

            @Override
            public void onSuccess() {
                Logger2.debug(slot.getLogTag(), "keepChannel success deviceId:" + getDeviceId(slot.getOwner()));
                if (slot.keepCallbacks.contains(callback)) {
                    // The keeper stays registered and receives the slot's current channel.
                    callback.onKeepSucceeded(slot.channel);
                }
            }
        }

        /**
         * Sends the packet once the slot has a channel, or reports the failure code to the
         * packet's target if one is set.
         */
        private class SendMessageCallback implements RequestController.Callback {

            private final ChannelSlot slot;
            private final OutgoingPacket outgoingPacket;

            SendMessageCallback(ChannelSlot slot, OutgoingPacket outgoingPacket) {
                this.slot = slot;
                this.outgoingPacket = outgoingPacket;
            }

            @Override
            public void onFailed(int reason) {
                MessageSendCallback callback = outgoingPacket.getTarget();
                if (callback != null) {
                    callback.onSendFailed(reason);
                }
            }

            @Override
            public void onSuccess() {
                // Sends on the channel the slot holds when the request reports success.
                sendOnChannel(slot.getOwner(), slot.channel, outgoingPacket);
            }
        }
    }

    /**
     * Second link of the chain. If a device lock is already held, its validity is checked;
     * otherwise a new lock is requested for this device from the service's DeviceLock.
     */
    public class DeviceLockRequestController extends RequestController {

        DeviceLockRequestController(Handler handler) {
            super(handler);
        }

        @Override
        public String getTag() {
            return "DeviceLockRequestController";
        }

        @Override
        public boolean isAvailable() {
            return getDeviceLock(DeviceChannelManager.this) != null;
        }

        @Override
        public void startRequest(Bundle extra) {
            Logger2.debug(getTag(), "device lock request");
            if (getDeviceLock(DeviceChannelManager.this) != null) {
                // A lock already held is checked again rather than requested anew. An unlocked
                // result fails the request with -101.
                getDeviceLock(DeviceChannelManager.this).checkLock(new DeviceLock.LockCheckCallback() {
                    @Override
                    public void onUnlocked() {
                        Logger2.debug(getTag(),
                                "checkLock lockInvalid: " + getDeviceId(DeviceChannelManager.this));
                        failLockRequest(DeviceLockRequestController.this, false, -101);
                    }

                    @Override
                    public void onLocked() {
                        Logger2.debug(getTag(),
                                "checkLock lockValid: " + getDeviceId(DeviceChannelManager.this));
                        completeLockRequest(DeviceLockRequestController.this, true, 0);
                    }
                });
                return;
            }

            String serviceName = getChannelConfig(DeviceChannelManager.this).getServiceName();
            // The DeviceLock instance is chosen by the channelConfig service name and asked for a
            // lock on this device.
            DeviceLock.getInstance(serviceName).requestLock(
                    getDeviceId(DeviceChannelManager.this),
                    new DeviceLockRequestController.DeviceLockCallback(this, DeviceChannelManager.this));
        }

        private void completeLockRequest(
                DeviceLockRequestController controller,
                boolean success,
                int errorCode
        ) {
            // Like failLockRequest, failLockRequestPassive and completeLockRequestSuccess, this
            // helper only passes its arguments to notifyResult.
            controller.notifyResult(success, errorCode);
        }

        private void failLockRequest(
                DeviceLockRequestController controller,
                boolean success,
                int errorCode
        ) {
            controller.notifyResult(success, errorCode);
        }

        private void failLockRequestPassive(
                DeviceLockRequestController controller,
                boolean success,
                int errorCode
        ) {
            controller.notifyResult(success, errorCode);
        }

        private void completeLockRequestSuccess(
                DeviceLockRequestController controller,
                boolean success,
                int errorCode
        ) {
            controller.notifyResult(success, errorCode);
        }

        /**
         * Receives lock events for this manager and keeps the deviceLock field in step with them
         * on the handler.
         */
        private class DeviceLockCallback implements DeviceLock.LockCallback {

            private final DeviceLockRequestController controller;
            private final DeviceChannelManager manager;

            DeviceLockCallback(DeviceLockRequestController controller, DeviceChannelManager manager) {
                this.controller = controller;
                this.manager = manager;
            }

            @Override
            public void onAcquired(DeviceLock.LockRequest lock) {
                Logger2.debug(controller.getTag(),
                        "get deviceLock success: " + getDeviceId(manager));
                // Posted, so the removed check and the field write happen on the handler thread. A
                // lock granted after device removal is released at once, and the request fails
                // with -101.
                getHandler(manager).post(() -> {
                    if (isRemoved(manager)) {
                        Logger2.info("DeviceLockRequestController", "onLockGranted but invalid");
                        failLockRequestPassive(controller, false, -101);
                        lock.releaseIfHeld();
                    } else {
                        setDeviceLock(manager, lock);
                        completeLockRequestSuccess(controller, true, 0);
                    }
                });
            }

            @Override
            public void onReleased() {
                Logger2.debug(controller.getTag(),
                        "deviceLock revoke: " + getDeviceId(manager));
                // The field is cleared on the handler thread, so the next request asks for a new
                // lock instead of checking the old one.
                getHandler(manager).post(() -> setDeviceLock(manager, null));
            }

            @Override
            public void onLost() {
                Logger2.debug(controller.getTag(),
                        "deviceLock beforeRevoke: " + getDeviceId(manager));
                // Destroys every channel and blocks the thread that delivers this callback for up
                // to 3 s while they are released.
                releaseAllWithWaiting(manager);
            }
        }
    }

    /**
     * Static accessors that inner classes and callbacks use to reach the manager's state. Each one
     * reads, writes or forwards a single member and adds no logic.
     */
    private static Handler getHandler(DeviceChannelManager manager) {
        return manager.handler;
    }

    private static Executor getExecutor(DeviceChannelManager manager) {
        return manager.mExecutor;
    }

    private static DeviceLock.LockRequest getDeviceLock(DeviceChannelManager manager) {
        return manager.deviceLock;
    }

    private static String getDeviceId(DeviceChannelManager manager) {
        return manager.deviceId;
    }

    private static Context getContext(DeviceChannelManager manager) {
        return manager.context;
    }

    private static void setDeviceLock(DeviceChannelManager manager, DeviceLock.LockRequest lr) {
        manager.deviceLock = lr;
    }

    private static void releaseAllWithWaiting(DeviceChannelManager manager) {
        manager.releaseAllChannelsWithWaiting();
    }

    private static boolean isRemoved(DeviceChannelManager manager) {
        return manager.removed;
    }

    private static ServiceProvider getChannelConfig(DeviceChannelManager manager) {
        return manager.channelConfig;
    }

    private static ServiceProvider.ChannelDescriptor getChannelParams(DeviceChannelManager manager) {
        return manager.channelParams;
    }

    private static boolean isPassiveActive(DeviceChannelManager manager) {
        return manager.passiveActive;
    }

    private static ResourceLockRequestController getResourceController(DeviceChannelManager manager) {
        return manager.resourceController;
    }

    private static void startResourceRequest(DeviceChannelManager manager, RequestController.Callback callback) {
        manager.requestResource(callback);
    }

    private static void reportDisconnectOf(DeviceChannelManager manager, int reason) {
        manager.reportDisconnect(reason);
    }

    private static Map<Integer, Channel> getPassiveChannels(DeviceChannelManager manager) {
        return manager.passiveChannels;
    }

    private static int getPassiveChannelId(DeviceChannelManager manager) {
        return manager.passiveChannelId;
    }

    private static void applyPassiveChannelId(DeviceChannelManager manager, int channelId) {
        manager.setPassiveChannelId(channelId);
    }

    private static ChannelSlot getMessageChannel(DeviceChannelManager manager) {
        return manager.messageChannel;
    }

    private static ChannelManager getChannelFactory(DeviceChannelManager manager) {
        return manager.channelFactory;
    }

    private static void triggerAutoDisconnect(DeviceChannelManager manager) {
        manager.scheduleAutoDisconnect();
    }

    private static void triggerCheckIdleState(DeviceChannelManager manager) {
        manager.checkIdleState();
    }

    private static String getLogTagOf(DeviceChannelManager manager) {
        return manager.getLogTag();
    }

    private static void sendOnChannel(
            DeviceChannelManager manager,
            Channel channel,
            OutgoingPacket outgoingPacket
    ) {
        manager.sendMessageOnChannel(channel, outgoingPacket);
    }

    private static void postOnChannelThread(DeviceChannelManager manager, Runnable runnable) {
        manager.runOnChannelThread(runnable);
    }

    /**
     * Keep Channel 的回调。
     */
    public interface ChannelCallback {
        /**
         * 请求连接成功。
         */
        void onKeepSucceeded(Channel channel);

        /**
         * 请求连接失败
         */
        void onKeepFailed(int errorCode, boolean pending);

        /**
         * Channel 被释放。
         */
        void onChannelRelease(Channel channel, int errorCode);
    }
}
