package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IHierarchy;

public class RelationalOlapDecorationNode extends V5SimpleNode
{
    public static final String NODE_TYPE_NAME        = "RelationalOlapDecorationNode";
    static final String STRING_SUBTREE_IDENTIFIER    = "SubtreeIdentifier";
    
    /**
     * Returns the node type.
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION;
    }

    /**
     * Returns the name of the node. This is usually the same as the node type as a string.
     * @return The name of this node.
     */
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    public void generateSubtreeIdentifier()
    {
        // The identifier is taken from this node's id, so it is only as unique as the id.
        setPropertyValue(STRING_SUBTREE_IDENTIFIER, getId().toString());
    }
    public String getSubtreeIdentifier()
    {
        return (String)getPropertyValue(STRING_SUBTREE_IDENTIFIER);
    }

    // Falls back to the data type of the first child when none is set
    @Override
    public IDataType getDataType()
    {
        // An explicitly set data type wins over any inherited one.
        IDataType dataType   = (IDataType) getPropertyValue("dataType");
        
        if(dataType == null)
        {
            if(getNumberChildren() > 0)
            {
                IXQEQueryNode child = getChild(0);
                
                // Only a first child of category 201120 supplies a type; otherwise null is
                // returned.
                if(child != null && child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
                {
                    dataType = (((V5SimpleNode) child).getDataType());
                }                
            }
        }
        
        return dataType;
    }
    
    /**
     * Passing null removes the property so getDataType falls back to the first child again.
     */
    public void setDataType(IDataType dataType)
    {
        if(dataType == null)
        {
            removeProperty("dataType");
        }
        else
        {
            setPropertyValue("dataType", dataType);
        }
    }
    
    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        // A fresh info object each call; with no mixed hierarchy set it projects no hierarchy.
        MDXHierInfo hierInfo = new MDXHierInfo();
        
        IHierarchy hierarchy = getMixedDMRRelationalHierarchy();
        if (hierarchy != null)
        {
            hierInfo.appendProjectedHierarchy(hierarchy);
        }
        
        return hierInfo;
    }
    
    /**
     * Always reported as a value expression, whatever the children are.
     */
    public V5ExpressionTypeEnum getExpressionType()
    {
        return V5ExpressionTypeEnum.VALUE;
    }

    /**
     * Return Integer value to indicate wrap use
     * @return    wrap type property, or null if not set
     */
    public Integer getWrapType()
    {
        return (Integer) getPropertyValue("wrapType");
    }

    /**
     * Set the wrap type.
     * 
     * @param    aWrapType    Integer value indicating the use for the wrapper, if needed.
     *                        Pass in null to remove property.
     */
    public void setWrapType(Integer aWrapType)
    {
        if (aWrapType == null)
        {
            removeProperty("wrapType");
            return;
        }
        setPropertyValue("wrapType", aWrapType);
    }
    
    /**
     * Get the wrap reference object name property.
     */
    public String getWrapRefObjectName()
    {
        return (String) getPropertyValue("wrapRefObjectName");
    }

    /**
     * Set the wrap reference object name property.
     * @param wrapRefObjectName    object name; null or empty removes the property.
     */
    public void setWrapRefObjectName(String wrapRefObjectName)
    {
        // Empty strings count as unset for all the string wrap properties and the label, so
        // getters return null rather than "".
        if (wrapRefObjectName == null || wrapRefObjectName.isEmpty())
        {
            removeProperty("wrapRefObjectName");
            return;
        }
        setPropertyValue("wrapRefObjectName", wrapRefObjectName);
    }
    
    /**
     * Get the column label property for this wrapped expression.
     * @return label of expression
     */
    public String getWrapName()
    {
        return (String) getPropertyValue("wrapName");
    }

    /**
     * Set the column label of this wrapped expression.
     * @param wrapName    label of wrapped expression
     */
    public void setWrapName(String wrapName)
    {
        if (wrapName == null || wrapName.isEmpty())
        {
            removeProperty("wrapName");
            return;
        }
        setPropertyValue("wrapName", wrapName);
    }
    
    /**
     * Get the owner model name property.
     */
    public String getWrapOwnerName()
    {
        return (String) getPropertyValue("wrapOwnerName");
    }

    /**
     * Set the owner model name property.
     * @param wrapOwnerName    model name; null or empty removes the property.
     */
    public void setWrapOwnerName(String wrapOwnerName)
    {
        if (wrapOwnerName == null || wrapOwnerName.isEmpty())
        {
            removeProperty("wrapOwnerName");
            return;
        }
        setPropertyValue("wrapOwnerName", wrapOwnerName);
    }

    /**
     * Get column label of this expression.
     * 
     * @return    label for this expression
     */
    public String getLabel()
    {
        return (String) getPropertyValue("label");
    }

    /**
     * Set column label of this expression.
     * 
     * @param    label    label for this expression.  Pass in null to remove value.
     */
    public void setLabel(String label)
    {
        if (label == null || label.isEmpty())
        {
            removeProperty("label");
            return;
        }
        setPropertyValue("label", label);
    }
    
    /**
     * Get aggregation restriction of this expression.
     * @return aggregate string
     */
    public String getAggregate()
    {
        return (String) getPropertyValue("aggregate");
    }

    /**
     * Set aggregation restriction of this expression.
     * 
     * @param    aggregate    String representation of aggregation restriction.  
     *                        Pass null property to remove value.
     */
    public void setAggregate(String aggregate)
    {
        if (aggregate == null || aggregate.isEmpty())
        {
            removeProperty("aggregate");
            return;
        }
        setPropertyValue("aggregate", aggregate);
    }

    /**
     * Get the expression property.
     * @return    expression node
     */
    public IXQEQueryNode getExpression()
    {
        return (IXQEQueryNode) getPropertyValue("expression");
    }

    /**
     * Set the expression property.  Pass in null to remove value.
     * @param    expression    expression node
     */
    public void setExpression(IXQEQueryNode expression)
    {
        if (expression == null)
        {
            removeProperty("expression");
            return;
        }
        setPropertyValue("expression", expression);
    }
    
    /**
     * Null unless setMixedDMRRelationalHierarchy stored a non-null hierarchy.
     */
    public IHierarchy getMixedDMRRelationalHierarchy()
    {
        return (IHierarchy) getPropertyValue("mixedDMRRelational");
        
    }
    
    public void setMixedDMRRelationalHierarchy(IHierarchy mixedDMRRelational)
    {
        if(mixedDMRRelational == null)
        {
            removeProperty("mixedDMRRelational");
        }
        else
        {
            setPropertyValue("mixedDMRRelational", mixedDMRRelational);
        }
    }
}
