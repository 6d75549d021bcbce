/*
 * Supplies the CastHandlerBase overrides for a remote device: channel options, service name, a
 * receive listener and reporting of connection results. Each received packet is logged under
 * getDeviceName and passed on to whatever listener RemoteChannelRegistry holds at that moment.
 * Subclasses change behaviour by overriding the options and the name.
 */
package app.remotedevice;

import cast.control.CastHandlerBase;
import cast.control.CastReportUtils;
import cast.control.CastServiceInfos;
import cast.control.RemoteChannelRegistry;

import app.common.Logger2;

import business.ServiceProvider;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.Packet;

public class RemoteDevice extends CastHandlerBase {

    @Override
    public ServiceProvider.ChannelReceiveListener getListener() {
        // A new listener object is built on each call. It looks up the registry only when a packet
        // arrives, so a listener registered later still receives packets, and packets are dropped
        // silently while none is registered.
        return new ServiceProvider.ChannelReceiveListener() {
            @Override
            public void onChannelReceive(Channel channel, Packet data) {
                Logger2.debug(getDeviceName(), "onChannelReceive " + channel.getChannelId() + " packet:" + data);
                // Forward to the currently registered listener, if any
                ServiceProvider.ChannelReceiveListener listener = RemoteChannelRegistry.getChannelListener();
                if (listener != null) {
                    listener.onChannelReceive(channel, data);
                }
            }
        };
    }

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        // CommentPcDevice and SecureRemoteDevice replace these options, each changing one value
        // and keeping this trust level or medium type and this timeout.
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(32);
        options.setTrustLevel(16);
        options.setTimeout(20000);
        return options;
    }

    @Override
    public ServiceName getServiceName() {
        return CastServiceInfos.createServiceName();
    }

    /**
     * Reports the result of a connection attempt to a Windows device.
     *
     * @param isSuccess whether the connection succeeded
     * @param errorCode the error code
     */
    @Override
    public void onConnectionChanged(boolean isSuccess, int errorCode) {
        CastReportUtils.reportConnectResult(isSuccess, errorCode, "phone", "Windows");
    }

    /**
     * Used as the log tag in the receive listener; subclasses override it to keep their logs
     * apart.
     */
    public String getDeviceName() {
        return "RemoteDevicePC";
    }

}
