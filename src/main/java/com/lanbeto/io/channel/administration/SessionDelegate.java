package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * The managed administration record of a session, found by session name or by endpoint.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByName", fields = "sessionName", unique = true),
    @Key(name = "ByEndpoint", fields = "endpointName", unique = false)
})
public abstract class SessionDelegate {
    /**
     * The session name.
     */
    public final String sessionName;

    /**
     * The name of the session's endpoint.
     */
    public final String endpointName;

    /**
     * Creates the delegate; the platform stores it as it is constructed.
     *
     * @param sessionName the session name
     * @param endpointName the name of the session's endpoint
     */
    protected SessionDelegate(final String sessionName, final String endpointName) {
        this.sessionName = sessionName;
        this.endpointName = endpointName;
    }
}
