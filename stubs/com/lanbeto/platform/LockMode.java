/*
 * Stand-in for the managed-object platform, which is not available here. It takes no locks.
 */
package com.lanbeto.platform;

/**
 * The lock a query takes on the objects it returns.
 */
public enum LockMode {
    NOLOCK, READLOCK, WRITELOCK
}
