/*
 * Set node that wraps a named set's expression. It needs at least one child and reports only child
 * 0 as projected.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;

/**
 * The TNodeNamedSetExpression node represents an expression linked to a 
 * named set.
 * <p>
 *  Child 0: the projected set expression
 *  <p>
 */
public class TNodeNamedSetExpression extends AbstractV5Set {

    /**
     * Name returned by getNodeTypeName.
     */
    public static final String NODE_TYPE_NAME = "TNodeNamedSetExpression";

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_NAMEDSET_EXPRESSION_WRAPPER;
    }

    @Override
    public boolean isOfCategory(int typeCategory) {
        if (typeCategory == OLAPNodeTypeEnum.TNODE_NAMEDSET_EXPRESSION_WRAPPER) {
            return true;
        }
        else {
            return super.isOfCategory(typeCategory);
        }
    }

    @Override
    public int getMinimumNumberChildren() {
        return 1;
    }

    /**
     * Any index other than 0, including ones past the last child, is reported as not projected.
     */
    @Override
    public boolean isChildAtIndexProjected(int nChildIndex) {
        boolean bReturn = false;
        
        if (nChildIndex == 0) {
            bReturn = true; 
        }
        
        return bReturn;
    }
    
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }
}
