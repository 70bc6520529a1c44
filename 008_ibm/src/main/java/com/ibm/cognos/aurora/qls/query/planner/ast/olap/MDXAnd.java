/*
 * AND node over two value expressions, rendered as an apply element in the XML trace and as infix
 * text.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public class MDXAnd extends AbstractMDXValueExpression
{
	public MDXAnd()
	{

	}

	public int getType()
	{
		return ( QueryNodeTypeEnum.MDX_AND );
	}

	public void dumpFormattedXMLQuery( XQETrace trace )
	{
		// The empty and element names the operator before the children are dumped in order.
		trace.beginElement( "apply", -1 );

		trace.beginElement( "and", -1 );
		trace.endElement();

		int numberChildren = getNumberChildren();

		for ( int i = 0; i < numberChildren; i++ )
		{
			getChild( i ).dumpFormattedXMLQuery( trace );
		}

		trace.endElement();
	}

	/**
	 * Only children 0 and 1 are written, so the node needs at least two.
	 */
	public void writeFormattedText( StringBuilder buffer )
	{
		// operands of type 2036 are wrapped in parentheses
		boolean groupFirstChild = getChild( 0 ).getType() == QueryNodeTypeEnum.MDX_OR;
		if ( groupFirstChild )
		{
			buffer.append( "(" );
		}
		getChild( 0 ).writeFormattedText( buffer );
		if ( groupFirstChild )
		{
			buffer.append( ")" );
		}
		buffer.append( " " );
		buffer.append( "AND" );
		buffer.append( " " );
		boolean groupSecondChild = getChild( 1 ).getType() == QueryNodeTypeEnum.MDX_OR;
		if ( groupSecondChild )
		{
			buffer.append( "(" );
		}
		getChild( 1 ).writeFormattedText( buffer );
		if ( groupSecondChild )
		{
			buffer.append( ")" );
		}

	}

}
