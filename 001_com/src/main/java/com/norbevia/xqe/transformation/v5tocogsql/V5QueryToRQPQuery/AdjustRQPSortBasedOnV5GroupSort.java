package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSortItem;
import com.norbevia.xqe.ast.rqp.RQPSortList;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

public class AdjustRQPSortBasedOnV5GroupSort extends RQPTransformation
{
    public static final String STR_NULL_FIRST = "first";
    public static final String STR_NULL_LAST = "last";
    
    
         
    /** Creates a new instance of the class */
    public AdjustRQPSortBasedOnV5GroupSort()
    { 
        mName = "Adjusts the RQPSort based on the V5 <groupSort>";
        mPassNumbers = new int[] {19};
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
        mTypes = new int[] {V5NodeTypeEnum.EDGE};
    }
    
    /**
     * This method applies the transformation
     * 
     * The steps are :
     * 1) Find the RQPSort.  The RQPSort can get a sort list created from V5 aggregation sort and/or
     * V5 GroupSort.  Since V5 GroupSort can be a mixture of layout attached to value set as well as non-layout
     * group sort item a new RQPSortList is built by
     * stepping through the V5 value sets anchoring off of a group sort  and adding the RQPSortItem's in group
     * sort order.  
     * Next, any remaining items for the value set are copied from the original RQPSort.
     *
     * @param root The query structure node being processed in this call.
     * @param env The planning environment.
     */
    @Override
    public void apply(IXQEQueryNode root, PlanningEnvironment env)
    {
        List  <IXQEQueryNode> v5SortItems = root.getDescendantsOfTypeOrdered(V5NodeTypeEnum.SORTITEM, false);
        List  <IXQEQueryNode> v5ValueSets = root.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
        
        // The sort is applied to the parent of the node's RQPQuery, and that same query supplies
        // the projection list searched when resolving sort data items.
        RQPQuery rootRqpQuery = RQPQuery.getRQPQuery(root).getParentRQPQuery();
        
        //  Create a new sort list based on the V5 group sort item.  This will be used as the structure when rearranging
        // the order of the RQPSortItem's in the RQPSort passed in
        
        // Create a new list of sort items based on the V5 group sort list
        RQPSortList sortListFromGroupSort = buildRQPSortList(env, rootRqpQuery, v5SortItems);
        // The existing sort list may be created here. If it ends up empty it is removed at the end
        // of apply.
        RQPSortList sortListFromAutoSort = rootRqpQuery.getOrCreateRQPSortList(env);
        
        // The RQPSortList that will be used to assign back to the RQPQuery.
        RQPSortList combinedSortList = RQPSortList.create(env);
       
        for (int iVS = 0; iVS < v5ValueSets.size(); iVS++)
        {
            V5ValueSet valueSet = (V5ValueSet) v5ValueSets.get(iVS);      
            String currentValueSetName = valueSet.getNameProperty();
            IXQEQueryNode[] sortItemsFromGroupSort = sortListFromGroupSort.getChildren();
            
            // Step through the sort items in the V5 group sort list and add them in an 
            // order that matches V5 group sort user specification.
            //
            if (sortItemsFromGroupSort.length > 0)
            {
                for (int i = 0; i < sortItemsFromGroupSort.length; i++)
                {
                    RQPSortItem siFromGroupSort = (RQPSortItem) sortItemsFromGroupSort[i];
                    
                    // skip any RQPSortItem from V5 group sort that belongs to another value set.
                    if (!currentValueSetName.equals(siFromGroupSort.getValueSetNameProperty()))
                    {
                        // Items of other value sets, including leftover duplicates, may appear
                        // anywhere in the list, so the scan covers every item for each value set.
                        continue;
                    }
                    // This moves the node out of sortListFromGroupSort, but the array was captured
                    // before the loop, so the iteration is not disturbed.
                    addItemToSortList(siFromGroupSort, combinedSortList);
                }
                //Try to see if there is RQPSortItem created from automatic sorting for that value set.
                //If yes, add it to combinedSortList;
                moveSortItemsToNewList(currentValueSetName, sortListFromAutoSort, combinedSortList);
            }
            else
            {
                //if there are no Group sort items at all, try to see if there is RQPSortItem created from automatic sorting for that value set.
                //If yes, add it to combinedSortList;
                moveSortItemsToNewList(currentValueSetName, sortListFromAutoSort, combinedSortList);
            }
        }

        // Swapping in the combined list drops every automatic sort item that was not moved out,
        // namely those whose value set has no entry in the ordered value sets.
        sortListFromAutoSort.exchange(combinedSortList);

        // After the exchange, combinedSortList refers to the node that now holds the leftover
        // automatic sort items. If none remain it is detached, so no empty list is left behind.
        if(combinedSortList.getChildren().length == 0)
        {
            combinedSortList.extract();
        }
    }
    
    /**
     * This method moves the sort items of the value set from fromSortList to toSortList
     * 
     * @param currentValueSetName The name of the value set.
     * @param fromSortList The sort list to take the items from.
     * @param toSortList The sort list to add the items to.
     */
    private void moveSortItemsToNewList(String currentValueSetName, RQPSortList fromSortList, RQPSortList toSortList) 
    {
        IXQEQueryNode[] sortItems = fromSortList.getChildren();
        if(sortItems.length > 0)
        {
            for(int iItem = 0 ;iItem < sortItems.length; iItem++)
            {
                // The children array is a snapshot, so moving matching items out during the loop
                // does not skip any entries.
                RQPSortItem sortItem = (RQPSortItem)sortItems[iItem];
                if(currentValueSetName.equals(sortItem.getValueSetNameProperty()))
                {
                    addItemToSortList(sortItem, toSortList);
                }
            }
        }
    }
    
    private void addItemToSortList(RQPSortItem sortItem, RQPSortList sortList) 
    {
        // fetch the RQPDataItemSelfRef of the new sort item being added.
        RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef)sortItem.getChild(0);
        // See if the RQPDataItemSelfRef node is already in the newSortList.
        RQPNode rqpNode = sortList.findDataItemSelfRef(selfRef.getName());
        
        // if the node is not found, add the new sort item.
        if (rqpNode == null) 
        {
            // A duplicate is left in its source list. For automatic sort items that list is
            // swapped out of the query by the later exchange.
            sortItem.move(sortList);
        }
    }

    /**
     * Create an RQPSortList based on the V5 sort item nodes in v5SortItems.
     * 
     * @param env The planning environment.
     * @param rootRqpQuery The RQPQuery whose projection list holds the data items to sort on.
     * @param v5SortItems The list of V5 sort items.
     * @return A newly created RQPSortList that can be used to replace the RQPSortList if one already exists.
     */
    private RQPSortList buildRQPSortList(PlanningEnvironment env, RQPQuery rootRqpQuery, List  <IXQEQueryNode> v5SortItems)
    {
        RQPSortList rqpSortList = RQPSortList.create(env);

        for (int i = 0; i < v5SortItems.size(); i++)
        {
            // build the RQPDataItem that will be the used for sorting.
            V5SortItem v5SortItem = (V5SortItem)v5SortItems.get(i);
            String rqpSortOrder = "ascending";
            // A missing (null) sort order falls back to "ascending". Any other value passes
            // through unchanged.
            if (!"ascending".equals(v5SortItem.getSortOrder()))
                rqpSortOrder = v5SortItem.getSortOrder();

            // find the data item that is being referenced in the group sort statement
            String refDataItem = v5SortItem.getRefDataItem();
            V5DataItem dataItem = RQPUtilities.getV5DataItemInSelection(v5SortItem,refDataItem);

            // if the data item is running or moving running, put out the WRN_NoSortForRunningMovingAggregates
            // and do not add the sort item.
            if (RQPUtilities.hasMovingRunningInExpression(dataItem))
            {
                // issue the "no sort" warning
                String nagMsg = XQEMessages.getMessage(XQEMessageKeys.WRN_NoSortForRunningMovingAggregates, XQEMessages.getCurrProductLocale());
                env.getExecutionEnvironment().addNag(nagMsg);
            }
            else
            {
                // This can return null when no projection item matches, and the sort item is then
                // not added.
                RQPDataItem rqpDataItemToSortOn = findRQPDataItemToSortOn(rootRqpQuery, v5SortItem);
                if (rqpDataItemToSortOn == null)
                    continue;
                
                // Create the sort item that refers to the data item to sort on.
                RQPSortItem sortItem = RQPSortItem.create(env, rqpDataItemToSortOn.getName(), rqpSortOrder);

                // Convert the null place string (first or last) as per XML 
                // into NULLS FIRST vs NULLS LAST as per SQL92.
                SQLSortKey.NullOrdering nullOdering = convertNullPlaceToNullOrdering(v5SortItem.getNullPlace());
                
                // An unrecognised or absent null placement leaves the property unset, so the
                // default null ordering applies.
                if (nullOdering != null)
                  sortItem.setPropertyValue("nullOrdering", nullOdering);

                V5ValueSet valueSet = (V5ValueSet)v5SortItem.getAncestorOfType( V5NodeTypeEnum.VALUESET );
                // The value set name tags the item so that apply can group sort items by value
                // set.
                sortItem.setValueSetNameProperty(valueSet.getNameProperty());
                // Items are added in the order of v5SortItems, so the group sort order is
                // preserved.
                rqpSortList.addChild(sortItem);
            }
        }
        return rqpSortList;
    }

    private SQLSortKey.NullOrdering convertNullPlaceToNullOrdering(String nullPlace)
    {
        if (nullPlace == null)  
            return null; // nothing specified

        if (STR_NULL_FIRST.equals(nullPlace))
            return SQLSortKey.NullOrdering.NULLS_FIRST;    

        if (STR_NULL_LAST.equals(nullPlace))
            return SQLSortKey.NullOrdering.NULLS_LAST;

        // Matching is case-sensitive, so "First" or "LAST" also yield null here.
        return null;
    }

    private RQPDataItem findRQPDataItemToSortOn(RQPQuery rootRqpQuery, V5SortItem sortItem)
    {
        V5ValueSet valueSetOfSortItem = (V5ValueSet)sortItem.getAncestorOfType( V5NodeTypeEnum.VALUESET );
        // This can be null when there is no nested value set, and the third branch of the first
        // pass depends on that.
        V5ValueSet nestedValueSet = RQPUtilities.getNestedValueSet(rootRqpQuery, valueSetOfSortItem);
        
        String sortItemRefName = sortItem.getRefDataItem();

        RQPProjectionList projList = rootRqpQuery.getProjectionList();
        
        //Look for RQPDataItem that matches following:
        //1. Its original name matches refDataItem of sort item, and
        //2. Its valueSet matches the value set of the sort item or the nested value set.
        for(int i = 0; i < projList.getNumberChildren();i++)
        {
            RQPDataItem rqpDataItem = (RQPDataItem)  projList.getChild(i);
            if(rqpDataItem.getOriginalName().equals(sortItemRefName))
            {
                // Comparison is by node identity, not by name.
                if((rqpDataItem.getValueSet() == valueSetOfSortItem && rqpDataItem.isValueSetRefDataItem()))
                {
                    return rqpDataItem;
                }
                else if(rqpDataItem.getValueSet() == nestedValueSet && rqpDataItem.isFooterHeaderItem())
                {
                    //Header or footer item of the nested value set.
                    return rqpDataItem;
                }
                else if(nestedValueSet == null && !rqpDataItem.isFooterHeaderItem() && (rqpDataItem.getValueSet() == valueSetOfSortItem))
                {
                    //No nested value set.
                    return rqpDataItem;
                }
                else
                {
                    // This is reached only when a name matches but no value set rule fits. Because
                    // the inner test also requires the item's value set to be the sort item's own
                    // value set, this branch effectively demands that the value set reference the
                    // sorted data item.
                    V5Edge edge = (V5Edge) sortItem.getAncestorOfType( V5NodeTypeEnum.EDGE);
                    IXQEQueryNode[] valueSets = edge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false );
                    for(IXQEQueryNode current : valueSets)
                    {
                        V5ValueSet groupValueSet = (V5ValueSet)current;
                        String refDataItem = groupValueSet.getRefDataItemProperty();
                        
                        if(refDataItem != null && sortItemRefName.equals(refDataItem) && rqpDataItem.getValueSet() == groupValueSet && rqpDataItem.isValueSetRefDataItem() && rqpDataItem.getValueSet() == valueSetOfSortItem)
                        {
                            return rqpDataItem;
                        }
                    }                                   
                }
            }                    
        } 
        //Look for RQPDataItem that matches following:
        //1. Its original name matches refDataItem of sort item, and
        //2. Its valueSet is the parent of the sort item, and
        //3. a group body in the edge refers to the same data item
        for(int i = 0; i < projList.getNumberChildren();i++)
        {
            RQPDataItem rqpDataItem = (RQPDataItem)  projList.getChild(i);
            // This throws NullPointerException if the data item has no "valueSet" property. The
            // comparison is against the sort item's direct parent, not its enclosing value set.
            if(rqpDataItem.getOriginalName().equals(sortItemRefName)&& rqpDataItem.getPropertyValue("valueSet").equals(sortItem.getParent()))
            {
                V5Edge edge = (V5Edge) sortItem.getAncestorOfType( V5NodeTypeEnum.EDGE);
                IXQEQueryNode[] valueSets = edge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false );
                for(IXQEQueryNode current : valueSets)
                {
                    V5ValueSet groupValueSet = (V5ValueSet)current;
                    
                    // Only the first group body of each value set is examined.
                    IXQEQueryNode groupBody = groupValueSet.getFirstChildByType(V5NodeTypeEnum.GROUPBODY);
                    if(groupBody != null)
                    {
                        IXQEQueryNode[] refDataItems = groupBody.getChildrenOfCategory(V5NodeTypeEnum.DATAITEMREF);
                        for (IXQEQueryNode refDI : refDataItems)
                        {
                            String refDIName = ((V5DataItemRef)refDI).getDataItemRefProperty();
                            if(refDIName != null && sortItemRefName.equals(refDIName))
                            {
                                return rqpDataItem;
                            }
                        }                                   
                    }                
                } 
            }
        }
        //Look for RQPDataItem that matches following:
        //1. Its original name matches refDataItem of sort item, and
        //2. a value set in the edge refers to the same data item
        for(int i = 0; i < projList.getNumberChildren();i++)
        {
            RQPDataItem rqpDataItem = (RQPDataItem)  projList.getChild(i);
            // This is the loosest fallback: any projection item whose name matches is accepted
            // when some value set in the edge references that name, whatever value set the item
            // belongs to.
            if(rqpDataItem.getOriginalName().equals(sortItemRefName))
            {
                V5Edge edge = (V5Edge) sortItem.getAncestorOfType( V5NodeTypeEnum.EDGE);
                IXQEQueryNode[] valueSets = edge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false );
                for(IXQEQueryNode current : valueSets)
                {
                    V5ValueSet groupValueSet = (V5ValueSet)current;
                    String refDataItem = groupValueSet.getRefDataItemProperty();
                    if(refDataItem != null && sortItemRefName.equals(refDataItem))
                    {
                        return rqpDataItem;
                    }
                }      
            } 
        }  
        // No candidate was found, and the caller skips the sort item.
        return null;
    }

    /**
     * Checks that there are groupSort elements and that the node is under an rsapiDataset node.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode root, PlanningEnvironment env)
    {
        if (!super.passesNodeCondition(root, env)) 
            return false;
       
        List  <IXQEQueryNode> v5SortItems = root.getDescendantsOfTypeOrdered(V5NodeTypeEnum.SORTITEM, false);
        XQETrace xqeTrace = env.getTrace();
        
        // With no group sort items there is nothing to reorder, so the pass is skipped.
        if (v5SortItems.size() == 0)
        {
            traceNodeCondition(false, "No groupSort elements.", xqeTrace);
            return false;
        }         

        // Only queries under an rsapiDataset node are transformed.
        if (root.getAncestorOfType(RSAPINodeTypeEnum.DATASET) == null)
        {
           traceQueryCondition(false, "No rsapiDataset node is found.", xqeTrace);
           return false;
        }
         
        traceNodeCondition(true, "The groupSort items will override any existing sort, and/or add a sort.", xqeTrace);
        return true;
    }
}
