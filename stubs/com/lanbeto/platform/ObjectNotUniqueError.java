/*
 * Stand-in for the managed-object platform, which is not available here.
 */
package com.lanbeto.platform;

/**
 * Thrown by the constructor of a managed object whose values for a unique key are already stored.
 */
public class ObjectNotUniqueError extends Error {
    static final long serialVersionUID = 1L;

    /**
     * Constructs the error.
     *
     * @param message the key and values that clash
     */
    public ObjectNotUniqueError(final String message) {
        super(message);
    }
}
