/*
 * Copies a V5EdgeGroup's edge group hierarchy into its property hierarchy. passesNodeCondition
 * accepts only groups that do not yet have a property hierarchy, and apply then sets it from
 * getEdgeGroupHierarchy.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Sets the property hierarchy of a V5EdgeGroup node from its edge group hierarchy.
 * 
 */
final public class SetV5EdgeGroupHierarchy extends AbstractV5ToCogMDXTransformation
{
    /**
     * Create instance. Set mandatory fields.
     */
    public SetV5EdgeGroupHierarchy()
    {
        super();
        mName = "Set the property hierarchy on V5EdgeGroup.";
        // Offered in both passes 8 and 9; the node condition keeps it from applying again to a
        // group that already reports a property hierarchy.
        mPassNumbers = new int[] { 8, 9 };
        mTypes = new int[] { V5NodeTypeEnum.EDGEGROUP };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5EdgeGroup v5Grp = (V5EdgeGroup) node;
        IHierarchy hier = v5Grp.getEdgeGroupHierarchy();
        v5Grp.setPropertyHierarchy(hier);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        V5EdgeGroup v5Grp = (V5EdgeGroup) node;
        if ( !v5Grp.hasPropertyHierarchy() )
        {
            traceNodeCondition(true, "The V5EdgeGroup needs the property hierarchy.", trace);
            return true;
        }
        traceQueryCondition(false, "The V5EdgeGroup has already had the property hierarchy.", trace);
        return false;
    }
}
