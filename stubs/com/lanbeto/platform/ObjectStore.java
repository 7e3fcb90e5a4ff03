/*
 * Stand-in for the managed-object platform, which is not available here: the in-memory store of
 * this one node's managed objects, filled by ManagedAgent as their constructors return. It lives as
 * long as the JVM.
 */
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stored managed objects, and their keys.
 */
public final class ObjectStore {
    private static final List<Object> m_objects = new ArrayList<>();

    private ObjectStore() {
    }

    /**
     * Stores an object, once; a managed class's constructors call this as they return.
     *
     * @param object the object constructed
     * @throws ObjectNotUniqueError if a stored object has the same values for a unique key
     */
    public static synchronized void add(final Object object) {
        for (Object stored : m_objects) {
            if (stored == object) {
                return;
            }
        }
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Key key : declaredKeys(type)) {
                final List<Object> values = valuesOf(object, key);
                if (key.unique() && !select(type, key, values).isEmpty()) {
                    throw new ObjectNotUniqueError(type.getName() + " with " + key.name() + " " +
                                                   values + " already exists.");
                }
            }
        }
        m_objects.add(object);
    }

    static synchronized void remove(final Object object) {
        m_objects.removeIf(stored -> stored == object);
    }

    static synchronized <T> List<T> select(final Class<T> type, final Key key,
                                           final List<Object> values) {
        final List<T> result = new ArrayList<>();
        for (Object stored : m_objects) {
            if (type.isInstance(stored) && valuesOf(stored, key).equals(values)) {
                result.add(type.cast(stored));
            }
        }
        return result;
    }

    static Key findKey(final Class<?> type, final String name) {
        for (Class<?> declaring = type; declaring != null; declaring = declaring.getSuperclass()) {
            for (Key key : declaredKeys(declaring)) {
                if (key.name().equals(name)) {
                    return key;
                }
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no key " + name + ".");
    }

    private static List<Key> declaredKeys(final Class<?> type) {
        final List<Key> keys = new ArrayList<>();
        final Key key = type.getDeclaredAnnotation(Key.class);
        if (key != null) {
            keys.add(key);
        }
        final KeyList keyList = type.getDeclaredAnnotation(KeyList.class);
        if (keyList != null) {
            keys.addAll(Arrays.asList(keyList.keys()));
        }
        return keys;
    }

    private static List<Object> valuesOf(final Object object, final Key key) {
        final List<Object> values = new ArrayList<>();
        for (String field : key.fields()) {
            values.add(fieldValue(object, field));
        }
        return values;
    }

    private static Object fieldValue(final Object object, final String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ex) {
                // Declared in a superclass
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no field " + name + ".");
    }
}
