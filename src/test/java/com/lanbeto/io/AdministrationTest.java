/*
 * Drives the endpoint, service and session delegates as the admin tool would. Each test creates a
 * channel object, fetches its delegate by key and issues commands. It then compares the returned
 * PluginResult, the error text left in the shared out parameter and the display rows. Failures
 * come from two sources: a veto placed in the channel object's m_veto, or a command on an object
 * already deleted from the store. Names pass through unique, since the ByName keys refuse a second
 * object with the same name.
 */
package com.lanbeto.io;

import static com.lanbeto.io.TestChannels.EVENTS;
import static com.lanbeto.io.TestChannels.eventIds;
import static com.lanbeto.io.TestChannels.find;
import static com.lanbeto.io.TestChannels.unique;
import static com.lanbeto.io.channel.EndpointEvents.EndpointLockPending;
import static com.lanbeto.io.channel.EndpointEvents.EndpointLockVetoed;
import static com.lanbeto.platform.switchadmin.PluginResult.PluginFailed;
import static com.lanbeto.platform.switchadmin.PluginResult.PluginOk;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.application.Message;
import com.lanbeto.io.Endpoint.MessageType;
import com.lanbeto.io.TestChannels.TestEndpoint;
import com.lanbeto.io.TestChannels.TestService;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.OutParameter;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdministrationTest
{
    /**
     * Failed commands write their text here; each check reads it right after the command, before
     * the next one overwrites it.
     */
    private final OutParameter<String> m_error = new OutParameter<String>();

    @Test
    void endpointDelegateRunsCommands()
        throws Exception
    {
        TestEndpoint endpoint = new TestEndpoint(unique("managed"));
        EndpointDelegate delegate = find(EndpointDelegate.class, "ByName", "name", endpoint.name);

        assertEquals(PluginOk, delegate.start(m_error));
        assertTrue(endpoint.isActive());
        assertEquals(PluginOk, delegate.lock(m_error));
        assertTrue(endpoint.isLocked());
        // Traces the pdu and endpoint kinds for the next 3 messages; display repeats both in that
        // form.
        assertEquals(PluginOk, delegate.enableTrace(3, "pdu,endpoint", m_error));
        endpoint.send(new Message("out"));

        // The fourth column lists groups and the fifth and sixth are active and locked; the single
        // send shows as 1 in the tenth.
        assertArrayEquals(new String[] {endpoint.name, "test endpoint", "", "", "Yes", "Yes",
                                        "pdu,endpoint for the next 3 messages", "0", "0", "1", "0", "0"},
                          delegate.display("Started"));
        // A state filter that does not match gives an empty array instead of a row.
        assertEquals(0, delegate.display("Stopped").length);

        assertEquals(PluginOk, delegate.clearStatistics(m_error));
        assertEquals(PluginOk, delegate.disableTrace("endpoint", m_error));
        assertEquals(PluginOk, delegate.unlock(m_error));
        assertEquals(PluginOk, delegate.stop(m_error));
        String[] row = delegate.display("Stopped");
        // Disabling only endpoint leaves pdu traced, and clearing statistics puts the tenth column
        // back to 0.
        assertEquals(List.of("No", "No", "pdu", "0"), List.of(row[4], row[5], row[6], row[9]));
        assertEquals(0, delegate.display("Started").length);
        assertEquals(PluginOk, delegate.disableTrace("all", m_error));
        // all clears every trace kind.
        assertEquals("No", delegate.display("")[6]);
    }

    @Test
    void endpointDelegateReportsFailures()
    {
        TestEndpoint endpoint = new TestEndpoint(unique("failing"));
        EndpointDelegate delegate = find(EndpointDelegate.class, "ByName", "name", endpoint.name);

        // One illegal option fails the whole command, and the message names it.
        assertEquals(PluginFailed, delegate.enableTrace(0, "session,bogus", m_error));
        assertEquals("Illegal option [bogus].", m_error.getValue());

        endpoint.m_veto = new ChannelException(endpoint.name, "vetoed");
        assertEquals(PluginFailed, delegate.start(m_error));
        // A vetoed start becomes PluginFailed, with the exception's toString as the error text.
        assertEquals(endpoint.m_veto.toString(), m_error.getValue());

        // A vetoed lock is reported as an event, not as a failure.
        EVENTS.clear();
        assertEquals(PluginOk, delegate.lock(m_error));
        assertFalse(endpoint.isLocked());
        assertEquals(List.of(EndpointLockPending.ordinal(), EndpointLockVetoed.ordinal()),
                     eventIds("endpoint"));

        // The delegate outlives the deleted endpoint, but its commands then fail: stop names the
        // endpoint, disableTrace does not, and display gives no row.
        ManagedObject.delete(endpoint);
        assertEquals(PluginFailed, delegate.stop(m_error));
        assertEquals("Endpoint [" + endpoint.name + "] does not exist.", m_error.getValue());
        assertEquals(PluginFailed, delegate.disableTrace("pdu", m_error));
        assertEquals("Endpoint does not exist.", m_error.getValue());
        assertEquals(0, delegate.display("").length);
    }

    @Test
    void serviceDelegateRunsCommands()
        throws Exception
    {
        TestService service = new TestService(unique("managedService"));
        new TestEndpoint(service, unique("serviceEndpoint"));
        service.addListener("l1", "addr1");
        ServiceDelegate delegate = find(ServiceDelegate.class, "ByName", "name", service.name);

        assertEquals(PluginOk, delegate.start(m_error));
        // The fifth column counts the service's endpoints and the sixth gives the listener address
        // added above.
        assertArrayEquals(new String[] {service.name, "test service", "", "Yes", "1", "addr1"},
                          delegate.display("Started"));
        assertEquals(0, delegate.display("Stopped").length);
        assertEquals(PluginOk, delegate.stop(m_error));
        assertEquals(0, delegate.display("Started").length);
        assertEquals("No", delegate.display("")[3]);

        // Set after a clean start and stop, so only this second start is vetoed.
        service.m_veto = new ChannelException(service.name, "vetoed");
        assertEquals(PluginFailed, delegate.start(m_error));
        assertEquals(service.m_veto.toString(), m_error.getValue());

        ManagedObject.delete(service);
        assertEquals(PluginFailed, delegate.stop(m_error));
        assertEquals("Service [" + service.name + "] does not exist.", m_error.getValue());
        assertEquals(0, delegate.display("").length);
    }

    @Test
    void sessionDelegateRunsCommands()
        throws Exception
    {
        TestEndpoint endpoint = new TestEndpoint(unique("sessionOwner"));
        endpoint.addSession("s1", "peer");
        // Session records are named with the endpoint name, a colon and the session name.
        SessionDelegate delegate = find(SessionDelegate.class, "ByName", "sessionName", endpoint.name + ":s1");

        // Sessions reject start outright; stop reaches the endpoint's onStopSession with the bare
        // session name.
        assertEquals(PluginFailed, delegate.start(m_error));
        assertEquals("start() is not defined for Sessions.", m_error.getValue());
        assertEquals(PluginOk, delegate.stop(m_error));
        assertEquals(List.of("s1"), endpoint.m_stoppedSessions);

        endpoint.incrementOutboundStatistics("s1", MessageType.SESSION, 7);
        endpoint.incrementInboundStatistics("s1", MessageType.BUSINESS, 4);
        // The last two columns hold the byte totals, 4 inbound and 7 outbound, while one message
        // was counted each way.
        assertArrayEquals(new String[] {endpoint.name + ":s1", "Up", endpoint.name, "peer",
                                        "0", "1", "1", "0", "4", "7"}, delegate.display());
        assertEquals(PluginOk, delegate.clearStatistics(m_error));
        // clearStatistics zeroes all six counters, columns five to ten.
        assertArrayEquals(new String[] {"0", "0", "0", "0", "0", "0"},
                          List.of(delegate.display()).subList(4, 10).toArray());
    }
}
