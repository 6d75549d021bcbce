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

/**
 * Provides the "mirror" service: the device filter, the session channels and the transfer options.
 */
public class MirrorHandler extends ServiceProvider {
    public static ServiceConfig createSessionInfo(ServiceName serviceName) {
        return buildServiceInfo(serviceName);
    }

    public static boolean isMirrorDevice(int i) {
        return isMirrorType(i);
    }

    /**
     * Type 1 is always included. Types 4 and 21 are added only when isYunluoDevice() is false, and
     * they are the same types that isMirrorType and createSession handle.
     */
    public static ServiceConfig buildServiceInfo(ServiceName serviceName) {
        ServiceConfig serviceConfig = new ServiceConfig();
        serviceConfig.setServiceName(serviceName);
        List<Integer> arrayList = new ArrayList<>();
        arrayList.add(1);
        if (!DeviceUtils2.isYunluoDevice()) {
            arrayList.add(4);
            arrayList.add(21);
        }
        serviceConfig.setDeviceTypes(arrayList);
        List<Integer> arrayList2 = new ArrayList<>();
        arrayList2.add(1);
        serviceConfig.setSupportedVersions(arrayList2);
        List<Integer> arrayList3 = new ArrayList<>();
        // Each capability value is a single bit.
        arrayList3.add(2);
        arrayList3.add(32);
        arrayList3.add(128);
        arrayList3.add(65536);
        serviceConfig.setCapabilities(arrayList3);
        return serviceConfig;
    }

    public static boolean isMirrorType(int i) {
        return i == 21 || i == 4;
    }

    @Override
    public ChannelDescriptor createSession(int i, byte[] bArr) {
        DeviceStatus2 fromBytes = DeviceStatus2.fromBytes(bArr);
        // This is false when the bytes do not parse or statusVersion is below 12.
        boolean z = fromBytes != null && fromBytes.statusVersion >= 12;
        // Types 1, 4 and 21 each get their own channel. Any other type gets null, so callers must
        // handle null.
        if (i == 1) {
            return new RemoteDevicePhoneChannel(z);
        } else if (i == 4) {
            return new RemoteDevicePc();
        } else {
            if (i == 21) {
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
                // Mirror types 4 and 21 are never ignored. Other types fall back to the
                // interface's default decision.
                if (MirrorHandler.isMirrorDevice(trustedDeviceInfo.g())) {
                    return false;
                }
                return LyraServiceManager.RegionFilter.super.ignoreServiceDevice(businessServiceInfo, trustedDeviceInfo);
            }

            @Override
            public boolean ignoreDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) {
                // Same rule as ignoreServiceDevice: mirror types always get change events.
                if (MirrorHandler.isMirrorDevice(trustedDeviceInfo.g())) {
                    return false;
                }
                return LyraServiceManager.RegionFilter.super.ignoreDeviceChanged(trustedDeviceInfo);
            }

            public ServiceName createServiceName() {
                // A new ServiceName is built on every getRegionConfig call.
                return new ServiceName.b_2()
                        .c("com.xiaomi.mirror")
                        .b("cast")
                        .a();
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
