package scene;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.message.Message;

import lyra.message.MessageRouter;

/**
 * The local phone's handling of a message that arrives on a channel: it goes the router's default
 * way (to the channel's message dispatch) and counts as handled.
 */
public class LocalPhoneSceneHandler {
    public boolean tryHandle(Channel channel, Message message) {
        return MessageRouter.route(channel, message);
    }
}
