/*
 * Static helpers that classify and rewrite detail filters on OLAP query trees.
 * queryContainsVDFThatReferencesHierarchy collects detail-filter nodes from an MDXQuery and keeps
 * only the conditions, or OR operands, that are conditions on value expressions. It then tests
 * whether any of them references a given hierarchy. copyProperties carries timing, aggregation and
 * master-detail settings from an existing detail filter onto a new TNode filter.
 * castCogMDXInToValue turns an IN test against a single-hierarchy set into a check that a member
 * count is nonzero, first aligning the set's levels with the levels projected in the context.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Abstract with a private constructor, so it is never instantiated and only its static methods are
 * used.
 */
public abstract class DFSLClassificationUtil {

    private DFSLClassificationUtil() {
    }

    /**
     * For a given hierarchy check if the input MDXQuery contains a VDF that references this hierarchy
     * 
     * @param mdxQuery
     * @param hierarchy
     * @return true or false hierarchy is referred to by a VDF in mdxQuery
     */
    public static boolean queryContainsVDFThatReferencesHierarchy(MDXQuery mdxQuery, IHierarchy hierarchy) {

        // These three node types are the candidate detail filters whose first child holds the
        // filter condition.
        final int[] nodeTypesArray = { OLAPNodeTypeEnum.COGMDX_DETAILFILTER, OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS, OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER };

        IXQEQueryNode[] vdfArray = mdxQuery.getDescendantsOfTypes(nodeTypesArray, false);

        List<AbstractMDXBooleanExpression> vdfConditions = new ArrayList<AbstractMDXBooleanExpression>();
        for (int i = 0; i < vdfArray.length; i++) {
            // Filters pushed to the relational provider are skipped, so their conditions never
            // take part in the hierarchy test below.
            if (vdfArray[i].getType() == OLAPNodeTypeEnum.COGMDX_DETAILFILTER && ((CogMDXDetailFilter) vdfArray[i]).pushDetailFilterToRelationalProvider()) {
                // Skip detail filters pushed to the relational provider
                continue;
            }

            // The cast of child 0 to a boolean expression on the next lines relies on the child
            // categories being valid.
            if (!((AbstractMDXNode) vdfArray[i]).validateChildCategories()) {
                vdfArray[i].throwInternalError("Encountered a detail filter node with invalid child categories.");
            }

            AbstractMDXBooleanExpression condition = (AbstractMDXBooleanExpression) vdfArray[i].getChild(0);
            // A condition made up wholly of value-expression conditions is kept as one unit, even
            // if it is an OR.
            if (condition.isConditionsOnValueExpressions()) {
                vdfConditions.add(condition);
            } else {
                // Conditions of any other type add nothing. For an OR, each flattened operand is
                // tested on its own: in A OR B where only B is on value expressions, only B is
                // kept.
                if (condition.getType() == OLAPNodeTypeEnum.MDX_OR) {
                    // For an OR, collect the operands that are conditions on value expressions.
                    List<AbstractMDXBooleanExpression> orOperands = ((MDXOr) condition).getAssociativeOperandsInSubtree(false);
                    Iterator<AbstractMDXBooleanExpression> it = orOperands.iterator();
                    while (it.hasNext()) {
                        AbstractMDXBooleanExpression opOperand = it.next();
                        if (opOperand.isConditionsOnValueExpressions()) {
                            vdfConditions.add(opOperand);
                        }
                    }
                }
            }

        }

        // Returns at the first kept condition whose referenced hierarchies include the given one;
        // if nothing was kept, the result is false.
        Iterator<AbstractMDXBooleanExpression> it = vdfConditions.iterator();
        while (it.hasNext()) {
            AbstractMDXBooleanExpression vdfCondition = it.next();

            Set<IHierarchy> hierarchies = vdfCondition.getReferencedHierarchies();
            if (hierarchies.contains(hierarchy)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copy the needed properties from original detail filter node to new detail filter node.
     * 
     * @param originalDetailFilter
     * @param tNodeDetailFilter
     */
    public static void copyProperties(AbstractMDXNode originalDetailFilter, TNodeAbstractDetailFilter tNodeDetailFilter) {

        // Each of these three properties is copied only when it is set on the source, so a missing
        // value never writes null onto the target.
        String timing = (String) originalDetailFilter.getPropertyValue("timing");
        if (timing != null) {
            tNodeDetailFilter.setPropertyValue("timing", timing);
        }

        Boolean aggregationRequired = (Boolean) originalDetailFilter.getPropertyValue("AggregationRequired");
        if (aggregationRequired != null) {
            tNodeDetailFilter.setPropertyValue("AggregationRequired", aggregationRequired);
        }

        Boolean isDMRDuplicateFilter = (Boolean) originalDetailFilter.getPropertyValue("isDMRDuplicateFilterOnHierarchy");
        if (isDMRDuplicateFilter != null) {
            tNodeDetailFilter.setPropertyValue("isDMRDuplicateFilterOnHierarchy", isDMRDuplicateFilter);
        }

        // The TNode category is tested before the exact CogMDXDetailFilter type; a source of any
        // other kind reaches throwInternalError.
        if (originalDetailFilter.isOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_DETAIL_FILTER)) {
            tNodeDetailFilter.setPostAutoAggregation(((TNodeAbstractDetailFilter) originalDetailFilter).getPostAutoAggregation());
            tNodeDetailFilter.setOriginalExpression(((TNodeAbstractDetailFilter) originalDetailFilter).getOriginalExpression());
        } else if (originalDetailFilter.getType() == OLAPNodeTypeEnum.COGMDX_DETAILFILTER) {
            tNodeDetailFilter.setPostAutoAggregation(((CogMDXDetailFilter) originalDetailFilter).getPostAutoAggregation());
            tNodeDetailFilter.setOriginalExpression(((CogMDXDetailFilter) originalDetailFilter).getOriginalExpression());
        } else {
            originalDetailFilter.throwInternalError("originalDetailFilter !CogMDXDetailFilter && !TNodeAbstractDetailFilter");
        }

        // The same two-way dispatch again, for the master-detail flag and link description; a
        // source of any other kind matches neither branch here.
        if (originalDetailFilter.isOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_DETAIL_FILTER)) {
            tNodeDetailFilter.setMasterDetailFilter(((TNodeAbstractDetailFilter) originalDetailFilter).isMasterDetailFilter());
            tNodeDetailFilter.setMasterDetailLinkDescription(((TNodeAbstractDetailFilter) originalDetailFilter).getMasterDetailLinkDescription());
        } else if (originalDetailFilter.getType() == OLAPNodeTypeEnum.COGMDX_DETAILFILTER) {
            tNodeDetailFilter.setMasterDetailFilter(((CogMDXDetailFilter) originalDetailFilter).isMasterDetailFilter());
            tNodeDetailFilter.setMasterDetailLinkDescription(((CogMDXDetailFilter) originalDetailFilter).getMasterDetailLinkDescription());
        }

    }

    /**
     * Convert the incoming cogMDXIn node into a comparison operator node. This function only works when the set of
     * the CogMDXIn projects a single hierarchy.
     * 
     * @param factory
     * @param condition
     * @param levelInfo
     * @return a comparison of the count of the filter set against zero
     */
    public static MDXComparisonOperator castCogMDXInToValue(IXQENodeFactory factory, CogMDXIn condition, MDXLevelInfo levelInfo) {

        // Detaching child 1 takes the set out of the condition; from here on the set belongs to
        // the expression this method builds and returns.
        AbstractMDXSet dfSet = (AbstractMDXSet) condition.detachChild(1);

        MDXHierInfo hierInfo = dfSet.getHierarchyInfo();
        // Exactly one projected hierarchy is required, because every level comparison below is
        // made on that single hierarchy.
        if (hierInfo.getNumProjectedHierarchies() != 1) {
            throw new XQERuntimeException();
        }
        IHierarchy projectedHierarchy = hierInfo.getProjectedHierarchy(0);

        // When doCorrelate is false, the set is later matched against the current member itself
        // rather than its descendants, and no level adjustment is made.
        boolean correlateSet = true;
        if (!condition.doCorrelate(projectedHierarchy)) {
            correlateSet = false;
        }
        MDXLevelInfo dfLevelInfo = dfSet.getLevelInfo();
        ILevel lowestProjectedLevel = null;

        // The context must project the filter's hierarchy; otherwise there is no lowest projected
        // level to compare against.
        if (!levelInfo.getHierarchyInfo().projectsHierarchy(projectedHierarchy)) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_MDFOrVDFWithContextFromNonProjHier, projectedHierarchy.getV5UniqueName());
        }

        lowestProjectedLevel = levelInfo.getLowestProjectedLevel(projectedHierarchy);

        AbstractMDXSet adjustedDfSet = dfSet;
        ILevel lowestFilterLevel = dfLevelInfo.getLowestProjectedLevel(projectedHierarchy);
        ILevel highestFilterLevel = dfLevelInfo.getHighestProjectedLevel(projectedHierarchy);

        // Suppose the context's lowest level has index 3. Filter levels 1 to 2 lie wholly above it
        // and are correlated down to level 3. Filter levels 2 to 4 fail the first test, and 4 > 3
        // throws. A filter at level 3 alone passes both tests unchanged.
        if (highestFilterLevel.getIndex() < lowestProjectedLevel.getIndex()
                && lowestFilterLevel.getIndex() <= lowestProjectedLevel.getIndex()) {
            MDXLevelInfo lowestLevelInfo = new MDXLevelInfo();
            lowestLevelInfo.addProjectedHierarchy(lowestProjectedLevel);

            if (correlateSet) {
                adjustedDfSet = MDXBuilder.correlateSetToLevels(factory, dfSet, lowestLevelInfo);
            }
        } else if (lowestFilterLevel.getIndex() > lowestProjectedLevel.getIndex()) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_MDFOrVDFWithContextFromLowerLevelThanProjDetails, projectedHierarchy.getV5UniqueName());
        }

        AbstractMDXSet countDfSet = null;
        if (correlateSet) {
            // Correlated sets are intersected with the descendants of the current member;
            // uncorrelated ones only with the current member.
            countDfSet = MDXBuilder.intersectSetWithDescendantsOfCurrentMember(factory, adjustedDfSet);
        } else {
            countDfSet = MDXBuilder.intersectSetWithCurrentMember(factory, adjustedDfSet);
        }

        MDXCount mdxCount = MDXBuilder.buildMDXCountExpr(factory, countDfSet, true);
        // Builds a comparison, with operator code 3, of the member count of the intersected set
        // against the numeric constant 0.
        MDXComparisonOperator compExpr = MDXBuilder.buildMDXComparisonExpr(factory, 3, mdxCount, MDXBuilder.buildMDXNumericConstant(factory, 0));

        return compExpr;
    }

}
