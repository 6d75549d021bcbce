package app.provider;

import com.xiaomi.continuity.ServiceName;

import app.lyra2.LyraServiceManager;
import app.share.SharePcFeature;
import app.synergy.SynergyServiceProvider;
import business.ServiceProvider;
import networking.ServiceConfig;

/**
 * The SharePc feature's provider on devices that are not tablets. It publishes the same "synergy"
 * business service as the tablet's SynergyServiceProvider and keeps the connection service's
 * default device filter; keyboard and mouse sharing with a PC runs on tablets only, while a Mac,
 * which shows this device's apps, gets the tablet's Mac channel for the files it drops here
 * (MacDragHelper).
 */
public class DefaultServiceProvider extends ServiceProvider {

    @Override
    public String getServiceName() {
        return SharePcFeature.SERVICE_NAME;
    }

    /**
     * The one "synergy" business service, published as the tablet publishes it.
     */
    @Override
    public LyraServiceManager.ServiceConfig getTransferManager() {
        return new SynergyServiceProvider().getTransferManager();
    }

    @Override
    public LyraServiceManager.RegionFilter getDeviceManager() {
        return () -> {
            ServiceConfig config = new ServiceConfig();
            config.setServiceName(new ServiceName("pcmanager", SharePcFeature.SERVICE_NAME));
            return config;
        };
    }

    @Override
    public ServiceProvider.ChannelDescriptor createSession(int peerVersion, byte[] appInfo) {
        return peerVersion == 4 ? null : new SynergyServiceProvider().createSession(peerVersion, appInfo);
    }
}
