/*
 * Declares the four lifecycle calls that each encoder implementation provides.
 */
package com.xiaomi.mirror.encode;

public interface Encoder {
    void prepare();

    void start();

    void stop();

    void release();
}
