/*
 * Stand-in for the managed-object platform, which is not available here. It has one node, so the
 * cluster is this process.
 */
package com.lanbeto.platform;

/**
 * Where a query looks for objects.
 */
public enum QueryScope {
    QUERY_CLUSTER
}
