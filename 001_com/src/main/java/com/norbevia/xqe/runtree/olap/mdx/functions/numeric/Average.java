/*
 * Gives Aggregate the function name Average and fixes its operation code to the inherited
 * AVG_OPERATOR, so the average is chosen by subclass alone.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

public class Average extends Aggregate
{
    private static final String AVERAGE_FUNCTION_NAME = "Average";

    @Override
    public String getName()
    {
        return AVERAGE_FUNCTION_NAME;
    }
    
    @Override
    public int getOp(Set[] sets, Object tupleSet, InterpreterContext interpreterContext)
    {
        // The arguments are never read, so every call returns the same operator, exactly as Avg
        // does.
        return AVG_OPERATOR;
    }

}
