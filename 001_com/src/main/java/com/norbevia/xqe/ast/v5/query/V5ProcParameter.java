/*
 * Captures a procedure parameter from its child elements rather than its attributes. Each accepted
 * child, named by one of the eight private constants, has its text stored as a string property
 * keyed by the child's own name. Attributes on the element are neither read nor checked, and any
 * other child name throws V5InvalidElementException.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Element;

public class V5ProcParameter extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5ProcParameter";
	public static final String V5_NODE_NAME = "procParameter";
	private static final String PARAMETERNAME = "parameterName";
	private static final String MODE = "mode";
	private static final String DATATYPE = "datatype";
	private static final String PRECISION = "precision";
	private static final String SCALE = "scale";
	private static final String SIZE = "size";
	private static final String NULLABLE = "nullable";
	private static final String VALUE = "value";
	
	@Override
	public int getType()
	{
		return V5NodeTypeEnum.PROCPARAMETER;
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element iElement ) throws V5InvalidAttributeException, V5InvalidElementException
	{
		// Every branch below does the same thing, so accepting a new child only needs another name
		// match; an unrecognised child aborts capture midway, after the earlier children have
		// already been stored.
		List<Element> children = iElement.elements();
		int size = children.size();
		for(int i = 0; i < size; i++ )
		{
			Element child = children.get(i);
			String childname = child.getName();
			// Text is kept as written, with no parsing here: <precision>10</precision> stores the
			// string "10", not a number.
			String childvalue = child.getText();
			

			// Names must match exactly, so a child named "Mode" goes to the throw.
			if( childname.equals(PARAMETERNAME))
			{
				setStringPropertyValue(childname, childvalue);
			}
			else if( childname.equals(MODE))
			{
				setStringPropertyValue(childname, childvalue);
			}
			else if(childname.equals(DATATYPE))
			{
				setStringPropertyValue(childname, childvalue);
			}
			else if(childname.equals(PRECISION))
			{
				setStringPropertyValue(childname, childvalue);
			}
			else if(childname.equals(SCALE))
			{
				setStringPropertyValue(childname, childvalue);
			}
			else if(childname.equals(SIZE))
			{
				setStringPropertyValue(childname, childvalue);
			}
			else if(childname.equals(NULLABLE))
			{
				setStringPropertyValue(childname, childvalue);
			}
			else if(childname.equals(VALUE))
			{
				setStringPropertyValue(childname, childvalue);
			}
			else
			{
				//unknown element
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, iElement.getName());
			}
		}
	}
}
