package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of service delegates, created on first use.
 */
@Managed
@Key(name = "ByName", fields = "name", unique = true)
public class ServiceDelegateGroup {
    /**
     * The group name.
     */
    public final String name;

    private final List<ServiceDelegate> m_services = new ArrayList<>();

    ServiceDelegateGroup(@KeyField(fieldName = "name") final String name) {
        this.name = name;
    }

    /**
     * Links a service delegate to the group.
     *
     * @param service the delegate
     */
    public void addService(final InOutParameter<ServiceDelegate> service) {
        m_services.add(service.getValue());
    }
}
