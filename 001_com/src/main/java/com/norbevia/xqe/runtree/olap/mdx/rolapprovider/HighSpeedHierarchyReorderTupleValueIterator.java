package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.Iterator;

/**
 * Implementation of a TupleValueIterator that just reorders the members in a tuple for a set of
 * tuple according to the hierarchy order in which the tuple members should be returned.
 *
 * A single Tuple and Cell are reused to return all rows from the iterator, so each returned
 * TupleValue is only valid until the next call to next().
 */
public class HighSpeedHierarchyReorderTupleValueIterator
    implements Iterator<TupleValue>
{
    private Iterator<TupleValue> tvIterator = null;
    private IHierarchy[] hierOrder = null;

    private int[] memberIndex = null;
    private IMember[] tupleMembers = null;
    private Cell cell = null;
    private TupleValue tupleValue = null;

    public HighSpeedHierarchyReorderTupleValueIterator(Iterator<TupleValue> aTvIterator,
                                                       IHierarchy[] aHierOrder)
    {
        tvIterator = aTvIterator;
        hierOrder = aHierOrder;
    }

    @Override
    public boolean hasNext()
    {
        return tvIterator.hasNext();
    }

    @Override
    public TupleValue next()
    {
        TupleValue origTupleValue = tvIterator.next();
        // The first row fixes the mapping: the index array, member array, Tuple, Cell and
        // TupleValue are built once, and every later row is assumed to carry its hierarchies in
        // the same positions as the first one.
        if (memberIndex == null)
        {
            memberIndex = buildIndexArray(origTupleValue);
            // Sized by hierOrder, not by the source tuple, so the result holds exactly one member
            // per requested hierarchy.
            tupleMembers = new IMember[hierOrder.length];
            Tuple tuple = new Tuple(tupleMembers, false);
            cell = new Cell(origTupleValue.getCell().getObjectValue());
            tupleValue = new TupleValue(tuple, cell);
        }
        IMember[] origMembers = origTupleValue.getTuple().getMembers();
        for (int i = 0; i < tupleMembers.length; i++)
        {
            // Overwrites the shared member array in place, which changes the members seen through
            // the previously returned TupleValue.
            tupleMembers[i] = origMembers[memberIndex[i]];
        }
        // Only the value is copied per row; the Cell object itself is shared by every returned
        // TupleValue.
        cell.setValue(origTupleValue.getCell().getValue());
        return tupleValue;
    }

    /**
     * Builds a lookup array for the mapping of original tuple members to the target ones.
     *
     * @param origTupleValue the tuple value being returned by the underlying iterator that we need
     * to reorder.
     *
     * @return an array of integers that can be used to reorder the tuple members with the target
     * tuple member order.
     */
    private int[] buildIndexArray(TupleValue origTupleValue)
    {
        // A hierarchy with no match in the source tuple leaves its entry at 0, so that slot
        // repeats the first source member.
        int[] tupleMemberIndex = new int[hierOrder.length];
        IMember[] origMembers = origTupleValue.getTuple().getMembers();
        for (int i = 0; i < hierOrder.length; i++)
        {
            for (int j = 0; j < origMembers.length; j++)
            {
                // Hierarchies are compared by identity, not equals, so the same hierarchy object
                // must appear in both tuples.
                if (origMembers[j].getHierarchy() == hierOrder[i])
                {
                    tupleMemberIndex[i] = j;
                    break;
                }
            }
        }
        return tupleMemberIndex;
    }

    @Override
    public void remove()
    {
        tvIterator.remove();
    }
}
