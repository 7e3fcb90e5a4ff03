package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of endpoint delegates, created on first use.
 */
@Managed
@Key(name = "ByName", fields = "name", unique = true)
public class EndpointDelegateGroup {
    /**
     * The group name.
     */
    public final String name;

    private final List<EndpointDelegate> m_endpoints = new ArrayList<>();

    EndpointDelegateGroup(@KeyField(fieldName = "name") final String name) {
        this.name = name;
    }

    /**
     * Links an endpoint delegate to the group.
     *
     * @param endpoint the delegate
     */
    public void addEndpoint(final InOutParameter<EndpointDelegate> endpoint) {
        m_endpoints.add(endpoint.getValue());
    }
}
