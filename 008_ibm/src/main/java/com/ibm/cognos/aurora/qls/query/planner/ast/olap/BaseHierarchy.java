/*
 * Hierarchy node identified by a hierarchy unique name held as a node property. The name drives
 * equality tests, plain-text output and the XML trace, and a named hierarchy left childless is
 * reported invalid.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public class BaseHierarchy extends AbstractMDXHierarchy
{
	public static final String PROP_HIERARCHY_UNIQUE_NAME = "hierarchyUniqueName";

	public int getType()
	{
		return ( QueryNodeTypeEnum.MDX_BASE_HIERARCHY );
	}

	public boolean isOfCategory( int category )
	{
		if ( category == QueryNodeTypeEnum.MDX_BASE_HIERARCHY )
		{
			return true;
		}

		return ( super.isOfCategory( category ) );
	}

	public int isValidPlannedQuery()
	{
		// The node id signals a valid node and -1 replaces it as the invalid result; an unnamed
		// hierarchy with no children keeps its id.
		int status = getId();

		// a named hierarchy without children is not valid
		if ( getHierarchyUniqueName() != null && getNumberChildren() == 0 )
		{
			status = -1;
		}

		return status;
	}

	public int getMinimumNumberChildren()
	{
		return 0;
	}

	public boolean isSameExpression( IXQEQueryNode node )
	{
		boolean status = false;

		// Only nodes with the same type code are compared, and the other node is then cast to
		// BaseHierarchy. Two null names match; a null and a non-null name do not.
		if ( getType() == node.getType() )
		{
			String thisHUN = getHierarchyUniqueName();
			String otherHUN = ( ( BaseHierarchy ) node ).getHierarchyUniqueName();
			if ( null == thisHUN )
			{
				status = ( null == otherHUN );
			}
			else
			{
				status = thisHUN.equals( otherHUN );
			}
		}

		return status;
	}

	public String[] getSyntaxProperties()
	{
		return new String[]
		{ PROP_HIERARCHY_UNIQUE_NAME };
	}

	public String getHierarchyUniqueName()
	{
		return ( String ) getPropertyValue( PROP_HIERARCHY_UNIQUE_NAME );
	}

	public void setHierarchyUniqueName( String hierarchyUniqueName )
	{
		setPropertyValue( PROP_HIERARCHY_UNIQUE_NAME, hierarchyUniqueName );
	}

	@Override
	public void writeFormattedText( StringBuilder buffer )
	{
		// A null name is appended by StringBuilder as the text null.
		buffer.append( getHierarchyUniqueName() );
	}

	@Override
	public void dumpFormattedXMLQuery( XQETrace trace )
	{
		trace.beginElement( "ci", -1 );
		trace.attribute( "type", "qs:hierarchy" );
		trace.data( getHierarchyUniqueName() );
		trace.endElement();
	}

}
