/*
 * Handles channel life-cycle callbacks for cast connections as one process-wide listener, reached
 * through getInstance. Each callback passes its work to a handle method, and every callback except
 * receive and progress then posts a short event string to liveState. A confirm goes through
 * handleConfirm, and the confirming flag lets only one decision run at a time. A created channel
 * that is a WLAN pad/car channel is added to ChannelManager and becomes a Terminal. Received
 * packets of type 1 are decoded and handed to messageHandler. Release undoes the registration, the
 * terminal, the status icon and the displays, and in some cases starts a retry.
 */
package app.channel;

import app.common.SettingsUtils;
import app.common.SlaveWifiUtils;
import app.lyra3.LyraManager;
import app.factory.BaseFactoryImpl;
import app.lyra.ChannelManager;
import app.lyra.ConnectHelper;
import app.lyra.RetryManager;
import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.MirrorUtils;
import app.mirror.util.NetworkUtils;
import com.xiaomi.mirror.utils.ToastUtils;
import app.message3.LyraUtils;
import app.permission.PermissionRequestState;
import app.remote.ResourceManagerImpl;
import app.statusbar2.StatusBarHelper;
import car.CarAdapter;
import car.CarIslandManager;
import car.cast.DeviceInfoCache;
import car.cast.EncryptPublicKeyManager;
import car.cast.LyraChannel;
import connect.service.DeviceType;
import errors.DisconnectReasons;
import mirror.display.DisplayManagerImpl;
import networking.TrustedDeviceManager;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelInfo;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.Message;

import java.io.IOException;

public class ChannelProcessor implements ChannelListener2 {
    /**
     * Holds the latest event as "confirm", "failed", "success" or "release". postValue delivers on
     * the main thread, and LiveData may drop an earlier value if several are posted before
     * delivery.
     */
    public MutableLiveData liveState = new MutableLiveData();
    /**
     * True while a confirm is being decided; confirms arriving meanwhile are refused with code 1.
     * Cleared in respondToConfirm, which every path through handleConfirm that set it reaches.
     */
    public volatile boolean confirming = false;
    /**
     * Answers confirm requests and is passed to LyraUtils to check the channel medium and log P2P
     * details.
     */
    public final ChannelManagerProxy channelController = ChannelManagerProxy.getInstance(Mirror.getApp());
    /**
     * Receives every message decoded in handleReceive.
     */
    public final BaseFactoryImpl messageHandler = new BaseFactoryImpl();
    /**
     * Same object as liveState, typed as read-only LiveData for observers; getLiveData returns it.
     */
    public LiveData state = liveState;

    /**
     * The JVM builds INSTANCE once, on the first getInstance call, because class initialisation is
     * lazy and runs only once.
     */
    public static abstract class ChannelProcessorHolder {
        public static final ChannelProcessor INSTANCE = new ChannelProcessor();
    }

    public static ChannelProcessor getInstance() {
        return ChannelProcessorHolder.INSTANCE;
    }

    // code 0 accepts the channel, any other value refuses it
    public final void respondToConfirm(String deviceId, int channelId, int code) {
        // The flag is cleared before confirmChannel, so a later confirm is judged normally even if
        // confirmChannel throws.
        this.confirming = false;
        if (code == 0) {
            MirrorLogger.debug3("ChannelProcessor", "accept " + channelId + ", from " + deviceId);
        } else {
            MirrorLogger.debug3("ChannelProcessor", "refuse " + channelId + ", from " + deviceId + ",code=" + code);
        }
        this.channelController.confirmChannel(channelId, code);
    }

    /**
     * A null channel is ignored. Otherwise a named task builds the Terminal, so the caller does
     * not wait on host resolution or broadcasts.
     */
    public void createTerminal(Channel channel) {
        if (channel == null) {
            return;
        }
        Mirror.runNamedTask("createLyraTerminal", () -> {
            MirrorLogger.info3("ChannelProcessor", "start createTerminal");
            String deviceId = channel.getDeviceId();
            Terminal terminal = Terminal.forId(deviceId);
            terminal.setTrusted(true);
            terminal.setAlias("xiaomi");
            TrustedDeviceInfo deviceInfo = DeviceInfoCache.getInstance().getDeviceInfo(deviceId);
            MirrorLogger.info3("ChannelProcessor", "deviceInfo is :" + deviceInfo);
            // Name and model are set only when the device's info is cached. Otherwise they keep
            // the Terminal's defaults.
            if (deviceInfo != null) {
                terminal.setName(LyraUtils.platformName(deviceInfo.g()));
                terminal.setModel(deviceInfo.f());
            }
            // If resolving the remote IP fails, the stack trace is printed and the terminal is
            // still registered, only without an address.
            try {
                terminal.setAddress(NetworkUtils.resolveHost(LyraUtils.getRemoteIp(deviceId)));
            } catch (IOException e) {
                e.printStackTrace();
            }
            ResourceManagerImpl.getInstance().onTerminalFound(terminal);
            // Only a device whose type matches the MI_AUTOMOTIVE ordinal becomes LyraManager's
            // connected device. The cast server's connectedDevice is set for every device on the
            // next line.
            if (deviceInfo != null && deviceInfo.g() == DeviceType.MI_AUTOMOTIVE.ordinal()) {
                LyraManager.getInstance().setConnectedDevice(terminal);
            }
            LyraManager.getInstance().getCastServer().connectedDevice = terminal;
            MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), channel.getDeviceId(), 1);
            CarAdapter.onCarEmployed(Terminal.local(), terminal);
        });
    }

    public final void handleConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
        MirrorLogger.debug3("ChannelProcessor", "onChannelConfirm from " + deviceId + ",channelId=" + channelId);

        // A second confirm is refused through channelController, not respondToConfirm, so the
        // confirm already in progress keeps its flag set.
        if (this.confirming) {
            MirrorLogger.debug3("ChannelProcessor", "we are confirming, reject other confirm.");
            this.channelController.confirmChannel(channelId, 1);
            return;
        } else {
            this.confirming = true;
        }
        // Every exit after the flag is set answers through respondToConfirm, with 1 to refuse or 0
        // to accept.
        if (confirmInfo == null) {
            MirrorLogger.debug3("ChannelProcessor", "confirmInfo is null.");
            respondToConfirm(deviceId, channelId, 1);
            return;
        }

        MirrorLogger.debug3("ChannelProcessor", "pkg=" + confirmInfo.getAppPackage() + ",trustLevel=" + confirmInfo.getTrustLevel());
        // While the connectivity setting is off, every confirm is refused.
        if (!SettingsUtils.isConnectivityServiceEnabled()) {
            MirrorLogger.debug3("ChannelProcessor", "total switch is closed. refuse.");
            respondToConfirm(deviceId, channelId, 1);
            return;
        }

        MirrorLogger.debug3("ChannelProcessor", "mediumType=" + confirmInfo.getMediumType());

        // The channel is accepted if either the service's package or the requesting app's package
        // equals this app's package. Example: service package "x" and app package equal to this
        // app make the second test false, so the branch falls to accept with 0. If both differ,
        // the channel is refused with 1.
        if (!TextUtils.equals(serviceName.getPackageName(), Mirror.getApp().getPackageName()) && !TextUtils.equals(confirmInfo.getAppPackage(), Mirror.getApp().getPackageName())) {
            respondToConfirm(deviceId, channelId, 1);
        } else {
            respondToConfirm(deviceId, channelId, 0);
        }
    }

    public LiveData getLiveData() {
        return this.state;
    }

    public void handleCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
        // Ends the pending connect for the device before reacting to the code, so ConnectHelper
        // stops waiting whatever the failure is.
        MirrorLogger.debug3("ChannelProcessor", "onChannelCreateFailed channelId=" + channelId + ", errorCode=" + errorCode + ", errMsg=" + DisconnectReasons.getReasonMessage(Mirror.getApp(), errorCode));
        ConnectHelper.getInstance().onConnectEnd(deviceId);
        // Codes 26013 and 26015 show a toast, and 15021 starts a retry. Every other code gets
        // neither, but the cast-server notifications below still run for all codes.
        if (errorCode == 26013 || errorCode == 26015) {
            ToastUtils.showToastResId(R.string.channel_processor_toast);
        } else if (errorCode == 15021) {
            MirrorLogger.info3("ChannelProcessor", "onChannelCreateFailedInner 15021, then retry");
            RetryManager.getInstance().retry(deviceId, "create_fail_15021");
        }
        LyraManager.getInstance().getCastServer().notifyChannelFailed(errorCode, channelId);
        // Reports the failure to senders as result -1, with the code in the message.
        LyraManager.getInstance().getCastServer().notifySendResult(-1, "onChannelCreateFailed " + errorCode);
        // The test looks up the device, but the removal uses this channelId, and pending
        // connections are cleared only when the device already had a channel.
        if (ChannelManager.getInstance().hasChannelForDevice(deviceId)) {
            LyraManager.getInstance().getCastServer().pendingConnections.clear();
            ChannelManager.getInstance().removeChannel(channelId);
        }
    }

    /**
     * Called only from handleCreateSuccess, after the channel is added to ChannelManager.
     */
    public final void onChannelReady(Channel channel, int channelId) {
        // Key generation and the PC terminal search happen only on a pad.
        if (DeviceUtils2.isPad()) {
            EncryptPublicKeyManager.getInstance().generateKey();
            Mirror.getMainService().getConnectionManager().findPcTerminal();
        }
        ConnectionManagerImpl.getInstance().initSessions(true);
        String localAddress = channel.getChannelInfo().getLocalAddress();
        MirrorLogger.debug3("ChannelProcessor", "localIp=" + AddressUtils.maskAddress(localAddress));
        // The codec gets the local address and the local device id here. handleRelease sets the
        // address back to null.
        LyraManager.getInstance().getMessageCodec().setLocalHostAddress(localAddress);
        LyraManager.getInstance().getMessageCodec().setDeviceId(TrustedDeviceManager.getInstance(Mirror.getApp()).getLocalDevice().getDeviceId());
        createTerminal(channel);
        LyraUtils.logP2pInfo(this.channelController, channelId);
        MirrorUtils.sendMirrorStatusBroadcast(Mirror.getApp(), 2, true);
        LyraManager.getInstance().getCastServer().notifyChannelCreated(channel);
        // The connect attempt is marked ended only after the terminal task is started and the cast
        // server is told of the channel.
        ConnectHelper.getInstance().onConnectEnd(channel.getDeviceId());
    }

    public final void handleCreateSuccess(Channel channel) {
        // The peer id is only logged, and stays 0 when the channel has no ChannelInfo.
        int peerChannelId = 0;
        ChannelInfo info = channel.getChannelInfo();
        if (info != null) {
            peerChannelId = info.getPeerChannelId();
        }
        MirrorLogger.debug3("ChannelProcessor", "onChannelCreateSuccess channelId=" + channel.getChannelId() + ",peerChannelId=" + peerChannelId + ",deviceId=" + channel.getDeviceId());
        int channelId = channel.getChannelId();
        // Both checks must pass. Any other channel is not registered and gets no terminal, but the
        // main service is still notified below.
        if (LyraUtils.isWlanChannel(this.channelController, channelId) && LyraUtils.isAndroidPadCarChannel(channel)) {
            ChannelManager.getInstance().addChannel(new LyraChannel(channel));
            onChannelReady(channel, channelId);
        }
        if (Mirror.getMainService() != null) {
            Mirror.getMainService().notifyChannelCreated();
        }
    }

    public final void handleReceive(Channel channel, Packet packet) {
        MirrorLogger.debug3("ChannelProcessor", "onChannelReceive from " + channel.getDeviceId() + ",packetType = " + packet.getPacketType());
        // Only packets of type 1 are decoded. Other types are logged and dropped.
        if (1 == packet.getPacketType()) {
            try {
                Message message = LyraUtils.decodeMessage(packet.asBytes());
                this.messageHandler.dispatch(channel, message);
            } catch (Exception e) {
                MirrorLogger.debug2("ChannelProcessor", "handle message from cast ", e);
            }
        }
    }

    public final void handleReleaseError(String deviceId, int code) {
        // A retry happens only for code 3001000 on a pad. Every other case returns without acting.
        if (3001000 != code || !DeviceUtils2.isPad()) {
            return;
        }
        RetryManager.getInstance().retry(deviceId, "release_error_sdk_service_died");
    }

    public final void handleRelease(Channel channel, int code) {
        // Set when the channel was registered in ChannelManager. It decides whether the status
        // broadcasts at the end are sent.
        boolean flag = false;
        if (DeviceUtils2.isPad()) {
            EncryptPublicKeyManager.getInstance().release();
        }
        ChannelInfo info = channel.getChannelInfo();
        // The peer id is used only in the log line.
        int peerChannelId = info == null ? 0 : info.getPeerChannelId();
        int channelId = channel.getChannelId();
        MirrorLogger.debug3("ChannelProcessor", "onChannelRelease channelId=" + channelId + ",peerChannelId=" + peerChannelId + ",code=" + code + ", errMsg=" + DisconnectReasons.getReasonMessage(Mirror.getApp(), code));
        String deviceId = channel.getDeviceId();
        if (DeviceUtils2.isNotPad()) {
            CarIslandManager.getInstance().updateIslandState(deviceId, code);
        }
        ConnectHelper.getInstance().onConnectEnd(deviceId);
        // An unregistered channel only drops its device from connectedDevices. The full teardown
        // in the else branch is for registered channels.
        if (ChannelManager.getInstance().getChannel(channelId) == null) {
            LyraManager.getInstance().getCastServer().connectedDevices.remove(deviceId);
        } else {
            flag = true;
            // The status bar icon is switched off only when it is showing this device.
            if (TextUtils.equals(deviceId, StatusBarHelper.getInstance().getCurrentDeviceId())) {
                MirrorLogger.debug3("ChannelProcessor", "channel release, close icon");
                StatusBarHelper.getInstance().updateIcon(deviceId, false);
            }
            ChannelManager.getInstance().removeChannel(channelId);
            // When the last channel is gone, onSlaveWifiEnabled is called. Otherwise other
            // channels remain and only a log line is written.
            if (ChannelManager.getInstance().getChannels().isEmpty()) {
                SlaveWifiUtils.getInstance().onSlaveWifiEnabled();
            } else {
                MirrorLogger.debug3("ChannelProcessor", "another pending channel");
            }
            LyraManager.getInstance().getCastServer().onFailed(channel.getChannelId());
            LyraManager.getInstance().getCastServer().notifyChannelRelease(channel, code);
            LyraManager.getInstance().getMessageCodec().setLocalHostAddress(null);
            LyraManager.getInstance().getCastServer().requestDevices.remove(Integer.valueOf(channelId));
            // Under the cast server's lock, the connected terminal is reported lost and removed
            // only if it is this device, so releasing a second device leaves the current terminal
            // in place.
            synchronized(LyraManager.getInstance().getCastServer().lock) {
                MirrorLogger.info3("ChannelProcessor", "start removeInstance terminal = " + LyraManager.getInstance().getConnectedDevice());
                if (LyraManager.getInstance().getConnectedDevice() != null && TextUtils.equals(deviceId, LyraManager.getInstance().getConnectedDevice().getId())) {
                    ResourceManagerImpl.getInstance().onTerminalLost(LyraManager.getInstance().getConnectedDevice());
                    Terminal.removeInstance(deviceId);
                }
            }
            LyraUtils.disconnectDeviceWithFlag(deviceId, code);
            // The device is marked disconnected only if its info is in the cache.
            TrustedDeviceInfo deviceInfo = (TrustedDeviceInfo) DeviceInfoCache.getInstance().getDeviceInfoMap().get(deviceId);
            if (deviceInfo != null) {
                LyraUtils.updateDeviceStatus(deviceInfo, false, true, true);
            }
            PermissionRequestState.closeActivity();
            if (DisplayManagerImpl.getInstance() != null) {
                DisplayManagerImpl.getInstance().releaseAllVirtualDisplays();
            }
        }
        // Runs on both branches. For a registered channel this is a second removal, after the one
        // above.
        ChannelManager.getInstance().removeChannel(channelId);
        LyraManager.getInstance().disconnectDevice(deviceId);
        // A retry is considered only after the device is disconnected.
        handleReleaseError(deviceId, code);
        // The status and device broadcasts go out only for channels that were registered.
        if (flag) {
            MirrorUtils.sendMirrorStatusBroadcast(Mirror.getApp(), 2, false);
            MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), deviceId, 1);
        }
        if (DisplayManagerImpl.getInstance() != null) {
            DisplayManagerImpl.getInstance().destroyAllOnTerminal(deviceId);
        }
        // Every release ends by rediscovering this app's services.
        notifyPackageChanged();
    }

    public final void notifyPackageChanged() {
        // Discovers services for this app's package, with 0 as the first argument.
        TrustedDeviceManager.getInstance(Mirror.getApp()).discoverServices(0, Mirror.getApp().getPackageName());
    }

    @Override
    public void onChannelConfirm(final String deviceId, final ServiceName serviceName, final int channelId, final ConfirmInfo confirmInfo) {
        // handleConfirm is handed to a named task, and "confirm" is posted right after the
        // hand-off, not after the decision.
        Mirror.runNamedTask("car-cast-onChannelConfirm", () -> ChannelProcessor.this.handleConfirm(deviceId, serviceName, channelId, confirmInfo));
        this.liveState.postValue("confirm");
    }

    @Override
    public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
        // Failure handling runs first, then "failed" is posted.
        handleCreateFailed(deviceId, serviceName, channelId, errorCode);
        this.liveState.postValue("failed");
    }

    @Override
    public void onChannelCreateSuccess(Channel channel) {
        // Success handling runs first, then "success" is posted.
        handleCreateSuccess(channel);
        this.liveState.postValue("success");
    }

    @Override
    public void onChannelReceive(Channel channel, Packet packet) {
        // Received packets post no event to liveState.
        handleReceive(channel, packet);
    }

    @Override
    public void onChannelRelease(Channel channel, int code) {
        // Release handling runs first, then "release" is posted.
        handleRelease(channel, code);
        this.liveState.postValue("release");
    }

    @Override
    public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {

    }
}
