package cast.control;

import business.ServiceProvider;

/**
 * Adds an on/off flag to the handler, off by default.
 */
public abstract class CastHandlerBase extends ServiceProvider.ChannelDescriptor {

    public boolean enabled = false;

    /**
     * A channel that can't read the peer's current message format sets this to false, which puts
     * the message converter in compat mode on international builds.
     */
    public boolean compatibleChannel = true;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public boolean isCompatibleChannel() {
        return compatibleChannel;
    }
}
