/*
 * Stand-in for the managed-object platform, which is not available here.
 */
package com.lanbeto.platform;

/**
 * Creates queries over the keys of managed classes.
 */
public class KeyManager {
    /**
     * Creates a query over a key of a managed class or of one of its superclasses.
     *
     * @param <T> the class queried
     * @param managedClass the class queried; its subclasses' objects are found too
     * @param keyName the key's name
     * @return the query
     * @throws IllegalArgumentException if the class has no key of this name
     */
    public <T> KeyQuery<T> createKeyQuery(final Class<T> managedClass, final String keyName) {
        return new KeyQuery<>(managedClass, ObjectStore.findKey(managedClass, keyName));
    }
}
