/*
 * Supplies Aggregate with the function name Avg and the inherited AVG_OPERATOR as its constant
 * operation code.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

public class Avg extends Aggregate
{
    private static final String AVG_FUNCTION_NAME = "Avg";

    @Override
    public String getName()
    {
        return AVG_FUNCTION_NAME;
    }
    
    @Override
    public int getOp(Set[] sets, Object tupleSet, InterpreterContext interpreterContext)
    {
        // None of the sets, tuple set or context is consulted; the result matches Average's.
        return AVG_OPERATOR;
    }

}
