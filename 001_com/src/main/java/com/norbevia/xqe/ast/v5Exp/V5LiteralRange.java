/*
 * AST node for a literal range. It stores an inclusive flag as a node property, which the
 * constructor sets to true. It answers category checks for the literal-range code itself and
 * passes any other category to the superclass.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5LiteralRange
    extends V5SimpleNode 
{
    public static final String NODE_TYPE_NAME = "V5LiteralRange";
    
    public static final int SUBTYPE_UNBOUNDSTART = 0;
    public static final int SUBTYPE_UNBOUNDEND = 1;
    public static final int SUBTYPE_CLOSED = 2;
    public static final int SUBTYPE_SIMPLEVALUE = 3;
    
    public static final String PROP_OBJECT_INCLUSIVE = "inclusive";
    
    public V5LiteralRange()
    {
        super();
        
        // Setting the flag here means getInclusive, which unboxes the stored value with no null
        // check, has a value to read on a new node.
        setInclusive(Boolean.TRUE);
    }
    
    public void setInclusive(Boolean inclusive)
    {
        // A null argument throws NullPointerException at booleanValue before anything is stored.
        setPropertyValue(PROP_OBJECT_INCLUSIVE, 
                         new Boolean(inclusive.booleanValue()));
    }
    
    public boolean getInclusive()
    {
        Boolean inclusive = 
            (Boolean) getPropertyValue(PROP_OBJECT_INCLUSIVE);
        // Reads back whatever setInclusive last stored under the inclusive key.
        return inclusive.booleanValue();
    }
    
    @Override
	public boolean isOfCategory(int category) {
		// Matching the own code first means the node counts as a literal range and also as every
		// category the superclass accepts.
		if (category == V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE)
			return true;
		else
			return super.isOfCategory(category);
	}

	public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE;
    }
    
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
}
