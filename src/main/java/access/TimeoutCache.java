/*
 * Wraps an ExpiringMap that is configured once, from a Builder. The builder collects the
 * expiration policy, the timeout and its unit, and build passes them to the private constructor.
 * The constructor turns these into ExpiringMap settings and installs one expiration listener for
 * the cache. With no setters called, the builder gives CREATED expiry, a timeout of 0 and
 * milliseconds.
 */
package access;

import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

/**
 * A map whose entries expire a set time after they were created or last accessed (AccessType);
 * the timeout listener is told of each expired entry.
 */
public final class TimeoutCache<K, V> {

    /**
     * Receives the key and value of each entry that expired.
     */
    public interface TimeoutListener<K, V> {
        void onTimeout(K key, V value);
    }

    /**
     * Policy, duration and listener of this map are fixed here and cannot change afterwards.
     */
    private final ExpiringMap<K, V> map;

    private TimeoutCache(Builder<K, V> builder) {
        // Copied to a local so the lambda captures the listener itself, not the builder; later
        // changes to the builder do not reach this cache.
        TimeoutListener<K, V> listener = builder.listener;
        // Any accessType other than ACCESSED, null included, maps to CREATED.
        map = ExpiringMap.builder()
                .expirationPolicy(builder.accessType == AccessType.ACCESSED
                        ? ExpirationPolicy.ACCESSED : ExpirationPolicy.CREATED)
                .expiration(builder.timeout, builder.unit)
                .<K, V>expirationListener((key, value) -> {
                    // Without a listener, entries still expire but nobody is told.
                    if (listener != null) {
                        listener.onTimeout(key, value);
                    }
                })
                .build();
    }

    public static <K, V> Builder<K, V> newBuilder() {
        return new Builder<>();
    }

    /**
     * Returns the stored value, or null when the key has no entry.
     */
    public V remove(K key) {
        return map.remove(key);
    }

    public static final class Builder<K, V> {
        private AccessType accessType = AccessType.CREATED;
        private long timeout;
        private TimeUnit unit = TimeUnit.MILLISECONDS;
        private TimeoutListener<K, V> listener;

        public Builder<K, V> setAccessType(AccessType accessType) {
            this.accessType = accessType;
            return this;
        }

        /**
         * Amount and unit are set together; setTimeout(5, TimeUnit.SECONDS) gives five-second
         * entries.
         */
        public Builder<K, V> setTimeout(long timeout, TimeUnit unit) {
            this.timeout = timeout;
            this.unit = unit;
            return this;
        }

        public Builder<K, V> setTimeoutListener(TimeoutListener<K, V> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call builds a separate cache from the builder's current values.
         */
        public TimeoutCache<K, V> build() {
            return new TimeoutCache<>(this);
        }
    }
}
