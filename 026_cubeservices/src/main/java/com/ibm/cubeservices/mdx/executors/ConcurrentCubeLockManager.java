/*
 * Serializes access to one cube through three ReentrantReadWriteLock instances that share one
 * fairness setting. The current-cache-reference lock can be taken shared or exclusive, and the
 * new-cache lock only exclusive. Both go through acquireLock and releaseLock, which return the raw
 * Lock the caller must hand back to the matching release method and write trace messages around
 * each change. The cube lock is instead wrapped in ICubeLock objects that acquire in their
 * constructors and release through their own releaseLock. Each wrapper takes its id from the
 * shared lockId counter.
 */
package com.ibm.cubeservices.mdx.executors;

import com.zalnenex.mdx.ICubeLock;
import com.zalnenex.mdx.ILockManager;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

public class ConcurrentCubeLockManager implements ILockManager  {

    // Message IDs used when tracing lock requests, acquisitions and releases
    private static final int   MESSAGE_ID_CURRENT_CACHE_REFERENCE_EXCLUSIVE_LOCK_REQUESTED = 2292;
    private static final int   MESSAGE_ID_CURRENT_CACHE_REFERENCE_EXCLUSIVE_LOCK_ACQUIRED  = 2293;
    private static final int   MESSAGE_ID_CURRENT_CACHE_REFERENCE_EXCLUSIVE_LOCK_RELEASED  = 2294;
    
    private static final int   MESSAGE_ID_CURRENT_CACHE_REFERENCE_SHARED_LOCK_REQUESTED    = 2295;
    private static final int   MESSAGE_ID_CURRENT_CACHE_REFERENCE_SHARED_LOCK_ACQUIRED     = 2296;
    private static final int   MESSAGE_ID_CURRENT_CACHE_REFERENCE_SHARED_LOCK_RELEASED     = 2297;
    
    private static final int   MESSAGE_ID_NEW_CACHE_EXCLUSIVE_LOCK_REQUESTED                = 2298;
    private static final int   MESSAGE_ID_NEW_CACHE_EXCLUSIVE_LOCK_ACQUIRED                 = 2299;
    private static final int   MESSAGE_ID_NEW_CACHE_EXCLUSIVE_LOCK_RELEASED                 = 2300;

    private static final int   MESSAGE_ID_CURRENT_CACHE_REFERENCE_LOCK_SUMMARY              = 2301;
    private static final int   MESSAGE_ID_NEW_CACHE_LOCK_SUMMARY                            = 2302;

    // Looked up reflectively to report the current thread's read hold count
    private static final String METHOD_NAME_GET_READ_HOLD_COUNT                            = "getReadHoldCount";        
    
    
    // Single common instance shared by all instances of ConcurrentCubeLockManager.
    private final static Common common   = Common.getInstance(); 

    /**
     * Returns the Common singleton shared by every instance, so tracing and session lookups in all
     * managers read the same loader and log.
     */
    public Common getCommon()  {
        return common;
    }
    
    private String                     cubeName;                           // Name of cube associated with this lock manager
    /**
     * Starts at 0 and is bumped once per wrapper, so the first three wrappers get ids 0, 1 and 2;
     * the id alone drives equals and hashCode.
     */
    private AtomicInteger              lockId     = new AtomicInteger();   // Unique lock ID to assign to each lock request
    
    /**
     * Used only by the ICubeLock wrappers below, never by acquireLock or releaseLock.
     */
    private ReentrantReadWriteLock     cubeReadWriteLock;
    private ReentrantReadWriteLock     currentCacheReferenceReadWriteLock;
    /**
     * Only its write lock is ever taken, so it acts as a plain mutual-exclusion lock.
     */
    private ReentrantReadWriteLock     newCacheReadWriteLock;

    
    // ---------------------------------------- Constructor Method -------------------------------------- //
	//
    public ConcurrentCubeLockManager(String cubeName)   {
        
        this.cubeName  = cubeName;

        // Unless the cube loader is set to give priority to reader locks,
        // construct the read/write locks with a fairness policy so that the queue of waiting threads is
        // ordered by queue entry time (i.e. FIFO).
        boolean isFair = ! common.getLoader().isReaderLockPriority();
        
        
        
        // The policy is fixed here for all three locks, so a later change to the loader's
        // reader-lock priority does not affect managers already built.
        cubeReadWriteLock                  = new ReentrantReadWriteLock(isFair);
        
        currentCacheReferenceReadWriteLock = new ReentrantReadWriteLock(isFair);

        newCacheReadWriteLock              = new ReentrantReadWriteLock(isFair);
        
        

    }
    
    
    // ========================================================================================================= //
    //           CUBE LOCKING METHODS WHERE THE ILock OBJECT IS IMPLEMENTED USING REENTRANT READ/WRITE LOCKS     //
    // ========================================================================================================= //
    
    // ---------------------------------------------------- Read Locks ---------------------------------------------------- //

    public Lock acquireCurrentCacheReferenceLockInSharedMode() throws InterruptedException                                  {
        // Blocks until no thread holds the write lock or throws InterruptedException; a thread
        // holding this lock shared cannot then take it exclusive, since ReentrantReadWriteLock
        // does not upgrade and the thread would wait forever.
        return   acquireLock(  currentCacheReferenceReadWriteLock, false,
                               MESSAGE_ID_CURRENT_CACHE_REFERENCE_SHARED_LOCK_REQUESTED,
                               MESSAGE_ID_CURRENT_CACHE_REFERENCE_SHARED_LOCK_ACQUIRED,
                               MESSAGE_ID_CURRENT_CACHE_REFERENCE_LOCK_SUMMARY);
    }
    
    public void releaseCurrentCacheReferenceLockInSharedMode(Lock lock) throws IllegalMonitorStateException                 {
         // Pass the Lock returned by the shared acquire, on the same thread; null is ignored, and
         // unlocking a read lock the thread does not hold throws IllegalMonitorStateException.
         releaseLock( lock,
                      MESSAGE_ID_CURRENT_CACHE_REFERENCE_SHARED_LOCK_RELEASED,
                      MESSAGE_ID_CURRENT_CACHE_REFERENCE_LOCK_SUMMARY,
                      currentCacheReferenceReadWriteLock);
    }
    
    
    // ---------------------------------------------------- Write Locks ---------------------------------------------------- //

    public Lock acquireCurrentCacheReferenceLockInExclusiveMode() throws InterruptedException                                {
        // Waits until no other thread holds this lock in either mode; the owner may still take the
        // read lock while holding it.
        return   acquireLock(  currentCacheReferenceReadWriteLock, true,
                               MESSAGE_ID_CURRENT_CACHE_REFERENCE_EXCLUSIVE_LOCK_REQUESTED,
                               MESSAGE_ID_CURRENT_CACHE_REFERENCE_EXCLUSIVE_LOCK_ACQUIRED,
                               MESSAGE_ID_CURRENT_CACHE_REFERENCE_LOCK_SUMMARY);
    }
        
    public void releaseCurrentCacheReferenceLockInExclusiveMode(Lock lock) throws IllegalMonitorStateException               {
         // Only the thread that took the write lock may release it; any other thread gets
         // IllegalMonitorStateException.
         releaseLock( lock,
                 MESSAGE_ID_CURRENT_CACHE_REFERENCE_EXCLUSIVE_LOCK_RELEASED,    
                 MESSAGE_ID_CURRENT_CACHE_REFERENCE_LOCK_SUMMARY,
                 currentCacheReferenceReadWriteLock);
    }

    
    public Lock acquireNewCacheLockInExclusiveMode() throws InterruptedException              {
        // Because newCacheReadWriteLock is never taken shared, this serializes every holder of the
        // new-cache lock.
        return   acquireLock(  newCacheReadWriteLock, true,
                               MESSAGE_ID_NEW_CACHE_EXCLUSIVE_LOCK_REQUESTED,
                               MESSAGE_ID_NEW_CACHE_EXCLUSIVE_LOCK_ACQUIRED,
                               MESSAGE_ID_NEW_CACHE_LOCK_SUMMARY);
    }
    
    public void releaseNewCacheLockInExclusiveMode(Lock lock) throws IllegalMonitorStateException                             {
        // Same null and same-thread rules as the other release methods.
        releaseLock(  lock,
                      MESSAGE_ID_NEW_CACHE_EXCLUSIVE_LOCK_RELEASED,
                      MESSAGE_ID_NEW_CACHE_LOCK_SUMMARY,
                      newCacheReadWriteLock);
    }
    
    
    
    // ================================================================================================================== //
    //           PRIVATE METHODS TO ACQUIRE AND RELEASE LOCKS                                                             //
    // ================================================================================================================== //

    
    private Lock acquireLock(ReentrantReadWriteLock readWriteLock,
                             boolean                isExclusive,
                             int                    lockRequestedMessageID,
                             int                    lockAcquiredMessageID,
                             int                    lockSummaryMessageID ) throws InterruptedException {
        
        // Traced before blocking so a request shows in the log even if the thread then waits long
        // or is interrupted, in which case no acquired message follows.
        traceMessage(lockRequestedMessageID, lockSummaryMessageID, readWriteLock);
        Lock lock = null;
        
        if (isExclusive)  { lock = readWriteLock.writeLock();  }
        else              { lock = readWriteLock.readLock();   }
        
        // An interrupt while waiting throws InterruptedException with nothing held, so callers
        // need no release on that path.
        lock.lockInterruptibly();
        
        traceMessage(lockAcquiredMessageID, lockSummaryMessageID, readWriteLock);
       
        return lock;
    }

    
    
    private void releaseLock(Lock                   lock,
                             int                    lockReleasedMessageID,
                             int                    lockSummaryMessageID,
                             ReentrantReadWriteLock readWriteLock) throws IllegalMonitorStateException  {
        // A null lock is skipped with neither an unlock nor a trace.
        if ( lock != null )  {
             lock.unlock();
             // Traced after unlocking, so the summary counts already exclude the released hold.
             traceMessage(lockReleasedMessageID, lockSummaryMessageID, readWriteLock);
        }
        
     }
    
    
    private void traceMessage(int                    lockActionMessageID,
                              int                    lockSummaryMessageID,
                              ReentrantReadWriteLock reentrantReadWriteLock ) {
        
        // With the loader's trace flag off this method does no work at all.
        if (common.getLoader().traceEnabled())  {
            long sessionID = getSessionID();
            // Carries the cube name and the session id, which is -1 when the thread has no
            // session.
            common.getLog().printASCII(lockActionMessageID, cubeName, sessionID );
            int readHoldCount = -1;
            
            // read hold count is looked up reflectively; stays -1 if unavailable
            try
            {
                Method method = null;
                method = reentrantReadWriteLock.getClass().getMethod(METHOD_NAME_GET_READ_HOLD_COUNT);
                readHoldCount =  (Integer)method.invoke(reentrantReadWriteLock);
            }
            catch (Exception ex)
            { ; }
            
            // Reports read holds across all threads, write holds of this thread, then this
            // thread's read holds; two readers elsewhere plus one here would print 3, 0, 1.
            common.getLog().printASCII(lockSummaryMessageID, 
                                       cubeName, 
                                       reentrantReadWriteLock.getReadLockCount(), 
                                       reentrantReadWriteLock.getWriteHoldCount(),
                                       readHoldCount,
                                       sessionID );
        }
    }

    
    
    private long getSessionID() {
        // -1 stands for a thread with no Session from common.getLocal().
        long sessionID = -1;
        
        Session session = common.getLocal();
        
        if( session != null)  {
            sessionID = session.getId();
        }
        
        return sessionID;
    }


    
    /**
     * The constructor blocks until the cube read lock is held, so the returned object already owns
     * it and must be released once by the same thread.
     */
    public ICubeLock getReadLock()
            throws InterruptedException
    {
        return new ConcurrentReadLock();
    }

    
    
    /**
     * Returns at once; isLocked on the result tells whether the read lock was taken, and tryLock
     * takes a free lock even when other threads are queued, whatever the fairness policy.
     */
    public ICubeLock getReadTryLock() {
        return new ConcurrentReadTryLock();
    }

    
    
    /**
     * Blocks until the cube write lock is held, or throws InterruptedException while waiting.
     */
    public ICubeLock getWriteLock() 
            throws InterruptedException
    {
        return new ConcurrentWriteLock();
    }

    
    
    /**
     * Like getReadTryLock, but succeeds only if no other thread holds the cube lock in either
     * mode.
     */
    public ICubeLock getWriteTryLock() {
        return new ConcurrentWriteTryLock();
    }

    
    
    /**
     * mLock holds the id and mLockObj the read or write lock of cubeReadWriteLock, which each
     * subclass casts back to its own type.
     */
    private abstract class ConcurrentLock implements ICubeLock  {

        protected int    mLock;
        protected Object mLockObj;
        
        public boolean equals(Object o)  {
            if(this == o)  {
                return true;
            }
    
            if(!(o instanceof ConcurrentLock)) {
                return false;
            }
    
            ConcurrentLock lock = (ConcurrentLock) o;
            // Two wrappers are equal only when they share an id, whatever their mode or whether
            // they hold the lock.
            return mLock == lock.mLock;
        }

        public int hashCode()  {
            return mLock;
        }
    }
    
    
    
    public class ConcurrentWriteLock extends ConcurrentLock  {

        ConcurrentWriteLock() throws InterruptedException {
            // The id is taken before locking, so an interrupted construction still uses up an id.
            mLock    = lockId.getAndIncrement();
            mLockObj = cubeReadWriteLock.writeLock();
            ( (WriteLock) mLockObj ).lockInterruptibly();
        }


        public void releaseLock() throws IllegalMonitorStateException   {
            WriteLock lck = ( (WriteLock) mLockObj );
            // Each call drops one hold; calling it after the last hold, or from another thread,
            // throws IllegalMonitorStateException.
            lck.unlock();
        }

        
        @Override
        public int getLockId() {
            return mLock;
        }
    }

    
    
    public class ConcurrentWriteTryLock extends ConcurrentLock  {

        private boolean haveLock = false;

        
        ConcurrentWriteTryLock(){
            mLock    = lockId.getAndIncrement();
            mLockObj = cubeReadWriteLock.writeLock();
            // On failure haveLock stays false and the object is still returned; releaseLock then
            // does nothing.
            haveLock = ((WriteLock) mLockObj).tryLock();
        }


        public void releaseLock() throws IllegalMonitorStateException   {
            WriteLock lck = ( (WriteLock) mLockObj );

            // Keeps release from unlocking a lock this object never acquired.
            if(haveLock)  {
                lck.unlock();
            }
        }


        public boolean isLocked()  {
            return haveLock;
        }
 
        
        @Override
        public int getLockId()  {
            return mLock;
        }       
        
    }

    
    
    public class ConcurrentReadLock extends ConcurrentLock  {

        ConcurrentReadLock() throws InterruptedException {
                mLock    = lockId.getAndIncrement();
                mLockObj = cubeReadWriteLock.readLock() ;
                ( (ReadLock) mLockObj ).lockInterruptibly();
            }

        
        public void releaseLock() throws IllegalMonitorStateException   {
                ReadLock lck = ( (ReadLock) mLockObj );
                // Same single-hold, same-thread rule as ConcurrentWriteLock.releaseLock.
                lck.unlock();
            }
        
        
        @Override
        public int getLockId() {
            return mLock;
        }
    }

    
    
    public class ConcurrentReadTryLock extends ConcurrentLock  {

        private boolean haveLock = false;

        
        ConcurrentReadTryLock()  {
            mLock    = lockId.getAndIncrement();
            mLockObj = cubeReadWriteLock.readLock();
            // Fails only while another thread holds the cube write lock.
            haveLock = ((ReadLock) mLockObj).tryLock();
        }

        
        public void releaseLock() throws IllegalMonitorStateException  {
            ReadLock lck = ( (ReadLock) mLockObj );

            if(haveLock)  {
                lck.unlock();
            }
        }

        
        public boolean isLocked()  {
            return haveLock;
        }

 
        @Override
        public int getLockId() {
            return mLock;
        }
    }



}
