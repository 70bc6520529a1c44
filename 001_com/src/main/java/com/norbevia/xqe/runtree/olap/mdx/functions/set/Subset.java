/*
 * Implements the MDX Subset function, which returns the tuples of a set from a zero-based start
 * position for a given count. execute casts the first argument to a set block and the start
 * argument, plus the count argument if present, to int blocks. It then iterates every combination
 * of the three blocks and calls subset for each one. Each result goes into a block built over the
 * same children, which is pruned with removeInvalidTuples before it is returned.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;

//TupleFunction$Set Subset(Set, Double, Double)

public class Subset
    implements Function
{
    /** Constant representing the name of the function */
    private static final String SUBSET_FUNCTION_NAME = "Subset";

    public Class<?> getSubjectType()
    {
        return null;
    }
    
    public Class<?>[][] getArguments()
    {
        // Two signatures are accepted: a set and a start, or a set, a start and a count.
        Class<?>[][] ret = new Class<?>[][] {{Set.class,Double.class},{Set.class,Double.class,Double.class}};
        return ret;
    }

    public int getMaxNumberOfArguments()
    {
        return Integer.MAX_VALUE;
    }

    public Class<?> getReturnType()
    {
        return Set.class;
    }

    public String getName()
    {
        return SUBSET_FUNCTION_NAME;
    }

    public Object execute(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException
    {
    	InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
    	// cast first
        Block setParamB = (Block)parameterFetcher.getParameter(0);
        setParamB = Caster.cast(setParamB, Set.class, interpreterContext);

        Block startParamB = (Block)parameterFetcher.getParameter(1);
        startParamB.getValues(interpreterContext);
        startParamB = Caster.castToInt(startParamB, interpreterContext);
        Block countParamB = null;
        // The parameter count decides whether a count argument was supplied or a constant count
        // block must be made.
        int paramCount = parameterFetcher.getParameterCount();

        if (paramCount > 2)
        {
            countParamB = (Block)parameterFetcher.getParameter(2);
            countParamB.getValues(interpreterContext);
            countParamB = Caster.castToInt(countParamB, interpreterContext);
        }
        else
        {
            // optional count value.  this means get data for the rest of the set
            // going to create a bogus count number, allowing the rest of the function to operate.
            countParamB = new Block(interpreterContext, Integer.valueOf(Integer.MAX_VALUE));
        }
        
        // create a block object to calculate the results
        Block[] childBlocks = new Block[] {setParamB, startParamB, countParamB};
        // The iterator below walks this same child array, so retBlock.add stores each subset at
        // the matching combination.
        Block retBlock = new Block(interpreterContext, childBlocks);
        
        // loop through the blocks and calculate the subset of the set
        BlockIterator blockIter = new BlockIterator(childBlocks);
        while(blockIter.hasNext())
        {
            // Entries follow the childBlocks order: index 0 is the set, 1 the start and 2 the
            // count.
            Object blockObj[] = (Object[])blockIter.next();
            Set subset = subset((Set)blockObj[0], blockObj[1], blockObj[2]);
            retBlock.add(blockIter, subset);
        }

        retBlock.removeInvalidTuples();

        return retBlock;
    }
    
    private Set subset(Set set, Object startObj, Object countObj)
    	throws InterpreterException
    {
    	// A null count, or a Value holding null, gives 0. Any count that is not a Value is cast to
    	// Integer, so it must be one.
    	int count = 0;
    	
    	// get the count
    	if (countObj == null)
    		count = 0;
        else if ( countObj instanceof Value )
        {
            Value v = (Value)countObj;
            if (v.isNull())
                count = 0;
            else
                count = v.getInteger();
        }
        else
        {
            count = ((Integer)countObj).intValue();
        }
    	
    	// get the start
    	long start;
    	// Start is held as a long and may arrive as a Value, Long or Integer. A null start, or a
    	// null Value, means 0, and any other type raises an internal-error XQERuntimeException.
    	if (startObj == null)
    	{
    		start = 0;
    	}
    	else if ( startObj instanceof Value )
        {
            Value v = (Value)startObj;
            if (v.isNull())
                start = 0;
            else
                start = v.getInteger();
        }
        else if (startObj instanceof Long)
        {
            start = ((Long)startObj).longValue();
        }
        else if (startObj instanceof Integer)
        {
            start = ((Integer)startObj).intValue();
        }
        else
        {    
        	//there's an internal non ser error
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "start value of the Subset function is not valid.");
        }
    	
    	// An out-of-range start gives an empty set, not an error. With 5 tuples, a start of 5 or
    	// -1 returns empty, and an empty set rejects every start. Start is checked before count.
    	if (start < 0 || start >= set.size())
    		return new Set(new Tuple[0]);
    	
    	// A negative count also yields an empty set, while a count of 0 is passed on to
    	// set.subset.
    	if (count < 0)
    		return new Set(new Tuple[0]);
    	
    	// If no count argument was given, count arrives here as Integer.MAX_VALUE. For example,
    	// start 2 on a 5-tuple set calls set.subset(2, 2147483647).
    	return set.subset(start, count);
    }
    
}
