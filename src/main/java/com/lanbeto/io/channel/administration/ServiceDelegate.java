package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.Managed;

/**
 * The managed administration record of a service, found by name.
 */
@Managed
@Key(name = "ByName", fields = "name", unique = true)
public abstract class ServiceDelegate {
    /**
     * The service name.
     */
    public final String name;

    /**
     * Creates the delegate; the platform stores it as it is constructed.
     *
     * @param name the service name
     */
    protected ServiceDelegate(final String name) {
        this.name = name;
    }
}
