/*
 * Keeps one RecyclablePool per Recyclable class in a process-wide singleton, and hands instances
 * out and takes them back through it. obtain creates a pool with capacity 50 the first time a
 * class is requested, recycle returns an instance to the pool for its class, and reset drops all
 * pools. Every access to the map happens under the singleton's lock.
 */
package com.xiaomi.mirror.message;

import java.util.HashMap;

public class MessageFactory {
    private static final int DEFAULT_CAPACITY = 50;

    private final HashMap<Class<? extends Recyclable>, RecyclablePool<? extends Recyclable>> mMap = new HashMap<>();

    private MessageFactory() {
    }

    /**
     * The pool builds instances with the class's no-argument constructor; any failure there yields
     * null instead of an exception.
     */
    private static <T extends Recyclable> RecyclablePool<T> newPool(Class<T> clazz) {
        RecyclablePool<T> pool = new RecyclablePool<T>(DEFAULT_CAPACITY) {
            @Override
            public T newInstance() {
                T t;
                try {
                    t = clazz.newInstance();
                } catch (Throwable e) {
                    t = null;
                }
                return t;
            }
        };

        Holder.INSTANCE.mMap.put(clazz, pool);

        return pool;
    }

    public static <T extends Recyclable> T obtain(Class<T> clazz) {
        synchronized (Holder.INSTANCE) {
            RecyclablePool<T> pool = (RecyclablePool<T>) Holder.INSTANCE.mMap.get(clazz);
            if (pool == null) {
                pool = newPool(clazz);
                Holder.INSTANCE.mMap.put(clazz, pool);
            }

            return pool.obtain();
        }
    }

    /**
     * An instance is ignored if no pool exists for its class, either because the class was never
     * obtained or because reset removed the pool and it was not created again.
     */
    public static <T extends Recyclable> void recycle(T recyclable) {
        synchronized (Holder.INSTANCE) {
            RecyclablePool<T> pool = (RecyclablePool<T>) Holder.INSTANCE.mMap.get(recyclable.getClass());
            if (pool != null) {
                pool.recycle(recyclable);
            }
        }
    }

    public static void reset() {
        synchronized (Holder.INSTANCE) {
            Holder.INSTANCE.mMap.clear();
        }
    }

    /**
     * Lazy holder idiom: INSTANCE is created when Holder is first used.
     */
    public static final class Holder {
        static final MessageFactory INSTANCE = new MessageFactory();

        private Holder() {
        }
    }
}
