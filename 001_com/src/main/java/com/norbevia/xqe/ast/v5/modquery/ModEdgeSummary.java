/*
 * Captures a modEdgeSummary element, which carries only attributes: refDataItem and groupRollup
 * are each stored as a string property under their own name, and anything else aborts capture. Its
 * type code is one of the summary types ModDataItem.getModDataItemType looks for.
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

public class ModEdgeSummary extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModEdgeSummary";
    public static final String V5_NODE_NAME = "modEdgeSummary";
    
    public ModEdgeSummary()
    {
    }
    
    public int getType()
    {
        return V5NodeTypeEnum.MODEDGESUMMARY;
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
            // Names are matched exactly and values are not checked, so any groupRollup string is
            // accepted. Child elements are not read.
            if (attname.equals("refDataItem") ||
            	attname.equals("groupRollup"))  {
            	setStringPropertyValue(attname, att.getValue());
            }
            else {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
    }
}
