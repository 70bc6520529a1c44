/*
 * Represents a string-valued IIF with at least three children: a boolean condition at index 0 and
 * two value expressions at indexes 1 and 2. Text output lists every child in order, while the XML
 * dump reads the first three by position into a piecewise if-then-else.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public final class MDXStringIIF extends AbstractMDXStringValueExpression
{	
	/**
	 * Holds the number of valid arguments for the node.
	 */
	private static final int VALID_NUM_ARGS = 3;
    
    public int getType()
    {
	return OLAPNodeTypeEnum.MDX_STRING_IIF;
    }

    public boolean isOfCategory(int nodeCategory)
    {
	return (nodeCategory == OLAPNodeTypeEnum.MDX_STRING_IIF) ?
			true : 
			super.isOfCategory(nodeCategory);
    }
    
    public void writeFormattedText(StringBuilder strBuilder)
    {
	strBuilder.append("IIF");
	strBuilder.append("(");

	// Every child is written, separated by ", ", so children c, a, b give IIF(c, a, b).
	Iterator<IXQEQueryNode> itrChildren = getChildrenIterator();
	boolean isFirst = true;
	while (itrChildren.hasNext())
	{
	    if (isFirst)
	    {
		isFirst = false;
	    }
	    else
	    {
		strBuilder.append(", ");
	    }

	    IXQEQueryNode child = itrChildren.next();
	    child.writeFormattedText(strBuilder);
	} // while

	strBuilder.append(")");
    }

    public void dumpFormattedXMLQuery(XQETrace trace)
    {
	trace.beginElement("piecewise", -1);
	trace.attribute("type", "qs:ifThenElse");
	// Inside the piece element the result value (child 1) is written before the condition (child
	// 0); child 2 goes into the otherwise element.
	trace.beginElement("piece", -1);
	getChild(1).dumpFormattedXMLQuery(trace);
	getChild(0).dumpFormattedXMLQuery(trace);
	trace.endElement();
	trace.beginElement("otherwise", -1);
	getChild(2).dumpFormattedXMLQuery(trace);
	trace.endElement();
	trace.endElement();
    } // dumpFormattedXMLQuery

	public int getMinimumNumberChildren()
	{
	    return VALID_NUM_ARGS;
	}
    
    public int[] getRequiredCategoriesForChildAtIndex(int idx)
    {
	int[] condition = null;
	// Index 0 must be a boolean expression, indexes 1 and 2 any value expression, and any further
	// index accepts no category.
	if (idx == 0)// expression
	{
	    condition = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION };
	}
	else if ((idx == 1) || (idx == 2))// str-1 exp/str-2 exp
	{
	    condition = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION };
	}
	else
	{
	    condition = new int[0];
	}
	return condition;
    }
}
