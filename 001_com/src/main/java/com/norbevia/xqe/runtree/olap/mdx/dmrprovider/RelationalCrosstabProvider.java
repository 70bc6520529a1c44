package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;

public class RelationalCrosstabProvider extends DMRProvider
{
	/**
	 * Construct a new RelationalCrosstabQueryStrategy.
	 *
	 * @return Strategy for queries
	 */	
	@Override
	public QueryStrategy getQueryStrategy()
    {
		// A new strategy is created on each call, so no state is shared across queries.
		return new RelationalCrosstabQueryStrategy();
    }
	
	/**
     * Gets a new IExternalAggregateStrategy for a NaryExpression which needs to
     * perform an aggregate operation based on an external set of members.
     * 
     * @return Strategy to use for external aggregation.
     */
    @Override
    public IExternalAggregateStrategy getExternalAggregateStrategy()
    {
    	// Built with no cube; execute takes its cube from the interpreter context instead.
    	return new RelationalCrosstabExternalAggregateStrategy(null);
    }

}
