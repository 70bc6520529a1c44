package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reaggregates the result of a member detail filter condition by intersecting
 * the existing aggregated slicer sets on the same hierarchy as the detail
 * filter with the translated detail filter set.
 */
public final class AddAggrForMDFToSlicerUsingSlicerReAggr
	extends Transformation {

	/**
	 * Constructor.
	 */
	public AddAggrForMDFToSlicerUsingSlicerReAggr() {
		super();
		mName = "Add Aggregation For Member Detail Filter To Slicer Using Slicer Reaggregation.";
		mPassNumbers = new int[] { 18 };

		mTypes = new int[] {
				OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apply(
		IXQEQueryNode node,
		PlanningEnvironment environment) {
		IXQENodeFactory factory = environment.getNodeFactory();

		// The set is detached once, and only the first target receives it; each additional target
		// gets a deep copy, because a node can have only one parent.
		AbstractMDXSet aggregationSet =
			(AbstractMDXSet)DFSLAggrUtil.getSingleMDFAggregationSet(
				(TNodeMDFOnSingleHierarchy)node).detach();

		MDXQuery mdxQuery =
			(MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		MDXHierInfo dfInfo =
			((AbstractMDXSet)node.getChild(0).getChild(0)).getHierarchyInfo();
		IHierarchy dfHierarchy = dfInfo.getProjectedHierarchy(0);

		// Retrieve existing aggregated slicers.
		List<AbstractMDXNode> slicerReaggrSets =
			mdxQuery.getDimensionLine().getDescendantsOfCategory(
				OLAPNodeTypeEnum.ABSTRACT_MDX_SET, true, true, true, true, false);

		// Filter a list of slicers with the DFSLAggrSet and overlap property.
		List<AbstractMDXNode> targetSlicerSets =
			new ArrayList<AbstractMDXNode>();

		// Matches are collected before any change, because inserting intersect parents reshapes
		// the tree that the descendant list came from.
		Iterator<AbstractMDXNode> it = slicerReaggrSets.iterator();		
		while (it.hasNext()) {
			AbstractMDXSet slicerSet = (AbstractMDXSet) it.next();

			// Filter for DFSLAggrSet
			if (slicerSet.getPropertyValue("DFSLAggrSet") == Boolean.TRUE &&

					// Filter for slicers affected by the detail filter
					slicerSet.getHierarchyInfo().projectedHierarchiesOverlap(
							dfInfo)) {
				targetSlicerSets.add(slicerSet);
			}
		}

		// Intersect each of the target slicer sets with a separate copy
		// of the translated MDF set. 
		AbstractMDXSet targetSlicerSet = null;
		IXQEQueryNode copydfSet = null;
		// The first target uses the detached set itself; the others get deep copies.
		it = targetSlicerSets.iterator();
		while (it.hasNext()) {
			targetSlicerSet = (AbstractMDXSet) it.next();

			// Insert new intersect set parent node.
			MDXIntersect mdxIntersect =
				(MDXIntersect)factory.createNode(
					OLAPNodeTypeEnum.MDX_INTERSECT);

			// setAll(true) is applied to every intersect that is created.
			mdxIntersect.setAll(true);
			// Wraps the existing slicer set so that it becomes a child of the intersect, and the
			// filter set is then placed ahead of it.
			targetSlicerSet.insertParent(mdxIntersect);

			if (copydfSet == null) {
				// If no slicer set matches, aggregationSet stays detached and is never placed, yet
				// the MDFs are still flagged below.
				copydfSet = aggregationSet;
			} else {
				copydfSet = factory.deepCopyNode(aggregationSet);
			}
			
			// Add expression to the intersection set.
			mdxIntersect.addChild(copydfSet,0);
		}

		// These are fetched after the tree is rewritten, so the list reflects the query as it now
		// stands.
		List<TNodeAbstractMDXNode> tNodes =
			DFSLAggrUtil.getUnprocessedMDFsOnHierarchy(mdxQuery, dfHierarchy);

		// Set that the aggregation has been applied on each of the MDFs that get
		// handled by this transform so that they do not get processed by
		// subsequent transforms.
		DFSLAggrUtil.flagNodesWithAggregationApplied(tNodes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean passesNodeCondition(
		IXQEQueryNode node,
		PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();

		// Member detail filters are ready to be applied.
		if (!DFSLAggrUtil.isMDFReadyToBeApplied(
			(TNodeMDFOnSingleHierarchy)node)) {
			traceNodeCondition(
				false,
				"The member detail filter does not have required information. " +
				"BuildAggrForMDF and SetReaggregationHostProperty need to be " +
				"applied first.",
				trace);
			return false;
		}

		// The child categories of the target node must be valid.
		if (!node.validateChildCategories()) {
			traceNodeCondition(
				false,
				"The child categories of the target TNodeMDFOnSingleHierarchy " +
				"node are invalid.",
				trace);
			return false;
		}

		// The member detail filter must be set to be applied to the dimension line.
		String reaggrMethod =
			DFSLAggrUtil.getReaggregationHostName(
				(TNodeMDFOnSingleHierarchy)node);

		if (reaggrMethod.compareTo("reaggregationHostDimensionLine") != 0) {
			traceNodeCondition(
				false,
				"The member detail filter is not set to be applied to dimension line.",
				trace);
			return false;
		}

		// The MDXQuery node should be set as an ancestor.
		MDXQuery mdxQuery =
			(MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		if (mdxQuery == null) {
			node.throwInternalError("Internal Error.");
		}

		// Must have a prior aggregation calculation applied in a slicer.

		// Retrieve existing slicer nodes.
		List<AbstractMDXNode> slicerSets = null;
		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
		if (dimLine != null) {
			slicerSets = dimLine.getDescendantsOfCategory(
			OLAPNodeTypeEnum.ABSTRACT_MDX_SET, true, true, true, true, false);
		}

		// A null list here means there is no dimension line, which falls through to the failure
		// trace.
		if (slicerSets != null) {
			// Retrieve the hierarchy to which the detail filter applies.
			MDXHierInfo mdfHierInfo = 
				((AbstractMDXSet)node.getChild(0).getChild(0)).getHierarchyInfo();

			// Look for a slicer that has the DFSLAggrSet property
			// set to true and overlaps with the target hierarchy.
			Iterator<AbstractMDXNode> it = slicerSets.iterator();
			while (it.hasNext()) {
				AbstractMDXSet slicerSet = (AbstractMDXSet) it.next();
				if (slicerSet.getPropertyValue("DFSLAggrSet") == Boolean.TRUE) {
					MDXHierInfo slicerSetHierInfo = slicerSet.getHierarchyInfo();
					if (slicerSetHierInfo.projectedHierarchiesOverlap(
								mdfHierInfo)) {
						traceNodeCondition(
							true,
							"The DimensionLine contains an aggregation calculation " +
							"for members in the same hierarchy as the detail filter.",
							trace);
						// The first matching slicer set is enough; apply later intersects every
						// match, not just this one.
						return true;
					}
				}
			}
		}

		traceNodeCondition(
			false,
			"Either DimensionLine is empty, or it does not contain an aggregation " +
			"calculation for members in the same hierarchy as the detail " +
			"filter.",
			trace);
		return false;
	}
}
