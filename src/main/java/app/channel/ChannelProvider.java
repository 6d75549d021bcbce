/*
 * Gives ChannelProcessor as the channel listener and ServiceProcessor as the service listener. One
 * ChannelProvider is created on the first getInstance call and shared after that.
 */
package app.channel;

public class ChannelProvider implements ChannelComponents {

    public static abstract class ChannelProviderHolder {
        public static final ChannelProvider INSTANCE = new ChannelProvider();
    }

    public static ChannelProvider getInstance() {
        return ChannelProviderHolder.INSTANCE;
    }

    @Override
    public ChannelListener2 getChannelListener() {
        return ChannelProcessor.getInstance();
    }

    @Override
    public ServiceInfoListener getServiceListener() {
        return ServiceProcessor.getInstance();
    }
}
