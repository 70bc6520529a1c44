/*
 * Builds a query-tree node from an XML element that may carry only the attributes name and
 * refDataItem and no child elements. capture copies each allowed attribute into a string property
 * of the same name. It throws on the first other attribute or on any child element, so a parse
 * either succeeds or stops at the first violation. getRefDataItem then reads the captured
 * refDataItem value back.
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

/**
 * V5Attribute
 * 
 * Node captured from a v5 attribute element carrying name and refDataItem.
 * 
 * 
 */
public class V5Attribute extends V5QueryNode {
	final public static String NODE_TYPE_NAME = "V5Attribute";

	final public static String V5_NODE_NAME = "attribute";
	
    final public static String PROP_STRING_NAME = "name";
    final public static String PROP_STRING_REF_DATAITEM = "refDataItem";

	@Override
	public int getType() {
		return V5NodeTypeEnum.ATTRIBUTE;
	}

	@SuppressWarnings("unchecked")
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException {
        Attribute att;
        String attname;
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++) {
        	att = inputNode.attribute(i);
        	attname = att.getName();
        	// These literals equal PROP_STRING_NAME and PROP_STRING_REF_DATAITEM, so the property
        	// keys written here are the ones getRefDataItem reads.
        	if (attname.equals("name") || attname.equals("refDataItem")) {
        		setStringPropertyValue(attname, att.getValue());
        	}
        	else {
           		throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
        	}
        }
        List<Element> children = inputNode.elements();
        // Any child element is rejected; only the first one is named in the exception.
        if (children.size() > 0) {
       		Element child = children.get(0);
       		String childname = child.getName();
       		throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
	}	
		   
	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public String getRefDataItem() {
		return (String) getPropertyValue(PROP_STRING_REF_DATAITEM);
	}
}
