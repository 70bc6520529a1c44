/*
 * Folds an intersect of two explicit member lists into the first list, keeping only members whose
 * external name also appears in the second. passesNodeCondition requires two MDX_SET operands, the
 * first a list of non-duplicated base members and the second a list of base members, both
 * projecting the same single hierarchy. apply detaches unmatched members from the first set. When
 * none are left, an empty set built from the second operand replaces the intersect; otherwise the
 * second set is dropped and the intersect is extracted so the filtered first set takes its place.
 */
package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * Rule to Optimize MDXInstersect on 2 valid members lists.
 *
 */
public final class OptimizeIntersectOnTwoListOfMembers extends Transformation {
    //
    // Constructor
    //

    /** Constructor.
     * Initializes instance variables.
     * @param sharedPassNumbers - QTE Shared Pass Numbers
     */
    public OptimizeIntersectOnTwoListOfMembers (final QTESharedPassNumbers sharedPassNumbers) {
        super(sharedPassNumbers);
        mName = "Replace MDX INTERSECT of 2 list of members by the final list of members.";

        mTypes = new int[] {
                OLAPNodeTypeEnum.MDX_INTERSECT
        };
    }

    // QTETransformation
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

        IXQEQueryNode firstSet = node.getChild(0);
        // Both member arrays are taken before any detach, and the loop below detaches by node
        // reference rather than by position.
        IXQEQueryNode[] baseMembersFirstSet = firstSet.getChildren();
        IXQEQueryNode[] baseMembersSecondSet = node.getChild(1).getChildren();


        BaseMember baseMember = null;
        String mun = null;


        // Example: first {A, B, C}, second {B, C, D}; A has no name match and is detached, leaving
        // {B, C} in the first set's order.
        for (int idx = 0; idx < baseMembersFirstSet.length; idx ++) {

            // Check if each member of the firstSet exists in the second set. If not, the member of the firstSet gets deleted.
            baseMember = (BaseMember)baseMembersFirstSet[idx];
            mun = baseMember.getExternalName();
            boolean found = false;

            // Names match only when compareTo returns 0, that is exact string equality; the scan
            // costs first-size times second-size comparisons.
            for (int idxName = 0; idxName < baseMembersSecondSet.length; idxName ++) {
                if (mun.compareTo(((BaseMember)baseMembersSecondSet[idxName]).getExternalName()) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                firstSet.detachChild(baseMembersFirstSet[idx]);
            }
        }
        
        // Useless intersect. There is no more member in the first set.
        if (firstSet.getNumberChildren() == 0) {
        	
        	IXQENodeFactory factory = environment.getNodeFactory();
        	
        	// Replace the intersect node with the most appropriate empty set.
        	AbstractMDXSet emptySet = MDXBuilder.buildEmptySet(factory, (AbstractMDXSet)node.getChild(1));
        	node.getParent().exchangeChildNode(node, emptySet, false);
        	
        } else {
        	// With the second operand detached, the intersect has only the filtered first set,
        	// which extract lifts into its place.
        	node.detachChild(node.getChild(1));
        	node.extract();
        }
        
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

            if (children0.getType() == OLAPNodeTypeEnum.MDX_SET &&
                    children1.getType() == OLAPNodeTypeEnum.MDX_SET) {


                // Because the first list has no duplicates, each kept member appears once and no
                // Distinct is needed; the second list may hold duplicates since it is used only
                // for name lookups.
                if (((MDXSet)children0).isListOfNonDuplicatedBaseMembers() &&
                        ((MDXSet)children1).isListOfBaseMembers()){

                    MDXHierInfo mdxSet1HierInfo = ((MDXSet)children0).getHierarchyInfo();
                    MDXHierInfo mdxSet2HierInfo = ((MDXSet)children1).getHierarchyInfo();

                    // The first set must project exactly one hierarchy, and the second set must
                    // project the same hierarchies.
                    if (mdxSet1HierInfo.getNumProjectedHierarchies() == 1 &&
                            mdxSet1HierInfo.compareProjectedHierarchies(mdxSet2HierInfo)){

                        status = true;
                        traceNodeCondition(
                                status,
                                "INTERSECT two list of members.",
                                trace);

                    }
                }
            }
        }
        // Any failed check on the way down leaves status false and ends here.
        if (!status) {
            traceNodeCondition(
                    status,
                    "Do not INTERSECT two valid list of members.",
                    trace);
        }

        return status;
    }
}
