/*
 * Presents a child tuple list in a new order by mapping each position through a long array of
 * child ordinals; nothing in the code stops that array from repeating or skipping child tuples.
 * construct returns null for a null child or empty order, returns the child itself for the
 * identity order, and otherwise wraps it. Size is the order length, while width and listSize come
 * from the child. The iterator reads position p by asking a child iterator for the tuple at
 * order[p], so no tuples are copied, and copy and getSymmetricSets reuse the child where they can.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.util.SymmetricSubqueryIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class SortedTupleList
    extends TupleList
{

    /**
     * Source list that every position resolves into; it is cast from ITupleList, so the child must
     * be a TupleList.
     */
    TupleList childTupleList;
    /**
     * order[p] is the child ordinal shown at position p, and its length is this list's size.
     */
    long[] order;

    private SortedTupleList(ITupleList child, long[] theOrder)
    {
        childTupleList = (TupleList) child;
        order = theOrder;
        setDistinctFlag(child.getDistinctFlag());
    }
    
    public static ITupleList construct(ITupleList child, long[] order)
    {
        if (child == null)
        {
            return null;
        }
       
        if (order == null || order.length == 0) 
        {
            // no sorted list for an empty order
            return null;
        } 
       
        // The identity check runs only when the lengths match: for a child of 3 tuples, order
        // {0,1,2} returns the child unwrapped, while {2,0,1} or {0,1} falls through and is
        // wrapped.
        if (child.size() == order.length)
        {
            int i;
            // Stops at the first value that differs from its index, so i reaches order.length only
            // for the identity order.
            for (i = 0; i < order.length && order[i] == i; i++){}
            if (i == order.length)
            {
                //order == 0, 1, 2, .., size - 1
                return child;
            }
        }

        SortedTupleList tl = new SortedTupleList(child, order); 
        // The private constructor does not set this, so construct carries the child's
        // invalid-tuples-removed flag onto the wrapper.
        tl.setInvalidTuplesRemoved(child.getInvalidTuplesRemoved());
        return tl;
    }
    
    public long size()
    {
        // Counts positions in order, not child tuples, so a repeated ordinal counts once per
        // occurrence.
        return order.length;
    }
    
    public BigInteger noOverflowSize()
    {
        return BigInteger.valueOf(order.length);
    }

    public int width()
    {
        return childTupleList.width();
    }

    public long listSize()
    {
        return childTupleList.listSize();
    }

    /**
     * Searches through the base TupleList logic instead of mapping through order.
     */
    @Override
    public List<Number> find(IMember[] findMems, boolean first)
    {
        // non performace friendly implementation for now.
        return super.find(findMems, first);
    }

    private final class SortedTupleIterator extends TupleIterator
    {

        /**
         * Created once per iterator and used only for random access by child ordinal.
         */
        TupleIterator childTupleListIterator;

        private SortedTupleIterator(TupleList tl)
        {
            super(tl);
            childTupleListIterator = (TupleIterator) childTupleList.iterator();
        }

        protected IMember[] fetchMembers(long index)
        {
            // Position p maps to child ordinal order[p]; with order {2,0,1}, position 0 reads
            // child tuple 2.
            long childOrdinal = order[(int) index];
            return childTupleListIterator.fetchMembers(childOrdinal);
        }
        
        protected IMember[] fetchMembers(BigInteger index)
        {
            // order is indexed by int, so a BigInteger index at or above TupleList.INT_MAX_VALUE
            // is refused with an XQERuntimeException before intValue could truncate it.
            if(index.compareTo(TupleList.INT_MAX_VALUE) >= 0)
            {
                //index out of bound error
                throwExceededMaxValueException(index);
            }
            // size < TupleList.INT_MAX_VALUE
            long childOrdinal = order[index.intValue()];
            return childTupleListIterator.fetchMembers(childOrdinal);
        }
        
        protected void throwExceededMaxValueException(BigInteger index)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          "The index for the sorted tuple list exceeds the Integer.MAX_VALUE: " + index);
        }

        protected int fetchMembers(long index, IMember[] membersArray, int indexToStart)
        {
            long childOrdinal = order[(int)index];
            return childTupleListIterator.fetchMembers(childOrdinal, membersArray, indexToStart);
        }

        protected int fetchMembers(BigInteger index, IMember[] membersArray, int indexToStart)
        {
            if(index.compareTo(TupleList.INT_MAX_VALUE) >= 0)
            {
                //index out of bound error
                throwExceededMaxValueException(index);
            }
            // size < TupleList.INT_MAX_VALUE
            long childOrdinal = order[index.intValue()];
            return childTupleListIterator.fetchMembers(childOrdinal, membersArray, indexToStart);
        }

        public ITuple getTuple(long index)
        {
            // Checks for cancellation, then passes the mapped ordinal straight to the child
            // iterator, so the child iterator decides whether the ordinal is in range.
            checkForCancelRequest();
            long childOrdinal = order[(int)index];
            return childTupleListIterator.getTuple(childOrdinal);
        }
        
        
        public ITuple getTuple(BigInteger index)
        {
            checkForCancelRequest();
            
            if(index.compareTo(TupleList.INT_MAX_VALUE) >= 0)
            {
                //index out of bound error
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                              "The index for the sorted tuple list exceeds the Integer.MAX_VALUE : " + index);
            }
            // size < TupleList.INT_MAX_VALUE
            long childOrdinal = order[index.intValue()];
            return childTupleListIterator.getTuple(childOrdinal);
        }

    }

    public ITupleIterator iterator()
    {
        // Each call builds a fresh iterator with its own child iterator, so iterators over one
        // list do not share a position.
        return new SortedTupleIterator(this);
    }

    public ITupleList copy()
    {
        // clone as simple tuple list where possible
        ITupleList tl = SimpleTupleList.cloneAsSimpleTupleList(this);
        // Null means no simple clone was made; the fallback copies the child but hands the same
        // order array reference to the new wrapper.
        if (tl == null)
        {
            tl = new SortedTupleList(childTupleList.copy(), order);
            tl.setDistinctFlag(getDistinctFlag());
        }
        return tl;
    }

    public boolean containsNullMembers()
    {
        return childTupleList.containsNullMembers();
    }
    
    public boolean containsCalculatedMembers()
    {
        return childTupleList.containsCalculatedMembers();
    }

    /**
     * True when every ordinal lies in [0, order.length) and none repeats: {1,0,2} passes, {0,0,2}
     * fails at the second 0, and {0,3,1} fails on 3.
     */
    private boolean isPermutationOfChild()
    {
        boolean[] seen = new boolean[order.length];
        for (long ordinal : order)
        {
            if (ordinal < 0 || ordinal >= order.length || seen[(int) ordinal])
            {
                return false;
            }
            seen[(int) ordinal] = true;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public List<Set> getSymmetricSets(boolean splitAsymmetricSets)
    {
        
        // if the sorted tuple list holds each child tuple exactly once, 
        // then the childrens getSymmetricSets function should return the results desired
        if(childTupleList.size() == order.length && isPermutationOfChild())
        {
            // With an order that is a permutation of the child, the child's symmetric sets are used directly.
            return childTupleList.getSymmetricSets(splitAsymmetricSets);
        }
        
        // Otherwise the sorted list itself is wrapped as one Set and tested for asymmetry.
        Set set  = new Set(this);

        if (SymmetricSubqueryIterator.isAsymmetric(set))
        {
            // When splitting is not allowed, an asymmetric set yields null rather than a list.
            if (!splitAsymmetricSets)
            {
                return null;
            }
            else
            {
                // Splitting starts from an empty HashSet handed to getSymmetricSubsets.
                return SymmetricSubqueryIterator.getSymmetricSubsets(set, new HashSet<>());
            }
        }
        else
        {
            // A symmetric set comes back as a single-element list.
            List<Set> sets = new ArrayList<Set>();
            sets.add(set);
            return sets;
        }
    }
}
