/*
 * In pass 6, replaces a SQLEXISTS node with an XExists run-tree node of boolean type, after
 * extracting the node's first child. passesQueryCondition blocks the rule when an XValueDecoration
 * ancestor is vectorized, and traces the result.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XExists;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Transformation rule that generates XExists node from SQLQuantifier node with subtype 'EXISTS'
 */
public final class GenerateXExists extends RQETransformation {
	
	/**
	 * Constructor.
	 */
	public GenerateXExists()
	{
		mName = "Generate XExists node."; //$NON-NLS-1$
		mPassNumbers = new int[] { 6 };
		// Matches SQLEXISTS nodes, and only in pass 6, which is earlier than the pass 9 rules such
		// as the XExcept one.
		mTypes = new int[] { SQLNodeTypeEnum.SQLEXISTS };
	}
	
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
	    XExists xNode = (XExists)nodeFactory.createXNode(XNodeTypeEnum.XEXISTS);
	    // The result type is always boolean, whatever the child query returns.
	    xNode.setDataType(DataTypeFactory.getBooleanType());
	    
	    IXQEQueryNode subQueryNode = node.getChild(0); 
	    subQueryNode.extract();
	    node.exchange(xNode,true);
	}
	
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
	    
	    XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
	    // The rule may run when there is no XValueDecoration ancestor, or when that ancestor has
	    // isVectorized false. A vectorized ancestor stops it.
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
