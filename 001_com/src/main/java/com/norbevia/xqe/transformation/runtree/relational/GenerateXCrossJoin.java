/*
 * Replaces a QEPCrossJoin plan node with an XCrossJoin run-tree node that keeps the join's lateral
 * flag. The step runs only when the query is not under a vectorized XValueDecoration.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XCrossJoin;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public final class GenerateXCrossJoin extends RQETransformation {
    public GenerateXCrossJoin() {
        mName = "Generate XCrossJoin node.";
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { QEPNodeTypeEnum.QEPCROSSJOIN };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        IXQENodeFactory nodeFactory = env.getNodeFactory();

        XCrossJoin xJoin = (XCrossJoin) nodeFactory
                .createXNode(XNodeTypeEnum.XCROSSJOIN);
        // Lateral is the only property copied. The node is read through QEPJoin, so any
        // QEPJoin-typed cross join supplies it.
        xJoin.setLateral(((QEPJoin) node).isLateralJoin());
        
        node.exchange(xJoin, true);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        XValueDecoration valueDecorationNode = (XValueDecoration)
                node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        // A missing decoration counts as not vectorized. If the nearest XValueDecoration is
        // vectorized, status is false and the cross join is left for another transformation.
        boolean status = (valueDecorationNode == null) ||
                !valueDecorationNode.isVectorized();
        if (status)
            traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
        else
            traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
        return status;
    }
}
