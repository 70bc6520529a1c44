/*
 * Rewrites an MDX intersect that has a Members call as one operand into just its other operand.
 * passesNodeCondition finds the Members operand and accepts it only when both operands project the
 * same hierarchies (Members of a hierarchy) or the same levels (Members of anything else). apply
 * wraps the other operand in Distinct and/or Hierarchize as needed, detaches the Members operand
 * and extracts the intersect, so the other operand, or its new wrapper, takes the intersect's
 * place.
 */
package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Rule to replace an Intersect having a member set as one of its operand by simpler expressions.
 *
 */
public final class OptimizeIntersectOnMembers extends Transformation {
    //
    // Constructors
    //

    /** Constructor. */
    public OptimizeIntersectOnMembers() {
        mName = "Optimize Intersect On Members.";
        // The pass list is set directly here, since this constructor takes no shared pass numbers.
        mPassNumbers = new int[] {
                36
        };
        mTypes = new int[] {
                OLAPNodeTypeEnum.MDX_INTERSECT
        };
    }
    //
    // Public Methods
    //

    /**
     * @see QTETransformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

        // Defaults assume Members is the second operand; they are swapped below when the first
        // operand is the Members node.
        IXQEQueryNode membersChild = node.getChild(1);
        IXQEQueryNode otherChild = node.getChild(0);

        XQENodeFactory nodeFactory = environment.getNodeFactory();

        // Hierarchize is added only in this branch, where the Members operand comes first, so the
        // kept set is put in hierarchy order when it is not already hierarchized.
        if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS) {
            membersChild = node.getChild(0);
            otherChild = node.getChild(1);
            // In this branch duplicates are removed whenever the other set projects them, whatever
            // the intersect's ALL flag.
            boolean useDistinct = (((AbstractMDXSet) otherChild).projectsDuplicates());
            boolean useHierarchize = (!((AbstractMDXSet) otherChild).isHierarchized());
            if (useDistinct) {
                // Distinct is inserted before Hierarchize, so when both are needed the result is
                // Hierarchize(Distinct(other)).
                otherChild.insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DISTINCT));
            }
            if (useHierarchize) {
                otherChild.insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_HIERARCHIZE));
            }
        } else {
            // With the other operand first, its order is kept and no Hierarchize is added; with
            // ALL, duplicates are kept.
            boolean useDistinct = (((AbstractMDXSet) otherChild).projectsDuplicates()) && !((MDXIntersect)node).getAll();
            if (useDistinct) {
                otherChild.insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DISTINCT));
            }
        }

        // Once the Members operand is detached, the intersect has one child left, which extract
        // lifts into the intersect's place.
        node.detachChild(membersChild);

        node.extract();
    }

    /**
     * @see QTETransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        if (!node.validateChildCategories()) {
            traceNodeCondition(false, "The operands of the MDXIntersect node are invalid.", trace);
            return false;
        }
        IXQEQueryNode membersChild = node.getChild(0);
        IXQEQueryNode otherChild = node.getChild(1);

        // The second operand is checked first, so when both operands are Members nodes this method
        // treats the second one as the Members operand.
        if (node.getChild(1).getType() == OLAPNodeTypeEnum.MDX_MEMBERS) {
            membersChild = node.getChild(1);
            otherChild = node.getChild(0);
        }

        // One of the operands must be a Members call.
        if (membersChild.getType() != OLAPNodeTypeEnum.MDX_MEMBERS) {
            traceNodeCondition(false, "No operand of the MDXIntersect node is a MDXMembers node.", trace);
            return false;
        }

        MDXMembers mdxMembers = (MDXMembers) membersChild;

        // A hierarchy argument is matched on projected hierarchies; any other argument, such as a
        // level, is matched on projected levels.
        if (mdxMembers.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) {
            MDXHierInfo set1HierInfo = mdxMembers.getHierarchyInfo();
            MDXHierInfo set2HierInfo = ((AbstractMDXSet) otherChild).getHierarchyInfo();
            if (!set1HierInfo.compareProjectedHierarchies(set2HierInfo)) {
                traceNodeCondition(
                        false,
                        "The operands of the MDXIntersect node do not project the same single hierarchy.",
                        trace);
                return false;
            }
        } else {
            MDXLevelInfo set1LevelInfo = mdxMembers.getLevelInfo();
            MDXLevelInfo set2LevelInfo = ((AbstractMDXSet) otherChild).getLevelInfo();

            if (!set1LevelInfo.compareProjectedLevels(set2LevelInfo)) {
                traceNodeCondition(
                        false,
                        "The operands of the MDXIntersect node do not project the same level.",
                        trace);
                return false;
            }
        }
        traceNodeCondition(
                true,
                "One operand of the MDXIntersect node is a MDXMembers function, and both operands project the same hierarchy or single level.",
                trace);

        return true;
    }
}
