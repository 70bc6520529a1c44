package com.norbevia.portal.common.logging;

import org.apache.log4j.Logger;

/**
 * The log of a fragment service (the stages and plug-ins it runs), written through log4j under
 * the service's name.
 */
public class ServiceLogger
{
    private final Logger logger;

    public ServiceLogger(String serviceName)
    {
        // log4j hands back the same Logger for the same name, so all loggers of one service share
        // its configuration.
        logger = Logger.getLogger(serviceName);
    }

    public void error(String message, Throwable t)
    {
        logger.error(message, t);
    }
}
