/*
 * Places an XMissingMemberValidate node between an executable MA request and its first child, so
 * that child gets the new node as its parent. The condition needs three things together: the
 * request is a valid planned query, no such validation node exists anywhere below it, and the
 * request environment has recorded at least one explicit member. The descendant check stops a
 * second insertion, because after one run every later visit fails the condition.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMissingMemberValidate;
import com.norbevia.xqe.trace.XQETrace;

public final class GenerateXMAMissingMunValidateNode extends Transformation {

    public GenerateXMAMissingMunValidateNode() {
        mName = "Place a XNode under xtree node, used for validating missing members";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { XNodeTypeEnum.XMAREQUEST };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        XMissingMemberValidate childXNode =
            (XMissingMemberValidate) nodeFactory.createXNode(XNodeTypeEnum.XMISSINGMUNVALIDATE);

        // Only child 0 gets the new parent; any other children of the request stay where they are.
        node.getChild(0).insertParent(childXNode);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        // -1 is the status that the trace messages below report as a valid node; every other value
        // fails the condition.
        int status = node.isValidPlannedQuery();
        boolean hasXMMVNode =
            node.getDescendantsOfType(XNodeTypeEnum.XMISSINGMUNVALIDATE, true).length > 0;
        // An empty getV5Muns collection counts as "no explicit member", and the node is then left
        // as it is.
        boolean hasExplicitMember =
            !environment.getRequestEnvironment().getV5Muns().isEmpty();
        if (status == -1 && !hasXMMVNode && hasExplicitMember) {
            traceNodeCondition(
                true,
                "The RSAPIDataset node is valid and theres is explicit member used in the query",
                trace);
            return true;
        }
        traceNodeCondition(
            false,
            "The RSAPIDataset is not valid or the query has no explicit mun. Found issues in node false",
            trace);
        return false;
    }
}
