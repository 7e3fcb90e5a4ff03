package com.lanbeto.application;

import java.io.Serializable;

/**
 * An immutable message endpoint address object consisting
 * of a node name, an endpoint(channel) name, and optionally
 * a channel session id.
 */
public final class Address
    implements Serializable
{
    /**
     * Creates an Address.
     *
     * @param nodeName Receiving or sending node name
     * @param endpointName Receiving or sending endpoint name
     * @param sessionName Receiving or sending session name (nullable)
     *
     * @return new Address
     */
    public static Address forSession(String nodeName, 
                                     String endpointName, 
                                     String sessionName)
    {
        return new Address(nodeName, endpointName, sessionName);
    }
    
    /**
     * Creates an Address without a session name.
     *
     * @param nodeName Receiving or sending node name
     * @param endpointName Receiving or sending endpoint name
     *
     * @return new Address
     */
    public static Address forEndpoint(String nodeName, String endpointName)
    {
        return new Address(nodeName, endpointName, null);
    }

    /**
     * Creates a local node Address.
     *
     * @param endpointName Receiving or sending endpoint name
     * @param sessionName Receiving or sending session name
     *
     * @return new Address
     */
    public static Address forLocalSession(String endpointName,
                                          String sessionName)
    {
        // The local node name is read once from the node-name system property when the class
        // loads. Later changes to the property are not seen.
        return new Address(m_localNodeName, endpointName, sessionName);
    }

    /**
     * Creates a local node Address without a session name.
     *
     * @param endpointName Receiving or sending endpoint name
     *
     * @return new Address
     */
    public static Address forLocalEndpoint(String endpointName)
    {
        return new Address(m_localNodeName, endpointName, null);
    }

    /**
     * Converts the address to a string descriptor.
     *
     * @return the formatted string representation
     */
    public String toString()
    {
        // Produces "node[:endpoint:session]", or "node[:endpoint:*]" when there is no session. For
        // example, node A and endpoint e with no session give "A[:e:*]". This relies on nodeName
        // being non-null.
        StringBuilder sb = new StringBuilder(nodeName);

        sb.append("[:");
        sb.append(endpointName);
        if (sessionName != null)
        {
            sb.append(":");
            sb.append(sessionName);
            sb.append("]");
        }
        else
        {
            sb.append(":*]");
        }
        return sb.toString();
    }

    /**
     * Estabilishes Address equality.
     *
     * @param obj an Addess object
     *
     * @return true if the addresses have identical values
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if ((obj == null) || !(obj instanceof Address))
        {
            return false;
        }

        Address addr = (Address)obj;
        
        // Two nulls count as equal, so an endpoint-only address never equals an address for the
        // same endpoint that has a session.
        return (compareStrings(nodeName, addr.nodeName) && 
                compareStrings(endpointName, addr.endpointName) &&
                compareStrings(sessionName, addr.sessionName));
    }

    /**
     * Provides an Address hashCode.
     *
     * @return The Address hashcode.
     */
    public int hashCode()
    {
        // Expands to ((5*53 + h(node))*53 + h(endpoint))*53 + h(session), where a null field adds
        // 0. This keeps it consistent with equals.
        int hash = 5;
        
        hash = 53 * hash + ((this.nodeName != null) ? this.nodeName.hashCode() : 0); 
        hash = 53 * hash + ((this.endpointName != null) ? this.endpointName.hashCode() : 0);
        hash = 53 * hash + ((this.sessionName != null) ? this.sessionName.hashCode() : 0);

        return hash;
    }

    /**
     * Null safe string comparision routine.
     *
     * @param s1 A string value from this Address object.
     * @param s2 A string value from another Address object.
     *
     * @return true if the string values are identical
     */
    private static boolean compareStrings(String s1, String s2)
    {
        return ((s1 == null) ? (s2 == null) : s1.equals(s2));
    }

    /**
     * Determines if the Address is for the local node.
     *
     * @return true if the nodeName refers to the current node
     */
    public final boolean isLocal()
    {
        // Compares against the same cached property value used by the forLocal factories.
        return nodeName.equals(m_localNodeName);
    }

    /**
     * Determines if the Address specifies a session or
     * identifies an endpoint exclusively.
     *
     * @return true if the sessionName is not null
     */
    public final boolean hasSession()
    {
        return sessionName != null;
    }

    private Address(String nodeName, String endpointName, String sessionName)
    {
        this.nodeName = nodeName;
        this.endpointName = endpointName;
        this.sessionName = sessionName;

        // Only checked when assertions are enabled. Without them, a null node name is stored and
        // fails later in toString or isLocal.
        assert(nodeName != null);
    }

    /**
     * Override clone method to prevent cloning.
     *
     * @throws CloneNotSupportedException always
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        // Always throws. All fields are final Strings, so sharing the instance is enough.
        throw new CloneNotSupportedException();
    }

    /**
     * The node name is mandatory.  The endpoint name identifies the
     * channel, and a channel session id is only required for
     * session oriented protocols.
     */
    public final String nodeName;
    public final String endpointName;
    public final String sessionName;

    private static final String m_localNodeName = 
            System.getProperty("com.lanbeto.platform.node.name");
}
