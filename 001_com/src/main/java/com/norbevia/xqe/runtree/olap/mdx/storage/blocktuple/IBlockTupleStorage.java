package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination.BlockTupleStorageFetchResult;
import com.norbevia.xqe.util.primitive.ArrayListInt;

import java.util.Iterator;
import java.util.List;

/**
 * Cache of tuple values keyed by requested sets, supporting both eager lists and lazy iterator
 * entries.
 */
public interface IBlockTupleStorage {
	/**
	 * Initialize the storage.
	 */
	void initialize();
  
  /**
   * Fetch the defined tupleValues for a set.  Depending upon implementation
   * either actual in memory request set is used or actual selections are used 
   * in order to fetch cached values.
   * 
   * @param requestedSet Set of requested tuples.
   * @return Result of this fetch request.
   * @throws InterpreterException
   */
  public IBlockTupleStorageFetchResult getTupleValues(ISet requestedSet) throws InterpreterException;
  
  /**
   * Fetch the defined tupleValues for a set.  Depending upon implementation
   * tuple values list is used to represent set and actual selections to fetch
   * values.
   * 
   * @param requestedSet Set that was applied to tuplesValues list.
   * @param tuplesValues List of tuple values to be filled in.
   * @return Set representing fetch selections.
   * @throws InterpreterException
   */
  public ISet getTupleValues(ISet requestedSet, List<TupleValue> tuplesValues) throws InterpreterException;
  
  /**
   * Fetch the defined tupleValues for a set.  Depending upon implementation
   * tuple values list is used to represent set and actual selections to fetch
   * values.
   * 
   * @param requestedSet Set that was applied to tuplesValues list.
   * @param tuplesValues List of tuple values to be filled in.
   * @param prevOrdinalsList Previous ordinals skipped from transformer.
   * @return Result of this fetch request.
   * @throws InterpreterException
   */
  public BlockTupleStorageFetchResult getTupleValues(ISet requestedSet, List<TupleValue> tuplesValues, String prevOrdinalsList) throws InterpreterException;  
  
  /**
   * Same fetch as the prevOrdinalsList variant, with results supplied as tuple value iterators
   * instead of a list to fill.
   */
  public BlockTupleStorageFetchResult getTupleValues(ISet requestedSet, String prevOrdinalsList, List<Iterator<TupleValue>> tupleValueIterators) throws InterpreterException;
  
	/**
	 * Place an entry into the storage.
	 * 
	 * @param tuples a tuple set.
	 * @param tupleValueList a value set.
	 * @throws InterpreterException
	 */
  public void putOrdinalValues(ISet tuples, List<OrdinalValue> tupleValueList) throws InterpreterException;
	
	/**
	 * Place an lazy list entry into the storage.  Used for un-flattened/returned
	 * queries.
	 * 
	 * @param tuples a tuple set.
	 * @param tupleValueIt a iterator list of tuple values.
	 * @throws InterpreterException
	 */
	public void putTupleValues(ISet tuples, Iterator<TupleValue> tupleValueIt) throws InterpreterException;

  /**
   * Place an lazy list entry into the storage.  Used for un-flattened/returned
   * queries.
   * 
   * @param tuples a tuple set.
   * @param tupleValueIt a iterator list of tuple values.
   * @param hint context specific hint.
   * @throws InterpreterException
   */
  public void putTupleValues(ISet tuples, Iterator<TupleValue> tupleValueIt, String hint) throws InterpreterException;
	
	/**
	 * Place a data cube into the storage.
	 * 
	 * @param cubelet Defined cubelet.
	 * @throws InterpreterException
	 */
	public void putCubelet(ICubelet cubelet) throws InterpreterException;
	
	/**
	 * Cleans up older or unused resource in the storage.
	 */
	void maintain(double workmem);

  /**
   * This function implements the same function methods, but adds in the ability for the storage implementations to place results
   * into a default value instead of empty space.
   * 
   * @param queryContext Context for query
   * @param requestSet Set of requested tuples.
   * @param tupleValues List of tuple values to be filled in.
   * @param defaultValue defined default value.
   * @param ordinals ordinals of the request.
   * @return Resulting set.
   * @throws InterpreterException
   */

  public ISet getTupleValues(String queryContext, ISet requestSet, List<TupleValue> tupleValues, Value defaultValue, ArrayListInt ordinals) throws InterpreterException;

  /**
   * Place an entry into the storage.
   * 
   * @param queryContext to retrieve values based on query.
   * @param requestSet a tuple set.
   * @param tupleValueIt a list of TupleValue.
   * @throws InterpreterException
   */
  public void putTupleValues(String queryContext, ISet requestSet, Iterator<TupleValue> tupleValueIt) throws InterpreterException;

  /**
   * Associates a default value with a query context.
   * 
   * @param queryContext to retrieve values based on query.
   * @param defVal the IValue default value to be associated for this queryContext
   */
  public void putDefaultValue(String queryContext, IValue defVal);

}
