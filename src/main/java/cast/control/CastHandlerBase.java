package cast.control;

import business.ServiceProvider;

/**
 * Adds an on/off flag to the handler, off by default.
 */
public abstract class CastHandlerBase extends ServiceProvider.ChannelDescriptor {

    public boolean enabled = false;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
}
