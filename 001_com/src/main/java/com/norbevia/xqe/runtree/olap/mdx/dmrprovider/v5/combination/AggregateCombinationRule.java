/*
 * Pairs one aggregate rule with the measure it belongs to and with the dimensions it covers.
 * Dimensions are registered one by one through add, and the builder then matches selections to
 * rules through that list.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMeasure;

import java.util.ArrayList;
import java.util.List;

public class AggregateCombinationRule {
    
    private IAggregateRule rule = null;
    private IMeasure measure = null;
    /**
     * Kept in insertion order with duplicates allowed; the builder searches it in this order.
     */
    private List<IDimension> dimensions = new ArrayList<IDimension>();
    
    public AggregateCombinationRule (IAggregateRule aggregateRule, IMeasure measure)
    {
        this.rule = aggregateRule;
        this.measure = measure;
    }
    
    void add(IDimension dim)
    {
        this.dimensions.add(dim);
    }
    
    public IMeasure getMeasure()
    {
        return measure;
    }
    
    List<IDimension> getDimensions()
    {
        return this.dimensions;
    }
    
    boolean containsDimension(IDimension dim)
    {
        return this.dimensions.contains(dim);
    }
    
    AggregateTypeEnum getRuleAggregate()
    {
        return this.rule.getAggregate();
    }
    
    public IAggregateRule getRule()
    {
        return this.rule;
    }
}
