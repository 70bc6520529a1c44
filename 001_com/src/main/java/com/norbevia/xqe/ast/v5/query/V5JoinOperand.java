/*
 * Captures a join operand element into this node's string properties. Only the cardinality and
 * queryRef attributes are accepted, and the only accepted child is a queryRef element whose
 * refQuery attribute is stored under the same "queryRef" key. Any other attribute or child throws,
 * naming it together with this element's name. The two getters read those properties back after
 * capture.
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

public class V5JoinOperand extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5JoinOperand";
	public static final String V5_NODE_NAME = "joinOperand";
	public static final String PROP_STRING_CARDINALITY = "cardinality";
	public static final String PROP_STRING_QUERY_REF = "queryRef";
	
	private static final String REF_QUERY = "refQuery";
	
	@Override
	public int getType()
	{
		return V5NodeTypeEnum.JOIN_OPERAND;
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
			if(attname.equals(PROP_STRING_CARDINALITY) || attname.equals(PROP_STRING_QUERY_REF))
			{
				setStringPropertyValue(attname, att.getValue());
			}
			else
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute,attname,iElement.getName());
		}
		
		// Children are read after attributes, so when both a queryRef attribute and a queryRef
		// child are present, the child's refQuery value is the one stored last under that key.
		List<Element> children = iElement.elements();
		size = children.size();
		for(int i = 0; i < size; i++ )
		{
			// child is <queryRef>
			Element child = children.get(i);
			String childname = child.getName();
			
			if(childname.equals("queryRef") )
			{
				// <queryRef refQuery="Q_Jk2">
				setStringPropertyValue(childname, child.attributeValue(REF_QUERY));
			}
			else
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, iElement.getName());
		}
	}

	/**
	 * 
	 * @return reference name (like Q_Jk1, Q_Jk2) to another joinOperation queries.
	 */
	public String getQueryRef()
	{
		return (String) getPropertyValue(PROP_STRING_QUERY_REF);
	}
	
	/**
	 * 
	 * @return cardinality value of the join operand.
	 */
	public String getCardinality()
	{
		// The cardinality is kept as the raw attribute text; nothing here parses or checks it.
		return (String) getPropertyValue(PROP_STRING_CARDINALITY);
	}
	
}
