package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule to Optimize MDXInstersect on a dimension's level with extraneous members.
 *
 * The optimization performed by this transformation rule is triggered when the dimension level is intersected with
 * a list of base members.  This transformation removes any duplicated or extraneous members from the list and
 * replaces the intersect by a hierarchize of the list.
 *
 */
public final class OptimizeIntersectOnListOfMembers extends Transformation {
    //
    // Constructor
    //

    /** Constructor.
     * Initializes instance variables.
     * @param sharedPassNumbers - QTE Shared Pass Numbers
     */
    public OptimizeIntersectOnListOfMembers (final QTESharedPassNumbers sharedPassNumbers) {
        super(sharedPassNumbers);
        mName = "Replace MDX INTERSECT of a level with a list of member by Hierarchize on the list.";

        // Only nodes of type 1038 are offered to this rule, the same type the sibling intersect
        // rules register for.
        mTypes = new int[] {
                OLAPNodeTypeEnum.MDX_INTERSECT
        };
    }

    // QTETransformation
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode[] children = node.getChildren();
        IXQEQueryNode children1 = children[1];
        IXQEQueryNode children0 = children[0];
        // The level expression is the first child of the first operand; passesNodeCondition has
        // already checked its category.
        IXQEQueryNode levelExpression = children0.getChildren()[0];

        IXQEQueryNode[] levelExpElemArray = children1.getChildren();
        List<String> membersExternalName = new ArrayList<String>();
        BaseMember levelExpElement = null;
        String levelExpElementName = null;

        // The loop walks the array taken before any detach, so removing children from children1
        // does not shift the elements still to be visited.
        for (int idx = 0; idx < levelExpElemArray.length; idx++) {

            levelExpElement = (BaseMember) levelExpElemArray[idx];
            levelExpElementName = levelExpElement.getExternalName();
            boolean found = false;

            // Eliminate duplicated members from the Members() set.
            for (int idxName = 0; idxName < membersExternalName.size(); idxName++) {
                // Duplicates are matched by exact external name, so two members with the same name
                // count as one even if they are separate nodes.
                if (levelExpElementName.compareTo(membersExternalName.get(idxName)) == 0) {
                    found = true;
                    break;
                }
            }

            // Detach the duplicate from the tree if its found
            if (found) {
                // Only the later occurrence is removed; the first one stays in its place in the
                // list.
                children1.detachChild(levelExpElement);
            } else {
                // Eliminate members from the Member() set that don't belong to the Level expression dimension.
                MDXLevelInfo levelExpLevelInfo = ((AbstractMDXNode) levelExpression).getLevelInfo();
                MDXLevelInfo levelExpElementLevelInfo = levelExpElement.getLevelInfo();

                // Members whose projected levels do not overlap the level expression would never
                // survive the intersect, so dropping them keeps the result unchanged.
                if (!levelExpLevelInfo.projectedLevelsOverlap(levelExpElementLevelInfo)) {
                    //We've got a member from a different dimension
                    children1.detachChild(levelExpElement);
                    // Skipping the add means a later copy of a dropped member is also tested and
                    // dropped, not treated as a duplicate.
                    continue;
                }
                // Save member's name for comparison of the following members of the set.
                membersExternalName.add(levelExpElement.getExternalName());
            }
        }
        // Re-read the operand after the loop, since the comment on this line says detaching
        // invalidates the earlier children array.
        children1 = children[1]; // detach destroys the children[1] arrays
        // Hierarchize the members() set
        IXQEQueryNode mdxHierarchizeNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_HIERARCHIZE);
        // The list must be detached from the intersect before being added under the new node, so
        // it never has two parents.
        node.detachChild(children1);
        mdxHierarchizeNode.addChild(children1);

        // The whole intersect, including the level operand, is replaced; the level operand is
        // dropped with it.
        node.getParent().exchangeChildNode(node, mdxHierarchizeNode, false);
        return;
    }

    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        boolean status = false;

        IXQEQueryNode[] children = node.getChildren();
        if (children.length == 2) {
            IXQEQueryNode children0 = children[0];
            IXQEQueryNode children1 = children[1];
            // The pattern applies only when the first operand is the 1040 node and the second is
            // the 1039 list; the reversed order is not matched.
            if (children0.getType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
                    children1.getType() == OLAPNodeTypeEnum.MDX_SET) {

                IXQEQueryNode levelExpression = children0.getChildren()[0];
                if (levelExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) ||
                        levelExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) {

                    IXQEQueryNode[] levelExpElemArray = children1.getChildren();
                    MDXLevelInfo mdxLevelInfo = ((MDXIntersect) node).getLevelInfo();
                    // The rewrite is only attempted when the intersect projects exactly one
                    // hierarchy.
                    if (mdxLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() == 1) {

                        // Check that the intersect projects at least one level.
                        if (!mdxLevelInfo.isEmpty()) {
                            status = true;
                            // Validate that all member expressions of the set are only Base members
                            // If yes, the intersect has reasons to be eliminated.
                            for (int idx = 0; idx < levelExpElemArray.length && status; idx++) {
                                // A single non-base-member element, type 1067, blocks the rewrite,
                                // because apply casts every element to BaseMember.
                                if (levelExpElemArray[idx].getType() != OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
                                    status = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (status) {
            traceNodeCondition(
                    status,
                    "INTERSECT members from a level with a base member on this level.",
                    trace);
        } else {
            traceNodeCondition(
                    status,
                    "Do not INTERSECT members from a level with a base member on this level.",
                    trace);
        }

        return status;
    }
}
