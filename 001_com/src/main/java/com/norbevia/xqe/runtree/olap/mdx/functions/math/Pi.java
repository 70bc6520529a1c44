/*
 * Implements the Pi function: execute reads no parameters and returns a one-entry block holding
 * Math.PI as a double value in the default number format.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

public class Pi implements Function
{
    private static final String PI_FUNCTION_NAME  = "Pi";

    public Class<?> getSubjectType()
    {
        return null;
    }

    public Class<?>[][] getArguments()
    {
        // A single signature that takes no arguments.
        return new Class<?>[][] {
            new Class<?>[] {  }
        };
    }
    public int getMaxNumberOfArguments()
    {
        // No upper limit is declared, but execute never reads a parameter, so extra arguments have
        // no effect on the result.
        return Integer.MAX_VALUE;
    }

    public Class<?> getReturnType()
    {
        return Double.class;
    }

    public String getName()
    {
        return PI_FUNCTION_NAME;
    }

    public Object execute(Object subject, ParameterFetcher parameterFetcher)
    throws InterpreterException
    {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        Value v = DataValueFactory.createDoubleValue();
        v.set( Math.PI);
        v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
        // Wraps the single value in a block built from the context, the same result form the other
        // functions here return.
        return new Block(interpreterContext,  v);
    }
}
