package com.norbevia.xqe.runtree.olap.mdx.functions.member;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

/**
 * This class implements x(y)
 * MDX FUNCTION NAME: Lag:
 * MDX SYNTAX: x.Lag(y)
 *
 * x is a member expression
 * y is a numeric expression
 * y number of steps.
 *
 * returns - The member lagging by y number of steps.
 *
 * STATUS: IMPLEMENTED
 *
 * RETURN TYPE: MDX VALUE: MEMBER
 * JAVA VALUE: IMEMBER
 *
 * DEPENDENCIES: Metadata API
 *
 */
public class Lag extends Lead
{
	/**
	 * @return instance arguments
	 */
	public Class<?>[][] getArguments()
	{
		return new Class[][]{{Double.class}};
	}

	/**
	 * @return return value type
	 */
	public Class<?> getReturnType()
	{
		return IMember.class;
	}

	/**
	 * @return subject type
	 */
	public Class<?> getSubjectType()
	{
		return IMember.class;
	}

	/**
	 * Get Lag function
	 *
	 * @return name of function
	 */
	public String getName()
	{
		return LAG_FUNCTION_NAME;
	}

	/**
	 * The sign is reversed from Lead: a positive count moves to previous members and a negative
	 * one to next members.
	 */
	@Override
	public IMember doExecute( IMember member, Object countParam, InterpreterContext interpreterContext )
			throws InterpreterException
	{
		// A count that is neither an Integer nor a non-null Value stays 0, which returns the
		// member itself.
		int count = 0;
		if ( countParam instanceof Integer ) {
			count = ((Integer)countParam).intValue();
		}
		else if ( countParam instanceof Value ) {
			Value v = (Value)countParam;
			if ( v.isNull() == false ) {
				count = v.getInteger();
			}
		}

		boolean lagged = true;
		// Lag(-2) is handled as Lead(2).
		if ( count < 0 ) {
			lagged = false;
			count = -count;
		}
		return lead( member, count, lagged, interpreterContext );
	}

	/**
	 * The name of the Lag function
	 */
	private static final String LAG_FUNCTION_NAME = "Lag";
}
