/*
 * Checks Service behaviour through TestService and TestEndpoint. It covers the lifecycle events
 * queued by start and stop, a vetoed start, listener bookkeeping, and which endpoints and groups
 * belong to a service. Events are read back from TestChannels.EVENTS, the captured platform log.
 * Every object name comes from unique(), so objects stored by earlier tests never clash with or
 * show up in later ones.
 */
package com.lanbeto.io;

import static com.lanbeto.io.TestChannels.EVENTS;
import static com.lanbeto.io.TestChannels.eventIds;
import static com.lanbeto.io.TestChannels.find;
import static com.lanbeto.io.TestChannels.query;
import static com.lanbeto.io.TestChannels.unique;
import static com.lanbeto.io.channel.ServiceEvents.ServiceStartPending;
import static com.lanbeto.io.channel.ServiceEvents.ServiceStartVetoed;
import static com.lanbeto.io.channel.ServiceEvents.ServiceStarted;
import static com.lanbeto.io.channel.ServiceEvents.ServiceStopPending;
import static com.lanbeto.io.channel.ServiceEvents.ServiceStopped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertIterableEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.io.TestChannels.TestEndpoint;
import com.lanbeto.io.TestChannels.TestService;
import com.lanbeto.io.channel.administration.ServiceDelegateGroup;
import com.lanbeto.platform.LockMode;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceTest
{
    @BeforeEach
    void clearEvents()
    {
        // EVENTS is static and fills across tests, so without this eventIds would also return ids
        // logged by earlier tests.
        EVENTS.clear();
    }

    @Test
    void startAndStopQueueEvents()
        throws Exception
    {
        TestService service = new TestService(unique("service"));

        service.start();
        assertTrue(service.isActive());
        service.stop();

        // A clean start and stop yields exactly these four ids in this order, compared as ordinals
        // of ServiceEvents.
        assertEquals(List.of(ServiceStartPending.ordinal(), ServiceStarted.ordinal(),
                             ServiceStopPending.ordinal(), ServiceStopped.ordinal()),
                     eventIds("service"));
    }

    @Test
    void startVetoIsQueuedAndRethrown()
    {
        TestService service = new TestService(unique("vetoed"));
        // With m_veto set, TestService.onStart throws it instead of marking the service active.
        service.m_veto = new ChannelException(service.name, "no start");

        // assertSame proves start rethrows the very exception onStart threw, not a wrapper.
        assertSame(service.m_veto, assertThrows(ChannelException.class, service::start));
        assertFalse(service.isActive());
        assertEquals(List.of(ServiceStartPending.ordinal(), ServiceStartVetoed.ordinal()),
                     eventIds("service"));
        // The veto event's message lists the service name and the exception's string form, as
        // "service event <ordinal>: [name, exception]".
        assertEquals("service event " + ServiceStartVetoed.ordinal() + ": [" + service.name + ", "
                     + service.m_veto + "]", EVENTS.get(1));
    }

    @Test
    void listenersAreAddedCountedStoppedAndRemoved()
        throws Exception
    {
        TestService service = new TestService(unique("listening"));
        // Both names start with "listening", but unique() makes them differ, so the two services
        // hold separate listener tables and "l1" may appear in each.
        TestService other = new TestService(unique("listening"));

        service.addListener("l1", "addr1");
        service.addListener("l2", "addr2");
        other.addListener("l1", "addr3");
        assertThrows(ChannelException.class, () -> service.addListener("l1", "again"));
        assertEquals(2, service.getListenerCount());
        // Addresses come back joined by the given separator, in the order the listeners were
        // added.
        assertEquals("addr1|addr2", service.getResourceAddress('|'));

        // stopListener is expected to reach the onStopListener hook with the listener's id.
        service.stopListener("l1");
        assertEquals(List.of("l1"), service.m_stoppedListeners);
        service.removeListener("l1");
        assertEquals("addr2", service.getResourceAddress('|'));
        assertThrows(ChannelException.class, () -> service.removeListener("l1"));
        assertEquals(1, other.getListenerCount());
    }

    @Test
    void endpointsAndGroupsOfAService()
    {
        TestService service = new TestService(unique("owner"));
        TestEndpoint endpoint = new TestEndpoint(service, unique("owned"));
        // An endpoint created without a service must not appear among the owner's endpoints.
        new TestEndpoint(unique("unowned"));
        String group = unique("services");

        assertIterableEquals(List.of(endpoint), service.getEndpoints(LockMode.READLOCK));

        service.addToGroup(group);
        service.addToGroup("b");
        // Index 2 of the delegate's display holds its group names joined by "|" in the order they
        // were added.
        assertEquals(group + "|b", find(ServiceDelegate.class, "ByName", "name", service.name).display("")[2]);
        assertEquals(1, query(ServiceDelegateGroup.class, "ByName", "name", group).cardinality());
    }
}
