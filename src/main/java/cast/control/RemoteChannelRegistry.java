/*
 * BaseBusiness subclass that reports the name "CastBusiness" and picks its ServiceProvider by
 * device type. It also holds one process-wide channel receive listener, which DeviceRegistry.init
 * installs and a later init replaces.
 */
package cast.control;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.common.DeviceUtils2;
import app.lyra2.LyraServiceManager;
import business.BaseBusiness;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import business.ServiceProvider;
import cast.MirrorHandler;
import cast.mirror.MirrorProvider;

public class RemoteChannelRegistry extends BaseBusiness {

    public static ServiceProvider.ChannelReceiveListener channelListener;

    public RemoteChannelRegistry(Context context) {
        super(context);
    }

    public static ServiceProvider.ChannelReceiveListener getChannelListener() {
        return channelListener;
    }

    public static void setChannelListener(ServiceProvider.ChannelReceiveListener listener) {
        channelListener = listener;
    }

    @Override
    public String getName() {
        return "CastBusiness";
    }

    @Override
    public ServiceProvider createServiceProvider(Context context) {
        // Tablets get MirrorHandler, and every other device gets MirrorProvider.
        if (DeviceUtils2.isTabletDevice()) {
            return new MirrorHandler();
        }
        return new MirrorProvider();
    }

    /**
     * Returns the TrustedDeviceInfo of each DeviceSnapshot from getDevices, in that order, rather
     * than name strings.
     */
    public List getBusinessNames() {
        List<LyraServiceManager.DeviceSnapshot> clients = getDevices();
        List<TrustedDeviceInfo> names = new ArrayList<>();
        for (LyraServiceManager.DeviceSnapshot client : clients) {
            names.add(client.getDevice());
        }
        return names;
    }
}
