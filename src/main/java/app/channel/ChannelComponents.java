/*
 * Declares the two listeners, for channel events and for service events, that a channel provider
 * supplies.
 */
package app.channel;

public interface ChannelComponents {
    ChannelListener2 getChannelListener();

    ServiceInfoListener getServiceListener();
}
