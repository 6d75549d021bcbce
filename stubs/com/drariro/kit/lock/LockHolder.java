// Stand-in for the kit service's lock holder record (com.drariro.kit.lock.LockHolder).
package com.drariro.kit.lock;

public class LockHolder {
    static final LockHolder NONE = new LockHolder(null);
    private final String tag;

    LockHolder(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return tag;
    }

    public boolean isNoneHolder() {
        return tag == null;
    }
}
