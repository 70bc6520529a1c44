/*
 * Keeps logged-in Siebel sessions for reuse. checkOut takes a pooled session id for the key made
 * of connect string, user name and code page, and attaches a new data bean to it. When no id is
 * pooled or the attach fails, it logs in afresh instead. checkIn detaches the bean and stores its
 * id back under the session's key. Each key has its own ReentrantLock, created on demand under a
 * read-write lock that guards the lock map, so different keys do not block each other. A shutdown
 * hook logs off every id still pooled when the JVM exits.
 */
package com.norbevia.cdms.ds.siebel.sdb.impl;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.cdms.ds.siebel.sdb.SDBException;
import com.norbevia.cdms.ds.siebel.sdb.SDBLoggerModule;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class SDBSessionPool {

    private static SDBSessionPool mInstance = new SDBSessionPool();

    /**
     * Session key to pooled session ids. LinkedHashSet keeps ids in the order they were stored, so
     * the oldest is handed out first. Reads and writes go under that key's lock.
     */
    private Map<String, Set<String>> sessionsMap = new HashMap<String, Set<String>>();

    /**
     * Guards sessionKeyLocks only, not the pooled sessions.
     */
    private ReentrantReadWriteLock sessionKeyMapLock =
        new ReentrantReadWriteLock();

    /**
     * One lock per session key; entries are added and never removed.
     */
    private HashMap<String, ReentrantLock> sessionKeyLocks =
        new HashMap<String, ReentrantLock>();

    private static final Logger logger;

    private SDBSessionPool() {}

    public static SDBSessionPool getInstance() {
        return mInstance;
    }

    /**
     * Serialises logins, because each login changes the JVM-wide file.encoding property.
     */
    private ReentrantLock mLoginLock = new ReentrantLock();

    static {
        //Class Loading Time, install a hook to handle JVM shutdown event
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // At JVM shutdown, logs off every id still pooled.
                SDBSessionPool.mInstance.releaseAllSessions();
            }
        });
        // Assigned only after mInstance has been built, so the constructor and instance field
        // initializers must not log.
        logger = SDBLoggerModule.getLoggerFactory().
                getLogger(SDBSessionPool.class);
    }

    /**
     * The password is not part of the key; for example ("A", "u1", "utf8") gives "A::u1::utf8",
     * and a null part becomes "null".
     */
    private String getSessionKey(String connectStr,
                                 String userName,
                                 String codePage) {
        return connectStr + "::" + userName + "::" + codePage;
    }

    /**
     * Returns the lock for the key, creating it if needed, and returns null only when the thread
     * is interrupted while waiting for the write lock.
     */
    private ReentrantLock getSessionKeyLock(String sessionKey) {
        ReentrantReadWriteLock.ReadLock readLock = sessionKeyMapLock.readLock();
        //first try to get a read lock.
        try {
            readLock.lockInterruptibly();
            ReentrantLock lock = sessionKeyLocks.get(sessionKey);

            if (lock != null) {
                return lock;
            } else {
                if (logger.isDebug()) {
                    logger.debug("Lock for session key = " +
                            sessionKey + " not found.");
                }
            }
        } catch (InterruptedException ie) {
            if (logger.isDebug()) {
                logger.debug("Interrupted while trying to get read " +
                        " a session key map lock");
            }
        } finally {
            // Runs even when lockInterruptibly was interrupted and the lock was never taken, so
            // the lock is released only when held.
            if (sessionKeyMapLock.getReadHoldCount() > 0) {
                readLock.unlock();
            }
        }

        // Reached when no lock was found or the wait for the read lock was interrupted. Another
        // thread may have created the lock in between, so the second lookup under the write lock
        // makes both threads share one lock.
        ReentrantReadWriteLock.WriteLock writeLock = sessionKeyMapLock.writeLock();
        try {
            writeLock.lockInterruptibly();
            ReentrantLock lock = sessionKeyLocks.get(sessionKey);
            if (lock == null) {
                if (logger.isDebug()) {
                    logger.debug("Creating the lock for session key = " + sessionKey);
                }
                lock = new ReentrantLock();
                sessionKeyLocks.put(sessionKey, lock);
            }
            return lock;
        } catch (InterruptedException ie) {
            if (logger.isDebug()) {
                logger.debug("Interrupted while trying to get write " +
                        " a session key map lock");
            }
            return null;
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Takes one pooled id for the key and removes it, so no two callers receive the same id.
     * Returns null when no set exists, the set is empty or the thread is interrupted. The password
     * argument is not used.
     */
    String retrieveSession(String connectStr,
                           String userName,
                           String password,
                           String codePage) {
        String sessionKey = getSessionKey(connectStr, userName, codePage);
        ReentrantLock sessionKeyLock = getSessionKeyLock(sessionKey);
        if (sessionKeyLock == null) {
            return null;
        }
        try {
            sessionKeyLock.lockInterruptibly();
            Set<String> sessionIds = sessionsMap.get(sessionKey);
            if (sessionIds == null) {
                return null;
            } else {
                Iterator<String> iter = sessionIds.iterator();
                // Iteration follows storing order, so this is the oldest pooled id.
                if (iter.hasNext()) {
                    String sessionId = iter.next();
                    sessionIds.remove(sessionId);
                    if (logger.isDebug()) {
                        logger.debug("Found the session : [ connect string = " +
                                connectStr + " ], [ userName = " + userName +
                                " ], [ codePage = " + codePage + " ]");
                    }
                    return sessionId;
                } else {
                    return null;
                }
            }

        } catch (InterruptedException ie) {
            if (logger.isDebug()) {
                logger.debug("Interrupted while trying to get " +
                        " a session key lock");
            }
            return null;
        } finally {
            if (sessionKeyLock.isHeldByCurrentThread()) {
                sessionKeyLock.unlock();
            }
        }
    }

    /**
     * Adds the id under its key. If no key lock can be had, the session is logged off instead of
     * pooled. A duplicate id is kept once by the set.
     */
    void storeSession(String connectStr,
                      String userName,
                      String password,
                      String codePage,
                      String sessionId) {
        String sessionKey = getSessionKey(connectStr,userName,codePage);
        ReentrantLock sessionkeyLock = getSessionKeyLock(sessionKey);
        if(sessionkeyLock == null) {
            if(logger.isDebug()) {
                logger.log("Cannot pool session due to unavailability of lock");
            }
            releaseSession(sessionId);
            return;
        }

        try {
            // Waits without interruption, unlike retrieveSession, so storing completes once the
            // lock exists.
            sessionkeyLock.lock();
            Set<String> sessionIds = sessionsMap.get(sessionKey);
            if (sessionIds == null) {
                sessionIds = new LinkedHashSet<String>();
                sessionsMap.put(sessionKey, sessionIds);
            }
            if (logger.isDebug()) {
                logger.debug("Storing the session id : [ connect string = " +
                        connectStr + " ], [ userName = " + userName +
                        " ], [ codePage = " + codePage + " ]");
            }
            sessionIds.add(sessionId);
        } finally {
            sessionkeyLock.unlock();
        }

    }

    /**
     * Attaches a new bean to the given id without touching the pool; a null id returns null. The
     * session has null user, password and code page, so checking it in files the id under a key
     * such as "A::null::null".
     */
    public SDBSession attach(String connectStr, String sessionId)
                                             throws SDBException {
        SiebelDataBean dataBean =
            SDBFactory.getInstance().makeSiebelDataBean();
        if (sessionId != null) {
            try {
                dataBean.attach(sessionId);
                return new SDBSession(connectStr,
                                      null,
                                      null,
                                      null,
                                      dataBean);
            } catch (SiebelException se) {
                if (logger.isDebug()) {
                    logger.debug("Unable to attach to session");
                }
                throw new SDBException(SDBException.CONNECTION_FAILED,
                                       connectStr,
                                       se);
            }
        } else {
            return null;
        }
    }

    /**
     * retrieveSession removes the id from the pool before the attach is tried. An id that fails to
     * attach is therefore dropped and replaced by a fresh login on the same bean.
     */
    public SDBSession checkOut(String connectStr,
                               String userName,
                               String password,
                               String codePage)
                                    throws SDBException {
        String sessionId   = retrieveSession(connectStr,
                                             userName,
                                             password,
                                             codePage);
        SiebelDataBean dataBean =
            SDBFactory.getInstance().makeSiebelDataBean();
        if(sessionId != null) {
            boolean attached = false;
            try {
                attached = dataBean.attach(sessionId);
            } catch(SiebelException se) {
                if (logger.isDebug()) {
                    logger.debug("Unable to attach to session");
                }
                attached = false;
            }
            if(attached) {
                return new SDBSession(connectStr,
                                      userName,
                                      password,
                                      codePage,
                                      dataBean);
            }
        }
        // Reached when no id was pooled, or when attach returned false or threw.
        boolean loggedIn  = login(dataBean,
                                  connectStr,
                                  userName,
                                  password,
                                  codePage);
        if(loggedIn) {
            return new SDBSession(connectStr,
                                  userName,
                                  password,
                                  codePage,
                                  dataBean);
        } else {
            // login returned false without throwing; the message is the connect string.
            throw new SDBException(SDBException.CONNECTION_FAILED,
                                   connectStr);
        }
    }

    /**
     * Holds mLoginLock for the whole login, so only one thread at a time has the code page set as
     * file.encoding; the previous encoding is restored in finally. codePage must not be null,
     * because System.setProperty rejects null values.
     */
    private boolean login(SiebelDataBean dataBean,
                          String connectStr,
                          String userName ,
                          String password,
                          String codePage) throws SDBException {
        String systemFileEncoding = System.getProperty("file.encoding");
        try {
            mLoginLock.lock();
            //temporarily switch the JVM-wide file encoding to the code page for the login
            System.setProperty("file.encoding",codePage);
            return dataBean.login(connectStr,
                    userName,
                    password);
        } catch (SiebelException se) {
            if (logger.isDebug()) {
                logger.debug("Unable to login for connect String = " +
                        connectStr +
                        ", codePage = " + codePage +
                        ",user name = " + userName);
            }
           throw new SDBException(SDBException.CONNECTION_FAILED,connectStr,se);
        } finally {
            System.setProperty("file.encoding",systemFileEncoding);
            mLoginLock.unlock();
        }
    }

    /**
     * Detaches the bean, pools the returned id and returns true. If detach throws, no id was
     * obtained, so the session is logged off instead and the result of logoff is returned.
     */
    public boolean checkIn(SDBSession session) {
        String      sessionId   = null;
        SiebelDataBean dataBean = null;
        try {
            dataBean = session.getDataBean();
            sessionId = dataBean.detach();
            storeSession(session.getConnectStr(),
                         session.getUserName(),
                         session.getPassword(),
                         session.getCodePage(),sessionId);
        } catch(SiebelException se) {
            if (logger.isDebug()) {
                logger.debug("Unable to detach session.");
            }
            //detach session failed, so try to release the session
            if(sessionId == null) {
                // In this branch sessionId is still null, because the exception comes from detach
                // before the assignment.
                boolean loggedOff = false;
                try {
                    loggedOff = dataBean.logoff();
                } catch (SiebelException e) {
                    if (logger.isDebug()) {
                        logger.debug("Unable to log off.");
                    }
                }
                return loggedOff;
            }
        }
        return true;
    }

    /**
     * Called only from the shutdown hook. It takes no key locks and leaves the ids in sessionsMap
     * after logging them off.
     */
    private void releaseAllSessions() {
        //entries corresponding to specific connection, userName and codePage
        if (logger.isDebug()) {
            logger.debug("Releasing pooled sessions");
        }
        Set<Map.Entry<String, Set<String>>> sessionMapEntrySet = sessionsMap.
                                                     entrySet();
        Iterator<Map.Entry<String, Set<String>>> iter = sessionMapEntrySet.
                                                     iterator();

        while (iter.hasNext()) {
            Map.Entry<String, Set<String>> entry = iter.next();
            //iterating thru entries keyed by session key
            Set<String> sessionIds = entry.getValue();
            Iterator<String> sessionIdIter = sessionIds.iterator();
            //iterating thru session Ids corresponding to a session key
            while (sessionIdIter.hasNext()) {
                String sessionId = sessionIdIter.next();
                releaseSession(sessionId);
            }
        }
    }

    /**
     * Attaches a new bean to the id and logs off only if the attach succeeds; errors are logged
     * and not rethrown.
     */
    private void releaseSession(String sessionId) {
        SiebelDataBean dataBean =
            SDBFactory.getInstance().makeSiebelDataBean();

        try {
            boolean success = dataBean.attach(sessionId);
            if(success) {
                dataBean.logoff();
            }
        } catch (SiebelException se) {
            if (logger.isDebug()) {
                logger.debug("Exception when releasing session",se);
            }
        }
    }
}
