/*
 * Runnable that BaseCastServer's death callback schedules to query the connection state and then
 * add the owner's service listener again for the given service name.
 */
package app.message3;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import networking.TrustedDeviceManager;

public class ServiceListenerTask implements Runnable {
    public final BaseCastServer owner;
    public final ServiceName serviceName;

    public ServiceListenerTask(BaseCastServer owner, ServiceName serviceName) {
        this.owner = owner;
        this.serviceName = serviceName;
    }

    @Override
    public void run() {
        // The returned state is not used here.
        owner.getConnectionState(true);
        // With a null serviceListener nothing is added.
        if (owner.serviceListener != null) {
            MirrorLogger.debug3(BaseCastServer.TAG, "addServiceListener cast");
            TrustedDeviceManager.getInstance(Mirror.getApp()).addServiceListener(
                    LyraUtils.buildServiceConfig(serviceName), owner.serviceListener);
        }
    }
}
