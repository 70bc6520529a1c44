package com.ibm.cognos.aurora.core.logging;

/**
 * Makes the loggers handed out by {@link LoggerManager}.
 */
public interface ILoggerFactory
{
    /**
     * @return true when the logging library this factory writes through can be loaded.
     */
    boolean isInitializable() throws ClassNotFoundException;

    /**
     * LoggerManager caches the result per category name.
     */
    ILogger makeNewLoggerInstance(String categoryName);
}
