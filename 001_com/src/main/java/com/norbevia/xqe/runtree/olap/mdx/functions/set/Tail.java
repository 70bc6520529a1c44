/*
 * Provides the MDX Tail function as a subclass of Head. It overrides the function metadata and
 * doExecute, which reduces the count argument to an int and returns set.tail(count).
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

//TupleFunction$Set Tail(Set, TupleFunction$Numeric)

public class Tail extends Head
{
    /** Constant representing the name of the function */
    public static final String TAIL_FUNCTION_NAME = "Tail";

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
        return TAIL_FUNCTION_NAME;
    }
    
    @Override
	public Set doExecute(Set set, Object countParam) throws InterpreterException {
        // A null set is returned as null, without reading the count.
        if (set == null)
            return set;
        
        // A missing count, or a Value holding null, leaves count at 0. A count that is not a Value
        // must be an Integer, or the cast fails.
        int count = 0;
        
        if (countParam != null) 
        {
            if ( countParam instanceof Value )
            {
                // a null value yields a count of 0
                Value v = (Value)countParam;
                if (v.isNull())
                    count = 0;
                else
                    count = v.getInteger();
            }
            else
            {
                count = ((Integer)countParam).intValue();
            }
        }
        
        // The count, including 0 or a negative value, goes to set.tail unchanged.
        return set.tail(count);
	}
}
