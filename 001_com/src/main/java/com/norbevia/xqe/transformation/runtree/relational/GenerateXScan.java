/*
 * Replaces a relation that refers to a non-recursive common table expression with an XScan
 * run-tree node in pass 3, keeping only the relation's name. passesQueryCondition blocks the
 * conversion when the nearest enclosing value decoration is vectorized. passesNodeCondition
 * requires a WITH-clause reference that is not recursive.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XScan;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public final class GenerateXScan extends RQETransformation {
    public GenerateXScan() {
        mName = "Generate XScan node.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLRELATION };
    }


    public void apply(final IXQEQueryNode node, final IPlanningEnvironment planningEnvironment) {
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        XScan xNode = (XScan)nodeFactory.createXNode(XNodeTypeEnum.XSCAN);
        SQLRelation relation = (SQLRelation)node;
        // Only the name is copied, so the scan identifies its common table expression by name.
        xNode.setName(relation.getName());
        // The second argument is false here, unlike the scalar transformations above that pass
        // true.
        node.exchange(xNode, false);
    }

    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace();
        XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        // A missing decoration ancestor counts as not vectorized, so the node passes.
        boolean status = valueDecorationNode == null || !valueDecorationNode.isVectorized();

        if (status) {
            this.traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
        } else {
            this.traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
        }
        return status;
    }


    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace();
        // Both flags must hold. A plain table relation (not a WITH reference) fails, and so does a
        // recursive reference.
        boolean status =
            ((SQLRelation)node).isWithClauseQueryRef() && !((SQLRelation)node).isRecursive();

        if (status) {
            this.traceNodeCondition(status,
                                    "Relation node references a non-recursive common table expression.",
                                    trace);
        } else {
            this.traceNodeCondition(status,
                                    "Relation node references a recursive common table expression.",
                                    trace);
        }

        return status;
    }
}
