/*
 * Builds the business service description and the service name for the "cast" service, both from
 * the same fixed package string and "cast". The business info also carries HookRegistry.getData()
 * as its service data.
 */
package cast.control;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.networking.BusinessServiceInfo;

import app.hooks.HookRegistry;

public abstract class CastServiceInfos {
    public static BusinessServiceInfo createBusinessServiceInfo() {
        BusinessServiceInfo businessServiceInfo = new BusinessServiceInfo();
        businessServiceInfo.setPackageName("com.xiaomi.mirror");
        businessServiceInfo.setServiceName("cast");
        businessServiceInfo.setServiceData(HookRegistry.getData());
        return businessServiceInfo;
    }

    public static ServiceName createServiceName() {
        return new ServiceName.b_2().c("com.xiaomi.mirror").b("cast").a();

    }
}
