package com.ibm.norbevia.aurora.api.query.queryspec.expression;

import com.ibm.cognos.aurora.api.model.INode;

/**
 *  
 * This interface represents a category or metric, referenced in the 
 * query spec.
 */

public interface ICategoryMetricNode extends IExpression{
    /**
     * 
     * @return Node that belongs to this category or metric.
     */
    public INode getNode();

}
