package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5JoinOperand;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/**
 * 
 * This transformation marks the unused data items and queries 
 * It does not really remove them.
 *
 */
public final class IdentifyQueriesReferencedByQuery extends Transformation 
{
	/**
	 * For every query already found referenced, tags the queries it draws from so they survive
	 * pass 15.
	 */
	public IdentifyQueriesReferencedByQuery() {
		mName = "Identify Queries Referenced By Query.";
		mPassNumbers = new int[] { 14 };
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
	}
   
   	/*
	* This transformation walks the references of the Query element,
	* identifies which queries are referenced 
	*
	*/
	public void apply(IXQEQueryNode node, PlanningEnvironment env) 
	{	
		V5Query query = (V5Query)node;
		V5Source source = query.getV5Source();
		V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		// The cast is unchecked; queryRef on a source is expected to hold a set of query names.
		Set<String> queryRefNames = (Set<String>)source.getPropertyValue("queryRef");
		if(queryRefNames != null) {
			  for (String queryRefName : queryRefNames) {
				  V5Query referencedQuery = querySet.getV5Query(queryRefName);
				  // Unknown names in the source's queryRef set are skipped. Join operand and
				  // query-ref lookups have no such guard and fail when a name does not resolve.
				  if (referencedQuery != null){
					  IdentifyQueriesAndItemsReferencedByQRD.tagQueryAsReferenced(referencedQuery);
					  // The whole selection of a referenced query is kept, because the consumer
					  // may use any of its columns.
					  IXQEQueryNode[] referencedDataItems = referencedQuery.getV5Selection().getChildren();
					  for (IXQEQueryNode dataItemNode : referencedDataItems) {
						  V5DataItem dataItem = (V5DataItem)dataItemNode;
						  dataItem.setIsReferenced();
					  }					  
				  }
			  }		
		}
		//
		// Poke through all join operands in the source of this query and
		// identify the queries referenced underneath them.
		//
		IXQEQueryNode[] joinOperands = source.getDescendantsOfType(V5NodeTypeEnum.JOIN_OPERAND, false);
		for (IXQEQueryNode childNode : joinOperands) {
			V5JoinOperand joinOperand = (V5JoinOperand)childNode;			
			String joinQueryRefName = (String)joinOperand.getPropertyValue("queryRef");
			if(joinQueryRefName != null) {
				V5Query referencedQuery = querySet.getV5Query(joinQueryRefName);
				IdentifyQueriesAndItemsReferencedByQRD.tagQueryAsReferenced(referencedQuery);
				IXQEQueryNode[] referencedDataItems = referencedQuery.getV5Selection().getChildren();
				for (IXQEQueryNode dataItemNode : referencedDataItems) {
					V5DataItem dataItem = (V5DataItem)dataItemNode;
					dataItem.setIsReferenced();
				}	
			}
		}		
		
		//
		// Look for references to other queries used in a query reference.
		//
		IXQEQueryNode[] queryRefs = source.getDescendantsOfType(V5NodeTypeEnum.QUERYREF, false);
		for (IXQEQueryNode childNode : queryRefs) {
			V5QueryRef childQueryRef = (V5QueryRef)childNode;
			String referencedQueryName =  (String)childQueryRef.getPropertyValue("refQuery");
			V5Query referencedQuery = querySet.getV5Query(referencedQueryName);
			IdentifyQueriesAndItemsReferencedByQRD.tagQueryAsReferenced(referencedQuery);
			IXQEQueryNode[] referencedDataItems = referencedQuery.getV5Selection().getChildren();
			for (IXQEQueryNode dataItemNode : referencedDataItems) {
				V5DataItem dataItem = (V5DataItem)dataItemNode;
			    dataItem.setIsReferenced();
			}	
		}	
		// Marked as walked so the query is not processed again in this pass.
		query.setReferencesWalked();
   	}
	
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
    	boolean retVal = false;
        XQETrace trace = env.getTrace();       
        V5Query query = (V5Query)node;
        
        // only walk the query references if it is already marked
        // as referenced
        if(!query.isReferenced()) {        
            traceNodeCondition(false, "The query is not referenced.", trace);
            return retVal;
        }
    
        // If the references for this query element have already
        // been walked, then don't need to do it again 
        if(query.referencesWalked()) {        
            traceNodeCondition(false, "This references for the query have already been walked.", trace);
            return retVal;
        }
        traceNodeCondition(true, "This references for the query have not been walked.", trace);     
        retVal = true;
        return retVal;
	}
}
