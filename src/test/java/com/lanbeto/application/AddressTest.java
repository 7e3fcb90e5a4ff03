/*
 * Checks how Address prints and whether it carries a session. Also checks that local addresses use
 * the node named by the com.lanbeto.platform.node.name property, and that equality and hash code
 * depend on node, endpoint and session.
 */
package com.lanbeto.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AddressTest
{
    @Test
    void addressesNameNodeEndpointAndSession()
    {
        Address session = Address.forSession("A", "e", "s");
        Address endpoint = Address.forEndpoint("A", "e");

        assertEquals("A[:e:s]", session.toString());
        // An endpoint-only address prints * in the session place.
        assertEquals("A[:e:*]", endpoint.toString());
        assertTrue(session.hasSession());
        assertFalse(endpoint.hasSession());
        assertFalse(session.isLocal());

        // The local node is the one named on the java command line.
        String node = System.getProperty("com.lanbeto.platform.node.name");
        assertEquals(Address.forSession(node, "e", "s"), Address.forLocalSession("e", "s"));
        assertEquals(Address.forEndpoint(node, "e"), Address.forLocalEndpoint("e"));
        assertTrue(Address.forLocalEndpoint("e").isLocal());

        assertEquals(Address.forSession("A", "e", "s"), session);
        assertEquals(session.hashCode(), Address.forSession("A", "e", "s").hashCode());
        // Same node and endpoint, but only one has a session, so the two differ.
        assertNotEquals(endpoint, session);
        assertNotEquals(Address.forSession("A", "e", "t"), session);
        assertNotEquals(Address.forSession("B", "e", "s"), session);
    }
}
