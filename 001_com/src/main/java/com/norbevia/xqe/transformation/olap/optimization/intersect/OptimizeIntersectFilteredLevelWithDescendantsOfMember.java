/*
 * Rewrites an intersect of a filtered MDXMembers set with a DESCENDANTS set into the filter alone,
 * with the DESCENDANTS expression put in place of the MDXMembers operand inside the filter.
 * passesNodeCondition checks the tree shape step by step. It also checks that both sides project
 * the same hierarchy and, when the members come from a level, the same single level with a range
 * flag that includes SELF. apply makes no checks of its own: its casts and child indexes rely on
 * the shape that passesNodeCondition accepted, so it must only run on nodes that passed.
 */
package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Replaces the MDXMembers operand of the filtered set with the DESCENDANTS
 * expression and removes the MDXIntersect.
 */
public final class OptimizeIntersectFilteredLevelWithDescendantsOfMember extends Transformation
{
    // @param pass numbers keeping track of the query transformation engine passes
    public OptimizeIntersectFilteredLevelWithDescendantsOfMember(QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);
        mName = "Optimize Intersect Filtered Level With Descendants Of Member";
        // MDXIntersect
        mTypes = new int [] { OLAPNodeTypeEnum.MDX_INTERSECT };
    }

    @Override
    public void apply(IXQEQueryNode node_, PlanningEnvironment env_)
    {
        //hold on to filter and descendants
        IXQEQueryNode mdxFilter     = node_.getChild(0);
        // Detaching the DESCENDANTS operand before extract leaves the filter as the intersect's
        // only child, so the filter is what remains where the intersect was.
        MDXDescendants mdxDescendants = (MDXDescendants) node_.detachChild(1);
        //extract intersect
        node_.extract();
        //now fix range flag for descendants to only get self if level is first in filter
        if (mdxFilter.getChild(0).getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)){
            // For a level operand, passesNodeCondition accepted only flags that include SELF, with
            // the DESCENDANTS level equal to the members' level. Narrowing the flag to SELF
            // therefore yields just the descendants at that level, which is what the intersect
            // with that level's members kept.
            mdxDescendants.setRangeFlag(DescendantsRangeFlagEnum.SELF);
        }
        //and set descendants in place
        mdxFilter.exchangeChildNode(mdxFilter.getChild(0), mdxDescendants, /*copy=*/false);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node_, PlanningEnvironment env_)
    {
        XQETrace trace = env_.getTrace();

        // Each rejection below traces its reason before returning false, so the trace names the
        // first check that failed.
        if (!node_.validateChildCategories()) {
            traceNodeCondition(false, "The operands of the MDXIntersect node are invalid.", trace);
            return false;
        }

        // Are we sure there are at least 2 children? Is this possible
        if (node_.getChild(0).getType() != OLAPNodeTypeEnum.MDX_FILTER) {
            traceNodeCondition(false, "The first operand of the MDXIntersect node is not an MDXFilter node.", trace);
            return false;
        }

        MDXFilter mdxIntersectLeft = (MDXFilter) node_.getChild(0);

        if (!mdxIntersectLeft.validateChildCategories()) {
            traceNodeCondition(false, "The operands of the MDXFilter node are invalid.", trace);
            return false;
        }

        if (mdxIntersectLeft.getChild(0).getType() != OLAPNodeTypeEnum.MDX_MEMBERS) {
            traceNodeCondition(false, "The first operand of the MDXFilter node is not an MDXMembers node.", trace);
            return false;
        }

        MDXMembers mdxMembers = (MDXMembers) mdxIntersectLeft.getChild(0);
        
        if (!mdxMembers.validateChildCategories()) {
            traceNodeCondition(false, "The operands of the MDXMembers node are invalid.", trace);
            return false;
        }

        if (node_.getChild(1).getType() != OLAPNodeTypeEnum.MDX_DESCENDANTS) {
            traceNodeCondition(false, "The second operand of the MDXIntersect node is not an MDXDescendants node.", trace);
            return false;
        }

        MDXDescendants mdxIntersectRight = (MDXDescendants) node_.getChild(1);

        if (!mdxIntersectRight.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
            traceNodeCondition(false, "The first operand of the MDXDescendants node is not a member expression.", trace);
            return false;
        }

        // projLevel1 stays null when the MDXMembers operand is not on a level; that null later
        // selects the hierarchy-only comparison branch.
        IHierarchy projLevelHier1                 = null;
        ILevel     projLevel1                = null;

        if (mdxMembers.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) {
            // MDXMembers is on a level, get projected IHierarchy.
            MDXLevelInfo levelInfo1 = mdxMembers.getLevelInfo();
            // Only the first projected hierarchy is used; the member, level and DESCENDANTS checks
            // below all compare against this one hierarchy.
            projLevelHier1          = levelInfo1.getHierarchyInfo().getProjectedHierarchy(0);

            // Counts of 0 and of 2 or more levels on that hierarchy are both rejected, so
            // projLevel1 is only ever set from a single level.
            if (levelInfo1.getNumProjectedLevels(projLevelHier1) != 1) {
                // MDXMembers projects no level or multiple levels owned by the same hierarchy
                traceNodeCondition(false, "The MDXMembers expression does not project a single level.", trace);
                return false;
            } else {
                projLevel1 = levelInfo1.getProjectedLevel(projLevelHier1, 0);
            }
        } else {
            MDXHierInfo info = mdxMembers.getHierarchyInfo();
            projLevelHier1   = info.getProjectedHierarchy(0);
        }
        // Determine the expression that produced the IHierarchy projected by the second operand
        if (projLevel1 != null) {
            AbstractMDXMember member = (AbstractMDXMember) mdxIntersectRight.getChild(0);
           
            // The != compares object identity, so the member must report the very same IHierarchy
            // instance, not merely an equal one.
            if (member.getHierarchyInfo().getProjectedHierarchy(0) != projLevelHier1) {
               traceNodeCondition(false, "The first operand of the MDXDescendants expression does not project the same hierarchy as the MDXMembers expression.", trace);
               return false;
            }
            if (!mdxIntersectRight.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) {
                traceNodeCondition(false, "The first operand of the MDXDescendants node is not a level expression.", trace);
                return false;
            }
            // Each accepted flag includes SELF, so the DESCENDANTS result contains the set at the
            // named level, which apply later narrows to.
            if (mdxIntersectRight.getRangeFlag() != DescendantsRangeFlagEnum.SELF &&  
                    mdxIntersectRight.getRangeFlag() != DescendantsRangeFlagEnum.SELF_AND_BEFORE &&
                    mdxIntersectRight.getRangeFlag() != DescendantsRangeFlagEnum.SELF_AND_AFTER &&
                    mdxIntersectRight.getRangeFlag() != DescendantsRangeFlagEnum.SELF_BEFORE_AFTER)
            {
                traceNodeCondition(false, "The range flag on the MDXDescendants node is not SELF, SELF_AND_BEFORE, SELF_AND_AFTER, or SELF_BEFORE_AFTER.", trace);
                return false;
            }
            
            AbstractMDXLevel level = (AbstractMDXLevel) mdxIntersectRight.getChild(1);
            MDXLevelInfo levelInfo2 = level.getLevelInfo();
        
            // The || rejects if either part fails: the level must project exactly one level of
            // projLevelHier1, and compareTo must return 0 against the members' level.
            if (levelInfo2.getNumProjectedLevels(projLevelHier1) != 1 ||
                    levelInfo2.getProjectedLevel(projLevelHier1, 0).compareTo(projLevel1) != 0)
            {
                traceNodeCondition(false, "The second operand of the MDXDescendants node does not project the same single level as the MDXMembers expression.", trace);
                return false;
            }
        } else {
            // With no single level to match, only the hierarchies are compared, again by identity;
            // the range flag is neither checked here nor changed by apply.
            if (mdxIntersectRight.getHierarchyInfo().getProjectedHierarchy(0) != projLevelHier1) {
                traceNodeCondition(false, "The MDXDescendants expression does not project the same hierarchy as the MDXMembers expression.", trace);
                return false;
            }
        }
        traceNodeCondition(true, "The expression can be optimized.", trace);

        return true;
    }
}
