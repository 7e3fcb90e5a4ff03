package com.lanbeto.io.channel;

/**
 * The events a Service queues.  The ordinal is the event id.
 */
public enum ServiceEvents
{
    ServiceStartPending,
    ServiceStartVetoed,
    ServiceStarted,
    ServiceStopPending,
    ServiceStopped
}
