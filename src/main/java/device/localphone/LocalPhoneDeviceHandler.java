package device.localphone;

import app.handler.WrappedChannelHandler;
import scene.LocalPhoneSceneHandler;
import lyra.message.MessageRouter;

public class LocalPhoneDeviceHandler extends MessageRouter.HandlerGroup {
    @Override
    public String getTag() {
        return "Car-LocalPhoneDeviceHandler";
    }

    /**
     * Returns a new LocalPhoneSceneHandler, wrapped as a Resolver, on every call, whatever the
     * scene value.
     */
    @Override
    public MessageRouter.Resolver getResolver(int scene) {
        return new WrappedChannelHandler(new LocalPhoneSceneHandler());
    }
}
