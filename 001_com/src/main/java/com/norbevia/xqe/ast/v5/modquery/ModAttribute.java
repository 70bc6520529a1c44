/*
 * Reads a modAttribute element into a query node: only the refModelItem and show attributes are
 * kept, each as a string property under its own attribute name, and any other attribute aborts
 * capture. Child elements are not read.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ModAttribute extends V5QueryNode
{
    /**
     * SHOW is both the accepted attribute name and the property key its value is stored under.
     */
    public static final String NODE_TYPE_NAME = "ModAttribute";
    public static final String V5_NODE_NAME = "modAttribute";
    
    public static final String SHOW = "show";
    
    public ModAttribute()
    {
    }
    
    public int getType()
    {
        return V5NodeTypeEnum.MODATTRIBUTE;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    public void capture(PlanningEnvironment env, Element inputNode)
            throws V5InvalidAttributeException, V5InvalidElementException
    {
        int size = inputNode.attributeCount();
        for ( int i=0; i<size; i++) {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            // Names are matched exactly and case-sensitively; e.g. an attribute named Show throws
            // V5InvalidAttributeException naming the attribute and this element.
            if (attname.equals("refModelItem") ||
                attname.equals(SHOW)) {
                setStringPropertyValue(attname, att.getValue());
            }
            else {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
    }
}
