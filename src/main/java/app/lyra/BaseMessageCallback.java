/*
 * Abstract base for message callbacks, adding nothing to ChannelReleaseListener itself.
 */
package app.lyra;

import app.message3.ChannelReleaseListener;

public abstract class BaseMessageCallback implements ChannelReleaseListener {
}
