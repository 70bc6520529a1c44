/*
 * Holds an aggregate rule together with its measure and the dimensions it covers, which callers
 * add one at a time. Selections use containsDimension and getMeasure to decide what they
 * contribute under this rule.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMeasure;

import java.util.ArrayList;
import java.util.List;

public class V5ProviderAggregateCombinationRule
{
	public V5ProviderAggregateCombinationRule(IAggregateRule r, IMeasure m)
	{
		this.rule = r;
		this.measure = m;
		dimensions = new ArrayList<IDimension>();
	}
	
	public void add(IDimension dim)
	{
		// Duplicates are not checked, so a dimension added twice appears twice in getDimensions
		// and toString.
		dimensions.add(dim);
	}
	
	public IMeasure getMeasure()
	{
		return measure;
	}
	
	List<IDimension> getDimensions()
	{
		return dimensions;
	}

	boolean containsDimension(IDimension dim)
	{
		// Matches by the dimensions' equals; with no dimensions added, nothing matches.
		return dimensions.contains(dim);
	}
	
	AggregateTypeEnum getRuleAggregate()
	{
		// Delegates to the wrapped rule on each call. The value decides which child
		// getResolvedMember picks.
		return rule.getAggregate();
	}
	
	@Override
	public String toString()
	{
		return (
            "V5ProviderAggregateCombinationRule -\n" +
            "Measure: " + measure + "\n" +
			"Dimensions: " + dimensions + "\n" +
            "Rule: " + rule
        );
	}
	
	
	private final IAggregateRule rule;
	private final IMeasure measure;
	private final List<IDimension> dimensions;
}
