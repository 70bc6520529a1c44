package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

/**
 * Type code 2054; always numeric and never literal, whatever its children are.
 */
public abstract class AbstractMDXNumericValueFunction extends OLAPQueryNode
{
    public static final String PROP_BOOLEAN_WITHIN_DETAIL_FUNC = "withinDetailFunc";
    
	public AbstractMDXNumericValueFunction()
	{

	}

	public int getType()
	{
		return ( 2054 );
	}

	public boolean isOfCategory( int category )
	{
		if ( category == 2054 )
		{
			return true;
		}

		return ( super.isOfCategory( category ) );
	}
	
	public boolean isLiteral()
	{
		return false;
	}
	
	public boolean isNumeric()
	{
		return ( true );
	}
}
