/*
 * Treats a connection as expired once the idle time it reports is strictly greater than a fixed
 * maximum, and logs an info message when it expires.
 */
package com.ibm.cognos.aurora.qls.query.provider.connection;

import com.ibm.cognos.aurora.api.query.provider.connection.IExpirationPolicy;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnection;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;

/**
 * Simple implementation of an {@link IExpirationPolicy}, which expires based
 * on the connection idle time.
 */
public class SimpleExpirationPolicy implements IExpirationPolicy {
   /**
    * Uses the same unit as idleTime(), which the log message labels as milliseconds.
    */
   private final long mMaxIdleTime;
   
   private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls.connection");

   
   public SimpleExpirationPolicy(final long maxIdleTime) {
      mMaxIdleTime = maxIdleTime;
   }

   @Override
   public boolean isExpired(final IProviderConnection connection) {
      final long idleTime = connection.idleTime();
      // The comparison is strict: with a maximum of 60000, an idle time of 60000 is not expired,
      // but 60001 is.
      final boolean expired = idleTime > mMaxIdleTime;
      if (expired && logger.isInfoEnabled()) {
         String msg = String.format( "Connection (%s) was expired, because it was idle for too long (%s ms)", connection.toString(), idleTime);
         logger.info( msg, getClass().getName() + "::isExpired()");
      }
      return expired;
   }
}
