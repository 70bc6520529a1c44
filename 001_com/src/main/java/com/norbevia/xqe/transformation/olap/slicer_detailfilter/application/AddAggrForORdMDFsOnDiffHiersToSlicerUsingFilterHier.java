/*
 * Decides whether an OR of member detail filters spanning several hierarchies may be handled on
 * the slicer through a filter hierarchy; the work lies in passesNodeCondition, which is offered
 * TNodeORdMDFsOnDiffHiers nodes in pass 18. The checks run in order: the node must carry
 * AggregationRequired of TRUE and no AggregationApplied of TRUE, no slicer T-nodes may remain, and
 * every single-hierarchy MDF must be settled. It then collects the filtered hierarchies absent
 * from the edges, drops those projected by the dimension line tuple, and succeeds only if any
 * remain.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Set;

/**
 * Transformation to re-aggregate orD member detail filters that filter over different hierarchies using a filter hierarchy.
 *
 */
public final class AddAggrForORdMDFsOnDiffHiersToSlicerUsingFilterHier extends Transformation {

	/**
	 * Constructs an AddAggrForORdMDFsOnDiffHiersToSlicerUsingFilterHier object.
	 */
	public AddAggrForORdMDFsOnDiffHiersToSlicerUsingFilterHier() {
		mName = "Add Aggregation For ORd Member Detail Filters On Different Hierarchies To Slicer Using Filtered Hierarchy";		
		mPassNumbers = new int[1];
		mPassNumbers[0] = 18;

		// Only nodes of this single type reach the condition, which, together with
		// validateChildCategories, is what lets node.getChild(0) be cast to MDXOr below.
		mTypes = new int[1];
		mTypes[0] = OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS;
	}

	/**
	 * Makes no change to the query.
	 *
	 * @param node  the specific node function on.
	 * @param env   the planning environment.
	 */
	@Override
	public void apply(IXQEQueryNode node, final PlanningEnvironment env) {
		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env) {		
		XQETrace trace = env.getTrace();
		
		// The flags are compared by identity with the Boolean constants, so a missing property
		// (null) and FALSE each reject the node, while TRUE falls through to the next check.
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
		
		// A node already marked as aggregated is skipped, so the checks cannot pass twice for the
		// same node.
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
		
		// Get the MdXQuery ancestor of node.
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
			// An MDF passes when it needs no aggregation or has already had it applied; a null
			// AggregationRequired, or TRUE without AggregationApplied, blocks this transformation
			// until those nodes are handled.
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
		
		// Collects hierarchies filtered by the OR operands that no edge references; the set keeps
		// a hierarchy filtered by two operands only once.
		Set<IHierarchy> hierarchyCandidates = new HashSet<IHierarchy>();
		Set<IHierarchy> hierarchiesReferencedOnEdges = 
			mdxQuery.getReferencedHierarchiesOnEdges();
		
		MDXOr dfORCondition = (MDXOr) node.getChild(0);
		
		AbstractMDXBooleanExpression[] orConditionOperands = 
			dfORCondition.getAssociativeOperands(false);
		
		/* First look in the MemberDetailFilter.
		 */
		for (int i=0; i < orConditionOperands.length; i++) {
			
			// Each operand must be an IN whose child 1 is the filter set; any other shape throws
			// instead of rejecting the node.
			if (orConditionOperands[i].getType() != OLAPNodeTypeEnum.COGMDX_IN) {
				throw new XQERuntimeException();
			}
			if (!orConditionOperands[i].validateChildCategories()) {
				throw new XQERuntimeException();
			}
			
			AbstractMDXSet filterSet = 
				(AbstractMDXSet) orConditionOperands[i].getChild(1);
			// Only the first projected hierarchy of each filter set is considered.
			IHierarchy hierarchy = 
				filterSet.getHierarchyInfo().getProjectedHierarchy(0);
			
			if (!hierarchiesReferencedOnEdges.contains(hierarchy)) {
				hierarchyCandidates.add(hierarchy);
			}
		}
		
		/* Then remove any that are on the dimension line.
		 */
		MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
		
		if ((dimLine != null) && (dimLine.getNumberChildren() > 0)) {
		
			// An empty tuple leaves the candidates as they are; otherwise child 0 is cast to
			// MDXTuple and every hierarchy it projects is removed, with only child 0 examined.
			if ((dimLine.getNumberChildren() == 1) 
		          && dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)
		          && (dimLine.getChild(0).getNumberChildren() == 0)) {
				// An empty tuple projects no hierarchies.
			} else {
				
				MDXHierInfo dimLineHierInfo = 
					((MDXTuple) dimLine.getChild(0)).getHierarchyInfo();
				for (int i=0; i < dimLineHierInfo.getNumProjectedHierarchies(); i++) {
					hierarchyCandidates.remove(dimLineHierInfo.getProjectedHierarchy(i));
				}
			}
		}
		
		/* If we still have a non-empty list then it is ok.
		 */
		if (hierarchyCandidates.size() > 0) {
			// For example, with IN filters on Product and Region, Product on an edge and an empty
			// dimension line tuple, the candidates end as {Region} and the condition passes.
			traceNodeCondition(false,
				"The TNodeORdMDFsOnDiffHiers contains a filter condition on a hierarchy that is not referenced in the edges of the MDXQuery and that is not projected by the MDXDimensionLine.", trace);
			return true;
		}
		
		traceNodeCondition(false,
			"The TNodeORdMDFsOnDiffHiers does not contain a filter condition on a hierarchy that is not referenced in the edges of the MDXQuery and that is not projected by the MDXDimensionLine.", trace);
		 
		return false;
	}

}
