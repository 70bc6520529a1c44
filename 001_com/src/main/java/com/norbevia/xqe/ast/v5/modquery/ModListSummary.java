/*
 * Turns a modListSummary element into a query node holding two string properties, refDataItem and
 * groupRollup, each keyed by its attribute name. Any other attribute throws
 * V5InvalidAttributeException, and child elements are not examined.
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

/**
 * This class represents a modListSummary node in a ReportXML.
 */
public class ModListSummary extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModListSummary";
    /**
     * Spelled with a lowercase first letter, like the XML element. NODE_TYPE_NAME, which
     * getNodeTypeName returns, starts with an uppercase letter.
     */
    public static final String V5_NODE_NAME = "modListSummary";
    
    public ModListSummary()
    {
        super();
    }

    //-------------------------------------------------------------------------
    // Overridden, from IXQEQueryNode:
    //-------------------------------------------------------------------------

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
    	return V5NodeTypeEnum.MODLISTSUMMARY;
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getNodeTypeName()
     */
    public String getNodeTypeName()
    {
    	return NODE_TYPE_NAME;
    }

    //-------------------------------------------------------------------------
    // Overridden, V5QueryNode:
    //-------------------------------------------------------------------------

    /**
     * @see com.norbevia.xqe.ast.v5.V5QueryNode#capture(PlanningEnvironment, Element)
     */
    public void capture(PlanningEnvironment env, Element inputNode)
        throws V5InvalidAttributeException, V5InvalidElementException 
    {
        // An element with no attributes leaves the node with no properties set, and capture
        // returns normally. Attributes read before an unknown one stay stored when the exception
        // is thrown.
        int size = inputNode.attributeCount();
        for (int i=0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            // groupRollup is stored as raw text through the string setter. No check is made here
            // that it names a known rollup.
            if (attname.equals(ModQueryUtil.REF_DATA_ITEM) || attname.equals(ModQueryUtil.GROUP_ROLLUP)) {
                setStringPropertyValue(attname, att.getValue());
            } else {
            	throw new V5InvalidAttributeException(
                        XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
    }
}
