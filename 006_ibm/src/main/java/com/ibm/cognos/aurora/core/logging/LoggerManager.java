package com.ibm.cognos.aurora.core.logging;

import com.ibm.cognos.aurora.core.logging.noop.NoOpLogger;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one logger per category. The factory is the class named by the
 * {@value #FACTORY_PROPERTY} entry of the logging configuration (or the system property of that
 * name); without one, or when it can't be loaded, every logger is a {@link NoOpLogger}.
 */
public final class LoggerManager
{
    public static final String FACTORY_PROPERTY = "athena.logger.factory";

    /**
     * One logger per category. Entries made before setLoggerFactory are dropped by it.
     */
    private static final ConcurrentMap<String, ILogger> loggers = new ConcurrentHashMap<String, ILogger>();
    private static volatile ILoggerFactory factory;
    private static volatile boolean factoryLoaded;

    private LoggerManager()
    {
    }

    public static ILogger getLogger(String categoryName)
    {
        ILogger logger = loggers.get(categoryName);
        if (logger == null)
        {
            ILoggerFactory f = getFactory();
            // Two threads may both create a logger here. putIfAbsent keeps the first, and both
            // return that one.
            ILogger created = (f == null) ? new NoOpLogger() : f.makeNewLoggerInstance(categoryName);
            logger = loggers.putIfAbsent(categoryName, created);
            if (logger == null)
            {
                logger = created;
            }
        }
        return logger;
    }

    /**
     * Sets the factory for the loggers made from now on and forgets those made so far.
     */
    public static synchronized void setLoggerFactory(ILoggerFactory loggerFactory)
    {
        // Null is allowed; loggers made after that are NoOpLoggers. Loggers already handed out
        // keep their old factory.
        factory = loggerFactory;
        factoryLoaded = true;
        loggers.clear();
    }

    private static synchronized ILoggerFactory getFactory()
    {
        if (!factoryLoaded)
        {
            // Set before the attempt, so a failed or missing factory is not looked up again. Every
            // later call returns null, and the loggers are NoOpLoggers.
            factoryLoaded = true;
            // The system property wins over the configuration file.
            String className = System.getProperty(FACTORY_PROPERTY);
            if (className == null)
            {
                try
                {
                    Properties props = LoggingConfiguration.getProperties();
                    className = props.getProperty(FACTORY_PROPERTY);
                }
                catch (IOException e)
                {
                    // no configuration: loggers stay silent
                }
            }
            if (className != null)
            {
                try
                {
                    // Needs a public no-argument constructor. The name is trimmed, so stray spaces
                    // in the configuration don't break loading.
                    ILoggerFactory f = (ILoggerFactory) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                    // A factory whose logging library is missing is not kept, so the loggers stay
                    // NoOpLoggers.
                    if (f.isInitializable())
                    {
                        factory = f;
                    }
                }
                catch (Exception e)
                {
                    System.err.println(className + " can't be used as logger factory: " + e);
                }
            }
        }
        return factory;
    }
}
