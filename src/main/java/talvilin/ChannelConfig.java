/*
 * Builds the fixed settings for the CrossFileShare channel: a service name, a service info object,
 * server options and client options, each created fresh on every call. The service info also
 * carries the result of HookRegistry.getData(), read each time it is built.
 */
package talvilin;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.networking.BusinessServiceInfo;

import app.hooks.HookRegistry;

public abstract class ChannelConfig {

    /**
     * crossFileShare
     *
     * @return CrossFileShare服务的ServiceName
     */
    public static ServiceName createServiceName() {
        // Must keep the same package and service name as createServiceInfo. TalviLinChannelManager
        // listens under a name built from the info, but createChannel opens channels with this
        // one.
        return new ServiceName.Builder().setServiceName("CrossFileShare").setPackageName("com.xiaomi.mirror").build();
    }

    public static ServerChannelOptions createServerOptions() {
        return new ServerChannelOptions(16);
    }

    public static BusinessServiceInfo createServiceInfo() {
        BusinessServiceInfo serviceInfo = new BusinessServiceInfo();
        serviceInfo.setPackageName("com.xiaomi.mirror");
        serviceInfo.setServiceName("CrossFileShare");
        serviceInfo.setServiceData(HookRegistry.getData());
        return serviceInfo;
    }

    public static ClientChannelOptions createClientOptions() {
        ClientChannelOptions option = new ClientChannelOptions();
        option.setConnectMediumType(128);
        option.setTrustLevel(16);
        option.setTimeout(20000);
        return option;
    }
}
