/*
 * Provides the administrative actions for one named service. start and stop look up the Service by
 * unique name under a read lock and call its start or stop. A missing service or a
 * ChannelException becomes PluginFailed, with the text in errorMessage. display returns a
 * six-column row, filtered by active state. addToGroup links the delegate to a found-or-created
 * group and records the group name in a pipe-separated list.
 */
package com.lanbeto.io;

import com.lanbeto.io.channel.administration.ServiceDelegateGroup;
import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.switchadmin.PluginResult;

/**
 * A delegate managed bean for each service.
 */
@Managed
public final class ServiceDelegate extends com.lanbeto.io.channel.administration.ServiceDelegate {
    /**
     * Pipe-separated group names in the order they were joined; for example "a|b" after joining
     * "a" and then "b".
     */
    private String m_groupList = "";

    ServiceDelegate(final String name) {
        super(name);
    }

    /**
     * Start the service.
     */
    public PluginResult start(final OutParameter<String> errorMessage) {
        // Service.start queues its pending event, and its veto event on failure, before the
        // ChannelException reaches the catch below.
        Service service = selectService(name);
        if (service == null) {
            errorMessage.setValue("Service [" + name + "] does not exist.");
            return PluginResult.PluginFailed;
        }

        try {
            service.start();
        } catch (ChannelException ex) {
            errorMessage.setValue(ex.toString());
            return PluginResult.PluginFailed;
        }

        return PluginResult.PluginOk;
    }

    /**
     * Stop the service.
     */
    public PluginResult stop(final OutParameter<String> errorMessage) {
        Service service = selectService(name);
        if (service == null) {
            errorMessage.setValue("Service [" + name + "] does not exist.");
            return PluginResult.PluginFailed;
        }

        try {
            service.stop();
        } catch (ChannelException ex) {
            errorMessage.setValue(ex.toString());
            return PluginResult.PluginFailed;
        }

        return PluginResult.PluginOk;
    }

    /**
     * Displays a service
     */
    public String[] display(final String serviceState) {
        // Make sure we have a service with this name
        Service service = selectService(name);
        // An unknown service yields an empty row instead of an error.
        if (service == null) {
            return new String[0];
        }

        // Determine whether we should display the service
        boolean isActive = service.isActive();
        // An empty filter shows any service. "Started" hides inactive services and "Stopped" hides
        // active ones; any other value shows the service.
        if (!serviceState.isEmpty()) {
            if (serviceState.equals("Started") && !isActive) {
                return new String[0];
            } else if (serviceState.equals("Stopped") && isActive) {
                return new String[0];
            }
        }

        // Get the number of endpoints for the service
        KeyManager km = new KeyManager();
        // Matches endpoint delegates whose serviceName equals this service's name; its cardinality
        // fills the endpoint-count column.
        KeyQuery<EndpointDelegate> kq = km.createKeyQuery(EndpointDelegate.class, "ByService");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("serviceName", name);
        kq.defineQuery(kfvl);

        // Get and return the statistics
        final String[] record = {
            service.name,
            service.description,
            m_groupList,
            isActive ? "Yes" : "No",
            Integer.toString(kq.cardinality()),
            service.getResourceAddress('|'),
        };
        // The columns are: name, description, groups, active, endpoint count, and listener
        // addresses joined by '|'. The last column is empty when the service has no listeners.
        return record;
    }

    /**
     * Returns the service with this unique name, or null, which both start and stop report as not
     * existing.
     */
    private static Service selectService(final String name){
        KeyManager km = new KeyManager();
        KeyQuery<Service> kq = km.createKeyQuery(Service.class, "ByName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("name", name);
        kq.defineQuery(kfvl);
        return kq.getSingleResult(LockMode.READLOCK);
    }

    void addToGroup(final String groupName) {
        KeyManager km = new KeyManager();
        KeyQuery<ServiceDelegateGroup> kq = km.createKeyQuery(ServiceDelegateGroup.class, "ByName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("name", groupName);
        kq.defineQuery(kfvl);
        // Finds or creates the group under a write lock before linking this delegate. A repeated
        // group name is appended to m_groupList again.
        ServiceDelegateGroup group =
            kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);

        // Link to the group
        group.addService(new InOutParameter<>(this));

        // Update the group list
        if (m_groupList.length() > 0) {
            m_groupList += "|";
        }
        m_groupList += groupName;
    }
}
