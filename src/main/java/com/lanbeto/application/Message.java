package com.lanbeto.application;

import java.io.Serializable;
import java.util.Date;

/**
 * Encapsulates a universal in-process unicast message container. The sending and 
 * receiving endpoints are identified in source and target address fields. The 
 * attached payload is defined using an aggregate interface or complex object.
 */
public class Message
    implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Constructor override which permits a null source to be specified.
     *
     * @param payload The enclosed payload
     */
    public Message(Serializable payload)
    {
        // The timestamp is fixed at construction and never updated.
        dateCreated = new Date();
        source = null;
        m_payload = payload;
    }

    /**
     * Constructor override.
     *
     * @param source  The source address
     * @param payload The enclosed payload
     */
    public Message(Address source, Serializable payload)
    {
        dateCreated = new Date();
        this.source = source;
        m_payload = payload;
    }

    /**
     * Retrieves reference to enclosed payload.
     *
     * @return A reference to the specified payload object
     */
    public final Serializable getPayload()
    {
        return m_payload;
    }

    /**
     * Gets the current trace setting.
     *
     * @return The Boolean trace value.
     */
    public final Boolean getTrace()
    {
        // Never null, because it starts false and is only ever set to true or false.
        return m_trace;
    }

    /**
     * Enables the trace settings for a message.
     */
    public final void enableTrace()
    {
        // Endpoint also sets this once a message is traced, so later hops keep tracing it.
        m_trace = true;
    }

    /**
     * Disables the trace settings for a message.
     */
    public final void disableTrace()
    {
        m_trace = false;
    }

    /**
     * Override toString method to describe message fields
     * in a readable format
     *
     * @return String formatted 
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        // A null source, target or payload is left out of the text. The creation date is always
        // present.
        if (source != null)
        {
            sb.append("Source: ").append(source.toString()).append(", ");
        }
        
        if (target != null)
        {
            sb.append("Target: ").append(target.toString()).append(", ");
        }
        
        sb.append("Created: ").append(dateCreated.toString()).append(", ");

        if (m_payload != null)
        {
            sb.append("Payload: [").append(m_payload.toString()).append("]");
        }
        
        return sb.toString();
    }
    
    /**
     * The dateCreated field provides a timestamp as created at initialization
     */ 
    public final Date dateCreated;

    /**
     * The source message node name and endpoint name are mandatory in all receive
     * messages, but a channel session id is only required for
     * session oriented protocols.
     */
    public final Address source;

    /**
     * A target node specification is mandatory in all send messages.
     */
    public Address target;

    /**
     * The payload encapsulates the enclosed data to transfer in a specified 
     * interface or complex object
     */
    private Serializable m_payload;
    
    /**
     * The Boolean trace determines if the message should be traced or not.
     */
    private Boolean m_trace = false;
}
