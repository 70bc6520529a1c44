/*
 * Drains a tuple iterator on a ROLAP task. Each tuple is copied into a compact list and also
 * pushed into a pipe for a concurrent consumer. The finally block closes the iterator and then
 * marks the producer finished, so the consumer is signalled on success and on failure alike. The
 * compact list is returned as the task result.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CompactTupleValueList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCallable;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.util.ClosableIterator;
import com.norbevia.xqe.util.Pipe;

import java.util.List;

public class TupleValueFetchTask extends ROLAPCallable<List<TupleValue>>
{
    private final Pipe<TupleValue> pipe;
    private final ClosableIterator<TupleValue> tvIter;
    private final CompactTupleValueList compactList;
    
    public TupleValueFetchTask(ROLAPCube cube, Pipe<TupleValue> thePipe, ClosableIterator<TupleValue> theIterator, int estimatedNumTuples)
    {
        super(cube);
        pipe = thePipe;
        tvIter = theIterator;
        // The list is sized by the cube's hierarchy count, used as the width of each tuple, and by
        // the caller's estimate of the tuple count.
        compactList = new CompactTupleValueList(cube.getHierarchies().size(), estimatedNumTuples);
    }

    @Override
    public List<TupleValue> callImpl() throws Exception
    {
        try
        {
            while(tvIter.hasNext())
            {
                TupleValue tv = tvIter.next();
                compactList.add(tv);
                pipe.add(tv);
            }
            
            // Trimming drops any spare capacity left over from the estimate.
            compactList.trim();
            
            ROLAPLog.log("ROLAPCubes.IncrementalUpdates", String.format("%,d enqueues when pipe full out of %,d total enqueues.", pipe.getNumEnquesWhenFull(), pipe.getNumEnques()));
        }
        catch(RuntimeException ex)
        {
            // Runtime exceptions pass through unchanged; other throwables are wrapped in an
            // XQERuntimeException.
            throw ex;
        }
        catch(Throwable ex)
        {
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
        }
        finally
        {
            try
            {
                tvIter.close();
            }
            finally
            {
                // Kept in an inner finally so the consumer is told production ended even if
                // closing the iterator throws.
                pipe.producerFinished();
            }
        }

        return compactList;
    }
}
