/*
 * Turns a dataItemContext element into a query node that records which data item it refers to,
 * through the refDataItem attribute. capture accepts only that attribute and no child elements,
 * throwing V5InvalidAttributeException or V5InvalidElementException at the first offender.
 * getRefDataItem returns the captured name.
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

public class V5DataItemContext extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "V5DataItemContext";
    public static final String V5_NODE_NAME = "dataItemContext";

    // string properties
    public static final String PROP_STRING_REF_DATAITEM = "refDataItem";

    /**
     * Empty no-argument constructor; capture fills in the state later through the inherited
     * property setters.
     */
    public V5DataItemContext()
    {
    }

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.DATAITEMCONTEXT;
    }
    
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
    {
        // capture any attributes
        int size = inputNode.attributeCount();
        // Each attribute is visited in order. For example, refDataItem="Revenue" alone is stored,
        // while refDataItem="Revenue" plus mode="x" fails on mode after Revenue was already handed
        // to the setter.
        for (int i=0; i<size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals(PROP_STRING_REF_DATAITEM))
            {
                setStringPropertyValue(attname, att.getValue());
            }
            else
            {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        // capture any child nodes
        List children = inputNode.elements();
        if (children.size() > 0)
        {
            Element child = (Element)children.get(0);
            String childname = child.getName();
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
    }

    public String getRefDataItem()
    {
        // The cast matches the string setter used in capture.
        return (String)getPropertyValue(PROP_STRING_REF_DATAITEM);
    }

}
