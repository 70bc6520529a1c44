package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;

import java.util.HashMap;

/**
 *
 *Represents the update results of an aggregate calculation, as well
 *as exceptions and aggregate metrics.  Consists of aggregate update results,
 *aggregate misses found from an incremental aggregate, cells mapped objects, exceptions and aggregate metrics.
 *
 *
 */
public class AggregateCalculationResult {

	//Application data
	private final HashMap<Tuple, Cell>[] tupleToCellMaps;
	private final ResultSet resultSet;
	private final ResultSet overfetchResultSet;
	
	//Common data
	private XQERuntimeException exception;
	private AggregateCalculationMetrics metrics;
	private int numberOfTasks = 0;
	
	/**
	 * Creates an AggregateCalculationResult for a tuple to cells mapped set of objects.
	 * @param aTupleToCellMaps
	 */
	public AggregateCalculationResult(final HashMap<Tuple, Cell>[] aTupleToCellMaps){
		// This constructor fills only the tuple-to-cell maps, so getResultSet and
		// getOverfetchResultSet return null for this kind of result.
		this.resultSet = null;
		this.overfetchResultSet = null;
		this.tupleToCellMaps = aTupleToCellMaps;
	}
	
	/**
	 * Creates an AggregateCalculationResult containing a result set and an overfetch
	 * result set.
	 * @param aResultSet represents the aggregate results
	 * @param aOverfetchResultSet represents the aggregate overfetch results
	 */
	public AggregateCalculationResult(final ResultSet aResultSet, final ResultSet aOverfetchResultSet){
		// This constructor fills only the result sets, so getTupleToCellMaps returns null. Callers
		// must check which kind of result they hold.
		this.resultSet = aResultSet;
		this.overfetchResultSet = aOverfetchResultSet;
		this.tupleToCellMaps = null;
	}
		
	/**
	 * @return the resultSet
	 */
	public final ResultSet getResultSet() {
		return resultSet;
	}
	/**
	 * @return the overfetchResultSet
	 */
	public final ResultSet getOverfetchResultSet() {
		return overfetchResultSet;
	}
	/**
	 * @return the exception
	 */
	public final XQERuntimeException getException() {
		return exception;
	}
	/**
	 * @return the metrics
	 */
	public final AggregateCalculationMetrics getMetrics() {
		return metrics;
	}
	
	public final int getNumberOfTasks() {
		return numberOfTasks;
	}
	
	/**
	 * Exception, metrics and task count are set together after construction and may be null or
	 * zero until this is called. numberOfOriginalTasks is stored without checks.
	 */
	public void setCommonData(final XQERuntimeException anException, final AggregateCalculationMetrics aMetrics, final int numberOfOriginalTasks){
		exception = anException;
		metrics = aMetrics;
		numberOfTasks = numberOfOriginalTasks;
	}

	/**
	 * @return the tupleToCellMaps
	 */
	public final HashMap<Tuple, Cell>[] getTupleToCellMaps() {
		// Returns the stored array itself, so callers share and can change its entries.
		return tupleToCellMaps;
	}
}
