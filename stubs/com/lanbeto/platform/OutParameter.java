/*
 * Stand-in for the managed-object platform, which is not available here.
 */
package com.lanbeto.platform;

/**
 * A value that a called method hands back to its caller.
 *
 * @param <T> the value's type
 */
public class OutParameter<T> {
    private T m_value;

    /**
     * Creates an empty parameter.
     */
    public OutParameter() {
    }

    /**
     * Sets the value.
     *
     * @param value the value
     */
    public void setValue(final T value) {
        m_value = value;
    }

    /**
     * Returns the value, or null when none was set.
     *
     * @return the value
     */
    public T getValue() {
        return m_value;
    }
}
