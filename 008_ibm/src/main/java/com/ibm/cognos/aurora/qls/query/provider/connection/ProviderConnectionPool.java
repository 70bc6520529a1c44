/*
 * Pools provider connections in one shared lock-free queue that holds both idle and borrowed
 * connections. Each connection carries its own in-use flag, and a compare-and-set from false to
 * true on that flag is what gives one caller exclusive use. borrow scans the queue for an idle,
 * matching and valid connection, and falls back to the factory when none is found. returnToPool
 * releases a connection or evicts it if it is invalid, and cleanup evicts expired or invalid idle
 * ones. Once shutdown sets the flag, borrow and returnToPool throw, while cleanup and a repeated
 * shutdown do nothing.
 */
package com.ibm.cognos.aurora.qls.query.provider.connection;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.query.provider.connection.IExpirationPolicy;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnection;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionFactory;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionPool;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogDataHelper;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.logging.Operation;
import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple connection pool, which can be used for connection types, where
 * connection pooling would help to reuse existing connections or to avoid
 * connection bottlenecks.
 * 
 */
public class ProviderConnectionPool implements IProviderConnectionPool {
   private final String mPoolName;
   private final IProviderConnectionFactory mConnFactory;
   /**
    * May be null; connections without their own policy then never expire during cleanup.
    */
   private final IExpirationPolicy mDefaultExpirationPolicy;

   /**
    * Set only once, by shutdown, and never reset.
    */
   private final AtomicBoolean mShutdown = new AtomicBoolean(false);
   /**
    * Connections stay in the queue while borrowed; only eviction or shutdown removes them.
    */
   private final ConcurrentLinkedQueue<AbstractProviderConnection> mConnectionQueue  = new ConcurrentLinkedQueue<AbstractProviderConnection>();
   
   /**
    * Both counters only grow, so their sum is the number of borrow calls that returned a
    * connection.
    */
   private final AtomicLong mCreationCount = new AtomicLong(0L);
   private final AtomicLong mReuseCount = new AtomicLong(0L);
   

   private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls.connection.pool");


   public ProviderConnectionPool(final String poolName, 
         final IProviderConnectionFactory connFactory, 
         final IExpirationPolicy defaultExpirationPolicy) {
      mPoolName = poolName;
      mConnFactory = connFactory;
      mDefaultExpirationPolicy = defaultExpirationPolicy;
   }

   public String getPoolName() {
      return mPoolName;
   }

   public IExpirationPolicy getDefaultExpirationPolicy() {
      return mDefaultExpirationPolicy;
   }

   public boolean isShutdown() {
      return mShutdown.get();
   }


   /**
    * Scans for a reusable connection first, and only then creates one. Either way the connection
    * goes back to the caller already claimed.
    */
   @Override
   public IProviderConnection borrow(final IConnectionSpec connSpec) {
      assertNotShutdown();
      if (logger.isDebugEnabled()) {
         logger.debug( String.format("Started connection borrow [POOL=%s, CONNECTION_SPEC=%s]", mPoolName, connSpec.toString()), getClass().getName() + "::borrow()");
      }

      // 1. Find a fitting existing connection in the queue
      AbstractProviderConnection conn = selectFromPool(connSpec);

      // 2. If no usable connection exists in the connection queue, create a new one
      if (null == conn) {
         if (logger.isDebugEnabled()) {
            logger.debug( String.format("Creating new connection [POOL=%s, CONNECTION_SPEC=%s]", mPoolName, connSpec.toString()), getClass().getName() + "::borrow()");
         }
         // create and add a new connection
         conn = (AbstractProviderConnection)mConnFactory.create(connSpec);
         // Links the connection to this pool, so the ownership check in returnToPool passes when
         // it is handed back.
         conn.setConnectionPool(this);
         // The factory must return the connection already claimed. Otherwise another borrower
         // could claim it from the queue between the add below and the return of this call.
         if (!conn.isInUse()) {
            // a newly created connection is expected to be claimed already
            throw new IllegalStateException( "Expected connection to be in use");
         }
         
         // Queued only after the claim check, so a connection that fails the check is never
         // pooled.
         mConnectionQueue.add(conn);
         mCreationCount.incrementAndGet();
         if (logger.isAuditDebugEventEnabled()) {
            logger.auditDebugEvent(new AuditLogBaseEvent("" ,"" ,"", Operation.CONNECT, 
                  LogDataHelper.createFreeTextLogData((conn.getConnectionSpec().toString()))));
         }
         
      }
      
      else {
         mReuseCount.incrementAndGet();
      }

      // 3. Log the result
      if (logger.isDebugEnabled()) {
         logger.debug( String.format("Finished connection borrow [POOL=%s, CONNECTION_ID=%h]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::borrow()");
      }
      logPoolStats();
      return conn;
   }

   /**
    * Validate and clean pooled connections.
    */
   @Override
   public void cleanup() {
      if (isShutdown()) {
         return;
      }
      LinkedList<AbstractProviderConnection> invalidConnections = new LinkedList<AbstractProviderConnection>(); 
      LinkedList<AbstractProviderConnection> expiredConnections = new LinkedList<AbstractProviderConnection>(); 
      
      // Iteration over ConcurrentLinkedQueue is weakly consistent, so connections added by
      // concurrent borrows may or may not be seen in this pass.
      for (AbstractProviderConnection conn : mConnectionQueue) {
         /*
          * 1. Check if the connection is expired and can be removed from the pool
          */
         IExpirationPolicy policy = conn.getExpirationPolicy();
         // A connection's own policy takes precedence over the pool default.
         if (null == policy) {
            policy = getDefaultExpirationPolicy();
         }
         
         if (null != policy && policy.isExpired(conn)) {
            // add to expired list, if the connection is not in use and can be claimed successfully
            if (conn.casInUse(false, true)) {
               if (logger.isInfoEnabled()) {
                  logger.info( String.format( "Connection has expired and is queued for removal [POOL=%s, CONNECTION_ID=%h]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::cleanup()"); 
               }
               expiredConnections.add(conn);
               // An expired connection is already queued for removal, so it skips validation.
               continue;
            }
            else {
               if (logger.isInfoEnabled()) {
                  logger.info( String.format( "Connection has expired but is still in use [POOL=%s, CONNECTION_ID=%h]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::cleanup()"); 
               }
            }
         }

         /*
          * 2. Check if the connection is invalid and can be removed from the pool
          */
         boolean wasValidated = false;
         boolean isValid = true;
         // Only idle connections are validated; the claim keeps borrowers off during validate and
         // is released in finally, even if validate throws.
         if (conn.casInUse(false, true)) {
            try {
               wasValidated = true;
               isValid = conn.validate();
            }
            catch (Exception ex) {
               logger.error(ex.getLocalizedMessage(), getClass().getName() + "::cleanup()", ex);
               isValid = false;
            }
            finally {
               conn.casInUse(true, false);
            }
         }
         // Must claim again because the finally block released it, and a borrower may have taken
         // it in the meantime. In that case it is only logged and waits for the next pass.
         if (wasValidated && !isValid) {
            // add to invalid list, if the connection is not in use and can be claimed successfully
            if (conn.casInUse(false, true)) {
               if (logger.isInfoEnabled()) {
                  logger.info(String.format("Connection is invalid and queued for removal [POOL=%s, CONNECTION_ID=%h]]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::cleanup()");
               }
               invalidConnections.add(conn);
            }
            else {
               if (logger.isInfoEnabled()) {
                  logger.info(String.format("Connection is invalid but is still in use [POOL=%s, CONNECTION_ID=%h]]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::cleanup()");
               }   
            }
         }


      }
      // 3. Remove invalid connections
      for (AbstractProviderConnection conn : invalidConnections) {
         if (logger.isWarnEnabled()) {
            logger.warn( String.format("Removing invalid connection [POOL=%s, CONNECTION_ID=%h]]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::cleanup()");
         }
         mConnectionQueue.remove(conn);
         if (!conn.isClosed()) {
            try {
               conn.close();
            }
            catch (Exception ex) {
               logger.error(ex.getLocalizedMessage(), getClass().getName() + "::cleanup()", ex);
            }
         }            
      }
      // 4. Remove expired connections
      for (AbstractProviderConnection conn : expiredConnections) {
         if (logger.isInfoEnabled()) {
            logger.info( String.format("Removing expired connection [POOL=%s, CONNECTION_ID=%h]]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::cleanup()");
         }
         mConnectionQueue.remove(conn);
         if (!conn.isClosed()) {
            try {
               conn.close();
            }
            catch (Exception ex) {
               logger.error(ex.getLocalizedMessage(), getClass().getName() + "::cleanup()", ex);
            }
         }            
      }
   }


   /**
    * Find a fitting and valid connection in the queue.
    * This method will remove invalid connections from the queue.
    */
   private AbstractProviderConnection selectFromPool(final IConnectionSpec connSpec) {
      // Collects connections that failed validation; they are removed only after the scan.
      LinkedList<AbstractProviderConnection> cleanupQueue = new  LinkedList<AbstractProviderConnection>();
      AbstractProviderConnection selected = null;

      final boolean debugEnabled = logger.isDebugEnabled();  
      for (AbstractProviderConnection conn : mConnectionQueue) {
         // 1. Check if the connection is suitable
         if (debugEnabled) {
            logger.debug( String.format("Selecting candidate connection [POOL=%s, CONNECTION_ID=%h, CONNECTION_SPEC=%s]", mPoolName, System.identityHashCode(conn), conn.getConnectionSpec().toString()), getClass().getName() + "::selectFromPool()");
         }

         // A cheap check that skips busy connections; the compare-and-set below still settles a
         // race with another borrower.
         if (conn.isInUse()) {
            if (debugEnabled) {
               logger.debug( String.format("Selection failed (in use) [POOL=%s, CONNECTION_ID=%h]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::selectFromPool()");
            }
            continue;
         }

         if (!conn.matches(connSpec)) {
            if (debugEnabled) {
               logger.debug( String.format("Selection failed (mismatch) [POOL=%s, CONNECTION_ID=%h]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::selectFromPool()");
            }
            continue;         
         }
         // Claiming before validating means no other thread can borrow the connection while it is
         // checked.
         if(!conn.casInUse(false, true)) {
            if (debugEnabled) {
               logger.debug( String.format("Selection failed (in use) [POOL=%s, CONNECTION_ID=%h]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::selectFromPool()");
            }
            continue;         
         }

         // 2. Check if the selected connection is valid
         boolean isValid;
         try {
            isValid = conn.validate();
         }
         catch (Exception ex) {
            logger.error(ex.getLocalizedMessage(), getClass().getName() + "::selectFromPool()", ex);
            isValid = false;
         }
         // An invalid connection stays claimed, so no borrower can take it before it is removed
         // and closed.
         if (!isValid) {
            if (logger.isInfoEnabled()) {
               logger.info(String.format("Connection is invalid and queued for removal [POOL=%s, CONNECTION_ID=%h]]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::selectFromPool()");
            }
            cleanupQueue.add(conn);
            continue;
         }

         // The first valid match wins and the scan stops. Invalid connections further back are
         // left for cleanup or later scans.
         selected = conn;
         conn.stampInUse(true);
         if (debugEnabled) {
            logger.debug( String.format("Selection succeeded [POOL=%s, CONNECTION_ID=%h]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::selectFromPool()");
         }
         break;
      }

      // 3. Remove invalid connections
      for (AbstractProviderConnection conn : cleanupQueue) {
         if (logger.isWarnEnabled()) {
            logger.warn( String.format("Removing invalid connection [POOL=%s, CONNECTION_ID=%h]]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::selectFromPool()");
         }
         mConnectionQueue.remove(conn);
         if (!conn.isClosed()) {
            try {
               conn.close();
            }
            catch (Exception ex) {
               logger.error(ex.getLocalizedMessage(), getClass().getName() + "::selectFromPool()", ex);
            }
         }            
      }
      return selected;
   }


   /**
    * Return a borrowed connection to the pool (i.e. release a connection).
    * 
    * NOTE: This method has package scope.
    */
   void returnToPool(final AbstractProviderConnection conn) {
      // Returning after shutdown throws, even though shutdown has already closed the connection.
      assertNotShutdown();
      // Compared by identity against the pool that borrow or the factory path set on the
      // connection.
      if (this != conn.getConnectionPool()) {
         throw new IllegalArgumentException("Connection does not belong to this pool.");
      }

      if (logger.isDebugEnabled()) {
         logger.debug( String.format("Returning connection [POOL=%s, CONNECTION_ID=%h]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::returnToPool()");
      }
      
      // 1. Check if the connection is valid
      if (conn.validate()) {
         // Stamped before the release, so a cleanup pass never sees the old return time.
         conn.stampInUse(false);
         // The flag is false here when the connection was not marked in use, for example when it
         // is returned a second time.
         if( !conn.casInUse(true, false)) {
            throw new IllegalArgumentException("Connection was not borrowed.");
         }
      }
      else {
         if (logger.isWarnEnabled()) {
            logger.warn( String.format("Removing invalid connection [POOL=%s, CONNECTION_ID=%h]]", mPoolName, System.identityHashCode(conn)), getClass().getName() + "::returnToPool()");
         }
         // otherwise remove the connection from the pool
         mConnectionQueue.remove(conn);
         // The in-use flag is left set, so the removed connection can never be claimed again.
         if (!conn.isClosed()) {
            try {
               conn.close();
            }
            catch (Exception ex) {
               logger.error(ex.getLocalizedMessage(), getClass().getName() + "::returnToPool()", ex);
            }
         }
      }
      
      // 2. Optional post return pool processing 
      logPoolStats();
   }

   /**
    * Shutdown the pool and its connections
    * This call is idempotent.
    */
   @Override
   public void shutdown() {
      // The compare-and-set lets only the first caller close connections; later calls return at
      // once.
      if (mShutdown.compareAndSet(false, true)) {
         if (logger.isInfoEnabled()) {
            logger.info( String.format("Shutting down connection pool [POOL=%s]", mPoolName), getClass().getName() + "::shutdown()");
         }
         for (AbstractProviderConnection conn : mConnectionQueue) {
            try {
               if (!conn.isClosed()) {
                  // Claiming idle connections makes a concurrent selectFromPool compare-and-set
                  // fail instead of handing out a connection that is being closed.
                  if (!conn.isInUse()) {
                     conn.casInUse(false, true);
                  }
                  conn.close();
               }
            }
            catch (final Throwable ex) {
               logger.error(ex.getLocalizedMessage(), getClass().getName() + "::shutdown()", ex);
            }
         }
         mConnectionQueue.clear();
      }
   }


   /*
    * Metrics 
    */
   public int getActiveInUseCount() {
      // Counts a weakly consistent snapshot, so under concurrent use in-use plus idle may differ
      // from getActiveCount.
      int count = 0;
      for (IProviderConnection conn : mConnectionQueue) {
         if (conn.isInUse()) {
            count++;
         }
      }
      return count;
   }
   public int getActiveIdleCount() {
      int count = 0;
      for (IProviderConnection conn : mConnectionQueue) {
         if (!conn.isInUse()) {
            count++;
         }
      }
      return count;
   }
   /**
    * ConcurrentLinkedQueue.size traverses the whole queue, so it takes time in proportion to the
    * pool size.
    */
   public int getActiveCount() {
      return mConnectionQueue.size();
   }
   
   /**
    * @return The number of created connections.
    */
   public long getCreationCount() {
      return mCreationCount.get();
   }
   
   /**
    * @return The number of reused connections.
    */
   public long getReuseCount() {
      return mReuseCount.get();
   }


   private void assertNotShutdown() {
      if (mShutdown.get()) {
         throw new IllegalStateException("Pool was shutdown");
      }
   }
   
   /**
    * Walks the queue three times, but only when debug logging is enabled.
    */
   private void logPoolStats() {
      if (logger.isDebugEnabled()) {
         String message = String.format("[%s] STATS created:%d, reused:%d, activeIdle:%d, activeInUse:%d, activeTotal:%d", mPoolName, getCreationCount(), getReuseCount(), getActiveIdleCount(), getActiveInUseCount(), getActiveCount());
         logger.debug( message, getClass().getName() + "::logPoolStats()");
      }
   }


}
