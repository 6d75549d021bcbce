/*
 * Configures a cast handler's client channel toward a phone. Its enabled flag picks the connection
 * options, CastServiceInfos supplies the service name, and every received packet is forwarded to
 * the listener that RemoteChannelRegistry holds at that moment. Connection changes are reported
 * with fixed device labels.
 */
package app.devicehandler;

import app.common.Logger2;

import business.ServiceProvider;

import cast.control.CastHandlerBase;
import cast.control.CastReportUtils;
import cast.control.CastServiceInfos;
import cast.control.RemoteChannelRegistry;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.Packet;

public class RemoteDevicePhoneChannel extends CastHandlerBase {
   public RemoteDevicePhoneChannel(boolean enabled) {
      this.setEnabled(enabled);
   }

   @Override
   public ServiceProvider.ChannelReceiveListener getListener() {
      // Each call creates a new listener. The registry is consulted again for every packet, so a
      // listener registered later still gets packets, and packets that arrive while none is
      // registered are only logged.
      return new ServiceProvider.ChannelReceiveListener() {
         @Override
         public void onChannelReceive(Channel channel, Packet packet) {
            Logger2.debug("RemoteDevicePhone", "onChannelReceive " + channel.getChannelId() + " packet:" + packet);
            ServiceProvider.ChannelReceiveListener listener = RemoteChannelRegistry.getChannelListener();
            if (listener != null) {
               listener.onChannelReceive(channel, packet);
            }
         }
      };
   }

   @Override
   public ClientChannelOptionsV2 getChannelOptions() {
      ClientChannelOptionsV2 options = new ClientChannelOptionsV2();
      int mediumType;
      // The enabled flag given to the constructor selects medium type 160, and 32 otherwise; trust
      // level and timeout are the same in both cases.
      if (this.getEnabled()) {
         mediumType = 160;
      } else {
         mediumType = 32;
      }

      options.setConnectMediumType(mediumType);
      options.setTrustLevel(16);
      options.setTimeout(20000);
      return options;
   }

   @Override
   public ServiceName getServiceName() {
      return CastServiceInfos.createServiceName();
   }

   @Override
   public void onConnectionChanged(boolean connected, int code) {
      CastReportUtils.reportConnectResult(connected, code, "pad", "AndroidPhone");
   }
}
