/*
 * Implements the MDX Distinct function over a single set argument. execute casts the argument's
 * Block to Set and applies Set.distinct to each set value the BlockIterator yields. It records
 * each result in a new Block and then removes invalid tuples.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * This function removes duplicates from a given set.
 * 
 */
public class Distinct implements Function {
    private static final String DISTINCT_FUNCTION_NAME = "Distinct";

    public Class<?> getSubjectType() {
        return null;
    }

    public Class<?>[][] getArguments() {
        return new Class[][] { { Set.class } };
    }

    public int getMaxNumberOfArguments() {
        // The declared maximum is unbounded, but execute rejects any parameter count other than
        // one with X01517.
        return Integer.MAX_VALUE;
    }

    public Class<?> getReturnType() {
        return Set.class;
    }

    public String getName() {
        return DISTINCT_FUNCTION_NAME;
    }

    public Object execute(Object subject, ParameterFetcher parameterFetcher) 
    throws InterpreterException {
        InterpreterContext interpreterContext = 
        	parameterFetcher.getInterpreterContext();
        
        // Check number of args
        if(parameterFetcher.getParameterCount() != 1) {
        	throw new InterpreterException("X01517",
				new String[] {String.valueOf(1), getName()});
        }

        // *** Get the set parameter value ***
        Block setParamB = (Block)parameterFetcher.getParameter(0);
   		setParamB = Caster.cast(setParamB, Set.class, interpreterContext);

        Block[] wrkBlocks = new Block[] {setParamB};
    	// The result block is built from the same parameter blocks the iterator walks, so each
    	// block.add is recorded against the iterator's current position.
    	Block block = new Block (interpreterContext, wrkBlocks);

    	// Get the each of the set arguments from the blocks, remove duplicates
    	// and add to the result 
    	BlockIterator blockIter = new BlockIterator(wrkBlocks);

        while (blockIter.hasNext()) {
            // Object Array of parameters 
        	Object[] blockObj = (Object[])blockIter.next();
        	Set setParam = (Set)blockObj[0];

        	Set distinctSet = setParam.distinct();
        
            block.add(blockIter, distinctSet);
        }
        // Invalid tuples are dropped only once, after every set has been added.
        block.removeInvalidTuples();
        
        return block;
    }
}
