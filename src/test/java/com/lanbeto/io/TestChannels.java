/*
 * Test helpers shared by the io tests. A java.util.logging handler copies each message logged on
 * the platform's event logger into EVENTS, and eventIds parses those messages back into ids. query
 * and find look stored objects up by key, and TestEndpoint and TestService implement the channel
 * hooks by recording their calls. Touching EVENTS or calling any helper loads the class, so the
 * handler is attached as soon as a test uses one.
 */
package com.lanbeto.io;

import com.lanbeto.application.Message;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Test-only channel implementations, the platform events they queue, and key look-ups. The
 * platform's store lives as long as the JVM, so each test names its objects with unique().
 */
final class TestChannels
{
    /**
     * The events logged by the platform's event service since the last clear.
     */
    static final List<String> EVENTS = new ArrayList<String>();

    private static final Logger EVENT_LOGGER = Logger.getLogger("com.lanbeto.platform.event");
    /**
     * Shared by all tests and only ever increased, so each unique() result differs from every
     * earlier one in the JVM.
     */
    private static int s_count;

    static
    {
        EVENT_LOGGER.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                // Only the message text is kept; the level, logger name and parameters are
                // dropped.
                EVENTS.add(record.getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
    }

    private TestChannels()
    {
    }

    static String unique(String prefix)
    {
        // The counter is increased before use: with s_count at 4, unique("owner") returns
        // "owner5".
        return prefix + (++s_count);
    }

    /**
     * The ids of the events of one category logged since the last clear.
     */
    static List<Integer> eventIds(String category)
    {
        List<Integer> ids = new ArrayList<Integer>();
        String prefix = category + " event ";

        for (String event : EVENTS)
        {
            if (event.startsWith(prefix))
            {
                // The id is the text between the prefix and the first colon, so "service event 3:
                // [...]" gives 3. A matching line without a colon, or with a non-numeric id, makes
                // this throw.
                ids.add(Integer.valueOf(event.substring(prefix.length(), event.indexOf(':'))));
            }
        }
        return ids;
    }

    static <T> KeyQuery<T> query(Class<T> type, String key, String field, Object value)
    {
        // createKeyQuery throws IllegalArgumentException when the type and its superclasses
        // declare no key of this name.
        KeyQuery<T> kq = new KeyManager().createKeyQuery(type, key);
        KeyFieldValueList kfvl = new KeyFieldValueList();

        // Only one field is set, so a key with more fields makes the query throw when it runs.
        kfvl.add(field, value);
        kq.defineQuery(kfvl);
        return kq;
    }

    static <T> T find(Class<T> type, String key, String field, Object value)
    {
        // Returns the first matching stored object, or null when none matches.
        return query(type, key, field, value).getSingleResult(LockMode.READLOCK);
    }

    static class TestEndpoint
        extends Endpoint
    {
        final List<Message> m_sent = new ArrayList<Message>();
        final List<String> m_stoppedSessions = new ArrayList<String>();
        /**
         * When set, onStart and onLock throw it, so starting or locking this endpoint fails with
         * exactly this exception.
         */
        ChannelException m_veto;
        /**
         * Set by onStart and cleared by onStop; isActive reports it.
         */
        boolean m_active;

        TestEndpoint(String name)
        {
            super(name, "test endpoint");
        }

        TestEndpoint(Service service, String name)
        {
            super(service, name, "test endpoint");
        }

        @Override
        protected void onStart()
            throws ChannelException
        {
            if (m_veto != null)
            {
                throw m_veto;
            }
            m_active = true;
        }

        @Override
        protected void onStop()
        {
            m_active = false;
        }

        @Override
        protected void onLock()
            throws ChannelException
        {
            if (m_veto != null)
            {
                throw m_veto;
            }
        }

        @Override
        protected void onStopSession(String sessionId)
        {
            m_stoppedSessions.add(sessionId);
        }

        @Override
        public boolean isActive()
        {
            return m_active;
        }

        @Override
        protected void onSend(Message outbound)
        {
            m_sent.add(outbound);
        }
    }

    static class TestService
        extends Service
    {
        final List<String> m_stoppedListeners = new ArrayList<String>();
        /**
         * As in TestEndpoint, a set veto is thrown by onStart, which ServiceTest uses to make
         * start fail.
         */
        ChannelException m_veto;
        boolean m_active;

        TestService(String name)
        {
            super(name, "test service");
        }

        @Override
        protected void onStart()
            throws ChannelException
        {
            if (m_veto != null)
            {
                throw m_veto;
            }
            m_active = true;
        }

        @Override
        protected void onStop()
        {
            m_active = false;
        }

        @Override
        public boolean isActive()
        {
            return m_active;
        }

        @Override
        protected void onStopListener(String listenerId)
        {
            m_stoppedListeners.add(listenerId);
        }
    }
}
