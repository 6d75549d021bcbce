/*
 * Base for controllers that build a device config and a connection manager once, at construction,
 * and then pass setup calls on to that config. Subclasses supply both objects through the two
 * factory methods.
 */
package app.base;

import android.content.Context;
import app.manager.ConnectionManager;
import app.config.DeviceConfig;
import app.flags.ConnectionFlags;
import app.listener.ConnectionListener;
import app.common.Logger2;

public abstract class BaseController {

    public DeviceConfig config = null;
    public ConnectionManager manager = null;

    /**
     * createOptions runs first so that createManager receives the finished config. Both overrides
     * run before the subclass's own field initializers.
     */
    public BaseController() {
        this.config = createOptions();

        this.manager = createManager(this.config);
    }

    public abstract ConnectionManager createManager(DeviceConfig options);

    public abstract DeviceConfig createOptions();

    public final ConnectionManager getManager() {
        return this.manager;
    }

    public final void initialize(Context context) {
        this.config.initialize(context);
    }

    public void setEnabled(boolean enabled) {
        // The flag is static, so this affects every controller, not just this one.
        ConnectionFlags.enabled = enabled;
    }

    public void logMessage(String msg) {
        Logger2.log(msg);
    }
    
    public final void setDebug(boolean enabled) {
        this.config.setDebug(enabled);
    }

    public final void registerListener(ConnectionListener listener) {
        this.config.registerListener(listener);
    }

    public final void bindService(Context context) {
        this.config.bindService(context);
    }
}
