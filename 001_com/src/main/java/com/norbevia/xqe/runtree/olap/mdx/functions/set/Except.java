/*
 * Implements the Except set function. execute casts its first two parameters to sets, walks their
 * block combinations with a BlockIterator, and adds one result set per combination to a new Block.
 * With a DMRProviderForPreciseLoading provider each result comes from Set.union with duplicates
 * kept. Otherwise it comes from Set.except on the pair. Parameters past the second only switch on
 * includeAll, and their values are never read.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRProviderForPreciseLoading;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;

/**
 * Except function library.
 */
public class Except implements Function
{
    /**
     * The name of the Except function.
     */
    private static final String EXCEPT_FUNCTION_NAME = "Except";
    
    /**
     * Methods
     */

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    public Class<?> getSubjectType()
    {
        // No subject type is declared, and execute never reads its subject argument.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    public Class<?>[][] getArguments()
    {
        // The only signature is two sets, though getMaxNumberOfArguments lets callers pass more
        // arguments than these two.
        return new Class<?>[][] {
                {
                    Set.class,
                    Set.class
                }
        };
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
     */
    public int getMaxNumberOfArguments()
    {
        return Integer.MAX_VALUE;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
     */
    public Class<?> getReturnType()
    {
        return Set.class;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
     */
    public String getName()
    {
        return EXCEPT_FUNCTION_NAME;
    }

    /* (non-Javadoc) @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher) */
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
        Block set1ParamB = (Block) parameterFetcher.getParameter(0);
        set1ParamB = Caster.cast(set1ParamB, Set.class, interpreterContext);
        
        Block set2ParamB = (Block) parameterFetcher.getParameter(1);
        set2ParamB = Caster.cast(set2ParamB, Set.class, interpreterContext);
        
        boolean includeAll = false;
        
        // Only the count is checked, so three arguments of any kind give includeAll true and two
        // give false.
        if (parameterFetcher.getParameterCount() > 2)
        {
            includeAll = true;
        }
        
        Block[] wrkBlocks =
        {
            set1ParamB,
            set2ParamB
        };
        
        // The result block is built over the same two child blocks the iterator walks, so each
        // result added through the iterator belongs to the combination it came from.
        Block block = new Block(interpreterContext, wrkBlocks);        
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        
        while (blockIter.hasNext())
        {
            // Each element holds one value per child block in wrkBlocks order: index 0 from the
            // first set, index 1 from the second.
            Object[] blockObj = (Object[]) blockIter.next();
            Set exceptSet = null;
            
            Provider p = interpreterContext.getProvider();
            // In the precise-loading case the two sets are combined by union without removing
            // duplicates, and includeAll has no effect.
            if (p instanceof DMRProviderForPreciseLoading)
            {
                // Do the "SQL Union" with removeDuplicates == false
                exceptSet = Set.union(
                       new Set[] { (Set) blockObj[0], (Set) blockObj[1]}, 
                       false);
            }
            else
            {
                // Delegates to Set.except on the first set, passing the second set and the
                // includeAll flag.
                exceptSet = except((Set) blockObj[0], (Set) blockObj[1], includeAll);
            }
            
            block.add(blockIter, exceptSet);
            
        }
        
        // Runs once, after every combination has been added to the block.
        block.removeInvalidTuples();
        
        return block;        
    }
    
    /**
     * The execution specialized for the except function.
     * 
     * @param set1
     *            the first set.
     * @param set2
     *            the second set.
     * @param includeAll
     *            parameter to control ALL keyword handling
     * @return the except result.
     * @throws InterpreterException
     *             if an exception occurs.
     */
    private Set except(Set set1, Set set2, boolean includeAll)
        throws InterpreterException 
    {
        // Thin wrapper; the actual difference logic, including ALL handling, is in Set.except.
        return set1.except(set2, includeAll);
    }
}
