/*
 * Checks a Message's payload, its null default source, turning the trace flag on and off, and the
 * field order of its text form.
 */
package com.lanbeto.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessageTest
{
    @Test
    void messageCarriesPayloadAddressesAndTrace()
    {
        Message anonymous = new Message("hello");
        Message message = new Message(Address.forEndpoint("A", "e"), "hello");

        assertNull(anonymous.source);
        assertEquals("hello", anonymous.getPayload());
        assertFalse(message.getTrace());
        message.enableTrace();
        assertTrue(message.getTrace());
        message.disableTrace();
        assertFalse(message.getTrace());

        message.target = Address.forSession("B", "f", "s");
        // dateCreated is read from the message itself, so the expected text does not depend on the
        // clock.
        String created = "Created: " + message.dateCreated + ", ";
        assertEquals("Source: A[:e:*], Target: B[:f:s], " + created + "Payload: [hello]",
                     message.toString());
        // With no addresses and a null payload, only the creation part is left, trailing comma and
        // space included.
        Message empty = new Message(null);
        assertEquals("Created: " + empty.dateCreated + ", ", empty.toString());
    }
}
