/*
 * Routes channel messages to a LocalPhoneSceneHandler through a WrappedChannelHandler built in the
 * constructor, and tryHandle returns that wrapper's result.
 */
package app.handler;

import scene.LocalPhoneSceneHandler;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.message.Message;

import lyra.message.MessageRouter;

public class DefaultChannelHandler extends MessageRouter.Resolver {
    /**
     * Assigning another handler here redirects every later tryHandle call.
     */
    public WrappedChannelHandler handler;
    @Override
    public boolean tryHandle(Channel channel, Message message) {
        return this.handler.tryHandle(channel, message);
    }

    public DefaultChannelHandler() {
        this.handler = new WrappedChannelHandler(new LocalPhoneSceneHandler());
    }

}
