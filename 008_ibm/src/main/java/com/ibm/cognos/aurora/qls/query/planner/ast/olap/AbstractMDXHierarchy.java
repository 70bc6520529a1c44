/*
 * Base OLAP node type for hierarchies: it reports its own type code and accepts its own category
 * before deferring to OLAPQueryNode's categories.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class AbstractMDXHierarchy extends OLAPQueryNode
{
	public AbstractMDXHierarchy()
	{
		
	}

	public int getType()
	{
		return ( QueryNodeTypeEnum.ABSTRACT_MDX_HIERARCHY );
	}

	public boolean isOfCategory( int category )
	{
		if ( category == QueryNodeTypeEnum.ABSTRACT_MDX_HIERARCHY )
		{
			return true;
		}

		return ( super.isOfCategory( category ) );
	}
}
