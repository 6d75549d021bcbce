package com.xiaomi.mirror.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;

/**
 * Base class for a recycler which is used for Recyclable classes
 * @param <T> any class which implements {@link Recyclable}
 * @see Recyclable
 */
public abstract class RecyclablePool<T extends Recyclable> {
    /**
     * Used as a stack. push and poll both work at the head, so the most recently recycled instance
     * is handed out first.
     */
    private final LinkedList<T> mPool = new LinkedList<>();
    private final int mCapacity;

    public RecyclablePool(int capacity) {
        mCapacity = capacity;
    }

    /**
     * Create an new instance of T when there is no available instance in the pool.
     * @return a new instance of T
     */
    @Nullable
    public abstract T newInstance();

    /**
     * Obtain an instance of T, if there is no available instance in the pool, then
     * call the {@link #newInstance()} to create a new one.
     * @return an instance of T
     */
    @Nullable
    public T obtain() {
        // poll returns null when the pool is empty, which triggers newInstance.
        T instance = mPool.poll();
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    /**
     * Push one instance back to the pool.
     * @param instance an instance of T to be recycle
     */
    public void recycle(@NonNull T instance) {
        // Once size reaches mCapacity, the instance is neither reset nor kept. With a capacity of
        // 0 or less, nothing is ever pooled.
        if (mPool.size() < mCapacity) {
            instance.onRecycle();
            mPool.push(instance);
        }
    }
}
