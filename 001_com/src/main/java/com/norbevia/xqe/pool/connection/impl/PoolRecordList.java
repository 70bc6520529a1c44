/*
 * Holds one provider's pool records in a concurrent queue and looks for a usable one in passes.
 * Each pass tries every record with non-blocking locks and collects into a skip list the records
 * whose lock was busy or whose count changed. It then retries just those with blocking locks.
 * Records whose selector answered NEXT_PASS are carried into the next pass, with the pass number
 * in a shared SelectorContext increased. The release, expiry and statistics methods walk the same
 * queue and remove a record only after its releaseIfIdle call actually destroyed it.
 */
package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class PoolRecordList
{
  /**
   * Per-record ceiling on concurrent users, handed to selectConnection.
   */
  private final int mMaxNumberOfConcurrentConnectionUsers;
  /**
   * A concurrent queue lets selection iterate while other threads add or remove records; its
   * iterators are weakly consistent.
   */
  private final Queue<PoolRecord> mRecords;

  PoolRecordList(final int maxNumberOfConcurrentConnectionUsers) {
    mMaxNumberOfConcurrentConnectionUsers = maxNumberOfConcurrentConnectionUsers;
    mRecords = new ConcurrentLinkedQueue<PoolRecord>();
  }

  PoolRecord selectPoolRecord(final ConnectionParameters connectionParameters,
                        final IConnectionSelector connectionSelector)
  {
    PoolRecord returnedPoolRecord = null;

    Queue<PoolRecord> skipList = new LinkedList<PoolRecord>();
    // The first pass walks the live queue; later passes walk private copies holding only the
    // NEXT_PASS records.
    Queue<PoolRecord> currentPass = mRecords;
    Queue<PoolRecord> nextPass = new LinkedList<PoolRecord>();
    
    SelectorContext context = new SelectorContext();
    context.setSelectionPass(1);
    
    // The loop ends on a match or when no record asked for another pass. For example, with A
    // answering NEXT_PASS and B answering NOT_MATCH, pass 1 finds nothing and pass 2 retries only
    // A, with the pass number at 2.
    while(returnedPoolRecord == null && !currentPass.isEmpty()) 
    {
      returnedPoolRecord = selectPoolRecordInternal(currentPass, 
                                                    connectionParameters,
                                                    context,
                                                    connectionSelector,
                                                    skipList, 
                                                    nextPass,
                                                    mMaxNumberOfConcurrentConnectionUsers);

      if (returnedPoolRecord == null && !skipList.isEmpty()) 
      {
        // A null skip list makes this retry blocking, and records retried here are not deferred
        // again.
        returnedPoolRecord = selectPoolRecordInternal(skipList, 
                                                      connectionParameters,
                                                      context,
                                                      connectionSelector,
                                                      null, 
                                                      nextPass,
                                                      mMaxNumberOfConcurrentConnectionUsers);
      }
      skipList.clear();
      // A fresh list is built instead of reusing nextPass, because nextPass is cleared and
      // refilled during the next pass.
      currentPass = new LinkedList<PoolRecord>();
      currentPass.addAll(nextPass);
      nextPass.clear();
      context.setSelectionPass(context.getSelectionPass() + 1);
    }

    return returnedPoolRecord;
  }

  private static PoolRecord selectPoolRecordInternal(
      final Queue<PoolRecord> recordList,
      final ConnectionParameters connectionParameters,
      final SelectorContext context,
      final IConnectionSelector connectionSelector,
      final Queue<PoolRecord> skipList, 
      final Queue<PoolRecord> nextPass,
      final int maxNumberOfConcurrentConnectionUsers)
  {
    PoolRecord returnedPoolRecord = null;

    for (final Iterator<PoolRecord> iterator = recordList.iterator(); iterator.hasNext();)
    {
      final PoolRecord poolRecord = iterator.next();
      final IConnectionSelector.ReturnCode status = poolRecord.selectConnection(connectionSelector, 
                                                              connectionParameters, 
                                                              context,
                                                              skipList,
                                                              maxNumberOfConcurrentConnectionUsers);


      // The first match wins and stops the scan; NOT_MATCH records drop out of further passes.
      if (status == IConnectionSelector.ReturnCode.MATCH)
      {
        returnedPoolRecord = poolRecord;
        break;
      } 
      else if (status == IConnectionSelector.ReturnCode.NEXT_PASS) 
      {
        nextPass.add(poolRecord);
      }
    }
    return returnedPoolRecord;
  }

  void tryReleasingExpiredAndInvalidatedPoolRecords(final IExpirationPolicy policy)
  {
    for (final Iterator<PoolRecord> iterator = mRecords.iterator(); iterator.hasNext();)
    {
      final PoolRecord poolRecord = iterator.next();
      boolean attemptRelease;
      // Records that are already not reusable skip the policy and always get a release attempt.
      if(poolRecord.isReusable())
      {
        final IExpirationPolicy.ExpirationResponse response = policy.canExpire(poolRecord);
        if (IExpirationPolicy.ExpirationResponse.RELEASE_IMMEDIATELY == response)
        {
          // Immediate release still destroys the connection only if it is idle now. Otherwise the
          // record stays not reusable and is tried again on a later scan.
          poolRecord.setNotReusable();
          attemptRelease = true;
        }
        else
        {
          if(IExpirationPolicy.ExpirationResponse.RELEASE_IF_IDLE == response)
          {
            attemptRelease = true;
          }
          else
          {
            attemptRelease = false;
          }
        }
      }
      else
      {
        attemptRelease = true;
      }

      // The attempt is non-blocking here, so a record with a busy lock is left for the next scan.
      if(attemptRelease && poolRecord.releaseIfIdle(false))
      {
        iterator.remove();
      }
    }
  }

  boolean releaseOldestPoolRecord()
  {
    // releases the first idle record in insertion order

    for(Iterator<PoolRecord> iter = mRecords.iterator(); iter.hasNext();)
    {
      PoolRecord r = iter.next();
      // Blocking attempt that may wait up to the record's lock period for each record; it stops at
      // the first record destroyed.
      if(r.releaseIfIdle(true))
      {
        iter.remove();
        return true;
      }
    }
    return false;
  }

  int size()
  {
    return mRecords.size();
  }

  void addCreatedPoolRecord(PoolRecord r)
  {
      mRecords.add(r);
  }

  void getRecordsByType(Queue<PoolRecord> idle, Queue<PoolRecord> borrowed, Queue<PoolRecord> notReusable)
  {
    for(PoolRecord r : mRecords)
    {
      // Each record lands in at most one queue, and a null queue means that category is not
      // collected.
      if(idle != null && r.isIdle() && r.isReusable())
      {
        idle.add(r);
      }
      else if(borrowed != null && !r.isIdle() && r.isReusable())
      {
        borrowed.add(r);
      }
      else if(notReusable != null && !r.isReusable())
      {
        notReusable.add(r);
      }
    }
  }

  Queue<PoolRecord> getBorrowedPoolRecords()
  {
    Queue<PoolRecord> records = new LinkedList<PoolRecord>();
    getRecordsByType(null, records, null);
    return records;  
  }

  Queue<PoolRecord> getIdlePoolRecords()
  {
    Queue<PoolRecord> records = new LinkedList<PoolRecord>();
    getRecordsByType(records, null, null);
    return records;  
  }

  long getRetainedSize()
  {
    long size = 0;
    for(PoolRecord r : mRecords)
    {
      // Records that are not reusable are excluded, even if they still hold a connection.
      if(r.isReusable())
      {
        size += r.getSize();
      }
    }
    return size;
  }

  void release()
  {
    for(final Iterator<PoolRecord> iterator = mRecords.iterator(); iterator.hasNext();)
    {
      PoolRecord r = iterator.next();
      // Records still borrowed are not destroyed and stay in the queue.
      if(r.releaseIfIdle(true))
      {
        iterator.remove();
      }
    }
  }
}
