/*
 * Extends the PC group entry with a priority value and factory methods for three kinds of entry,
 * identified by the integer type passed to the parent: 4 wraps a Terminal, 1 an id string with
 * priority, and 2 an entry with no data.
 */
package idm;

import com.xiaomi.mirror.Terminal;

import java.net.InetAddress;

public class IdmExtendedGroupInfo extends IdmPcGroupInfo {
    public int priority = 0;

    public IdmExtendedGroupInfo(int type, Object object) {
        super (type, object);
    }

    /**
     * Only positive priorities are stored; zero or negative values keep the default 0, so
     * ofIdWithPriority("x", -3) has priority 0.
     */
    public IdmExtendedGroupInfo(int type, Object object, int priority) {
        super(type, object);
        if (priority > 0) {
            this.priority = priority;
        }
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public InetAddress getAddress() {
        return super.getAddress();
    }

    public static IdmExtendedGroupInfo ofTerminal(Terminal terminal) {
        return new IdmExtendedGroupInfo(
                4,
                terminal
        );
    }

    public static IdmExtendedGroupInfo ofIdWithPriority(String id, int priority) {
        return new IdmExtendedGroupInfo (
                1, id, priority);
    }

    /**
     * True only for entries built with type 4, as ofTerminal does.
     */
    public boolean isTerminalType() {
        return getType() == 4;
    }

    public static IdmExtendedGroupInfo empty() {
        return new IdmExtendedGroupInfo(
                2, null);
    }
}
