package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberSetReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This transformation marks the unused data items and queries 
 * It does not really remove them.
 *
 */
public final class IdentifyDataItemsReferencedByDataItems extends Transformation 
{
  	/**
  	 * Runs in pass 14 on data items, alongside the QRD and query walkers. Pass 15 then removes
  	 * whatever is still unreferenced.
  	 */
  	public IdentifyDataItemsReferencedByDataItems() 
	{
		mName = "Identify Data Items Referenced By Data Items.";
		mPassNumbers = new int[] { 14 };
		mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
	}
   
   	/*
	* This transformation walks the references of the data item,
	* tags the data item as referenced appropriately.
	*
	*/
	public void apply(IXQEQueryNode node, PlanningEnvironment env) 
	{
		V5DataItem dataItem = (V5DataItem)node;
		
		//
		// Look for references to query items used in scalar value expressions
		//
		IXQEQueryNode[] dataItemRefs = dataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		// Each scalar reference marks its target, and for a query reference it also marks that
		// query and its selection.
		for (IXQEQueryNode childNode : dataItemRefs) {
			V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference)childNode;
			IdentifyQueriesAndItemsReferencedByQRD.tagDataItemReference(dataItemReference);
		}		
		  
		//
		// Look for references to other data items in the member set
		// expression.
		//
		IXQEQueryNode[] memberSetReferences = dataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_INACCESSIBLE_MEMBER, false);
		for (IXQEQueryNode childNode1 : memberSetReferences) {
			V5BoundMemberSetReference memberSetReference = (V5BoundMemberSetReference)childNode1;
			HashMap<V5DataItem, HashSet<String>> refItems = memberSetReference.getRefDataItemsToValueSets();
			// A null map means the member set refers to no other data items.
			if (refItems!= null) {
				Set<Map.Entry<V5DataItem, HashSet<String>>> entries = refItems.entrySet();
				Iterator<Map.Entry<V5DataItem, HashSet<String>>> iterator = entries.iterator();
				while (iterator.hasNext()){
					Map.Entry<V5DataItem, HashSet<String>> e = iterator.next();
					V5DataItem item = e.getKey();
					// Only the keys are used. The value sets attached to each item are not needed
					// for tagging.
					item.setIsReferenced();
				}
			}
		}	
		// Marked as walked so that later applications within the same pass are rejected by
		// passesNodeCondition.
		dataItem.setReferencesWalked();
   	}
	
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
    	boolean retVal = false;
        XQETrace trace = env.getTrace();       
        V5DataItem dataItem = (V5DataItem)node;
        
        // only walk the data item references if it is already marked
        // as referenced
        if(!dataItem.isReferenced()) {        
            traceNodeCondition(false, "The query is not referenced.", trace);
            return retVal;
        }
    
        // If the references for this data item element have already
        // been walked, then don't need to do it again 
        if(dataItem.referencesWalked()) {        
            traceNodeCondition(false, "This references for the data item have already been walked.", trace);
            return retVal;
        }
        traceNodeCondition(true, "This references for the data item have not been walked.", trace);   
        retVal = true;
        return retVal;
	}
}
