/*
 * Checks SessionManager with String values: adding and looking up ten sessions, rejecting a
 * duplicate id, and removing one. It also checks the order forEach visits after that removal and
 * round-robin serving by getAnySession.
 */
package com.lanbeto.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SessionManagerTest
{
    @Test
    void tracksSessionsPastItsFirstCapacity()
        throws Exception
    {
        SessionManager<String> manager = new SessionManager<String>();
        // A manager with no sessions answers null rather than throwing.
        assertNull(manager.getAnySession());

        for (int i = 0; i < 10; i++)
        {
            manager.addSession("s" + i, "v" + i);
        }
        // A duplicate id fails even with a different value, and the first value is kept, as the v3
        // in the iteration below shows.
        assertThrows(ChannelException.class, () -> manager.addSession("s3", "again"));

        assertEquals("v9", manager.getSession("s9"));
        assertTrue(manager.hasSession("s9"));
        assertEquals("v0", manager.removeSession("s0"));
        assertFalse(manager.hasSession("s0"));
        assertNull(manager.getSession("s0"));
        // Removing an id that is no longer present throws.
        assertThrows(ChannelException.class, () -> manager.removeSession("s0"));

        // The last session fills the hole the removed one left.
        List<String> expected = List.of("v9", "v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8");
        List<String> iterated = new ArrayList<String>();
        manager.forEach(iterated::add);
        assertEquals(expected, iterated);

        // Round robin over all sessions, then from the start again
        List<String> served = new ArrayList<String>();
        for (int i = 0; i < 10; i++)
        {
            served.add(manager.getAnySession());
        }
        assertEquals(expected, served.subList(0, 9));
        // The tenth call wraps round: after the nine sessions, serving starts again at the first
        // slot, which now holds v9.
        assertEquals("v9", served.get(9));
    }
}
