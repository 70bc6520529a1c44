package com.ibm.cognos.aurora.api.query;

/**
 * The session the current thread works for.
 */
public final class LocalSessionContext
{
    /**
     * Each thread sees only the session that it set itself.
     */
    private static final ThreadLocal<ISession> SESSION = new ThreadLocal<ISession>();

    private LocalSessionContext()
    {
    }

    public static ISession get()
    {
        return SESSION.get();
    }

    /**
     * @param session the session, or null when the thread is done with it
     */
    public static void set(ISession session)
    {
        if (session == null)
        {
            // Removes the entry rather than storing null, so a pooled thread keeps no reference to
            // a finished session.
            SESSION.remove();
        }
        else
        {
            SESSION.set(session);
        }
    }
}
