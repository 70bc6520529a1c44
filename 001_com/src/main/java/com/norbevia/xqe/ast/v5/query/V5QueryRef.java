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
 * A Query Reference denotes a single query element which is used in the query model 
 * QueryOperation structure.
 *
 */
public class V5QueryRef extends V5QueryNode
{
    /**
     * The internal node type name of this AST node (rather than the V5 schema element name).
     */
    public static final String NODE_TYPE_NAME = "V5QueryRef";
    
    /**
     * The name used in the V5 model schema for the original element for this node.
     */
    public static final String V5_NODE_NAME = "queryRef";

    public static final String PROP_STRING_REF_QUERY = "refQuery";
    
    /**
     * @see com.norbevia.xqe.ast.IXQENode#getType()
     */
    public int getType()
    {
	    // Type code that V5QueryOperation uses to collect its query references.
	    return V5NodeTypeEnum.QUERYREF;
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
        for (int i=0; i<size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            // refQuery is the only accepted attribute; any other aborts capture at the first one
            // found.
            if (attname.equals(PROP_STRING_REF_QUERY))
            {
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
        if (children.size()>0)
        {
            Element child = children.get(0);
            String childname = child.getName();
            
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, 
                                                childname, inputNode.getName());
        }
	}

	
	/**
     * Obtains the name of the referenced query.
     *
     * @return the name; Null, if the property is not set.
     */
    public String getRefQuery()
    {
        // The name is resolved against the root query set by V5QueryOperation; null when unset.
        return (String)getPropertyValue(PROP_STRING_REF_QUERY);
    }


    /**
     * Sets the name of the referenced query.
     * 
     * @param refQueryName
     *            the name to be set
     */
    public void setRefQuery(String refQueryName)
    {
        setPropertyValue(PROP_STRING_REF_QUERY, refQueryName);
    }

}   //V5QueryRef
