/*
 * Business module for PC sharing that names itself SharePc and chooses its service provider by
 * device type. It also keeps a static input listener and a key name that other code reads and sets
 * through static members.
 */
package app.share;

import android.content.Context;

import app.common.DeviceUtils2;
import app.lyra2.ChannelBinding;
import app.lyra2.LyraServiceManager;
import app.provider.DefaultServiceProvider;
import app.synergy.SynergyServiceProvider;
import business.BaseBusiness;
import business.ServiceProvider;

public class SharePcFeature extends BaseBusiness {
    // The name of the business service that SynergyServiceProvider publishes.
    public static final String SERVICE_NAME = "synergy";
    /**
     * Static, so every instance of the feature shares one listener.
     */
    public static ServiceProvider.ChannelReceiveListener inputListener;
    public static String keyMouse = "mirror_keyMouse";

    @Override
    public String getName() {
        return "SharePc";
    }

    public SharePcFeature(Context context) {
        super(context);
    }

    /**
     * Returns null where DeviceUtils2.isYunluoDevice is true, a SynergyServiceProvider on tablets,
     * and a DefaultServiceProvider otherwise. The null check comes first, so a device that matches
     * both checks gets null.
     */
    @Override
    public ServiceProvider createServiceProvider(Context context) {
        if (DeviceUtils2.isYunluoDevice()) {
            return null;
        }
        if (DeviceUtils2.isTabletDevice()) {
            return new SynergyServiceProvider();
        } else {
            return new DefaultServiceProvider();
        }
    }

    /**
     * The first device of this business whose channel is connected, or null when none is.
     */
    public ChannelBinding getActiveDevice() {
        for (Object device : getDevices()) {
            // Each entry is cast to LyraServiceManager.DeviceSnapshot for its id. The first entry
            // that isConnected accepts wins, in getDevices order.
            String deviceId = ((LyraServiceManager.DeviceSnapshot) device).deviceId;
            if (isConnected(deviceId)) {
                return getDevice(deviceId);
            }
        }
        return null;
    }

    public static ServiceProvider.ChannelReceiveListener getInputListener() {
        return inputListener;
    }

    public static void setInputListener(ServiceProvider.ChannelReceiveListener inputListener) {
        SharePcFeature.inputListener = inputListener;
    }
}
