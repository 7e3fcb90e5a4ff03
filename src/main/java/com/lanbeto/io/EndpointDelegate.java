/*
 * Provides the administrative actions for one named endpoint. Each public action looks up the
 * Endpoint managed object through the unique "ByName" key query. State changes and trace changes
 * take a write lock; display and clearStatistics take a read lock. A missing endpoint or a
 * ChannelException becomes PluginFailed, with the text placed in errorMessage. Enabling and
 * disabling tracing share one helper that resets the trace counter, sets the limit and switches
 * flags for each comma-separated option. display builds a fixed-order row from the endpoint, its
 * statistics looked up by name, and the pipe-separated group list that addToGroup builds.
 */
package com.lanbeto.io;

import com.lanbeto.io.channel.administration.EndpointDelegateGroup;
import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.switchadmin.PluginResult;

@Managed
public final class EndpointDelegate extends com.lanbeto.io.channel.administration.EndpointDelegate {
    /**
     * Pipe-separated names of the groups joined, in the order they were joined. It starts empty so
     * the first addToGroup adds no leading separator: joining "a" and then "b" gives "a|b".
     */
    private String m_groupList = "";

    EndpointDelegate(final String name) {
        super(name, "");
    }

    EndpointDelegate(final String name, final String serviceName) {
        super(name, serviceName);
    }

    /**
     * Start the endpoint.
     */
    public PluginResult start(final OutParameter<String> errorMessage) {
        // A missing endpoint is reported through errorMessage and PluginFailed instead of an
        // exception. The same pattern repeats in stop, lock and unlock.
        Endpoint endpoint = selectEndpoint(name, LockMode.WRITELOCK);
        if (endpoint == null) {
            errorMessage.setValue("Endpoint [" + name + "] does not exist.");
            return PluginResult.PluginFailed;
        }

        try {
            endpoint.start();
        } catch (ChannelException ex) {
            // Only ChannelException is turned into a failure result. Any other exception from the
            // endpoint reaches the caller.
            errorMessage.setValue(ex.toString());
            return PluginResult.PluginFailed;
        }

        return PluginResult.PluginOk;
    }

    /**
     * Stop the endpoint.
     */
    public PluginResult stop(final OutParameter<String> errorMessage) {
        Endpoint endpoint = selectEndpoint(name, LockMode.WRITELOCK);
        if (endpoint == null) {
            errorMessage.setValue("Endpoint [" + name + "] does not exist.");
            return PluginResult.PluginFailed;
        }

        try {
            endpoint.stop();
        } catch (ChannelException ex) {
            errorMessage.setValue(ex.toString());
            return PluginResult.PluginFailed;
        }

        return PluginResult.PluginOk;
    }

    /**
     * Lock the endpoint.
     */
    public PluginResult lock(final OutParameter<String> errorMessage) {
        Endpoint endpoint = selectEndpoint(name, LockMode.WRITELOCK);
        if (endpoint == null) {
            errorMessage.setValue("Endpoint [" + name + "] does not exist.");
            return PluginResult.PluginFailed;
        }

        try {
            endpoint.lock();
        } catch (ChannelException ex) {
            errorMessage.setValue(ex.toString());
            return PluginResult.PluginFailed;
        }

        return PluginResult.PluginOk;
    }

    /**
     * Unlock the endpoint.
     */
    public PluginResult unlock(final OutParameter<String> errorMessage) {
        Endpoint endpoint = selectEndpoint(name, LockMode.WRITELOCK);
        if (endpoint == null) {
            errorMessage.setValue("Endpoint [" + name + "] does not exist.");
            return PluginResult.PluginFailed;
        }

        try {
            endpoint.unlock();
        } catch (ChannelException ex) {
            errorMessage.setValue(ex.toString());
            return PluginResult.PluginFailed;
        }

        return PluginResult.PluginOk;
    }

    /**
     * Enable tracing for the selected options.
     */
    public PluginResult enableTrace(final int traceCount,
                                               final String traceOptions,
                                               final OutParameter<String> errorMessage) {
        // traceCount becomes the endpoint's trace limit, and setTraceFlag resets the running trace
        // count before applying the options.
        return setTraceFlag(traceCount, traceOptions, errorMessage, true);
    }

    /**
     * Disable tracing for the selected options.
     */
    public PluginResult disableTrace(final String traceOptions,
                                                final OutParameter<String> errorMessage) {
        // Passes Endpoint.TRACE_DISABLED as the limit, so disabling overwrites the limit as well
        // as clearing the selected flags.
        return setTraceFlag(Endpoint.TRACE_DISABLED, traceOptions, errorMessage, false);
    }

    /**
     * Displays an endpoint
     */
    public String[] display(final String endpointState) {
        // Make sure the endpoint exists
        Endpoint endpoint = selectEndpoint(name, LockMode.READLOCK);
        // An unknown endpoint yields an empty row instead of an error, so a listing can skip it.
        if (endpoint == null) {
            return new String[0];
        }

        // Determine whether we should display the endpoint
        boolean isActive = endpoint.isActive();
        // An empty filter shows the endpoint in any state. "Started" hides inactive endpoints and
        // "Stopped" hides active ones. Any other value shows the endpoint.
        if (!endpointState.isEmpty()) {
            if (endpointState.equals("Started") && !isActive) {
                return new String[0];
            } else if (endpointState.equals("Stopped") && isActive) {
                return new String[0];
            }
        }

        // Get and return the statistics
        Endpoint.EndpointStatistics stats = Endpoint.getStatistics(name);
        // The twelve columns, in fixed order, are: name, description, service name ("N/A" only
        // when null), groups, active, locked, trace summary, inbound count, the constant "0",
        // outbound count, and then the session count twice.
        final String[] record = {
            endpoint.name,
            endpoint.description,
            ((serviceName!=null)?serviceName:"N/A"),
            m_groupList,
            isActive ? "Yes" : "No",
            endpoint.isLocked() ? "Yes" : "No",
            getTraceSummary(endpoint),
            String.valueOf(stats.m_inboundMessages),
            "0",
            String.valueOf(stats.m_outboundMessages),
            String.valueOf(endpoint.getSessionCount()),
            String.valueOf(endpoint.getSessionCount())};
        return record;
    }

    /**
     * Clear the endpoint statistics.
     */
    public PluginResult clearStatistics(final OutParameter<String> errorMessage) {
        Endpoint endpoint = selectEndpoint(name, LockMode.READLOCK);
        if (endpoint == null) {
            errorMessage.setValue("Endpoint does not exist.");
            return PluginResult.PluginFailed;
        }

        // The counters belong to the statistics record looked up by endpoint name, not to the
        // endpoint object. Only the inbound and outbound message counts are zeroed; the trace
        // count is left as it is.
        Endpoint.EndpointStatistics stats = Endpoint.getStatistics(name);
        stats.m_inboundMessages = 0;
        stats.m_outboundMessages = 0;

        return PluginResult.PluginOk;
    }

    /**
     * Finds or creates the group named groupName under a write lock, links this delegate to it,
     * and then appends the name to m_groupList. Calling it twice with the same name appends the
     * name twice, for example "a|a".
     */
    void addToGroup(final String groupName) {
        KeyManager km = new KeyManager();
        KeyQuery<EndpointDelegateGroup> kq = km.createKeyQuery(EndpointDelegateGroup.class, "ByName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("name", groupName);
        kq.defineQuery(kfvl);
        EndpointDelegateGroup group =
            kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        // getOrCreateSingleResult is relied on to return a group, so a null result trips this
        // check when assertions are enabled.
        assert group != null;

        // Link to the group
        group.addEndpoint(new InOutParameter<>(this));

        // Update the group list
        if (m_groupList.length() > 0) {
            m_groupList += "|";
        }
        m_groupList += groupName;
    }

    /**
     * Looks up an endpoint by its unique name using the given lock mode. Every caller treats a
     * null result as "endpoint does not exist".
     */
    private static Endpoint selectEndpoint(final String endpointName,
                                           final LockMode mode) {
        KeyManager km = new KeyManager();
        KeyQuery<Endpoint> kq = km.createKeyQuery(Endpoint.class, "ByName");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("name", endpointName);
        kq.defineQuery(kfvl);

        return kq.getSingleResult(mode);
    }

    private PluginResult setTraceFlag(final int traceCount,
                                      final String traceOptions,
                                      final OutParameter<String> errorMessage,
                                      final boolean enable) {
        // Options are applied one at a time after the counter reset and the limit are set. For
        // "pdu,bogus", the pdu flag, the counter reset and the new limit have already taken effect
        // when the failure for "bogus" is returned.
        Endpoint endpoint = selectEndpoint(name, LockMode.WRITELOCK);
        if (endpoint == null) {
            errorMessage.setValue("Endpoint does not exist.");
            return PluginResult.PluginFailed;
        }

        // Reset the trace counter
        Endpoint.EndpointStatistics stats = Endpoint.getStatistics(name);
        stats.m_traceCount = 0;
        endpoint.m_traceLimit = traceCount;
        // split(",") keeps surrounding spaces, so " pdu" is rejected as illegal. An empty
        // traceOptions splits into one empty option, which also fails with "Illegal option []".
        for (String option : traceOptions.split(",")) {
            if (option.equals("pdu")) {
                endpoint.setTraceFlag(Endpoint.TraceType.Pdu, enable);
            } else if (option.equals("session")) {
                endpoint.setTraceFlag(Endpoint.TraceType.Session, enable);
            } else if (option.equals("endpoint")) {
                endpoint.setTraceFlag(Endpoint.TraceType.Endpoint, enable);
            } else if (option.equals("all")) {
                // All sets every system bit, including ones no named option covers.
                endpoint.setTraceFlag(Endpoint.TraceType.All, enable);
            } else {
                errorMessage.setValue("Illegal option [" + option + "].");
                return PluginResult.PluginFailed;
            }
        }

        return PluginResult.PluginOk;
    }

    /**
     * Returns "No" when isTraceSet(All) is false. Otherwise it returns the set named options
     * joined by commas: pdu and endpoint with a limit of 5 give "pdu,endpoint for the next 5
     * messages".
     */
    private String getTraceSummary(final Endpoint endpoint) {
        // The assert below assumes any bit reported here is one of Pdu, Session or Endpoint.
        if (!endpoint.isTraceSet(Endpoint.TraceType.All)) {
            return "No";
        }

        final StringBuffer sb = new StringBuffer();
        if (endpoint.isTraceSet(Endpoint.TraceType.Pdu)) {
            sb.append(",pdu");
        }
        if (endpoint.isTraceSet(Endpoint.TraceType.Session)) {
            sb.append(",session");
        }
        if (endpoint.isTraceSet(Endpoint.TraceType.Endpoint)) {
            sb.append(",endpoint");
        }

        assert (sb.length() > 1);
        // Drops the comma placed before the first name.
        sb.delete(0, 1);

        // Handle the trace count
        if (endpoint.m_traceLimit > 0) {
            sb.append(" for the next ");
            sb.append(endpoint.m_traceLimit);
            sb.append(" messages");
        }

        return sb.toString();
    }
}
