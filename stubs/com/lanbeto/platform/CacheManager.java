/*
 * Stand-in for the managed-object platform, which is not available here. Caches keep their settings
 * and nothing more, as every object lives in this process.
 */
package com.lanbeto.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named caches of managed classes.
 */
public final class CacheManager {
    private static final Map<String, Cache> m_caches = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    /**
     * Returns the cache of this name, creating it when there is none.
     *
     * @param name the cache name
     * @return the cache
     */
    public static Cache getOrCreateCache(final String name) {
        return m_caches.computeIfAbsent(name, cacheName -> new Cache());
    }

    /**
     * A cache: the managed classes it holds and how much of them.
     */
    public static final class Cache {
        private final Set<Class<?>> m_classes = ConcurrentHashMap.newKeySet();
        private int m_sizePercent;

        private Cache() {
        }

        /**
         * Adds a managed class to the cache.
         *
         * @param managedClass the class
         */
        public void addClass(final Class<?> managedClass) {
            m_classes.add(managedClass);
        }

        /**
         * Sets the share of the classes' objects that the cache holds.
         *
         * @param percent 0 to 100
         */
        public void setSizePercent(final int percent) {
            m_sizePercent = percent;
        }
    }
}
