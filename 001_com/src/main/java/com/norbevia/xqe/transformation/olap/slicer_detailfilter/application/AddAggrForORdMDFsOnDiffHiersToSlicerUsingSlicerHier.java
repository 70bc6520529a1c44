/*
 * Handles an OR of member detail filters over different hierarchies when the slicer already holds
 * one member: apply builds an aggregation from the OR condition, wraps it in an "_MDF" calculated
 * member on the slicer member's hierarchy, and puts it in that member's place in the dimension
 * line tuple. If the aggregated set covers the hierarchy of the slicer's summary, the matching
 * crossjoin operand is replaced by a copy of the slicer summary set; otherwise the slicer member
 * joins the aggregation's context. passesNodeCondition guarantees the tuple shape and single
 * summary that apply's unchecked casts need. apply finally sets AggregationApplied to TRUE, which
 * makes the condition reject the node afterwards.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.List;

public final class AddAggrForORdMDFsOnDiffHiersToSlicerUsingSlicerHier extends Transformation {

	public AddAggrForORdMDFsOnDiffHiersToSlicerUsingSlicerHier() {
		mName = "Add Aggregation For ORd Member Detail Filters On Different Hierarchies To Slicer Using Slicer Hierarchy";		
		mPassNumbers = new int[1];
		mPassNumbers[0] = 18;

		mTypes = new int[1];
		mTypes[0] = OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.QTETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, final PlanningEnvironment env) {
		final IXQENodeFactory factory = env.getNodeFactory();
		
		MDXQuery mdxQuery = (MDXQuery) 
			node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
		// The casts and getChild(0) calls below rely on passesNodeCondition having found one tuple
		// with children on the dimension line and exactly one summary inside its first member.
		MDXTuple dimLineTuple = (MDXTuple) dimLine.getChild(0);
		
		if (!dimLineTuple.validateChildCategories()) {
			throw new XQERuntimeException();
		}
		
		// The first tuple member is the slicer member that the calculated member will replace; its
		// first projected hierarchy becomes the hierarchy of the new member.
		AbstractMDXMember dimLineMember = 
			(AbstractMDXMember) dimLineTuple.getChild(0);
		MDXHierInfo dimLineMemberHierInfo = dimLineMember.getHierarchyInfo();
		IHierarchy dimLineMemberHierarchy = 
			dimLineMemberHierInfo.getProjectedHierarchy(0);
	
		MDXOr dfORCondition = (MDXOr) node.getChild(0);
		// aggrExpr is a summary function whose child 0 is the set being aggregated; that set's
		// hierarchy info decides below which of the two branches runs.
		MDXSummaryFunction aggrExpr = DFSLAggrUtil.constructMDFAggregationCalc(factory, mdxQuery, dfORCondition);
		AbstractMDXSet aggrSet = (AbstractMDXSet) aggrExpr.getChild(0);
		MDXHierInfo aggrHierInfo = aggrSet.getHierarchyInfo();

		// Built on the slicer member's hierarchy so it can occupy the same tuple position, using
		// the cube calculation solve order.
		MDXCalculatedMemberReference cm = 
			MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, 
				dimLineMemberHierarchy, "_MDF", 
					aggrExpr, SolveOrderUtil.getCubeCalcSolveOrder());
		
		/* Check if aggregation is occurring over slicer hierarchy, and if 
		 * so, replace the relevant set with the slicer summary set.
		 */
		List<AbstractMDXNode> slicerSummaries = 
			dimLineMember.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, true, true, true, false, false);
		// Takes the first element; passesNodeCondition already stops on any count other than one,
		// and on an empty list next() would throw NoSuchElementException.
		MDXSummaryFunction slicerSummary = 
			(MDXSummaryFunction) slicerSummaries.iterator().next();
		AbstractMDXSet slicerSummarySet = (AbstractMDXSet) slicerSummary.getChild(0);
		MDXHierInfo slicerSummaryHierInfo = slicerSummarySet.getHierarchyInfo();
		IHierarchy slicerSummaryHierarchy = 
			slicerSummaryHierInfo.getProjectedHierarchy(0);
		
		// When the aggregated set covers the slicer hierarchy, the slicer's restriction is carried
		// into the aggregation by swapping the matching operand rather than by adding the member
		// to the context.
		if (aggrHierInfo.projectsHierarchy(slicerSummaryHierarchy)) {
			
			AbstractMDXSet currentSet = (AbstractMDXSet) aggrSet.getChild(0);
			AbstractMDXSet setToReplace = null;
			
			// This walks left-nested type-1030 sets, testing child 1 and then descending into
			// child 0. setToReplace starts as null and is set once a matching nested set is found.
			do {
				// For example, with CrossJoin(CrossJoin(A, B), C) and A on the slicer hierarchy: C
				// fails, child 0 is a crossjoin so the loop descends, B fails, A is not a
				// crossjoin and matches, so A becomes setToReplace.
				if (currentSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
					if (((AbstractMDXSet) currentSet.getChild(1)).getHierarchyInfo().projectsHierarchy(slicerSummaryHierarchy)) {
						setToReplace = (AbstractMDXSet) currentSet.getChild(1);
					} else if (currentSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
						currentSet = (AbstractMDXSet) currentSet.getChild(0);
					} else if (((AbstractMDXSet) currentSet.getChild(0)).getHierarchyInfo().projectsHierarchy(slicerSummaryHierarchy)) {
						setToReplace = (AbstractMDXSet) currentSet.getChild(0);
					} else {
						// Neither side of the innermost crossjoin matches, so the search ends
						// without a result.
						currentSet = null;
					}
				} else {
					if (currentSet.getHierarchyInfo().projectsHierarchy(slicerSummaryHierarchy)) {
						setToReplace = currentSet;
					} else {
						currentSet = null;
					}
				}
			} while ((setToReplace == null) && (currentSet != null));
			
			// The whole set projects the slicer hierarchy but no operand in the chain does; this
			// is treated as a structural error.
			if (setToReplace == null) {
				throw new XQERuntimeException();
			}
			
			// A deep copy is inserted, so the slicer summary's own set is not shared between two
			// parents.
			setToReplace.getParent().exchangeChildNode(setToReplace, 
				factory.deepCopyNode(slicerSummarySet), false);
				
		} else {
			// The slicer member is added to the aggregation's context instead, so its restriction
			// still reaches the calculation after the member is swapped out of the tuple.
			aggrExpr.addMemberToContext(factory, dimLineMember, false);
		}
		
		// Must come after the steps above, which still read from dimLineMember's subtree.
		dimLineTuple.exchangeChildNode(dimLineMember, cm);
			
		/* Mark node as having aggregation applied to it.
		 */
		node.setPropertyValue("AggregationApplied", Boolean.TRUE);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env) {		
		XQETrace trace = env.getTrace();
		
		// Same gating as the filter-hierarchy variant: a null or FALSE AggregationRequired rejects
		// the node, as does the AggregationApplied of TRUE that apply sets.
		Object flag = node.getPropertyValue("AggregationRequired");
		if (flag == null) {
			traceNodeCondition(false,
				"The target TNodeORdMDFsOnDiffHiers node has not yet been flagged as necessitating aggregation in the query.",
				trace);
			
			return false;
		} else if (flag == java.lang.Boolean.FALSE) {
			traceNodeCondition(false,
				"The query does not require aggregation for the target TNodeORdMDFsOnDiffHiers node.",
				trace);
			return false;
		} 
		
		flag = node.getPropertyValue("AggregationApplied");
		if (flag == java.lang.Boolean.TRUE) {
			
			// Aggregation has already been applied.
			
			traceNodeCondition(false,
				"Aggregation has already been applied for the target TNodeORdMDFsOnDiffHiers node.",
				trace);
			return false;
		}
		
		if (!node.validateChildCategories()) {
			traceNodeCondition(false,
				"The child categories of the target TNodeORdMDFsOnDiffHiers node are invalid.",
				trace);
			return false;
		}
		
		// Get the MdxQuery ancestor of node.
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		if (mdxQuery == null) {
			node.throwInternalError("Internal Error.");
		}
		
		// Slicer nodes must be processed before this transformation.
		if ((mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, false).length > 0) ||
			(mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY, false).length > 0)) {
			
			traceNodeCondition(false,
					"There are TNodeSlicerOnReferencedHierarchy or TNodeSlicerOnUnReferencedHierarchy nodes in the query that must be processed before this transformation can be applied.", trace);
			return false;
		}
		
		int[] mdfOnSingleAndUnRefHier = {
			OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY,
			OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY
		};
		
		IXQEQueryNode[] mdfs = mdxQuery.getDescendantsOfTypes(mdfOnSingleAndUnRefHier, false);
		
		// For all other MDFs in the query either
		// (a) aggregation has been applied or
		// (b) no aggregation is necessary.
		for (int i=0; i < mdfs.length; i++) {
			// Any MDF still waiting for aggregation, with a null flag or with TRUE but not yet
			// applied, holds this transformation back.
			flag = mdfs[i].getPropertyValue("AggregationRequired");
			if ((flag == java.lang.Boolean.FALSE) || 
				((mdfs[i].getPropertyValue("AggregationRequired") == java.lang.Boolean.TRUE) &&
				 (mdfs[i].getPropertyValue("AggregationApplied") == java.lang.Boolean.TRUE))) {
					// Ok to continue.
			} else {
				traceNodeCondition(false,
					"There is a TNodeMDFOnSingle(Unref)Hierarchy node in this query for which aggregation has not yet been applied.", trace);
				return false;
			}
		}
		
		/* Look for exactly one summary function on the DimensionLine 
		 * whose set argument projects over a single hierarchy.
		 */
		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
		// Each of these shapes would break apply's casts: the dimension line must hold exactly one
		// tuple child, and that tuple at least one child.
		if ((dimLine == null) ||
			(dimLine.getNumberChildren() != 1) ||
			(!dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) ||
			(((AbstractMDXNode) dimLine.getChild(0)).getNumberChildren() == 0)) {
			traceNodeCondition(false,
				"Either the MDXQuery does not have a DimensionLine node, the DimensionLine node does not have a single MDXTuple child node, or the MDXTuple node does not have any child nodes.", trace);
				return false;
		}
		
		MDXTuple dimLineTuple = (MDXTuple) dimLine.getChild(0);
		// Unlike the checks above, an invalid tuple throws here rather than returning false.
		dimLineTuple.throwOnInvalidChildCategories();
		
		AbstractMDXMember dimLineMember = 
			(AbstractMDXMember) dimLineTuple.getChild(0);
		
		List<AbstractMDXNode> slicerSummaries = 
			dimLineMember.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, true, true, true, false, false);
		
		// Zero summaries and several both stop here.
		if (slicerSummaries.size() != 1) {
			dimLineMember.throwInternalError("The DimensionLine contains more than one summary.");
		}
		
		MDXSummaryFunction slicerSummary = 
			(MDXSummaryFunction) slicerSummaries.iterator().next();
		AbstractMDXSet slicerSummarySet = (AbstractMDXSet) slicerSummary.getChild(0);
		MDXHierInfo slicerSummaryHierInfo = slicerSummarySet.getHierarchyInfo();
		
		// apply reads only getProjectedHierarchy(0) of this set, so a set over two or more
		// hierarchies is rejected.
		if (slicerSummaryHierInfo.getNumProjectedHierarchies() != 1) {
			traceNodeCondition(false,
				"The DimensionLine summary set projects more than one hierarchy.", trace);
			return false;
		}
		
		traceNodeCondition(true,
			"The DimensionLine projects a hierarchy that can be used to aggregate the values for members that belong to the hierarchies that are filtered by the target TNodeORdMDFsOnDiffHiers node.", trace);
		return true;
	}
}
