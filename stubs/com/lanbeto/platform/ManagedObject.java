/*
 * Stand-in for the managed-object platform, which is not available here.
 */
package com.lanbeto.platform;

/**
 * Operations on managed objects.
 */
public final class ManagedObject {
    private ManagedObject() {
    }

    /**
     * Deletes a managed object: queries no longer find it.
     *
     * @param object the object
     */
    public static void delete(final Object object) {
        ObjectStore.remove(object);
    }
}
