/*
 * Turns a modFilterNulls element into a query node with two settings: refDataItem is kept as a
 * string and out is passed to the boolean setter. Any other attribute name raises
 * V5InvalidAttributeException. Child elements are not read at all, so their content never reaches
 * the node.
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
 * This class represents the modFilterNulls node in a ReportXML.
 */
public class ModFilterNulls extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModFilterNulls";
    public static final String V5_NODE_NAME = "modFilterNulls";
   
    public ModFilterNulls()
    {
        super();
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
    	return V5NodeTypeEnum.MODFILTERNULLS;
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getNodeTypeName()
     */
    public String getNodeTypeName()
    {
    	return NODE_TYPE_NAME;
    }

    /**
     * @see com.norbevia.xqe.ast.v5.V5QueryNode#capture(PlanningEnvironment, Element)
     */
    public void capture(PlanningEnvironment env, Element inputNode)
        throws V5InvalidAttributeException, V5InvalidElementException 
    {
        // Attributes are checked one by one in dom4j order, so valid attributes that come before
        // the first unknown one are already stored when the exception is thrown. An element with
        // no attributes leaves the node with no properties and returns normally.
        int size = inputNode.attributeCount();
        for (int i=0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals(ModQueryUtil.REF_DATA_ITEM)) {
            	setStringPropertyValue(attname, att.getValue());
            } else if (attname.equals(ModQueryUtil.OUT)) {
            	setBooleanPropertyValue(attname, att.getValue());
            } else {
                throw new V5InvalidAttributeException(
                        XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
    }
}
