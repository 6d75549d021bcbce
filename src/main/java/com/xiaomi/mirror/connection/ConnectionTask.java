/*
 * Declares the start, stop and release lifecycle that every connection task must implement.
 */
package com.xiaomi.mirror.connection;

public abstract class ConnectionTask {
    public abstract void start();
    public abstract void stop();
    public abstract void release();
}
