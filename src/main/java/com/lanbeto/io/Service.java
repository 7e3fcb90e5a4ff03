package com.lanbeto.io;

import com.lanbeto.io.channel.ServiceEvents;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.Managed;

/**
 * Base class for channel services. Creating a service also creates its
 * administration delegate; starting and stopping it queues service events.
 */
@Managed
@Key(fields = {"name"}, ordered = false, unique = true, name = "ByName")
public abstract class Service {
    /**
     * The name of the service.
     */
    public final String name;

    /**
     * The description of the service.
     */
    public final String description;

    // Created in the constructor and used by every queueEvent call.
    private com.lanbeto.platform.event.Service m_eventService;

    public Service(final String name, final String description) {
        super();
        this.name = name;
        this.description = description;

        // ObjectNotUniqueError means a delegate with this name already exists; it is kept and this
        // service shares it.
        try {
            new ServiceDelegate(name);
        } catch (ObjectNotUniqueError err) {
            // The delegate already exists
        }

        m_eventService = new com.lanbeto.platform.event.Service();
    }

    /**
     * This method adds the service to a group.
     */
    public final void addToGroup(final String groupName) {
        // The delegate is found by the service name; the constructor makes sure one exists.
        KeyManager km = new KeyManager();
        KeyQuery<ServiceDelegate> kq = km.createKeyQuery(ServiceDelegate.class, "ByName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("name", name);
        kq.defineQuery(kfvl);
        ServiceDelegate delegate = kq.getSingleResult(LockMode.WRITELOCK);
        assert delegate != null;

        // Link to the group
        delegate.addToGroup(groupName);
    }

    /**
     * This method starts a channel service. The method will call onStart()
     * of the service implementation and queue these events:
     *
     *  <ul>
     *  <li>If {@link ChannelException} is thrown:
     *      <ul>
     *         <li>{"ServiceStartPending", String serviceName}
     *         <li>{"ServiceStartVetoed", String serviceName, String error}
     *      </ul>
     *  <li>If not thrown:
     *      <ul>
     *         <li>{"ServiceStartPending", String serviceName}
     *         <li>{"ServiceStarted", String serviceName}
     *      </ul>
     *  </ul>
     */
    public final void start() throws ChannelException {
        // Pending is queued before onStart, so it is seen even when the start is vetoed; Started
        // is queued only if onStart returns normally.
        queueEvent(ServiceEvents.ServiceStartPending);
        try {
            onStart();
        } catch (ChannelException excep) {
            // The vetoed event carries the exception text, and the same exception still reaches
            // the caller.
            queueEvent(ServiceEvents.ServiceStartVetoed, excep.toString());
            throw excep;
        }

        queueEvent(ServiceEvents.ServiceStarted);
    }

    /**
     * Called by start() to start the service implementation.
     */
    protected abstract void onStart() throws ChannelException;

    /**
     * This method stops a channel service. The method will call onStop()
     * of the service implementation and queue these events:
     *
     *  <ul>
     *  <li>{"ServiceStopPending", String serviceName}
     *  <li>{"ServiceStopped", String serviceName}
     *  </ul>
     */
    public final void stop() throws ChannelException {
        // If onStop throws, only StopPending is queued and the exception propagates;
        // ServiceStopped is not queued.
        queueEvent(ServiceEvents.ServiceStopPending);
        onStop();

        queueEvent(ServiceEvents.ServiceStopped);
    }

    /**
     * Called by stop() to stop the service implementation.
     */
    protected abstract void onStop() throws ChannelException;

    /**
     * Returns whether the service is active.
     */
    public abstract boolean isActive();

    /**
     * Stops a listener with the given listener id.
     */
    public final void stopListener(final String listenerId) throws ChannelException {
        // The Listener record stays until the implementation calls removeListener.
        onStopListener(listenerId);
    }

    /**
     * This method is called to stop a listener with a particular name or id. If the
     * listener is stopped then it should call removeListener() to remove the listener
     * information from the channel.
     */
    protected abstract void onStopListener(final String listenerId) throws ChannelException;

    /**
     * Adds a listener with the given listener id and resource address. It
     * is invalid for the listener to already exist.
     */
    protected final void addListener(final String listenerId, final String resourceAddress)
                              throws ChannelException {
        try {
            // A second listener with the same id for this service breaks the ByName key and is
            // reported as a ChannelException.
            new Listener(name, listenerId, resourceAddress);
        } catch (ObjectNotUniqueError err) {
            throw new ChannelException(name, err.getMessage(), err);
        }

    }

    /**
     * Removes a listener with the given listener id.
     */
    protected final void removeListener(final String listenerId) throws ChannelException {
        KeyManager km = new KeyManager();
        KeyQuery<Listener> kq = km.createKeyQuery(Listener.class, "ByName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("service", name);
        kfvl.add("name", listenerId);
        kq.defineQuery(kfvl);
        // Lookup uses both service and listener id; a missing listener throws rather than being
        // ignored.
        Listener listener = kq.getSingleResult(LockMode.WRITELOCK);
        if (listener == null) {
            throw new ChannelException(name, "Cannot locate listener " + listenerId);
        }

        ManagedObject.delete(listener);
    }

    /**
     * Returns the listener count for this service.
     */
    public final long getListenerCount() {
        KeyManager km = new KeyManager();
        KeyQuery<Listener> kq = km.createKeyQuery(Listener.class, "ByService");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("service", name);
        kq.defineQuery(kfvl);
        return kq.cardinality();
    }

    /**
     * Returns the endpoints associated with this service.
     */
    public Iterable<Endpoint> getEndpoints(final LockMode lockMode) {
        KeyManager km = new KeyManager();
        KeyQuery<Endpoint> kq = km.createKeyQuery(Endpoint.class, "ByService");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("serviceName", name);
        kq.defineQuery(kfvl);
        return kq.getResults(lockMode);
    }

    /**
     * Returns the resource addresses for this service. Multiple listeners are
     * separated by the separator character.
     */
    String getResourceAddress(final char separator) {
        // Addresses "a" and "b" with separator '|' give "a|b"; no listeners give "". ByService is
        // unordered, so the address order is not fixed.
        StringBuffer sb = new StringBuffer();
        boolean useSeparator = false;
        KeyManager km = new KeyManager();
        KeyQuery<Listener> kq = km.createKeyQuery(Listener.class, "ByService");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("service", name);
        kq.defineQuery(kfvl);
        for (Listener listener : kq.getResults(LockMode.READLOCK)) {
            if (useSeparator) {
                sb.append(separator);
            }

            useSeparator = true;
            sb.append(listener.resourceAddress);
        }

        return sb.toString();
    }

    // Private methods
    private void queueEvent(ServiceEvents eventId) {
        // The event id is the ServiceEvents ordinal, so reordering that enum changes the ids
        // queued.
        m_eventService.queueEvent("service", eventId.ordinal(),
                                  this, new String[] { name });
    }

    private void queueEvent(ServiceEvents eventId, String param1) {
        // Parameters are {name, param1}; a vetoed start of "svc" with error "e" queues
        // {"svc", "e"}.
        m_eventService.queueEvent("service", eventId.ordinal(),
                                  this, new String[] { name, param1 });
    }
}
