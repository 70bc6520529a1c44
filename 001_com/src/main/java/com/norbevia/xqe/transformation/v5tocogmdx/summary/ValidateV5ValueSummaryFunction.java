/*
 * Checks that a value summary function inside an MDX query can be used there. It rejects DISTINCT,
 * and any summary type with no MDX equivalent other than COUNT. When the argument resolves to a
 * measure, the summary must match that measure's regular aggregate; a calculation argument is
 * always accepted. When a non-relational-style query fails this check, apply either throws or, for
 * a query-defined calculation on an edge, marks that edge item not applicable. apply ends by
 * setting PROP_APPLIED, which passesNodeCondition uses to skip the node later and which
 * ValidateV5ValueSummaryFunctionAgainstDatasource requires before it checks the same node.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

public final class ValidateV5ValueSummaryFunction extends Transformation {
	/**
	 * Marker property set by apply; ValidateV5ValueSummaryFunctionAgainstDatasource tests the same
	 * string literally, so both must stay equal.
	 */
	public static final String PROP_APPLIED = "ValidateV5ValueSummaryFunctionApplied";

	public ValidateV5ValueSummaryFunction() {
        mName = "Validate Value Summary Function Usage.";
        mPassNumbers = new int[]{4};
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN};
    }
    
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	V5ValueSummaryFunction summaryFunction = (V5ValueSummaryFunction)node;
    	// May be null when the function sits in a filter rather than a data item; getDataItemName
    	// then falls back to a filter label or an empty name.
    	V5DataItem v5DataItem = (V5DataItem)node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
    	String dataItemName = "";

    	// Validate that this summary function doesn't contain the distinct keyword
    	if (summaryFunction.getDistinct()) {
    		// V5ValueSummaryFunction nodes don't contain any name info to generate exception message, so retrieve what is needed from
    		// this V5ValueSummaryFunction node's ancestors
    		dataItemName = this.getDataItemName(node, v5DataItem);
    		throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppDistinctInSummaryFunction, dataItemName);
    	}
    	
    	int v5SummaryType = summaryFunction.getSubType();
    	MDXSummaryFunctionTypeEnum mdxSummaryType = MDXSummaryFunctionTypeEnum.convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryType);
    	
    	// An undefined MDX type is tolerated only for COUNT, which isSummaryTypeValidForMeasure
    	// later checks against the measure's own aggregate instead.
    	if (mdxSummaryType == MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE) {
    		//if its not a support function, it must not be supported by a mdx datasource.
    		if(v5SummaryType != V5AggregateFunctionSubtype.SUBTYPE_COUNT) {
	    		// Relies on passesNodeCondition having required an MDX query ancestor, so this
	    		// cast result is not null.
	    		MDXQuery mdxquery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	    		throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_ValueSummaryFunctionUnsupportedByDatasource, 
	    												   ((V5ValueSummaryFunction)node).getNativeName(), 
	    												   mdxquery.getDataSourceType());
	    	}
    	}
    	
    	// Find the first non-DataItem child of this V5ValueSummaryFunction node.  
    	IXQEQueryNode childNode = node.getChild(0);
    	// Skips nested data item wrappers so the checks below see the expression itself; each data
    	// item met here is expected to have a first child.
    	while (childNode.getType() == V5NodeTypeEnum.DATAITEM) {
    		childNode = childNode.getChild(0);
    	}
    	
    	// Now, validate that the summary function type specified for this V5ValueSummaryFunction is valid
		boolean isValid = false;
		IMeasure measure = null;
		
		// Look through single-child wrapper functions for a measure reference
		IXQEQueryNode checkChild = childNode; 

		// Unwraps at most one single-argument value function and, inside it, one single-argument
		// tuple function, so value(tuple(measure)) is judged as the measure; childNode itself
		// stays unwrapped for the calculation test below.
		if(childNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN && childNode.getNumberChildren() == 1) { 
			checkChild = childNode.getChild(0);
			
			if(checkChild.getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN && checkChild.getNumberChildren() == 1) { 
				checkChild = checkChild.getChild(0);
			}
		}
		
		
		if (checkChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER && ((V5BoundModelIdentifier)checkChild).isMeasure()) 
		{		
			measure = (IMeasure) ((V5BoundModelIdentifier)checkChild).getMetadata();
		}
		
		// Without a measure, only a calculation argument passes; any other expression goes to the
		// failure handling below.
		if (measure != null) {			
			if(isSummaryTypeValidForMeasure(v5SummaryType, mdxSummaryType, measure)) {
				isValid = true;
			}
		} else {
			if(childNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)) {
				// everything is fair game.
				isValid = true;
			}
		}

		
		// For relational-style queries none of the branches below throw or touch an edge, so an
		// invalid summary there is only marked as applied.
		if(!isValid) {
			// V5ValueSummaryFunction nodes don't contain any name info to generate exception message, so retrieve what is needed from this
			// V5ValueSummaryFunction node's ancestors
	    	MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	    	dataItemName = this.getDataItemName(node, v5DataItem);
	    	// Only a property holding Boolean.TRUE counts; a missing data item or property gives
	    	// false.
	    	boolean isQSDefinedCalculation = ((v5DataItem != null)&&(v5DataItem.getPropertyValue("isQSDefinedCalculation") == Boolean.TRUE)) ? true : false;
	    	if((childNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)) ||
					((!mdxQuery.isRelationalStyleQuery()) && (v5SummaryType == V5AggregateFunctionSubtype.SUBTYPE_COUNT))) {
				// Without a measure this is reached only when the argument is not a calculation,
				// so it throws for COUNT over a non-measure in a non-relational query.
				if (measure == null) {
	    	    	throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedValueExpressionInSummaryFunction, 
	    	    											   dataItemName, summaryFunction.getNativeName());
	    		}
			}
			
			//Only need to remove from parent edge if not relational style
			if(!mdxQuery.isRelationalStyleQuery() && isQSDefinedCalculation) {
				RSAPIDataItem removedDataItem = null;
				// The data item must sit directly under a data item reference in a group body of a
				// value set; only that shape leads to an edge rowset.
				if (v5DataItem != null && v5DataItem.getParent() != null && v5DataItem.getParent().getType() == V5NodeTypeEnum.DATAITEMREF) {
					if(v5DataItem.getParent().getParent() != null && v5DataItem.getParent().getParent().getType() == V5NodeTypeEnum.GROUPBODY
							&& v5DataItem.getParent().getParent().getParent() != null
							&& v5DataItem.getParent().getParent().getParent().getType() == V5NodeTypeEnum.VALUESET) {
						RSAPIEdgeRowset edgeRowset = ((V5ValueSet) v5DataItem.getParent().getParent().getParent()).getRSAPIEdgeRowset(); 
						RSAPIDataItem[] refDataItems = edgeRowset.getDataItems();					
						for(RSAPIDataItem currDataItem : refDataItems) {
							// Matches by name and disables only the first match, so the
							// calculation stays in the query but is not applicable on that edge.
							if(currDataItem.getName().equals(v5DataItem.getNameProperty())) {
								currDataItem.setNotApplicable();
								removedDataItem = currDataItem;
								break;							
							} 
						}
					}
				}	

				// With no matching edge item the calculation is handled like any other invalid
				// summary and can reach the rollup mismatch check.
				if(null == removedDataItem) {
	    			//The item is not from an edge so reset bool.
	    			isQSDefinedCalculation = false;	    			
				}        			    		
	    	}
	    	
	    	if(!mdxQuery.isRelationalStyleQuery() && !isQSDefinedCalculation) {
	    		V5Query v5Query = DMRUtilities.findQuery(node);
	    		// DMR queries are exempt; any other non-relational query with a summary that
	    		// doesn't match the measure's rollup is rejected.
	    		if(v5Query == null || !v5Query.isDMR()) {
	    			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppValueSummaryRollupMismatch, 
	    													   summaryFunction.getNativeName(), dataItemName);
	    		}
	    	}
	    }

    	// Set on every path that doesn't throw, including tolerated invalid cases, so
    	// passesNodeCondition refuses the node afterward.
    	node.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
    }

	
	/**
	 * Compares the summary with the measure's regular aggregate by model name, ignoring case;
	 * returns false for any mismatch.
	 */
	public static boolean isSummaryTypeValidForMeasure(int v5SummaryType, MDXSummaryFunctionTypeEnum mdxSummaryType, IMeasure measure) {
		boolean isValid = false;
		
		String measureAggrName = measure.getRegularAggregate().getModelName();
		
		switch(v5SummaryType) {			
			// COUNT is valid only when it has no MDX equivalent and the measure's aggregate is
			// itself named COUNT in any letter case.
			case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
				if(mdxSummaryType == MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE)
				{
					isValid = measureAggrName.compareToIgnoreCase("COUNT") == 0; 				
				}
				break;
			default:
				// AGGREGATE is accepted for every measure without comparing names.
				if (mdxSummaryType == MDXSummaryFunctionTypeEnum.AGGREGATE)
				{
					isValid = true;
				}
				else
				{
					String summaryTypeName = mdxSummaryType.getMDXKeyword();
					// Other types must match by keyword: a keyword Max against an aggregate named
					// max passes, against sum fails.
					isValid = measureAggrName.compareToIgnoreCase(summaryTypeName) == 0;
				}
		} 
		return isValid;
	}
    
    /**
     * Returns the data item's name, else summaryFilter when inside a summary, detail or CogMDX
     * summary filter, else an empty string for the exception text.
     */
    private String getDataItemName(IXQEQueryNode node, V5DataItem v5DataItem) {
    	String dataItemName = "";
    	
    	if (v5DataItem != null) {
    		dataItemName = v5DataItem.getNameProperty();
    	} else if (node.getAncestorOfTypes(new int[] {V5NodeTypeEnum.SUMMARYFILTER, V5NodeTypeEnum.DETAILFILTER, OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER}) != null) {
    		dataItemName = "summaryFilter";
    	}

    	return dataItemName;
    }
    
    /**
    * Tests if this transformation is applicable to the given node.
    *
    * @param node The node to test.
    * @param environment The current planning environment.
    *
    * @return <code>true</code> if this transformation is applicable to the given node.
    */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {

        XQETrace trace = environment.getTrace();

        // Transformation has been applied.
        if (node.getPropertyValue(PROP_APPLIED) == Boolean.TRUE)
        {
            traceNodeCondition(false, "The transformation has already been applied to the target node.", trace);
            return false;
        }

        // apply casts this ancestor without a null check, so nodes outside an MDX query are
        // excluded here.
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null)
        {
            traceQueryCondition(false, "The node does not have an ancestor MDXQuery node.", trace);
            return false;
        }
        // Detail filter expressions pushed to relational planning are not validated here
		CogMDXDetailFilter mdxFilter = (CogMDXDetailFilter) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
		if (mdxFilter != null && mdxFilter.pushDetailFilterToRelationalProvider()) {
			this.traceNodeCondition(false, "Not applicable to detail filter expression pushed to relational planning.", trace);
			return false;
		}// end if

    	this.traceNodeCondition(true, "The transformation has not been applied to the target node.", trace);    
        return true;
    }
}
