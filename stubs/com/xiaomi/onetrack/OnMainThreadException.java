// Stand-in for the analytics SDK's main-thread refusal (com.xiaomi.onetrack.OnMainThreadException).
package com.xiaomi.onetrack;

public class OnMainThreadException extends Exception {
    public OnMainThreadException(String message) {
        super(message);
    }
}
