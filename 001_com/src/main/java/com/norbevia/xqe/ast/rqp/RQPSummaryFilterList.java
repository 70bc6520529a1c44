/*
 * Node for a list of summary filters, with string keys for its properties and an enum of the kinds
 * of aggregate scope.
 */
package com.norbevia.xqe.ast.rqp;

public class RQPSummaryFilterList extends RQPNode
{
	
    // ----------------------------------------------------------------------
    // ------------- RQPSummaryFilterList data fields/properties -----------
	
	public static final String PROP_CONTAINS_OLAP_AGGREGATE = "hasOLAPAggregate";
	/**
	 * Keys for values read and written through the inherited property accessors; this class
	 * defines no getters or setters for them.
	 */
	public static final String PROP_BOOL_APPLY_DEFAULT_SUMMARY_SCOPE = "applyDefaultSummaryScope";
	public static final String PROP_CONTEXT_LEVEL = "contextLevel";
 

	RQPSummaryFilterList() 
	{
	}

	@Override
	public int getType()
	{
		return RQPNodeTypeEnum.RQPSUMMARYFILTERLIST;
	}

	/*
	 * Kinds of aggregate scope.
	 */
	public enum AggregateScope {
		/**
		 * Ordinals follow declaration order, from explicitForClause at 0 to forTabularScope at 5,
		 * so reordering the constants changes ordinal() and compareTo results.
		 */
		explicitForClause,	    
		contextLevelScope, 	    
		summaryFilterLevelScope,
		defaultSummaryScope,    
		forReportScope,
		forTabularScope;
	}
	
}
