package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A selection node holds the data items of a query.
 *
 */
public class V5Selection extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5Selection";
    public static final String V5_NODE_NAME = "selection";
    
    public static final String PROP_BOOLEAN_AUTO_SUMMARY = "autoSummary";
    public static final String PROP_BOOLEAN_ORIGINAL_AUTO_SUMMARY = "originalAutoSummary";
    private static final String DATAITEM = "dataItem";
   
   public static final String PROP_ENFORCE_AUTOSAMMARY = "EnforceAutosummary";
    
    /**
     * @see com.norbevia.xqe.ast.IXQENode#getType()
     */
    public int getType()
    {
	    return V5NodeTypeEnum.SELECTION;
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
       // In V5 spec format unknown attributes are errors; otherwise they are silently ignored.
       boolean readV5SpecFormat = env.isReadV5SpecFormat();
        XQENodeFactory factory = env.getNodeFactory();
        
        // extract the properties; unknown attributes are rejected only when reading the V5 spec format
        int size = inputNode.attributeCount();
        for (int i=0; i<size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals(PROP_BOOLEAN_AUTO_SUMMARY))
            {
                setBooleanPropertyValue(attname, att.getValue());
            }
            else if (readV5SpecFormat)
            {
                throw new V5InvalidAttributeException(
                    XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        // convert the child nodes
        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i=0; i<size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            
            // Both the schema name and the internal node type name are accepted, so input already
            // in internal form can be read back.
            if ( !childname.equals(DATAITEM) && 
                 !childname.equals("V5DataItem") ) 
            {
                throw new V5InvalidElementException(
                    XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }

            V5QueryNode node = factory.createV5Node(childname);
            if (node!=null)
            {
                addChild(node);
                node.capture(env, child);
            }
            
           
        }
	}	
    
    /*
     * search under selection to get child V5DataItem by the name of the V5DataItem
     */
    public V5DataItem getDataItemByRefName(String name)
    {    
    	for ( int i=0 ; i<this.getNumberChildren() ; i++ )
    	{
    		// Assumes every child is a V5DataItem with a non-null name; either failing throws.
    		if ( ((V5DataItem) this.getChild(i)).getNameProperty().equals(name) )
    		{
    			return (V5DataItem) this.getChild(i);
    		}
    	}
    	return null;
    }
    
    public void setAutoSummary(boolean b)
	{
    	setPropertyValue(PROP_BOOLEAN_AUTO_SUMMARY, b);
	}

    public boolean getAutoSummary()
    {
		Boolean b = getBooleanPropertyValue(PROP_BOOLEAN_AUTO_SUMMARY);
		// An unset flag counts as true, so auto summary is on by default.
		if (b == null)
		{
			return true;
		}
		return b.booleanValue();
    }

    /*
     * search from the V5parameter under selection to get the V5DataItem
     */
    public V5DataItem getDataItemByRefNameFromV5Parameter(String name)
    {
        // Searches all descendants, not only direct children, for parameters of this type.
        IXQEQueryNode[] parameters = getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_PARAMETER, false);
        for (IXQEQueryNode parameter : parameters)
        {
            // The first parameter whose name matches wins; its enclosing data item is returned,
            // possibly null if it has none.
            if (((V5Parameter) parameter).getParameterName().equals(name))
                return (V5DataItem) parameter.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
        }
        return null;
    }

    
	/*
	 * get the name of the dataItem for selection that matches the exprString.
	 */
	public String getDataItemNameByExpressionStr(String exprString)
	{
		V5DataItem dataItem = getDataItemByExpressionStr(exprString);
		if (dataItem != null)
		{
			return dataItem.getNameProperty();
		}
		return null;
	}
	
	
	/*
	 * get dataItem for selection whose first child's expression property matches the exprString.
	 */
	public V5DataItem getDataItemByExpressionStr(String exprString)
	{
		for (IXQEQueryNode di : getChildren())
		{
			// Only the first child of each data item is taken as its expression, and the match is
			// exact string equality.
			IXQEQueryNode expr = di.getChild(0);
			String expr1 = (String) expr.getPropertyValue("expression");
			if ((expr1 != null) && (expr1.equals(exprString)))
			{
				return (V5DataItem) di;
			}
		}

		return null;
	}

	/*
	 * get dataItem for selection that matches the expression.
	 * @param expr, the source
	 */
	public V5DataItem getDataItemByExpression(IXQEQueryNode expr)
	{
		for ( int i=0 ; i<this.getNumberChildren() ; i++ )
		{
			// Compares structurally against each data item's first child; the first match in child
			// order is returned.
			if ( expr.isSameExpression( ((V5DataItem) this.getChild(i)).getChild(0), false ) )
			{
				return (V5DataItem) this.getChild(i);
			}
		}
		return null;
	}

}   //V5Selection
