/*
 * In pass 9, replaces a SQLFilter with an XFilter run-tree node that keeps the filter's context
 * number. passesQueryCondition rejects the rewrite when an XValueDecoration ancestor is vectorized
 * and traces which way it went. This rule has no node condition of its own.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XFilter;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Transformation rule that generates XFilter node from SQLFilter node.
 */
public final class GenerateXFilter extends RQETransformation {
	
	/**
	 * Constructor.
	 */
	public GenerateXFilter()
	{
		mName = "Generate XFilter node."; //$NON-NLS-1$
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLFILTER };
	}
	
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
	    SQLFilter fNode = (SQLFilter)node;
	    XFilter xNode = (XFilter)nodeFactory.createXNode(XNodeTypeEnum.XFILTER);
	    // The context number is the only value copied from the SQLFilter.
	    xNode.setContextNo(fNode.getContextNo());
	    
	    node.exchange(xNode, true);
	}
	
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
	    
	    XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
	    // The check passes for a null ancestor or a non-vectorized one. For example, a filter
	    // under a vectorized XValueDecoration returns false, and this rule does not rewrite it.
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
