/*
 * Provider for the dummy pass: it always hands out the same pre-cell-loading strategy, capped by a
 * fixed limit, and an external aggregate strategy that only records that it was called. Read
 * useExternalAggregate only after a query has run, since the flag is set during execution.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRProvider;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryStrategyPreCellLoading;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ExternalAggregateStrategyException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/*
 * This is the provider which only load the smallest cube to get the info for precise loading
 */

public class DMRProviderForPreciseLoading extends DMRProvider {
	/**
	 * Limit given to the shared query strategy once, in the constructor.
	 */
	private static final int LIMIT = 1000000;
	
	
	public DMRProviderForPreciseLoading() {
		super();
		dummyQueryStrategey.setLimit(LIMIT);
	}

	public QueryStrategy getQueryStrategy() {
		return dummyQueryStrategey;
	}
	public IExternalAggregateStrategy getExternalAggregateStrategy() {
		// A new strategy per call, but every instance sets the same provider flag.
		return new DMRDummyExternalAggregateStrategy(null);
	}
	
	private boolean bUseExternalAggr = false;
	
	public boolean useExternalAggregate(){
		return bUseExternalAggr;
	}
	
	
	private final class DMRDummyExternalAggregateStrategy extends DMRExternalAggregateStrategy {
      
		DMRDummyExternalAggregateStrategy(ICube c){
			super(c);
		}
		
		/**
		 * Marks the provider as needing external aggregation and returns one zero value per
		 * aggregated set, e.g. three sets give three ZERO_VALUE entries; no aggregation is
		 * computed.
		 */
		public Value[] execute(InterpreterContext interpreterContext, IHierarchy[] aggHiers, Set[] aggSets)
		throws ExternalAggregateStrategyException {
			
			bUseExternalAggr = true;
			Value[] aggValues = new Value[aggSets.length];
			for (int i = 0; i < aggValues.length; ++i) {
				aggValues[i] = DMRQueryStrategyPreCellLoading.ZERO_VALUE ;
			}
			return aggValues;
		}

	}

}
