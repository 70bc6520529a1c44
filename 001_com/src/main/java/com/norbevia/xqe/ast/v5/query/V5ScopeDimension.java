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
 * This class implements the <scopeDimension> element, a type of scope.
 *
 */
public class V5ScopeDimension extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5ScopeDimension";
    public static final String V5_NODE_NAME = "scopeDimension";

    /**
     * Stored as given; not resolved against the model during capture.
     */
    public static final String PROP_STRING_REF_DIMENSION = "refDimension";
    
    /**
     * @see com.norbevia.xqe.ast.IXQENode#getType()
     */
    public int getType()
    {
	    return V5NodeTypeEnum.SCOPEDIMENSION;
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
            // refDimension is the only allowed attribute; any other aborts capture.
            if (attname.equals(PROP_STRING_REF_DIMENSION))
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
        // Scope dimensions must be leaf elements; only the first extra child is reported.
        if (children.size()>0)
        {
            Element child = children.get(0);
            String childname = child.getName();
            throw new V5InvalidElementException(
                XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
	}

}   //V5ScopeDimension
