package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.datasets.DatasetInfoExtended;

import java.util.List;

// Adds the aggregate function name and the dependencies of each column
// to the extended dataset info feedback
public class SetAggregateTypeInFeedback extends RQPTransformation {
	/**
	 * This is a per-node property flag. passesNodeCondition checks it so a second pass over the
	 * same query does nothing.
	 */
	private static final String SET_AGGREGATE_TYPE_APPLIED = "setAggregateTypeApplied";

	public SetAggregateTypeInFeedback() {
		mName = "Set AggregateType In feedback";
		mPassNumbers = new int[] { 95 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		
		// Mark the query so the transformation is applied only once
		
		node.setPropertyValue(SET_AGGREGATE_TYPE_APPLIED, Boolean.TRUE);

		RQPQuery rqpQuery = (RQPQuery) node;
		// This assumes the query sits under an RSAPIDataset. passesNodeCondition only returns true
		// when that ancestor is non-null.
		RSAPIDataset rsapiDataset = (RSAPIDataset) rqpQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		
		DatasetInfoExtended exDataSetInfo = rsapiDataset.addExtendedDatasetInfoIfNotExist();
		
		// Determine the type of applied aggregate functions
		if( !rqpQuery.isAutoSummaryFALSE() ) {
			setAggregateTypeForAggregatedQuery( rsapiDataset, exDataSetInfo, rqpQuery, environment );
		} else {
			setAggregateTypeForDetailQuery( rsapiDataset, exDataSetInfo, rqpQuery, environment );
		}
	    
	    // Determine all the column dependencies
	    
	    RQPProjectionList projection = rqpQuery.getProjectionList();	
		for( IXQEQueryNode c : projection.getChildrenOfType(RQPNodeTypeEnum.RQPDATAITEM) ){
			RQPDataItem dataItem = (RQPDataItem)c;
			RSAPIDataItem rsapiDataItem = (RSAPIDataItem)dataItem.getPropertyValue("RSAPIRefDataItem");
			// A null or empty dependency list adds nothing, so columns without dependencies are
			// absent from the feedback.
			List<String> dependency = rsapiDataItem.getDependency();
			if(dependency != null && !dependency.isEmpty()) {
				exDataSetInfo.addColumnDependency(rsapiDataItem.getName(), dependency);
			}
	    }		
	}
	
	/**
	 * The result is limited to NONE, TOTAL, MAX or MIN. For example, COUNT becomes TOTAL, and
	 * AVERAGE or any other value becomes MIN.
	 */
	protected RefineAutomaticXtab.AggrTypeEnum normalizedAggregateType(RefineAutomaticXtab.AggrTypeEnum aggr) {
		// Normalize values to RSAPI list
		// changes:
		// 	 count to total
		//	 anything else not in the list to minimum
		if( aggr == RefineAutomaticXtab.AggrTypeEnum.NONE ||
		    aggr == RefineAutomaticXtab.AggrTypeEnum.TOTAL ||
		    aggr == RefineAutomaticXtab.AggrTypeEnum.MAX ||
		    aggr == RefineAutomaticXtab.AggrTypeEnum.MIN ) {
		    return aggr;
		} else if( aggr == RefineAutomaticXtab.AggrTypeEnum.COUNT ) {
		    return RefineAutomaticXtab.AggrTypeEnum.TOTAL;
		}
	    
		return RefineAutomaticXtab.AggrTypeEnum.MIN;
	}	
		
	protected String getResolvedAggregateFromModel(PlanningEnvironment environment, RQPDataItem column) {
		// Resolve the aggregate function by iterating through nested data item refs,
		// and either getting the aggregate or defaulted aggregate
		IXQEQueryNode expr = column.getExpression();
		// The loop follows chains of data item references to the first non-reference expression. A
		// reference cycle would never end.
		while( expr.getType() == RQPNodeTypeEnum.RQPDATAITEMREF ) {
			RQPDataItem refItem = ((RQPDataItemRef)expr).getReferencedItem();
			expr = refItem.getExpression();
		}
		
		// Get the aggregate or default it.
		RefineAutomaticXtab.AggrTypeEnum aggrType = RefineAutomaticXtab.determineAggrType(environment, expr, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
		
		// Normalize the aggregate	    
		aggrType = normalizedAggregateType(aggrType);
		
		return aggrType.getV5Name();
	}	
	
	protected void setAggregateTypeForDetailQuery(RSAPIDataset rsapiDataSet, DatasetInfoExtended exDataSetInfo, RQPQuery rqpQuery, PlanningEnvironment environment){
		RSAPIEdge edges[] = rsapiDataSet.getEdges();
		// Only the first rowset of the first edge is read. isSimpleList, checked in
		// passesNodeCondition, guarantees that exactly one edge and one rowset exist.
		RSAPIEdgeRowset rowset = edges[0].getRowsets()[0];
		
		for (RSAPIDataItem rsapiDataItem : rowset.getDataItems()) {
			String dataItemName = rsapiDataItem.getName();
			RQPDataItem rqpDataItem = rqpQuery.getRQPDataItemByName(dataItemName);
			
			// RSAPI items with no matching RQP data item get no column entry.
			if(rqpDataItem != null) {
				DatasetInfoExtended.ColumnInfoExtended exColumn = exDataSetInfo.addColumn(dataItemName);
				exColumn.setAggregate(getResolvedAggregateFromModel(environment, rqpDataItem));
			}
		}
	}
	
	protected String getResolvedAggregate(RQPDataItem column) {
        // Resolve the aggregate function by iterating through nested data item 
        // refs, and either getting the aggregate or defaulted aggregate		
	    if (column.isGroupingItem()) {
	      return "none";
	    }
	    
		IXQEQueryNode expr = column.getExpression();
		while( expr.getType() == RQPNodeTypeEnum.RQPDATAITEMREF ) {
			RQPDataItem refItem = ((RQPDataItemRef)expr).getReferencedItem();
			expr = refItem.getExpression();
		}
		
        // Any expression that is not a summary function of type 201031, the V5ValueSummaryFunction
        // cast below, is reported as minimum.
        if (expr.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
          // Defaulted to minimum
          return "minimum";
        }
        
        V5ValueSummaryFunction gcd = (V5ValueSummaryFunction)expr;
        int gcdsubtype = gcd.getSubType();
        // Map the summary function subtype to the RSAPI aggregate name
        switch (gcdsubtype) {
          // The distinct form of subtype 2 is reported as minimum rather than total.
          case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
            boolean isDistinct = gcd.getDistinct();
            return isDistinct ? "minimum" : "total";
          case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
            return "maximum";
          case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
            return "minimum";
          case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
            return "total";
          default:
            return "minimum";
        }		
	}
	
	protected void setAggregateTypeForAggregatedQuery(RSAPIDataset rsapiDataSet, DatasetInfoExtended exDataSetInfo, RQPQuery rqpQuery, PlanningEnvironment environment) {
		RSAPIEdge edges[] = rsapiDataSet.getEdges();
		RSAPIEdgeRowset rowset = edges[0].getRowsets()[0];
		
		for (RSAPIDataItem rsapiDataItem : rowset.getDataItems()) {
			String dataItemName = rsapiDataItem.getName();
			RQPDataItem rqpDataItem = rqpQuery.getRQPDataItemByName(dataItemName);
			
			if(rqpDataItem != null) {
				DatasetInfoExtended.ColumnInfoExtended exColumn = exDataSetInfo.addColumn(dataItemName);
				exColumn.setAggregate(getResolvedAggregate( rqpDataItem));
			}
		}		
	}

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    
        Boolean b = (Boolean) node.getPropertyValue(SET_AGGREGATE_TYPE_APPLIED);
       
        if (Boolean.TRUE == b) {
        	return false;
        }    	
    	
		RQPQuery rqpQuery = (RQPQuery) node;

		// Only apply to the root
		if(rqpQuery.getRootRQPQuery() != rqpQuery){
            return false;
        }
		
		// Check if the query is dmr
		V5Query v5Query = rqpQuery.getRefV5Query();
		if (v5Query.isDMR()) {
			return false;
		}

		// Check if the query is subquery or not
		if(v5Query.isRelationalSubquery()){
			return false;
		}

		// Fail for ROLAP
		if(v5Query.isROLAP()){
			return false;
		}

		// Make sure tabular
		if ( ! v5Query.isTabular() ){
			return false;
		}
				
		RQPProjectionList projection = rqpQuery.getProjectionList();
				
		if( projection == null){
			return false;
		}
		
		// Every projection child must carry an RSAPIRefDataItem, because apply casts and
		// dereferences it for each data item without a null check.
		for(IXQEQueryNode proj : projection.getChildren() ){
			if(proj.getPropertyValue("RSAPIRefDataItem") == null){
				return false;
			}
		}
		
		RSAPIDataset rsapiDataset = (RSAPIDataset) rqpQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		
		// This runs only when the extended dataset info feedback was explicitly requested.
		if(rsapiDataset != null && rsapiDataset.queryFeedbackIsRequested("datasetInfoExtended")){
			// Transformation is applicable only to simple list
			if(!isSimpleList( rsapiDataset )) {
				return false;
			}
			return true;
		}		
		
		return false;
    }
    
	public static boolean isSimpleList(RSAPIDataset rsapiDataSet)
	{
 		// The shape checks below are what let the setAggregateType methods index edges[0] and
 		// getRowsets()[0] without bounds checks.
 		RSAPIEdge edges[] = rsapiDataSet.getEdges();
 		
 		// Must have only 1 edge
 		if( edges.length != 1 ) {
 			return false;
 		}
 		
 		// Must not be cell
 		if( rsapiDataSet.getCellRowset() != null ){
 			return false;
 		}
 		
 		// Must only have one and only 1 rowset
 		int nRowsets = edges[0].getNumRowsets();
 		return ( nRowsets == 1 );
	}    
}
