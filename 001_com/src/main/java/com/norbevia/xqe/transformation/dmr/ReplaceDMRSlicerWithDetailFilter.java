package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InExpression;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Converts a simple slicer of a DMR query manageable by RQP into detail filters
 * on the query, one per slicer member set.
 */
public class ReplaceDMRSlicerWithDetailFilter
extends Transformation {

	public ReplaceDMRSlicerWithDetailFilter() {
		super();
		mName = "ReplaceDMRSlicerWithDetailFilter.";
		mPassNumbers = new int[] { 7 };
		mTypes = new int[] { V5NodeTypeEnum.V5_SLICER };
	}

	/*
	 * Transform a V5slicer into a V5DetailFilter. 
	 * 
	 * The filter is an in-expression: <hierarchy> in (<mun>...).  
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
		V5Query query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);


		for (IXQEQueryNode child : node.getChildren()) {
			IHierarchy hierarchy = null;
			// Each slicer child gets its own set and IN expression, so each member set becomes a
			// separate detail filter.
			V5SetFunction setExpr = (V5SetFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
			V5InExpression inExpr = (V5InExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
			// No error checking - its assumed that we are doing the conversion because the slicer is a simple slicer value.
			List<IXQEQueryNode> memberRefs = child.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
			for (IXQEQueryNode memberRef : memberRefs) {
				if (hierarchy == null) {
					// The hierarchy of the first member is used for the whole set; the condition
					// check has already required a simple set.
					hierarchy = ((V5BoundMemberUniqueName) memberRef).getHierarchy();
				}
				// detach the member and move to the in expr.
				setExpr.addChild(memberRef.detach());
			}
			// only do the conversion if we have an hierarchy
			if (hierarchy != null) {
				V5BoundModelIdentifier hierExpr = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
				hierExpr.setMetadata(hierarchy);
				hierExpr.setIdentifier(hierarchy.getV5UniqueName());
				if (hierarchy instanceof HierarchyWrapper) {
					hierExpr.setPropertyValue("isMetadataWrapped", Boolean.TRUE); 
				}
				inExpr.addChild(hierExpr);
				inExpr.addChild(setExpr);
				V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
				// The filter is applied before auto-aggregation and marked as coming from a DMR
				// slicer.
				detailFilter.setPostAutoAggregation(false);
				detailFilter.setPropertyValue("dmrSlicer", Boolean.TRUE);
				detailFilter.addChild(inExpr);
				query.addChild(detailFilter);
			} 
		}
		// The slicer is removed even when some children produced no filter.
		node.detach();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();

		V5Query query = DMRUtilities.findQuery(node);

		if (!query.isDMRtoRQP()) {
			traceNodeCondition(false, "Query is not a DMR query manageable by RQP.", environment.getTrace());
			return false;
		}

		for (IXQEQueryNode child : node.getChildren()) {
			if (child.getType() != V5NodeTypeEnum.SLICERMEMBERSET) {
				// Any slicer child other than a member set is treated as an invalid element and
				// fails the whole query instead of just skipping the conversion.
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, child.getNodeTypeName(), node.getNodeTypeName());
			}
			// Simple slicer. Get the member.
			// When that is done, change the slicer into a 
			// detailfilter, with a in-expression - slicer set
			// And Set looks like: <hier> in (<mun>...)

			// Check for a simple set of members.
			List<IXQEQueryNode> memberRefs = child.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
			if (memberRefs.size() == 0) {
				traceNodeCondition(false, "The slicer memberset has no data item or MUN.", environment.getTrace());
				return false;
			}

			// First check that it is a simple set of members.
			for (IXQEQueryNode memberRef : memberRefs) {
				// check for invalid parents. If we have something other than this child here
				// then its not a simple set.
				if ( (memberRef.getParent() != child)  &&
						(memberRef.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN)  &&
						(memberRef.getParent().getType() != V5NodeTypeEnum.DATAITEM)
						) {
					traceNodeCondition(false, "This is not a simple set of members.", environment.getTrace());
					return false;
				}
				// All simple slicers are sets of members. We do not do measures.
				IHierarchy hier =  ((V5BoundMemberUniqueName) memberRef).getHierarchy();
				// Measures are not members of a dimension that can be filtered in detail, so their
				// presence blocks the conversion.
				if (hier.getDimension().isMeasuresDimension()) {
					traceNodeCondition(false, "There is measure in the slicer.", environment.getTrace());
					return false;
				}
			} // for memberRef

			// the remaining wrapping nodes must also be directly nested
			int[] types = {V5NodeTypeEnum.DATAITEM, V5ExpNodeTypeEnum.V5_EXP_SET_FCN};
			// Wrapper nodes must also be nested only within the member set or other wrappers,
			// otherwise they hide a more complex expression.
			IXQEQueryNode[] itemRefs = child.getDescendantsOfTypes(types,false);
			for (IXQEQueryNode memberRef : itemRefs) {
				// check for invalid parents. If we have something other than this child here
				// then its not a simple set.
				if ( (memberRef.getParent() != child)  &&
						(memberRef.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN)  &&
						(memberRef.getParent().getType() != V5NodeTypeEnum.DATAITEM)
						) {
					traceNodeCondition(false, "This is a complex slicer memberset.", environment.getTrace());
					return false;
				}
			} // for memberRef
		}
		// We are OK. 
		traceNodeCondition(true, "V5Slicer in DMR query will be converted to a V5DetailFilter.", trace);
		return true;
	}
}
