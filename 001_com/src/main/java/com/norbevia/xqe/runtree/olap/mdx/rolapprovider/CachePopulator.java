package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashSetLong;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Class to populate the data cache with values from the result sets.
 * 
 */
public class CachePopulator {
	
	/**
	 * Uses the cube's data cache to populate data cells put into the result set
	 * from the engine. The individual results sets in resultSets are combined
	 * and put into the cache.
	 * 
	 * This method is submitted to the thread pool for asynchronous execution and the
	 * future is returned so that it can be checked for completion.
	 * 
	 * @param theQuerySet the slicer set of the query
	 * @param theResultSets the result sets to combine and us in population
	 */
	public static Future<Void> startPopulation(ROLAPCube cube, IBlockTupleStorage cache, 
							ISet theQuerySet, List<IResultSet> theResultSets) {

		// The task records its start time now, when it is submitted, so the logged duration
		// includes time spent waiting in the pool.
		CachePopulationTask populationTask = new CachePopulationTask(cube, theResultSets, theQuerySet, cache);
		Callable<Void> decoratedTask = CachePopulationTask.decorateCallable(populationTask, populationTask.getZipiAction(), populationTask.mCube.getName());
		// Population runs asynchronously; errors are logged inside the task, so the future
		// completes normally even when population fails.
		Future<Void> future = ThreadPool.getInstance().submit(decoratedTask);
		ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		if (execEnv != null && execEnv.getTestEnvironmentOptions() != null) {
			// Under test options the future is registered so that tests can wait for the
			// background population to finish.
			execEnv.getTestEnvironmentOptions().addConcurrentTaskFuture(future);
		}
		return future;
	}
	
	/**
	 * Class that populates the data cache in the background.
	 */
	private static class CachePopulationTask extends ROLAPCallable<Void> {
		
		private final List<IResultSet> resultSets;
		private final ISet querySet;
		private final IBlockTupleStorage cache;
		
		private final long startTime;
		
		
		CachePopulationTask(ROLAPCube cube, List<IResultSet> theResultSets, 
				ISet aQuerySet, IBlockTupleStorage aCache) {
			super(cube);
			resultSets = theResultSets;
			querySet = aQuerySet;
			cache = aCache;
			
			startTime = System.currentTimeMillis();
			mZipiAction = "DCPopulateResultSetFromCache";
			
		}

		@Override
		public Void callImpl() throws Exception {
			
			long totalCellCount = 0;
			try {
				HashSetLong addedOrdinals = null;
				final List<Iterator<TupleValue>> tvIterList = new ArrayList<Iterator<TupleValue>>();

				// We will need to filter out duplicates if the size of the queryset
				// is different from the size of a resultset
				for (IResultSet resultSet : resultSets) {
					// One size mismatch in any result set turns on duplicate filtering for all of
					// them, using a single shared ordinal set across the result sets.
					if (querySet.size() != resultSet.size()) {
						addedOrdinals = new HashSetLong();
						break;
					}
				}

				final IHierarchy[] querySetHiers = querySet.getHierarchies();

				for (IResultSet resultSet : resultSets){
					totalCellCount += resultSet.cellCount();
					
					//Get ordinals no longer follow the order of the query set hierarchies
					//but the hierarchy order in the query set from the resultset. If the
					//result set is different than the hierarchies in the queryset then
					// reorder the iterator back into the order of the query set
					boolean sameHierOrder = true;
					
					final IHierarchy[] resultSetHiers = resultSet
							.getQuerySet().getHierarchies();
					
					// This assumes each result set has at least as many hierarchies as the query
					// set; otherwise the loop throws ArrayIndexOutOfBounds, which is caught and
					// logged below.
					for (int i = 0; i < querySetHiers.length; i++) {
						// This compares by identity, so equal but distinct hierarchy objects still
						// trigger a reorder.
						if (querySetHiers[i] != resultSetHiers[i]) {
							sameHierOrder = false;
							break;
						}
					}
					
					Iterator<TupleValue> tupleValueIter = resultSet.tupleValueIterator();

					if (!sameHierOrder) {
                        tupleValueIter =
                                new HighSpeedHierarchyReorderTupleValueIterator(
                                        tupleValueIter,
                                        querySetHiers);
                    }

					// Filtering is applied after reordering, so the ordinals are computed in
					// query-set hierarchy order.
					if (addedOrdinals != null){
						tupleValueIter = 
							new FilterDuplicatesTupleValueIterator(tupleValueIter,
										this.querySet, addedOrdinals);
					}
					
					tvIterList.add(tupleValueIter);
				}

				Iterator<TupleValue> combinedIterator = 
					new TupleValueGroupIterator(tvIterList);

				// All iterators are read here, inside the cache write, so an error from any result
				// set aborts the whole population.
				this.cache.putTupleValues(querySet, combinedIterator);
				
				ROLAPLog
					.log("ROLAPCubes.AggregateCache",
							"Successfully populated data cache for cube "
									+ mCube
											.getUniqueName()
									+ " with "
									+ totalCellCount
									+ " cells in "
									+ (System.currentTimeMillis() - startTime)
									+ " millis.");

			} catch (Throwable t) {
				// Catches Throwable so that no failure escapes the pool thread; totalCellCount
				// reflects only the result sets counted so far.
				Date popStartDate = new Date(startTime);
				ROLAPLog.logError("ROLAPCubes.AggregateCache",
						"Error populating data cache for cube "
						+ mCube.getUniqueName() + " with  "
						+ totalCellCount + " cells.  Population started at "
						+ popStartDate.toString() + ".", t);
			}
			
			return null;
		}
		
	}

}
