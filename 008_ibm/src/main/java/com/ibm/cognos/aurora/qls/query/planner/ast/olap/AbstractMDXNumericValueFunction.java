/*
 * Abstract numeric function node that is always numeric and never literal, whatever its children
 * hold. It matches its own category plus OLAPQueryNode's, outside the AbstractMDXValueExpression
 * branch.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public abstract class AbstractMDXNumericValueFunction extends OLAPQueryNode
{
    public static final String PROP_BOOLEAN_WITHIN_DETAIL_FUNC = "withinDetailFunc";
    
	public AbstractMDXNumericValueFunction()
	{

	}

	public int getType()
	{
		return ( QueryNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION );
	}

	public boolean isOfCategory( int category )
	{
		if ( category == QueryNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION )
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
