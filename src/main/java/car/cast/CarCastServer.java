/*
 * Runs the car-side cast server over the channel service. It registers a business service and a
 * channel listener, finds and destroys channels per device, and sends messages over them. init
 * builds the listeners before registerServer needs them, then adds a Bluetooth state receiver and
 * a death callback; uninit and unregisterLyraInfo undo this. Channel and service events are
 * forwarded to the ChannelProvider dispatcher, with connect and disconnect reports added. Channel
 * state lives both in inherited maps (channels, connectedDevices, messageQueue and others), which
 * clearCaches empties, and in the ChannelManager singleton, which is consulted alongside them.
 */
package car.cast;

import app.channel.ChannelComponents;
import app.channel.ChannelProvider;
import app.lyra.Channel2;
import app.lyra.ChannelManager;
import app.lyra.ConnectHelper;
import app.lyra3.LyraManager;
import app.message3.BaseCastServer;
import app.message3.LyraUtils;
import app.mirror.util.DeviceUtils2;
import app.report.CarReportUtils;
import car.CarAdapter;
import car.CarIslandManager;
import networking.DeviceServiceListener;
import networking.TrustedDeviceManager;

import android.text.TextUtils;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.BluetoothStatusReceiver;
import com.xiaomi.mirror.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarCastServer extends BaseCastServer {
    /**
     * Set true when Bluetooth starts turning off and false when it turns on (see init); it is read
     * only as the last argument of the disconnect report in onChannelRelease.
     */
    public boolean connected = false;
    /**
     * Runs when TrustedDeviceManager reports a service death. It drops the connected device under
     * deviceLock, empties every cache and disconnects LyraManager, then re-registers the server
     * with isFilterBleConnectionInfo true and clears any pending connect.
     */
    public final Runnable deathCallback = () -> {
        MirrorLogger.debug3("CarCastServer", "Lyra DeathCallback.");
        synchronized (deviceLock) {
            if (connectedDevice != null) {
                if (DeviceUtils2.isNotPad()) {
                    // On non-pad devices the island state for this device is set to 0 before the
                    // Terminal instance is removed and the device is forgotten.
                    CarIslandManager.getInstance().updateIslandState(connectedDevice.getId(), 0);
                }
                Terminal.removeInstance(connectedDevice.getId());
                connectedDevice = null;
            }
        }
        clearCaches();
        LyraManager.getInstance().disconnect();
        registerServer(true);
        ConnectHelper.getInstance().clearConnecting();
    };
    public BluetoothStatusReceiver connection;

    /**
     * Static accessors used from the inner Bluetooth listener and the channel listener;
     * setConnected returns the value it stored.
     */
    public static boolean isConnected(CarCastServer server) {
        return server.connected;
    }

    public static boolean setConnected(CarCastServer server, boolean connected) {
        server.connected = connected;
        return connected;
    }

    public boolean isAvailable() {
        return CarAdapter.isLyraConnected() && DeviceUtils2.isNotPad();
    }

    @Override
    public int getConnectionState(boolean isFilterBleConnectionInfo) {
        MirrorLogger.debug3("CarCastServer", "add CastServer");
        BusinessServiceInfo businessServiceInfo = LyraUtils.buildBusinessServiceInfo(isFilterBleConnectionInfo);
        return TrustedDeviceManager.getInstance(Mirror.getApp()).addServiceInfo(businessServiceInfo);
    }

    /**
     * initListeners must run first: registerServer posts a task that passes channelListener and
     * serviceListener, and those fields are set only in initListeners.
     */
    public void init() {
        initListeners();
        this.connection = new BluetoothStatusReceiver();
        this.connection.register(Mirror.getApp());
        this.connection.addListener(new BluetoothStatusReceiver.StateListener() {
            @Override
            public void onOn() {
                CarCastServer.setConnected(CarCastServer.this, false);
            }

            @Override
            public void onOff() {

            }

            @Override
            public void onTurningOff() {
                CarCastServer.setConnected(CarCastServer.this, true);
            }
        });
        registerServer(false);
        registerDeathCallback();
        MirrorLogger.debug3("CarCastServer", "CarCastServer init finish");
    }

    /**
     * The death callback is unregistered first, so a service death during teardown cannot run
     * registerServer again. Channels are destroyed before clearCaches because clearCaches only
     * forgets them.
     */
    public void uninit() {
        MirrorLogger.debug3("CarCastServer", "onUnInit");
        TrustedDeviceManager.getInstance(Mirror.getApp()).unregisterDeathCallback(this.deathCallback);
        closeAllChannels();
        clearCaches();
        this.channelServer.unregisterChannelListener(LyraUtils.buildCarCastServiceName());
        // Removal of the service listener and service info runs on a named background task and may
        // finish after channelServer is already null; the task does not use channelServer.
        Mirror.runNamedTask("CarCastServer-onUnInit", () -> {
            TrustedDeviceManager.getInstance(Mirror.getApp()).removeServiceListener(this.serviceListener);
            TrustedDeviceManager.getInstance(Mirror.getApp()).removeServiceInfo(LyraUtils.buildBusinessServiceInfo(false));
        });
        this.channelServer = null;
        handler.removeCallbacks(null);
        this.handlerThread.quit();
        // Read into a local so the null check and the unregister act on the same reference.
        BluetoothStatusReceiver receiver = this.connection;
        if (receiver != null) {
            receiver.unregister(Mirror.getApp());
            this.connection = null;
        }
    }

    public void registerDeathCallback() {
        TrustedDeviceManager.getInstance(Mirror.getApp()).registerDeathCallback(this.deathCallback);
    }


    /**
     * monitorLock covers only the call to registerServer, which just posts a 50 ms delayed task;
     * the registration itself runs later on the app handler, outside the lock.
     */
    public void registerLyraInfo(boolean isFilterBleConnectionInfo) {
        Mirror.runNamedTask("car-cast-lyra-register", () -> {
            MirrorLogger.debug3("CarCastServer", "registerLyraInfo car-cast");
            synchronized (monitorLock) {
                registerServer(isFilterBleConnectionInfo);
            }
        });
    }

    public int removeCastServer() {
        MirrorLogger.debug3("CarCastServer", "remove CastServer");
        return TrustedDeviceManager.getInstance(Mirror.getApp()).removeServiceInfo(LyraUtils.buildBusinessServiceInfo(false));
    }

    /**
     * Reverses registerLyraInfo and also removes the death callback, on a background task under
     * monitorLock; channelServer is null-checked because uninit sets it to null.
     */
    public void unregisterLyraInfo() {
        Mirror.runNamedTask("car-cast-lyra-unregister", () -> {
            synchronized (monitorLock) {
                ChannelManagerProxy server = this.channelServer;
                if (server != null) {
                    server.unregisterChannelListener(LyraUtils.buildCarCastServiceName());
                }
                removeCastServer();
                TrustedDeviceManager.getInstance(Mirror.getApp()).removeServiceListener(this.serviceListener);
                TrustedDeviceManager.getInstance(Mirror.getApp()).unregisterDeathCallback(this.deathCallback);
            }
        });
    }

    @Override
    public boolean connectDevice(String deviceId, boolean isScanOnly) {
        handler.removeCallbacks(null);
        MirrorLogger.debug3("CarCastServer", "close p2p channel with " + deviceId);
        boolean closed = false;
        if (!channels.isEmpty()) {
            // Iterates a copy of the values so the loop does not walk the live map while channels
            // are destroyed.
            List<Channel> channelList = new ArrayList<>(channels.values());
            for (Channel channel : channelList) {
                if (channel != null && TextUtils.equals(channel.getDeviceId(), deviceId)) {
                    MirrorLogger.debug2("CarCastServer", "closeP2pChannel: \uff0cdestroyChannel" + channel.getChannelId() + ",deviceId=" + deviceId, new Throwable());
                    this.channelServer.destroyChannel(channel.getChannelId());
                    closed = true;
                }
            }
            channelList.clear();
        }
        ChannelManager.getInstance().destroyChannelsForDevice(deviceId);
        return closed;
    }

    /**
     * Deferred by 50 ms on the app's main handler. The channel listener is registered only when
     * channelServer exists; the service info and service listener are then added on a separate
     * named task, so that step runs even when channelServer is null.
     */
    public final void registerServer(boolean isFilterBleConnectionInfo) {
        Mirror.getApp().getHandler().postDelayed(() -> {
            final ServiceName serviceName = LyraUtils.buildCarCastServiceName();
            ChannelManagerProxy server = CarCastServer.this.channelServer;
            if (server != null) {
                server.registerChannelListener(serviceName, new ServerChannelOptions(16), channelListener, BaseCastServer.executor);
            }
            Mirror.runNamedTask("addCarCastServerAndListeners", () -> {
                getConnectionState(isFilterBleConnectionInfo);
                TrustedDeviceManager.getInstance(Mirror.getApp()).addServiceListener(LyraUtils.buildPhoneServiceConfig(serviceName), serviceListener);
            });
        }, 50L);
    }

    @Override
    public int createChannelWithOptions(String deviceId, ClientChannelOptions options) {
        // Returns -1 for an empty device id or null options without touching channelServer;
        // otherwise it returns the id from createChannel, and the channelListener passed along
        // receives the create callbacks.
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.error2("CarCastServer", "deviceId is null", new Throwable());
            return -1;
        }
        if (options == null) {
            MirrorLogger.error3("CarCastServer", "channelOptions is null");
            return -1;
        }
        int channelId = this.channelServer.createChannel(deviceId, LyraUtils.buildCarCastServiceName(), options, this.channelListener, BaseCastServer.executor);
        MirrorLogger.debug3("CarCastServer", "try to create channel with car:" + channelId + " with device " + deviceId);
        return channelId;
    }

    @Override
    public boolean isDeviceReady(String deviceId) {
        // A device is ready only if it is in DeviceInfoCache's map and isDeviceConnected holds;
        // getDeviceInfo has no fallback lookup, so an uncached device is never ready.
        return getDeviceInfo(deviceId) != null && isDeviceConnected(deviceId);
    }

    @Override
    public void sendMessageInternal(Message message, String deviceId, boolean needCreate) {
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.error2("CarCastServer", "deviceId is empty", new Throwable());
            return;
        }
        Packet phonePacket = LyraUtils.packetFromBytes(message);
        if (phonePacket == null) {
            MirrorLogger.error3("CarCastServer", "convert fail:" + message);
            return;
        }
        // A send that may create a channel first cancels any pending delayed close for that
        // device.
        if (needCreate) {
            cancelDelayedClose(deviceId);
        }
        Channel channel = getChannelByDevice(deviceId);
        // A ChannelManager channel of type 1 takes precedence over the local lookup;
        // LyraChannel.getType returns 1, which is what the cast relies on.
        if (ChannelManager.getInstance().hasChannelForDevice(deviceId)) {
            Channel2 managedChannel = ChannelManager.getInstance().getChannelForDevice(deviceId);
            if (managedChannel.getType() == 1) {
                channel = ((LyraChannel) managedChannel).channel;
            }
        }
        if (channel != null) {
            MirrorLogger.debug3("CarCastServer", "send msg to " + deviceId + ":" + message);
            // The progress callback is built once and reused for every later send. State 0 reports
            // success, 3 reports failure, and any other state reports progress as the transferred
            // length cast to int.
            if (progressCallback == null) {
                progressCallback = (packet, packetTransferProgress) -> {
                    if (packetTransferProgress != null) {
                        int transferState = packetTransferProgress.getTransferState();
                        Message callbackMessage = LyraUtils.decodeCallbackMessage(packet);
                        if (transferState == 0) {
                            MirrorLogger.debug3("CarCastServer", "send success " + callbackMessage);
                            notifySendResult(transferState, "success");
                        } else if (3 == transferState) {
                            MirrorLogger.debug3("CarCastServer", "send fail " + callbackMessage);
                            notifySendResult(transferState, "failed");
                        } else {
                            notifyProgress((int) packetTransferProgress.getTransferredLength());
                        }
                    }
                };
            }
            channel.send(phonePacket, progressCallback, executor);
            return;
        }
        if (needCreate) {
            MirrorLogger.debug3("CarCastServer", "push: seed msg to " + deviceId + ":" + message);
            // The message stays in messageQueue until other code takes it; clearCaches empties the
            // queue.
            messageQueue.add(message);
            requestP2pLock(deviceId);
            return;
        }
        MirrorLogger.error3("CarCastServer", "no p2p channel");
    }

    /**
     * Checks only ChannelManager, not the local channels map.
     */
    public boolean supportsP2p(String deviceId) {
        return ChannelManager.getInstance().hasChannelForDevice(deviceId);
    }

    @Override
    public TrustedDeviceInfo getDeviceInfo(String deviceId) {
        if (deviceId == null) {
            MirrorLogger.error2("CarCastServer", "deviceId is null", new Throwable());
            return null;
        }
        return DeviceInfoCache.getInstance().getDeviceInfoMap().get(deviceId);
    }

    /**
     * closeP2pChannels destroys everything in channels first. The loop then destroys the channel
     * mapped for each connected device, and finally every ChannelManager channel is destroyed.
     */
    public void closeAllChannels() {
        closeP2pChannels();
        for (String deviceId : this.connectedDevices.keySet()) {
            Channel channel = this.channels.get(deviceId);
            if (channel != null) {
                MirrorLogger.info2("CarCastServer", "closeAllChannel destroyChannel : ", new Throwable());
                this.channelServer.destroyChannel(channel.getChannelId());
            }
        }
        ChannelManager.getInstance().destroyAllChannels();
    }

    /**
     * Returns false at once, without sending the connection event, when channels is empty.
     * Otherwise it collects all ids before any destroyChannel call and returns true once at least
     * one is destroyed.
     */
    public boolean closeP2pChannels() {
        boolean closed = false;
        if (channels.isEmpty()) {
            return false;
        }
        MirrorLogger.debug3("CarCastServer", "closeP2pChannel and remove delayCloseP2pChannel " + "");
        ArrayList<Integer> ids = new ArrayList<>();
        for (Channel channel : channels.values()) {
            ids.add(channel.getChannelId());
        }
        for (Integer id : ids) {
            if (id != null) {
                MirrorLogger.info2("CarCastServer", "closeP2pChannel \uff0cdestroyChannel", new Throwable());
                this.channelServer.destroyChannel(id);
                closed = true;
            }
        }
        ChannelManager.getInstance().onConnectionEvent(32);
        return closed;
    }

    /**
     * Only forgets state and destroys no channel, so callers that need channels closed call
     * closeAllChannels first, as uninit does.
     */
    public final void clearCaches() {
        sendResultCallbacks.clear();
        messageQueue.clear();
        channels.clear();
        ChannelManager.getInstance().clearChannels();
        channelCallbacks.clear();
        requestDevices.clear();
    }

    public ChannelListener getChannelListener() {
        return channelListener;
    }

    /**
     * Both listeners forward each callback unchanged to the ChannelProvider dispatcher;
     * channelListener also reports connect failures, connections and disconnections.
     */
    public final void initListeners() {
        this.serviceListener = new DeviceServiceListener() {

            @Override
            public void onDeviceUpdated(TrustedDeviceInfo deviceInfo) {
                CarCastServer.this.getEventDispatcher().getServiceListener().onTrustedDeviceFound(deviceInfo);
            }

            @Override
            public void onServiceAdded(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo) {
                MirrorLogger.info3("CarCastServer", "serviceOnline \u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191 deviceInfo = " + deviceInfo);
                CarCastServer.this.getEventDispatcher().getServiceListener().onServiceAdded(serviceInfo, deviceInfo);
            }

            @Override
            public void onServiceUpdated(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo, int reason) {
                MirrorLogger.info3("CarCastServer", "onServiceOffline \u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193 deviceInfo = " + deviceInfo);
                CarCastServer.this.getEventDispatcher().getServiceListener().onServiceStateChanged(serviceInfo, deviceInfo, reason);
            }

            @Override
            public void onServiceRemoved(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo) {
                CarCastServer.this.getEventDispatcher().getServiceListener().onServiceRemoved(serviceInfo, deviceInfo);
            }
        };
        channelListener = new ChannelListener() {
            // The same map is passed to both reportLyraConnected and reportLyraDisconnected for as
            // long as this listener lives.
            public final HashMap infoMap = new HashMap<>();

            @Override // com.xiaomi.continuity.channel.ChannelListener
            public void onChannelConfirm(String deviceId, ServiceName serviceName, int uniqueId, ConfirmInfo confirmInfo) {
                MirrorLogger.info3("CarCastServer", "raw onChannelConfirm + " + uniqueId + " , serviceName = " + serviceName + " , confirmInfo = " + confirmInfo);
                CarCastServer.this.getEventDispatcher().getChannelListener().onChannelConfirm(deviceId, serviceName, uniqueId, confirmInfo);
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int uniqueId, int errorCode) {
                CarCastServer.this.getEventDispatcher().getChannelListener().onChannelCreateFailed(deviceId, serviceName, uniqueId, errorCode);
                CarReportUtils.reportLyraConnectFailure(deviceId, errorCode);
            }

            @Override
            public void onChannelCreateSuccess(Channel channel) {
                CarCastServer.this.getEventDispatcher().getChannelListener().onChannelCreateSuccess(channel);
                CarReportUtils.reportLyraConnected(channel, this.infoMap);
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                CarCastServer.this.getEventDispatcher().getChannelListener().onChannelReceive(channel, packet);
            }

            @Override
            public void onChannelRelease(Channel channel, int reason) {
                CarCastServer.this.getEventDispatcher().getChannelListener().onChannelRelease(channel, reason);
                // The Bluetooth-derived connected flag goes into the disconnect report, and the
                // high-temperature report is ended on every release.
                CarReportUtils.reportLyraDisconnected(channel, reason, this.infoMap, CarCastServer.isConnected(CarCastServer.this));
                CarReportUtils.reportHighTemperatureEnd();
            }

            @Override
            public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
                CarCastServer.this.getEventDispatcher().getChannelListener().onChannelTransferProgressUpdate(channel, packet, progress);
            }
        };
    }

    /**
     * Builds a new list from the cache's current keys, looking up each value again.
     */
    public List getTrustedDevices() {
        List<TrustedDeviceInfo> devices = new ArrayList<>();
        for (String id : DeviceInfoCache.getInstance().getDeviceInfoMap().keySet()) {
            devices.add(DeviceInfoCache.getInstance().getDeviceInfoMap().get(id));
        }
        return devices;
    }

    /**
     * Returns the device LyraManager holds as connected, not a value kept in this server.
     */
    public Terminal getMirrorService() {
        return LyraManager.getInstance().getConnectedDevice();
    }

    /**
     * Every forwarded listener event goes through this; it returns the ChannelProvider singleton.
     */
    public ChannelComponents getEventDispatcher() {
        return ChannelProvider.getInstance();
    }
}
