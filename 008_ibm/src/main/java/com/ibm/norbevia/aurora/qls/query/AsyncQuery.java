/*
 * Runs a query specification on whatever thread calls run() and records the outcome, moving the
 * state from running to completed or failed. The query is passed this object, which is also a
 * CancelManager, as its third argument. Callers block in waitFor on a lock condition until the
 * state leaves running. complete and fail set the outcome and state under that lock, wake every
 * waiter, then call the optional callback while still holding the lock. Outcome fields are
 * volatile, so the getters read them without locking.
 */
package com.ibm.norbevia.aurora.qls.query;
import com.ibm.cognos.aurora.qls.query.QueryLogicalStorageImpl;

import com.ibm.cognos.aurora.api.query.IAsyncQuery;
import com.ibm.cognos.aurora.api.query.IAsyncQueryCallback;
import com.ibm.cognos.aurora.api.query.ISession;
import com.ibm.cognos.aurora.api.query.data.IResultset;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of IAsyncQuery
 */
public class AsyncQuery extends CancelManager implements IAsyncQuery, Runnable
{
  private static final int  STATE_RUNNING      = 0;
  private static final int  STATE_COMPLETED    = 1;
  private static final int  STATE_FAILED       = 2;

  private final QueryLogicalStorageImpl mQLS;
  private final IQuerySpecification     mQuerySpec;
  private final ISession                mSession;
  private final IAsyncQueryCallback     mCallback;
  private final Lock                    mLock          = new ReentrantLock();
  private final Condition               mCond          = mLock.newCondition();

  /**
   * Volatile so the isX checks, getResults and getError see writes made by the query thread
   * without taking the lock.
   */
  private volatile int                  mRunState      = STATE_RUNNING;
  private volatile IResultset[]         mResults       = null;
  private volatile Exception            mError         = null;

  /**
   * Constructor
   * @param qls
   * @param querySpec
   * @param session
   * @param callback
   */
  public AsyncQuery(
      QueryLogicalStorageImpl qls, 
      IQuerySpecification querySpec,
      ISession session,
      IAsyncQueryCallback callback) 
  {
    mQLS = qls;
    mQuerySpec = querySpec;
    mSession = session;
    mCallback = callback;
  }
  
  public ISession getSession() { 
    return mSession; 
  }
  
  public IQuerySpecification getQuerySpec() { 
    return mQuerySpec; 
  }
  
  public boolean isRunning() {
    return STATE_RUNNING == mRunState;
  }
  
  public boolean isCompleted() {
    return STATE_COMPLETED == mRunState;
  }
  
  public boolean isFailed() {
    return STATE_FAILED == mRunState;
  }
  
  public boolean waitFor(long timeout, TimeUnit unit)
    throws InterruptedException
  {
    // For example, a timeout of 2 seconds becomes 2,000,000,000 ns; a zero or negative timeout
    // returns false at once if the query is still running, and true if it is already done.
    long nanoTimeout = unit.toNanos(timeout);
    mLock.lock();
    try {
      while (isRunning()) {
        if (nanoTimeout <= 0) {
          return false;
        }
        // awaitNanos returns the time still left, so a spurious wakeup resumes with the remainder.
        // Because the state is checked under the same lock that complete and fail hold, a signal
        // cannot be lost.
        nanoTimeout = mCond.awaitNanos(nanoTimeout);
      }
      return true;
    } finally {
      mLock.unlock();
    }
  }
  
  public IResultset[] getResults() {
    return mResults;
  }
  
  public Exception getError() {
    return mError;
  }
  
  public void run() 
  {
    try {
      // Only Exception subclasses reach fail; a thrown Error leaves the state at RUNNING.
      IResultset results[] = 
          mQLS.queryImpl(mQuerySpec, mSession, this);
      complete(results);
    }
    catch (Exception ex) {
      fail(ex);
    }
  }
  
  private void complete(IResultset[] results)
  {
    mLock.lock();
    try {
      // The results are written before the volatile state, so a reader that sees COMPLETED also
      // sees the results.
      mResults = results;
      mRunState = STATE_COMPLETED;
      // wake up waiters
      mCond.signalAll();
      // notify callback
      if (null != mCallback) {
        // The callback runs with the lock held. A waitFor call from inside it on the same thread
        // returns true at once, because the lock is reentrant; other waiters resume only after the
        // callback returns.
        mCallback.onCompleted(this);
      }
    } finally {
      mLock.unlock();
    }
  }
  
  private void fail(Exception error)
  {
    mLock.lock();
    try {
      // The error is written before the state for the same visibility reason as in complete.
      mError = error;
      mRunState = STATE_FAILED;
      // wake up waiters
      mCond.signalAll();
      // notify callback
      if (null != mCallback) {
        mCallback.onFailed(this);
      }
    } finally {
      mLock.unlock();
    }
  }
}
