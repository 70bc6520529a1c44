/*
 * Shared evaluation for one-argument numeric MDX functions. execute checks the argument count and
 * evaluates the single argument block. It then walks the block entry by entry and stores each
 * result in a new block built from the same working blocks. Each entry goes through doExecute:
 * String, Double and Integer entries are turned into a Double, and OK Value entries are passed on
 * as Values, so subclasses must supply both doMathFunction overloads. Subclasses also supply
 * getName, which appears in every error raised here.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

/**
 * Only execute is implemented here; each subclass implements the rest of Function, such as name,
 * argument signatures and return type.
 */
public abstract class MathFunction implements Function {

    // Base class for basic single-argument math functions.
    // Builds an output block from the input block.
    // Then for each number, call the doMathFunction.
    // Then add result into the output block
    // Calls may be Double or Value types
    //
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
        int paramCount = parameterFetcher.getParameterCount();

        // Only an upper bound is checked. getParameter(0) below is called even with zero
        // parameters, so a subclass that allows no arguments must handle that case before
        // delegating here.
        if ( paramCount > 1 )
        {
            throw new InterpreterException(
                "X01517",
                new String[] { "1", getName() });
        }

        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        // fetch the actual values of the (1) parameter
        Block valueParamB = (Block)parameterFetcher.getParameter(0);
        // Evaluates the argument in the interpreter context before the block is used to build and
        // iterate the result.
        valueParamB.getValues(interpreterContext);

        Block[] wrkBlocks = new Block[] {
            valueParamB,
        };

        // The result block and the iterator come from the same working blocks, so each add call
        // below stores a result at the iterator's current position.
        Block block = new Block(interpreterContext, wrkBlocks);

        IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
        while (blockIter.hasNext())
        {
            Object[] blockObj = (Object[]) blockIter.next();

            // blockObj holds one entry per working block; with one working block, only index 0 is
            // used.
            Object resultValue = doExecute(parameterFetcher,  blockObj[0] );

            block.add(blockIter, resultValue);
        }

        return block;
    }

    private Object doExecute(ParameterFetcher parameterFetcher,  Object value ) throws InterpreterException
    {
        Double doubleValue = null;

        if ( value instanceof String )
        {
            try
            {
                // Example: "2.5" becomes 2.5. A string such as "abc" throws, and the exception is
                // wrapped with the original as its cause.
                doubleValue = Double.valueOf( (String)value );
            }
            catch(Exception e)
            {
                String paramString = ParameterFetcher.getParameterName(value);
                throw new InterpreterException(
                    "X01490",
                    new String[] { paramString, getName(), "CMP_TYPENUMERIC" },
                    1,
                    e );
            }
        }
        else if ( value instanceof Double )
        {
            doubleValue = (Double) value;
        }
        else if ( value instanceof Integer )
        {
            doubleValue = ((Integer)value).doubleValue();
        }
        else if ( value instanceof Value )
        {
            Value resultValue;
            Value v = (Value) value;

            // An error value short-circuits to the shared error text value instead of a number.
            if ( v.isError() )
            {
                return TextValue.ERROR_VALUE;
            }

            // Any other state that is neither OK nor null is copied onto a new empty double value,
            // so the state passes through and nothing is computed.
            if ( ! ( v.isOK() || v.isNull() ) )
            {
                resultValue = DataValueFactory.createDoubleValue();
                resultValue.setState(v.getState());
                return resultValue;
            }

            // Only OK values reach the Value overload. A null Value falls through to the exception
            // below.
            if ( ! v.isNull() )
            {
                return doMathFunction( v );
            }
            String paramString = ParameterFetcher.getParameterName(value);
            throw new InterpreterException(
                      "X01490",
                      new String[] { paramString, getName(), "CMP_TYPENUMERIC" } );
        }
        else
        {
            // Any other type reaches this branch, and so does a null reference, since instanceof
            // is false for null.
            String paramString = ParameterFetcher.getParameterName(value);
            throw new InterpreterException(
                      "X01490",
                      new String[] { paramString, getName(), "CMP_TYPENUMERIC" } );
        }

        // Only the String, Double and Integer branches get here, so the Double overload is used
        // and a plain Double is returned.
        Double result = doMathFunction( doubleValue );

        return result;
    }

    /**
     * Receives only OK values, by the checks in doExecute.
     */
    public abstract Value doMathFunction(Value value );
    /**
     * Receives a non-null Double converted from a String, Double or Integer entry.
     */
    public abstract Double doMathFunction(Double value );
}
