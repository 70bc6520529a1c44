package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Sets the 'detail' property on a valueSet node with a referencing dataItem. 
 * The dataItem may have false / true / automatic as it's 'detail' property.
 * The transformation enforces the property setting on the valueSet with any of 
 * automatic_true, automatic_false, false, true. 
 */
public final class SetValueSetDetailProperty extends Transformation {
	
	/**
	 * Runs only at pass 23 and only on the node type listed below; other nodes are never offered
	 * to apply.
	 */
	public SetValueSetDetailProperty(){
		mName = "Set valueSet 'detail' property value.";
		mPassNumbers = new int[] { 23 };
		mTypes = new int[]{
			V5NodeTypeEnum.VALUESET};
	}
	
	/**
	 * Sets the 'detail' property for the value set for V5ValueSet node.
	 *  
	 * @param node IXQEQueryNode
	 * @param environment PlanningEnvironment
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment){
		V5ValueSet v5ValueSet = ((V5ValueSet)node);
		String refDataItemName = null;
		// Without a refDataItem the valueSet keeps detail "true", so it is treated as report
		// detail and detailAutomatic is cleared.
		String detail = "true";
		
		Boolean isReportDetail = Boolean.TRUE;
		
		// If a refDataItem exists on the valueSet node,
		// get the detail property from the matching dataItem node
		if ((refDataItemName = v5ValueSet.getRefDataItemProperty()) != null){
			// Relies on passesNodeCondition having already found the query, QRD and selection;
			// none of these lookups are null-checked here.
			V5QuerySet v5QuerySet = V5QuerySet.getRootQuerySet(environment, v5ValueSet);
			V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
            String refQueryName = null;
			V5Query v5Query = v5QuerySet.getV5Query(v5QRD.getRefQueryProperty());
			refQueryName = (String)v5Query.getPropertyValue("name");
			// The query is looked up a second time by its own "name" property, matching the lookup
			// done in passesNodeCondition.
			V5Query query = v5QuerySet.getV5Query(refQueryName);
			V5Selection v5Selection = query.getV5Selection();
			
			V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItemName);
			// passesNodeCondition rejects a plain "automatic" detail, so the value here is
			// expected to be true, false, automatic_true or automatic_false.
			detail =  v5DataItem.getDetailProperty();
			isReportDetail = isReportDetail(detail);
		}
			
		// Only the automatic_* values leave detailAutomatic untouched; an explicit true or false
		// always clears it.
		if(detail.equals("true") || detail.equals("false")){
			//-- refDataItem exists or not, if detail = true or false then detailAutomatic = false
			v5ValueSet.setDetailAutomatic(false);
		}

		// If there is no refDataItem, the valueSet is treated as report detail.
		// This is the default if 'detail' on the valueSet is not set.
		v5ValueSet.setIsReportDetail(isReportDetail);
	}
	
	/**
	 * Determines the isReportDetail property value based on the detail 
	 * property value.
	 * 
	 * @param detail String
	 * @return Boolean
	 *
	 */
	public static Boolean isReportDetail(String detail) {
		// Any value other than the four recognised strings returns null, including "automatic"; a
		// null detail throws NullPointerException.
		Boolean isReportDetail = null;
		if (detail.equals("false") || detail.equals("automatic_false")){
			isReportDetail = Boolean.FALSE;
		} else if (detail.equals("true") || detail.equals("automatic_true")){
			isReportDetail = Boolean.TRUE;
		}
		
		return isReportDetail;
	}
	
	/**
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
		XQETrace trace = environment.getTrace();
		
		// Check to see if it has already been set
		V5ValueSet v5ValueSet = ((V5ValueSet)node); 
		// A non-null isReportDetail marks the node as done, which stops apply from running on it
		// again.
		if ((v5ValueSet.getPropertyValue("isReportDetail")) != null){
			traceNodeCondition(false, "This node has the 'detail' property set already.", trace);
			return false;
		}
		
		// Get the corresponding V5Selection node using the V5ValueSet being processed
		V5QuerySet v5QuerySet = (V5QuerySet)v5ValueSet.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		if (v5QuerySet == null){
			// throwInternalError is not followed by a return, so the code below assumes it never
			// returns normally.
			node.throwInternalError("Unable to find the ancestor V5QuerySet node."); 
		}
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        // A valueSet outside a query result definition is skipped rather than treated as an error.
        if (v5QRD == null) {
            return false;
        }

		V5Query v5Query = v5QuerySet.getV5Query(v5QRD.getRefQueryProperty());
	  	if (v5Query == null){
	  		node.throwInternalError("Unable to find the the V5Query with name '" + v5QRD.getRefQueryProperty() + "'.");
	  	}
		String refQueryName = (String)v5Query.getPropertyValue("name");

		V5Query query = v5QuerySet.getV5Query(refQueryName);
	  	V5Selection v5Selection = query.getV5Selection();
	  	if (v5Selection == null){
	  		node.throwInternalError("Unable to find the the V5Selection node for query '" + refQueryName +"'. ");
	  	}
	  	
		// Once the throw above has fired, status is always true; the else branch is reached only
		// if throwInternalError returns.
		boolean status = (v5Selection != null);
		
		// At this point, the corresponding V5Selection node is found
		if (status){
			traceNodeCondition(status, "Found the corresponding V5Selection node.", trace);	
			
			// Get the dataItem node for the valueSet by using the refDataItem property
			String refDataItemName = null;
			if ((refDataItemName = v5ValueSet.getRefDataItemProperty()) != null){

				V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItemName);
				// A missing dataItem or one still "automatic" blocks apply, so the detail must be
				// resolved to a concrete value first.
				status = ((v5DataItem != null) && (!v5DataItem.getDetailProperty().equals("automatic")));
			}
			
			if (status){
				traceNodeCondition(status, " This node references a valid V5DataItem node with a valid 'detail' property value.", trace);
			} else {
				traceNodeCondition(status, " This node either references an invalid V5DataItem node or it has an invalid 'detail' property value.", trace);
			}
			
		}else{
			traceNodeCondition(status, "Could not find the corresponding V5Selection node.", trace);
		}
		
		return status;
	}
}
