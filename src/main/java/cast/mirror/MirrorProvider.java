/*
 * Describes the mirror service to the service framework: which device types it discovers, which
 * channel object each type gets, and how discovery and transfer are configured. createConfig
 * builds the type and flag lists. The static type tests decide which devices are never filtered
 * out. createSession turns a device type plus its raw status bytes into a channel descriptor. The
 * filter and transfer objects are built fresh on every call to getDeviceManager and
 * getTransferManager.
 */
package cast.mirror;

import business.ServiceProvider;

import networking.ServiceConfig;

import cast.control.CastServiceInfos;

import app.mirror.util.DeviceUtils2;
import app.device.IosPadChannelHandler;
import app.lyra2.LyraServiceManager;
import app.message3.DeviceStatus2;
import app.remotedevice.CommentPcDevice;
import app.remotedevice.RemoteDevice;
import app.remotedevice.SecureRemoteDevice;
import app.garvizo.GarviZoConfig;
import remote.pad.RemotePadChannelConfig;
import drariro.channel.DeviceChannelHandler;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Service provider for the "mirror" service.
 */
public class MirrorProvider extends ServiceProvider {

    public static ServiceConfig createConfig(ServiceName name) {
        return buildConfig(name);
    }

    public static boolean isSupported(int type) {
        return isSupportedType(type);
    }

    public static boolean isExcluded(int type) {
        return isExcludedType(type);
    }

    /**
     * Type 2 is always listed; the other ten types are added only when the device is not
     * restricted, so a restricted device lists just type 2. Primary types and flags are the same
     * either way.
     */
    private static ServiceConfig buildConfig(ServiceName name) {
        ServiceConfig config = new ServiceConfig();
        config.setServiceName(name);
        List<Integer> types = new ArrayList<>();
        types.add(2);
        if(!DeviceUtils2.isRestrictedDevice()){
            types.add(13);
            types.add(14);
            types.add(15);
            types.add(16);
            types.add(17);
            types.add(11);
            types.add(12);
            types.add(4);
            types.add(21);
            types.add(1);
        }
        config.setTypes(types);
        List<Integer> primaryTypes = new ArrayList<>();
        primaryTypes.add(1);
        config.setPrimaryTypes(primaryTypes);
        List<Integer> flags = new ArrayList<>();
        flags.add(2);
        flags.add(32);
        flags.add(128);
        flags.add(65536);
        config.setFlags(flags);
        return config;
    }

    /**
     * True for 11 through 17: isVideoType covers 13 to 17, plus 11 and 12. Types 4 and 21 are
     * tested separately by isExcludedType.
     */
    public static boolean isSupportedType(int type) {
        return isVideoType(type) || isType11(type) || isType12(type);
    }

    public static boolean isType12(int type) {
        return type == 12;
    }

    public static boolean isType11(int type) {
        return type == 11;
    }

    public static boolean isVideoType(int type) {
        return type == 13
                || type == 14
                || type == 15
                || type == 16
                || type == 17;
    }

    private static boolean isExcludedType(int type) {
        return type == 21
                || type == 4;
    }

    @Override
    public ChannelDescriptor getSession(int deviceType) {
        if(deviceType == 4)
            return new SecureRemoteDevice();
        else  return null;
    }

    @Override
    public ChannelDescriptor createSession(int deviceType, byte[] statusBytes) {
        DeviceStatus2 status = DeviceStatus2.fromBytes(statusBytes);
        // rv is true only when the status bytes parse and their version is at least 0x0c (12). For
        // example, version 11 or unparsable bytes give false. Only the pad and GarviZo configs use
        // it.
        boolean rv = status != null && status.statusVersion >= 0x0c;

        // Types 2, 1 and 4 are tested first. Types 2 and 11 both get a RemotePadChannelConfig, and
        // unlisted types such as 3 fall through to null.
        if(deviceType == 2) {
            return new RemotePadChannelConfig(rv);
        }

        if(deviceType == 1) {
            return new GarviZoConfig(rv);
        }

        if(deviceType == 4) {
            return new RemoteDevice();
        }

        if (isVideoType(deviceType)) return new DeviceChannelHandler();
        if (isType11(deviceType)) return new RemotePadChannelConfig(rv);
        if (isType12(deviceType)) return new IosPadChannelHandler();
        if (deviceType==21) return new CommentPcDevice();
        return null;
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
                // Rebuilds the config on each call, so the restricted-device check is re-evaluated
                // every time.
                return createConfig(this.createServiceName());
            }

            @Override
            public boolean ignoreServiceDevice(BusinessServiceInfo serviceInfo, TrustedDeviceInfo otherDevice) {
                // Devices whose g() value is supported or excluded are never ignored; all others
                // fall back to the interface's default decision.
                if(isSupported(otherDevice.g()) ||
                 isExcluded(otherDevice.g())) {
                    return false;
                }

                return LyraServiceManager.RegionFilter.super.ignoreServiceDevice(serviceInfo, otherDevice);
            }

            @Override
            public boolean ignoreDeviceChanged(TrustedDeviceInfo change) {
                // Same rule as ignoreServiceDevice, applied to device change notifications.
                if(isSupported(change.g()) ||
                        isExcluded(change.g())) {
                    return false;
                }

                return LyraServiceManager.RegionFilter.super.ignoreDeviceChanged(change);
            }

            public ServiceName createServiceName() {
                return CastServiceInfos.createServiceName();
            }
        };
    }

    @Override
    public LyraServiceManager.ServiceConfig getTransferManager() {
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
