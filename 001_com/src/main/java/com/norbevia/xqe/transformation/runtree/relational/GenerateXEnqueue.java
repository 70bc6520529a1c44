/*
 * Turns a recursive SQLQueryBlock into an XEnqueue run-tree node in pass 9, copying over the
 * block's queue name. passesNodeCondition gates the rule: it accepts only query blocks whose
 * isRecursive flag is set, and traces which way the check went.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XEnqueue;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Transformation rule that generates XEnqueue node from SQLQueryBlock node which corresponds to the enqueue subquery.
 */
public final class GenerateXEnqueue extends RQETransformation {
    
    /**
     * Constructs a transformation rule.
     */
    public GenerateXEnqueue()
    {
        mName = "Generate XEnqueue node."; //$NON-NLS-1$
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
    }
    
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLQueryBlock qBlock = (SQLQueryBlock)node;
        XEnqueue xNode = (XEnqueue)nodeFactory.createXNode(XNodeTypeEnum.XENQUEUE);
        // The queue name is the only value carried from the query block to the new node.
        xNode.setQueueName(qBlock.getQueueName());
        node.exchange(xNode,true);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // The recursive flag is returned as the result, so a non-recursive query block fails the
        // node condition and traces the second message.
        boolean status = ((SQLQueryBlock)node).isRecursive();
        if (status)
        {
            traceQueryCondition(status, "Query block is recursive.", trace); //$NON-NLS-1$
        }
        else
        {
            traceQueryCondition(status, "Query block is not recursive.", trace); //$NON-NLS-1$
        }
        
        return status;
    }
}
