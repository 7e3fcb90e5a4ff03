package com.lanbeto.io;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manage session identifiers for multiple sessions. In order to use the write
 * coupling feature, implementations of the {@link Session} class are likely
 * to maintain their own set of sessions. The <code>SessionManager</code> class
 * provides infrastructure for this.
 * <p>A LDAP cluster is an example of an implementation that may require
 * management of multiple sessions. The cluster needs channels to each
 * LDAP server for updates, but it also needs a channel to a single LDAP
 * server for searches. In this case there would be a session for the
 * search channel (e.g., "searches") and a session for each
 * update channel, named after its server.
 * @param <T> the subclass of {@link Session} to be tracked
 */
@Managed
public class SessionManager<T> implements Iterable<T>
{
    private static final int NOTFOUND = -1;
    private String[] m_names; // constructor
    private int m_population; // constructor
    private int m_capacity; // constructor

    /**
     * Create a new <code>SessionManager</code> instance.
     */
    public SessionManager()
    {
        reset();
    }

    /**
     * Add a new session to this <code>SessionManager</code>.
     * @param name the session identifier
     * @param session the session to be tracked
     * @exception ChannelException if the session identifier is a duplicate
     */
    public void addSession(String name,T session) throws ChannelException
    {
        checkState();
        // The duplicate check runs before the array grows, so a rejected name changes nothing.
        if (findNameIndex(name) != NOTFOUND)
        {
            throw new ChannelException("com.lanbeto.io","Attempted to add duplicate " +
                                       "session identifier " + name + ".");
        }

        // If these arrays are full, allocate bigger ones
        if (m_population == m_capacity)
        {
            String[] oldArray = m_names;

            // Capacity doubles when the array is full, for example 8 to 16, and only the first
            // m_population entries are copied.
            String[] newArray = new String[m_capacity * 2];

            m_capacity *= 2;

            System.arraycopy(oldArray, 0, newArray, 0, m_population);

            m_names = newArray;
        }

        assert (m_population < m_capacity);
        assert (m_population < m_names.length);

        m_names[m_population] = name;

        m_population++;

        // The name is recorded before its session is stored, so a reader in between can see a name
        // with no session. Readers skip that case.
        getMap().addSession(name, session);
    }

    /**
     * Remove a session identifier from this <code>SessionManager</code>.
     * @param name the name of the session to remove
     * @return the removed session
     * @exception ChannelException if the session identifier could not be found
     */
    public T removeSession(String name) throws ChannelException
    {
        checkState();
        int idx = findNameIndex(name);

        if (idx == NOTFOUND)
        {
            throw new ChannelException("com.lanbeto.io","Session identifier " +
                                       name + " could not be found.");
        }

        assert (m_population > 0);

        // If it is not the last element, move the last element
        // into the hole
        //
        if (idx != (m_population - 1))
        {
            // The last name fills the hole, so removal is constant time but the order of names is
            // not kept. The old last slot keeps a stale reference past m_population.
            m_names[idx] = m_names[m_population - 1];
        }

        m_population--;
        assert (findNameIndex(name) == NOTFOUND);

        return getMap().removeSession(name);
    }

    /**
     * Locate an existing session.
     * @param name the session identifier to find
     * @return the session, or <code>null</code> if the session identifier could not be found
     */
    public T getSession(String name)
    {
        // Only registered names are looked up, so a map entry without a name is never returned.
        int idx = findNameIndex(name);
        if (idx == NOTFOUND)
        {
            return null;
        }

        return getMap().getSession(name);
    }

    /**
     * Get any session currently being tracked. When there are
     * multiple sessions, a <code>SessionManager</code> can use round-robin
     * to load balance over all of the sessions by repeatedly calling
     * <code>getAnySession</code>.
     * @return a session, or <code>null</code> if no sessions could be found
     */
    public T getAnySession()
    {
        T retval = null;

        SessionMap<T> map = getMap();
        // Read once, so a removal by another thread cannot make the modulo below divide by zero.
        final int population = m_population;

        // A registered name may have no session in the map, so make up to
        // n attempts to get one.
        //
        for (int outer = 0; outer < population; outer++)
        {
            // Get the next index from the map
            int idx = map.getIndex();

            // Make sure it is in range.
            idx = Math.floorMod(idx, population);

            // The counter only grows and wraps to negative values after Integer.MAX_VALUE.
            // Math.floorMod above still gives an index in 0..population-1, for example
            // floorMod(-7, 3) is 2.
            retval = map.getSession(m_names[idx]);
            if (retval != null)
            {
                break;
            }
        }

        // With no registered names the loop never runs, so no modulo by zero is taken and null is
        // returned.
        return retval;
    }

    /**
     * Check whether an identifier is managed by this <code>SessionManager</code>.
     * @param name the session identifier to search for
     * @return <code>true</code> if a session with the identifier is being managed, <code>false</code> otherwise
     */
    public boolean hasSession(String name)
    {
        return findNameIndex(name) != NOTFOUND;
    }

    /**
     * Get an <code>Iterator</code> over all the session being tracked. Note
     * that the iterator is over the sessions themselves, and not their identifiers.
     * @return an iterator over {@link Session} objects
     */
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator()
    {
        // Sessions are copied into a new list, so later adds or removes do not change an iterator
        // already handed out.
        String[] names = m_names;

        SessionMap<T> map = getMap();

        List<T> list = new ArrayList<T>();
        for (int i = 0; i < m_population; i++)
        {
            T t = map.getSession(names[i]);
            if (t != null)
            {
                list.add(t);
            }
        }

        return list.iterator();
    }

    // Linear search over the registered session identifiers
    //
    private int findNameIndex(String name)
    {
        for (int i = 0; i < m_population; i++)
        {
            if (m_names[i].equals(name))
            {
                return i;
            }
        }

        return NOTFOUND;
    }

    /*
     * Transient implementation.
     */

    private SessionMap<T> getMap()
    {
        @SuppressWarnings("unchecked")
        SessionMap<T> retval = TransientMap.staticMap.get(this);
        if (retval == null)
        {
            SessionMap<T> created = new SessionMap<T>();
            @SuppressWarnings("unchecked")
            SessionMap<T> val = TransientMap.staticMap.putIfAbsent(this, created);
            // If another thread added a map first, its map is used, so every caller shares one map
            // for this manager.
            retval = (val != null) ? val : created;
        }

        return retval;
    }

    private static class SessionMap<T>
    {
        private final Map<String,T> m_map = new ConcurrentHashMap<String,T>();
        private final AtomicInteger m_counter = new AtomicInteger();

        SessionMap()
        {
        }

        void addSession(String name, T session)
        {
            m_map.put(name,session);
        }

        T getSession(String name)
        {
            return m_map.get(name);
        }

        T removeSession(String name)
        {
            return m_map.remove(name);
        }

        int getIndex()
        {
            return m_counter.getAndIncrement();
        }
    }

    private static class TransientMap<T>
    {
        private static ConcurrentHashMap<SessionManager,SessionMap> staticMap =
            new ConcurrentHashMap<SessionManager,SessionMap>();

    }

    private void checkState()
    {
        // The write lock is taken before any check or change so that callers holding it update the
        // names array and the shared map together. If this object has no entry in the static map,
        // its names are cleared by reset() so that names and sessions start out empty together.
        Transaction.writeLockObject(this);
        if (TransientMap.staticMap.get(this) == null)
        {
            reset();
        }
    }

    private void reset()
    {
        m_capacity = 8;
        m_population = 0;
        m_names = new String[m_capacity];

        // putIfAbsent keeps any map already present for this manager rather than replacing it.
        TransientMap.staticMap.putIfAbsent(this,new SessionMap());
    }
}
