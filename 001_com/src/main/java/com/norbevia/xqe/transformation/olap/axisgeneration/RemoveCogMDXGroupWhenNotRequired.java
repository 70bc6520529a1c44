/*
 * Removes a CogMDXGroup once it wraps a single fully planned set. apply marks an MDX_SET child so
 * it is not optimized as a set within a set, then extracts the group. passesQueryCondition
 * requires an MDX_QUERY ancestor. passesNodeCondition waits until each ancestor group that
 * projects this one has been marked by one of the two prepare transformations, then requires
 * exactly one AbstractMDXSet child whose isValidPlannedQuery returns -1.
 */
package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation removes a CogMDXGroup node when it is no longer required, i.e. when it has a single
 * fully planned AbstractMDXSet child.
 * 
 */
public final class RemoveCogMDXGroupWhenNotRequired extends Transformation {

    /**
     * Registers the transformation for pass 39 on nodes of type COGMDX_GROUP.
     */
    public RemoveCogMDXGroupWhenNotRequired() {
        super();
        mName = "Remove CogMDXGroup when not required.";
        mPassNumbers = new int[] {
            39};
        mTypes = new int[] {
            OLAPNodeTypeEnum.COGMDX_GROUP};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment planEnvir) {
        CogMDXGroup targetCogMDXGroup = (CogMDXGroup) node;
        // Child 0 is present because passesNodeCondition required exactly one child.
        AbstractMDXSet abstractMDXSet = (AbstractMDXSet) targetCogMDXGroup.getChild(0);
        // Only an MDX_SET child is flagged; other set types are left as they are before the group
        // is extracted.
        if (abstractMDXSet.getType() == OLAPNodeTypeEnum.MDX_SET) {
            ((MDXSet) abstractMDXSet).setDoNotOptimizeMDXSetWithinMDXSet(true);
        }
        targetCogMDXGroup.extract();
    }

    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planEnvir) {
        XQETrace trace = planEnvir.getTrace();
        boolean status = false;
        String msgStr = null;
        // The query condition passes exactly when an MDX_QUERY ancestor exists, and the outcome is
        // traced either way.
        IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null) {
            msgStr = "The node is not within a MDXQuery node.";
            status = false;
        } else {
            msgStr = "The node is within a MDXQuery node.";
            status = true;
        }
        traceQueryCondition(status, msgStr, trace);
        return status;
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnvir) {
        XQETrace trace = planEnvir.getTrace();
        IXQEQueryNode[] cogMDXGroups = node.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        for (int i = 0; i < cogMDXGroups.length; i++) {
            // Only ancestors that project this group matter. Each flag below is true when that
            // property is not TRUE, so the check fails only when such an ancestor has neither
            // property set; an ancestor marked by either transformation lets it through.
            if (((CogMDXGroup) cogMDXGroups[i]).isProjectedDescendant((CogMDXGroup) node)) {
                boolean diffHierApplied = cogMDXGroups[i].getPropertyValue("PrepareOuterNestedGroupDiffHierarchyApplied") != Boolean.TRUE;
                boolean sameHierApplied = cogMDXGroups[i].getPropertyValue(PrepareOuterNestedGroupSameHierarchy.PROP_TRANSFORMATION_APPLIED) != Boolean.TRUE;
                if (diffHierApplied && sameHierApplied) {
                    traceNodeCondition(false, "The target CogMDXGroup node is nested under a CogMDXGroup node that has not yet been transformed by PrepareNestedGroupDifferentHierarchy or PrepareNestedGroupSameHierarchy.", trace);
                    return false;
                }
            }
        }
        if (node.getNumberChildren() != 1) {
            traceNodeCondition(false, "The CogMDXGroup node does have 1 child node.", trace);
            return false;
        }
        if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) == false) {
            traceNodeCondition(false, "The first child node is not an AbstractMDXSet instance.", trace);
            return false;
        }
        // A result of -1 is treated as fully planned; any other value means unresolved nodes
        // remain and the group stays.
        if (node.getChild(0).isValidPlannedQuery() != -1) {
            traceNodeCondition(false, "The first child node contains unresolved CogMDX/Transformation nodes.", trace);
            return false;
        }
        traceNodeCondition(true, "The CogMDXGroup node is no longer required.", trace);
        return true;
    }
}
