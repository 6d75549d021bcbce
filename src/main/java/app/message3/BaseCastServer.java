/*
 * Keeps the shared state and common flow of a cast connection server built on the continuity
 * channel API: trusted device info, open channels, listener lists and the currently connected
 * device. A P2P connection starts at requestP2pLock, which frees any current channel, obtains a
 * ConnectionLock and then calls requestP2pChannel, which debounces and asks the subclass to build
 * the channel through createChannelWithOptions. A channel is ended through connectDevice(deviceId,
 * false), either directly or from a runnable posted on the cast-server handler thread with the
 * device id as its token. Results reach registered listeners through the notify methods.
 * mDeathCallback wipes the cached state and registers the server listeners again.
 */
package app.message3;

import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.channel.SendResultCallback;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.sink.MirrorController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import miuix.os.Build;

import app.lyra2.ConnectionLock;

import messaging.MirrorMessageWrapper;

import networking.DeviceServiceListener;

import app.mirror.util.BluetoothController;
import app.common.ExecutorUtils;
import app.mirror.util.MiscUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import cast.control.CastStrategyFactory;

/**
 * 这个类是Cast通道的操作类
 */
public abstract class BaseCastServer {

    static final String TAG = "CastServer";

    // channel响应回调处理
    public ChannelListener channelListener;
    // server端服务发现回调
    public DeviceServiceListener serviceListener;
    // 传输进度回调
    public PacketTransferProgressCallback progressCallback;
    // 通道监听回调
    public final CopyOnWriteArrayList<ChannelCreateListener> channelCallbacks;
    public final CopyOnWriteArrayList<ChannelReleaseListener> releaseListeners;
    /**
     * Trusted device info by device id; delayCloseP2pChannel and createChannelForDevice act only
     * on devices present here, and clearCache empties it.
     */
    public final Map<String, TrustedDeviceInfo> trustedDeviceInfos = new ConcurrentHashMap<>();
    // 已经建连的通道
    public final Map<String, Channel> channels;
    // 缓存区
    public final Map<Integer, String> requestDevices;

    public final ConcurrentLinkedQueue<Object> messageQueue;
    public final Object lock = new Object();

    // 当前建立连接的设备
    public Terminal connectedDevice;

    /**
     * Receive progress and send results; clearCache drops all of them, so callers must register
     * again after a reset.
     */
    public final CopyOnWriteArrayList<SendResultCallback> sendResultCallbacks;

    public static final Executor executor = ExecutorUtils.getWorkerExecutor();

    /**
     * Device id of the current P2P peer; cleared when a close is scheduled for that device and by
     * the death callback.
     */
    public String p2pDeviceId;

    public final Object deviceLock = new Object();
    public final Map<String, Long> pendingConnections;
    /**
     * isDeviceConnected tests only whether a key is present; the Long value is not read in this
     * class.
     */
    public final Map<String, Long> connectedDevices;

    /**
     * busyResetTask sets this back to false.
     */
    public final AtomicBoolean busyFlag;
    /**
     * Monitor that closeCurrentChannel waits on and that its temporary release listener notifies.
     */
    public final Object waitLock;
    /**
     * Guards reads and writes of connectedDevice in this class.
     */
    public final Object monitorLock = new Object();
    public final CopyOnWriteArrayList<Object> statusListeners;
    public final Runnable busyResetTask;
    /**
     * Lock request kept after onAcquired; while it is non-null, requestP2pLock only re-checks the
     * lock instead of requesting a new one. Cleared on release and by the death callback.
     */
    public ConnectionLock.LockRequest p2pLockHolder;
    public CastStrategyFactory eventDispatcher;
    public CastHandler handler;
    public HandlerThread handlerThread;
    public ChannelManagerProxy channelServer;
    /**
     * Wall-clock time of the last accepted requestP2pChannel, used for its one-second debounce.
     */
    public long lastRequestTime;
    /**
     * Created on the first lock request and reused for every later one.
     */
    public ConnectionLock.LockCallback lockListener;
    // Device id of the latest lock request, read when the lock is acquired.
    private volatile String lockDeviceId;

    /**
     * Starts a dedicated cast-server HandlerThread, so delayed closes and enqueued messages are
     * posted to that thread's looper and not to the main thread.
     */
    public BaseCastServer() {
        channels = new ConcurrentHashMap<>();
        requestDevices = new ConcurrentHashMap<>();
        messageQueue = new ConcurrentLinkedQueue<>();
        channelCallbacks = new CopyOnWriteArrayList<>();
        releaseListeners = new CopyOnWriteArrayList<>();
        sendResultCallbacks = new CopyOnWriteArrayList<>();
        p2pDeviceId = null;
        pendingConnections = new ConcurrentHashMap<>();
        connectedDevices = new ConcurrentHashMap<>();
        busyFlag = new AtomicBoolean(false);
        waitLock = new Object();
        statusListeners = new CopyOnWriteArrayList<>();
        busyResetTask = () -> busyFlag.set(false);
        channelServer = ChannelManagerProxy.getInstance(Mirror.getApp());
        handlerThread = new HandlerThread("cast-server");
        handlerThread.start();
        handler = new CastHandler(handlerThread.getLooper());
        eventDispatcher = new CastStrategyFactory();
    }

    public abstract int getConnectionState(boolean oppositeOnline);

    /////////////////////////状态查询/////////////////////////
    public boolean isDeviceConnected(String deviceId) {
        // A null id counts as not connected, since ConcurrentHashMap.get throws on a null key.
        if (deviceId == null) {
            return false;
        }
        return connectedDevices.get(deviceId) != null;
    }

    /**
     * The device's channel is active and runs over WLAN (medium type 128).
     */
    public boolean isWlanConnected(String deviceId) {
        Channel channel = getChannelByDevice(deviceId);
        return channel != null && channel.isActive() && LyraUtils.isWlanChannel(channelServer, channel.getChannelId());
    }

    /**
     * The device's channel is active and runs over Bluetooth (medium type 2).
     */
    public boolean isBtConnected(String deviceId) {
        Channel channel = getChannelByDevice(deviceId);
        return channel != null && channel.isActive() && LyraUtils.getChannelMediumType(channelServer, channel.getChannelId()) == 2;
    }

    ////////////////////// 设备查询相关 ////////////////////////
    public abstract TrustedDeviceInfo getDeviceInfo(String deviceId);

    public abstract boolean isDeviceReady(String deviceId);
    //////////////////////////////////////////////////////////

    /////////////////////////消息相关/////////////////////////
    public void sendMessage(Message message, String deviceId) {
        sendMessageInternal(message, deviceId, true);
    }

    public abstract void sendMessageInternal(Message message, String deviceId, boolean isQueue);
    //////////////////////////////////////////////////////////


    /////////////////////////通道相关/////////////////////////

    /**
     * @param deviceId 关闭的device
     */
    public void cancelDelayedClose(String deviceId) {
        // Handler.removeCallbacksAndMessages treats a null token as match-all, so a null deviceId
        // here cancels every pending callback and message on this handler.
        MirrorLogger.debug3(TAG, "cancel delay close p2p channel." + deviceId);
        // The delayed close is posted with the device id as its token.
        handler.removeCallbacksAndMessages(deviceId);
    }

    /**
     * Returns null when the device has no channel or its channel is inactive.
     */
    public String getChannelAddress(String deviceId) {
        Channel channel = getChannelByDevice(deviceId);
        if (channel != null && channel.isActive()) {
            return channel.getChannelInfo().getAddress();
        }
        return null;
    }

    /**
     * @param deviceId 关闭的device
     */
    public void delayCloseP2pChannel(String deviceId, long delayDeviceClose) {
        // Returns without scheduling when the id is empty, the device is not trusted or has no
        // channel, or a tablet still has relays running.
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(TAG, "delayCloseP2pChannel:device id is null.");
            return;
        }
        if (!trustedDeviceInfos.containsKey(deviceId) || getChannelByDevice(deviceId) == null) {
            MirrorLogger.debug3(TAG, "none lyra p2p connected devices.");
            return;
        }
        if (Build.IS_TABLET && MirrorController.getInstance().getRelayCount() != 0) {
            MirrorLogger.debug3(TAG, "pad client has other subScreen,so return");
            return;
        }
        MirrorLogger.debug3(TAG, "delayCloseP2pChannel " + deviceId);
        // Drops any close already pending for this device, so only the latest delay counts.
        handler.removeCallbacksAndMessages(deviceId);

        // The P2P peer is forgotten when the close is scheduled, before the channel actually
        // closes.
        if (TextUtils.equals(p2pDeviceId, deviceId)) {
            p2pDeviceId = null;
        }
        // The deviceId token lets cancelDelayedClose revoke this; e.g. a delay of 5000 at uptime
        // 100000 runs connectDevice(deviceId, false) at 105000 unless cancelled first.
        handler.postAtTime(() -> connectDevice(deviceId, false), deviceId,
                SystemClock.uptimeMillis() + delayDeviceClose);
    }

    public void addChannelCallback(ChannelCreateListener callback) {
        // Null is ignored; the list allows duplicates, so adding the same callback twice makes it
        // fire twice.
        if (callback == null) {
            return;
        }
        channelCallbacks.add(callback);
    }

    public void addReleaseListener(ChannelReleaseListener listener) {
        if (listener == null) {
            return;
        }
        releaseListeners.add(listener);
    }

    public void removeChannelCallback(ChannelCreateListener callback) {
        channelCallbacks.remove(callback);
    }

    public void removeReleaseListener(ChannelReleaseListener listener) {
        if (listener == null) {
            return;
        }
        releaseListeners.remove(listener);
    }

    public void addSendResultCallback(SendResultCallback callback) {
        if (callback == null) {
            return;
        }
        sendResultCallbacks.add(callback);
    }

    public void removeSendResultCallback(SendResultCallback callback) {
        sendResultCallbacks.remove(callback);
    }

    /**
     * Closes the P2P channel with the device now, as the delayed close does later.
     */
    public void disconnectDevice(String deviceId) {
        MirrorLogger.debug3(TAG, "disconnect p2p channel with " + deviceId);
        connectDevice(deviceId, false);
    }

    public abstract boolean connectDevice(String deviceId, boolean isConnectAdd);

    public void closeCurrentChannel(boolean waitDisconnected) {
        String deviceId = null;
        // Only the id is read under monitorLock; connectDevice and the wait below run outside it,
        // so the lock is not held while blocking.
        synchronized (monitorLock) {
            if (connectedDevice != null) {
                deviceId = connectedDevice.getId();
            }
        }
        if (!TextUtils.isEmpty(deviceId)) {
            ChannelReleaseListener listener = null;
            // This listener wakes the waiter on any channel release, not only this device's.
            if (waitDisconnected) {
                listener = (channel, suceed) -> {
                    try {
                        synchronized (waitLock) {
                            waitLock.notify();
                        }
                    } catch (IllegalMonitorStateException e) {
                        e.printStackTrace();
                    }
                };
                addReleaseListener(listener);
            }
            // The wait happens only when connectDevice returns true, and ends on a release
            // notification or after 3000 ms.
            if (connectDevice(deviceId, false)) {
                if (waitDisconnected) {
                    synchronized (waitLock) {
                        try {
                            waitLock.wait(3000L);
                        } catch (InterruptedException e) {
                            MirrorLogger.warn3(TAG, e.getMessage());
                        }
                    }
                }
            }
            // The temporary listener is removed after the attempt, whether or not a wait happened,
            // so listeners do not pile up across calls.
            if (waitDisconnected) {
                removeReleaseListener(listener);
            }
        }
    }

    /**
     * Picks the transport from the remote device's flags: Bluetooth options when that flag is set
     * and Bluetooth is on or half on, WLAN options otherwise. An unknown device gets no channel,
     * and the returned channel id is not recorded in requestDevices as requestP2pChannel does.
     */
    public void createChannelForDevice(String usedDeviceId) {
        TrustedDeviceInfo remoteDeviceInfo = trustedDeviceInfos.get(usedDeviceId);
        if (remoteDeviceInfo == null) {
            MirrorLogger.debug3(TAG, "can not get remoteDeviceInfo or localDeviceInfo");
            return;
        }
        // bit 2 of the device's protocol flags marks BLE support
        if ((remoteDeviceInfo.h() & 2)
                != 0) {
            if (BluetoothController.isBluetoothEnabled()
                    || BluetoothController.isBluetoothHalfEnabled(Mirror.getApp())) {
                MirrorLogger.debug3(TAG, "create ble channel");
                createChannelWithOptions(usedDeviceId, LyraUtils.buildBluetoothOptions());
                return;
            }
        }
        MirrorLogger.debug3(TAG, "create WLAN channel");
        createChannelWithOptions(usedDeviceId, LyraUtils.buildWlanChannelOptions());
    }

    public abstract int createChannelWithOptions(String usedDeviceId, ClientChannelOptions options);

    /**
     * 发起本地请求p2p连接
     */
    public void requestP2pLock(String deviceId) {
        // Re-runs itself as a named task when called on the main thread, because
        // closeCurrentChannel(true) below can block for up to 3 s.
        if (MiscUtils.isMainThread()) {
            Mirror.runNamedTask("localIssueP2p", () -> requestP2pLock(deviceId));
            return;
        }
        String connectedDeviceId;
        synchronized (monitorLock) {
            if (connectedDevice != null) {
                connectedDeviceId = connectedDevice.getId();
            } else {
                connectedDeviceId = null;
            }
        }
        // A different connected device is closed and waited for; the same device is disconnected
        // without waiting, before the new request.
        if (!TextUtils.isEmpty(connectedDeviceId)) {
            if (!TextUtils.equals(connectedDeviceId, deviceId)) {
                closeCurrentChannel(true);
            } else {
                disconnectDevice(deviceId);
            }
        }
        // With a lock already held, only checks that it is still usable: if so the channel is
        // requested, otherwise the user sees a toast and both channel and send listeners get
        // result -2.
        if (p2pLockHolder != null) {
            p2pLockHolder.checkLock(new ConnectionLock.LockAvailabilityCallback() {
                @Override
                public void onAvailable() {
                    MirrorLogger.debug3(TAG, "has lock.");
                    requestP2pChannel(deviceId);
                }

                @Override
                public void onUnavailable() {
                    MirrorLogger.debug3(TAG, "onRequestLockDenied");

                    ToastUtils.showToastResId(R.string.Lyra_cant_operate_desktop);
                    notifyChannelFailed(-2, -1);
                    notifySendResult(-2, "lock fail.");
                }
            });
            return;
        }
        // Stored before the request because one listener serves every request, so onAcquired
        // connects the most recently requested device.
        lockDeviceId = deviceId;
        if (lockListener == null) {
            lockListener = new ConnectionLock.LockCallback() {
                @Override
                public void onAcquired(ConnectionLock.LockRequest lockRequest) {
                    // Keeping the holder sends later requests down the checkLock path above.
                    p2pLockHolder = lockRequest;
                    MirrorLogger.debug3(TAG, "onLockGranted");
                    requestP2pChannel(lockDeviceId);
                }

                @Override
                public void onGranted() {
                    // Closes the current channel here and waits up to 3 s for its release.
                    MirrorLogger.debug3(TAG, "onBeforeLockRevoked.");
                    closeCurrentChannel(true);
                }

                @Override
                public void onReleased() {
                    // With the holder gone, the next requestP2pLock asks ConnectionLock again.
                    MirrorLogger.debug3(TAG, "onLockRevoked.");
                    p2pLockHolder = null;
                }

                @Override
                public void onDenied() {
                    MirrorLogger.debug3(TAG, "onRequestLockDenied");

                    ToastUtils.showToastResId(R.string.Lyra_cant_operate_desktop);
                    notifyChannelFailed(-2, -1);
                    notifySendResult(-2, "lock fail.");
                }
            };
        }
        ConnectionLock.getInstance().requestLock("CastConfirmProcessor", lockListener);
    }

    /**
     * Closes 5000 ms later unless cancelDelayedClose runs first.
     */
    public void scheduleCloseP2pChannel(String deviceId) {
        delayCloseP2pChannel(deviceId, 5000L);
    }

    /**
     * Scans the channel values for the first one whose device id matches; the map keys are not
     * used. An empty map or an empty id gives null.
     */
    public Channel getChannelByDevice(String deviceId) {
        if (channels.isEmpty()) {
            return null;
        }
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        for (Channel channel : channels.values()) {
            if (channel == null) {
                continue;
            }
            if (TextUtils.equals(deviceId, channel.getDeviceId())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Runs reset steps in order: forget the peer, hand back the held lock through resubmit, tear
     * down the connected device, clear caches, then re-register after a delay.
     */
    public final Runnable mDeathCallback =
            () -> {
                MirrorLogger.debug3(TAG, "Lyra DeathCallback.");
                p2pDeviceId = null;
                MirrorLogger.debug3(TAG, "mP2pLockHolder: " + p2pLockHolder);
                if (p2pLockHolder != null) {
                    p2pLockHolder.resubmit();
                    p2pLockHolder = null;
                }

                // The device status update must run before clearCache, because clearCache empties
                // trustedDeviceInfos, which this lookup reads.
                synchronized (monitorLock) {
                    if (connectedDevice != null) {
                        Terminal.removeInstance(connectedDevice.getId());
                        CallRelayService.getInstance().onOppositeTerminalDisconnected();
                        LyraUtils.updateDeviceStatus(
                                trustedDeviceInfos.get(connectedDevice.getId()),
                                false,
                                true, false);
                        connectedDevice = null;
                    }
                }
                // Passing true keeps requestDevices while the rest of the cache is dropped.
                clearCache(true);

                // 延迟后重新注册通道监听
                Mirror.getApp().getMainHandler().postDelayed(() -> {
                    MirrorLogger.debug3(TAG, "reRegister cast server");

                    ServiceName castServer = LyraUtils.buildCastServiceName();

                    // After the 200 ms delay on the main handler, the channel manager is fetched
                    // again, the channel listener is re-registered on the shared executor, and
                    // ServiceListenerTask re-adds the service listener.
                    channelServer = ChannelManagerProxy.getInstance(Mirror.getApp());
                    if (channelServer != null) {
                        MirrorLogger.debug3(TAG, "registerChannelListener cast");
                        channelServer.registerChannelListener(castServer,
                                new ServerChannelOptions(48), channelListener, executor);
                    }

                    Mirror.runNamedTask("CastServer-mDeathCallback",
                            new ServiceListenerTask(this, castServer));
                }, 200L);
            };


    /**
     * releaseListeners and pendingConnections are not cleared, so release listeners survive a
     * reset while create and send callbacks must be added again.
     */
    public final void clearCache(boolean clearConnectedDevice) {
        MirrorLogger.debug3(TAG, "clearCache");
        trustedDeviceInfos.clear();
        sendResultCallbacks.clear();
        messageQueue.clear();
        channels.clear();
        connectedDevices.clear();
        channelCallbacks.clear();
        if (!clearConnectedDevice) {
            requestDevices.clear();
        }
    }


    public final boolean isWlanPreferred(String usedDeviceId) {
        return false;
    }

    public void onFailed(int result) {

    }

    /**
     * Listeners and onFailed are called inside a named task through Mirror.runNamedTask, not
     * directly on the caller's stack.
     */
    public void notifyChannelFailed(int result, int id) {
        Mirror.runNamedTask("notifyChannelFail", () -> {
            for (ChannelCreateListener callback : channelCallbacks) {
                callback.onCreateFailed(result);
            }
            onFailed(id);
        });
    }

    /**
     * Unlike the other notify methods, this calls each listener directly on the caller's thread.
     */
    public void notifyChannelRelease(Channel channel, int result) {
        for (ChannelReleaseListener listener : releaseListeners) {
            listener.onChannelRelease(channel, result);
        }
    }

    public void notifyChannelCreated(Channel channel) {
        Mirror.runNamedTask("notifyChannelSuccess", () -> {
            for (ChannelCreateListener callback : channelCallbacks) {
                callback.onChannelCreateSuccess(channel);
            }
            onFailed(channel.getChannelId());
        });
    }

    public void notifyProgress(int progress) {
        Mirror.runNamedTask("notifyProgress", () -> {
            for (SendResultCallback callback : sendResultCallbacks) {
                callback.onProgress(progress);
            }
        });
    }

    public void notifySendResult(int result, String reason) {
        Mirror.runNamedTask("notifySentResult", () -> {
            for (SendResultCallback callback : sendResultCallbacks) {
                callback.onResult(result, reason);
            }
        });
    }

    /**
     * 创建p2p通道
     *
     * @param deviceId 需要连接的device id
     */
    public final void requestP2pChannel(String deviceId) {
        // Math.abs also rejects a request when the clock has moved back. Example: a request at
        // 10000 ms followed by one at 10600 ms differs by 600, below 1000, so the second is
        // dropped.
        long now = System.currentTimeMillis();
        if (Math.abs(now - lastRequestTime) < 1000) {
            MirrorLogger.debug3(TAG, "duplicate request");
            return;
        }
        // lastRequestTime is updated only after LyraUtils.waitForDisconnect returns.
        LyraUtils.waitForDisconnect();
        lastRequestTime = now;
        int channelId;
        if (isWlanPreferred(deviceId)) {
            channelId = createChannelWithOptions(deviceId, LyraUtils.buildWlanChannelOptions());
        } else {
            channelId = createChannelWithOptions(deviceId, LyraUtils.buildDefaultChannelOptions());
        }
        // -1 marks a failed creation and is not recorded; any other id maps back to the device in
        // requestDevices.
        if (channelId != -1) {
            requestDevices.put(channelId, deviceId);
        }
    }

    /**
     * Wraps the message with its device id as what = 1 and posts it to the cast-server handler's
     * queue; an empty id is logged and the message dropped.
     */
    public void enqueueMessage(Message message, String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.error3(TAG, "BaseChannel:deviceId is empty");
            return;
        }
        MirrorLogger.debug3(TAG, "add message to base channel:" + deviceId + "," + message);
        android.os.Message msg = android.os.Message.obtain();
        msg.what = 1;
        msg.obj = new MirrorMessageWrapper(message, deviceId, false, false);
        handler.sendMessage(msg);
    }

}
