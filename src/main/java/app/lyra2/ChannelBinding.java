/*
 * Holds one device's trusted-device info, service info, service connector and channel descriptor,
 * and hands every session, channel-keeping and send call to the DeviceChannelManager it builds in
 * the constructor from the same arguments. The setters only replace fields here. The manager keeps
 * the device id, connector and callback it was given, so changing the trusted device or service
 * info later does not reach it.
 */
package app.lyra2;

import android.content.Context;

import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import business.ServiceProvider;

/**
 * Binds a trusted device and its service to a business session.
 */
public class ChannelBinding {

    public TrustedDeviceInfo trustedDevice;
    public BusinessServiceInfo serviceInfo;

    /**
     * The service instance bound to this binding.
     */
    public ServiceProvider connector;

    /**
     * The connector callback of that service.
     */
    public ServiceProvider.ChannelDescriptor connectorCallback;

    public String /*Device Id*/deviceId;

    /**
     * Created once per binding and never replaced, so every delegating method below acts on the
     * same manager.
     */
    public DeviceChannelManager session;

    public ChannelBinding(Context context, String deviceId, TrustedDeviceInfo device,
                          BusinessServiceInfo serviceInfo, ServiceProvider connector,
                          ServiceProvider.ChannelDescriptor callback, ChannelManager channelManager) {
        this.deviceId = deviceId;
        trustedDevice = device;
        this.serviceInfo = serviceInfo;
        this.connector = connector;
        connectorCallback = callback;

        // Each binding owns its own DeviceChannelManager, and the session methods below delegate to it.
        session = new DeviceChannelManager(context, deviceId, connector, callback, channelManager);
    }

    public void disconnect() {
        session.disconnect();
    }

    public void disconnectP2pAndWlan() {
        session.disconnectP2pAndWlan();
    }

    public ChannelListener getChannelListener() {
        return session.getChannelListener();
    }

    /**
     * Only this field changes; the session built in the constructor is not told.
     */
    public void setTrustedDevice(TrustedDeviceInfo device) {
        trustedDevice = device;
    }

    public TrustedDeviceInfo getTrustedDevice() {
        return trustedDevice;
    }

    public void setServiceInfo(BusinessServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public ServiceProvider.ChannelDescriptor getConnectorCallback() {
        return connectorCallback;
    }

    public void keepChannel(DeviceChannelManager.ChannelCallback listener) {
        session.keepChannel(listener);
    }

    /**
     * Starting and stopping a session are the manager's device-added and device-removed events.
     */
    public void startSession() {
        session.onDeviceAdded();
    }

    public void stopSession() {
        session.onDeviceRemoved();
    }

    public void releaseChannel(DeviceChannelManager.ChannelCallback listener) {
        session.releaseChannel(listener);
    }

    /**
     * Three send paths reach three different manager methods: this one asks for the file channel,
     * sendPacketWithOptions lets the manager use an available channel with the interrupt and
     * logging flags, and sendMessage uses the manager's plain send.
     */
    public void sendPacket(OutgoingPacket packet) {
        session.sendMessageViaFileChannel(packet);
    }

    public void sendPacketWithOptions(OutgoingPacket packet, boolean withInterrupt, boolean logPacket) {
        session.sendMessageOnAvailableChannel(packet, withInterrupt, logPacket);
    }

    public void sendMessage(OutgoingPacket packet) {
        session.sendMessage(packet);
    }
}
