/*
 * Adapts a LocalPhoneSceneHandler to the MessageRouter.Resolver type by forwarding each tryHandle
 * call, and its boolean result, unchanged to the dispatcher given at construction.
 */
package app.handler;

import scene.LocalPhoneSceneHandler;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.message.Message;

import lyra.message.MessageRouter;

public class WrappedChannelHandler extends MessageRouter.Resolver {
    public final LocalPhoneSceneHandler dispatcher;

    public WrappedChannelHandler(LocalPhoneSceneHandler dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public boolean tryHandle(Channel channel, Message message) {
        return dispatcher.tryHandle(channel, message);
    }

}
