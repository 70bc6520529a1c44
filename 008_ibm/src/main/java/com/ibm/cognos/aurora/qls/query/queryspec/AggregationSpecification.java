package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.query.queryspec.IAggregationSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.EAggregationFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AggregationSpecification extends QuerySpecAbstractNode implements IAggregationSpecification {
		
	private static final String PROPERTY_ROLLUP_FUNCTIONS = "rollupFunctions"; //$NON-NLS-1$
	/**
	 * Shared static templates for each aggregation; %s takes the operand, so Total on "x" gives
	 * "SUM(x)". Functions not listed map to null.
	 */
	public static final HashMap<EAggregationFunction,String> map= new HashMap<EAggregationFunction, String>();
	static{
		map.put(EAggregationFunction.Average,"AVG(%s)");  //$NON-NLS-1$
		map.put(EAggregationFunction.Count,"COUNT(%s)");   //$NON-NLS-1$
		map.put(EAggregationFunction.CountDistinct,"COUNT(DISTINCT %s)"); //$NON-NLS-1$
		map.put(EAggregationFunction.Min,"MIN(%s)"); //$NON-NLS-1$
		map.put(EAggregationFunction.Max,"MAX(%s)");  //$NON-NLS-1$
		map.put(EAggregationFunction.Total,"SUM(%s)"); //$NON-NLS-1$
	}

	/**
	 * The rollup map is created up front so the getters and setters below never see a null map.
	 */
	public AggregationSpecification() {
		this.setPropertyValue(PROPERTY_ROLLUP_FUNCTIONS, new HashMap<INode, EAggregationFunction>());
	}

	public int getType() {
		return QueryNodeTypeEnum.AGGREGATE_SPECIFICATION;
	}

	/**
	 * TODO: determine which method will be used. Also steps in IQuerySpecification and DM
	 */
	public EAggregationFunction getAggregation() {
		throw new UnsupportedOperationException();
	}

	/**
	 * TODO: determine which method will be used. Also steps in IQuerySpecification and DM
	 */
	public void setAggregation(EAggregationFunction aggregationFunction) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null when no rollup function is registered for the metric.
	 */
	public EAggregationFunction getRollupFunction(INode metric) {
		@SuppressWarnings("unchecked")
		Map<INode, EAggregationFunction> map = (Map<INode, EAggregationFunction>) this.getPropertyValue(PROPERTY_ROLLUP_FUNCTIONS);
		return map.get(metric);
	}

	public void setRollupFunction(INode metric, EAggregationFunction rollupFunction) {
		@SuppressWarnings("unchecked")
		Map<INode, EAggregationFunction> map = (Map<INode, EAggregationFunction>) this.getPropertyValue(PROPERTY_ROLLUP_FUNCTIONS);
		map.put(metric, rollupFunction);
	}
	
	/*
	 * Returns an iterator over all INode-EAggregationFunction pairs in this AggregationSpecification.
	 * Pairs are of type {@link java.util.Map.Entry}. 
	 */
	public Iterator <Map.Entry<INode,EAggregationFunction>> getRollupFunctions() {
		@SuppressWarnings("unchecked")
		Map<INode, EAggregationFunction> map = (Map<INode, EAggregationFunction>) this.getPropertyValue(PROPERTY_ROLLUP_FUNCTIONS);
		
		return map.entrySet().iterator();
	}

	/**
	 * Returns the size of the rollup function list.
	 */
	public int getNumberOfRollupFunctions(){
		@SuppressWarnings("unchecked")
		Map<INode, EAggregationFunction> map = (Map<INode, EAggregationFunction>) this.getPropertyValue(PROPERTY_ROLLUP_FUNCTIONS);
		
		return map.size();
	}

	/**
	 * Returns the format for the rollup function registered without a metric.
	*/
	public String getFormatString() {
		return map.get(this.getRollupFunction(null));
		
	}

	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}
}
