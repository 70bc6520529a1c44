/*
 * Replaces an SQLDISTINCT node with an XDistinct run-tree node built by the node factory. The step
 * runs only when no vectorized XValueDecoration lies above the node, as with the cross join and
 * column generators.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public final class GenerateXDistinct extends RQETransformation {

    public GenerateXDistinct() {
        mName = "Generate XDistinct node.";
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLDISTINCT };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        IXQENodeFactory nodeFactory = env.getNodeFactory();

        // No properties are copied; the distinct operation works from the rows its children
        // produce.
        IXQEQueryNode xNode =
                nodeFactory.createXNode(XNodeTypeEnum.XDISTINCT);

        node.exchange(xNode, true);
    }
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        XValueDecoration valueDecorationNode = (XValueDecoration)
                node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        // A missing decoration counts as not vectorized. When the nearest XValueDecoration is
        // vectorized, status is false and this generator does not replace the node.
        boolean status = (valueDecorationNode == null) ||
                !valueDecorationNode.isVectorized();
        if (status)
            traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
        else
            traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
        return status;
    }
}
