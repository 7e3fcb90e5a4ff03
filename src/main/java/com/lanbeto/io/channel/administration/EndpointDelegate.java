package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * The managed administration record of an endpoint, found by endpoint or service name.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByName", fields = "name", unique = true),
    @Key(name = "ByService", fields = "serviceName", unique = false)
})
public abstract class EndpointDelegate {
    /**
     * The endpoint name.
     */
    public final String name;

    /**
     * The name of the endpoint's service.
     */
    public final String serviceName;

    /**
     * Creates the delegate; the platform stores it as it is constructed.
     *
     * @param name the endpoint name
     * @param serviceName the name of the endpoint's service
     */
    protected EndpointDelegate(final String name, final String serviceName) {
        this.name = name;
        this.serviceName = serviceName;
    }
}
