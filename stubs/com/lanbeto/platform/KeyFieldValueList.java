/*
 * Stand-in for the managed-object platform, which is not available here.
 */
package com.lanbeto.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of a query's key fields, by field name.
 */
public class KeyFieldValueList {
    private final Map<String, Object> m_values = new HashMap<>();

    /**
     * Sets the value of a key field.
     *
     * @param fieldName the field's name
     * @param value the value it must equal
     */
    public void add(final String fieldName, final Object value) {
        m_values.put(fieldName, value);
    }

    boolean contains(final String fieldName) {
        return m_values.containsKey(fieldName);
    }

    Object get(final String fieldName) {
        return m_values.get(fieldName);
    }
}
