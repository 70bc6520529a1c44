/*
 * Fills in a sibling hierarchy decoration's edge ordinal, tuple ordinal and non-empty flag by
 * copying them from the first initialized edge decoration among its children, during planning pass
 * 30. passesNodeCondition admits a sibling only while its edge ordinal is still -1 and a child to
 * copy from exists. apply then repeats the same lookup, so it relies on that check having
 * succeeded. Both paths validate the children before scanning them.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 *   Class responsible for initializing the Sibling decoration.
 */
public class InitializeSiblingDecoration extends Transformation
{
    public InitializeSiblingDecoration()
    {
        mName       = " Initialize the sibling decoration by setting the ordinal and edge ordinal.";
        mPassNumbers = new int[] {30};
        mTypes      = new int[]{ LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE };
    }

    /**
     *  Apply the transformation for the 'SiblingHierarchy' decoration node.
     *  The sibling is initialized from the first initialized
     *  hierarchy decoration among its children.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // 'node' is a 'SiblingHierarchy'.
        OLAPSiblingHierarchyDecoration deco = (OLAPSiblingHierarchyDecoration) node;

        // Not null here, because passesNodeCondition accepted this node only when this same lookup
        // found a decoration.
        OLAPEdgeDecoration hierDeco = getDecorationToInitializeFrom(deco);

        // Transfer the values to the sibling.
        deco.setEdgeOrdinal(hierDeco.getEdgeOrdinalProperty());
        deco.setTupleOrdinal(hierDeco.getTupleOrdinalProperty());
        deco.setNonEmptyProperty(hierDeco.getNonEmptyProperty());
    }

    OLAPEdgeDecoration getDecorationToInitializeFrom(
            OLAPSiblingHierarchyDecoration deco)
    {
        deco.validateChildren();
        // An ungrouped sibling never uses its first child as a source. With children [A, B], it
        // can be initialized only from B, while a grouped sibling may use A.
        boolean skipFirst = !deco.getIsGroupedDecoration();
        for (IXQEQueryNode child : deco.getChildren())
        {

            if (skipFirst)
                skipFirst = false;
            else
            {
                // Only edge decorations whose edge and tuple ordinals are both set (not -1)
                // qualify, and the first one in child order wins.
                if (child.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
                {
                    OLAPEdgeDecoration chilDeco = (OLAPEdgeDecoration) child;
                    if (chilDeco.getEdgeOrdinalProperty() != -1 && chilDeco.getTupleOrdinalProperty() != -1)
                        return chilDeco;
                }
            }
        }
        // Returned when no child qualifies, for example when there are no children or only the
        // skipped first child.
        return null;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        OLAPSiblingHierarchyDecoration deco = (OLAPSiblingHierarchyDecoration) node;

        // An edge ordinal of -1 marks the sibling as uninitialized. After apply copies a set
        // ordinal, this test rejects the node, so it is initialized only once.
        if(deco.getEdgeOrdinalProperty() == -1)
        {
            OLAPEdgeDecoration hierDeco = getDecorationToInitializeFrom(deco);
            if (hierDeco == null)
            {
                traceNodeCondition(false, "The decoration to initialize this sibling from has not been initialized.", trace);
                return false;
            }

            traceNodeCondition(true, "The sibling decoration need to be initialized.",trace);
            return true;
        }

        traceNodeCondition(false, "The sibling decoration is already initialized.",trace);
        return false;
    }
}
