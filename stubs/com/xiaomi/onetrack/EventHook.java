// Stand-in for the analytics SDK's event hook (com.xiaomi.onetrack.EventHook).
package com.xiaomi.onetrack;

public interface EventHook {
    boolean isCustomDauEvent(String eventName);
}
