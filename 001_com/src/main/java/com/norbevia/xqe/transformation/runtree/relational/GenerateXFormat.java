/*
 * In pass 4, replaces a SQLFormat node with an XFormat run-tree node that holds the same format
 * value. The node condition always passes, so passesQueryCondition is the only gate. It refuses
 * the rewrite when an XValueDecoration ancestor is vectorized and traces the outcome.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFormat;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XFormat;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * 
 * Transformation rule that transforms
 * SQLFormat to XFormat.
 *
 */

public final class GenerateXFormat extends RQETransformation
{
    
    /**
     * Constructs a transformation rule.
     */
    public GenerateXFormat()
    {
        mName = "Generate XFormat node."; //$NON-NLS-1$
        mPassNumbers = new int[] { 4 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLFORMAT };
    }
    
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLFormat sqlFormat=(SQLFormat)node; 
        XFormat xFormat=(XFormat)nodeFactory.createXNode(XNodeTypeEnum.XFORMAT);
        // The format value is the only value transferred to the new node.
        xFormat.setValue( sqlFormat.getValue());
        // Most rules in this package pass true to exchange, but this one passes false.
        node.exchange(xFormat, false);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        // The check passes when there is no such ancestor or when its isVectorized is false. Only
        // a vectorized XValueDecoration above the node makes it fail.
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
    
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // Every SQLFormat node qualifies; any filtering happens in passesQueryCondition.
        return true;
    }
    
}
