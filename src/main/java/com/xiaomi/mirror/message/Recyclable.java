package com.xiaomi.mirror.message;

/**
 * Interface for class to implement recycle control APIs
 */
public interface Recyclable {
    /**
     * Called when an instance is deposited into the recycler pool.
     * Please clear all references in this callback to avoid memory leak.
     */
    void onRecycle();
}
