/*
 * Replaces a bound data item reference inside a detail filter or slicer of an RQP-manageable DMR
 * query with the expression of the data item it refers to. passesNodeCondition accepts the node
 * only when the filter or the referenced data item contains a member unique name and the data
 * item's first child is an EXPRESSION with exactly one child. apply relies on that shape when it
 * reads getChild(0).getChild(0).
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class ReplaceDIRefWithMUNinSlicerDetailFilter extends Transformation{
	public ReplaceDIRefWithMUNinSlicerDetailFilter() {
		mName = "Solves MUN based data item references in slicer/detail filter.";
		mPassNumbers = new int[] {5};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE};
	}

	// REPLACES DMR BOUND DATA ITEM REFERENCE WITH THE MUN IF IT IS THE ONLY USE OF IT IN QUERY
	// OTHERWISE REPLACES DMR BOUND DATA ITEM REFERENCE WITH A COPY OF MUN
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		IXQEQueryNode dataItem = ((V5BoundDataItemReference)node).getRefDataItem();

		V5Query query = DMRUtilities.findQuery(node);

		// References are counted by object identity against the referenced data item across the
		// whole query, so equal but distinct data items are not counted.
		IXQEQueryNode[] dataRefs = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, true);
		int foundRefs = 0;
		for(int i=0; i<dataRefs.length; i++){
			if(((V5BoundDataItemReference)dataRefs[i]).getRefDataItem()==dataItem){
				foundRefs++;
			}
    	}

		IXQEQueryNode[] member = dataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);

		// Example: one reference and one MUN in the data item moves the expression in and removes
		// the now unused data item; two references give each its own deep copy, so the data item
		// stays valid for the other.
		if(foundRefs==1 && member.length==1){
			node.exchange(dataItem.getChild(0).getChild(0).detach());
			dataItem.extract();
		} else {
			node.exchange(nodeFactory.deepCopyNode(dataItem.getChild(0).getChild(0)));
		}
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();

		IXQEQueryNode filter = node.getAncestorOfTypes(new int[] {V5NodeTypeEnum.DETAILFILTER, V5NodeTypeEnum.V5_SLICER});
		if(filter == null) {
			traceNodeCondition(false, "The MUN is not within a detail filter or slicer.", trace);
			return false;
		}

    	V5Query query = DMRUtilities.findQuery(node);

        if(!query.isDMRtoRQP()) {
            traceNodeCondition(false, "Query is not a DMR query manageable by RQP.", environment.getTrace());
            return false;
        }

		IXQEQueryNode[] memberF = filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME , false);
		IXQEQueryNode[] memberR = ((V5BoundDataItemReference)node).getRefDataItem().getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME , false);

		// The node passes if either the filter or the referenced data item holds a MUN.
		if(memberF.length == 0 && memberR.length == 0) {
			traceNodeCondition(false, "The filter has no MUN based encodings.", environment.getTrace());
			return false;
		}

		IXQEQueryNode reference = ((V5BoundDataItemReference)node).getRefDataItem();

		// Only an EXPRESSION wrapping a single child is accepted, matching the two-level child
		// access in apply.
		if(reference.getChild(0).getType() == V5NodeTypeEnum.EXPRESSION && reference.getChild(0).getNumberChildren() == 1) {
			return true;
		}
		else {
			traceNodeCondition(false, "The data item reference is not replaced.", trace);
			return false;
		}
	}
}
