package com.lanbeto.io;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * A listener of a service, keyed by service and listener name.
 */
@Managed
@KeyList(keys = {
     @Key(fields = {"name", "service"}, ordered = false, unique = true, name = "ByName"),
     @Key(fields = {"service"}, ordered = false, unique = false, name = "ByService"),
})
class Listener {
    /**
     * The service associated with the listener.
     */
    final String service;

    /**
     * The name of the listener.
     */
    final String name;

    /**
     * The resource address of the listener.
     */
    String resourceAddress;

    /**
     * Creates a Listener
     */
    Listener(final String service, final String name, final String resourceAddress) {
        // ByName is unique over name and service together, so one listener name may be reused
        // under different services; a repeat within one service fails creation.
        super();
        this.service = service;
        this.name = name;
        this.resourceAddress = resourceAddress;
    }
}
