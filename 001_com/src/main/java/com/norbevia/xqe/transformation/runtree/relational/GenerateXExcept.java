/*
 * Replaces a SQLSetOperator of subtype EXCEPT with an XExcept run-tree node in pass 9, keeping the
 * operator's ALL flag. Two checks gate the rule: passesNodeCondition accepts only the EXCEPT
 * subtype, and passesQueryCondition rejects the node when an XValueDecoration ancestor is marked
 * vectorized. Both checks trace their outcome.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XExcept;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Transformation rule that generates XExcept node from SQLSetOperator node with subtype 'EXCEPT'
 */
public final class GenerateXExcept extends RQETransformation {
	
	/**
	 * Constructor.
	 */
	public GenerateXExcept()
	{
		mName = "Generate XExcept node."; //$NON-NLS-1$
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLSETOPERATOR };
	}
	
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
	    XExcept xNode = (XExcept)nodeFactory.createXNode(XNodeTypeEnum.XEXCEPT);
	    // The ALL flag is copied as is, so EXCEPT ALL and plain EXCEPT map to the same node type
	    // and differ only in this setting.
	    xNode.setAll(((SQLSetOperator)node).getAll());
	    
	    node.exchange(xNode,true);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
	    // Any set operator subtype other than EXCEPT fails here.
	    boolean status = ((SQLSetOperator) node).getSubType() == SQLSetOperator.SubType.EXCEPT;
	    if (status)
	    {
	        traceQueryCondition(status, "Node is EXCEPT set operator.", trace); //$NON-NLS-1$
	    }
	    else
	    {
	        traceQueryCondition(status, "Node is not EXCEPT set operator.", trace); //$NON-NLS-1$
	    }
	    
	    return status;
	}
	
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
	    
	    // The search goes up from this node looking for an XValueDecoration, and its result may be
	    // null.
	    XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
	    // The check passes when there is no such ancestor, or when the ancestor found is not
	    // vectorized. Only a vectorized ancestor makes it fail.
	    boolean status = (valueDecorationNode == null) || (! valueDecorationNode.isVectorized());
	    if (status)
	    {
	        traceQueryCondition(status, "Vectorized query execution is not applicable.", trace); //$NON-NLS-1$
	    }
	    else
	    {
	        traceQueryCondition(status, "Vectorized query execution is applicable.", trace); //$NON-NLS-1$
	    }
	    
	    return status;
	}
}
