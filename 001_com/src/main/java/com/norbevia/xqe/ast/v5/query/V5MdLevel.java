/*
 * Captures a level element that may carry only a name attribute and no children. The name is kept
 * as a string property keyed by PROP_STRING_NAME, and anything else on the element stops capture
 * with an exception.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5MdLevel extends V5QueryNode
{
	//local ident
	public static final String NODE_TYPE_NAME = "V5MdLevel";
	public static final String V5_NODE_NAME = "mdLevel";
	public static final String PROP_STRING_NAME = "name";
	
	@Override
	public int getType()
	{
		return V5NodeTypeEnum.MDLEVEL;
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element iElement ) throws V5InvalidAttributeException, V5InvalidElementException
	{
		int size = iElement.attributeCount();
		for( int i = 0; i < size; i++ )
		{
			Attribute att = iElement.attribute(i);
			String attname = att.getName();
			// Matching is case-sensitive, so "Name" is rejected just like any unknown attribute,
			// with both the attribute name and the element name in the exception.
			if( attname.equals("name") )
			{
				setStringPropertyValue(attname, att.getValue());
			}
			else
			{
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, iElement.getName());
			}
		}
		
		List<Element> children = iElement.elements();
		// A level element must be empty; only its first child is named when it is not.
		if( children.size()>0 )
		{
			Element child = children.get(0);
			String childname = child.getName();
			throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, iElement.getName());
		}
	}
}
