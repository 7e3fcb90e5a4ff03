/*
 * Builds one loopback service and endpoint, puts both in a group, then fetches their managed
 * delegates by the unique ByName key and starts them through those delegates. Each argument
 * becomes a message addressed to the local endpoint. Endpoint.dispatch hands it to the endpoint's
 * onSend, which adds the single session on first use and feeds the payload back in through
 * Endpoint.receiveOnSession to the handler set in main. The handler is set before the first
 * dispatch, because an inbound message with no handler at all ends in a ProcessingException. The
 * delegate rows are printed only after every message has gone round.
 */
package com.lanbeto.example;

import com.lanbeto.application.Address;
import com.lanbeto.application.Message;
import com.lanbeto.application.MessageHandler;
import com.lanbeto.application.ProcessingException;
import com.lanbeto.io.ChannelException;
import com.lanbeto.io.Endpoint;
import com.lanbeto.io.EndpointDelegate;
import com.lanbeto.io.Service;
import com.lanbeto.io.ServiceDelegate;
import com.lanbeto.io.SessionDelegate;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.switchadmin.PluginResult;

/**
 * Does the host's part for a loopback channel: creates a service and an endpoint, starts them
 * through their administration delegates as the admin tool would, dispatches one message per
 * argument, which the endpoint hands back in on a session, and prints the delegates' display rows.
 */
public final class LoopbackExample
{
    /**
     * Delegate lookups below match on this exact name, so the constructor argument and the query
     * value have to agree.
     */
    private static final String SERVICE = "loopback";
    private static final String ENDPOINT = "loopback-endpoint";
    private static final String GROUP = "examples";

    /**
     * Runs the example.
     *
     * @param args the message payloads
     *
     * @throws Exception if a step fails
     */
    public static void main(String[] args)
        throws Exception
    {
        // With no payloads, exits with status 2 before any service or endpoint record is created.
        if (args.length == 0)
        {
            System.err.println("usage: LoopbackExample PAYLOAD...");
            System.exit(2);
        }

        Service service = new LoopbackService(SERVICE);
        // Passing the service links the endpoint to it, so the endpoint delegate's serviceName is
        // "loopback" rather than empty.
        Endpoint endpoint = new LoopbackEndpoint(service, ENDPOINT);

        service.addToGroup(GROUP);
        endpoint.addToGroup(GROUP);

        // The delegates exist as soon as the service and endpoint are constructed, and find
        // fetches each one's single record.
        ServiceDelegate serviceDelegate = find(ServiceDelegate.class, "ByName", "name", SERVICE);
        EndpointDelegate endpointDelegate = find(EndpointDelegate.class, "ByName", "name", ENDPOINT);
        OutParameter<String> error = new OutParameter<String>();

        // If the service start fails, || skips the endpoint start, so the endpoint stays unstarted
        // and error holds the service's failure text.
        if (serviceDelegate.start(error) != PluginResult.PluginOk ||
            endpointDelegate.start(error) != PluginResult.PluginOk)
        {
            throw new IllegalStateException(error.getValue());
        }

        // Without this handler, and with no system handler, each received message ends in a
        // ProcessingException, which onSend turns into a ChannelException thrown out of dispatch.
        endpoint.setMessageHandler(new MessageHandler()
        {
            @Override
            public void accept(Message message)
            {
                // source is the session address built in onSend, printed like
                // node[:loopback-endpoint:loop].
                System.out.println("Received: " + message.getPayload() + " from " + message.source);
            }
        });

        for (String payload : args)
        {
            Message message = new Message(payload);
            // A target with no session: dispatch finds the endpoint by name on this node and
            // counts the message as outbound.
            message.target = Address.forLocalEndpoint(ENDPOINT);
            Endpoint.dispatch(message);
        }

        // An empty filter returns the row whatever the state; a state such as "Started" gives an
        // empty array when it does not match.
        System.out.println("Endpoint: " + String.join(" | ", endpointDelegate.display("")));
        System.out.println("Service:  " + String.join(" | ", serviceDelegate.display("")));
        // ByEndpoint is not unique, so session records come back as a list; here it holds only
        // "loop", because onSend adds that session once.
        KeyQuery<SessionDelegate> sessions = query(SessionDelegate.class, "ByEndpoint",
                                                   "endpointName", ENDPOINT);
        for (SessionDelegate session : sessions.getResults(LockMode.READLOCK))
        {
            System.out.println("Session:  " + String.join(" | ", session.display()));
        }
    }

    /**
     * For unique keys, where the query matches a single record.
     */
    private static <T> T find(Class<T> type, String key, String field, String value)
    {
        return query(type, key, field, value).getSingleResult(LockMode.READLOCK);
    }

    /**
     * Builds a query on the named key with one field equal to value; callers then choose
     * getSingleResult or getResults.
     */
    private static <T> KeyQuery<T> query(Class<T> type, String key, String field, String value)
    {
        KeyQuery<T> kq = new KeyManager().createKeyQuery(type, key);
        KeyFieldValueList kfvl = new KeyFieldValueList();

        kfvl.add(field, value);
        kq.defineQuery(kfvl);
        return kq;
    }

    /**
     * A service with nothing to open: it is active between start and stop.
     */
    private static final class LoopbackService
        extends Service
    {
        /**
         * The only state the service keeps; isActive reports it.
         */
        private boolean m_active;

        /**
         * The second argument is the description shown in the delegate's display row.
         */
        LoopbackService(String name)
        {
            super(name, "Loopback service");
        }

        @Override
        protected void onStart()
        {
            m_active = true;
        }

        @Override
        protected void onStop()
        {
            m_active = false;
        }

        @Override
        public boolean isActive()
        {
            return m_active;
        }

        @Override
        protected void onStopListener(String listenerId)
        {
            // No listeners
        }
    }

    /**
     * An endpoint that hands each outbound message back in on its one session.
     */
    private static final class LoopbackEndpoint
        extends Endpoint
    {
        /**
         * Local name of the only session; its session record is named after the endpoint, a colon
         * and this name.
         */
        private static final String SESSION = "loop";
        private boolean m_active;
        /**
         * Tracks whether SESSION has been added, since adding the same session name twice throws
         * ChannelException.
         */
        private boolean m_sessionOpen;

        LoopbackEndpoint(Service service, String name)
        {
            super(service, name, "Loopback endpoint");
        }

        @Override
        protected void onStart()
        {
            m_active = true;
        }

        @Override
        protected void onStop()
        {
            m_active = false;
        }

        @Override
        public boolean isActive()
        {
            return m_active;
        }

        @Override
        protected void onStopSession(String sessionId)
            throws ChannelException
        {
            // Clearing the flag lets the next send add the session again.
            removeSession(sessionId);
            m_sessionOpen = false;
        }

        @Override
        protected void onSend(Message outbound)
            throws ChannelException
        {
            if (!m_sessionOpen)
            {
                // "loopback" is the peer shown in the session's display row.
                addSession(SESSION, "loopback");
                m_sessionOpen = true;
            }

            // The inbound copy names the session as its source, which receiveOnSession requires;
            // an address without a session, or a session never added, is rejected.
            Message inbound = new Message(Address.forLocalSession(name, SESSION),
                                          outbound.getPayload());
            try
            {
                // The payload's character count is the byte count added to the session's inbound
                // statistics, so "hello" adds 5.
                Endpoint.receiveOnSession(inbound, outbound.getPayload().toString().length());
            }
            catch (ProcessingException ex)
            {
                // Handler failures leave onSend as a ChannelException carrying this endpoint's
                // name and the original cause.
                throw new ChannelException(name, ex.getMessage(), ex);
            }
        }
    }
}
