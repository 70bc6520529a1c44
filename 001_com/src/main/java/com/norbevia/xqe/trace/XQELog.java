/*
 * XQELog keeps one logging configuration per service, stored at the service's ordinal, and caches
 * logger implementations keyed by service, component, event group and default level. getLogger
 * fills the service's configuration slot through init, then getLoggerImpl returns a cached
 * implementation or builds one with findLogger. findLogger asks the configuration for stubs while
 * shortening the event group and component names. release, reload and reloadLoggers drop cached
 * implementations and set their reload flag, so XQELogger wrappers fetch a new one through
 * getLoggerImpl on their next call. Several configuration accesses run under a shared read-write
 * lock, and the native logger library is loaded at most once.
 */
package com.norbevia.xqe.trace;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.config.CommonsConfig;
import com.norbevia.xqe.trace.config.ILoggingConfig;
import com.norbevia.xqe.trace.logger.XQELoggerImpl;
import com.norbevia.xqe.trace.logger.XQELoggerKey;
import com.norbevia.xqe.trace.logger.XQELoggerStub;
import com.norbevia.xqe.trace.logger.XQELoggerStubKey;
import com.norbevia.xqe.util.xml.serializer.DefaultProcessor;
import com.norbevia.xqe.util.xml.serializer.Processor;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class XQELog
{
    /**
     * Set by either init; release, commit and dump return without doing anything until some init
     * has run.
     */
    private static boolean inited = false;
    /**
     * Shared by all services; entries leave this map on release or reload, and each removed
     * implementation is flagged so its wrappers rebuild it.
     */
    private static volatile Map<XQELoggerKey, XQELoggerImpl> loggers = new ConcurrentHashMap<XQELoggerKey, XQELoggerImpl>();

    /**
     * One slot per service, indexed by ordinal; null means nothing is loaded yet or the slot was
     * released.
     */
    private static ILoggingConfig[] logConfigs = new ILoggingConfig[ServiceEnumeration.values().length];
    /**
     * Once true, later loadConfiguration calls for any service skip loading the native library
     * again.
     */
    private static boolean enableCppLogging = false;

    private static final ReadWriteLock LOGGING_CONFIG_LOCK = new ReentrantReadWriteLock();

    /**
     * Loads the default logging configuration for the service if none is present yet.
     * 
     * @param svc
     *            Service that requests this logger
     */
    public static void init(ServiceEnumeration svc)
    {
        // Loads only when the slot is empty, so repeated init calls do not reread the
        // configuration.
        ILoggingConfig cfg = logConfigs[svc.ordinal()];
        if (cfg == null) {
            loadConfiguration(svc, false);
        }
        inited = true;
    }

    /**
     * Uses the given logging configuration for the service.
     * 
     * @param svc
     *            Service that requests this logger
     */
    public static void init(ServiceEnumeration svc, ILoggingConfig config)
    {
        // Stores the given configuration in the slot as is; no load is run on it.
        logConfigs[svc.ordinal()] = config;
        inited = true;
    }

    public static void loadConfiguration(ServiceEnumeration svc, boolean forceRelease)
    {
        try {
            // Releasing first empties the slot, so the code below builds a fresh CommonsConfig
            // instead of calling load on the old one.
            if (forceRelease) {
                release(svc);
            }
            LOGGING_CONFIG_LOCK.writeLock().lock();
            ILoggingConfig config = logConfigs[svc.ordinal()];
            try {
                if (config == null) {
                    config = new CommonsConfig(svc);
                    logConfigs[svc.ordinal()] = config;
                } else {
                    config.load();
                }
            } finally {
                LOGGING_CONFIG_LOCK.writeLock().unlock();
            }
            
            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            // The native library is loaded only if this service's configuration is enabled, the
            // library is not yet loaded and XQE runs in standalone mode.
            if (config.isEnabled() && !enableCppLogging && xqeConfig.inStandaloneMode()) {
                try {
                    System.loadLibrary("XQELogger");
                    XQELoggerCppJni.enableAllLoggers();
                    enableCppLogging = true;
                } catch (UnsatisfiedLinkError e) {
                    enableCppLogging = false;
                    XQEDebugLog.out.println("Warning: XQELogger is missing. C++ logging is disabled");
                } catch (SecurityException e) {
                    enableCppLogging = false;
                    XQEDebugLog.out.println("Warning: Failed to load XQELogger due to security error. C++ logging is disabled");
                }
            }
        } catch (Throwable e) {
            release(svc);
            XQEDebugLog.out.println("Error: Diagnostic logging is disabled for service: " + svc.name() + " due to error " + e);
        }
    }

    public static XQELogger getLogger(ServiceEnumeration aSvc, String aComponent, LogLevel aLogLevel)
    {
        // "Unspecified" is the same root event group that findLogger falls back to.
        return getLogger(aSvc, aComponent, "Unspecified", aLogLevel);
    }

    /**
     * Returns a logging mechanism based on the component tag.
     * 
     * @return {@link XQELogger}
     */
    public static XQELogger getLogger(ServiceEnumeration aSvc, String aComponent, String anEventGroup, LogLevel defaultLogLevel)
    {
        // Filling the slot first means getLoggerImpl sees a configuration unless loading failed.
        init(aSvc);
        XQELoggerImpl impl = getLoggerImpl(aSvc, aComponent, anEventGroup, defaultLogLevel);
        // Each call makes a new wrapper; the wrapper swaps in a new implementation once this one's
        // reload flag is set.
        return new XQELogger(impl);
    }

    protected static XQELoggerImpl getLoggerImpl(ServiceEnumeration aSvc, String aComponent, String anEventGroup, LogLevel defaultLogLevel)
    {
        ILoggingConfig config = logConfigs[aSvc.ordinal()];

        XQELoggerImpl logger = null;
        // With no configuration, or a disabled one, a logger at level NONE with no appender is
        // built and not cached, so each call creates another one.
        if (config != null && config.isEnabled()) {
            XQELoggerKey key = new XQELoggerKey(aSvc, aComponent, anEventGroup, defaultLogLevel);
            logger = loggers.get(key);
            if (logger == null) {
                // The event group is passed twice: once as the requested name and once as the
                // start of the walk. The component and event group are reset afterwards because a
                // stub may have been found under a shorter name.
                logger = findLogger(aSvc, aComponent, anEventGroup, anEventGroup, defaultLogLevel);
                logger.setComponent(aComponent);
                logger.setEventGroup(anEventGroup);
                loggers.put(key, logger);
            }
        } else {
            logger = new XQELoggerImpl(null, aSvc, aComponent, anEventGroup, LogLevel.NONE, defaultLogLevel);
        }

        return logger;
    }

    /**
     * Walks up the event group and component hierarchies until a configured logger stub is found.
     */
    private static XQELoggerImpl findLogger(ServiceEnumeration aSvc, String aComponent, String anEventGroup, String parentEvGroup,
            LogLevel defaultLogLevel)
    {
        String component = aComponent;
        String parentEventGroup = parentEvGroup;

        // Each step asks the configuration for a stub matching the current component and event
        // group pair.
        XQELoggerImpl logger = createXQELogger(aSvc, component, parentEventGroup, defaultLogLevel);
        if (logger == null) {
            int evSeparatorIndex = parentEventGroup.lastIndexOf("."); //$NON-NLS-1$
            int cpSeparatorIndex = component.lastIndexOf("."); //$NON-NLS-1$;

            // Example for component "a.b" and event group "x.y": tries (a.b,x.y), (a.b,x),
            // (a.b,Unspecified), (a,x.y), (a,x), (a,Unspecified), (UNSPECIFIED,x.y),
            // (UNSPECIFIED,x), (UNSPECIFIED,Unspecified), then stops. A separator at index 0
            // counts as none.
            if (evSeparatorIndex > 0) {
                parentEventGroup = parentEventGroup.substring(0, evSeparatorIndex);
            } else if (!parentEventGroup.equals("Unspecified")) {
                parentEventGroup = "Unspecified";
            } else if (cpSeparatorIndex > 0) {
                component = component.substring(0, cpSeparatorIndex);
                parentEventGroup = anEventGroup;
            } else if (!aComponent.equals("UNSPECIFIED")) {
                component = "UNSPECIFIED";
                parentEventGroup = anEventGroup;
            } else {
                component = null;
            }

            if (component != null) {
                logger = findLogger(aSvc, component, anEventGroup, parentEventGroup, defaultLogLevel);
            }
        }

        // Reached at the deepest level of the recursion, so this logger carries the last component
        // tried; getLoggerImpl then sets the requested names on it.
        if (logger == null) {
            // fall back to the service's default appender at ERROR level
            logger = new XQELoggerImpl(logConfigs[aSvc.ordinal()].getDefaultAppender(), aSvc, aComponent, anEventGroup, LogLevel.ERROR,
                    defaultLogLevel);
        }

        return logger;
    }

    private static XQELoggerImpl createXQELogger(ServiceEnumeration aSvc, String componentType, String eventGroup, LogLevel defaultLevel)
    {
        XQELoggerStubKey stubKey = new XQELoggerStubKey(componentType, eventGroup);
        XQELoggerStub loggerStub = null;

        // The read lock covers only the stub lookup; the implementation is built outside it.
        LOGGING_CONFIG_LOCK.readLock().lock();
        ILoggingConfig config = logConfigs[aSvc.ordinal()];
        try {
            loggerStub = config.getLoggerStub(stubKey);
        } finally {
            LOGGING_CONFIG_LOCK.readLock().unlock();
        }

        XQELoggerImpl logger = null;
        if (loggerStub != null) {
            // The stub supplies the appender and the active level; defaultLevel is kept for calls
            // that give no level.
            logger = new XQELoggerImpl(loggerStub.getAppender(), aSvc, componentType, eventGroup, loggerStub.getLogLevel(), defaultLevel);
        }

        return logger;
    }

    public static boolean isCppLoggingEnabled()
    {
        return enableCppLogging;
    }

    public static void release()
    {
        if (!inited) {
            return;
        }

        // Each cached implementation is closed and flagged before the map is cleared, so existing
        // wrappers rebuild it on their next call.
        if (!loggers.isEmpty()) {
            for (XQELoggerImpl logger : loggers.values()) {
                logger.close();
                logger.setReloadFlag();
            }

            loggers.clear();
        }

        LOGGING_CONFIG_LOCK.writeLock().lock();
        try {
            // Every slot is emptied, so the next getLogger for each service loads its
            // configuration again through init.
            for (int i = 0; i < logConfigs.length; i++) {
                ILoggingConfig config = logConfigs[i];
                if (config != null) {
                    config.release();
                    logConfigs[i] = null;
                }
            }
        } finally {
            LOGGING_CONFIG_LOCK.writeLock().unlock();
        }

        // The native library is released only if an earlier load succeeded.
        if (enableCppLogging) {
            XQELoggerCppJni.release();
        }
    }

    public static void release(ServiceEnumeration svc)
    {
        if (!inited) {
            return;
        }
        
        // Removing entries while iterating is allowed by the ConcurrentHashMap iterator; only this
        // service's loggers are closed and dropped.
        if (!loggers.isEmpty()) {
            Set<Map.Entry<XQELoggerKey, XQELoggerImpl>> entries = loggers.entrySet();
            for (Map.Entry<XQELoggerKey, XQELoggerImpl> logger : entries) {
                if (logger.getValue().getService().equals(svc)) {
                    logger.getValue().close();
                    logger.getValue().setReloadFlag();
                    loggers.remove(logger.getKey());
                }
            }
        }

        LOGGING_CONFIG_LOCK.writeLock().lock();
        try {
            ILoggingConfig config = logConfigs[svc.ordinal()];
            if (config != null) {
                config.release();
                logConfigs[svc.ordinal()] = null;
            }
        } finally {
            LOGGING_CONFIG_LOCK.writeLock().unlock();
        }
    }

    public static void commit()
    {
        if (!inited) {
            return;
        }

        // The write lock is taken and released once per slot, not around the whole loop.
        for (int i = 0; i < logConfigs.length; i++) {
            ILoggingConfig config = logConfigs[i];
            LOGGING_CONFIG_LOCK.writeLock().lock();
            try {
                if (config != null) {
                    config.commit();
                }
            } finally {
                LOGGING_CONFIG_LOCK.writeLock().unlock();
            }
        }
    }

    public static void reloadLoggers(ServiceEnumeration svc)
    {
        // Only flags and removes this service's cached implementations; unlike release, it neither
        // closes them nor touches the configuration.
        if (!loggers.isEmpty()) {
            for (Map.Entry<XQELoggerKey, XQELoggerImpl> logger : loggers.entrySet()) {
                if (logger.getValue().getService() == svc) {
                    logger.getValue().setReloadFlag();
                    loggers.remove(logger.getKey());
                }
            }
        }
    }

    public static void reload(ServiceEnumeration svc)
    {
        // The configuration is reread under the write lock, then the service's loggers are flagged
        // so wrappers rebuild from the new settings.
        ILoggingConfig config = logConfigs[svc.ordinal()];
        if (config != null) {
            LOGGING_CONFIG_LOCK.writeLock().lock();
            try {
                config.reload();
            } finally {
                LOGGING_CONFIG_LOCK.writeLock().unlock();
            }
        }

        reloadLoggers(svc);
    }

    public static void dump(StringWriter writer)
    {
        if (!inited) {
            return;
        }
        // One wrapper is serialized per slot, null slots included, and each gets the whole shared
        // loggers map; an exception prints its stack trace and ends the loop.
        Processor proc = new DefaultProcessor();
        try {
            for (ILoggingConfig config : logConfigs) {
                XQELogDumpWrapper wrapper = new XQELogDumpWrapper(loggers, config);
                proc.serialize(wrapper, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logConsole(String msg)
    {
        init(ServiceEnumeration.XQE);
        logConsole(msg, LogLevel.INFO);
    }

    public static void logConsole(String msg, LogLevel level)
    {
        init(ServiceEnumeration.XQE);
        // The given level becomes the logger's default level, which log(msg) uses; since the level
        // is part of the cache key, each level gets its own cached entry.
        XQELogger logger = getLogger(ServiceEnumeration.XQE, "XQE", "Console", level);
        logger.log(msg);
    }

    public static String getLogLevel(ServiceEnumeration aSvc, String aComponent, String anEventGroup)
    {
        LOGGING_CONFIG_LOCK.readLock().lock();
        try {
            // Reads the level string configured for this component and event group pair under the
            // read lock.
            CommonsConfig config = (CommonsConfig) logConfigs[aSvc.ordinal()];
            return config.getLogLevel(aComponent, anEventGroup);
        } finally {
            LOGGING_CONFIG_LOCK.readLock().unlock();
        }
    }

    public static String setLogLevel(ServiceEnumeration aSvc, String aComponent, String anEventGroup, String logLevel)
    {
        LOGGING_CONFIG_LOCK.writeLock().lock();
        try {
            CommonsConfig config = (CommonsConfig) logConfigs[aSvc.ordinal()];
            // The level in effect before the change is returned, and the new one is written while
            // the write lock is held.
            String oldLevel = config.getLogLevel(aComponent, anEventGroup);
            config.setLogLevel(aComponent, anEventGroup, logLevel);
            return oldLevel;
        } finally {
            LOGGING_CONFIG_LOCK.writeLock().unlock();
        }
    }
}
