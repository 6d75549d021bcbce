/*
 * Handler group tagged for the car pad that answers every resolver index with a new
 * DefaultChannelHandler.
 */
package device.car;

import app.handler.DefaultChannelHandler;
import lyra.message.MessageRouter;

public class CarPadDeviceHandler extends MessageRouter.HandlerGroup {
    @Override
    public String getTag() {
        return "Car-LocalPadDeviceHandler";
    }

    @Override
    public MessageRouter.Resolver getResolver(int i) {
        return new DefaultChannelHandler();
    }
}
