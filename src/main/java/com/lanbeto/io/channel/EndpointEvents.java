package com.lanbeto.io.channel;

/**
 * The events an Endpoint queues.  The ordinal is the event id.
 */
public enum EndpointEvents
{
    EndpointStartPending,
    EndpointStartVetoed,
    EndpointStarted,
    EndpointStopPending,
    EndpointStopped,
    EndpointLockPending,
    EndpointLockVetoed,
    EndpointLocked,
    EndpointUnlockPending,
    EndpointUnlockVetoed,
    EndpointUnlocked,
    TraceEndpointReceiveMessage,
    TraceEndpointHandleMessage,
    TraceEndpointReceivePDU,
    TraceEndpointSendPDU
}
