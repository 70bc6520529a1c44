/*
 * Converts an INTERSECT set operator into a vectorized intersect runtime node. The rule is offered
 * every set operator, and passesNodeCondition keeps only the INTERSECT subtype. apply copies the
 * ALL flag and the first input's vector context onto the new node before exchanging it for the set
 * operator.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorIntersect;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * This transformation rule generates an XVectorIntersect runtime operator for the logical equivalent.
 */
public final class GenerateXVectorIntersect extends RQEVectorTransformation {

    /**
     * Default constructor.
     */
    public GenerateXVectorIntersect() {
        mName = "Generate XVectorIntersect node.";
        mTypes = new int[]{
                   SQLNodeTypeEnum.SQLSETOPERATOR
                 };
    }

    @Override
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment env) {
        final IXQENodeFactory nodeFactory = env.getNodeFactory();

        final XVectorIntersect xNode = 
            (XVectorIntersect)nodeFactory.createXNode(XNodeTypeEnum.XVECTORINTERSECT);

        // The ALL flag is copied as is, so INTERSECT ALL and plain INTERSECT map onto the same
        // runtime node type.
        xNode.setAll(((SQLSetOperator)node).getAll());

        // No new context is created: the intersect reuses the first child's context, so that child
        // must already be a vectorized node for the cast to IVectorContext to succeed.
        xNode.setVectorizationContext(((IVectorContext)node.getChild(0)).getVectorizationContext());

        node.exchange(xNode, true);
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final IPlanningEnvironment env) {
        final XQETrace trace = env.getTrace();

        // Other set-operator subtypes fail this check and trace a negative result.
        boolean status = ((SQLSetOperator)node).getSubType() == SQLSetOperator.SubType.INTERSECT;

        if (status) {
            traceQueryCondition(status, "Node is an INTERSECT set operator.", trace);
        } else {
            traceQueryCondition(status, "Node is not an INTERSECT set operator.", trace);
        }
        return (status);
    }
}
