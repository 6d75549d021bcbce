// Stand-in for the analytics SDK's default event hook (com.xiaomi.onetrack.DefaultEventHook).
package com.xiaomi.onetrack;

public class DefaultEventHook implements EventHook {
    @Override
    public boolean isCustomDauEvent(String eventName) {
        return false;
    }
}
