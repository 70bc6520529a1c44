package com.ibm.datatools.dwe.log.core;

/**
 * A security policy that can be registered with a logger (ILogger.addLogSecurityPolicy); the
 * loggers of this package accept none and return none.
 */
public interface LogSecurity {
}
