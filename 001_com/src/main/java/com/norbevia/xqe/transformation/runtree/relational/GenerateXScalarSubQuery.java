/*
 * Replaces a scalar subquery, one not directly under a multiset value constructor, with an
 * XScalarSubQuery run-tree node in pass 7. The context number, data type and parameters are copied
 * from the subquery before the exchange.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XScalarSubQuery;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class GenerateXScalarSubQuery extends RQETransformation {
    public GenerateXScalarSubQuery() {
        mName = "Generate XScalarSubQuery node.";
        // Working bottom up visits nested subqueries before the ones that contain them.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[] {7};
        mTypes = new int[] {SQLNodeTypeEnum.SQLSUBQUERY};
    }


    public void apply(final IXQEQueryNode node, final IPlanningEnvironment planningEnvironment) {
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        SQLSubQuery subQuery = (SQLSubQuery)node;

        XScalarSubQuery xNode = (XScalarSubQuery)nodeFactory.createXNode(XNodeTypeEnum.XSCALARSUBQUERY);
        // The context number, data type and parameter list are copied so the run-tree node keeps
        // the subquery's identity and result type.
        xNode.setContextNo(subQuery.getContextNo());
        xNode.setDataType(subQuery.getDataType());
        xNode.setParameters(subQuery.getParameters());
        node.exchange(xNode, true);
    }

    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace(); 
        // A scalar subquery whose parent is a multiset value constructor is rejected, so only
        // scalar subqueries in other positions are converted.
        boolean status = ((SQLSubQuery)node).isScalarSubQuery() && node.getParent().getType() != SQLNodeTypeEnum.SQLMULTISETVALUECONSTRUCTOR;

        if (status) {
            this.traceQueryCondition(status, "Subquery is a scalar query.", trace);
        } else {
            this.traceQueryCondition(status, "Subquery is not a scalar query.", trace);
        }
        return status;
    }
}
