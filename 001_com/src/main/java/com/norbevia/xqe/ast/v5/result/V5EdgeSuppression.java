/*
 * Builds an edge suppression node from its XML element: recognized boolean suppression flags
 * become properties, and the element must be empty. Only attributes are read, and any child
 * element aborts capture. Unknown attributes are rejected only when the environment reads the
 * strict V5 spec format.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5EdgeSuppression extends V5QueryNode {

	public static final String NODE_TYPE_NAME = "V5EdgeSuppression";

	public static final String V5_NODE_NAME = "edgeSuppression";
	
	public static final String PROP_BOOLEAN_NULLS = "nulls";
	
	/**
	 * Singular alias accepted on input; capture stores its value under PROP_BOOLEAN_NULLS, so both
	 * spellings end up in one property.
	 */
	public static final String PROP_BOOLEAN_NULL = "null";
	
	public static final String PROP_BOOLEAN_ZERO = "zero";
	
	public static final String PROP_BOOLEAN_DIVBYZERO = "divByZero";
	
	public static final String PROP_BOOLEAN_OVERFLOW = "overflow";
	
	public static final String PROP_BOOLEAN_TRUE = "true";
	
	public static final String PROP_BOOLEAN_FALSE = "false";
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#getType()
	 */
	public int getType() {
		return V5NodeTypeEnum.EDGESUPPRESSION;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#getNodeTypeName()
	 */
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element)
	 */
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
	{
		// When false, unrecognized attributes are skipped silently instead of rejected.
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
		
		// Attributes are seen before child elements
		// -- Validate and get properties
    	
    	//nulls, zero, divByZero and overflow have boolean attrs:
		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++)
		{
			Attribute att =					inputNode.attribute(i);
			String attname = 				att.getName();

			if( attname.equals(PROP_BOOLEAN_NULLS) 
				|| attname.equals(PROP_BOOLEAN_ZERO) 
				|| attname.equals(PROP_BOOLEAN_DIVBYZERO)
				|| attname.equals(PROP_BOOLEAN_OVERFLOW)){ 
				// The raw attribute string is passed on as is; turning it into a boolean is left
				// to setBooleanPropertyValue.
				setBooleanPropertyValue(attname, att.getValue());
			}else if(attname.equals(PROP_BOOLEAN_NULL)){
				// If both "nulls" and "null" appear, both write the same property, so whichever
				// comes later in attribute order wins.
				setBooleanPropertyValue(PROP_BOOLEAN_NULLS, att.getValue());
			}else if( readV5SpecFormat){
				throw new V5InvalidAttributeException(
					XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
			}
		}// for

		// No child elements are allowed
		List<Element>	children = 			inputNode.elements();

		// Any child at all is an error, and only the first child's name is reported even when
		// several are present.
		if(children.size() > 0) {
			Element child = 			children.get(0);
			String childname = 				child.getName();
			
			throw new V5InvalidElementException(
				XQEMessageKeys.V5_InvalidElement, childname, 
				inputNode.getName());
		}
	}

}
