/*
 * Unchecked exception that carries only a message, so methods that throw it need not declare it.
 */
package com.xiaomi.continuity.channel;

public class ChannelException extends RuntimeException {
    public ChannelException(String msg) {
        super(msg);
    }
}
