/*
 * Stand-in for the managed-object platform, which is not available here. It takes no locks.
 */
package com.lanbeto.platform;

/**
 * The platform's transaction.
 */
public final class Transaction {
    private Transaction() {
    }

    /**
     * Write-locks an object until the transaction ends; the stand-in takes no lock.
     *
     * @param object the object to lock
     */
    public static void writeLockObject(final Object object) {
        // One node and no concurrent transactions: nothing to lock.
    }
}
