package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A base class for query provider iterators.
 */
public abstract class ProviderIteratorBase extends XIterator  {

   /**
    * @throws IllegalArgumentException if rs was null
    */
   public ProviderIteratorBase(
      ProviderResultSetBase rs, XDataContext xDataContext, Integer NodeId) {
      // The super call comes first, so the null check runs after the superclass constructor.
      super(xDataContext, NodeId);
      if (null == rs) { throw new IllegalArgumentException("rs was null"); }
      // Assigned before registration, which reaches the tracker through getResultSet.
      mResultSet = rs;

      // add resources to associated result set resource tracker
      getResultSet().getResourceTracker().addInstance(
         this, Thread.currentThread().getStackTrace());
   }

   /**
    * Return the result set associated with this iterator.
    */
   public final ProviderResultSetBase getResultSet() {
      return mResultSet;
   }

   /**
    * Deallocate all resources and internal locks associated with
    * this iterator.
    *
    * <p> Implementations should override the abstract releaseImpl()
    * method to provide their own cleanup logic.
    */
   @Override
   public final void release() {
      try {
         // Only the first call does the cleanup; later or concurrent calls do nothing.
         if (mReleased.compareAndSet(false, true)) {
            // remove resources from associated result set resource tracker
            ReleasableResourceTracker parentTracker =
               getResultSet().getResourceTracker();
            // Deregistered first, so a failing releaseImpl still leaves the tracker without this
            // iterator.
            parentTracker.removeInstance(this);
            
            releaseImpl();
         }
      } catch (Throwable e) {
         // Failures are logged and swallowed so that release never throws.
         ERROR_LOGGER.log(e);
      }
   }
   
   /**
    * Deallocate resources associated with this iterator.
    */
   public abstract void releaseImpl();
   
   // instance variables
   private final ProviderResultSetBase mResultSet;
   private final AtomicBoolean mReleased = new AtomicBoolean(false);
   private static final XQELogger ERROR_LOGGER =
      XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources", LogLevel.ERROR);

}
