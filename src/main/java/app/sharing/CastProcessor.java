/*
 * Base for the cast processors: each instance owns a State recording the protocol of the last
 * handled message and a channel.
 */
package app.sharing;

import com.xiaomi.continuity.channel.Channel;

public abstract class CastProcessor {

    public enum Protocol {
        LYRA,
        IDM;
    }

    public static class State {
        public Protocol protocol;
        public Channel channel;
    }

    public State state;

    public CastProcessor() {
        state = new State();
    }
}
