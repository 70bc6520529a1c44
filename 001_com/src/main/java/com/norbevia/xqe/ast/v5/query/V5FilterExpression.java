/*
 * Builds a filter-expression node from a dom4j element during planning. It keeps only the rID
 * attribute and turns each child element into an expression node through the environment's node
 * factory, capturing that node recursively. When the environment reads the V5 spec format, it also
 * records the element's text under "expression". A child element outside the five accepted
 * expression names stops the whole capture with V5InvalidElementException.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5FilterExpression extends V5BaseExpression
{
	//local ident
	public static final String NODE_TYPE_NAME = "V5FilterExpression";
	
	public static final String V5_NODE_NAME = "filterExpression";
	
	@Override
	public int getType()
	{
		return V5NodeTypeEnum.FILTEREXPRESSION;
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element iElement ) throws V5InvalidAttributeException, V5InvalidElementException
	{
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
		XQENodeFactory factory = env.getNodeFactory();
		
		// Attributes are read by index, so the count is taken once up front; the name match is
		// case-sensitive, so "RID" is skipped like any other unlisted attribute.
		int size = iElement.attributeCount();
		for( int i = 0; i < size; i++ )
		{
			Attribute att = iElement.attribute(i);

			String attname = att.getName();
			// attributes other than rID are ignored
			if( attname.equals("rID") )
			{
				setStringPropertyValue(attname, att.getValue());
			}
		}
		
		List<Element> children = iElement.elements();
		size = children.size();
		for(int i = 0; i < size; i++ )
		{
			Element child = children.get(i);
			String childname = child.getName();
			
			// Names are matched exactly as written: a child named "V5InExpression" is accepted,
			// while "inExpression" goes to the throw below; with no children the loop does
			// nothing.
			if( childname.equals("V5LogicalExpression" ) || 
				childname.equals("V5BetweenExpression") ||
				childname.equals("V5ComparisonExpression") ||
                                childname.equals("V5ContainsExpression") ||
				childname.equals("V5InExpression") )
			{
				V5QueryNode node = factory.createV5ExpNode(childname);
				// A null from the factory leaves that child out silently; an exception from the
				// child's own capture propagates out of this one.
				if( node != null )
				{
					addChild(node);
					node.capture(env, child);
				}
			}
			else
			{
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, iElement.getName());
			}
		}
		
		if (readV5SpecFormat) {
			// Set the expression text as property value
			setStringPropertyValue("expression", iElement.getText());
		}
	}
}
