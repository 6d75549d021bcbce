/*
 * Describes the "synergy" service to the continuity framework. getDeviceManager supplies a filter
 * that builds the discovery config (service name, device types, categories, transfer metas) and
 * decides which trusted devices are not ignored. getTransferManager supplies server channel
 * options and the advertised service info. createSession maps a peer role number to one of two
 * channel config classes, or null. The static isExcluded check is shared by both filter callbacks.
 */
package app.synergy;

import app.share.SharePcFeature;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import networking.ServiceConfig;

import app.synergy3.SynergyChannelConfig;

import business.ServiceProvider;

import app.lyra2.LyraServiceManager;

import app.provider.BytesProvider;

import connect.service.DeviceType;

public class SynergyServiceProvider extends ServiceProvider {

    @Override
    public LyraServiceManager.RegionFilter getDeviceManager() {
        // Each getRegionConfig call builds a fresh ServiceConfig, so callers never share or mutate
        // one list between calls.
        return new LyraServiceManager.RegionFilter() {
            @Override
            public ServiceConfig getRegionConfig() {
                ServiceConfig builder = new ServiceConfig();
                // 设置服务名称
                builder.setServiceName(serviceName());

                // 设置设备类型
                List<Integer> integers = new ArrayList<>();
                // Device types are sent as enum ordinals, so reordering or inserting DeviceType
                // constants changes the values sent.
                integers.add(DeviceType.PC.ordinal());
                integers.add(DeviceType.MACBOOK.ordinal());
                integers.add(DeviceType.MAC_PRO.ordinal());
                integers.add(DeviceType.MAC_STUDIO.ordinal());
                integers.add(DeviceType.MAC_MINI.ordinal());
                integers.add(DeviceType.IMAC.ordinal());
                builder.setDeviceTypes(integers);

                List<Integer> catagorys = new ArrayList<>();
                catagorys.add(1);
                builder.setCategories(catagorys);

                List<Integer> transferMetas = new ArrayList<>();
                transferMetas.add(2);
                transferMetas.add(32);
                transferMetas.add(128);
                transferMetas.add(65536);

                builder.setTransferMetas(transferMetas);
                return builder;
            }

            // serviceName is not an override. It is the helper getRegionConfig uses to set the
            // name "pcmanager"/"synergy".
            public ServiceName serviceName() {
                return new ServiceName("pcmanager", "synergy");
            }

            @Override
            public boolean ignoreServiceDevice(BusinessServiceInfo serviceInfo, TrustedDeviceInfo trustDeviceInfo) {
                // A device whose g() value is in the excluded set is never ignored. Any other
                // device falls through to the RegionFilter interface default.
                if (isExcluded(trustDeviceInfo.g())) {
                    return false;
                }
                return LyraServiceManager.RegionFilter.super.ignoreServiceDevice(serviceInfo, trustDeviceInfo);
            }

            @Override
            public boolean ignoreDeviceChanged(TrustedDeviceInfo trustDeviceInfo) {
                // Same rule as ignoreServiceDevice: excluded roles always report device changes,
                // and other roles use the interface default.
                if (isExcluded(trustDeviceInfo.g())) {
                    return false;
                }
                return LyraServiceManager.RegionFilter.super.ignoreDeviceChanged(trustDeviceInfo);
            }
        };
    }

    @Override
    public String getServiceName() {
        return SharePcFeature.SERVICE_NAME;
    }

    /**
     * Returns true only for 11, 13, 14, 15, 16 and 17. For example, 12 gives false, so that device
     * gets the default filtering.
     */
    public static boolean isExcluded(int deviceRole) {
        return matchesExcludedType(deviceRole);
    }

    private static boolean matchesExcludedType(int deviceRole) {
        return (deviceRole == 13 ||
                deviceRole == 14 ||
                deviceRole == 15 ||
                deviceRole == 16 ||
                deviceRole == 17 ||
                deviceRole == 11);
    }


    @Override
    public LyraServiceManager.ServiceConfig getTransferManager() {
        return new LyraServiceManager.ServiceConfig() {
            @Override
            public ServerChannelOptions getServerOptions() {
                return new ServerChannelOptions(16);
            }

            @Override
            public BusinessServiceInfo getServiceInfo() {
                BusinessServiceInfo businessServiceInfo = new BusinessServiceInfo();
                businessServiceInfo.setPackageName("com.xiaomi.mirror");
                businessServiceInfo.setServiceName("synergy");
                // The service data bytes are fetched from BytesProvider on every getServiceInfo
                // call, not cached here.
                businessServiceInfo.setServiceData(BytesProvider.getBytes());
                return businessServiceInfo;
            }
        };
    }

    /**
     * Role 4 yields the synergy3 channel config, and roles 13 to 17 yield the synergy2 one. Any
     * other role, including 11, returns null, so callers must handle null.
     */
    @Override
    public ServiceProvider.ChannelDescriptor createSession(int role, byte[] info) {
        // 创建新通道
        if (role == 4) {
            return new SynergyChannelConfig();
        } else if (role == 14 || role == 17 || role == 15 || role == 16 || role == 13) {
            return new app.synergy2.SynergyChannelConfig();
        }
        return null;
    }
}
