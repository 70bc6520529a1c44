/*
 * Implements the MDX StripCalculatedMembers function, which removes from a set every tuple that
 * contains a calculated member. execute casts the single argument to a set block and walks each of
 * its values with a BlockIterator. It filters each set through stripCalculatedMembers and stores
 * the filtered set in a result block built over the same child block. That block is pruned with
 * removeInvalidTuples before it is returned.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;

import java.util.ArrayList;

//TupleFunction$Set StripCalculatedMembers(Set)

public class StripCalculatedMembers
    implements Function
{    
    /** Constant representing the name of the function */
    private static final String STRIP_CALCULATED_MEMBERS_FUNCTION_NAME = "StripCalculatedMembers";

    public Class<?> getSubjectType()
    {
        return null;
    }
    
    public Class<?>[][] getArguments()
    {
        Class<?>[][] ret = new Class<?>[][] {{Set.class}};
        return ret;
    }

    public int getMaxNumberOfArguments()
    {
        return 1;
    }

    public Class<?> getReturnType()
    {
        return Set.class;
    }

    public String getName()
    {
        return STRIP_CALCULATED_MEMBERS_FUNCTION_NAME;
    }

    public Object execute(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException
    {
    	InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
    	// cast first
        Block setParamB = (Block)parameterFetcher.getParameter(0);
        // The cast must come before iteration, because the loop casts each iterated value straight
        // to Set and would fail on any other type.
        setParamB = Caster.cast(setParamB, Set.class, interpreterContext);
        
        // create a block object to calculate the results
        Block[] wrkBlocks = new Block[] {setParamB};
        // The result block is built over the same array the iterator walks, so block.add can place
        // each filtered set at the iterator's current position.
        Block block = new Block(interpreterContext, wrkBlocks);
        
        // loop through the blocks and calculate the strip calculated members
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        while(blockIter.hasNext())
        {
            // Each step yields one Object per child block in array order, so index 0 holds the set
            // for this position.
            Object blockObj[] = (Object[])blockIter.next();
            Set set = stripCalculatedMembers((Set)blockObj[0]);
            block.add(blockIter, set);
        }
        
        block.removeInvalidTuples();
        
        return block;
    }
    
    private Set stripCalculatedMembers(Set set)
    {
        // An empty set is returned as is, without building a new Set.
        if (set.size() > 0)
        {
            int sz = (int)set.size();
            ArrayList<ITuple> tuples = new ArrayList<ITuple>();
            for (int i=0; i<sz; i++)
            {
                ITuple t = set.getTuple(i);
                boolean keepTuple = true;
                
                // The keepTuple condition stops the scan at the first calculated member. For
                // example, tuple (A, Calc, B) stops at index 1 and is dropped, while (A, B) is
                // scanned fully and kept.
                for (int j=0; j<t.size() && keepTuple; j++)
                {
                    IMember m = t.getMember(j);
                    if (m instanceof CalculatedMember  )
                    {
                        keepTuple = false;
                    }
                }
                
                if (keepTuple)
                    tuples.add(t);
            }
            
            Tuple[] tupsOut = tuples.toArray(new Tuple[0]);
            // Kept tuples stay in their original relative order.
            set = new Set(tupsOut,false);
        }
            
        return set;
    }
    
}
