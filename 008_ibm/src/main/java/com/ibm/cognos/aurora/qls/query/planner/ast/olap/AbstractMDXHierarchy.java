package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

/**
 * Type code 2011; subclasses refine it while still matching category 2011.
 */
public class AbstractMDXHierarchy extends OLAPQueryNode
{
	public AbstractMDXHierarchy()
	{
		
	}

	public int getType()
	{
		return ( 2011 );
	}

	public boolean isOfCategory( int category )
	{
		if ( category == 2011 )
		{
			return true;
		}

		return ( super.isOfCategory( category ) );
	}
}
