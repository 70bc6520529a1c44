/*
 * Transformation for nested level calculated member replacement nodes that calls extract on a node
 * once it no longer holds two children. passesNodeCondition rejects a node with exactly two
 * children and accepts any other count, tracing the outcome either way. apply then runs only on
 * accepted nodes.
 */
package com.norbevia.xqe.transformation.olap.alternatemeasure;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeNestedLevelCalcReplacement;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class AddDecorationForNestedLevelCalcReplacement extends Transformation {
    public AddDecorationForNestedLevelCalcReplacement() {
        mName = "Add a OLAPNestedLevelCalcReplacementDecoration node.";
        mPassNumbers = new int[] {26};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT};
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The cast relies on mTypes naming only TNODE_NLC_REPLACEMENT.
        TNodeNestedLevelCalcReplacement tNode = (TNodeNestedLevelCalcReplacement) node;
        tNode.extract();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        TNodeNestedLevelCalcReplacement tNode = (TNodeNestedLevelCalcReplacement) node;

        // Only a count of exactly two blocks the node, so a node with one or three children
        // passes, for example.
        if (tNode.getNumberChildren() == 2) {
            traceNodeCondition(false, "The nested level calculated member replacement " +
                "is still nesting the calculated member.", trace);
            return false;
        } 

        traceNodeCondition(true, "The nested level calculated member replacement must be " +
            "decorated by a OLAPNestedLevelCalcReplacementDecoration.", trace);
        return true;
    }
}
