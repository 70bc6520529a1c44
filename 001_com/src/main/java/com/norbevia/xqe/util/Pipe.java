package com.norbevia.xqe.util;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Tool used to pass a stream of elements from one thread to another.
 * <p>
 * When the producer is finished adding elements to the pipe, it should invoke
 * producerFinished().
 * <p>
 * When the pipe is no longer needed, setError should be called to unblock
 * threads waiting on the pipe, and to allow the producer to terminate.
 * 
 */
public class Pipe<T>
{

    /**
     * Upper bound on blocks in flight, so a stalled consumer holds the producer to about 20 x 500
     * buffered elements with the defaults.
     */
    private static final int QUEUE_SIZE = 20;

    /**
     * Elements are handed over in lists of this many to cut per-element queue locking.
     */
    private static final int BLOCK_SIZE = 500;

    /**
     * Identity-compared end-of-stream sentinel; it is never filled, so any real block, even an
     * empty one, is a different object.
     */
    private final List<T> eosMarker = new ArrayList<T>();

    private final ArrayBlockingQueue<List<T>> queue;

    private List<T> pendingItems;

    /**
     * Volatile so that an error set by any thread is seen by the looping producer and consumer,
     * which only check it between one-second timed waits.
     */
    private volatile XQERuntimeException error = null;

    /**
     * These counters are written only by the producer and are not synchronized, so reads from
     * other threads may be stale.
     */
    private int numEnques = 0;

    private int numEnquesWhenFull = 0;

    private long numElementsAdded = 0;

    private final int blockSize;

    private final int queueSize;

    public Pipe()
    {
        this(BLOCK_SIZE, QUEUE_SIZE);
    }

    public Pipe(int theBlockSize, int theQueueSize)
    {
        // A zero block size would never flush, and ArrayBlockingQueue rejects a capacity of zero.
        if (theBlockSize <= 0 || theQueueSize <= 0)
        {
            throw new IllegalArgumentException("Both the queue and block sizes "
                    + "need to be greater than zero.");
        }
        blockSize = theBlockSize;
        queueSize = theQueueSize;

        queue = new ArrayBlockingQueue<List<T>>(queueSize);
        pendingItems = new ArrayList<T>(blockSize);
    }

    /**
     * This method is only to be called from the producing thread *
     * 
     * @param item
     * @throws InterruptedException
     */
    public void add(final T item) throws InterruptedException
    {
        if (error != null)
        {
            throw error;
        }

        pendingItems.add(item);
        numElementsAdded++;
        // Once a block reaches blockSize it is queued and replaced; the queued list must not be
        // touched again because the consumer now reads it.
        if (pendingItems.size() >= blockSize)
        {
            putOnQueue(pendingItems);
            pendingItems = new ArrayList<T>(blockSize);
        }
    }

    /**
     * This method is only to be called from the producing thread *
     * 
     * @throws InterruptedException
     */
    public void producerFinished() throws InterruptedException
    {
        if (error == null)
        {
            /*
             * Send partially filled last block
             */
            if (pendingItems.size() > 0)
            {
                putOnQueue(pendingItems);
                // Only set to null here; calling add after producerFinished would throw
                // NullPointerException.
                pendingItems = null;
            }

            /*
             * Send EOS marker
             */
            putOnQueue(eosMarker);
        }
    }

    /**
     * This method can be called from any thread, and will cause any thread
     * currently waiting on the pipe to stop waiting. It will also cause
     * subsequent calls to add to throw the error.
     * 
     * @param anError
     */
    public synchronized void setError(final XQERuntimeException anError)
    {
        // The first error wins; later calls cannot replace the reason already seen by waiting
        // threads.
        if (error == null)
        {
            error = anError;
        }
    }

    private void putOnQueue(final List<T> items) throws InterruptedException
    {
        numEnques++;
        // Counts enqueues that found the queue full, a measure of how often the producer had to
        // wait for the consumer.
        if (queue.remainingCapacity() == 0)
        {
            numEnquesWhenFull++;
        }
        // Timed offer instead of put so that every second the producer notices setError and stops
        // rather than blocking forever.
        while (!queue.offer(items, 1, TimeUnit.SECONDS))
        {
            /*
             * Check to see if an error has occured, if so, terminate right away
             */
            if (error != null)
            {
                throw error;
            }
        }
    }

    public Iterator<T> iterator()
    {
        return new PipeIterator();
    }

    public int getNumEnques()
    {
        return numEnques;
    }

    public int getNumEnquesWhenFull()
    {
        return numEnquesWhenFull;
    }

    public long getNumTotalElementsAdded()
    {
        return numElementsAdded;
    }

    private class PipeIterator implements Iterator<T>
    {

        private List<T> block = null;

        private int pos = 0;

        @Override
        public boolean hasNext()
        {
            if (error != null)
            {
                throw error;
            }

            // A null block means the last one was used up, so the next one is fetched here;
            // hasNext may block up to a second per poll until data, end of stream or an error.
            if (block == null)
            {
                try
                {
                    block = nextBlock();
                }
                catch (InterruptedException e)
                {
                    // an interrupted wait ends the iteration
                }
                // Interruption leaves block null, so the iteration ends as if end of stream had
                // been reached.
                pos = 0;
                if (block == null)
                {
                    return false;
                }
            }

            return true;
        }

        private List<T> nextBlock() throws InterruptedException
        {
            List<T> nextBlock = null;

            while (nextBlock == null)
            {
                nextBlock = queue.poll(1, TimeUnit.SECONDS);
                /*
                 * Check to see if an error has occured, if so, terminate right
                 * away
                 */
                if (error != null)
                {
                    throw error;
                }
            }

            // The marker is put back so repeated hasNext calls, or other iterators on the same
            // pipe, also see end of stream instead of waiting forever.
            if (nextBlock == eosMarker)
            {
                /*
                 * This will never block since there will always be space on the
                 * queue unless something has gone wrong. If something goes
                 * wrong it would be nice to know where exactly.
                 */
                boolean added = queue.offer(nextBlock);
                if (!added)
                {
                    throw new IllegalStateException("Could not enqueue the EOS"
                            + " marker back onto the pipe.");
                }
                nextBlock = null;
            }
            return nextBlock;
        }

        @Override
        public T next()
        {
            T returnElement = null;

            if (hasNext())
            {
                returnElement = block.get(pos);
                pos++;
                // The block is dropped after its last element so the next hasNext fetches a new
                // one.
                if (pos == block.size())
                {
                    block = null;
                }
                return returnElement;
            }

            throw new NoSuchElementException();
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

    }

}
