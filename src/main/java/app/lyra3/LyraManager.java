package app.lyra3;

import app.lyra.ChannelManager;

import android.net.Network;
import android.os.Build;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.HandshakeMessage;

import miuix.core.util.SystemProperties;

import app.mirror.util.MirrorUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;

import app.common.ReportUtils;

import app.synergy4.MirrorGate;
import app.synergy4.CapabilityManager;

import car.CarAdapter;
import car.CarConnectManager;
import car.CarIslandManager;

import app.audio.channel.AudioChannelCompat;

import app.message3.LyraUtils;
import app.message3.MirrorMessageHandler;

import lyra.message.OutgoingMessage;

import app.message3.RelaySubscriberListener;
import app.message3.SharePcBusinessWrapper;
import car.cast.CarCastServer;
import cast.control.DeviceRegistry;
import cast.control.RemoteChannelRegistry;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.messagecenter.MessageOptions;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageConvert;
import message.publish.PublisherManager;

/**
 * Holds the one connected Terminal and its Network; connectedDevice is null whenever no device is
 * connected.
 */
public class LyraManager {
    public Terminal connectedDevice = null;
    public Network network = null;
    private final MirrorMessageHandler messageHandler = new MirrorMessageHandler();
    /** The car cast server: it holds the Lyra channels, their devices and the send callbacks. */
    private volatile CarCastServer castServer;
    /** Encodes and decodes the messages of Lyra packets; it also keeps the local address and id. */
    private final MessageConvert converter = new MessageConvert();
    private final DeviceRegistry deviceRegistry = new DeviceRegistry();
    private final SharePcBusinessWrapper sharePcBusiness = new SharePcBusinessWrapper();
    private volatile boolean active = true;

    public static LyraManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder class, so INSTANCE is built on the first getInstance call.
     */
    public abstract static class InstanceHolder {
        public static final LyraManager INSTANCE = new LyraManager();
    }

    /**
     * Pads skip this entirely; otherwise one broadcast goes to each connected device id, and none
     * if the list is empty.
     */
    public static void broadcastToDevices() {
        if (!DeviceUtils2.isPad()) {
            CarAdapter.updateDesktopIconState();
            for (String deviceId : LyraUtils.getConnectedDeviceIds()) {
                MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), deviceId,
                        1);
            }
        }
    }

    public Network getNetwork() {
        return this.network;
    }

    public Terminal getConnectedDevice() {
        return this.connectedDevice;
    }

    public MirrorMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public boolean isConnected() {
        return this.connectedDevice != null;
    }

    /**
     * Creates and registers the car cast server once; until then Lyra is not initialized. The
     * cast business's device registry starts listening for its peers' channels and packets too, and
     * the SharePc business's wrapper for its devices and their channels' packets.
     */
    public synchronized void init() {
        if (castServer == null) {
            castServer = new CarCastServer();
            castServer.init();
            deviceRegistry.init(getChannelRegistry());
            sharePcBusiness.onInit(Mirror.getApp().getSharePcFeature());
            // A device whose cast switch goes off in the settings store is told so.
            DeviceRegistry.registerDeviceSwitchListener();
            // Peers' device status and relay topics arrive on this topic.
            PublisherManager.getInstance(Mirror.getApp()).addSubscribeListener("topic.name:relay",
                    new RelaySubscriberListener());
        }
    }

    public boolean isInitialized() {
        return castServer != null;
    }

    public boolean isAvailable() {
        return isInitialized() && castServer.isAvailable();
    }

    /** Standby: no Lyra channel is open. */
    public boolean isStandby() {
        return ChannelManager.getInstance().getChannels().isEmpty();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** With check set, Lyra counts as blocked while it is not active. */
    public boolean isBlocked(boolean check) {
        return check && !active;
    }

    /** The Lyra business that holds the trusted devices and their channel bindings. */
    public RemoteChannelRegistry getChannelRegistry() {
        return Mirror.getApp().getLyraBusiness();
    }

    public CarCastServer getCastServer() {
        return castServer;
    }

    public MessageConvert getMessageCodec() {
        return converter;
    }

    public DeviceRegistry getDeviceRegistry() {
        return deviceRegistry;
    }

    public SharePcBusinessWrapper getSharePcBusiness() {
        return sharePcBusiness;
    }

    /** The PC reached through the share-PC business, or null. */
    public Terminal getPcTerminal() {
        return sharePcBusiness.getShareDevice();
    }

    public Terminal getLocalDevice() {
        return Terminal.local();
    }

    /** Sends one message as a byte packet on the given channel; a message that fails to encode is dropped. */
    public void sendMessage(Channel channel, Message message) {
        Packet packet = LyraUtils.packetFromBytes(message);
        if (channel != null && packet != null) {
            channel.send(packet);
        }
    }

    /**
     * Publishes the data on the relay topic of the message center. Callers that want no answer
     * pass a null callback (TopicUtils, LyraUtils); the message center needs one, so the result
     * is then dropped.
     */
    public int sendMessage(MessageOptions options, MessageData data, boolean queue, PublisherManager.PublishCallback callback) {
        return PublisherManager.getInstance(Mirror.getApp()).publishMessage("topic.name:relay", options, data,
                callback != null ? callback : NO_ANSWER);
    }

    private static final PublisherManager.PublishCallback NO_ANSWER = new PublisherManager.PublishCallback() {
        @Override
        public void onSendSuccess(MessageData message, int err) {
        }

        @Override
        public void onSendFailed(MessageData message, int err) {
        }
    };

    public void disconnect() {
        // Runs before setConnectedDevice(null) because it is passed the still-set terminal.
        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), this.connectedDevice);
        ChannelManager.getInstance().destroyAllChannels();
        CarAdapter.releaseCarResources();
        setConnectedDevice(null);
        broadcastToDevices();
    }

    /**
     * Acts only when deviceId matches the connected terminal's id; deviceId must be non-null while a
     * terminal is connected.
     */
    public void disconnectDevice(String deviceId) {
        Terminal terminal = this.connectedDevice;
        if (terminal != null && deviceId.equals(terminal.getId())) {
            CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), this.connectedDevice);
            ChannelManager.getInstance().destroyChannelsForDevice(deviceId);
            CarAdapter.releaseCarResources();
            setConnectedDevice(null);
            broadcastToDevices();
        }
    }

    public void sendHandshake(String deviceId) {
        HandshakeMessage handshakeMessage = new HandshakeMessage();
        // All four protocol versions are sent as 1, and appVersion is a fixed number.
        handshakeMessage.mouseVersion = 1;
        handshakeMessage.keyboardVersion = 1;
        handshakeMessage.controlVersion = 1;
        handshakeMessage.featureVersion = 1;
        handshakeMessage.os =
                com.xiaomi.mirror.connection.ConnectionManagerImpl.getInstance().getLocalTerminal().
                        getOs();
        handshakeMessage.deviceName =
                com.xiaomi.mirror.connection.ConnectionManagerImpl.getInstance().getLocalTerminal().
                        getDeviceName();
        handshakeMessage.fileServerPort =
                com.xiaomi.mirror.connection.ConnectionManagerImpl.getInstance().getLocalTerminal()
                        .getHttpPort();
        handshakeMessage.appVersion = 170120;
        handshakeMessage.oaid = ReportUtils.getOaid();
        handshakeMessage.productName = Build.PRODUCT;
        handshakeMessage.capabilities = CapabilityManager.getInstance().getCapabilities();
        handshakeMessage.manufacturer =
                com.xiaomi.mirror.connection.ConnectionManagerImpl.getInstance().getLocalTerminal().
                        getManufacturer();
        handshakeMessage.osVersionName = SystemUtils.getOsVersionName();
        handshakeMessage.osVersionCode = SystemUtils.getOsVersionCode();
        handshakeMessage.marketName = SystemProperties.get("ro.product.marketname");
        new OutgoingMessage.Builder().message(handshakeMessage).deviceId(deviceId).build().submit();
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public void setConnectedDevice(Terminal terminal) {
        // The new Throwable puts the caller's stack trace in the log.
        MirrorLogger.info2("LyraManagerForCar", "setOppoSiteTerminal:" + terminal, new Throwable());
        this.connectedDevice = terminal;
    }

    public void onNewHandshake(HandshakeMessage handshakeMessage, String deviceId) {
        MirrorLogger.debug3("LyraManagerForCar",
                "onNewHandshake msg =" + handshakeMessage + " , deviceId = " + deviceId);
        Terminal peer = Terminal.forId(deviceId);
        peer.setTag(handshakeMessage.oaid);
        peer.setPairKey(handshakeMessage.sn);
        peer.setCapabilities(handshakeMessage.capabilities);
        peer.setPort(handshakeMessage.appVersion);
        peer.setHostName(handshakeMessage.productName);
        peer.setVersion(handshakeMessage.featureVersion);
        peer.setLabel(handshakeMessage.p2pMac);
        peer.setToken(handshakeMessage.publicMac);
        peer.setPlatform(handshakeMessage.marketName);
        // Desktop connection is signalled only on non-pad devices whose peer supports desktop
        // display.
        if (DeviceUtils2.isNotPad() &&
                MirrorGate.supportsDesktopDisplay(peer.getId())) {
            CarConnectManager.getInstance().onConnected();
        }
        // Capabilities are handed to the audio channel before it is started for this terminal.
        AudioChannelCompat.getInstance().updateCapabilities(handshakeMessage.capabilities);
        AudioChannelCompat.getInstance().start(peer);
        MirrorGate.enableMirrorSwitch(deviceId);
        if (DeviceUtils2.isNotPad()) {
            CarIslandManager.getInstance().checkSupport(deviceId);
        }
    }
}
