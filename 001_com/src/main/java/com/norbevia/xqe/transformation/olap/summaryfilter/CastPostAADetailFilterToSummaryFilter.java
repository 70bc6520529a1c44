package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXMemberSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Transformation to convert (post) autoagg detail filters to summary filters in the MDX query.
 * Member detail filters on a single hierarchy become member summary filters, other detail filters
 * become simple summary filters.
 */
public final class CastPostAADetailFilterToSummaryFilter extends Transformation {

   /** 
    * This indicates if we have converted the detail filter to summary filter from 
    * CastPostAADetailFilterToSummaryFilter transformation (upgraded from VDF)
    */
   public static final String PROP_BOOLEAN_FROM_UPGRADED_VALUE_DETAIL_FILTER = "fromUpgradedVDF";

   /**
    * Constructor
    */
   public CastPostAADetailFilterToSummaryFilter() {
      // Runs in pass 17 on both filter tnode types: 1093 is a member detail filter on a single
      // hierarchy, 1095 any other detail filter.
      mName = "Cast Post Auto Aggregate Detail Filter to Summary Filter.";
      mPassNumbers = new int[] { 17 };
      mTypes = new int[] { OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY };
   }

   /**
    * Only called once passesNodeCondition has confirmed a post auto-aggregation filter with
    * reportDetails timing.
    */
   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

      IXQENodeFactory factory = environment.getNodeFactory();

      // node initially is a detail filter, either a member detail filter on a single hierarchy
      // or another detail filter;
      // convert to CogMDXMemberSummaryFilter or a simple summary filter respectively
      IXQEQueryNode summaryFilter = null;

      // A member detail filter keeps its correlated hierarchies on the new member summary filter
      // (1174); other filters become a plain summary filter (1011) with nothing copied.
      if (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY) {
         summaryFilter = factory.createNode(OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER);
         // Copy correlated hierarchies over to newly created filter
         TNodeAbstractDetailFilter tNode = (TNodeAbstractDetailFilter) node;
         ((CogMDXMemberSummaryFilter) summaryFilter).addCorrelatedHierarchies(tNode.getCorrelatedHierarchies());
      } else {
         summaryFilter = factory.createNode(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER);
      }
      
      // Indicate that the scope should default to detail data (as the post autoagg detail filter was)
      summaryFilter.setPropertyValue("defaultScope", 
                                     "detail");
      
      // Indicate that this SF was upgraded from a VDF
      summaryFilter.setPropertyValue(PROP_BOOLEAN_FROM_UPGRADED_VALUE_DETAIL_FILTER, Boolean.TRUE);
      
      // Swap out the nodes
      node.exchange(summaryFilter, true);
   }

   /**
    * Checks run in order; the first failing one is traced and returns false, so the node stays a
    * detail filter.
    */
   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

      XQETrace trace = environment.getTrace();
      MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      TNodeAbstractDetailFilter tNode = (TNodeAbstractDetailFilter) node;

      // Bail if the detail filter wasnt applied post-AA
      if (!tNode.getPostAutoAggregation()) {
         traceNodeCondition(false, "The Detail Filter timing is before auto aggregation.", trace);
         return false;
      }
      
      // Bail if timing wasnt set to Report Details
      String timing = tNode.getPostAutoAggregationTiming(mdxQuery);
      // A post-AA filter whose timing differs from "reportDetails" is left as a detail filter.
      if (!timing.equals("reportDetails")) {
         traceNodeCondition(false, 
                            "The Detail Filter post auto aggregation timing is not set to 'reportDetails'", trace);
         return false;
      }
      
      // Bail if the query does not project at least one non measure hierarchy
      MDXEdge[] edges = mdxQuery.getEdges();
      boolean queryProjectsNonMeasureHierarchy = false;
      // The loop does not stop early; any edge projecting a non-measure hierarchy is enough.
      for (int i=0; i < edges.length; i++) {
         MDXHierInfo edgeHierInfo = edges[i].getHierarchyInfo();
         if (edgeHierInfo.getNumberOfNonMeasureHierarchiesProjected() != 0) {
            queryProjectsNonMeasureHierarchy = true;
         }
      }
      if (!queryProjectsNonMeasureHierarchy) {
         traceNodeCondition(false, "The edges of the MDXQuery do not project any non-Measure hierarchies.", trace);
         return false;
      }

      // For member detail filters on a single hierarchy:
      //   - Bail if the query does not project the filter hierarchy
      //   - Bail if the query does not project any detail sets on the filter hierarchy
      if (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY) {
         // Bail if the query does not project the filter hierarchy
         TNodeMDFOnSingleHierarchy tNodeMDF = (TNodeMDFOnSingleHierarchy) node;
         // For 1093 the filter hierarchy must be projected, and must have at least one group-nest
         // top-most set, otherwise a member summary filter would have no sets to act on.
         if (!mdxQuery.getHierarchyInfo().projectsHierarchy(tNodeMDF.getMDFHierarchy())) {
            traceNodeCondition(false, 
                               "The MDXQuery does not project the hierarchy " + tNodeMDF.getMDFHierarchy(), trace);
            return false;
         }
         
         // The hierarchy projected, but is it projected as a detail?
         // Bail if the query does not project any sets on the filter hierarchy
         IHierarchy filterHierarchy = tNodeMDF.getMDFHierarchy();
         List<AbstractMDXSet> detailSets = 
            DistributeMemberSummaryFilter.getGroupNestTopMostSets(mdxQuery, filterHierarchy, null);
         if (detailSets.isEmpty()) {
            traceNodeCondition(false, 
                               "The MDXQuery does not project any sets in hierarchy " + filterHierarchy.getUniqueName(),
                               trace);
            return false;
         }
      }

      // For the other detail filters, do not convert the detail filter to a summary filter
      // when the query runs directly against a BW database.
      if (node.getType() == OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER) {
         Object applyBWDBOnly = mdxQuery.getPropertyValue("applyBWDBOnlyTransformation");
         // Compares against the Boolean.TRUE instance by reference.
         if ((applyBWDBOnly != null) && (applyBWDBOnly == Boolean.TRUE)) {
            traceNodeCondition(false, "The MDXQuery is directly against BW database. ", trace);
            return false;
         }
      }
      
      traceNodeCondition(true, "The detail filter can be replace with a summary filter.", trace);
      return true;

   }

}
