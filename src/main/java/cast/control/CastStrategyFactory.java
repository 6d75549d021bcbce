/*
 * Chooses the device router each time it is asked: pads get the router from
 * CastDeviceHandler.create(), and other devices get the shared LocalPhoneDeviceHandler instance.
 */
package cast.control;

import app.context.PacketRouter;

import cast.CastDeviceHandler;
import cast.mirror.LocalPhoneDeviceHandler;

import app.mirror.util.DeviceUtils2;

public class CastStrategyFactory extends PacketRouter {
    @Override
    public PacketRouter.DeviceTypeRouter getRouter() {
        if (DeviceUtils2.isPad()) {
            return CastDeviceHandler.create();
        } else {
            return LocalPhoneDeviceHandler.getInstance();
        }
    }
}
