/*
 * Turns a dataItemRef element into a query node that names a data item and may carry a sort order.
 * Later stages can attach an OLAP hierarchy decoration and an RSAPIEdgeRowset to it as extra
 * properties. capture reads refDataItem and sortOrder, and the planning environment's V5 spec flag
 * decides how strictly other attributes are treated. getEffectiveNodeForMessage resolves the
 * stored name to its data item node and throws when it cannot.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5DataItemRef extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "V5DataItemRef";
    public static final String V5_NODE_NAME = "dataItemRef";

    // string properties
    public static final String PROP_STRING_REF_DATAITEM = "refDataItem";
    public static final String PROP_STRING_SORTORDER = "sortOrder";


    @Override
    public int getType()
    {
       return V5NodeTypeEnum.DATAITEMREF;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
    {        
        // Read once before the loop; it decides whether unknown attributes are errors or are
        // skipped.
        boolean readV5SpecFormat = env.isReadV5SpecFormat();
        // capture any attributes
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals(PROP_STRING_REF_DATAITEM))
            {
                setStringPropertyValue(attname, att.getValue());
            }
            else if (attname.equals(PROP_STRING_SORTORDER))
            {
                setStringPropertyValue(attname, att.getValue());
            }
            else
            {
                // For example, <dataItemRef refDataItem="Sales" extra="1"/> throws on extra in
                // spec format, but otherwise stores Sales and drops extra without a trace.
                if (readV5SpecFormat)
                {
                    throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
                }
                else
                {
                    // ignore extra attributes in non-spec V5 inputs
                }                
            }
        }

        // capture any child nodes
        List children = inputNode.elements();
        // Child elements are rejected in both formats; the spec flag relaxes only the attribute
        // check.
        if (children.size() > 0)
        {
            Element child = (Element) children.get(0);
            String childname = child.getName();
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
    }

    public String getDataItemRefProperty()
    {
        return (String) getPropertyValue(PROP_STRING_REF_DATAITEM);
    }

    public void setDataItemRefProperty(String value)
    {
        // Null and the empty string both clear the property, so this setter never stores an empty
        // name.
        if (value == null || value.isEmpty())
        {
            removeProperty(PROP_STRING_REF_DATAITEM);
        }
        else
        {
            setPropertyValue(PROP_STRING_REF_DATAITEM, value);
        }
    }

    public OLAPHierarchyDecoration getOLAPHierarchyDecorationProperty()
    {
        // Kept under the literal key olapDecorationRef, which is shared with the setter below.
        return (OLAPHierarchyDecoration)getPropertyValue("olapDecorationRef");
    }

    public void setOLAPHierarchyDecorationProperty(OLAPHierarchyDecoration deco)
    {
        setPropertyValue("olapDecorationRef", deco);
    }

    @Override
    public V5QueryNode getEffectiveNodeForMessage()
    {
        V5QueryNode effectiveNode = null;
        String refDataItemName = getDataItemRefProperty();
        if (refDataItemName != null)
        {
            // The lookup goes through the inherited getDataItemByName, and a null result is
            // treated the same as a missing name.
            effectiveNode = getDataItemByName(refDataItemName);
        }
        if (effectiveNode == null)
        {
            // A missing name and an unresolved name both end here in an unchecked exception that
            // carries the class name and node id.
            throw new RuntimeException("XQE Internal Error: referenced data item is missing in " + this.getClass().getName() + " node:" + getId());
        }
        return effectiveNode;
    }

    public RSAPIEdgeRowset getRSAPIEdgeRowset()
    {
        return (RSAPIEdgeRowset)getPropertyValue("RSAPIEdgeRowset");
    }

    public void setRSAPIEdgeRowset(RSAPIEdgeRowset rsapiRowset)
    {
        // Null removes the stored rowset rather than storing null under the key.
        if (rsapiRowset != null)
        {
            setPropertyValue("RSAPIEdgeRowset", rsapiRowset);
        }
        else
        {
            removeProperty("RSAPIEdgeRowset");
        }
    }
}
