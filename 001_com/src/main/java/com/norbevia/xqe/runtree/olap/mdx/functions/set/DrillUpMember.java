/*
 * Drills up the members of a first set using a second set, pairing the two arguments row by row.
 * execute casts both arguments to set blocks, iterates every combination the block iterator
 * yields, calls Set.drillUpMember on the first set with the second, and collects the results in a
 * new block whose NA tuples are then removed.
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
 * DrillUpMember(set1, set2);
 * 
 *  Usage:
 *  <set>
 *  DrillUpMember(
 *      <set>,
 *      <set>
 *  )
 * 
 * Returns: <set>
 *  
 */
public class DrillUpMember implements Function {
    
    private static final String DRILLUPMEMBER_FUNCTION_NAME = "DrillUpMember";

    @Override
    public Class<?> getSubjectType() {
        return null;
    }
    
    @Override
    public Class<?>[][] getArguments() {
        // Only one argument shape is accepted: two sets.
        return new Class<?>[][]{{Set.class, Set.class}};
    }

    /**
     * @return Integer.MAX_VALUE
     */
    @Override
    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Class<?> getReturnType() {
        return Set.class;
    }

    @Override
    public String getName() {
        return DRILLUPMEMBER_FUNCTION_NAME;
    }

    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException{
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
        Block set1B = (Block)parameterFetcher.getParameter(0);
        set1B = Caster.cast(set1B, Set.class, interpreterContext);
        
        Block set2B = (Block)parameterFetcher.getParameter(1);
        set2B = Caster.cast(set2B, Set.class, interpreterContext);
        
        // The row layout follows this array: index 0 is set1 and index 1 is set2.
        Block[] wrkBlocks = new Block[]{ set1B, set2B };

        Block block = new Block(interpreterContext, wrkBlocks);
        
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        
        while (blockIter.hasNext()) {
            Object blockObj[] = (Object[])blockIter.next();
            
            Set s1 = (Set)blockObj[0];
            Set s2 = (Set)blockObj[1];
            
            // s1 is the receiver and s2 the argument; swapping them changes which set is drilled.
            Set drilledSet = s1.drillUpMember(s2);
            block.add(blockIter, drilledSet);
        }

        // Remove invalid tuples - NA ones.
        block.removeInvalidTuples();

        return block;
    }
    
}
