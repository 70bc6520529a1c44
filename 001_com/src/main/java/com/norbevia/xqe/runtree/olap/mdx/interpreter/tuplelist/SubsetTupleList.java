/*
 * Exposes a contiguous run of a child tuple list by adding a start offset to every index before
 * reading from the child. construct clamps the run to the child's end and returns null for
 * impossible ranges. It returns the child itself for a full-length run. For short runs, or runs
 * small relative to the child's listSize, it tries to materialize the result as a SimpleTupleList
 * instead of keeping this wrapper. Width and listSize come from the child, and the iterator reads
 * through a single child iterator at offset ordinals.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.util.SymmetricSubqueryIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class SubsetTupleList
    extends TupleList
{

    TupleList childTupleList;
    long startInd;
    /**
     * Inclusive last child ordinal, computed as start + count - 1; start 5 with count 3 gives
     * endInd 7, covering child tuples 5, 6 and 7.
     */
    long endInd;
    long size;

    /**
     * A rebuild is attempted when count divided by the child's listSize falls below this ratio.
     */
    private final static double CARD_LENGTH_REBUILD_RATIO = 0.5;
    
    /**
     * A run of fewer than this many tuples always gets a rebuild attempt, whatever the ratio.
     */
    private final static long REBUILD_THRESHOLD = 10;
    
    private SubsetTupleList(ITupleList child, long start, long count)
    {
        childTupleList = (TupleList) child;
        startInd = start;
        endInd = (start + count) - 1;
        size = count;
        setDistinctFlag(child.getDistinctFlag());
    }
    
    public static ITupleList construct(ITupleList child, long start, long count)
    {
        if (child == null)
        {
            return null;
        }
        
        // A negative start, or a count of zero or less, produces no list.
        if (start < 0 || count <= 0)
        {
            return null;
        }
        
        // Clamps the run to the child's end: with 10 child tuples, start 8 and count 5 become
        // count 2, while start 12 gives -2 and returns null.
        if (start+count > child.size())
        {
            count = child.size() - start;
            if (count <= 0)
            {
                return null;
            }
        }
        
        // After clamping, count can equal the child size only when start is 0, so the run is the
        // whole child and is returned unwrapped.
        if (count == child.size())
        {
            return child;
        }
        
        // The wrapper is built first so the rebuild can read the run through it; count 30 over a
        // listSize of 100 gives 0.3, below 0.5, so a rebuild is attempted.
        ITupleList tl = new SubsetTupleList(child, start, count);

        //check if the count is very small or the cardinality of the result set is much
        //smaller than the size of the childTupleList
        if (count < REBUILD_THRESHOLD || ((double) count / child.listSize() < CARD_LENGTH_REBUILD_RATIO))
        {
            ITupleList rebuilt = SimpleTupleList.rebuildAsSimpleTupleList(tl);
            // A null rebuild keeps the wrapper; a rebuilt list has the child's distinct flag set
            // on it explicitly.
            if (rebuilt != null)
            {
                tl = rebuilt;
                tl.setDistinctFlag(child.getDistinctFlag());
            }
        }
        
        // The wrapper or the rebuilt list, whichever is returned, inherits the child's
        // invalid-tuples-removed flag.
        tl.setInvalidTuplesRemoved(child.getInvalidTuplesRemoved());
        return tl;
    }

    public long size()
    {
        return size;
    }
    
    public BigInteger noOverflowSize()
    {
        return BigInteger.valueOf(size);
    }

    public int width()
    {
        return childTupleList.width();
    }

    public long listSize()
    {
        return childTupleList.listSize();
    }

    private final class SubsetTupleIterator extends TupleIterator
    {

        TupleIterator childTupleListIterator;

        private SubsetTupleIterator(TupleList tl)
        {
            super(tl);
            childTupleListIterator = (TupleIterator) childTupleList.iterator();
        }

        protected IMember[] fetchMembers(long index)
        {
            // Position p reads child ordinal startInd + p; with startInd 5, position 0 reads child
            // tuple 5.
            long childOrdinal = startInd + index;
            return childTupleListIterator.fetchMembers(childOrdinal);
        }
        
        protected IMember[] fetchMembers(BigInteger index)
        {
            // BigInteger variants add the offset in arbitrary precision, so the sum cannot
            // overflow before the child sees it.
            BigInteger childOrdinal = BigInteger.valueOf(startInd).add(index);
            return childTupleListIterator.fetchMembers(childOrdinal);
        }

        protected int fetchMembers(long index, IMember[] membersArray, int indexToStart)
        {
            long childOrdinal = startInd + index;
            return childTupleListIterator.fetchMembers(childOrdinal, membersArray, indexToStart);
        }

        protected int fetchMembers(BigInteger index, IMember[] membersArray, int indexToStart)
        {
            BigInteger childOrdinal = BigInteger.valueOf(startInd).add(index);
            return childTupleListIterator.fetchMembers(childOrdinal, membersArray, indexToStart);
        }
        
        public ITuple getTuple(long index)
        {
            checkForCancelRequest();
            long childOrdinal = startInd + index;
            return childTupleListIterator.getTuple(childOrdinal);
        }

        public ITuple getTuple(BigInteger index)
        {
            checkForCancelRequest();
            BigInteger childOrdinal = BigInteger.valueOf(startInd).add(index);
            return childTupleListIterator.getTuple(childOrdinal);
        }

    }

    public ITupleIterator iterator()
    {
        return new SubsetTupleIterator(this);
    }

    public ITupleList copy()
    {
        //clone as simple tuple list where possible
        ITupleList tl = SimpleTupleList.cloneAsSimpleTupleList(this);
        if (tl == null)
        {
            // The fallback copy keeps the same start and size over a copy of the child.
            tl = new SubsetTupleList(childTupleList.copy(), startInd, size);
            tl.setDistinctFlag(getDistinctFlag());
        }
        return tl;
    }

    /**
     * {@inheritDoc}
     */
    public List<Set> getSymmetricSets(boolean splitAsymmetricSets)
    {
        // There is no shortcut to the child here: the subset is always wrapped as one Set, then
        // returned as null, as split subsets or as a single-element list, depending on asymmetry
        // and splitAsymmetricSets.
        Set set  = new Set(this);

        if (SymmetricSubqueryIterator.isAsymmetric(set))
        {
            if (!splitAsymmetricSets)
            {
                return null;
            }
            else
            {
                return SymmetricSubqueryIterator.getSymmetricSubsets(set, new HashSet<>());
            }
        }
        else
        {
            List<Set> sets = new ArrayList<Set>();
            sets.add(set);
            return sets;
        }
    }
}
