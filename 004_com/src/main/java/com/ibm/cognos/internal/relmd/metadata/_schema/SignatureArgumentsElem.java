package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.norbevia.relmd.metadata._schema.elements.Argument;
import com.ibm.norbevia.relmd.metadata._schema.elements.NestedArgument;
import com.ibm.norbevia.relmd.metadata._schema.properties.RoutineArgumentBase;

import java.util.Collection;
import java.util.Stack;

/**
 * this element is a decorator implementation
 * that inspects the data nesting levels of arguments put into the collection,
 * and will use the nesting relationships to populate the nested argument 
 * collections of other arguments.
 * 
 * The method 'add( )' requires having added the outermost argument at first.
 * 
 */
public class SignatureArgumentsElem extends CollectionAddDecorator<Argument> implements Collection<Argument>
{
	/**
	 * Holds the chain of open arguments from the outermost down to the one added last. Each entry
	 * has a strictly higher data level than the one beneath it.
	 */
	private Stack<RoutineArgumentBase> m_currentArgumentStack = new Stack<RoutineArgumentBase>();

	/** XML Tag Name of the "argument" element. */
    public static final String TAGNAME = "argument";
    public static final String ATTRIBUTE_MODE ="mode";
    
    
	public SignatureArgumentsElem(Collection<Argument> sourceCollection)
	{
		super(sourceCollection);
	}
	
	@Override
    public boolean add( Argument argument )
	{
		// Entries whose data level is equal to or deeper than the new argument are popped. The top
		// that remains is the nearest shallower argument, which becomes the parent. For example,
		// with levels 1, 2, 3 on the stack, adding a level-2 argument pops 3 and 2 and nests the
		// new argument under 1.
		RoutineArgumentBase parentArg = peekArgs();
		int dataLevel = argument.dataLevel();
		while ( ( parentArg != null ) 
				&& dataLevel <= parentArg.dataLevel().intValue() )
		{
			m_currentArgumentStack.pop();
			parentArg = peekArgs();
		}
		RoutineArgumentBase addedArg = argument;
		// With no shallower argument open, the new argument is top level and goes into the wrapped
		// collection.
		if (parentArg == null)
		{
			super.add( argument );			
		}
		else
		{
			// Nested arguments are stored as a nesting adapter inside the parent's nested
			// collection. The adapter, not the raw argument, is pushed so that deeper arguments
			// attach to it.
			RoutineArgumentNestingAdapterElem argumentNesting = new RoutineArgumentNestingAdapterElem(argument);
			Collection<NestedArgument> nestedRoutineArgumentCollection = parentArg.nestedArgumentsCollection();
			nestedRoutineArgumentCollection.add(argumentNesting);
			addedArg = argumentNesting;
		}

		m_currentArgumentStack.push(addedArg);
		// Every argument is stored somewhere, so add() always reports true.
		return true;
	}

	private RoutineArgumentBase peekArgs()
	{
		return m_currentArgumentStack.empty() ? null : m_currentArgumentStack.peek();
	}
}
