/*
 * Replaces an EXCEPT set operator with an XVectorExcept that keeps the operator's ALL flag and
 * reuses the vectorization context of its first input. Set operators of any other sub-type fail
 * passesNodeCondition and are left unchanged by this transform.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExcept;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * Transforms SQLSetOperator (sub-type EXCEPT) nodes into XVectorExcept nodes.
 */
public final class GenerateXVectorExcept extends RQEVectorTransformation {

    public GenerateXVectorExcept() {
        mName = "Generate XVectorExcept node.";
        mTypes = new int[] {SQLNodeTypeEnum.SQLSETOPERATOR};
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
                
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        XVectorExcept xNode = (XVectorExcept) nodeFactory.createXNode(XNodeTypeEnum.XVECTOREXCEPT);
        // getAll tells EXCEPT ALL apart from plain EXCEPT, so the runtime node receives the
        // duplicate-handling choice.
        xNode.setAll(((SQLSetOperator)node).getAll());
        // The output layout is taken from the left input, child 0. The right input's context is
        // not consulted.
        xNode.setVectorizationContext(((IVectorContext)node.getChild(0)).getVectorizationContext());
        node.exchange(xNode, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace   = env.getTrace();
        boolean status = ((SQLSetOperator)node).getSubType() == SQLSetOperator.SubType.EXCEPT;
        if (status) {
            traceQueryCondition(status, "Node is EXCEPT set operator.", trace);
        }
        else {
            traceQueryCondition(status, "Node is not EXCEPT set operator.", trace);
        }
        return status;
    }
}
