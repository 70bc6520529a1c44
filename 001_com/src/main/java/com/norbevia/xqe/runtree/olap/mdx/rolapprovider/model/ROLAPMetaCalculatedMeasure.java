/*
 * Describes a measure defined by an expression. Its expression, solve order and aggregation come
 * from child objects, and the overrides report it as calculated with one aggregation.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.metadata.AggregateTypeEnum;

/**
 * The Calculated Measure meta object.
 */
public class ROLAPMetaCalculatedMeasure extends ROLAPMetaMeasure {

	public String getV5Expression() {
		ROLAPMetaV5Expression par = (ROLAPMetaV5Expression) this
				.getFirstChildByType(ROLAPMetaV5Expression.class);
		return par.getV5Expression();
	}
	
	public int getSolveOrder() {
		ROLAPMetaSolveOrder par = (ROLAPMetaSolveOrder) this
				.getFirstChildByType(ROLAPMetaSolveOrder.class);
		// A missing solve order child yields -1.
		if (par == null) return -1;
		return par.getSolveOrder();
	}

	@SuppressWarnings("unused")
	public String getAggregation() {
		ROLAPMetaAggregation par = (ROLAPMetaAggregation) this
				.getFirstChildByType(ROLAPMetaAggregation.class);
		if (par == null) return null;
		return par.getAggrFunction();
	}

	@Override
	public void captureContents() {
		super.captureContents();
		getSolveOrder();
		getAggregation();
		// TODO should we clear calculated measure cap/desc/name
		collectCaptions();
	}
	
	@Override
	public boolean isCalculated()
	{
		return true;
	}

	@Override
	public String getAggregationFunction()
	{
		 // The function name comes from the calculated aggregate type, not from any child element.
		 return AggregateTypeEnum.CALCULATED.getModelName();
	}

	@Override
	public int getNumAggregations()
	{
		return 1;
	}

	@Override
	public ROLAPMetaAggregation[] getAggregations()
	{
		// Callers cannot get an aggregation array here even though getNumAggregations reports 1;
		// getAggregation gives the function name instead.
		throw new UnsupportedOperationException();
	}

}
