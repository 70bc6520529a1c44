/*
 * Keeps the larger of two values. The cell form overwrites the first cell with a copy of the
 * second cell's value, and the value form returns the larger value. getInstance creates one shared
 * instance on its first call and then reuses it.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ITuple;

public class MaxCellCombiner implements ICellCombiner
{
    private static MaxCellCombiner combiner = null;

    public static MaxCellCombiner getInstance()
    {
        if (combiner == null)
        {
            combiner = new MaxCellCombiner();
        }
        return combiner;
    }

    // To ensure it is created as a Singleton use getInstance method
    protected MaxCellCombiner()
    { }

    @Override
    public void combine(ICell c1, ICell c2) 
    {   
        // Only a strictly smaller first value is replaced, so on a tie the first cell keeps its
        // own value.
        if (c1.getValue().compareTo(c2.getValue()) < 0)
        {
            IValue otherCellValue = (IValue) c2.getValue().copy();
            c1.setValue(otherCellValue);
        }
    }
    
    @Override
    public IValue combine(ITuple tuple, IValue v1, IValue v2) 
    {   
        if (v1.compareTo(v2) < 0)
        {
        	return v2;
        } 
        else 
        {
        	return v1;
        }
    }
}
