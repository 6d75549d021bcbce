// Stand-in for the connection service's service lookup (continuity.ContinuityServiceManager): hands out
// the binders of the in-process stand-in services by name and answers feature queries from the feature
// set the SDK reports (DeviceFeatures). The in-process services never die, so a connection listener is
// never told of a loss and is not kept.
package continuity;

import android.content.Context;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContinuityServiceManager {
    public static final String CONNECTION_SERVICE = "continuity_connection";
    public static final String MESSAGE_CENTER = "continuty_message_center";
    private static ContinuityServiceManager instance;

    private final Context context;
    private final Map<String, IBinder> services = new ConcurrentHashMap<>();

    private ContinuityServiceManager(Context context) {
        this.context = context;
    }

    public static synchronized ContinuityServiceManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new ContinuityServiceManager(app != null ? app : context);
        }
        return instance;
    }

    public IBinder getService(String name) {
        IBinder binder = services.get(name);
        if (binder == null && CONNECTION_SERVICE.equals(name)) {
            binder = LoopbackConnectionService.get(context).asBinder();
            services.put(name, binder);
        } else if (binder == null && MESSAGE_CENTER.equals(name)) {
            // looked up by name: the message center stand-in builds on the app's message classes
            try {
                binder = (IBinder) Class.forName("continuity.MessageCenterStandIn")
                        .getConstructor(Context.class).newInstance(context);
                services.put(name, binder);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return binder;
    }

    public void removeService(String name) {
        services.remove(name);
    }

    public boolean isFeatureSupported(String feature) {
        return DeviceFeatures.getFeatures().contains(feature);
    }

    public void addListener(ConnectionListener listener) {
    }

    public void removeListener(ConnectionListener listener) {
    }
}
