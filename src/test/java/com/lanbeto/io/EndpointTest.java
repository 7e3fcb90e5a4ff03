/*
 * Exercises Endpoint through TestEndpoint and TestService, covering record creation, routing by
 * dispatch, receive and receiveOnSession, lifecycle events, sessions and their statistics, trace
 * control and groups. The test channels record what reaches them, such as sent messages and
 * stopped sessions. Queued events go into the shared EVENTS list and are read back as event
 * ordinals through eventIds. EVENTS and the system handlers are static, so they are cleared around
 * each test to keep one test's events and handlers out of the next.
 */
package com.lanbeto.io;

import static com.lanbeto.io.TestChannels.EVENTS;
import static com.lanbeto.io.TestChannels.eventIds;
import static com.lanbeto.io.TestChannels.find;
import static com.lanbeto.io.TestChannels.query;
import static com.lanbeto.io.TestChannels.unique;
import static com.lanbeto.io.channel.EndpointEvents.EndpointStartPending;
import static com.lanbeto.io.channel.EndpointEvents.EndpointStartVetoed;
import static com.lanbeto.io.channel.EndpointEvents.EndpointStarted;
import static com.lanbeto.io.channel.EndpointEvents.EndpointStopPending;
import static com.lanbeto.io.channel.EndpointEvents.EndpointStopped;
import static com.lanbeto.io.channel.EndpointEvents.TraceEndpointHandleMessage;
import static com.lanbeto.io.channel.EndpointEvents.TraceEndpointReceiveMessage;
import static com.lanbeto.io.channel.EndpointEvents.TraceEndpointReceivePDU;
import static com.lanbeto.io.channel.EndpointEvents.TraceEndpointSendPDU;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.application.Address;
import com.lanbeto.application.Handler;
import com.lanbeto.application.Message;
import com.lanbeto.application.MessageHandler;
import com.lanbeto.application.ProcessingException;
import com.lanbeto.io.Endpoint.MessageType;
import com.lanbeto.io.Endpoint.TraceType;
import com.lanbeto.io.TestChannels.TestEndpoint;
import com.lanbeto.io.TestChannels.TestService;
import com.lanbeto.io.channel.administration.EndpointDelegateGroup;
import com.lanbeto.platform.ObjectNotUniqueError;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EndpointTest
{
    /**
     * Names of the handlers that accepted a message, in call order.
     */
    private final List<String> m_received = new ArrayList<String>();

    @BeforeEach
    void clearEvents()
    {
        EVENTS.clear();
    }

    /**
     * System handlers are process-wide, and one left set would change which handler answers in the
     * next test.
     */
    @AfterEach
    void clearSystemHandlers()
    {
        MessageHandler.setSystemHandler(null);
        Handler.setSystemHandler(null);
    }

    @Test
    void creatingEndpointsStoresDelegatesAndNode()
        throws Exception
    {
        TestEndpoint alone = new TestEndpoint(unique("alone"));
        TestService service = new TestService(unique("service"));
        TestEndpoint member = new TestEndpoint(service, unique("member"));

        // An endpoint made without a service stores an empty serviceName.
        assertEquals("", find(EndpointDelegate.class, "ByName", "name", alone.name).serviceName);
        assertEquals(service.name,
                     find(EndpointDelegate.class, "ByName", "name", member.name).serviceName);
        // Creating endpoints also stores a node record for the local node, found through the
        // primary key of the nested Node class; three endpoints still leave just one.
        assertEquals(1, query(Class.forName("com.lanbeto.io.Endpoint$Node"), "primary", "name",
                              System.getProperty("com.lanbeto.platform.node.name")).cardinality());
        // A repeated endpoint name is refused with ObjectNotUniqueError, with or without a
        // service.
        assertThrows(ObjectNotUniqueError.class, () -> new TestEndpoint(alone.name));
        assertThrows(ObjectNotUniqueError.class, () -> new TestEndpoint(service, member.name));
    }

    @Test
    void dispatchReachesLocalEndpoint()
        throws Exception
    {
        TestEndpoint endpoint = new TestEndpoint(unique("dispatch"));
        Message message = new Message("out");

        message.target = Address.forLocalEndpoint(endpoint.name);
        // A target on the local node reaches the endpoint's send path, lands in m_sent and counts
        // one outbound message.
        Endpoint.dispatch(message);

        assertEquals(List.of(message), endpoint.m_sent);
        assertEquals(1, Endpoint.getStatistics(endpoint.name).m_outboundMessages);
    }

    @Test
    void dispatchFailsWithoutTargetEndpointOrNode()
    {
        // The checks run in this order: a null target, then an endpoint name unknown on this node,
        // then an unknown node.
        Message message = new Message("out");
        assertEquals("Cannot dispatch message with null target.",
                     assertThrows(ChannelException.class, () -> Endpoint.dispatch(message)).getMessage());

        message.target = Address.forLocalEndpoint(unique("missing"));
        assertEquals("Cannot locate target endpoint " + message.target.endpointName + ".",
                     assertThrows(ChannelException.class, () -> Endpoint.dispatch(message)).getMessage());

        message.target = Address.forEndpoint("nowhere", "e");
        assertEquals("Cannot locate node nowhere.",
                     assertThrows(ChannelException.class, () -> Endpoint.dispatch(message)).getMessage());
    }

    @Test
    void receiveTriesHandlersInOrder()
        throws Exception
    {
        TestEndpoint endpoint = new TestEndpoint(unique("receive"));
        Message message = new Message(Address.forLocalEndpoint(endpoint.name), "in");

        // All four handlers are set, and each later receive first removes the one that answered
        // before. The recorded order is therefore the lookup order, and only the first handler
        // still set runs each time.
        endpoint.setMessageHandler(messageHandler("endpoint message handler"));
        MessageHandler.setSystemHandler(messageHandler("system message handler"));
        endpoint.setHandler(handler("endpoint handler"));
        Handler.setSystemHandler(handler("system handler"));

        Endpoint.receive(message);
        endpoint.setMessageHandler(null);
        Endpoint.receive(message);
        MessageHandler.setSystemHandler(null);
        Endpoint.receive(message);
        endpoint.setHandler(null);
        Endpoint.receive(message);
        Handler.setSystemHandler(null);
        // With none left the message is refused.
        assertEquals("No system message handler is set.",
                     assertThrows(ProcessingException.class, () -> Endpoint.receive(message)).getMessage());

        assertEquals(List.of("endpoint message handler", "system message handler",
                             "endpoint handler", "system handler"), m_received);
        // Every message is counted, handled or not.
        assertEquals(5, Endpoint.getStatistics(endpoint.name).m_inboundMessages);
    }

    @Test
    void receiveWithoutKnownSourceGoesToSystemHandlers()
        throws Exception
    {
        // A message without a source has no endpoint to ask, so only the system handlers are
        // tried.
        MessageHandler.setSystemHandler(messageHandler("system message handler"));
        Endpoint.receive(new Message("no source"));
        MessageHandler.setSystemHandler(null);
        Handler.setSystemHandler(handler("system handler"));
        // A source naming an endpoint that does not exist also goes straight to the system
        // handlers.
        Endpoint.receive(new Message(Address.forLocalEndpoint(unique("unknown")), "in"));
        Handler.setSystemHandler(null);

        assertEquals(List.of("system message handler", "system handler"), m_received);
        // No source and no system handler gives a ProcessingException.
        assertThrows(ProcessingException.class, () -> Endpoint.receive(new Message("in")));
    }

    @Test
    void receiveOnSessionUpdatesSessionStatistics()
        throws Exception
    {
        TestEndpoint endpoint = new TestEndpoint(unique("onSession"));
        endpoint.setMessageHandler(messageHandler("endpoint message handler"));
        // The session has to be added first, as the last check in the next test shows.
        endpoint.addSession("s1", "peer");

        // 5 is the byte count: the session row shows one inbound message in the seventh column and
        // 5 bytes in the ninth.
        Endpoint.receiveOnSession(new Message(Address.forLocalSession(endpoint.name, "s1"), "in"), 5);

        assertEquals(List.of("endpoint message handler"), m_received);
        String[] row = find(SessionDelegate.class, "ByName", "sessionName", endpoint.name + ":s1").display();
        assertEquals("1", row[6]);
        assertEquals("5", row[8]);
    }

    @Test
    void receiveOnSessionNeedsSessionAndKnownEndpoint()
        throws Exception
    {
        TestEndpoint endpoint = new TestEndpoint(unique("noSession"));
        endpoint.setMessageHandler(messageHandler("endpoint message handler"));

        // Rejected in turn: an endpoint address without a session, a message with no source and an
        // unknown endpoint. None of them reaches the handler, as the empty list shows.
        assertThrows(ChannelException.class, () -> Endpoint.receiveOnSession(
            new Message(Address.forLocalEndpoint(endpoint.name), "in"), 2));
        assertThrows(ChannelException.class, () -> Endpoint.receiveOnSession(new Message("in"), 2));
        assertThrows(ChannelException.class, () -> Endpoint.receiveOnSession(
            new Message(Address.forLocalSession(unique("unknown"), "s1"), "in"), 2));
        // A session the endpoint never added
        assertThrows(ChannelException.class, () -> Endpoint.receiveOnSession(
            new Message(Address.forLocalSession(endpoint.name, "s9"), "in"), 2));
        assertEquals(List.of(), m_received);
    }

    @Test
    void startStopAndStopSessionQueueEvents()
        throws Exception
    {
        TestEndpoint endpoint = new TestEndpoint(unique("lifecycle"));

        // stopSession queues no endpoint event of its own, so only the two pending and done pairs
        // appear, while the stop still reaches m_stoppedSessions.
        endpoint.start();
        endpoint.stop();
        endpoint.stopSession("s1");

        assertEquals(List.of(EndpointStartPending.ordinal(), EndpointStarted.ordinal(),
                             EndpointStopPending.ordinal(), EndpointStopped.ordinal()),
                     eventIds("endpoint"));
        assertEquals(List.of("s1"), endpoint.m_stoppedSessions);
    }

    @Test
    void startVetoIsQueuedAndRethrown()
    {
        TestEndpoint endpoint = new TestEndpoint(unique("veto"));
        endpoint.m_veto = new ChannelException(endpoint.name, "no start");

        // The veto is rethrown as the same object, the endpoint stays inactive and the queued
        // vetoed event carries its text.
        assertSame(endpoint.m_veto, assertThrows(ChannelException.class, endpoint::start));
        assertFalse(endpoint.isActive());
        assertEquals(List.of(EndpointStartPending.ordinal(), EndpointStartVetoed.ordinal()),
                     eventIds("endpoint"));
        assertTrue(EVENTS.get(1).contains("no start"));
    }

    @Test
    void sessionsAreAddedCountedAndRemoved()
        throws Exception
    {
        TestEndpoint endpoint = new TestEndpoint(unique("sessions"));

        endpoint.addSession("s1", "peer1");
        endpoint.addSession("s2", "peer2");
        // A second s1 throws, and the count stays at 2.
        assertThrows(ChannelException.class, () -> endpoint.addSession("s1", "again"));
        assertEquals(2, endpoint.getSessionCount());

        endpoint.incrementOutboundStatistics("s2", MessageType.ERROR, 3);
        endpoint.removeSession("s1");
        assertEquals(1, endpoint.getSessionCount());
        // After removal, s1 can be neither removed again nor counted against; a null message type
        // is rejected even for a live session.
        assertThrows(ChannelException.class, () -> endpoint.removeSession("s1"));
        assertThrows(ChannelException.class,
                     () -> endpoint.incrementInboundStatistics("s1", MessageType.BUSINESS, 1));
        assertThrows(ChannelException.class,
                     () -> endpoint.incrementOutboundStatistics("s2", null, 1));
    }

    @Test
    void traceLimitDecidesWhichMessagesAreTraced()
        throws Exception
    {
        TestEndpoint endpoint = new TestEndpoint(unique("trace"));
        Message flagged = new Message("flagged");
        flagged.enableTrace();

        // -1: only messages already flagged
        endpoint.send(new Message("plain"));
        endpoint.send(flagged);
        // The plain message left no trace event, and the flagged one gave one handle event on
        // send.
        assertEquals(List.of(TraceEndpointHandleMessage.ordinal()), eventIds("endpoint"));

        // N: the first N messages, which are flagged for later hops
        endpoint.m_traceLimit = 2;
        // The trace count is reset so the limit counts from here. Of the next three sends,
        // m_sent[2] and m_sent[3] are flagged and m_sent[4] is not.
        Endpoint.getStatistics(endpoint.name).m_traceCount = 0;
        for (int i = 0; i < 3; i++)
        {
            endpoint.send(new Message("plain"));
        }
        assertTrue(endpoint.m_sent.get(3).getTrace());
        assertFalse(endpoint.m_sent.get(4).getTrace());

        // 0: every message, inbound too
        endpoint.m_traceLimit = 0;
        EVENTS.clear();
        endpoint.setMessageHandler(messageHandler("endpoint message handler"));
        endpoint.send(new Message("plain"));
        // The inbound event follows the send's handle event, and receive adds no handle event of
        // its own.
        Endpoint.receive(new Message(Address.forLocalEndpoint(endpoint.name), "in"));
        // The PDU trace calls take the PDU as text, which ends the queued event's text.
        endpoint.traceInboundPdu("01 02");
        endpoint.traceOutboundPdu("03 04");
        assertEquals(List.of(TraceEndpointHandleMessage.ordinal(), TraceEndpointReceiveMessage.ordinal(),
                             TraceEndpointReceivePDU.ordinal(), TraceEndpointSendPDU.ordinal()),
                     eventIds("endpoint"));
        assertTrue(EVENTS.get(3).endsWith("03 04]"));
    }

    @Test
    void traceFlagsAreSetAndClearedOneByOne()
    {
        TestEndpoint endpoint = new TestEndpoint(unique("flags"));

        // Trace kinds are bit flags. With only Pdu set, the no-argument isTraceSet is false; once
        // Endpoint is set it is true.
        endpoint.setTraceFlag(TraceType.Pdu, true);
        assertTrue(endpoint.isTraceSet(TraceType.Pdu));
        assertFalse(endpoint.isTraceSet());
        endpoint.setTraceFlag(TraceType.Endpoint, true);
        endpoint.setTraceFlag(TraceType.Pdu, false);
        assertTrue(endpoint.isTraceSet());
        // The mask form is false once neither Pdu nor Session is set.
        assertFalse(endpoint.isTraceSet(TraceType.Pdu | TraceType.Session));
    }

    @Test
    void addToGroupCreatesGroupAndListsIt()
    {
        TestEndpoint first = new TestEndpoint(unique("grouped"));
        TestEndpoint second = new TestEndpoint(unique("grouped"));
        String groupA = unique("groupA");

        // Groups are created on first use; the fourth display column lists the endpoint's groups
        // joined by |, in the order added.
        first.addToGroup(groupA);
        first.addToGroup("b");
        second.addToGroup(groupA);

        assertEquals(groupA + "|b", find(EndpointDelegate.class, "ByName", "name", first.name).display("")[3]);
        // Two endpoints joining groupA still leave one group record.
        assertEquals(1, query(EndpointDelegateGroup.class, "ByName", "name", groupA).cardinality());
    }

    /**
     * Each handler built here only records its own name in m_received.
     */
    private MessageHandler messageHandler(String name)
    {
        return new MessageHandler()
        {
            @Override
            public void accept(Message message)
            {
                m_received.add(name);
            }
        };
    }

    private Handler handler(String name)
    {
        return new Handler()
        {
            @Override
            public void accept(Message message)
            {
                m_received.add(name);
            }
        };
    }
}
