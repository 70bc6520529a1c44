package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;

/**
 * Abstract base class for set nodes of a modQuery.
 */
public abstract class ModSet extends V5SimpleNode
{
    /**
     * The key is spelled "contextDepedent", and any reader must use this exact string.
     */
    public static final String BOOL_CONTEXT_DEPENDENT = "contextDepedent";

    /**
     * @see com.norbevia.xqe.ast.v5Exp.V5SimpleNode#isOfCategory(int)
     */
    public boolean isOfCategory(int category)
    {
    	// Type 101108 marks every set node, so subclasses still report the set category on top of
    	// whatever the superclass reports.
    	if (category == V5NodeTypeEnum.MODSET) return true;
    	return super.isOfCategory(category);
    }

    //-------------------------------------------------------------------------
    // Overridden, from IXQEQueryNode:
    //-------------------------------------------------------------------------

    /**
     * @see com.norbevia.xqe.ast.v5Exp.V5SimpleNode#getType()
     */
    public int getType()
    {
		return V5NodeTypeEnum.MODSET;
    }
    
    /**
     * @return Returns <code>true</code> if the set depends on the modQuery's context.
     */
    public abstract boolean isContextDependent();
}
