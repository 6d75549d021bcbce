// Stand-in for the connection service SDK's binder holder (networking.ServiceConnectionHolder): binds
// the service intent and runs calls against the interface. The connection service is not installed
// here, so an intent for its networking service gets the in-process stand-in (LoopbackNetworkingService)
// at once; any other intent is bound through the context as usual.
package networking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.function.Function;
import java.util.function.Supplier;

public class ServiceConnectionHolder {
    private final Context context;
    private final Intent intent;
    private final String tag;
    private final Function<IBinder, NetworkingManager> asInterface;
    private final Runnable onDied;
    private volatile NetworkingManager service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = asInterface.apply(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            onDied.run();
        }
    };

    public ServiceConnectionHolder(Context context, Intent intent, String tag, Function<IBinder, NetworkingManager> asInterface, Runnable onDied) {
        this.context = context;
        this.intent = intent;
        this.tag = tag;
        this.asInterface = asInterface;
        this.onDied = onDied;
    }

    public void connect() {
        ComponentName component = intent.getComponent();
        if (component != null && LoopbackNetworkingService.COMPONENT.equals(component.getClassName())) {
            service = asInterface.apply(LoopbackNetworkingService.get(context).asBinder());
            return;
        }
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.e(tag, "cannot bind " + intent);
        }
    }

    public <R> R call(Function<NetworkingManager, R> function) {
        NetworkingManager current = service;
        return current == null ? null : function.apply(current);
    }

    public <R> R callOrDefault(Function<NetworkingManager, R> function, Supplier<R> fallback) {
        NetworkingManager current = service;
        return current == null ? fallback.get() : function.apply(current);
    }
}
