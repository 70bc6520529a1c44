/*
 * Drops sort items in a tabular stream result definition when they sort on the same data item as
 * the value set of an enclosing edge group. passesNodeCondition does all of the checking, and
 * apply only detaches the node.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *         Remove groupSort referencing the same V5DataItem as its ancestor valueSet in 
 *         tabular stream case.
 */
public final class RemoveGroupSortSameAsAncestorValueSet extends Transformation
{
	/**
	 * Runs on sort item nodes in planning pass 3.
	 */
	public RemoveGroupSortSameAsAncestorValueSet()
	{
		mName = "Remove groupSort referencing the same V5DataItem as the ancestor V5ValueSet.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5NodeTypeEnum.SORTITEM };
	}

	/**
	 * Remove the node
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		node.detach();
	}

	/* 
	 * Only sort items inside a tabular stream result definition are checked.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition)node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		// Only result definitions that carry the 'tabstreamDefinition' property qualify. Any other
		// sort item, including one outside a result definition, is kept.
		if (v5QRD != null && v5QRD.getPropertyValue("tabstreamDefinition") != null)
		{
			status = sortItemReferenceSameV5DataItemAsAncestorValueSet(node);
		}

		if(status)
		{
			traceNodeCondition(status, "need to remove the useless sort item.", trace);
		}
		else
		{
			traceNodeCondition(status, "can't remove sort item.", trace);
		}
		return status;
	}
	
	protected boolean sortItemReferenceSameV5DataItemAsAncestorValueSet(IXQEQueryNode node)
	{
	    String refName = ((V5SortItem)node).getRefDataItem();
	    // A sort item that is not inside any edge group never matches.
	    IXQEQueryNode currentEdgeGroup = node.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
	    if(currentEdgeGroup == null)
	    {
	        return false;
	    }
	    // The search starts above the sort item's own edge group, so that group's value set is not
	    // compared. For example, for a sort on 'Year' in edge group B nested in A, the method
	    // returns true only when A, or a group above A, has a first value set that references
	    // 'Year'.
	    IXQEQueryNode ancestorEdgeGroup = currentEdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
	    while(ancestorEdgeGroup != null)
	    {
	        V5ValueSet valueSet = (V5ValueSet) ancestorEdgeGroup.getFirstChildByType(V5NodeTypeEnum.VALUESET);
	        if(valueSet.getRefDataItemProperty().equals(refName))
	        {
	            return true;
	        }
	        ancestorEdgeGroup = ancestorEdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
	    }
	    return false;
	}
}
