/*
 * Provides the administration delegate for one session, together with a static statistics table
 * shared across the process and keyed by "endpoint:session". The constructor stores a fresh
 * counter record under that key. The static increment methods take endpoint and session names,
 * reject keys missing from the table, and add bytes plus a per-type message count. display and
 * clearStatistics read and zero the record. removeSession deletes the managed delegate and then
 * drops its record, so later increments for that session fail. Stopping is delegated to the owning
 * Endpoint.
 */
package com.lanbeto.io;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.switchadmin.PluginResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Managed
public final class SessionDelegate extends com.lanbeto.io.channel.administration.SessionDelegate {
    /**
     * Per-session counters, held in one static ConcurrentHashMap that is shared by all delegates
     * and keyed by the qualified session key.
     */
    private static class SessionStatistics {
        long m_inboundBytes;
        long m_outboundBytes;
        long m_inboundBusinessMessages;
        long m_inboundErrorMessages;
        long m_inboundSessionMessages;
        long m_outboundBusinessMessages;
        long m_outboundErrorMessages;
        long m_outboundSessionMessages;

        static Map<String, SessionStatistics> m_statistics =
                                 new ConcurrentHashMap<>();
    }

    private final String resourceAddress;
    /**
     * Session name within its endpoint, as Endpoint.stopSession expects. The statistics key is
     * this.sessionName, which is the qualified key.
     */
    private final String localSessionName;

    SessionDelegate(final String endpointName,
                    final String sessionName,
                    final String resourceAddress) {
        // The managed session name is the endpoint-qualified key, while
        // the local name is the session name within the endpoint.
        super(getSessionKey(endpointName, sessionName),
              endpointName);
        // Checked only when assertions are enabled. The key has already been built by then, and a
        // null name would have produced a key ending in "null".
        assert (sessionName != null);
        localSessionName = sessionName;
        this.resourceAddress = resourceAddress;

        // Statistics are kept under the session key
        SessionStatistics.m_statistics.put(this.sessionName, new SessionStatistics());
    }

    /**
     * Sessions cannot be started.
     */
    public PluginResult start(final OutParameter<String> errorMessage) {
        // Always fails: a session can only be stopped, through its endpoint.
        errorMessage.setValue("start() is not defined for Sessions.");
        return PluginResult.PluginFailed;
    }

    /**
     * Stop a session through its endpoint.
     */
    public PluginResult stop(final OutParameter<String> errorMessage) {
        KeyManager km = new KeyManager();
        KeyQuery<Endpoint> kq = km.createKeyQuery(Endpoint.class, "ByName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("name", endpointName);
        kq.defineQuery(kfvl);

        try {
            // The endpoint is looked up under a write lock. A missing endpoint fails with a
            // message instead of an exception.
            Endpoint endpoint = kq.getSingleResult(LockMode.WRITELOCK);
            if (endpoint == null) {
                errorMessage.setValue("Endpoint [" + endpointName + "] does not exist.");
                return PluginResult.PluginFailed;
            }
            // The endpoint is addressed with the local session name, not the qualified key.
            endpoint.stopSession(localSessionName);
            return PluginResult.PluginOk;
        } catch (ChannelException ex) {
            errorMessage.setValue(ex.toString());
            return PluginResult.PluginFailed;
        }
    }

    /**
     * Displays a session
     */
    public String[] display() {
        // Get the statistics
        SessionStatistics stats = selectSession(sessionName);

        // Return the display string array
        final String[] record = {
            sessionName,
            "Up",
            endpointName,
            resourceAddress,
            String.valueOf(stats.m_inboundSessionMessages),
            String.valueOf(stats.m_outboundSessionMessages),
            String.valueOf(stats.m_inboundBusinessMessages),
            String.valueOf(stats.m_outboundBusinessMessages),
            String.valueOf(stats.m_inboundBytes),
            String.valueOf(stats.m_outboundBytes)
        };
        // selectSession creates and stores a zeroed record when none exists, so display of a
        // removed session shows zeros instead of failing. The status column is always "Up".
        return record;
    }

    /**
     * Clear the session statistics.
     */
    public PluginResult clearStatistics(final OutParameter<String> errorMessage) {
        // Get the statistics
        SessionStatistics stats = selectSession(sessionName);
        // selectSession never returns null, so this check always holds.
        assert (stats != null);
        stats.m_inboundSessionMessages = 0;
        stats.m_outboundSessionMessages = 0;
        stats.m_inboundErrorMessages = 0;
        stats.m_outboundErrorMessages = 0;
        stats.m_inboundBusinessMessages = 0;
        stats.m_outboundBusinessMessages = 0;
        stats.m_inboundBytes = 0;
        stats.m_outboundBytes = 0;

        return PluginResult.PluginOk;
    }

    /**
     * For example, endpoint "e", session "s", type BUSINESS and 100 bytes: the key "e:s" must be
     * present, inbound bytes rise by 100 and inbound business messages rise by 1.
     */
    static void incrementInboundStatistics(final String endpointName,
                                                  final String sessionId,
                                                  final Endpoint.MessageType messageType,
                                                  final long bytesReceived)
                                           throws ChannelException {
        if (messageType == null) {
            throw new ChannelException(endpointName,
                                       "Must specify statistics message type.");
        }

        final String sessionKey = getSessionKey(endpointName, sessionId);
        // Unknown keys are rejected here, unlike in selectSession. Counts are therefore kept only
        // for sessions whose delegate was constructed and has not been removed.
        if (!SessionStatistics.m_statistics.containsKey(sessionKey)) {
            throw new ChannelException(endpointName, "Unknown session name " +
                                sessionId + " used in endpoint " + endpointName + ".");
        }

        SessionStatistics stats = selectSession(sessionKey);

        // Add in the statistics
        stats.m_inboundBytes += bytesReceived;
        if (messageType.equals(Endpoint.MessageType.BUSINESS)) {
            stats.m_inboundBusinessMessages += 1;
        } else if (messageType.equals(Endpoint.MessageType.ERROR)) {
            stats.m_inboundErrorMessages += 1;
        } else {
            // Any type other than BUSINESS or ERROR is counted as a session message. When
            // assertions are enabled, this checks that the type is SESSION.
            assert (messageType.equals(Endpoint.MessageType.SESSION));
            stats.m_inboundSessionMessages += 1;
        }
    }

    /**
     * Mirrors incrementInboundStatistics for sent data: same null check, same key check and same
     * type dispatch, updating the outbound counters.
     */
    static void incrementOutboundStatistics(final String endpointName,
                                                   final String sessionId,
                                                   final Endpoint.MessageType messageType,
                                                   final long bytesSent)
                                            throws ChannelException {
        if (messageType == null) {
            throw new ChannelException(endpointName,
                                       "Must specify statistics message type.");
        }

        final String sessionKey = getSessionKey(endpointName, sessionId);
        if (!SessionStatistics.m_statistics.containsKey(sessionKey)) {
            throw new ChannelException(endpointName, "Unknown session name " +
                                sessionId + " used in endpoint " + endpointName + ".");
        }

        SessionStatistics stats = selectSession(sessionKey);

        // Add in the statistics
        stats.m_outboundBytes += bytesSent;
        if (messageType.equals(Endpoint.MessageType.BUSINESS)) {
            stats.m_outboundBusinessMessages += 1;
        } else if (messageType.equals(Endpoint.MessageType.ERROR)) {
            stats.m_outboundErrorMessages += 1;
        } else {
            assert (messageType.equals(Endpoint.MessageType.SESSION));
            stats.m_outboundSessionMessages += 1;
        }
    }

    /**
     * Joins endpoint and session with a colon; "ep1" and "s7" give "ep1:s7". The result is used
     * both as the managed delegate's name and as the statistics map key.
     */
    private static String getSessionKey(final String endpointName,
                                        final String sessionName) {
        // Qualify the session name with the endpoint name
        return endpointName + ":" + sessionName;
    }

    /**
     * Get-or-create lookup. A missing key gets a zeroed record that is stored in the map, so the
     * result is never null.
     */
    static SessionStatistics selectSession(final String sessionKey) {
        SessionStatistics retval = SessionStatistics.m_statistics.get(sessionKey);
        if (retval == null) {
            retval = new SessionStatistics();
            SessionStatistics.m_statistics.put(sessionKey, retval);
        }
        return retval;
    }

    /**
     * Finds the delegate by its qualified key under a write lock and throws if it is absent.
     * Otherwise it deletes the delegate and then removes the statistics entry.
     */
    static void removeSession(final String endpointName,
                              final String sessionId) throws ChannelException {
        KeyManager km = new KeyManager();
        KeyQuery<SessionDelegate> kq =
            km.createKeyQuery(SessionDelegate.class, "ByName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        final String sessionKey = getSessionKey(endpointName, sessionId);
        kfvl.add("sessionName", sessionKey);
        kq.defineQuery(kfvl);
        SessionDelegate session = kq.getSingleResult(LockMode.WRITELOCK);
        if (session == null) {
            throw new ChannelException(endpointName,
                                       "Illegal removeSession call for session " +
                                       sessionId);
        }

        // Delete the delegate
        ManagedObject.delete(session);

        // Remove the session statistics
        SessionStatistics.m_statistics.remove(sessionKey);
    }
}
