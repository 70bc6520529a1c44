package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * This transformation clone V5DataItem for GroupBody and GroupSort.</BR>
 * This transformation work with V5ValueSet and it decides if a grouped value is
 * needed by a property within GroupBody or GroupSort, but other ValueSets use
 * same expression without property.</BR>
 * For example: </BR>
 * 1. ValueSet1 (refItems1, grSorts1, grBodys1), ValueSet1 has only one dimension.
 * 2. ValueSet2 (refItems2, grSorts2, grBodys2), ValueSet2 is child of ValueSet1 and
 *    it has only one dimension.
 * 3. ValueSet3, ValueSet3 is on same level as ValueSet1 and it has only one dimension.
 * 
 * dataItemA is only used in ValueSet2 and ValueSet3, it can not be merged with ValueSet1.
 * dataItemB is used in ValueSet1, ValueSet2 and ValueSet3, dataItemB also has order by property.
 * So we need duplicate dataItemB with different name, one for ValueSet1 orderby and the other
 * for ValueSet2, ValueSet3 and other ValueSets on same level, which can be merged with
 * ValueSet1.
 */
public final class CloneV5DataItemForGroupBodySort extends Transformation
{
	/**
	 * Runs only in pass 5 and only on nodes of type 101057, which apply casts to V5ValueSet;
	 * passesNodeCondition must hold first.
	 */
	public CloneV5DataItemForGroupBodySort()
	{
		mName = "Clone V5DataItem for GroupBody and GroupSort.";
		mPassNumbers = new int[] { 5 };
		mTypes = new int[] { V5NodeTypeEnum.VALUESET };
	}

	/**
	 * The pattern of the tree that this transformation rewrites looks like this:
	 *    ValueSet
	 *       |
	 *    DataItemRefs,                                  DataItem1
	 *    GroupSort(DataItem1), GroupBody(DataItemRefs1) DataItem2
	 *    ValueSet                                       =>
	 *       |
	 *    DataItemRefs,
	 *    GroupBody(DataItemRefs2)
	 *    ValueSet
	 *       |
	 *    DataItemRefs,
	 *    GroupSort(DataItem2), GroupBody(DataItemRefs3)
	 * 
	 * DataItem1 is used as an order by property for ValueSet,
	 * and DataItem1 is used by other ValueSets, we have to duplicate it, merge
	 * one of the clone with the ValueSet.
	 * 
     * @param node - A node to transform.
     * @param environment - A PlanningEnvironment.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        V5ValueSet valueSet = (V5ValueSet) node;
		String refDataItem = valueSet.getRefDataItemProperty();
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        // Assumes a query result definition ancestor exists; passesNodeCondition only returns true
        // when it does, so no null check is made here.
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node.
        			getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        V5Query v5Query = v5QRD.getV5Query();
        V5Selection selection = v5Query.getV5Selection();
        
        // A TreeSet keeps names unique and sorted, so each item is cloned at most once per pass
        // and in a stable order.
        TreeSet<String> itemsInBodySort = new TreeSet<String>();
        // collect order by items and grouped items in current level
        TabStreamUtil.collectItemsInGroupBodySort(node, itemsInBodySort);

        ArrayList<IXQEQueryNode> childrenSameItem = new ArrayList<IXQEQueryNode>();
        // Child ValueSets sharing this refDataItem are renamed together with this node, so they
        // keep pointing at the same clone.
        TabStreamUtil.getChildrenValueSetSameRefItem(node.getParent(), node, 
        		refDataItem, childrenSameItem);
        // collect order by items and grouped items for children nodes also
        for (IXQEQueryNode c : childrenSameItem)
        {
        	TabStreamUtil.collectItemsInGroupBodySort(c, itemsInBodySort);
        }
        
        // if order by item is used in other ValueSets, we have to duplicate
        // it with a different name
		for (String item : itemsInBodySort)
		{
			// This repeats the test from passesNodeCondition per item; only items also used
			// outside this node and its same-item children are cloned.
			if (dataItemUsedInOtherValueSet(node, childrenSameItem, item, v5QRD))
        	{
        		// find the dataItem based on the refItem name
        		V5DataItem dataItem = 
        			selection.getDataItemByRefName(item);
        		// make a deep copy of this dataItem
        		V5DataItem clonedItem = (V5DataItem) 
        			nodeFactory.deepCopyNode(dataItem);
        		
        		// change the name in the cloned V5DataItem
        		String newItemName = item + valueSet.getNameProperty();
        		// The clone name is the item name followed by this ValueSet's name, e.g. item
        		// "Year" in ValueSet "VS1" gives "Year" + "VS1". The original stays under its old
        		// name for the other ValueSets.
        		clonedItem.setNameProperty(newItemName);
        		// save old name
        		clonedItem.setPropertyValue(
        				"orgName", item);
        		// append new DataItem to V5 selection node
        		selection.addChild(clonedItem);
        		// change items in GroupBody & GroupSort
        		updateGroupBodySortReference(node, item, newItemName);
        		// change items in GroupBody & GroupSort for children nodes
        		for (IXQEQueryNode c : childrenSameItem)
                {
        			// Must run after the clone is added, so every renamed reference points at an
        			// item that already exists in the selection.
        			updateGroupBodySortReference(c, item, newItemName);
                }
        	}
		}
	}

	/**
	 * Update the reference name of GroupBody and GroupSort of ValueSet, 
	 * replaces oldName with newName.
	 * 
	 * @param valueSet a node in the tree which is V5ValueSet
	 * @param oldName old name to be replaced in <i>valueSet</i>
	 * @param newName new name to be set in <i>valueSet</i>
	 */
	protected void updateGroupBodySortReference(IXQEQueryNode valueSet, 
			String oldName, String newName)  
	{
		// change name in GroupBody
		IXQEQueryNode[] groupBodys = valueSet.getChildrenOfType(
				V5NodeTypeEnum.GROUPBODY);
		// Only direct GroupBody children are visited; GroupBody nodes deeper in nested ValueSets
		// are left for their own ValueSet.
		for (IXQEQueryNode aBody : groupBodys)
		{
			V5GroupBody groupBody = (V5GroupBody) aBody;
			IXQEQueryNode[] refItems = groupBody.getChildrenOfType(
					V5NodeTypeEnum.DATAITEMREF);
			for (IXQEQueryNode aItem : refItems)
			{
				V5DataItemRef ref = (V5DataItemRef) aItem;
				String refName = ref.getDataItemRefProperty();
				// The match is exact and case-sensitive; a null ref name here would throw.
				if (refName.equals(oldName))
				{
					// save the old name
					ref.setPropertyValue(
							"orgName", refName);
					// save new name
					ref.setPropertyValue(
							"refDataItem", newName);
				}
			}
		}
		
		// change name in GroupSort
		IXQEQueryNode[] sorts = valueSet.getChildrenOfType(
				V5NodeTypeEnum.SORTITEM);
		for (IXQEQueryNode aSort : sorts)
		{
			V5SortItem sortItem = (V5SortItem) aSort;
			String refName = sortItem.getRefDataItem();
			// Unlike GroupBody refs, the sort item is given only the new name, with no orgName
			// saved.
			if (refName.equals(oldName))
			{
				// save the new name
				sortItem.setPropertyValue(
						"refDataItem", newName);
			}
		}
	}
	
    /**
     * This method is here to check the QueryResultDefinition
     * and the ValueSet for some characteristics to see whether
     * or not to apply the transformation.
     * 
     * @param node - a V5ValueSet.
     * @param environment - a PlanningEnvironment.
     * @return boolean True if the tests pass and thus the transformation
     *         should be applied, False if not.
     */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		boolean status = false;
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) 
			node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		
		if (v5QRD != null && v5QRD.getPropertyValue(
				"tabstreamDefinition") != null)
		{
			// if the group body exists in current ValueSet and has the same
			// dimension as the value set of parent ValueSet, then this 
			// transformation can not be appiled. 
			String refDataItem = ((V5ValueSet) node).getRefDataItemProperty();
	        // Compares with the grandparent, the enclosing ValueSet; if it uses the same data
	        // item, this node is skipped entirely.
	        boolean duplicateDimension = TabStreamUtil.useSameDataItemAsParent(
	        		refDataItem, node.getParent().getParent());
	        
	        if (!duplicateDimension)
	        {
		        TreeSet<String> itemsInBodySort = new TreeSet<String>();
		        // collect order by items and grouped items in current level
		        TabStreamUtil.collectItemsInGroupBodySort(node, itemsInBodySort);
		
		        ArrayList<IXQEQueryNode> childrenSameItem = new ArrayList<IXQEQueryNode>();
		        TabStreamUtil.getChildrenValueSetSameRefItem(node.getParent(), node, 
		        		refDataItem, childrenSameItem);
		        // collect order by items and grouped items for children nodes also
		        for (IXQEQueryNode c : childrenSameItem)
		        {
		        	TabStreamUtil.collectItemsInGroupBodySort(c, itemsInBodySort);
		        }

		        if (!itemsInBodySort.isEmpty())
				{
					// if order by item is used in other ValueSets, we have to 
		        	// duplicate it with a different name
					for (String item : itemsInBodySort)
					{
						// The loop does not break early; status only becomes true, so the result
						// is the same either way.
						if (dataItemUsedInOtherValueSet(node, childrenSameItem, item, v5QRD))
			        	{
							status = true;
			        	}
					}
				}
	        }
		}
		
		if (status)
		{
			traceNodeCondition(status, ("need to clone V5DataItem for " + 
					"GroupBody and GroupSort."), trace);
		} else
		{
			traceNodeCondition(status,("V5DataItems for GroupBody and " + 
					"GroupSort are not used by other ValueSets."), trace);
		}
		return status;
	}
	
	/** 
	 * Checks if the V5DataItem is used in other ValueSets in current 
	 * V5QueryResultDefinition. The V5DataItem is specified by the reference
	 * name.
	 * 
     * @param node - A node to transform.
     * @param childrenSameItem children ValueSet using same V5DataItem as node
     * @param item reference name of V5DataItem
     * @param v5QRD V5QueryResultDefinition node
     * @return true if other ValueSets use the same V5DataItem as node
	 */
	protected boolean dataItemUsedInOtherValueSet(IXQEQueryNode node,
			ArrayList<IXQEQueryNode> childrenSameItem, String item,
			IXQEQueryNode v5QRD)
	{
		// check if dataItem is used by other ValueSets which are on same level
		// but not child nodes of current ValueSet
    	IXQEQueryNode[] valueSets = v5QRD.getDescendantsOfType(
    			V5NodeTypeEnum.VALUESET, false);
    	for (IXQEQueryNode valueSet : valueSets)
    	{
    		// This node and its same-item children are excluded, because they are the ValueSets
    		// that get renamed to the clone.
    		if (!valueSet.equals(node) && !childrenSameItem.contains(valueSet))
    		{
    			String refDataItemName = ((V5ValueSet) valueSet).
    									getRefDataItemProperty();
    			// A ValueSet whose own refDataItem equals the item counts as a use, as well as one
    			// that groups or sorts by it.
    			if (refDataItemName.equals(item))
    			{
    				return true;
    			}
    			// also check if the item is used as GroupBody or GroupSort for
        		// other ValueSet.
    			TreeSet<String> itemsInBodySort = new TreeSet<String>();
    			TabStreamUtil.collectItemsInGroupBodySort(valueSet, 
    						itemsInBodySort);
    			if (itemsInBodySort.contains(item))
    			{
    				return true;
    			}
    		}
    	}
    	return false;
	}
}
