package com.norbevia.xqe.runtree.olap.mdx.functions.member;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

/**
 * This class implements x(y)
 *
 * MDX FUNCTION NAME: ClosingPeriod:
 * MDX SYNTAX: Function([LEVEL[,M]]])
 *
 * M is a member expression
 * LEVEL is a level expression (must be in the hierarchy of member M).
 * Default value is the level below the current member of the time dimension.
 *
 * returns - Returns the last descendant of a specified member at a specified level
 *
 * STATUS: IMPLEMENTED
 *
 * RETURN TYPE: MDX VALUE: MEMBER
 * JAVA VALUE: IMEMBER
 *
 * DEPENDENCIES: Metadata API
 *
 */
public class ClosingPeriod extends OpeningPeriod
{
	/**
	 *
	 * @return ClosingPeriod function name
	 */
	public String getName( )
	{
		// This name changes the index choice in OpeningPeriod.openingPeriod() from the first
		// descendant to the last.
		return CLOSINGPERIOD_FUNCTION_NAME;
	}

	/**
	 *
	 * @return Class
	 */
	public Class< ? > getSubjectType( )
	{
		return null;
	}

	/**
	 *
	 * @return Class types of function variations arguments
	 */
	public Class< ? >[] [] getArguments( )
	{
		// The accepted forms are a level, a level with a member, or no arguments; they match
		// OpeningPeriod.
		return new Class[][] { { Level.class } , { Level.class , IMember.class } , new Class[] { } };
	}

	/**
	 *
	 * @return max number of arguments
	 */
	public int getMaxNumberOfArguments( )
	{
		return Integer.MAX_VALUE;
	}

	/**
	 *
	 * @return member
	 */
	public Class< ? > getReturnType( )
	{
		// The result is chosen as the last descendant in OpeningPeriod.openingPeriod(), which
		// compares the name returned by getName().
		return IMember.class;
	}

	private static final String CLOSINGPERIOD_FUNCTION_NAME = "ClosingPeriod";
}
