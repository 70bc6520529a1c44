package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.norbevia.relmd.metadata._schema.elements.Argument;
import com.ibm.norbevia.relmd.metadata._schema.elements.NestedArgument;
import com.ibm.norbevia.relmd.metadata._schema.properties.RoutineArgumentBase;

import java.util.Collection;
import java.util.Stack;

/**
 * Argument list that rebuilds nesting from flat rows ordered by data level, using a stack of the
 * open parent chain.
 */
public class RoutineSignatureArgumentsElem extends CollectionAddDecorator<Argument> implements Collection<Argument> 
{
    private Stack<RoutineArgumentBase> m_currentArgumentStack = new Stack<RoutineArgumentBase>();

    public static final String TAGNAME = "argument";
    public static final String ATTRIBUTE_MODE = "mode";
    public static final String ATTRIBUTE_ORDINAL_POSITION = "ordinalPosition";

    public RoutineSignatureArgumentsElem(Collection<Argument> sourceCollection)
    {
        super(sourceCollection);
    }

    /**
     * The argument collection itself contains a nested structure.
     * Adds the argument, nesting it under the closest preceding argument
     * with a lower data level.
     */
    public boolean add(Argument argument)
    {
        RoutineArgumentBase parentArg = peekArgs();
        int dataLevel = argument.dataLevel();
        // Pops siblings and deeper levels; for example levels 1,2,3,2 put the second level 2
        // argument under the level 1 argument, after the 3 is popped.
        while (parentArg != null && dataLevel <= parentArg.dataLevel()) // while the top of the stack is not a parent
        {
            //take out the one we found 
            m_currentArgumentStack.pop();
            parentArg = peekArgs();
        }

        RoutineArgumentBase addedArg = argument;
        // With no lower level left on the stack the argument is top level and goes into the
        // backing collection; otherwise only the parent sees it.
        if (parentArg == null)
        {
            super.add(argument);
        }
        else
        {
            // else create a nested argument below the parent
            RoutineArgumentNestingAdapterElem argumentNesting = new RoutineArgumentNestingAdapterElem(argument);
            Collection<NestedArgument> nestedRoutineArgumentCollection = parentArg.nestedArgumentsCollection();
            nestedRoutineArgumentCollection.add(argumentNesting);
            addedArg = argumentNesting;
        }
        // The adapter, not the raw argument, is pushed, so later deeper arguments attach to the
        // adapter's nested list.
        m_currentArgumentStack.push(addedArg);

        // Always true, even when the argument is only nested under a parent.
        return true;
    }

    private RoutineArgumentBase peekArgs()
    {
        return m_currentArgumentStack.empty() ? null : m_currentArgumentStack.peek();
    }

}
