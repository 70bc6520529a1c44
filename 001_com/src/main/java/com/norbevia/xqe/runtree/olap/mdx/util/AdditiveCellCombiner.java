package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.data.values.IAddable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ITuple;

/**
 * A simple aggregator function that sums cell values to aggregate
 */

public class AdditiveCellCombiner implements ICellCombiner
{
    private static AdditiveCellCombiner combiner = null;

    /**
     * The instance is created lazily on first call; there is no synchronization, so two threads
     * racing here may each create one.
     */
    public static AdditiveCellCombiner getInstance()
    {
        if (combiner == null)
            combiner = new AdditiveCellCombiner();

        return combiner;
    }

    protected AdditiveCellCombiner() {
    }

    /**
     * Add the value of cell2 to the value of cell 1.  If the values are not Addable, an exception is
     * thrown.  Otherwise, the result of the addition is set as cell1's value.
     *
     */
    public void combine(ICell c1, ICell c2) {
        // The value is copied before adding, so the sum is built on a new object and set onto c1
        // only after the type check has passed.
        IValue newCellValue = (IValue)(c1.getValue().copy());
        IValue otherCellValue = c2.getValue();

        // The check is made on c1's value, which has the same type as the copy that gets added to.
        if (c1.getValue() instanceof IAddable) {
            ((IAddable)newCellValue).add(otherCellValue);
        } else {
            throw new UnsupportedOperationException("Cells in resultSets can only be combined if the value is of type IAddable.  This cells value is a "+c1.getValue().getClass());
        }
        c1.setValue(newCellValue);
    }

    @Override
    public IValue combine(ITuple tuple, IValue v1, IValue v2) {
        // v1 is copied rather than changed in place, so the caller's value stays as it was and the
        // sum is the returned object.
        IValue newCellValue = (IValue)v1.copy();
        if (newCellValue instanceof IAddable) {
            ((IAddable)newCellValue).add(v2);
        } else {
            throw new UnsupportedOperationException("Values can only be combined if the value is of type IAddable.  This value is a " + v1.getClass());
        }
        return newCellValue;
    }

}
