package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/*
 * A list of sort items
 */
public class RQPSortList extends RQPNode
{
	public static RQPSortList create(PlanningEnvironment env)
	{
		RQPSortList sortList = (RQPSortList)env.getNodeFactory().createNode(RQPNodeTypeEnum.RQPSORTLIST);
		
		return sortList;
	}
	
	RQPSortList()
	{
	}

	@Override
	public int getType()
	{
		return RQPNodeTypeEnum.RQPSORTLIST;
	}
	
	/*
	 * Looks for a sort item whose first child (the DataItemSelfRef) has a
	 * 'name' matching the string passed in, and returns that child
	 */
	public RQPNode findDataItemSelfRef(String name)
	{
		for (int i = 0 ; i < this.getNumberChildren(); i ++)
		{
			RQPNode sortItem = (RQPNode)this.getChild(i);
			// Every child is assumed to be a sort item with at least one child; an empty sort item
			// would fail here.
			RQPNode dataItemSelfRef = (RQPNode)sortItem.getChild(0);

			// Only the first match is returned, so with duplicate names the earliest sort item
			// wins; null means no match.
			if (dataItemSelfRef.getName().equals(name))
			{
				return dataItemSelfRef;
			}
		}
		
		return null;
	
	}

	public void addChildOfExplicitSort(IXQEQueryNode newChild)
	{
		// We need to find an index to place the new explicit sort in
		// the sort list that preserves the order of the existing explicit
		// or level key sorts.
		// This index is the one immediately after the last such item
		// in the sort list. If there were none in the sort list,
		// this index is 0, the index of the first regular sort item.
		
		IXQEQueryNode origChildren [] = this.getChildren();
		int indexOfExplicitSort = -1;
		
		int i;
		// Scanning from the end finds the last explicit or level key item. For example, if items 0
		// and 1 are explicit and item 2 is regular, the index is 1 and the new child goes in at 2.
		for( i = origChildren.length - 1 ; i >= 0 ; --i)
		{
			// The presence of either property counts, whatever its value; a false value still
			// marks the item.
			if( (null != origChildren[i].getBooleanPropertyValue(RQPSortItem.PROP_LEVEL_KEY)) ||
			   (null != origChildren[i].getPropertyValue(RQPSortItem.PROP_EXPLICIT_SORT)) )
			{
				indexOfExplicitSort = i;
				break;
			}
		}
		// we have the last explicit sort index, so add the newChild after it
		this.addChild(newChild, indexOfExplicitSort + 1);
	}
}
