package com.lanbeto.io;

import com.lanbeto.application.Handler;
import com.lanbeto.application.Message;
import com.lanbeto.application.MessageHandler;
import com.lanbeto.application.ProcessingException;
import com.lanbeto.internal.Pinned;
import com.lanbeto.io.channel.EndpointEvents;
import com.lanbeto.platform.CacheManager;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <code>Endpoint</code> class represents an abstract peer in a message 
 * channel.  Any source or sink of messages within the system must extend this 
 * class in order to perform message I/O.
 *
 * Instances of <code>Endpoint</code> are addressed by name.  From anywhere in the 
 * system, messages may be dispatched to an endpoint using the static dispatch
 * method, which routes them to the node hosting the target endpoint.
 */
@Managed
@KeyList
(
    keys = 
    {
        @Key(name = "ByName", fields = "name", unique = true, ordered = false),
        @Key(name = "ByService", fields = "serviceName", unique = false)
    }
)
public abstract class Endpoint
{
    /**
     * Message categories used for session statistics.
     */
    public enum MessageType {  BUSINESS, SESSION, ERROR }

    static final int TRACE_DISABLED = -1;

    /**
     * Dispatches a message to its target endpoint, locally or on the
     * node named in the target address.
     *
     * @param outbound - A Message to be sent through the named endpoint
     *
     * @exception ChannelException
     */ 
    public static void dispatch(Message outbound)
        throws ChannelException
    {
        // The node name needs no check here, because Address is built with a non-null node name.
        if ((outbound.target == null) || (outbound.target.endpointName == null))
        {
            throw new ChannelException("Endpoint", 
                                       "Cannot dispatch message with null target.");
        }                                       

        // A local target skips the cluster query and goes straight to the named endpoint.
        if (outbound.target.isLocal())
        {
            localDispatch(outbound);
        }
        else
        {
            KeyQuery<Node> kq;
            KeyFieldValueList kfvl;
            
            kq = new KeyManager().createKeyQuery(Node.class, "primary");
            kfvl = new KeyFieldValueList();
            kfvl.add("name", outbound.target.nodeName);

            // Cluster scope is needed to find Node records created on other nodes. A Node exists
            // only for nodes that have constructed an Endpoint (see Resources.initializeNode).
            kq.setQueryScope(QueryScope.QUERY_CLUSTER);
            kq.defineQuery(kfvl);
            Node node = kq.getSingleResult(LockMode.READLOCK);

            if (node != null)
            {
                node.dispatch(outbound);
            }
            else
            {
                throw new ChannelException(outbound.target.toString(),
                                           "Cannot locate node " + outbound.target.nodeName + ".");
            }
        }
    }

    /**
     * Receives a message through the source endpoint, or sends the message to the system 
     * handler for anonymous dispatch.
     *
     * @param inbound - A Message destined for the inbound traffic manager
     *
     * @exception ProcessingException
     */ 
    public static void receive(Message inbound)
        throws ProcessingException
    {
        if (inbound.source != null)
        {
            // Inbound messages are routed by the endpoint named in the source address, not the
            // target.
            Endpoint endpt = selectEndpoint(inbound.source.endpointName);

            if (endpt != null)
            {
                try
                {
                    /*
                     * No byte count is known here, so no session
                     * statistics are updated.
                     */
                    endpt.receive(inbound, 0);
                }
                catch (ChannelException ex)
                {
                    // Wrapped so that callers of this method only see ProcessingException.
                    throw new ProcessingException("Can't happen.", ex);
                }
                return;
            }
        }

        /*
         * Pass message to the system handler for dispatch.
         */
        MessageHandler messageHandler = MessageHandler.getSystemHandler();

        if (messageHandler != null)
        {
            messageHandler.accept(inbound);
        }
        else if (Handler.getSystemHandler() != null)
        {
            Handler.getSystemHandler().accept(inbound);
        }
        else
        {
            throw new ProcessingException("No system message handler is set.");
        }
    }

    /**
     * Delivers a message received on a session to the endpoint named in
     * the source address.
     *
     * @param inbound - A Message destined for the inbound traffic manager
     * @param bytesReceived - The number of bytes contained in the message
     *
     * @exception ChannelException if no session is given or the endpoint is unknown
     */ 
    public static void receiveOnSession(Message inbound, long bytesReceived)
        throws ProcessingException, ChannelException
    {
        // A session name is required here, unlike receive(Message). A missing source or session is
        // a ChannelException, not a fallback to the system handler.
        if (inbound.source != null && inbound.source.hasSession())
        {
            Endpoint endpt = selectEndpoint(inbound.source.endpointName);

            if (endpt != null)
            {
                /*
                 * 1.  Increment endpt inbound counter
                 * 2.  Increment endpt session session inbound counter
                 * 3.  Message received
                 */ 
                endpt.receive(inbound, bytesReceived);
            }
            else
            {
                throw new ChannelException
                    (inbound.source.endpointName,
                          "Invalid endpoint [" + inbound.source.endpointName +
                              "] specified in receiveOnSession");
            }
        }
        else
        {
            throw new ChannelException("Endpoint",
                                       "No inbound session specified in receiveOnSession().");
        }
    }
    
    /**
     * Dispatches the message on the local node.
     *
     * @param outbound The message.
     *
     * @throws ChannelException Thrown on a Channel Error.
     */
    private static void localDispatch(Message outbound)
        throws ChannelException
    {
        Endpoint endpt = selectEndpoint(outbound.target.endpointName);

        if (endpt != null)
        {
            endpt.send(outbound);
        }
        else
        {
            throw new ChannelException("Endpoint",
                                       "Cannot locate target endpoint " +
                                              outbound.target.endpointName + ".");
        }
    }
    
    /**
     * Endpoint constructor initializes the name and description, and provides
     * creation of the endpoint delegate object.
     *
     * @param name The endpoint name.
     *
     * @param description The endpoint description.
     */
    public Endpoint(String name, String description)
    {
        assert(name != null);
        this.name = name;
        this.description = description;
        // Created before the delegate, so queueEvent works even if the delegate already exists.
        m_eventService = new com.lanbeto.platform.event.Service();
        serviceName = null;
        m_messageHandler = null;

        // Makes sure this node's Node record exists, so other nodes can dispatch to it.
        Resources.initializeNode();
        
        try
        {
            // ObjectNotUniqueError means a delegate with this name already exists. The statistics
            // entry is then left alone and created lazily by getStatistics.
            new EndpointDelegate(name);
            EndpointStatistics.m_statistics.put(name, 
                    new EndpointStatistics());
        }
        catch (ObjectNotUniqueError err)
        {
            /* 
             * The object exists. No-op.
             */
        }
    }

    /**
     * Endpoint constructor initializes the name and description, and provides
     * creation of the endpoint delegate object associated with the given
     * service.
     *
     * @param service - A service instance to associate with the endpoint created by
     *                  this constructor.
     *
     * @param name - The endpoint name.
     *
     * @param description - The endpoint description.
     */
    public Endpoint(Service service, 
                    String name, 
                    String description)
    {
        assert(name != null);
        this.name = name;
        this.description = description;
        m_eventService = new com.lanbeto.platform.event.Service();
        // The service must be non-null, because its name is read here.
        serviceName = service.name;
        m_messageHandler = null;

        Resources.initializeNode();
        
        try
        {
            new EndpointDelegate(name,service.name);
            EndpointStatistics.m_statistics.put(name, new EndpointStatistics());
        }
        catch (ObjectNotUniqueError err)
        {
            /* 
             * The object exists. No-op.
             */
        }
    }

    /**
     * Adds the endpoint to a named group through its delegate object.
     *
     * @param groupName - The group name to which the endpoint
     *        is to be added.
     */
    public final void addToGroup(String groupName)
    {
        KeyQuery<EndpointDelegate> kq;
        KeyFieldValueList kfvl;
        EndpointDelegate del;

        kq = new KeyManager().createKeyQuery(EndpointDelegate.class, "ByName");
        kfvl = new KeyFieldValueList();
        kfvl.add("name", name);
        kq.defineQuery(kfvl);
        // A write lock, because the delegate is modified. The assert relies on the constructor
        // having created the delegate under this name.
        del = kq.getSingleResult(LockMode.WRITELOCK);

        assert(del != null);
        del.addToGroup(groupName);
    }
    
    /**
     * Allows a handler to be assigned to an endpoint, or removed
     * by passing null.
     *
     * @param handler The handler receiving messages from this endpoint
     */
    public final void setHandler(Handler handler)
    {
        if (handler == null)
        {
            // ConcurrentHashMap rejects null values, so a null handler removes the entry instead.
            // Entries are looked up by a message's source endpoint name.
            Resources.handlers.remove(name);
        }
        else
        {
            Resources.handlers.put(name, handler);
        }
    }

    /**
     * Allows a message handler to be assigned to an endpoint, which
     * will receive all messages formed by application logic.
     *
     * @param messageHandler The handler.
     */
    public final void setMessageHandler(MessageHandler messageHandler)
    {
        m_messageHandler = messageHandler;
    }

    /**
     * Allows the currently set endpoint handler to be accessed.
     *
     * @return MessageHandler  The previously set message handler or null if 
     *                         one was not set.
     */
    public final MessageHandler getMessageHandler()
    {
        return m_messageHandler;
    }

    /**
     * The start method requests the endpoint to start processing inbound
     * and outbound messages.
     *
     * @exception ChannelException if the concrete implementation vetoes the start
     */
    public final void start()
        throws ChannelException
    {
        // The pending event is queued before onStart. On a veto the vetoed event is queued and the
        // exception rethrown, so Started is queued only on success.
        queueEvent(EndpointEvents.EndpointStartPending, "start() invoked");

        try
        {
            onStart();
        }
        catch (ChannelException exc)
        {
            queueEvent(EndpointEvents.EndpointStartVetoed, 
                                exc.toString());
            throw exc;
        }

        queueEvent(EndpointEvents.EndpointStarted, "start() invoked");
    }
    
    /**
     * To be implemented by concrete classes
     */
    protected abstract void onStart()
        throws ChannelException;

    /**
     * Stop processing messages by invoking the concrete implementation
     * and queue the stop events.
     *
     * @exception ChannelException
     */
    public final void stop()
        throws ChannelException
    {
        queueEvent(EndpointEvents.EndpointStopPending, "stop() invoked");
        // If onStop throws, the Stopped event is not queued.
        onStop();
        queueEvent(EndpointEvents.EndpointStopped, "stop() invoked");
    }
    
    /**
     * To be implemented by concrete classes
     *
     * @exception ChannelException
     */
    protected abstract void onStop()
        throws ChannelException;

    /**
     * Stops the session with the given sessionId.  The onStopSession
     * method implements a derived class specific action.
     *
     * @param sessionId - The session identifier
     *
     * @exception ChannelException
     */
    public final void stopSession(String sessionId)
        throws ChannelException
    {
        onStopSession(sessionId);
    }

    /**
     * To be implemented by concrete classes to stop a session.
     *
     * @param sessionId - The session identifier
     *
     * @exception ChannelException
     */
    protected abstract void onStopSession(String sessionId)
        throws ChannelException;

    /**
     * Indicates whether the endpoint is active.
     *
     * @return true if the endpoint is active
     */
    public abstract boolean isActive();

    /**
     * An inbound message is received and passed to the endpoint message
     * handler, the system message handler, the endpoint handler or the
     * system handler, in that order of preference.
     *
     * @param inbound A Message destined for the inbound traffic manager
     * @param bytesReceived The number of bytes contained in the message
     *
     * @exception ProcessingException
     */ 
    public final void receive(Message inbound, long bytesReceived)
        throws ProcessingException, ChannelException
    {
        String handlerType;
        EndpointStatistics statistics = getStatistics(name);

        // Counted before any handler is found, so a message with no handler still increments the
        // inbound count.
        statistics.m_inboundMessages++;
        // Session statistics are updated only when a byte count is supplied and the source has a
        // session.
        if (bytesReceived > 0 && inbound.source.hasSession())
        {
            incrementInboundStatistics(inbound.source.sessionName,
                                       MessageType.BUSINESS,
                                       bytesReceived);
        }
        
        Handler handler = null;     
        MessageHandler messageHandler = m_messageHandler;
        handlerType = "endpoint message handler";

        // The preference order is: endpoint MessageHandler, system MessageHandler, Handler
        // registered for the source endpoint name, then system Handler.
        if (messageHandler == null)
        {
            messageHandler = MessageHandler.getSystemHandler();
            handlerType = "system message handler";
        }

        if (messageHandler != null)
        {
            if (checkTraceFlag(inbound, statistics))
            {
                queueEvent(EndpointEvents.TraceEndpointReceiveMessage, 
                        handlerType);
            }
            messageHandler.accept(inbound);
        }
        else
        {
            handler = Resources.handlers.get(inbound.source.endpointName);

            if (handler == null)
            {
                handler = Handler.getSystemHandler();
                handlerType = "system message handler";
            }
    
            if (handler != null)
            {
                if (checkTraceFlag(inbound, statistics))
                {
                    queueEvent(EndpointEvents.TraceEndpointReceiveMessage,
                            handlerType);
                }
    
                handler.accept(inbound);
            }
        }
        
        // Thrown only after all four handler sources were empty.
        if ((messageHandler == null) && (handler == null))
        {
            throw new ProcessingException("No system message handler is set.");
        }
    }

    /**
     * Sends the outbound message on the endpoint.
     *
     * @param outbound The outbound Message to process
     *
     * @exception ChannelExcption
     */
    @Pinned
    public final void send(Message outbound) 
        throws ChannelException
    {
        EndpointStatistics statistics = getStatistics(name);

        // Trace is decided before counting. The outbound count rises even when onSend then throws.
        if (checkTraceFlag(outbound, statistics))
        {
            queueEvent(EndpointEvents.TraceEndpointHandleMessage);
        }

        statistics.m_outboundMessages++;
        onSend(outbound);
    }
    
    /**
     * To be implemented by concrete classes
     * 
     * @param outbound The outbound Message to process
     * 
     * @exception ChannelExcption
     */
    protected abstract void onSend(Message outbound) 
        throws ChannelException;

    /**
     * Indicates whether the endpoint is locked.
     */
    public final boolean isLocked()
    {
        return m_isLocked;
    }

    /**
     * Returns the number of sessions currently active.
     *
     * @return The number of currently active sessions.
     */
    public final long getSessionCount()
    {
        KeyQuery<SessionDelegate> kq;
        KeyFieldValueList kfvl;

        kq = new KeyManager().createKeyQuery(SessionDelegate.class, "ByEndpoint");
        kfvl = new KeyFieldValueList();
        kfvl.add("endpointName", name);
        kq.defineQuery(kfvl);

        // Counts SessionDelegate records keyed by this endpoint's name.
        return kq.cardinality();
    }

    /**
     * A generic method to trace a PDU.  Concrete classes may implement
     * more specific methods to trace subsets of the PDU.
     *
     * @param traceData - The hex dump data to trace
     */
    protected final void traceInboundPdu(String traceData)
    {
        queueEvent(EndpointEvents.TraceEndpointReceivePDU, traceData);
    }

    /**
     * A generic method to trace a PDU.  Concrete classes may implement
     * more specific methods to trace subsets of the PDU.
     *
     * @param traceData - The hex dump data to trace
     */
    protected final void traceOutboundPdu(String traceData)
    {
        queueEvent(EndpointEvents.TraceEndpointSendPDU, traceData);
    }

    /**
     * Adds a new session object to the endpoint.
     *
     * @param sessionId The sessionId received on the message
     * @param resource The remote resource or sending device
     *
     * @exception ChannelException if the sessionId already exists on this endpoint
     */
    protected final void addSession(String sessionId, 
                                    String resource) 
                       throws ChannelException
    {
        // Write-locking the endpoint serializes session adds and removes on it within the
        // transaction.
        Transaction.writeLockObject(this);

        try
        {
            new SessionDelegate(name, sessionId, resource);
        }
        catch (ObjectNotUniqueError err)
        {
            /*
             * Object already exists.
             */
            throw new ChannelException(name, 
                                       "Duplicate sessionId " + sessionId + " on endpoint " + name + ".", 
                                       err);
        }
    }

    /**
     * Removes a session with the specified sessionId from the
     * endpoint.
     *
     * @param sessionId The sessionId of the session to remove
     *
     * @exception ChannelException
     */
    protected final void removeSession(String sessionId)
                            throws ChannelException
    {
        Transaction.writeLockObject(this);
        SessionDelegate.removeSession(name, sessionId);
    }
    
    /**
     * Updates the inbound statistics of a session.
     *
     * @param sessionId - Session id receiving the inbound message
     * @param messageType - Any of the following enumerations:
     *                         MessageType.BUSINESS
     *                         MessageType.SESSION
     *                         MessageType.ERROR
     * @param bytesReceived - The number of bytes received on the connection
     *
     * @exception ChannelException
     */
    protected final void incrementInboundStatistics(String sessionId,
                                                    MessageType messageType, 
                                                    long bytesReceived)
                                 throws ChannelException
    {
        SessionDelegate.incrementInboundStatistics(name, 
                                                   sessionId,
                                                   messageType, 
                                                   bytesReceived);
    }

    /**
     * Updates the outbound statistics of a session.
     *
     * @param sessionId - Session id sending the outbound message
     * @param messageType - Any of the following enumerations:
     *                         MessageType.BUSINESS
     *                         MessageType.SESSION
     *                         MessageType.ERROR
     * @param bytesSent - The number of bytes written to the sender
     *
     * @exception ChannelException
     */
    protected final void incrementOutboundStatistics(String sessionId, 
                                                     MessageType messageType, 
                                                     long bytesSent)
                                 throws ChannelException
    {
        SessionDelegate.incrementOutboundStatistics(name, 
                                                    sessionId,
                                                    messageType, 
                                                    bytesSent);
    }
    
    /**
     * Tests whether the given trace flag is set.
     * 
     * @param traceFlag The flag identifying the trace type.
     * 
     * @return The Boolean indicating whether tracing is set or not.
     */
    protected final boolean isTraceSet(int traceFlag)
    {
        // Bitwise test. For example, flags 0x5 (Endpoint|Pdu) give true for Endpoint and false for
        // Session (0x2).
        return ((m_traceFlags & traceFlag) != 0);
    }

    /**
     * Checks whether endpoint tracing is set.
     */
    protected final boolean isTraceSet()
    {
        return isTraceSet(TraceType.Endpoint);
    }

    /**
     * Processes a lock request by invoking onLock and queueing the
     * lock events.  A veto from onLock leaves the endpoint unlocked.
     */
    void lock()
        throws ChannelException
    {
        queueEvent(EndpointEvents.EndpointLockPending, "lock() invoked.");

        try 
        {
            // m_isLocked changes only if onLock returns normally. A veto is reported through the
            // vetoed event alone and not rethrown.
            onLock();
            m_isLocked = true;
        }
        catch (ChannelException excep)
        {
            queueEvent(EndpointEvents.EndpointLockVetoed, excep.toString());
            return;
        }

        queueEvent(EndpointEvents.EndpointLocked, "lock() invoked.");
    }
    
    /**
     * The onLock may be overriden in order to change the behavior of the
     * endpoint when the lock method is invoked.
     *
     * @exception ChannelException to veto the lock
     */
    protected void onLock()
        throws ChannelException
    {
        // No-op
    }

    /**
     * Processes an unlock request by invoking onUnlock and queueing the
     * unlock events.  A veto from onUnlock leaves the endpoint locked.
     *
     * @exception ChannelException
     */
    void unlock()
        throws ChannelException
    {
        queueEvent(EndpointEvents.EndpointUnlockPending, "unlock() invoked.");

        try
        {
            // A veto leaves m_isLocked true, is reported through the vetoed event alone and is not
            // rethrown.
            onUnlock();
            m_isLocked = false;
        }
        catch (ChannelException excep)
        {
            queueEvent(EndpointEvents.EndpointUnlockVetoed, excep.toString());
            return;
        }

        queueEvent(EndpointEvents.EndpointUnlocked, "unlock() invoked.");
    }
    
    /**
     * The onUnlock may be overriden in order to change the behavior of the
     * endpoint when the unlock method is invoked.
     *
     * @exception ChannelException to veto the unlock
     */
    protected void onUnlock()
        throws ChannelException
    {
        // No-op
    }
    
    /**
     * Sets or clears a trace flag.
     * 
     * @param traceFlag The trace option identifier.
     * @param enable Boolean value.
     */
    void setTraceFlag(int traceFlag, final boolean enable)
    {
        // For example, flags 0x1 with enable for Pdu become 0x5. Disabling Endpoint then leaves
        // 0x4.
        if (enable)
            m_traceFlags |= traceFlag;
        else
            m_traceFlags &= ~traceFlag;
            
    }

    /**
     * Trace flag masks.  System definitions occupy the lower bits.
     */
    protected interface TraceType 
    {
        public static final int Endpoint    = 0x00000001;
        public static final int Session     = 0x00000002;
        public static final int Pdu         = 0x00000004;
        /**
         * All covers the low eight bits, which are reserved for these system flags.
         */
        public static final int All         = 0x000000FF;
    }

    private MessageHandler m_messageHandler;
    public final String name;
    public final String description;
    // -1 traces only messages already flagged. 0 traces every message. N traces the first N
    // messages, then only flagged ones (see checkTraceFlag).
    int m_traceLimit = TRACE_DISABLED;

    /**
     * The field listed below indicates the service name with which
     * the endpoint is associated.
     */
    final String serviceName;

    private int m_traceFlags;
    private boolean m_isLocked;
    private com.lanbeto.platform.event.Service m_eventService;
        
    /**
     * Queues an endpoint event.
     *
     * @param eventId The event identifier.
     *
     */
    private void queueEvent(EndpointEvents eventId)
    {
        // The event id is the enum ordinal, so reordering EndpointEvents changes the ids emitted.
        m_eventService.queueEvent("endpoint",
                eventId.ordinal(),
                this,
                new String[]{name,
                name});
    }

    /**
     * Queues an endpoint event with attached data.
     *
     * @param eventId The event identifier.
     * @param data - The attachment data to be logged with the specific event.
     *
     */
    private void queueEvent(EndpointEvents eventId, String data)
    {
        m_eventService.queueEvent("endpoint",
                eventId.ordinal(),
                this,
                new String[]{name,
                name,
                data});
    }

    private Boolean checkTraceFlag(Message message, EndpointStatistics statistics)
    {
        // With the default -1, the count test is false, so only flagged messages are traced. With
        // limit 3, the first three messages are traced. Every traced message increments the count
        // and is flagged, so later hops trace it too.
        boolean doTrace = (m_traceLimit == 0 ||
                           statistics.m_traceCount < m_traceLimit ||
                           message.getTrace());
        if (doTrace)
            {
                message.enableTrace();
                statistics.m_traceCount++;
            }
        return doTrace;
    }

    private static final String m_localNodeName = 
        System.getProperty("com.lanbeto.platform.node.name");
    
    /**
     * A private helper method to find a matching endpoint by name.
     *
     * @param name - The name of the endpoint resource being referenced
     *
     * @return Endpoint - An endpoint instance matching the name or null if it could not be found
     */
    private static Endpoint selectEndpoint(String name)
    {
        KeyQuery<Endpoint> kq;
        KeyFieldValueList kfvl;

        kq = new KeyManager().createKeyQuery(Endpoint.class, "ByName");
        kfvl = new KeyFieldValueList();
        kfvl.add("name", name);
        kq.defineQuery(kfvl);

        // Returns null when no endpoint has this name. The ByName key is unique.
        return kq.getSingleResult(LockMode.READLOCK);
    }
    
    /**
     * A private class holding the static resources for the
     * endpoint class.
     */
    private static class Resources
    {
        private static void initializeNode()
        {
            // Runs once per class loader. It finds or creates the Node record for the local node
            // name.
            if (localNode == null)
            {
                final KeyQuery<Node> kq = new KeyManager().createKeyQuery(Node.class, "primary");
                final KeyFieldValueList kfvl = new KeyFieldValueList();

                kfvl.add("name", m_localNodeName);
                kq.defineQuery(kfvl);
                localNode = kq.getOrCreateSingleResult(LockMode.NOLOCK, null);
                
                final CacheManager.Cache cache = 
                    CacheManager.getOrCreateCache(Node.class.getName());
                
                /*
                 * Add the Node class to the cache and cache all of it.
                 */
                cache.addClass(Node.class);
                // Sizes the cache to hold every Node instance, so dispatch lookups by node name
                // can be served from cache.
                cache.setSizePercent(100);
            }
        }
        
        /*
         * The in-process endpoint handler table
         */
        private static Map<String, Handler> handlers =
                        new ConcurrentHashMap<String, Handler>();
        
        /**
         * The in-process node reference
         */
        private static Node localNode = null;
    }

    /**
     * A managed object per node, keyed by node name, used to dispatch
     * messages to endpoints on that node.
     */
    @Managed
    @Key(name       = "primary", fields  = "name", unique = true, ordered = false)
    private static class Node
    {
        /**
         * The name is the unique primary key, so there is one Node per node name.
         */
        private Node(@KeyField(fieldName = "name") String name)
        {
            this.name = name;
        }
        
        private void dispatch(final Message message)
            throws ChannelException
        {
            // Delivery on the found Node uses the same local path as a local target.
            Endpoint.localDispatch(message);
        }
        
        /**
         * The name of the node.
         */
        private final String name;
    }

    /**
     * Retrieves the statistics class associated with the named
     * endpoint.  If the endpoint is not found, then a new
     * statistics record is added.
     *
     * @param endpointName - The endpoint name for which statistics are
     *                       to be retrieved.
     */
    static EndpointStatistics getStatistics(String endpointName)
    {
        EndpointStatistics retval = EndpointStatistics.m_statistics.get(endpointName);

        if (retval == null)
        {
            // Created on demand, so callers never get null; a record another thread stored first is
            // kept. Counters live only in this process's map and are not shared with other nodes.
            EndpointStatistics.m_statistics.putIfAbsent(endpointName, new EndpointStatistics());
            retval = EndpointStatistics.m_statistics.get(endpointName);
        }

        assert(retval != null);
        return retval;
    }

    /**
     * Per-endpoint message and trace counters.
     */
    static class EndpointStatistics
    {
        int m_traceCount;
        long m_outboundMessages;
        long m_inboundMessages;
        private static ConcurrentHashMap<String, EndpointStatistics> m_statistics =
                                           new ConcurrentHashMap<String, EndpointStatistics>();
    }
    
}
