/*
 * In pass 7, rewrites a comparison of the form x = ALL (subquery) into a single XEqualAllPredicate
 * node with boolean data type. The rule is matched on the quantifier node but replaces that node's
 * parent SQLComparison. The comparison's left operand and the quantifier's subquery become
 * children of the new node. passesNodeCondition admits only ALL quantifiers whose first child is a
 * subquery and whose parent is an equality comparison.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XEqualAllPredicate;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Transformation rule that generates XEqualsAll node from SQLQuantifier node with subtype 'ALL' and parent node with subtype '=' (SQLComparison).
 */
public class GenerateXEqualAllPredicate extends RQETransformation {
	/**
	 * Constructs a transformation rule.
	 */
	public GenerateXEqualAllPredicate()
	{
		mName = "Generate XEqualsAllPredicate node."; //$NON-NLS-1$
		mPassNumbers = new int[] { 7 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLQUANTIFIER };
	}
	
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
	    IXQENodeFactory nodeFactory = environment.getNodeFactory();
	    
	    IXQEQueryNode subQueryNode = node.getChild(0); 
	    subQueryNode.extract();
	    
	    SQLComparison cNode = (SQLComparison)node.getParent(); 
	    XEqualAllPredicate xNode = (XEqualAllPredicate)nodeFactory.createNode(XNodeTypeEnum.XEQUALALLPREDICATE);
	    xNode.setDataType(DataTypeFactory.getBooleanType());
	    
	    // The comparison's left operand is moved to xNode first and the quantifier's first child
	    // second; these two steps run in this order.
	    cNode.getChild(0).move(xNode);
	    node.getChild(0).move(xNode);
	    // The comparison is exchanged, not the quantifier, so the whole predicate is replaced by
	    // xNode.
	    cNode.exchange(xNode,false);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
	    
	    SQLQuantifier quantifierNode = (SQLQuantifier)node;
	    IXQEQueryNode child = node.getChild(0);
	    // All three tests must hold. The parent is cast to SQLComparison, so this rule relies on
	    // every matched quantifier having a comparison as its parent.
	    boolean status = (quantifierNode.getSubType() == SQLQuantifier.SubType.ALL) &&
	        (child.getType() == SQLNodeTypeEnum.SQLSUBQUERY) && 
	        ((SQLComparison)node.getParent()).getSubType() == SQLComparison.SubType.EQUAL;
        if (status)
        {
            traceQueryCondition(status, "Node is = ALL predicate.", trace); //$NON-NLS-1$
        }
        else
        {
            traceQueryCondition(status, "Node is not = ALL predicate", trace); //$NON-NLS-1$
        }
	    
	    return status;
	}
}
