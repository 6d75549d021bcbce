/*
 * Supplies the fixed settings that RecentAppsChannelManager uses to register its channel: server
 * channel options built with the value 16, and service info that names the mirror package and the
 * RecentApps service, with service data taken from HookRegistry.
 */
package app.recent;

import app.hooks.HookRegistry;

import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.networking.BusinessServiceInfo;

public abstract class RecentAppsConfig {

    public static ServerChannelOptions createChannelOptions() {
        return new ServerChannelOptions(16);
    }

    public static BusinessServiceInfo createServiceInfo() {
        BusinessServiceInfo serviceInfo = new BusinessServiceInfo();
        serviceInfo.setPackageName("com.xiaomi.mirror");
        serviceInfo.setServiceName("RecentApps");
        serviceInfo.setServiceData(HookRegistry.getData());
        return serviceInfo;
    }
}
