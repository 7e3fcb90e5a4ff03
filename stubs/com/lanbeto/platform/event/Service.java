/*
 * Stand-in for the managed-object platform's event service, which is not available here. Events are
 * written through java.util.logging instead of being queued.
 */
package com.lanbeto.platform.event;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Queues platform events.
 */
public class Service {
    private static final Logger m_logger = Logger.getLogger("com.lanbeto.platform.event");

    /**
     * Queues an event: the stand-in logs its category, id and parameters.
     *
     * @param category the event category
     * @param eventId the event id within the category
     * @param source the object raising the event
     * @param parameters the event's parameters
     */
    public void queueEvent(final String category, final int eventId, final Object source,
                           final String[] parameters) {
        m_logger.info(category + " event " + eventId + ": " + Arrays.toString(parameters));
    }
}
