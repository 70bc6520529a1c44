/*
 * Runs an upstream tabular iterator on a thread-pool task and hands its batches to the consumer
 * through a bounded blocking queue. The Producer copies each batch into the queue until it sees
 * end of data or the iterator is released, and nextBatch takes from that queue. When the producer
 * fails, it stores the exception in a shared reference and interrupts the thread that built the
 * iterator, so that thread's take wakes up and rethrows it. release sets a volatile flag, empties
 * the queue and releases the upstream iterator.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public class XVectorExchangeIterator extends XVectorTabularIterator
{
	/**
	 * Captured when the object is built, and only this thread is interrupted on a producer
	 * failure, so nextBatch has to be called from the constructing thread to be woken.
	 */
	private final Thread                        mainThread          = Thread
										                                  .currentThread();
	private BlockingQueue<XVectorRowBatch> queue;
	private AtomicReference<XQERuntimeException> exception           = new AtomicReference<XQERuntimeException>();
	private ITabularIterator                     tabIt;
	private volatile boolean                     released            = false;
	/**
	 * Bounds the queue at 50 batches; once it is full, the producer's put blocks until the
	 * consumer takes a batch.
	 */
	private static final int                    DEFAULT_CAPACITY    = 50;

	private static XQELogger                    mErrorLogger        = XQELog
										                                  .getLogger(
										                                                ServiceEnumeration.XQE,
										                                                "XQE",
										                                                "Exception",
										                                                LogLevel.ERROR);

	public XVectorExchangeIterator(XDataContext context, ITabularIterator uIterator)
	{
		this(context, uIterator, DEFAULT_CAPACITY);
	}

	
	public XVectorExchangeIterator(XDataContext context, ITabularIterator uIterator,
	        int capacity)
	{
		this(context, new LinkedBlockingQueue<XVectorRowBatch>(capacity));
		// tabIt is assigned before the Producer is submitted because run reads it straight away.
		tabIt = uIterator;

		// Spawn the producer
		ThreadPool.getInstance().submit(new Producer());

	}


	/**
	 * This constructor starts no producer, so whoever supplies the queue has to fill it.
	 */
	public XVectorExchangeIterator(XDataContext context, LinkedBlockingQueue<XVectorRowBatch> theQueue)
	{
		super(context, context.getNodeId(), null);
		queue = theQueue;
	}

	
	public Object nextBatch()
	{
		XVectorRowBatch batch = null;

		try
		{
			// Blocks until a batch is queued.
			batch = queue.take();
		} 
		catch (InterruptedException e)
		{
			mErrorLogger.log(e);
			// An interrupt caused by a producer failure rethrows the stored exception; any other
			// interrupt falls through and returns null.
			if (exception.get() != null)
				throw exception.get();
		}
		return batch;
	}

	
	public boolean hasData()
	{
		// True only if a batch is queued at this moment; false does not mean the data has ended.
		return !queue.isEmpty();
	}

	
	public void release()
	{
		super.release();
		// Stops the producer and frees a put blocked on a full queue.
		released = true;
		queue.clear();
		
		if (tabIt != null) {

			tabIt.release();
		}
	}
	private class Producer implements Runnable
	{
		Producer()
		{

		}

		
		public void run()
		{
			ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext
			        .enter(context.getEnvironment());
			boolean eos = false;

			try
			{
				do
				{
					XVectorRowBatch batch = (XVectorRowBatch)tabIt.nextBatch();
					// A copy goes into the queue rather than the batch object returned by tabIt.
					queue.put(batch.copy());
					// The end-of-data batch is queued too, so the consumer receives it and sees
					// eod.
					eos = batch.eod;
				}
				while (eos == false && !released);
			} 
			catch (InterruptedException e)
			{
				mErrorLogger.log(e);
			} 
			catch (XQERuntimeException e)
			{
				// An XQERuntimeException is kept as it is; other runtime exceptions are wrapped
				// below before being stored.
				exception.set(e);
				mainThread.interrupt();
			}
			catch (RuntimeException e)
			{
				mErrorLogger.log(e);
				exception.set(new XQERuntimeException(e));
				// Wakes the consumer blocked in take so it rethrows instead of waiting forever.
				mainThread.interrupt();
			}
			finally
			{
				// Leaves the execution environment on every exit path, including failures.
				executionEnvironmentContext.exit();
			}
		}

	}
}
