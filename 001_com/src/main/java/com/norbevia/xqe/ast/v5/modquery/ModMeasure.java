/*
 * Turns a modMeasure element into a query node holding three string properties, refModelItem,
 * detailRollup and groupRollup, each keyed by its attribute name. Any other attribute name throws
 * V5InvalidAttributeException, and child elements are not read.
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
 * This class represents a modMeasure node in a ReportXML.
 */
public class ModMeasure extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModMeasure";
    public static final String V5_NODE_NAME = "modMeasure";
    /**
     * Attribute name and property key for the detail rollup. It is declared only in this class,
     * not in ModQueryUtil.
     */
    public static final String DETAIL_ROLLUP = "detailRollup";
    /**
     * Holds the same text as ModQueryUtil.GROUP_ROLLUP, so either constant produces the same
     * property key.
     */
    public static final String GROUP_ROLLUP = "groupRollup";

    public ModMeasure()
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
    	return V5NodeTypeEnum.MODMEASURE;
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
        int size = inputNode.attributeCount();
        for (int i=0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            // Unlike the filter nodes, a measure refers to a model item rather than a data item.
            // Both rollups are kept as plain strings with no check of their values.
            if (attname.equals(ModQueryUtil.REF_MODEL_ITEM) || attname.equals(DETAIL_ROLLUP) || attname.equals(GROUP_ROLLUP)) {
            	setStringPropertyValue(attname, att.getValue());
            } else {
            	throw new V5InvalidAttributeException(
                        XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
    }
}
