/*
 * Tracks the one connected cast peer and passes channel and service events on to the app's
 * helpers. init stores a RemoteChannelRegistry and registers three callbacks on it: a medium
 * listener for channels being added and removed, a service listener for remote services going
 * online, offline or changing, and a static channel receiver for incoming packets. When a channel
 * is added, a Terminal is built on a background task and published in terminal under lock. Channel
 * removal and service offline clear that terminal when its device id matches. Listeners added with
 * addStatusListener hear about services going online and offline. init must run before any
 * callback, because the callbacks read service.
 */
package cast.control;

import android.text.TextUtils;

import app.common.SettingsUtils;
import app.lyra2.ChannelBinding;
import app.lyra2.ChannelManager;
import app.lyra2.LyraServiceManager;
import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;
import app.message3.ChannelUtils;
import app.message3.DeviceInfoListener;
import app.message3.DeviceStatus2;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.NfcConnectManager;
import app.message3.RemoteDeviceStatusManager;
import app.message3.WlanPublicKeyManager;
import app.mirror.share.KeyboardShareController;
import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceCenterUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.MirrorUtils;
import app.mirror.util.NetworkUtils;
import app.permission.PermissionRequestState;
import pinapp.PinAppManager;
import app.remote.ResourceManagerImpl;
import app.share.NettyDownloadHelper;
import app.dragdrop.DragDropCapabilitiesManager;
import app.statusbar2.StatusBarHelper;
import app.support.MiCloudConfig;
import app.ui.SinkKeyHolder;
import business.BaseBusiness;
import business.ServiceProvider;
import remote.input.ImeStateDetector;
import drariro.setting.SettingDeviceInfo;
import drariro.setting.SettingFeature;
import drariro.setting.SettingHelper;
import drariro.setting.SwitchListener;
import mirror.display.DisplayManagerImpl;
import rensafen.pool.ConnectionManager;
import mirror.relay.AppleCastHelper;
import mirror.relay.ClipboardSyncManager;
import networking.TrustedDeviceManager;

import com.android.commands.hid.Device;
import com.android.commands.hid.HidManager;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.AppPackageListener;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.cast.IslandUtils;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.WifiMccManager;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MirrorSettingStatusMessage;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.trust.RemoteTrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.BitSet;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.os.Build;

public class DeviceRegistry {
    /**
     * Set only by init. createLyraTerminalInternal and the service callbacks call it, so they
     * throw NullPointerException if they run before init.
     */
    public RemoteChannelRegistry service;
    /**
     * The peer terminal currently published, or null. Every read and write of it in this class
     * happens inside synchronized (lock).
     */
    public Terminal terminal;
    /**
     * Filled from e() of the local trusted device by the first onServiceOnline that finds one, and
     * not changed again by this class; it is read without the lock.
     */
    public String currentDeviceId = null;
    public ChannelManager.MediumListener connectionListener;
    public LyraServiceManager.ServiceListener serviceListener;
    public CastStrategyFactory packetHandler;
    public ServiceProvider.ChannelReceiveListener channelReceiver;

    public final Object lock = new Object();

    /**
     * Copy-on-write, so the notify loops iterate a stable snapshot while other threads add
     * listeners. Duplicates are kept, so a listener added twice is called twice.
     */
    public final CopyOnWriteArrayList<DeviceInfoListener> statusListeners;

    public DeviceRegistry() {
        statusListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Static and independent of init. When the CAST switch turns OFF for serviceId, this sends a
     * MirrorSettingStatusMessage built with 1 over that service's binding and then removes its
     * display. With no binding neither step happens, and every other switch state is ignored.
     */
    public static void registerDeviceSwitchListener() {
        SettingHelper.getInstance().registerSwitchListener(SettingFeature.FeatureType.CAST, new SwitchListener() {
            @Override
            public void onSwitchChanged(SettingFeature.FeatureType featureType, String serviceId, int status) {
                if (featureType == SettingFeature.FeatureType.CAST) {
                    MirrorLogger.debug3("CastBusinessWrapper", "onDeviceSwitchChanged deviceId:" + serviceId + " status:" + status);
                    if (status == SettingFeature.SwitchState.OFF.getCode()) {
                        MirrorSettingStatusMessage msg = MirrorSettingStatusMessage.generateMessage(serviceId, 1);
                        ChannelBinding connection = getChannelBinding(serviceId);
                        if (connection != null) {
                            // The packet is built from the captured msg each time getPacket is
                            // called, and no send callback or progress callback is attached.
                            connection.sendPacketWithOptions(new OutgoingPacket() {
                                @Override
                                public MessageSendCallback getTarget() {
                                    return null;
                                }

                                @Override
                                public Packet getPacket() {
                                    return LyraUtils.packetFromBytes(msg);
                                }

                                @Override
                                public PacketTransferProgressCallback getProgressCallback() {
                                    return null;
                                }

                                @Override
                                public int getClassType() {
                                    return msg.getClassType();
                                }
                            }, false, false);
                            MirrorDisplayHelper.getInstance().removeDisplay(serviceId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Goes through the app's status reporter. Returns null while there is no reporter; otherwise
     * returns whatever its getDevice gives for the id.
     */
    public static final ChannelBinding getChannelBinding(String deviceId) {
        BaseBusiness business = Mirror.getApp().getStatusReporter();
        if (business != null) {
            return business.getDevice(deviceId);
        } else {
            return null;
        }
    }

    /**
     * A null listener is logged and dropped rather than stored, so the notify loops never meet a
     * null element.
     */
    public void addStatusListener(DeviceInfoListener listener) {
        if (listener != null) {
            statusListeners.add(listener);
        } else {
            MirrorLogger.warn3("CastBusinessWrapper", "add CastServerDeviceStatusListener is null!");
        }
    }

    public final void notifyDeviceOnline(TrustedDeviceInfo deviceInfo) {
        // An exception from one listener ends the loop, so later listeners are skipped and the
        // rest of onServiceOnline does not run.
        for (DeviceInfoListener statusListener : statusListeners) {
            statusListener.onDeviceOnline(deviceInfo);
        }
    }

    public final void notifyDeviceOffline(TrustedDeviceInfo deviceInfo) {
        for (DeviceInfoListener statusListener : statusListeners) {
            statusListener.onDeviceOffline(deviceInfo);
        }
    }

    public final void createLyraTerminalInternal(String deviceId, String peerIp) {
        // Runs as a named task, so the caller returns before the terminal exists, and getTerminal
        // can still be null right after onDeviceAdded.
        Mirror.runNamedTask("createLyraTerminal", () -> {
            Terminal newTerminal = Terminal.forId(deviceId);
            newTerminal.setLocalTerminal(true);

            // Platform and display names are filled in only while the registry still holds a
            // binding for the device; otherwise the terminal is published without them.
            ChannelBinding clientProxy = service.getDevice(deviceId);
            if (null != clientProxy) {
                TrustedDeviceInfo deviceInfo = clientProxy.getTrustedDevice();
                String platformName = LyraUtils.platformName(deviceInfo.g());
                newTerminal.setPlatformName(platformName);
                String deviceName = LyraUtils.displayName(deviceInfo);
                newTerminal.setDisplayName(deviceName);
            }
            try {
                String ip = LyraUtils.getRemoteIp(deviceId);
                InetAddress address = NetworkUtils.resolveHost(ip);

                newTerminal.setAddress(address);
            } catch (IOException e) {
                MirrorLogger.warn2("CastBusinessWrapper", "setAddress", e);
            } catch (Exception e) {
                MirrorLogger.error2("CastBusinessWrapper", "setAddress", e);
                return;
            }
            ResourceManagerImpl.getInstance().onTerminalFound(newTerminal);

            // Setting the field and telling CallRelayService happen under one lock, so a
            // concurrent removal cannot clear the terminal between the two steps. Any previous
            // terminal is overwritten.
            synchronized (lock) {
                this.terminal = newTerminal;
                CallRelayService.getInstance().onOppositeTerminalConnected(this.terminal);
                CallRelayService.getInstance().setPeerIpAndSendKey(peerIp);
            }

        });
    }

    /**
     * @return Terminal
     */
    public Terminal getTerminal() {
        // Returns a snapshot; another thread may clear or replace the terminal as soon as the lock
        // is released.
        Terminal result;
        synchronized (lock) {
            result = this.terminal;
        }
        return result;
    }

    /**
     * Returns the local id recorded by onServiceOnline, which stays null until that first runs.
     */
    public String getDeviceId() {
        return currentDeviceId;
    }

    /**
     * The id of the peer terminal this registry published, or null while none is connected.
     */
    public String getRemoteId() {
        synchronized (lock) {
            return terminal == null ? null : terminal.getId();
        }
    }

    /**
     * 初始化设备连接的监听
     *
     * @param service 设备服务
     */
    public void init(final RemoteChannelRegistry service) {
        // Must be called before the registry delivers any event, because every callback built
        // below reads this field.
        this.service = service;

        // 连接监听
        connectionListener = new ChannelManager.MediumListener() {
            @Override
            public void onDeviceAdded(String deviceId, int mediumType, String localIp, String remoteIp) {
                MirrorLogger.debug3("CastBusinessWrapper", "onDeviceConnected:" + deviceId);
                // Sessions are set up first on the connect path, before the key generation and
                // terminal creation that follow.
                ConnectionManagerImpl.getInstance().initSessions(true);
                ChannelManager.ChannelData channelData = service.getChannelOptions();
                // The key is generated only when channel options exist and their mediumType shares
                // at least one bit with 0x10080; other mediums skip this step. onDeviceRemoved
                // resets WlanPublicKeyManager.
                if (channelData != null && (channelData.mediumType & 0x10080) > 0) {
                    MirrorLogger.debug3("CastBusinessWrapper", "generateWlanPubEncoded on wlan channel");
                    WlanPublicKeyManager.getInstance().generatePublicKey();
                }
                MirrorLogger.debug3("CastBusinessWrapper", "localIp=" + AddressUtils.maskAddress(
                        localIp));
                // 传入链路的一些配置信息
                LyraManager.getInstance().getMessageCodec().setLocalHostAddress(localIp);
                // Fallback id handed to the codec when TrustedDeviceManager has no local device.
                String localId = "INVALID_LOCAL_ID";
                TrustedDeviceInfo localDevice = TrustedDeviceManager.getInstance(Mirror.getApp()).getLocalDevice();
                if (localDevice != null) {
                    localId = localDevice.e();
                }
                MirrorLogger.debug3("CastBusinessWrapper", "localId:" + localId);
                LyraManager.getInstance().getMessageCodec().setDeviceId(localId);
                ChannelBinding connection = getChannelBinding(deviceId);
                if (connection != null) {
                    ServiceProvider.ChannelDescriptor connectorCallback = connection.getConnectorCallback();
                    // Compat mode becomes true only on an international build whose
                    // CastHandlerBase callback reports an incompatible channel. A callback of any
                    // other type leaves the codec's previous setting, which onDeviceRemoved resets
                    // to false.
                    if (connectorCallback instanceof CastHandlerBase) {
                        boolean compatible = false;
                        if (Build.IS_INTERNATIONAL_BUILD && !((CastHandlerBase) connectorCallback).isCompatibleChannel()) {
                            compatible = true;
                        }
                        LyraManager.getInstance().getMessageCodec().setCompatMode(compatible);
                    }
                    // Detection starts only when a binding exists, but onDeviceRemoved stops it
                    // for every removed id.
                    ImeStateDetector.startDetecting(deviceId);
                }
                createLyraTerminalInternal(deviceId, localIp);
                MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), deviceId, 1);
                MirrorUtils.sendMirrorStatusBroadcast(Mirror.getApp(), 2, true);
                DragDropCapabilitiesManager.getInstance().onDeviceConnected(deviceId);
                AppleCastHelper.onMacChannelCreate(deviceId);
                NettyDownloadHelper.getInstance().onChannelCreated(deviceId);
                RemoteTrustManager.getInstance().onPhoneConnected(deviceId, mediumType);
                // Clipboard listening starts only when a FusionUtils support check passes for this
                // id, and the stop path checks the same condition again.
                startClipboardIfNeeded(deviceId);
            }

            public final void startClipboardIfNeeded(String deviceId) {
                if (FusionUtils.isSupportHeartbeat(deviceId) || FusionUtils.isSupportLegacy(deviceId)) {
                    ClipboardSyncManager.getInstance().startListening(deviceId);
                }
            }

            public final void stopClipboardIfNeeded(String deviceId) {
                if (FusionUtils.isSupportHeartbeat(deviceId) || FusionUtils.isSupportLegacy(deviceId)) {
                    // stopListening takes no id, so it stops clipboard listening no matter which
                    // device started it.
                    ClipboardSyncManager.getInstance().stopListening();
                }
            }

            @Override
            public void onDeviceRemoved(String deviceId, int mediumType) {
                MirrorLogger.debug3("CastBusinessWrapper", "onDeviceDisConnected:" + deviceId);
                ImeStateDetector.stopDetecting(deviceId);

                SinkKeyHolder.clearKeys();
                IslandUtils.onLyraDisconnected(deviceId, mediumType);
                Device device = HidManager.getInstance().getDevice();
                if (device != null) {
                    device.close();
                }
                if (KeyboardShareController.getInstance().getSocketConnection() != null) {
                    KeyboardShareController.getInstance().closeSocketConnection();
                }
                // The icon is changed only when the status bar is showing this device, so removing
                // another device leaves it alone.
                if (TextUtils.equals(deviceId, StatusBarHelper.getInstance().getCurrentDeviceId())) {
                    MirrorLogger.debug3("CastBusinessWrapper", "channel release, close icon");
                    StatusBarHelper.getInstance().updateIcon(deviceId, false);
                }
                LyraManager.getInstance().getMessageCodec().setLocalHostAddress(null);
                LyraManager.getInstance().getMessageCodec().setCompatMode(false);
                // The terminal is cleared only if it belongs to the removed device. The resource
                // manager and the Terminal cache are told before the field is nulled, so
                // onTerminalLost still receives the instance.
                synchronized (lock) {
                    if (terminal != null && TextUtils.equals(deviceId, terminal.getDeviceId())) {
                        ResourceManagerImpl.getInstance().onTerminalLost(terminal);
                        Terminal.removeInstance(deviceId);

                        terminal = null;

                        CallRelayService.getInstance().onOppositeTerminalDisconnected();
                    }
                }

                LyraUtils.disconnectDeviceWithFlag(deviceId, mediumType);
                MirrorUtils.sendMirrorStatusBroadcast(Mirror.getApp(), 2, false);
                DeviceStatus2 deviceStatus = RemoteDeviceStatusManager.getInstance().getDeviceStatus(deviceId);
                // switchValue is 1 only when the connectivity service setting is on and the remote
                // status allows it; with no stored status, it counts as allowed. Example: setting
                // on with no stored status gives 1, while setting on with a stored status whose
                // connectivityService is false gives 2.
                boolean connectivityService = true;
                if (deviceStatus != null) {
                    connectivityService = deviceStatus.connectivityService;
                }
                int switchValue = 2;
                if (SettingsUtils.isConnectivityServiceEnabled() && connectivityService) {
                    switchValue = 1;
                }
                MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), deviceId, switchValue);
                PermissionRequestState.closeActivity();
                //断开时候释放Display
                if (DisplayManagerImpl.getInstance() != null) {
                    Mirror.getApp().getMainHandler().postDelayed(() -> {
                        DisplayManagerImpl.getInstance().releaseAllVirtualDisplays();
                    }, 1000);
                }
                WifiMccManager.getInstance(Mirror.getApp()).dismissDialogs();
                ConnectionManager.cleanDragFiles();
                WlanPublicKeyManager.getInstance().reset();
                DragDropCapabilitiesManager.getInstance().onDeviceDisconnected(deviceId);
                NettyDownloadHelper.getInstance().onChannelReleased(deviceId);
                AppleCastHelper.onMacChannelRelease(deviceId);
                RemoteTrustManager.getInstance().onPhoneDisconnected();
                MiTrustSdkHelper.getInstance().reset();
                MirrorController.getInstance().removeRemoteKeyGuardLockStatus(deviceId);
                stopClipboardIfNeeded(deviceId);
            }

            @Override
            public int getMediumMask() {
                return 160;
            }
        };
        serviceListener = new LyraServiceManager.ServiceListener() {
            @Override
            public void onServiceOnline(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo) {
                boolean connectivityService;
                MirrorLogger.debug3("CastBusinessWrapper", "onServiceOnline TrustedDeviceInfo " + deviceInfo);
                MirrorLogger.debug3("CastBusinessWrapper", "onServiceOnline serviceInfo " + info);
                if (TextUtils.isEmpty(currentDeviceId) && TrustedDeviceManager.getInstance(Mirror.getApp()) != null) {
                    final TrustedDeviceInfo localDeviceInfo = TrustedDeviceManager.getInstance(Mirror.getApp()).getLocalDevice();
                    if (localDeviceInfo != null) {
                        currentDeviceId = localDeviceInfo.e();
                    }
                    MirrorLogger.debug3("CastBusinessWrapper", "localDeviceInfo: " + localDeviceInfo);
                }
                // MiCloudConfig.init runs on every call, including when deviceInfo is null and the
                // method returns straight after.
                MiCloudConfig.init(Mirror.getApp());
                if (deviceInfo == null) {
                    MirrorLogger.warn3("CastBusinessWrapper", "deviceInfo is null");
                    return;
                }
                if (LyraUtils.isDesktopDevice(deviceInfo)) {
                    AppleCastHelper.addIosDevice(deviceInfo);
                }
                // connectivityService comes from serviceData. Fewer than two bytes gives true, and
                // Windows or common PC peers always give true. Other peers need bits 3 and 2 of
                // byte 1 both set. The low four bits of byte 0 decide whether a DeviceStatus2 is
                // stored at all.
                byte[] serviceData = info.getServiceData();
                if (serviceData == null || serviceData.length < 2) {
                    connectivityService = true;
                } else if (LyraUtils.isWindowsOrCommonPc(deviceInfo)) {
                    // PC status is stored only when there are at least three bytes and byte 0 has
                    // a non-zero low nibble, and it goes through putDeviceStatus rather than
                    // updateRemoteDeviceStatus.
                    if (serviceData.length >= 3) {
                        BitSet pcBits = BitSet.valueOf(new byte[]{serviceData[2]});
                        if (pcBits != null && (serviceData[0] & 0xF) > 0) {
                            DeviceStatus2 newDeviceStatus = DeviceStatus2.fromBytes(serviceData);
                            RemoteDeviceStatusManager.getInstance().putDeviceStatus(deviceInfo.e(),
                                    newDeviceStatus);
                        }
                    }
                    connectivityService = true;
                } else {
                    BitSet bs1 = BitSet.valueOf(new byte[]{serviceData[1]});
                    if (bs1 == null) {
                        connectivityService = true;
                    } else {
                        if ((serviceData[0] & 0xF) > 0) {
                            DeviceStatus2 newDeviceStatus = DeviceStatus2.fromBytes(serviceData);
                            RemoteDeviceStatusManager.getInstance().updateRemoteDeviceStatus(deviceInfo.e(), newDeviceStatus);
                        }
                        // Example: byte 1 of 0x0C sets bits 2 and 3 and gives true, while 0x08
                        // sets only bit 3 and gives false.
                        connectivityService = bs1.get(3) && bs1.get(2);
                    }
                }
                // Status listeners run after any DeviceStatus2 has been stored and before
                // PinAppManager and updateDeviceStatus.
                notifyDeviceOnline(deviceInfo);

                PinAppManager.getInstance().onDeviceInit(deviceInfo);

                // Desktop devices skip the status update that carries connectivityService.
                if (!LyraUtils.isDesktopDevice(deviceInfo)) {
                    LyraUtils.updateDeviceStatus(deviceInfo, true, connectivityService, false);
                }
                AppPackageListener.getInstance().startListening();
                if (Mirror.getMainService() != null) {
                    Mirror.getMainService().onRemoteServiceOnline();
                } else {
                    MirrorLogger.debug3("CastBusinessWrapper", "MainService is null");
                }
            }

            @Override
            public void onServiceOffline(BusinessServiceInfo info, final TrustedDeviceInfo deviceInfo, int llSubCode) {
                MirrorLogger.debug3("CastBusinessWrapper", "onServiceOffline " + deviceInfo + ", reason:" + llSubCode);
                // A null deviceInfo throws here, before any cleanup runs.
                String deviceId = deviceInfo.e();
                if (TextUtils.equals(deviceId, StatusBarHelper.getInstance().getCurrentDeviceId())) {
                    MirrorLogger.debug3("CastBusinessWrapper", "serviceInfo offline, close icon");
                    StatusBarHelper.getInstance().updateIcon(deviceId, false);
                }
                notifyDeviceOffline(deviceInfo);
                RelayAppRemoteHelper.getInstance().clearIconCache();
                // When the registry has no devices left, FusionUtils.checkAndRestartServices runs;
                // otherwise only this device's relay is stopped.
                if (service.getDevices().isEmpty()) {
                    FusionUtils.checkAndRestartServices();
                } else {
                    RelayAppRemoteHelper.getInstance().stopRelayFor(deviceId);
                }
                RemoteDeviceStatusManager.getInstance().updateRemoteDeviceStatus(deviceId, null);
                if (LyraUtils.isDesktopDevice(deviceInfo)) {
                    AppleCastHelper.removeIosDevice(deviceId);
                }
                // Same matching rule as onDeviceRemoved: only the terminal of the device going
                // offline is cleared.
                synchronized (lock) {
                    if (terminal != null && TextUtils.equals(terminal.getDeviceId(), deviceId)) {
                        Terminal.removeInstance(terminal.getDeviceId());

                        terminal = null;
                        CallRelayService.getInstance().onOppositeTerminalDisconnected();
                    }
                }
                LyraUtils.updateDeviceStatus(deviceInfo, false, true, false);
                LyraUtils.disconnectDevice(deviceId);
            }

            @Override
            public void onServiceChanged(BusinessServiceInfo info, TrustedDeviceInfo deviceInfo) {
                MirrorLogger.debug3("CastBusinessWrapper", "onServiceChanged " + info + ", device " + deviceInfo);
                DeviceCenterUtils.notifyDeviceChangedLyra(deviceInfo);
                // Parses the changed service data with handleServerDataInternal's rules, not with
                // the connectivity derivation used in onServiceOnline.
                handleServerDataInternal(deviceInfo.e(), info.getServiceData());
            }

            @Override
            public void onDeviceChanged(TrustedDeviceInfo deviceInfo) {
                MirrorLogger.debug3("CastBusinessWrapper", "onDeviceChanged device " + deviceInfo);
                ChannelBinding channel = service.getDevice(deviceInfo.e());
                // The device center is told only about devices that still have a channel binding.
                // The settings name and the pad desktop list are updated on every change.
                if (channel != null) {
                    DeviceCenterUtils.notifyDeviceChangedLyra(deviceInfo);
                }
                SettingDeviceInfo settingDeviceInfo = new SettingDeviceInfo(deviceInfo.e(),
                        deviceInfo.g(), LyraUtils.displayName(deviceInfo));
                SettingHelper.getInstance().updateDeviceName(settingDeviceInfo);
                if (DeviceUtils2.isPad()) {
                    MirrorDesktopHelper.getInstance().updateTrustedDevice(deviceInfo);
                    MirrorDesktopHelper.getInstance().updateDeviceList();
                }
            }
        };
        // Type-1 packets reach packetHandler first. dispatchMessage runs only when it returns
        // false.
        packetHandler = new CastStrategyFactory();
        channelReceiver = new ServiceProvider.ChannelReceiveListener() {
            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                // Type 1 packets are decoded to a Message first. If decoding fails, the failure is
                // logged and neither packetHandler nor dispatchMessage sees the packet.
                // packetHandler receives the raw packet, while the dispatcher receives the decoded
                // message.
                if (1 == packet.getPacketType()) {
                    try {
                        Message msg = LyraUtils.decodeMessage(packet.asBytes());
                        MirrorLogger.debug3("CastBusinessWrapper", "onChannelReceive from " + channel.getDeviceId() + " msg:" + msg);
                        if (!packetHandler.onPacket(channel, packet)) {
                            ChannelUtils.dispatchMessage(channel, msg);
                        }
                    } catch (Exception e) {
                        MirrorLogger.error2("CastBusinessWrapper", "handle message from cast ", e);
                    }
                } else if (2 == packet.getPacketType() && "msg".equals(packet.getTag())) {
                    try {
                        ChannelUtils.receivePacket(channel, packet);
                    } catch (Exception e) {
                        MirrorLogger.error2("CastBusinessWrapper", "handle message from cast ", e);
                    }
                }
            }
        };
        // The receiver is stored statically, so a later init on another instance replaces this
        // one. Registration comes after every listener field is assigned, so no listener is
        // registered as null.
        RemoteChannelRegistry.setChannelListener(channelReceiver);
        service.registerListener(connectionListener);
        service.addServiceListener(serviceListener);

        DragDropCapabilitiesManager.getInstance().start();
    }

    public void destroy() {
        DragDropCapabilitiesManager.getInstance().unregisterObserver();

        NfcConnectManager.getInstance().reset();
    }

    /**
     * Ignores data shorter than two bytes and data that DeviceStatus2.fromBytes turns into null.
     * Devices that support mirroring get putDeviceStatus, and all others get
     * updateRemoteDeviceStatus.
     */
    public final void handleServerDataInternal(String deviceId, byte[] serverData) {
        if (serverData == null || serverData.length < 2) {
            MirrorLogger.debug3("CastBusinessWrapper", "serverData is not valid.");
            return;
        }
        DeviceStatus2 deviceStatus = DeviceStatus2.fromBytes(serverData);
        MirrorLogger.debug3("CastBusinessWrapper", "from " + deviceId + ", deviceStatus=" + deviceStatus);
        if (deviceStatus == null) {
            return;
        }
        if (FusionUtils.isSupportMirror(deviceId)) {
            RemoteDeviceStatusManager.getInstance().putDeviceStatus(deviceId, deviceStatus);
        } else {
            RemoteDeviceStatusManager.getInstance().updateRemoteDeviceStatus(deviceId, deviceStatus);
        }
    }
}
