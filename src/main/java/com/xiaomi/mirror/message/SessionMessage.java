/*
 * Message that carries a readable and writable session identifier.
 */
package com.xiaomi.mirror.message;

public interface SessionMessage extends Message {
    void setSessionId(long sessionId);
    long getSessionId();
}
