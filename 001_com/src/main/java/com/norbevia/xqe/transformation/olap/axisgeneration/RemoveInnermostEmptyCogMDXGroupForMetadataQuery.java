/*
 * For metadata queries, detaches a CogMDXGroup whose only child is an empty set when its nearest
 * enclosing group's first-set hierarchy equals its own. apply only detaches the node; all checks
 * live in passesNodeCondition, and each failing check is traced with the same generic reason.
 */
package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation removes an empty innermost CogMDXGroup node for metadata queries when it is nested under
 * a CogMDXGroup node whose first set projects the same hierarchy.
 */
public final class RemoveInnermostEmptyCogMDXGroupForMetadataQuery extends Transformation {

    /**
     * Registers the transformation for pass 34 on nodes of type COGMDX_GROUP.
     */
    public RemoveInnermostEmptyCogMDXGroupForMetadataQuery() {
        super();
        mName = "Removes an empty innermost CogMDXGroup node when is nested under the same hierarchy";
        mPassNumbers = new int[]{34};
        mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_GROUP};
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnvir) {
        // The group is detached together with its empty-set child.
        CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
        cogMDXGroup.detach();
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnvir) {
        XQETrace trace = planEnvir.getTrace();
        String reason = "The transformation is not applicable.";
        CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
        // Only a group with exactly one child passes this check, so getChild(0) below has a child to
        // return.
        if (cogMDXGroup.getNumberChildren() != 1) {
            traceNodeCondition(false, reason, trace);
            return false;
        }
        if (cogMDXGroup.getChild(0).getType() != OLAPNodeTypeEnum.COGMDX_EMPTYSET) {
            traceNodeCondition(false, reason, trace);
            return false;
        }
        // The group is expected to lie under an MDX_QUERY node, since the result is used without a
        // null check.
        MDXQuery mdxQuery = (MDXQuery) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
        if (!mdxQuery.isQueryIntentMetadata()) {
            traceNodeCondition(false, reason, trace);
            return false;
        }
        // The nearest enclosing group is used; a group with no enclosing group fails the check.
        CogMDXGroup ancestorGroup = (CogMDXGroup) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        if (ancestorGroup == null) {
            traceNodeCondition(false, reason, trace);
            return false;
        }
        // equals is called on the ancestor's first-set hierarchy and given the target's, so only a
        // matching hierarchy lets the group be removed.
        if (!ancestorGroup.getFirstSetHierarchy().equals(cogMDXGroup.getFirstSetHierarchy())) {
            traceNodeCondition(false, reason, trace);
            return false;
        }
        reason = "The transformation is applicable.";
        traceNodeCondition(true, reason, trace);
        return true;
    }

}
