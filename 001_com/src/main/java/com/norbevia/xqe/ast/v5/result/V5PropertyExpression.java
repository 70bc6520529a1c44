/*
 * Captures the text of an element that has no attributes and no child elements, and stores it as
 * the string property "expression".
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

public class V5PropertyExpression extends V5QueryNode {
	
	public static final String NODE_TYPE_NAME = "V5PropertyExpression";
	public static final String V5_NODE_NAME = "propertyExpression";
	public static final String PROP_STRING_EXPRESSION = "expression";

	public int getType() {
		return V5NodeTypeEnum.PROPERTYEXPRESSION;
	}

	public String getNodeTypeName(){
		return NODE_TYPE_NAME;
	}
	
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException{
	    // Any attribute is rejected, and only the first one is named in the exception.
	    if (inputNode.attributeCount() > 0) {
	    	Attribute att = inputNode.attribute(0); 
	        String attname = att.getName();
	    	throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
	    }

	    List<Element> children = inputNode.elements();
	    if (children.size() > 0) {
	    	Element child = children.get(0);
	    	String childname = child.getName();
	    	throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
	    }
	    // The text is read only after both checks pass. The element's text, as dom4j returns it,
	    // becomes the expression literal.
	    String literal = inputNode.getText();
	    setStringPropertyValue(PROP_STRING_EXPRESSION, literal);	    
	}
}
