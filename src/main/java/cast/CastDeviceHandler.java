/*
 * Routes device messages by numeric device type: type 3 goes to the GarviZo handler singleton,
 * types 1 and 10 both go to the remote PC handler singleton, and every other type gets null. One
 * shared router instance is handed out through create().
 */
package cast;

import app.context.PacketRouter.DeviceMessageHandler;
import app.context.PacketRouter.DeviceTypeRouter;

import remote.pc.RemotePcDeviceHandler;

import app.devicehandler.GarviZoDeviceHandler;

public class CastDeviceHandler extends DeviceTypeRouter {
    @Override
    public String getTag() {
        return "Cast-LocalPadDeviceHandler";
    }

    @Override
    public DeviceMessageHandler getHandler(int deviceType) {
        if (deviceType == 3) {
            return GarviZoDeviceHandler.getInstance();
        }
        if (deviceType == 1) {
            return RemotePcDeviceHandler.getInstance();
        }
        else if (deviceType == 10) {
            return RemotePcDeviceHandler.getInstance();
        }
        else {
            // Any type not listed above, including 0 and negatives, yields no handler.
            return null;
        }

    }

    /**
     * Returns the single instance created eagerly when InstanceHolder is first loaded; repeated
     * calls return the same object.
     */
    public static CastDeviceHandler create() {
        return InstanceHolder.getInstance();
    }

    public abstract static class InstanceHolder {
        public static CastDeviceHandler INSTANCE = new CastDeviceHandler();

        public static CastDeviceHandler getInstance() {
            return INSTANCE;
        }
    }
}
