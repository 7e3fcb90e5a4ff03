/*
 * Stand-in for the managed-object platform's admin tool, which is not available here.
 */
package com.lanbeto.platform.switchadmin;

/**
 * The outcome of an administration command.
 */
public enum PluginResult {
    PluginOk, PluginFailed
}
