/*
 * Holds one sort specification read from an element's attributes. refDataItem, sortOrder and
 * nullPlace are kept as strings, h as an integer property, and the getters read the strings back.
 * Child elements are never allowed. Unknown attributes are rejected only when the environment asks
 * for spec-format reading.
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

public class V5SortItem extends V5QueryNode {

	public static final String NODE_TYPE_NAME = "V5SortItem";
	public static final String V5_NODE_NAME = "sortItem";
	public static final String PROP_STRING_REF_DATAITEM = "refDataItem";
	public static final String PROP_STRING_METADATA = "metadata";
	public static final String PROP_STRING_SORT_ORDER = "sortOrder";
	public static final String PROP_INTEGER_H = "h";
	public static final String RPOP_SORTTYPE = "sortType";
	public static final String STRING_ASCENDING = "ascending";
	public static final String STRING_DESCENDING = "descending";
	public static final String PROP_STRING_NULL_PLACE = "nullPlace";
	 
	public int getType() {
		return V5NodeTypeEnum.SORTITEM;
	}

	public String getNodeTypeName(){
		return NODE_TYPE_NAME;
	}
	
	/**
	 * Returns the sortOrder text as captured. capture does not compare it with STRING_ASCENDING or
	 * STRING_DESCENDING.
	 */
	public String getSortOrder(){
		return (String)getPropertyValue(PROP_STRING_SORT_ORDER);		
	}
	
	public String getRefDataItem(){
		return (String)getPropertyValue(PROP_STRING_REF_DATAITEM);		
	}
	
	public String getNullPlace(){
		return (String)getPropertyValue(PROP_STRING_NULL_PLACE);		
	}
	
	public boolean isOfCategory(final int category) {		
        // SORTITEM is reported as a category here, and every other category is left to the base
        // class.
        if (category == V5NodeTypeEnum.SORTITEM) {
            return true;
        }
        return super.isOfCategory(category);
    }
	
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException{
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
	    int size = inputNode.attributeCount();
	    for (int i=0; i<size; i++) {
	    	Attribute att = inputNode.attribute(i);
	    	String attname = att.getName();
			if (attname.equals(PROP_STRING_REF_DATAITEM) ||
		        attname.equals(PROP_STRING_SORT_ORDER) || 
		        attname.equals(PROP_STRING_NULL_PLACE)) {
		        setStringPropertyValue(attname, att.getValue());	    		
			}else if (attname.equals(PROP_INTEGER_H)) {
		        setIntegerPropertyValue(attname, att.getValue());        		
	        }else if (readV5SpecFormat){
	        	throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
	        }
	    }
	    // A child element is an error in both modes, and only the first child's name is reported.
	    List<Element> children = inputNode.elements();
	    if (children.size() > 0) {
	    	Element child = children.get(0);
	    	String childname = child.getName();
	    	throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
	    }
		
	}
}
