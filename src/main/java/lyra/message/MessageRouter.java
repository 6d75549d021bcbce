/*
 * Routes incoming channel messages to per-device-type resolvers, falling back to a shared default
 * dispatch. A concrete router supplies a handler group, and the group maps the channel's device
 * type code to a resolver that tries the message. Unresolved messages whose class appears in
 * MessageTypes.types go to ChannelUtils.dispatchMessage; others are only logged.
 */
package lyra.message;

import app.message3.ChannelUtils;
import app.mirror.util.FusionUtils;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.Message;

import java.util.Locale;

public abstract class MessageRouter {

    public static boolean route(Channel channel, Message message) {
        return defaultResolve(channel, message);
    }

    /**
     * Always returns true, whatever dispatchMessage does.
     */
    public static boolean defaultResolve(Channel channel, Message message) {
        ChannelUtils.dispatchMessage(channel, message);
        return true;
    }


    public final void dispatch(Channel channel, Message message) {
        HandlerGroup.dispatchTo(getHandlerGroup(), channel, message);
    }

    public abstract HandlerGroup getHandlerGroup();

    public abstract static class Resolver {

        public abstract boolean tryHandle(Channel channel, Message message);


    }

    public abstract static class HandlerGroup {

        public static void dispatchTo(HandlerGroup group, Channel channel, Message message) {
            group.handle(channel, message);
        }

        public abstract String getTag();


        public final void handle(Channel channel, Message message) {
            final int deviceType = FusionUtils.getDeviceTypeCode(channel.getDeviceId());
            MirrorLogger.debug3(getTag(), "handleMessage, deviceType=" + deviceType);

            final Resolver resolver = getResolver(deviceType);

            // A missing resolver ends handling silently, with no default route and no error log;
            // only a resolver that returns false leads on to the fallback.
            if (resolver == null || resolver.tryHandle(channel, message)) {
                return;
            }

            // Known message types fall back to the default route
            for (Class clazz : MessageTypes.types) {
                if (clazz.isInstance(message)) {
                    MirrorLogger.error3(getTag(), String.format(Locale.getDefault(), "can not handled %s by remote, default resolve", message));
                    MessageRouter.route(channel, message);
                    return;
                }
            }

            MirrorLogger.error3(getTag(), "can not deal");

        }

        public abstract Resolver getResolver(int deviceType);


    }

}
