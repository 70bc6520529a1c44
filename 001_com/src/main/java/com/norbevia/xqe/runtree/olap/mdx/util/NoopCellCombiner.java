/*
 * Combines nothing: the cell form leaves both cells unchanged and the value form returns null for
 * any input. getInstance creates one shared instance on first use and returns it afterwards.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ITuple;

public class NoopCellCombiner implements ICellCombiner
{
    private static NoopCellCombiner combiner = null;

    public static NoopCellCombiner getInstance()
    {
        if (combiner == null)
        {
            combiner = new NoopCellCombiner();
        }
        return combiner;
    }

    
    // To ensure it is created as a Singleton use getInstance method
    protected NoopCellCombiner()
    { }

    @Override
    public void combine(ICell c1, ICell c2) 
    {   
        
    }
    
    @Override
    public IValue combine(ITuple tuple, IValue v1, IValue v2) 
    {   
        // Callers get null rather than either input value.
        return null;
    }
    
}
