package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleUnrefHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.List;

/**
 * Applies an aggregation on a single unreferenced hierarchy for a member detail
 * filter condition that is set to be applied to the dimension line by inserting
 * a calculated member with the aggregate summary function on the target
 * hierarchy into the dimension line tuple.
 */
public final class AddAggrForMDFOnUnrefHierToSlicer
	extends Transformation {

	/**
	 * Constructor.
	 */
	public AddAggrForMDFOnUnrefHierToSlicer() {
		super();
		mName = "Add Aggregation For Member Detail Filter On Unreferenced Hierarchy To Slicer.";
		// All three of these slicer aggregation transforms run in pass 18, so only their node
		// conditions and the applied flag keep them from handling the same filter twice.
		mPassNumbers = new int[] { 18 };

		mTypes = new int[] {
				OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apply(
		IXQEQueryNode node,
		PlanningEnvironment environment) {
		IXQENodeFactory factory = environment.getNodeFactory();

		// The node condition has already confirmed that this ancestor exists.
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		MDXHierInfo dfInfo =
			((AbstractMDXSet)node.getChild(0).getChild(0)).getHierarchyInfo();
		// Only the first projected hierarchy is used; both this lookup and the MDF list assume the
		// set projects a single hierarchy.
		IHierarchy dfHierarchy = dfInfo.getProjectedHierarchy(0);

		// Get the MDFs that will be processed by this transform.
		List<TNodeAbstractMDXNode> tNodes =
			DFSLAggrUtil.getUnprocessedMDFsOnHierarchy(mdxQuery, dfHierarchy);

		// Detach the aggregation set from the translated MDF node.
		AbstractMDXSet dfSet =
			(AbstractMDXSet)DFSLAggrUtil.getSingleMDFAggregationSet(
				(TNodeMDFOnSingleUnrefHierarchy)node).detach();

		// Create aggregation expression: AGGREGATE(DFSet).
		MDXSummaryFunction aggrExpr =
			(MDXSummaryFunction)factory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
		aggrExpr.setSummaryType(MDXSummaryFunctionTypeEnum.AGGREGATE);
		aggrExpr.addChild(dfSet);

		// Create new calculated member for the aggregation expression.
		MDXCalculatedMemberReference cm =
			MDXBuilder.buildMDXCalculatedMemberReference(
				factory,
				mdxQuery,
				dfHierarchy,
				"_MDF",
				aggrExpr,
				SolveOrderUtil.getCubeCalcSolveOrder());

		// Get the dimension line tuple node and create one if it does not exist.
		MDXTuple dimLineTuple =
			DFSLAggrUtil.getCreateDimLineTuple(factory, mdxQuery);

		// When the tuple holds exactly one member, that member is moved inside the AGGREGATE as
		// its second argument, so the aggregate is evaluated in the member's context rather than
		// lost when the calculated member takes its slot.
		if (dimLineTuple.getNumberChildren() == 1) {
			// Runs before the detach so that a malformed tuple raises an error before anything is
			// removed from it.
			dimLineTuple.throwOnInvalidChildCategories();
			IXQEQueryNode dimLineMember = dimLineTuple.detachChild(0);

			// Cast the dimension line member as an MDX value numeric when needed.
			dimLineMember =
				MDXBuilder.coerceToNumericValueExpression(
					(AbstractMDXMember)dimLineMember, factory);

			// The dimension line member is added after dfSet, so the set stays the first argument
			// of AGGREGATE.
			aggrExpr.addChild(dimLineMember);
		}

		// Add calculated member to dimension line tuple.
		dimLineTuple.addChild(cm);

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

		// Member detail filter is ready to be applied.
		if (!DFSLAggrUtil.isMDFReadyToBeApplied(
				(TNodeMDFOnSingleUnrefHierarchy)node)) {
			traceNodeCondition(
				false,
				"The member detail filter does not have required information. " +
				"BuildAggrForMDFOnUnrefHier and SetReaggregationHostProperty " +
				"need to be applied first.",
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
				(TNodeMDFOnSingleUnrefHierarchy)node);

		// compareTo throws if the host name is null, so the readiness check above must run first.
		if (reaggrMethod.compareTo("reaggregationHostDimensionLine") != 0) {
			traceNodeCondition(
				false,
				"The member detail filter is not set to be applied to " +
				"dimension line.",
				trace);
			return false;
		}

		MDXQuery mdxQuery =
			(MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		if (mdxQuery == null) {
			// This is expected to throw, so the dimension line code below never sees a null query.
			node.throwInternalError("Internal Error.");
		}

		// Check for slicer nodes that must be processed first.
		if (mdxQuery.getDescendantsOfTypes(
			new   int[] {
					OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY,
					OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY,
					OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY,
					OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY },
			false).length > 0) {
			// Any of these slicer node types still in the query blocks this transform, so the
			// dimension line is in its final shape before a calculated member is added to it.
			traceNodeCondition(
				false,
				"There are TNodeSlicer nodes in the query that must be " +
				"processed before this transformation can be applied.",
				trace);
			return false;
		}

		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
		MDXTuple dimLineTuple = null;

		// A missing dimension line is allowed because apply creates one; one that exists must hold
		// exactly one tuple.
		if (dimLine != null) {
			if ((dimLine.getNumberChildren() != 1) ||
					!(dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))) {
				traceNodeCondition(
					false,
					"The DimensionLine node does not contain a single " +
					"MDXTuple child node.",
					trace);
				return false;
			} else {
				dimLineTuple = (MDXTuple)dimLine.getChild(0);
			}
		}

		// The filtered hierarchy must not already be projected on the dimension line.
		if (dimLineTuple != null) {
			MDXHierInfo dimLineTupleHierInfo =
				dimLineTuple.getHierarchyInfo();
			// Here the hierarchy comes from child 1 of the CogMDXIn, while apply reads child 0 of
			// child 0.
			CogMDXIn cogMDXIn = (CogMDXIn)node.getChild(0);
			MDXHierInfo dfSetHierInfo =
				((AbstractMDXSet)cogMDXIn.getChild(1)).getHierarchyInfo();
			// An overlap of any projected hierarchy is enough to reject, not just an exact match.
			if (dfSetHierInfo.projectedHierarchiesOverlap(dimLineTupleHierInfo)) {
				traceNodeCondition(
					false,
					"The first child of the target TNodeMDFOnSingleUnrefHierarchy " +
					"node is a condition on a hierarchy that is already projected " +
					"on the dimension line.",
					trace);
				return false;
			}
		}

		traceNodeCondition(
			true,
			"The first child of the target TNodeMDFOnSingleUnrefHierarchy " +
			"node is a condition on a hierarchy that is not already projected " +
			"on the dimension line.",
			trace);
		return true;
	}
}
