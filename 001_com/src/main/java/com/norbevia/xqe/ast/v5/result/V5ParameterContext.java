/*
 * Holds a parameter reference read from an element that may carry only a "parameter" attribute and
 * no child elements. capture stores that attribute as a string property, and getParameter reads it
 * back.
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

public class V5ParameterContext extends V5QueryNode {
	
	public static final String NODE_TYPE_NAME = "V5ParameterContext";
	public static final String V5_NODE_NAME = "parameterContext";
    public static final String PROP_STRING_PARAMETER = "parameter";
	 
	public int getType() {
		return V5NodeTypeEnum.PARAMETERCONTEXT;
	}

	public String getNodeTypeName(){
		return NODE_TYPE_NAME;
	}
	
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException{
	    int size = inputNode.attributeCount();
	    for (int i=0; i<size; i++) {
	    	Attribute att = inputNode.attribute(i);
	    	String attname = att.getName();
	        // Any other attribute aborts capture, even when it comes after a valid parameter
	        // attribute that has already been stored.
	        if (attname.equals(PROP_STRING_PARAMETER)) {
	        	setStringPropertyValue(attname, att.getValue());
	        } else {
	        	throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
	        }
	    }
	    // Any child element is an error, and only the first child's name goes into the exception.
	    List<Element> children = inputNode.elements();
	    //should have zero child
	    if (children.size()>0){
	    	Element child = children.get(0);
	    	String childname = child.getName();
	    	throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
		}
	}
	    	
	public String getParameter() {
		return (String)getPropertyValue(PROP_STRING_PARAMETER);
	}	
}
