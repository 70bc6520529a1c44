/*
 * Rejects unsupported queries while the node condition is evaluated: apply is empty, and
 * passesNodeCondition returns false in every case that does not throw. When the group's children
 * are valid, it throws XQEOlapUnsupportedQueryException if the group and an ancestor group that
 * projects it both project only calculated members, and that ancestor also projects the group's
 * hierarchy.
 */
package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * This transformation rejects a query in which a CogMDXGroup node projecting only calculated members is nested
 * under another CogMDXGroup node projecting only calculated members of the same hierarchy.
 * It never applies; the check is made while evaluating the node condition.
 * 
 */
public final class RejectGroupedCalculationNestingOtherSameHierCalculation extends Transformation {

    /**
     * Registers the check for pass 33 on nodes of type COGMDX_GROUP.
     */
    public RejectGroupedCalculationNestingOtherSameHierCalculation() {
        super();
        mName = "Rejects grouped calculations nesting other calculation of the same hiearchy.";
        mPassNumbers = new int[] {
            33};
        mTypes = new int[] {
            OLAPNodeTypeEnum.COGMDX_GROUP};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment planEnvir) {
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnvir) {
        XQETrace trace = planEnvir.getTrace();
        if (node.validateChildCategories() == false) {
            traceNodeCondition(false, "The child nodes of the target CogMDXGroup node are invalid", trace);
            return false;
        }

        // Every enclosing group is gathered and compared with the target in
        // lookForSameHierNestedCalculations.
        IXQEQueryNode[] ancestorGroups = node.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        lookForSameHierNestedCalculations((CogMDXGroup) node, ancestorGroups);
        return false;
    }

    private void lookForSameHierNestedCalculations(CogMDXGroup targetGroup, IXQEQueryNode[] nestedGroups) {
        // The hierarchy comes from the first projected hierarchy of child 0. Calculation levels
        // are removed before projectsLevels is asked, so the target qualifies only when it
        // projects no other levels, has calculated members and has no non-calculated members.
        AbstractMDXSet projset = (AbstractMDXSet) targetGroup.getChild(0);
        MDXLevelInfo levelInfo = projset.getLevelInfo();
        IHierarchy hierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
        levelInfo.removeCalculationLevels();
        if (!levelInfo.projectsLevels() && projset.projectsCalculatedMember() && !projset.projectsNonCalculatedMember()) {
            for (IXQEQueryNode nestedGroup : nestedGroups) {
                AbstractMDXSet nestedProjset = (AbstractMDXSet) nestedGroup.getChild(0);
                if (nestedProjset.projectsCalculatedMember() && !nestedProjset.projectsNonCalculatedMember()) {
                    // The ancestor must also project the target and project the same hierarchy.
                    // The error then names the query, the hierarchy caption and both data items,
                    // the target's first.
                    if (((AbstractMDXSet) nestedGroup).isProjectedDescendant(targetGroup) && nestedProjset.getHierarchyInfo().projectsHierarchy(hierarchy)) {
                        String dataItem1 = targetGroup.getRefDataItemProperty();
                        String dataItem2 = ((CogMDXGroup) nestedGroup).getRefDataItemProperty();
                        MDXQuery mdxQuery = (MDXQuery) targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

                        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedNestedSameHierCalc, mdxQuery.getV5NameProperty(), hierarchy.getCaption(), dataItem1, dataItem2);
                    }
                }
            }
        }
    }

}
