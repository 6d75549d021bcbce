/*
 * Describes the "mirror" service. It builds the service config advertised for discovery, decides
 * which trusted devices are kept, supplies server channel options and business info, and turns a
 * device type plus a status byte blob into a channel object. The region filter from
 * getDeviceManager passes a ServiceName built from the two shown strings into buildServiceInfo.
 * Its two ignore hooks never ignore device types 4 and 21 and defer to the interface defaults for
 * all others. createSession maps type 1 to a phone channel, types 4 and 21 to two PC device
 * classes, and anything else to null.
 */
package cast;

import business.ServiceProvider;

import networking.ServiceConfig;

import cast.control.CastServiceInfos;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import app.common.DeviceUtils2;

import app.devicehandler.RemoteDevicePhoneChannel;

import app.lyra2.LyraServiceManager;

import app.message3.DeviceStatus2;

import remote.pc.RemoteDeviceCommentPc;
import remote.pc.RemoteDevicePc;

import java.util.ArrayList;
import java.util.List;

public class MirrorHandler extends ServiceProvider {
    public static ServiceConfig createSessionInfo(ServiceName serviceName) {
        return buildServiceInfo(serviceName);
    }

    public static boolean isMirrorDevice(int deviceType) {
        return isMirrorType(deviceType);
    }

    /**
     * Each call builds new lists. Device type 1 is always included. Types 4 and 21 are added only
     * when DeviceUtils2.isYunluoDevice() is false, so on such devices the list is just [1].
     * Supported versions are the single value 1, and capabilities are the fixed list 2, 32, 128,
     * 65536.
     */
    public static ServiceConfig buildServiceInfo(ServiceName serviceName) {
        ServiceConfig serviceConfig = new ServiceConfig();
        serviceConfig.setServiceName(serviceName);
        List<Integer> deviceTypes = new ArrayList<>();
        deviceTypes.add(1);
        if (!DeviceUtils2.isYunluoDevice()) {
            deviceTypes.add(4);
            deviceTypes.add(21);
        }
        serviceConfig.setDeviceTypes(deviceTypes);
        List<Integer> supportedVersions = new ArrayList<>();
        supportedVersions.add(1);
        serviceConfig.setSupportedVersions(supportedVersions);
        List<Integer> capabilities = new ArrayList<>();
        capabilities.add(2);
        capabilities.add(32);
        capabilities.add(128);
        capabilities.add(65536);
        serviceConfig.setCapabilities(capabilities);
        return serviceConfig;
    }

    /**
     * This is the same pair of types that buildServiceInfo adds conditionally. The filter below
     * uses it to keep those devices.
     */
    public static boolean isMirrorType(int deviceType) {
        return deviceType == 21 || deviceType == 4;
    }

    @Override
    public ChannelDescriptor createSession(int deviceType, byte[] statusBytes) {
        DeviceStatus2 status = DeviceStatus2.fromBytes(statusBytes);
        // The flag is off when fromBytes yields null or the status version is below 12. For
        // example, version 12 gives true and version 11 gives false.
        boolean enabled = status != null && status.statusVersion >= 12;
        // Only the phone channel for type 1 uses the status flag. Types 4 and 21 ignore the status
        // bytes.
        if (deviceType == 1) {
            return new RemoteDevicePhoneChannel(enabled);
        } else if (deviceType == 4) {
            return new RemoteDevicePc();
        } else {
            if (deviceType == 21) {
                return new RemoteDeviceCommentPc();
            }
            return null;
        }
    }

    @Override
    public String getServiceName() {
        return "mirror";
    }

    @Override
    public LyraServiceManager.RegionFilter getDeviceManager() {
        return new LyraServiceManager.RegionFilter() {

            @Override
            public ServiceConfig getRegionConfig() {
                return MirrorHandler.createSessionInfo(createServiceName());
            }

            @Override
            public boolean ignoreServiceDevice(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) {
                // The value from g() is treated as a device type. Returning false keeps type 4 and
                // 21 devices even where the default rule would drop them.
                if (MirrorHandler.isMirrorDevice(trustedDeviceInfo.g())) {
                    return false;
                }
                return LyraServiceManager.RegionFilter.super.ignoreServiceDevice(businessServiceInfo, trustedDeviceInfo);
            }

            @Override
            public boolean ignoreDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) {
                // This uses the same rule as ignoreServiceDevice, so change events from type 4 and
                // 21 devices are always delivered.
                if (MirrorHandler.isMirrorDevice(trustedDeviceInfo.g())) {
                    return false;
                }
                return LyraServiceManager.RegionFilter.super.ignoreDeviceChanged(trustedDeviceInfo);
            }

            public ServiceName createServiceName() {
                return new ServiceName.b_2()
                        .c("com.xiaomi.mirror")
                        .b("cast")
                        .a();
            }
        };
    }

    @Override
    public LyraServiceManager.ServiceConfig getTransferManager() {
        // Each call returns a new anonymous config, and each of its getters creates new options or
        // service info on every call.
        return new LyraServiceManager.ServiceConfig() {

            @Override
            public ServerChannelOptions getServerOptions() {
                return new ServerChannelOptions(48);
            }

            @Override
            public BusinessServiceInfo getServiceInfo() {
                return CastServiceInfos.createBusinessServiceInfo();
            }
        };
    }
}
