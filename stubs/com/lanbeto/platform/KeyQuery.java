/*
 * Stand-in for the managed-object platform, which is not available here. Queries read the
 * in-memory ObjectStore; lock modes and scopes change nothing on one node.
 */
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * A query for the stored objects of a class whose key fields equal given values.
 *
 * @param <T> the class queried
 */
public final class KeyQuery<T> {
    private final Class<T> m_managedClass;
    private final Key m_key;
    private KeyFieldValueList m_values = new KeyFieldValueList();

    KeyQuery(final Class<T> managedClass, final Key key) {
        m_managedClass = managedClass;
        m_key = key;
    }

    /**
     * Sets the values that the key's fields must equal.
     *
     * @param values a value for each of the key's fields
     */
    public void defineQuery(final KeyFieldValueList values) {
        m_values = values;
    }

    /**
     * Sets where the query looks; on the stand-in's one node every scope is this process.
     *
     * @param scope the scope
     */
    public void setQueryScope(final QueryScope scope) {
        // One node: the cluster is this process.
    }

    /**
     * Returns the object found, or null when there is none.
     *
     * @param lockMode the lock to take (none is taken)
     * @return the first object found, or null
     */
    public T getSingleResult(final LockMode lockMode) {
        final List<T> results = select();
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Returns the object found or, when there is none, creates one through the constructor whose
     * parameters all carry @KeyField, with the query's values and then those of the extra list.
     *
     * @param lockMode the lock to take (none is taken)
     * @param extraValues values for constructor fields that the query lacks, or null
     * @return the object found or created
     */
    public T getOrCreateSingleResult(final LockMode lockMode, final KeyFieldValueList extraValues) {
        synchronized (ObjectStore.class) {
            final T result = getSingleResult(lockMode);
            return (result != null) ? result : create(extraValues);
        }
    }

    /**
     * Returns every object found.
     *
     * @param lockMode the lock to take (none is taken)
     * @return the objects found
     */
    public Iterable<T> getResults(final LockMode lockMode) {
        return select();
    }

    /**
     * Returns how many objects the query finds.
     *
     * @return the count
     */
    public int cardinality() {
        return select().size();
    }

    private List<T> select() {
        final List<Object> values = new ArrayList<>();
        for (String field : m_key.fields()) {
            if (!m_values.contains(field)) {
                throw new IllegalArgumentException("Query on key " + m_key.name() +
                                                   " has no value for field " + field + ".");
            }
            values.add(m_values.get(field));
        }
        return ObjectStore.select(m_managedClass, m_key, values);
    }

    private T create(final KeyFieldValueList extraValues) {
        for (Constructor<?> constructor : m_managedClass.getDeclaredConstructors()) {
            final Parameter[] parameters = constructor.getParameters();
            final Object[] arguments = new Object[parameters.length];
            boolean keyed = parameters.length > 0;
            for (int i = 0; keyed && i < parameters.length; i++) {
                final KeyField keyField = parameters[i].getAnnotation(KeyField.class);
                keyed = keyField != null;
                if (keyed) {
                    final String field = keyField.fieldName();
                    final boolean inQuery = m_values.contains(field) || extraValues == null;
                    arguments[i] = inQuery ? m_values.get(field) : extraValues.get(field);
                }
            }
            if (keyed) {
                return m_managedClass.cast(construct(constructor, arguments));
            }
        }
        throw new IllegalStateException("No constructor of " + m_managedClass.getName() +
                                        " takes its parameters from key fields.");
    }

    private static Object construct(final Constructor<?> constructor, final Object[] arguments) {
        try {
            constructor.setAccessible(true);
            return constructor.newInstance(arguments);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            if (ex.getCause() instanceof Error) {
                throw (Error) ex.getCause();
            }
            throw new IllegalStateException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
