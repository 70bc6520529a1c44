package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.List;

/**
 * Rewrites a member detail filter on one hierarchy into an _MDF calculated member on the dimension
 * line, built on the query's unreferenced hierarchy. It applies only when the dimension line is
 * absent or holds a single empty tuple.
 */
public final class AddAggrForMDFToSlicerUsingUnrefHier extends Transformation {

	public AddAggrForMDFToSlicerUsingUnrefHier() {
		mName = "Add Aggregation For Member Detail Filter To Slicer Using Unreferenced Hierarchy.";
		
		mPassNumbers = new int[1];
		mPassNumbers[0] = 18;

		mTypes = new int[1];
		mTypes[0] = OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.QTETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(final IXQEQueryNode node, final PlanningEnvironment env) {
		// Assumes passesNodeCondition has already returned true, so the MDXQuery ancestor and the
		// unreferenced hierarchy are both non-null here.
		final IXQENodeFactory factory = env.getNodeFactory();
		
		// Obtain the containing MDXQuery node from node.
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// Obtain the aggregate set used for aggregating the member detail filter.
		AbstractMDXSet aggregationSet = (AbstractMDXSet) DFSLAggrUtil.getSingleMDFAggregationSet((TNodeMDFOnSingleHierarchy) node).detach();
		
		// Wrap the member detail filter condition into a NumericIIF.
		MDXNumericIIF iifExpr = 
			DFSLAggrUtil.buildMDFReaggregationExpression(factory, mdxQuery, aggregationSet, true);
		
		// Get the unreferenced hierarchy.
		IHierarchy unusedHier = mdxQuery.getUnreferencedHierarchy();
		
		// Build an MDXDefaultMember expression to be placed in the FilterOn context.
		MDXDefaultMember mdxDefaultMember = MDXBuilder.buildMDXDefaultMemberExpr(factory, unusedHier);
		
		// Use utility to copy default member to the context of all the MDFs on this
		// dimension, except the mdf in current transform.
		DFSLAggrUtil.addMemberToContextIndependentSets(factory, mdxQuery, node, mdxDefaultMember);

		/* 
		 * Add the default member to the context 
		 * of the iifExpr to guarantee that 
		 * the iifExpr is not seen as independent.
		 */
		iifExpr.addMemberToContext(factory, mdxDefaultMember, true);
		
		// Build an _MDF calculated member using the unused hierarchy.
		MDXCalculatedMemberReference cm = 
			MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, unusedHier, 
					"_MDF", iifExpr, 
					SolveOrderUtil.getCubeCalcSolveOrder());
		

		// Fetches the dimension line tuple, creating it when the query has none, because
		// passesNodeCondition also accepts a query without one.
		MDXTuple dimLineTuple = DFSLAggrUtil.getCreateDimLineTuple(factory, mdxQuery);
		
		// Add the _MDF calculated member reference to the dimension line.
		dimLineTuple.addChild(cm);

		// Obtain the filter hierarchy.
		MDXHierInfo dfHierInfo = ((AbstractMDXSet) (node.getChild(0).getChild(0)))
				.getHierarchyInfo();
		// Only the first projected hierarchy of the filter set is used to find the sibling filters
		// to flag.
		IHierarchy dfHierarchy = dfHierInfo.getProjectedHierarchy(0);
		
		// Get the unprocessed MdfOnSingleHierarchy nodes corresponding to the
		// same filter hierarchy.
		List<TNodeAbstractMDXNode> tNodes = DFSLAggrUtil
				.getUnprocessedMDFsOnHierarchy(mdxQuery, dfHierarchy);
		
		// Flag each of these nodes as already processed.
		DFSLAggrUtil.flagNodesWithAggregationApplied(tNodes);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env) {		
		XQETrace trace = env.getTrace();
		
		// Requires the aggregation set and reaggregation host to be set first, because apply reads
		// both through DFSLAggrUtil.
		if (!DFSLAggrUtil.isMDFReadyToBeApplied((TNodeMDFOnSingleHierarchy) node)) {
			traceNodeCondition(false,
				"The member detail filter does not have required information. " +
				"BuildAggrForMDF and SetReaggregationHostProperty need to be " +
				"applied first.", trace);
			return false;
		}
		
		// Only filters whose host is the dimension line qualify. Any other host value rejects the
		// node.
		if (!node.validateChildCategories()) {
			traceNodeCondition(false,
					"The child categories of the target TNodeMDFOnSingleHierarchy node are invalid.", trace);
			return false;
		} else if (DFSLAggrUtil.getReaggregationHostName(
				(TNodeMDFOnSingleHierarchy) node)
				.compareTo("reaggregationHostDimensionLine") != 0) {
			traceNodeCondition(false,
					"The member detail filter is not set to be applied to dimension line.", trace);
			return false;
		} 
		
		// Get the MdxQuery ancestor of node.
		MDXQuery mdQuery = 	(MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		if (mdQuery == null) {
			// A missing MDXQuery ancestor is an internal error, not a failed condition.
			node.throwInternalError("Internal Error.");
		}
		
		MDXDimensionLine dimLine = mdQuery.getDimensionLine();
		
		if ((dimLine != null) && (dimLine.getNumberChildren() > 0)) {
			
			// A dimension line holding a single empty tuple counts as unused. Any other content
			// means the sibling slicer-hierarchy transformations should handle the node.
			if ((dimLine.getNumberChildren() == 1) 
		          && dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)
		          && (dimLine.getChild(0).getNumberChildren() == 0)) {
				// Continue...
			} else {
				traceNodeCondition(false,
					"The query has a  DimensionLine node that has a single MDXTuple child node with at least one child node.  " +
					"Either the ApplyAggrForMDFToSlicerUsingSlicerHier transformation or the ApplyAggrForMDFToSlicerUsingSlicerReAggr transformation should be applied instead.", trace);
				return false;
			}

		}	
		
		IHierarchy unusedHier = mdQuery.getUnreferencedHierarchy();
		
		// A missing unreferenced hierarchy throws instead of returning false, so the planner stops
		// with an unsupported-query error rather than trying another transformation.
		if ( unusedHier == null ) {
			throw new XQEOlapUnsupportedQueryException(
					XQEMessageKeys.PLN_TransformationFailNoUnrefHier,
					mName, XQEIntegerPool.getInteger(node.getId()).toString());
		}
		else {
			traceNodeCondition(true,
					"There is an unreferenced hierarchy available that can be used to create a calculated member on the DimensionLine.", trace);
		}

		return true;
	}
}
