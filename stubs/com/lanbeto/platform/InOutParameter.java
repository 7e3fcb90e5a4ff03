/*
 * Stand-in for the managed-object platform, which is not available here.
 */
package com.lanbeto.platform;

/**
 * A value handed to a called method, which may hand another back.
 *
 * @param <T> the value's type
 */
public class InOutParameter<T> extends OutParameter<T> {
    /**
     * Creates the parameter with its value.
     *
     * @param value the value
     */
    public InOutParameter(final T value) {
        setValue(value);
    }
}
