/*
 * Cast handler for a PC remote. It supplies the channel options, service name and receive listener
 * the base handler uses, and reports connection results with fixed device labels. Incoming packets
 * are logged under getRemoteName(), which subclasses override, and then forwarded to whatever
 * listener RemoteChannelRegistry holds at that moment.
 */
package remote.pc;

import cast.control.CastHandlerBase;
import cast.control.CastReportUtils;
import cast.control.CastServiceInfos;
import cast.control.RemoteChannelRegistry;

import business.ServiceProvider;

import app.common.Logger2;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.Packet;

public class RemoteDevicePc extends CastHandlerBase{

    @Override
    public ClientChannelOptionsV2 getChannelOptions() {
        ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
        options.setConnectMediumType(32);
        options.setTrustLevel(16);
        options.setTimeout(20000);
        return options;
    }

    @Override
    public ServiceProvider.ChannelReceiveListener getListener() {
        return new ServiceProvider.ChannelReceiveListener() {
            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                Logger2.debug(RemoteDevicePc.this.getRemoteName(), "onChannelReceive " + channel.getChannelId() + " packet:" + packet);

                // The listener is looked up on every packet rather than captured once, so a
                // listener registered after this one was created still gets packets. With none
                // registered, the packet is only logged.
                ServiceProvider.ChannelReceiveListener listener = RemoteChannelRegistry.getChannelListener();
                if(listener != null){
                    listener.onChannelReceive(channel,packet);
                }
            }
        };
    }

    @Override
    public ServiceName getServiceName() {
        return CastServiceInfos.createServiceName();
    }

    @Override
    public void onConnectionChanged(boolean success, int errorCode) {
        CastReportUtils.reportConnectResult(success, errorCode,"pad", "Windows");
    }

    public String getRemoteName() {
        return "RemoteDevicePC";
    }
}
