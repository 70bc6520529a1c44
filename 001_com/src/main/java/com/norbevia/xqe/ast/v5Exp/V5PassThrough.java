package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;

/**
 * This node represents the passThrough
 */
public class V5PassThrough extends V5SimpleNode
{
	public final static String NODE_TYPE_NAME = "V5PassThrough";
	
	/* Property string value for text */
	public final static String PROP_STRING_VALUE = "value";
	
	/**
	 * Method: setValue
	 * Param:  String value
	 * Purpose:  To set the text property
	 * (non-Javadoc)
	 */
	public void setValue (String value)
	{
		setPropertyValue(PROP_STRING_VALUE, value);
	}

	/**
	 * Method: getValue
	 * Param:  void
	 * Purpose:  To get the string value
	 * (non-Javadoc)
	 */
	public String getValue ()
	{
		return (String)getPropertyValue(PROP_STRING_VALUE);
	}
	
	/**
	 * Method: getType
	 * Param: void
	 * Purpose: Get the type of this node.
	 */
	@Override
	public int getType ()
	{

		return V5ExpNodeTypeEnum.V5_EXP_PASSTHROUGH;
	}
	
	/**
	 * Method: getNodeTypeName
	 * Param:  void
	 * Purpose:  Get the name of this node type.
	 */
	@Override
	public String getNodeTypeName ()
	{
	
		return NODE_TYPE_NAME;
	}

    /* Compare the given node with this node for equality. Two pass-through
     * nodes are the same if their values are equal ignoring case, or both
     * values are null.
     * (non-Javadoc)
     * @see com.norbevia.xqe.ast.v5Exp.V5SimpleNode#isSameExpression(com.norbevia.xqe.ast.IXQEQueryNode, boolean)
     */
    @Override
	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        // Identity match is checked first. Otherwise matching requires the same node type, which
        // makes the casts below succeed.
        if(this == node)
        {
            return true;
        }
		else if(getType() != node.getType())
        {
            return false;
        }
        // Two null values match. A null value never matches a non-null value, whichever side the
        // null is on.
        if ((getValue() == null) && ((V5PassThrough)node).getValue() == null)
        {
            return true;
        }
		
		else if (getValue() != null)
        {
            // Values are compared ignoring case. For example, "ABC" and "abc" count as the same
            // expression.
            return getValue().equalsIgnoreCase(((V5PassThrough)node).getValue());
        }
        return false;
    }
}
