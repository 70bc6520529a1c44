/*
 * Base for random-access iterators over a tuple list. Subclasses supply fetchMembers to read
 * members at an index, and this class adds bounds checks, sequential next and cancellation on top.
 * next reads the tuple at the current index through getTuple and then advances, so the index
 * always names the next tuple to return. Bounds come from the parent's size at construction, and
 * the cancel manager is polled on every next and getTuple(long) call.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.math.BigInteger;

public abstract class TupleIterator
    implements ITupleIterator
{

    private final ITupleList parent;

    /**
     * Position of the tuple the next call to next() returns; it starts at 0 and only moves
     * forward.
     */
    private long index = 0;

    /**
     * Inclusive upper bound fixed from the parent's size at construction; an empty parent gives
     * -1, so hasNext is false from the start.
     */
    private long lastTupleIndex;

    private final CancelManager cancelManager;

    public TupleIterator(ITupleList theParent)
    {
        // Captured once from the current execution environment; when it is null, cancellation is
        // never checked.
        this.cancelManager =
                ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        parent = theParent;
        lastTupleIndex = theParent.size() - 1;
        if(isLargerThanLongMax(theParent))
        {
            // An overflowed size would give a negative bound, so the bound is widened to
            // Long.MAX_VALUE rather than ending iteration at once.
            lastTupleIndex = Long.MAX_VALUE;
        }
    }

    //a negative size outside a SimpleTupleList means the size overflowed long
    private boolean isLargerThanLongMax(ITupleList theParent)
    {
        return !(theParent instanceof SimpleTupleList) && theParent.size() < 0;
    }

    public long getIndex()
    {
        return index;
    }

    public boolean hasNext()
    {
        return isIndexValid(index);
    }

    private boolean isIndexValid(long idx)
    {
        // Rejects negative indexes as well as any index past the last tuple.
        if (idx < 0 || idx > lastTupleIndex)
        {
            return false;
        }
        return true;
    }

    protected abstract IMember[] fetchMembers(long index);

    protected abstract IMember[] fetchMembers(BigInteger index);

    protected abstract int fetchMembers(long index, IMember[] membersArray,
                                        int indexToStart);

    protected abstract int fetchMembers(BigInteger theIndex,
                                        IMember[] membersArray,
                                        int indexToStart);

    public ITuple getTuple(long theIndex)

    {
        checkForCancelRequest();
        if (!isIndexValid(theIndex))
        {
            // Out-of-range indexes return null rather than throwing.
            return null;
        }

        //Just allocate a buffer of the array size width
        IMember[] sourceMembers = new IMember[parent.width()];

        //Fetch the tuple members into the buffer
        fetchMembers(theIndex, sourceMembers, 0);

        Tuple tupleToReturn = new Tuple(new IMember[sourceMembers.length], false);
        tupleToReturn.setMembers(sourceMembers);

        return tupleToReturn;
    }

    public abstract ITuple getTuple(BigInteger theIndex);

    public ITuple next()
    {
        checkForCancelRequest();
        if (!hasNext())
        {
            // At the end, next returns null instead of throwing, so callers test hasNext or check
            // for null.
            return null;
        }
        // The tuple is read before advancing, so an exception from getTuple leaves the index
        // unchanged.
        ITuple tuple = getTuple(index);
        advanceIterator();
        return tuple;
    }

    protected void checkForCancelRequest()
    {
        if (cancelManager != null && cancelManager.isRequestCancelled())
        {
            // Cancellation surfaces as an unchecked OperationCanceledException from whichever read
            // made the check.
            throw new OperationCanceledException();
        }
    }

    protected void advanceIterator()
    {
        index++;
    }

    public void remove()
    {
        // Tuples cannot be removed through this iterator.
        throw new UnsupportedOperationException();
    }

    public ITupleList parent()
    {
        return parent;
    }

    /**
     * Holds nothing to free here; subclasses can override it.
     */
    public void release()
    {
    }

}
