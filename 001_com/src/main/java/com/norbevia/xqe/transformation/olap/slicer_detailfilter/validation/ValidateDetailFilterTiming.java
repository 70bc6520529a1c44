/*
 * Decides whether a detail filter's auto-aggregation timing must be flipped, and rejects some
 * filters outright. passesNodeCondition does all the checking: with post-aggregation timing it
 * looks for unreferenced or unprojected hierarchies and for filter members below the projected
 * detail levels; with pre-aggregation timing it looks for value filters and hierarchy-correlated
 * member filters. Each true result also appends a warning response message at the same severity.
 * apply only inverts the post-aggregation flag on the node, so it does no checking of its own.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleUnrefHierarchy;
import com.norbevia.xqe.ast.olap.TNodeORdMDFsAndVDFs;
import com.norbevia.xqe.ast.olap.TNodeORdMDFsOnDiffHiers;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * Checks whether a detail filter can be applied with its current auto aggregation timing and,
 * if not, toggles the timing.
 */
public final class ValidateDetailFilterTiming extends Transformation {

	public ValidateDetailFilterTiming() {
		mName = "Validate Detail Filter Timing.";
		mPassNumbers = new int[] {9};
		// Covers single-hierarchy, unreferenced-hierarchy, OR'd member, OR'd member-and-value, and
		// value detail filter nodes; each of them is cast to TNodeAbstractDetailFilter below.
		mTypes = new int[] {OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY,
                                OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY,
                                OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS,
                                OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS,
                                OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER
		};
	}

	/**
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	    throws XQEOlapUnsupportedQueryException {
	     
	    TNodeAbstractDetailFilter tNode = (TNodeAbstractDetailFilter)node;
	    // Flipping rather than setting a fixed value means that applying this twice to one node
	    // restores the original timing.
	    tNode.setPostAutoAggregation(!tNode.getPostAutoAggregation());	    

	}

	/**
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
	    XQETrace trace = environment.getTrace();
		// Called before the casts and child accesses below, which assume the expected child
		// layout.
		node.throwOnInvalidChildCategories();

		// All warnings appended by this check use this single severity.
		int severityOfMessage = 1;
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        TNodeAbstractDetailFilter tNode = (TNodeAbstractDetailFilter) node;
        
        // True means the filter is currently set to run after auto aggregation; the else branch
        // handles the before-aggregation case.
        if (tNode.getPostAutoAggregation()) {
            // An unreferenced hierarchy can never be projected, so it is toggled without further
            // checks.
            if (tNode.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY) {
                IHierarchy hierarchy = ((TNodeMDFOnSingleUnrefHierarchy) tNode).getMDFHierarchy();
                environment.getResponseMessageFolder().appendPlanningResponseMessage(
                        new ResponseMessage(severityOfMessage, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                                            XQEMessageKeys.WRN_PostAutoAggregationMDF, hierarchy.toString()));
                traceNodeCondition(true, "Cannot have a post auto aggregation detail filter on an unreferenced hierarchy.", trace);
                return true;
            }
            else if (tNode.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY) {
                IHierarchy hierarchy = ((TNodeMDFOnSingleHierarchy) tNode).getMDFHierarchy();
            
                // *****  Handle case of post auto aggregation being on a hierarchy not projected  ***** //
                if (!mdxQuery.getHierarchyInfo().projectsHierarchy(hierarchy)) {
                    environment.getResponseMessageFolder().appendPlanningResponseMessage(
                            new ResponseMessage(severityOfMessage, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                                                XQEMessageKeys.WRN_PostAutoAggregationMDF, hierarchy.toString()));
                    traceNodeCondition(true, "Cannot have a post auto aggregation detail filter on the unprojected hierarchy " + hierarchy, trace);
                    return true;
                }
            
                // Only check further if the filter timing is not reportDetails
                String timing = tNode.getPostAutoAggregationTiming(mdxQuery);
                // With 'reportDetails' timing the level comparison below is skipped, so only the
                // projection check above applies.
                if (!timing.equals("reportDetails")) {
                    // *****  Handle case of the filter containing members below the projected details  ***** //
                    MDXLevelInfo levelInfo = mdxQuery.getLevelInfo();
                    ILevel lowestProjectedLevel = levelInfo.getLowestProjectedLevel(hierarchy);
                    // The filter's member set is read as the second child of the node's first
                    // child; the cast assumes that child is a set.
                    AbstractMDXSet dfSet = (AbstractMDXSet) tNode.getChild(0).getChild(1);
                    MDXLevelInfo dfLevelInfo = dfSet.getLevelInfo();
                    ILevel lowestFilterLevel = dfLevelInfo.getLowestProjectedLevel(hierarchy);
                    // A higher level index means a deeper level. For example, with the lowest
                    // projected level at index 2 and the filter reaching index 3, 3 > 2, so the
                    // timing is toggled. If either level is null, no comparison is made.
                    if (lowestFilterLevel != null && 
                        lowestProjectedLevel != null &&
                        lowestFilterLevel.getIndex() > lowestProjectedLevel.getIndex()) {
                        environment.getResponseMessageFolder().appendPlanningResponseMessage(
                                new ResponseMessage(severityOfMessage, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                                                    XQEMessageKeys.WRN_PostAutoAggregationMDFLevelBelowDetails, hierarchy.toString()));
                        traceNodeCondition(true, "Cannot have a post auto aggregation detail filter where the context " +
                                                 "in the " + hierarchy + " hierarchy in the filter contains members from levels " +
                                                 "below those of the projected details.", trace);
                        return true;
                    }

                }
            }
        }
        else {
            // Set only inside the correlation scan below, and read afterwards to choose the
            // hierarchical filter warning.
            IHierarchy projectedParentChildHierarchy = null;
            // Non-null correlated hierarchies mark a hierarchical member detail filter; the value
            // is cleared below once a correlated hierarchy is found.
            boolean correlateHierarchyDF = tNode.getCorrelatedHierarchies() != null;

            // Check for hierarchical member detail filters that won't execute correctly before auto aggregation.
            if (tNode.getType() != OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER &&
                correlateHierarchyDF) {
                
                // Stays null for unreferenced-hierarchy filters, which skips the correlation scan.
                MDXHierInfo hierInfo = null;
                if (tNode.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY) {
                    hierInfo = new MDXHierInfo();
                    // A single-hierarchy filter gets a fresh info object holding just its own
                    // hierarchy, so the scan sees exactly one hierarchy.
                    hierInfo.appendProjectedHierarchy (((TNodeMDFOnSingleHierarchy) tNode).getMDFHierarchy());
                }   
                else if (tNode.getType() == OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS) {
                    hierInfo = ((TNodeORdMDFsOnDiffHiers) tNode).getMDFHierarchyInfo();
                }
                else if (tNode.getType() == OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS) {
                    hierInfo = ((TNodeORdMDFsAndVDFs) tNode).getMDFHierarchyInfo();
                }
                
                if (hierInfo !=null) {
                    // Counts the filter hierarchies that the node does not correlate, including
                    // measures hierarchies.
                    int notCorrHierCount = 0;
                    for (IHierarchy hierarchy : hierInfo.getProjectedHierarchies()) {
                        // Measures hierarchies count toward notCorrHierCount but are never
                        // recorded as correlated.
                        if (hierarchy.getDimension().isMeasuresDimension()) {
                            notCorrHierCount++;
                            continue;
                        }
                        
                        // Remember a hierarchy that the filter correlates.
                        if (tNode.doCorrelate(hierarchy)) {
                            correlateHierarchyDF = false;
                            // If several hierarchies are correlated, the last one found is the
                            // one reported.
                            projectedParentChildHierarchy = hierarchy;
                        }
                        else {
                            notCorrHierCount++;
                        }
                    }
                    // A correlated hierarchy together with any other counted hierarchy cannot
                    // be handled by toggling the timing, so the query is rejected.
                    if (projectedParentChildHierarchy != null && notCorrHierCount > 0) {
                        // Example: a filter over Measures and one correlated hierarchy gives a
                        // count of 1 with a correlated hierarchy found, so it throws. If the
                        // filter covers only the correlated hierarchy, the count is 0 and
                        // processing falls through to the warning further down.
                        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedComplexFilterWithHMDF, projectedParentChildHierarchy.toString());
                    }
                }
            }
            
            // Unlike member detail filters, value detail filters cannot be applied before auto aggregation.
            if (tNode.getType() == OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER ||
                tNode.getType() == OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS) {
                environment.getResponseMessageFolder().appendPlanningResponseMessage(
                        new ResponseMessage(severityOfMessage, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                                            XQEMessageKeys.WRN_BeforeAutoAggregationVDF));
                traceNodeCondition(true, "A value detail filter cannot be applied before auto aggregation.", trace);
                return true;
            }
            else if (projectedParentChildHierarchy != null && tNode.getCorrelatedHierarchies() != null) {
                environment.getResponseMessageFolder().appendPlanningResponseMessage(
                        new ResponseMessage(severityOfMessage, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                                            XQEMessageKeys.WRN_BeforeAutoAggregationHDF, projectedParentChildHierarchy.toString()));
                traceNodeCondition(true, "A member detail filter on a hierarchy cannot be applied before auto aggregation.", trace);
                return true;
            }
        }

        // Trace
        traceNodeCondition(false, "The detail filter has a valid timing.", trace);
		// Returns false when the timing is already acceptable, including post-aggregation OR'd
		// filters and value filters, which no post-aggregation check handles.
		return false;
	}

}
