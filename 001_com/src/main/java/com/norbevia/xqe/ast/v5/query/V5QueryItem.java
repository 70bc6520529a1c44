package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A query item is the instance of a model item (data item, fact, or attribute) 
 * as represented in an object, relational, or dimensional query subject.
 */
public class V5QueryItem extends V5QueryNode
{
    /**
     * The internal node type name of this AST node (rather than the V5 schema element name).
     */
    public static final String NODE_TYPE_NAME = "V5QueryItem";
    
    /**
     * The name used in the V5 model schema for the original element for this node.
     */
    public static final String V5_NODE_NAME = "queryItem";

    /**
     * String property name for the "name" attribute.
     */
    public static final String PROP_STRING_NAME = "name";
    
    /**
     * Object property name for the dataType of this query item which may be 
     * null if not set.
     */ 
    public static final String PROP_OBJECT_DATATYPE = "dataType";
    
	/**
	 * Returns the data type of this query item.
	 * It may be null if not set.
	 *
	 * @return Data type of this query item.
	 */
    public IDataType getDataType()
    {
        // The cast assumes only an IDataType or null is ever stored under this property; the
        // result is null until setDataType has been called.
        return (IDataType)getPropertyValue(PROP_OBJECT_DATATYPE);
    }

    /**
     * Set the datatype of this query item.
     *
     * @param inDataType the IDataType object
     */
    public void setDataType(IDataType inDataType)
    {
        setPropertyValue(PROP_OBJECT_DATATYPE, inDataType);
    }
    
	/**
	 * @see com.norbevia.xqe.ast.IXQENode#getType()
	 */
    @Override
    public int getType()
    {
        // This number is the node's type code; other code finds query items by it, so it must stay
        // unique and unchanged.
        return V5NodeTypeEnum.QUERYITEM;
    }
	/**
	 * @see com.norbevia.xqe.ast.IXQENode#getNodeTypeName()
	 */
    @Override
    public String getNodeTypeName() 
    {
        return NODE_TYPE_NAME;
    }

	/**
	 * Process the input V5 format specification reader node for this node, extracting and saving
	 * any specified properties, and converting and adding any child nodes to the AST.
	 * 
	 * @param env PlanningEnvironment for the XQE environment.
	 * @param inputNode the specification node for this type of node to be processed
	 * 
     * @exception V5InvalidAttributeException if an unsupported attribute occurs in the inputNode element.
     * @exception V5InvalidElementException if an unsupported child element occurs in the inputNode element.
	 */
    @Override
    @SuppressWarnings("unchecked")
    public void capture(PlanningEnvironment env, Element inputNode) 
	throws V5InvalidAttributeException, V5InvalidElementException
	{
        // extract the properties
        int size = inputNode.attributeCount();
        // Attributes are checked in document order and the first unrecognized one aborts the
        // capture, so "name" may already be stored when it throws.
        for (int i=0; i<size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals(PROP_STRING_NAME))
            {
                // The value is stored as a raw string with no trimming or validation; an empty
                // name is kept as is.
                setStringPropertyValue(attname, att.getValue());
            }
            else
            {
                throw new V5InvalidAttributeException(
                    XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        // no child elements are allowed
        List<Element> children = inputNode.elements();
        // Only the first offending child is reported; a query item must be a leaf element.
        if (children.size()>0)
        {
            Element child = children.get(0);
            String childname = child.getName();
            throw new V5InvalidElementException(
                XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
	}

    /**
     * Return a string name for the item. 
     * @return a String containing the name.
     */
    public String getName()
    {
        // Returns null when the element carried no name attribute.
        return (String)getPropertyValue(PROP_STRING_NAME);
    }

}   //V5QueryItem
