/*
 * Drills down the members of a first set that also appear in a second set, by one level or, when
 * the third argument is the RECURSIVE keyword, recursively. execute casts both arguments to set
 * blocks, walks every pairing the block iterator yields, hands each pair to Set.drillDownMember
 * with one shared recursion flag, and collects the results in a new block from which NA tuples are
 * then removed.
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
 * DrillDownMember(set1,set2,recursive_keyword)
 * 
 * Drills down elements of Set 1 that are common to Set 2.
 * 
 * Returns a result set containing the members from set1 after drilling 
 * down the members of set2 - recursively or by one level. 
 * 
 * Usage:
 *  DrillDownMember(
 *       <set>,
 *       <set>
 *       [[, <recursive_keyword>]]
 *       
 *  Returns: <set>
 *               
 */
public class DrillDownMember implements Function {

    private static final String DRILLDOWNMEMBER_FUNCTION_NAME = "DrillDownMember";
    private static final String RECURSIVE_STR = "RECURSIVE";

    @Override
    public Class<?> getSubjectType() {
        return null;
    }

    @Override
    public Class<?>[][] getArguments() {
        // Two argument shapes are accepted: two sets, or two sets followed by the keyword string.
        return new Class<?>[][] { { Set.class, Set.class },
                { Set.class, Set.class, String.class } };
    }
    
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
        return DRILLDOWNMEMBER_FUNCTION_NAME;
    }

    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        Block b1 = (Block)parameterFetcher.getParameter(0);
        b1 = Caster.cast(b1, Set.class, interpreterContext, getName());

        Block b2 = (Block)parameterFetcher.getParameter(1);
        b2 = Caster.cast(b2, Set.class, interpreterContext, getName());

        boolean recursive = false;
        // The keyword is read from the first value of its block only, so one recursion flag
        // applies to every pairing below. Any text other than RECURSIVE, compared ignoring case,
        // fails with X01490 naming the value and the expected keyword.
        if (parameterFetcher.getParameterCount() > 2) {
            Block recursiveKeyWordParamB = (Block)parameterFetcher.getParameter(2);
            Object recursiveKeyWord = recursiveKeyWordParamB.first();
            if (!recursiveKeyWord.toString().equalsIgnoreCase(RECURSIVE_STR)) {
                String recurseString = ParameterFetcher.getParameterName(recursiveKeyWord);
                throw new InterpreterException("X01490", new String[] { recurseString, getName(), RECURSIVE_STR });
            }                
            recursive = true;
        }

        // Order matters: each iterator row is read as [set1, set2] to match this array.
        Block[] wrkBlocks = new Block[] { b1, b2 };

        Block block = new Block(interpreterContext, wrkBlocks);

        BlockIterator blockIter = new BlockIterator(wrkBlocks);

        while (blockIter.hasNext()) {
            Object blockObj[] = (Object[])blockIter.next();

            Set s1 = (Set)blockObj[0];
            Set s2 = (Set)blockObj[1];

            // s1 is the receiver and s2 the argument, matching the documented roles of set1 as the
            // source and set2 as the selection; swapping them changes which set is drilled.
            Set drilledSet = s1.drillDownMember(s2, recursive);
            block.add(blockIter, drilledSet);
        }
        
        // Remove invalid tuples - NA ones.
        block.removeInvalidTuples();

        return block;

    }
}
