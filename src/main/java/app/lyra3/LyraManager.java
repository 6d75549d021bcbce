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

/**
 * Holds the one connected Terminal and its Network; connectedNetwork is null whenever no device is
 * connected.
 */
public class LyraManager {
    public Terminal connectedNetwork = null;
    public Network network = null;
    private final MirrorMessageHandler messageHandler = new MirrorMessageHandler();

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
        return this.connectedNetwork;
    }

    public MirrorMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public boolean isConnected() {
        return this.connectedNetwork != null;
    }

    public void disconnect() {
        // Runs before setConnectedDevice(null) because it is passed the still-set terminal.
        CarAdapter.onCarFreeWhenLocalPhone2(Terminal.local(), this.connectedNetwork);
        ChannelManager.getInstance().destroyAllChannels();
        CarAdapter.releaseCarResources();
        setConnectedDevice(null);
        broadcastToDevices();
    }

    /**
     * Acts only when str matches the connected terminal's id; str must be non-null while a
     * terminal is connected.
     */
    public void disconnectDevice(String str) {
        Terminal terminal = this.connectedNetwork;
        if (terminal != null && str.equals(terminal.getId())) {
            CarAdapter.onCarFreeWhenLocalPhone2(Terminal.local(), this.connectedNetwork);
            ChannelManager.getInstance().destroyChannelsForDevice(str);
            CarAdapter.releaseCarResources();
            setConnectedDevice(null);
            broadcastToDevices();
        }
    }

    public void sendHandshake(String str) {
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
        new OutgoingMessage.Builder().message(handshakeMessage).deviceId(str).build().submit();
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public void setConnectedDevice(Terminal terminal) {
        // The new Throwable puts the caller's stack trace in the log.
        MirrorLogger.info2("LyraManagerForCar", "setOppoSiteTerminal:" + terminal, new Throwable());
        this.connectedNetwork = terminal;
    }

    public void onNewHandshake(HandshakeMessage handshakeMessage, String str) {
        MirrorLogger.debug3("LyraManagerForCar",
                "onNewHandshake msg =" + handshakeMessage + " , deviceId = " + str);
        Terminal forId = Terminal.forId(str);
        forId.setTag(handshakeMessage.oaid);
        forId.setPairKey(handshakeMessage.sn);
        forId.setCapabilities(handshakeMessage.capabilities);
        forId.setPort(handshakeMessage.appVersion);
        forId.setHostName(handshakeMessage.productName);
        forId.setVersion(handshakeMessage.featureVersion);
        forId.setLabel(handshakeMessage.p2pMac);
        forId.setToken(handshakeMessage.publicMac);
        forId.setPlatform(handshakeMessage.marketName);
        // Desktop connection is signalled only on non-pad devices whose peer supports desktop
        // display.
        if (DeviceUtils2.isNotPad() &&
                MirrorGate.supportsDesktopDisplay(forId.getId())) {
            CarConnectManager.getInstance().onConnected();
        }
        // Capabilities are handed to the audio channel before it is started for this terminal.
        AudioChannelCompat.getInstance().updateCapabilities(handshakeMessage.capabilities);
        AudioChannelCompat.getInstance().start(forId);
        MirrorGate.enableMirrorSwitch(str);
        if (DeviceUtils2.isNotPad()) {
            CarIslandManager.getInstance().checkSupport(str);
        }
    }
}
