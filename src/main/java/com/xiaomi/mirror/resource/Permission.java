/*
 * Describes what one terminal may do with a resource, as a bit mask of read, write, query and
 * delete flags. Instances are made through Builder, which sets or clears single bits. toBuilder
 * starts a new Builder from an existing permission, so a changed copy can be built without
 * altering the original's fields.
 */
package com.xiaomi.mirror.resource;

import com.xiaomi.mirror.Terminal;

public class Permission {
    /**
     * Each flag is a distinct bit, so flags combine by OR. For example, 5 means read plus query.
     */
    public static final int FLAG_READ = 1;
    public static final int FLAG_WRITE = 2;
    public static final int FLAG_QUERY = 4;
    public static final int FLAG_DELETE = 8;

    public Terminal terminal;
    public int flags;

    private Permission(Terminal terminal, int flags) {
        this.terminal = terminal;
        this.flags = flags;
    }

    public boolean match(Terminal other) {
        // Matching compares only the terminal, not the flags.
        return terminal.equals(other);
    }

    public boolean allowRead() {
        return (flags & FLAG_READ) == FLAG_READ;
    }

    public boolean allowWrite() {
        return (flags & FLAG_WRITE) == FLAG_WRITE;
    }

    public boolean allowQuery() {
        return (flags & FLAG_QUERY) == FLAG_QUERY;
    }

    public boolean allowDelete() {
        return (flags & FLAG_DELETE) == FLAG_DELETE;
    }

    public Builder toBuilder() {
        return new Builder()
                .setTerminal(terminal)
                .setFlags(flags);
    }

    public static final class Builder {
        public Terminal terminal;
        public int flags;

        /**
         * This setter is private, so callers outside this class set flags only through the allow
         * methods.
         */
        private Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder allowRead(boolean allow) {
            if (allow) {
                flags |= FLAG_READ;
            } else {
                // Clearing ANDs with the complement, which leaves the other bits intact. For
                // example, flags 3 with read cleared become 2.
                flags &= ~FLAG_READ;
            }
            return this;
        }

        public Builder allowWrite(boolean allow) {
            if (allow) {
                flags |= FLAG_WRITE;
            } else {
                flags &= ~FLAG_WRITE;
            }
            return this;
        }

        public Builder allowQuery(boolean allow) {
            if (allow) {
                flags |= FLAG_QUERY;
            } else {
                flags &= ~FLAG_QUERY;
            }
            return this;
        }

        public Builder allowDelete(boolean allow) {
            if (allow) {
                flags |= FLAG_DELETE;
            } else {
                flags &= ~FLAG_DELETE;
            }
            return this;
        }

        public Permission build() {
            return new Permission(terminal, flags);
        }

        public Builder setTerminal(Terminal terminal) {
            this.terminal = terminal;
            return this;
        }
    }
}
