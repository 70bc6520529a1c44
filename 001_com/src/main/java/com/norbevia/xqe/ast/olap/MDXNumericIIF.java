/*
 * Represents a three-operand conditional numeric node in an MDX query tree. Child 0 is a boolean
 * test, and children 1 and 2 are value branches, either of which may be an MDX null node. The node
 * renders itself as IIF(a, b, c) text and as a piecewise XML trace, and it declares the child
 * categories used for validation. When an aggregate is distributed, it rewrites each non-null
 * child, deep-copies itself and swaps in only the children that changed.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

public final class MDXNumericIIF extends AbstractMDXNumericValueExpression {
	/**
	 * Three operands (condition, then-value, else-value); this is reported as the minimum child
	 * count.
	 */
	private static final int VALID_NUM_ARGS = 3;
	
    // ----------------------------------------------------------------//
    // Overrides from IXQENode                                         //
    // ----------------------------------------------------------------//

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_NUMERIC_IIF;
    }
	
	@Override
	public boolean isOfCategory(int category)
	{
		// Adds its own type as a category before falling back to the numeric value expression
		// categories of the superclass.
		if(category == OLAPNodeTypeEnum.MDX_NUMERIC_IIF) {
			return true;
		}
		return super.isOfCategory(category);
	}

	
    @Override
    public void writeFormattedText(StringBuilder buffer) {
        buffer.append("IIF");
        buffer.append("(");
        // The flag suppresses the separator before the first child, so children c, t and e are
        // written as "IIF(c, t, e)".
        boolean isFirst = true;
        for (Iterator<IXQEQueryNode> it = getChildrenIterator(); it.hasNext();) {
            if (isFirst) {
                isFirst = false;
            } 
            else {
                buffer.append(", ");
            }
            it.next().writeFormattedText(buffer);
        }
        buffer.append(")");
    }
    
    
    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement("piecewise", -1);
        trace.attribute("type", "qs:ifThenElse");
        trace.beginElement("piece", -1);
        // The XML form writes the then-value before the condition inside the piece element, the
        // reverse of child order, and puts the else-value in an otherwise element. Children are
        // indexed 0 to 2 directly here.
        getChild(1).dumpFormattedXMLQuery(trace); //pass operands in swapped order
        getChild(0).dumpFormattedXMLQuery(trace);
        trace.endElement();
        trace.beginElement("otherwise", -1);
        getChild(2).dumpFormattedXMLQuery(trace);
        trace.endElement();
        trace.endElement();
    }


	@Override
	public int getMinimumNumberChildren() {
		return VALID_NUM_ARGS;
	}


	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
        switch (index) {
        case 0:
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION };
            break;
        case 1:
        case 2:
            // Either branch may be any value expression or an explicit MDX null, which is why
            // distribution checks for null before casting.
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION, OLAPNodeTypeEnum.MDX_NULL };
            break;
        default:
            // Indexes past 2 accept no category at all.
            categories = new int[0];
            break;
        }
        return categories;
	}

	
    @Override
    public AbstractMDXNumericValueExpression distributeCogMDXAggregate(CogMDXAggregate cogMDXAggregate, int aggrSolveOrder, List<AbstractMDXMember> contextMembers
    		, IXQENodeFactory nodeFactory) {
    	AbstractMDXNumericValueExpression newNumValExpr = null;
    	
    	// 1. Try to find 'distributed' MDXAggregate for the children nodes in the cog mdx
    	IXQEQueryNode newOp0 = getChild(0);
    	IXQEQueryNode newOp1 = getChild(1);
    	IXQEQueryNode newOp2 = getChild(2);
    	
        // Null children are carried over unchanged. The casts rely on the declared categories:
        // child 0 must be a boolean expression, and non-null branches must be numeric value
        // expressions.
        if (getChild(0).getType() != OLAPNodeTypeEnum.MDX_NULL) {
        	newOp0 = ((AbstractMDXBooleanExpression)getChild(0)).distributeCogMDXAggregate(cogMDXAggregate, aggrSolveOrder, contextMembers, nodeFactory);
        }
        
        if (getChild(1).getType() != OLAPNodeTypeEnum.MDX_NULL) {
        	newOp1 = ((AbstractMDXNumericValueExpression)getChild(1)).distributeCogMDXAggregate(cogMDXAggregate, aggrSolveOrder, contextMembers, nodeFactory);
        }
        
        if (getChild(2).getType() != OLAPNodeTypeEnum.MDX_NULL) {
        	newOp2 = ((AbstractMDXNumericValueExpression)getChild(2)).distributeCogMDXAggregate(cogMDXAggregate, aggrSolveOrder, contextMembers, nodeFactory);
        }
        
        // 2. Make a copy of me
        if(newOp0 == getChild(0) && newOp1 == getChild(1) && newOp2 == getChild(2)) {
        	// This means none of the children have been distributed.  Fine - make a copy of myself.
        	newNumValExpr = (AbstractMDXNumericValueExpression)nodeFactory.deepCopyNode(this);
        }
        else {
        	// Atleast one of the children have been distributed.  Make a copy of myself but use the 
        	// distributed children.
        	newNumValExpr = (AbstractMDXNumericValueExpression)nodeFactory.deepCopyNode(this);
        	// Uses identity comparison, so a child whose distribution returned the same node
        	// object keeps the copied child. For example, if only the then-branch came back as a
        	// different node, only child 1 of the copy is exchanged.
        	if(newOp0 != getChild(0)) {
        		newNumValExpr.exchangeChildNode(newNumValExpr.getChild(0), newOp0);
        	}
        	if(newOp1 != getChild(1)) {
        		newNumValExpr.exchangeChildNode(newNumValExpr.getChild(1), newOp1);
        	}
        	if(newOp2 != getChild(2)) {
        		newNumValExpr.exchangeChildNode(newNumValExpr.getChild(2), newOp2);
        	}
        }
        
    	// In both branches the returned node comes from nodeFactory.deepCopyNode, not this
    	// instance.
    	return newNumValExpr;
    }
}
