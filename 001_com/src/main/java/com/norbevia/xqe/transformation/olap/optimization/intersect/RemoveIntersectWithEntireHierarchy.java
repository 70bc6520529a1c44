package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class implements a rule that optimize a MDXIntersect operator by eliminating it from the arborescence
 * when it appears that no members are discarded from an intersect between two sets of the same hierarchy.
 *
 */
public final class RemoveIntersectWithEntireHierarchy extends Transformation {
    //
    // Constructor
    //

    /** Constructor.
     * Initializes instance variables.
     * @param sharedPassNumbers - QTE Shared Pass Numbers
     */
    public RemoveIntersectWithEntireHierarchy(final QTESharedPassNumbers sharedPassNumbers) {
        super(sharedPassNumbers);
        mName = "Drop the MDX Intersect when not discarding any members.";

        mTypes = new int[] {
                OLAPNodeTypeEnum.MDX_INTERSECT
        };
    }

    // QTETransformation
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

        // Remove second operand of the intersect
        node.detachSecondChild();
        // Replace node by its first child
        node.extract();
        return;
    }

    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        boolean status = false;
        // The rule applies only when ALL is set. Without it, duplicates in the first operand would
        // need a distinct, which apply never adds.
        if (((MDXIntersect) node).getAll()) {
            AbstractMDXSet setToFilter = (AbstractMDXSet)node.getChild(0);
            AbstractMDXSet setFilteredWith = (AbstractMDXSet)node.getChild(1);

            MDXHierInfo setToFilterInfo = setToFilter.getHierarchyInfo();
            MDXHierInfo setFilteredWithInfo = setFilteredWith.getHierarchyInfo();

            // Both set should exclusively project the same hierarchy.
            if (setToFilterInfo.getNumProjectedHierarchies() == 1
                    && setFilteredWithInfo.getNumProjectedHierarchies() == 1
                    && setToFilterInfo.compareProjectedHierarchies(setFilteredWithInfo)) {
                // Filtering set must be the members of a hierarchy expression.
                if (setFilteredWith.getType() == OLAPNodeTypeEnum.MDX_MEMBERS) {
                    IXQEQueryNode hierarchyExpression = setFilteredWith.getChild(0);
                    // A 1040 node over a hierarchy expression, category 1072, is required, not
                    // over a level, which would cover only part of the hierarchy.
                    if (hierarchyExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) {
                        status = true;
                    }
                }
            }
        }

        if (status) {
            traceNodeCondition(status, "The MDX Intersect expression is matching the input pattern.", trace);
        } else {
            traceNodeCondition(status, "The MDX Intersect expression is not matching the input pattern.", trace);
        }

        return status;
    }
}
