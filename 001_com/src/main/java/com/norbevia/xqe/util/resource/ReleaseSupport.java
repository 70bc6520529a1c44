package com.norbevia.xqe.util.resource;

import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Provides support for tracking releasable objects (those that implement the {@link IReleasable} interface) and batch releasing them on-demand.
 */
public final class ReleaseSupport
  {
    /*
     * Constructors.
     */

    /**
     * Default constructor.
     */
    public ReleaseSupport()
      {
        // All three log settings fall back to their defaults.
        this(null, null, null);
      }

    /**
     * Constructor.
     * 
     * @param theLogComponent
     *          The log component for log entries (null will be converted to a default value).
     */
    public ReleaseSupport(final String theLogComponent)
      {
        // Service and group default to XQE and InitTerm.
        this(null, theLogComponent, null);
      }

    /**
     * Constructor.
     * 
     * @param theLogComponent
     *          The log component for log entries (null will be converted to a default value).
     * @param theLogGroup
     *          The log group for log entries (null will be converted to a default value)
     */
    public ReleaseSupport(final String theLogComponent,
                          final String theLogGroup)
      {
        // Only the service takes its default.
        this(null, theLogComponent, theLogGroup);
      }

    /**
     * Constructor.
     * 
     * @param theLogService
     *          The log service for log entries (null will be converted to a default value).
     * @param theLogComponent
     *          The log component for log entries (null will be converted to a default value).
     * @param theLogGroup
     *          The log group for log entries (null will be converted to a default value)
     */
    public ReleaseSupport(final ServiceEnumeration theLogService,
                          final String theLogComponent,
                          final String theLogGroup)
      {
        // @formatter:off
        super();
        // Null parameters are replaced here, so the fields are never null and the logger lookup
        // always gets values.
        if(null == theLogService)
          {
            logService = ServiceEnumeration.XQE;
          }
        else
          {
            logService = theLogService;
          }
        if(null == theLogComponent)
          {
            logComponent = "XQE";
          }
        else
          {
            logComponent = theLogComponent;
          }
        if(null == theLogGroup)
          {
            logGroup = "InitTerm";
          }
        else
          {
            logGroup = theLogGroup;
          }
        // @formatter:on
      }

    /*
     * Class methods.
     */

    /**
     * Registers a new object to be subsequently released.
     * If the object is already registered, then it will not be added again. However, no errors/warnings are raised.
     * 
     * @param theObject
     *          The object to register.
     */
    public synchronized void register(final IReleasable theObject)
      {
        // A HashSet, so an object already registered (by equals) is kept once and released once.
        subscribers.add(theObject);
      }

    /**
     * Unregister a previously-registered object
     * 
     * @param theObject
     *          The object to unregister.
     */
    public synchronized void unregister(final IReleasable theObject)
      {
        // Removing an object that is not registered is ignored.
        subscribers.remove(theObject);
      }

    /**
     * Release all current, registered objects.
     * 
     * @param pruneCaching
     *          Whether to skip release of any {@link ICaching} instance that is currently caching
     */
    public synchronized void releaseAll(final boolean pruneCaching)
      {
        // All methods are synchronized, so register and unregister wait until release finishes. An
        // object that tries to unregister from another thread while being released blocks until it
        // is done.
        final XQELogger traceLogger = getLogger();

        for (final IReleasable object : subscribers)
          {
            try
              {
                // Each object sits in its own try, so one failing release does not stop the
                // others.
                boolean attemptRelease = true;

                if (pruneCaching)
                  {
                    if (object instanceof ICaching)
                      {
                        final ICaching iCaching = (ICaching) object;
                        // Caching objects are skipped, but the clear() below still drops them, so
                        // they are not released by any later call.
                        attemptRelease = !iCaching.isCaching();
                      }
                  }
                if (attemptRelease)
                  {
                    // Release against the list.
                    if (traceLogger.isOn())
                      {
                        // Logged before release, so a failing release still leaves a trace of
                        // which object it was.
                        traceLogger.log(LOGMSG_RELEASING_RESOURCE + object);
                      }
                    // An object that calls unregister or register on this instance from inside
                    // release() changes the set during iteration and causes a
                    // ConcurrentModificationException that ends the loop.
                    object.release();
                  }
                else
                  {
                    if (traceLogger.isOn())
                      {
                        traceLogger.log(LOGMSG_NOT_RELEASING_RESOURCE + object);
                      }
                  }
              }
            catch (final Exception ex)
              {
                // Errors (not Exceptions) are not caught and abort the loop before clear().
                if (traceLogger.isOn(LogLevel.ERROR))
                  {
                    getLogger().log(LogLevel.ERROR, LOGMSG_ERROR_RELEASING, ex);
                  }
              }
          }

        // Remove all subscribers
        subscribers.clear();
      }

    /**
     * @return The logger associated with this instance.
     */
    private XQELogger getLogger()
      {
        // Lazy creation is safe only because every caller is synchronized.
        if (null == logger)
          {
            // Created at INFO level, so per-object release messages appear only when that level is
            // enabled.
            logger = XQELog.getLogger(logService, logComponent, logGroup, LogLevel.INFO);
          }
        return logger;
      }

    /*
     * Data members.
     */

    /**
     * The service used for all logging.
     */
    private final ServiceEnumeration logService;
    /**
     * The component used for all logging.
     */
    private final String logComponent;
    /**
     * The group used for all logging.
     */
    private final String logGroup;
    /**
     * The collection of registered objects.
     */
    private final Set<IReleasable> subscribers = new HashSet<IReleasable>();
    /**
     * Logger used for all messages. Uses a lazy-load model.
     */
    private XQELogger logger = null;

    /*
     * Constants.
     */

    /**
     * Message for releasing resources.
     */
    private static final String LOGMSG_RELEASING_RESOURCE = "Releasing resource ";
    /**
     * Message saying that we have bypassed release of a caching resource.
     */
    private static final String LOGMSG_NOT_RELEASING_RESOURCE = "Not releasing caching resource ";
    /**
     * Message for errors encountered when releasing resources.
     */
    private static final String LOGMSG_ERROR_RELEASING = "An error occurred during resource release: ";

  }
