/*
 * Implements the MDX ToggleDrillState function. execute casts both arguments to set blocks and
 * iterates every combination of their values. For each pair it asks the first set to toggle its
 * drill state against the second through Set.toggleDrillState. The resulting sets are collected in
 * a block built over the two argument blocks, which is pruned with removeInvalidTuples before it
 * is returned.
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

//TupleFunction$Set ToggleDrillState(Set, Set)

public class ToggleDrillState
    implements Function
{

    /** Constant representing the name of the function */
    private static final String TOGGLE_DRILL_STATE_FUNCTION_NAME = "ToggleDrillState";

    public Class<?> getSubjectType()
    {
        return null;
    }
    
    public Class<?>[][] getArguments()
    {
        Class<?>[][] ret = new Class<?>[][] {{Set.class,Double.class}};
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
        return TOGGLE_DRILL_STATE_FUNCTION_NAME;
    }

    public Object execute(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException
    {
    	InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
    	// cast both params first
        Block set1ParamB = (Block)parameterFetcher.getParameter(0);
        // Both casts come before iteration, because the loop casts each iterated entry straight to
        // Set.
        set1ParamB = Caster.cast(set1ParamB, Set.class, interpreterContext);
        Block set2ParamB = (Block)parameterFetcher.getParameter(1);
        set2ParamB = Caster.cast(set2ParamB, Set.class, interpreterContext);
        
        // create a block object to calculate the results
        Block[] wrkBlocks = new Block[] {set1ParamB, set2ParamB};
        // The result block is built over the same array the iterator uses, so each add targets the
        // matching pair of input values.
        Block retBlock = new Block(interpreterContext, wrkBlocks);
        
        // loop through the blocks and toggle the drill state
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        while(blockIter.hasNext())
        {
            // Entry 0 comes from the first argument and entry 1 from the second. The order matters
            // because set1 is toggled against set2, not the other way round.
            Object blockObj[] = (Object[])blockIter.next();
            Set drilledSet = toggleDrillState((Set)blockObj[0], (Set)blockObj[1]);
            retBlock.add(blockIter, drilledSet);
        }
        
        retBlock.removeInvalidTuples();
        
        return retBlock;
    }
    
    /**
     * Delegates to Set.toggleDrillState and lets its InterpreterException propagate to execute.
     */
    private Set toggleDrillState(Set set1, Set set2)
        throws InterpreterException
    {
    	return set1.toggleDrillState(set2);
    }
    
}
