package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Applies an aggregation for a member detail filter by inserting a calculated
 * member on the hierarchy of the dimension line member into the dimension line.
 */
public final class AddAggrForMDFToSlicerUsingSlicerHier
	extends Transformation {


	/**
	 * Constructor.
	 */
	public AddAggrForMDFToSlicerUsingSlicerHier() {
		super();
		mName = "Add Aggregation For Member Detail Filter To Slicer Using Slicer Hierarchy.";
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

		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// The final argument true is passed to the reaggregation builder; the resulting IIF
		// becomes the body of the calculated member.
		MDXNumericIIF iifExpr =
			DFSLAggrUtil.buildMDFReaggregationExpression(
				factory, mdxQuery, (TNodeMDFOnSingleHierarchy)node, true);

		// Retrieve the hierarchy filtered by the target TNodeMDFOnSingleHierarchy
		// node.
		MDXHierInfo dfHierInfo =
			((AbstractMDXSet)node.getChild(0).getChild(0)).getHierarchyInfo();
		IHierarchy dfHierarchy = dfHierInfo.getProjectedHierarchy(0);

		// Get the dimension line tuple node and create one if it does not exist.
		MDXTuple dimLineTuple =
			DFSLAggrUtil.getCreateDimLineTuple(factory, mdxQuery);


		// Detach the first member of the dimension line tuple.
		AbstractMDXMember dimLineMember =
			(AbstractMDXMember)dimLineTuple.detachChild(0);

		// Add the member to the context dependency properties of any other
		// TNodeMDFOnSingleHierarchy and TNodeMDFMultiHierarchy nodes
		// that share the same member to ensure they all have the same
		// dependencies in the case that the member is not being filtered
		// by all of those nodes.
		DFSLAggrUtil.addMemberToContextDependentCompleteTuples(
			factory, mdxQuery, node, dimLineMember);

		// Add the member as one of the context members on the MDXNumericIIF node
		// so that the iif expression is valid.
		iifExpr.addMemberToContext(factory, dimLineMember, true);


		// The calculated member is placed on the hierarchy of the displaced member, not on the
		// filtered hierarchy, so the tuple keeps one member per hierarchy.
		IHierarchy dimLineMemberHierarchy =
			dimLineMember.getHierarchyInfo().getProjectedHierarchy(0);

		// Create new calculated member for the MDF IIF expression.
		MDXCalculatedMemberReference cm =
			MDXBuilder.buildMDXCalculatedMemberReference(
				factory,
				mdxQuery,
				dimLineMemberHierarchy,
				"_MDF",
				iifExpr,
				SolveOrderUtil.getCubeCalcSolveOrder());

		// Add the calculated member as the first child of the dimension line tuple.
		dimLineTuple.addChild(cm,0);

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

		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();

		MDXTuple dimLineTuple = null;
		IHierarchy mdfHierarchy = null;

		// Unlike the unreferenced-hierarchy variant, this one requires an existing, non-empty
		// tuple, because apply needs a member to replace.
		if ((dimLine == null) ||
				(dimLine.getNumberChildren() != 1) ||
				!(dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) ||
				(dimLine.getChild(0).getNumberChildren() == 0)) {
			traceNodeCondition(
				false,
				"Either the MDXQuery does not have a DimensionLine node, the " +
				"DimensionLine node does not have a single MDXTuple child node, " +
				"or the MDXTuple node does not have any child nodes.",
				trace);
			return false;
		} else {

			dimLineTuple = (MDXTuple)dimLine.getChild(0);

			// The filtered hierarchy must not already be projected on the
			// dimension line.
			MDXHierInfo mdfHierInfo =
				((AbstractMDXSet)node.getChild(0).getChild(0)).getHierarchyInfo();
			mdfHierarchy = mdfHierInfo.getProjectedHierarchy(0);
			MDXHierInfo dimLineHierInfo = dimLineTuple.getHierarchyInfo();
			// Here the test is for an exact hierarchy, while the reaggregation variant tests for
			// overlap.
			if (dimLineHierInfo.projectsHierarchy(mdfHierarchy)) {
				traceNodeCondition(
					false,
					"The target TNodeMDFOnSingleHierarchy node " +
					"is filtering a hierarchy that is already projected " +
					"on the dimension line.",
					trace);
				return false;
			}
		}

		// Do not apply if there is an existing aggregation calculation in DimensionLine
		List<AbstractMDXNode > slicerSets =
			dimLineTuple.getDescendantsOfCategory(
				OLAPNodeTypeEnum.ABSTRACT_MDX_SET, true, true, true, true, false);

		Iterator<AbstractMDXNode> it = slicerSets.iterator();
		while (it.hasNext()) {
			AbstractMDXSet slicerSet = (AbstractMDXSet) it.next();
			// Identity comparison with Boolean.TRUE matches only the canonical boxed TRUE; a
			// separately constructed Boolean would not match.
			if (slicerSet.getPropertyValue("DFSLAggrSet") == Boolean.TRUE &&
					slicerSet.getHierarchyInfo().projectsHierarchy(
						mdfHierarchy)) {
				traceNodeCondition(
					false,
					"The DimensionLine contains an aggregation calculation for " +
					"members in the same hierarchy as the detail filter.  The " +
					"ApplyAggrForMDFToSlicerUsingSlicerReAggr transformation " +
					"should be applied instead.",
					trace);
				// This is the exact opposite of the reaggregation transform's condition, so only
				// one of the two can apply to a given node.
				return false;
			}
		}

		traceNodeCondition(
			true,
			"The DimensionLine projects a hierarchy that can be used to aggregate " +
			"the values for members that belong to the hierarchy that is " +
			"filtered by the target TNodeMDFOnSingleHierarchy node.",
			trace);
		return true;
	}
}
