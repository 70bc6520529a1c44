/*
 * In pass 41, removes an OLAP_DECORATION_COMPUTE_CELL_ORDINAL node when its hierarchy calculation
 * decoration has no explicit members. The node condition waits until the node's calcMUNsApplied
 * property is set, then tests whether getExplicitMembers is empty. apply only extracts the node.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public final class RemoveHierCalcDecorationWithNoMembers extends Transformation
{

    public RemoveHierCalcDecorationWithNoMembers()
    {
        super();
        mName = "Remove the OLAPHierarchyCalculationDecoration node when it has no associated MDX CMs.";
        mPassNumbers  = new int[] { 41 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL };
    }

    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Runs only after passesNodeCondition has found no explicit members, so the node is
        // removed from the tree outright.
        node.extract();
    }

    /**
     * The MUNs must be set in order to determine if there are
     * some calculated members.
     * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // The test compares by reference with Boolean.TRUE, so a missing property, or any value
        // that is not that exact object, counts as not set.
        if (node.getPropertyValue("calcMUNsApplied") != Boolean.TRUE)
        {
            traceNodeCondition(false, "The MUNs have not been set yet.", trace);
            return false;
        }
        List<AbstractMDXNode> explicitMembers =
            ((OLAPHierarchyCalculationDecoration) node).getExplicitMembers();
        // An empty list means no calculated members remain, so the node is removed. A non-empty
        // list keeps it.
        if (explicitMembers.isEmpty())
        {
            traceNodeCondition(true, "There a no calculated members for the OLAPHierarchyCalculationDecoration.", trace);
            return true;
        }
        traceNodeCondition(false, "There are calculated members for the OLAPHierarchyCalculationDecoration.", trace);
        return false;
    }
}
