package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.ast.olap.TNodeSortItem;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public class ConvertV5ValueSetSortToTNodeSort extends AbstractV5ToCogMDXTransformation
{

	public ConvertV5ValueSetSortToTNodeSort()
	{
		mName = "Convert Sorted V5ValueSet To TNodeSort."; //$NON-NLS-1$
		mPassNumbers = new int [] {3};
		mTypes = new int []{V5NodeTypeEnum.VALUESET};

	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{

		String sValueSet = node.getPropertyValue("name").toString(); //$NON-NLS-1$
		// A name containing "_rm_" means the sort items are discarded and no sort node is built.
		int idx = sValueSet.indexOf("_rm_"); //$NON-NLS-1$
		
		if (idx != -1)
		{
			// Value sets named with "_rm_" only drop their sort items.
			IXQEQueryNode[] v5SortItemNodes = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.SORTITEM);
			for (IXQEQueryNode sortItem : v5SortItemNodes)
			{
				node.detachChild(sortItem);
			}

			return;
		}

		
		IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
		
		IXQEQueryNode sortTarget = node.getChild(0);
		
		// Descends only through single-child nodes of type 1039 and stops at the first
		// member-category node; a sort target of that category is a single member, so its sort
		// items are dropped instead of sorted.
		while (sortTarget != null && sortTarget.getType() == OLAPNodeTypeEnum.MDX_SET && sortTarget.getNumberChildren() == 1)
		{
			sortTarget = sortTarget.getChild(0);		// Walk down single-child wrappers until an MDX set is found.
			if (sortTarget.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
				break;
		}
		
		// Assumes child 0 exists; a null from the loop would throw here.
		if (sortTarget.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
		{
			IXQEQueryNode[] sortItemNodes = node.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
			for (int i = 0; i < sortItemNodes.length; i++)
				sortItemNodes[i].detach();
			return;
		}
		
			
		// Create TNodeSort node.
		TNodeSort tNodeSort = (TNodeSort)nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_SORT);
		// The sort node is inserted above the first set-coercible child only; passesNodeCondition
		// guarantees one exists.
		for(int iNode = 0; iNode < node.getNumberChildren(); ++iNode)
		{
			if(node.getChild(iNode).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
			{
				node.getChild(iNode).insertParent(tNodeSort);
				break;
			}
		}
		// Tranfer property values to the sort node.
		tNodeSort.setRefDataItemProperty((String)node.getPropertyValue("refDataItem")); //$NON-NLS-1$
		tNodeSort.setPropertyValue("name", node.getPropertyValue("name")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Create a TNodeSortItem node for each V5SortItem node and add it to the TNodeSOrt node.
		IXQEQueryNode[] v5SortItemNodes = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.SORTITEM);
		for(int i = 0; i < v5SortItemNodes.length; i++)
		{
			V5SortItem v5SortItemNode = (V5SortItem)v5SortItemNodes[i];
			TNodeSortItem tNodeSortItem = (TNodeSortItem)nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_SORTITEM);
			// The sort expression is moved, not copied, into the new sort item, before the V5 item
			// is detached below.
			if( v5SortItemNode.getNumberChildren() > 0 )
			{
				v5SortItemNode.getChild(0).move(tNodeSortItem);
			}
			
			tNodeSortItem.setSortOrder(v5SortItemNode.getPropertyValue("sortOrder").toString()); //$NON-NLS-1$
			tNodeSortItem.setRefDataItem(v5SortItemNode.getPropertyValue("refDataItem").toString()); //$NON-NLS-1$
			tNodeSortItem.setMetadata((IMetadata)v5SortItemNode.getPropertyValue("metadata")); //$NON-NLS-1$

			tNodeSort.addChild(tNodeSortItem);
			// Overwritten for each item, so the sort node keeps the edge ID of the last sort item.
			tNodeSort.setPropertyValue("edgeID", v5SortItemNode.getPropertyValue("edgeID")); //$NON-NLS-1$ //$NON-NLS-2$
		
			String nullsPlacement = (String) v5SortItemNode.getPropertyValue("nullPlace"); //$NON-NLS-1$
			if(nullsPlacement != null)
			{
				tNodeSortItem.setPropertyValue("nullsPlacement", nullsPlacement); //$NON-NLS-1$
			}
			
			node.detachChild(v5SortItemNode);
		}
	}


	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		XQETrace xqeTrace = planningEnvironment.getTrace();
		
		// Checks that the V5ValueSet node has one or more sort items.
		//
		IXQEQueryNode[] v5SortItemNodes = node.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
		if(v5SortItemNodes.length == 0)
		{
			traceNodeCondition(false, "The V5ValueSet node does not have any V5SortItem child nodes.", xqeTrace); //$NON-NLS-1$
			return false;
		}
		
		// Does the V5ValueSet have a report summary ancestor?
		IXQEQueryNode[] reportSummaryAncestors = node.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
		if(reportSummaryAncestors.length != 0)
		{
			traceNodeCondition(false, "V5ValueSet is a descendant of a Report Summary", xqeTrace); //$NON-NLS-1$
			return false;
		}
		
		// Checks that the V5ValueSet node has a MDX node under it to sort.
		//
		int iNode = 0;
		for(iNode = 0; iNode < node.getNumberChildren(); ++iNode)
		{
			if(node.getChild(iNode).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
				break;
		}
	    if(iNode >= node.getNumberChildren())
		{
			traceNodeCondition(false, "V5ValueSet does not have a child MDX node coercable to set.", xqeTrace); //$NON-NLS-1$
			return false;
		}
		
	    // Checks that all of the V5SortItem nodes do not have unresolved V5 expression.
	    for(int i = 0; i < v5SortItemNodes.length; i++)
		{
	    	// Every sort item needs an MDX expression as child 0, because apply moves that child
	    	// into the new sort item.
	    	if(v5SortItemNodes[i].getNumberChildren() == 0 || !v5SortItemNodes[i].getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
	    	{
				traceNodeCondition(false, "At least one of the V5SortItem nodes has an unresolved V5 expression.", xqeTrace); //$NON-NLS-1$
				return false;
	    	}
		}
		
		traceNodeCondition(true, "The V5ValueSet node has at least one V5SortItem child node.", xqeTrace); //$NON-NLS-1$
		return true;

	}
}
