/*
 * Read-only lookup of a header value by its key.
 */
package com.xiaomi.mirror.connection;

public interface Headers {
    CharSequence get(CharSequence key);
}
