/*
 * Picks the message handler group by device form: a tablet gets the car pad handler, and anything
 * else gets the local phone handler.
 */
package app.factory;

import app.mirror.util.DeviceUtils2;
import device.car.CarPadDeviceHandler;
import device.localphone.LocalPhoneDeviceHandler;
import lyra.message.MessageRouter;

public class BaseFactoryImpl extends MessageRouter {

    @Override
    public MessageRouter.HandlerGroup getHandlerGroup() {
        if (DeviceUtils2.isPad()) {
            return new CarPadDeviceHandler();
        } else {
            return new LocalPhoneDeviceHandler();
        }
    }
}
