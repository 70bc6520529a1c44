package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.storage.CombinationsQueriedTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.ValueTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.ICubelet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.resource.AutoReleaseResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Stores each tuple in a set of cross joined sets independently.
 */
public class CombinationStorage extends AutoReleaseResource implements
		IBlockTupleStorage {
	/**
	 * The default upper bound on set size for a cache lookup when the cube capabilities give no
	 * threshold.
	 */
	final static int MAX_TUPLES_CACHE_CHECK = 150000;

	protected static boolean cjsIterationOptEnabled = false;

	static {
		// The optimized iteration is on unless the system property disableOptCjs is set to any
		// value.
		cjsIterationOptEnabled = (System.getProperty("disableOptCjs") == null);
	}

	private volatile CombinationsQueriedTupleStorage nullStorage;	
	private volatile ValueTupleStorage dataStorage;

	Cube cube;

	public CombinationStorage(Cube lolapcube) {
		super(lolapcube, false);
		this.cube = lolapcube;
	}

	@Override
	public void initialize() {
		// Both storages come from the cube. initialize must run before any get or put, or those
		// calls fail on null storages.
		nullStorage = (CombinationsQueriedTupleStorage) cube
				.getNullTupleStorage();
		dataStorage = (ValueTupleStorage) cube.getTemporaryTupleStorage();
	}

	/**
	 * Closes and clears each storage once, so a repeated call does nothing.
	 */
	public void flushStorage() {
		if (nullStorage != null) {
			nullStorage.close();
			nullStorage = null;
		}
		if (dataStorage != null) {
			dataStorage.close();
			dataStorage = null;
		}

	}

	@Override
	protected void releaseImpl() throws Exception {
		flushStorage();
	}

	public ValueTupleStorage getDataStorage() {
		return dataStorage;
	}

	public CombinationsQueriedTupleStorage getNullStorage() {
		return nullStorage;
	}

	public void setDataStorage(ValueTupleStorage storage) {
		this.dataStorage = storage;
	}

	public void setNullStorage(CombinationsQueriedTupleStorage storage) {
		this.nullStorage = storage;
	}
	
	/**
	 * This is the primary method for fetching tuple values, it determines the types of
	 * selections that we can get from the cache and the ones we cannot
	 * 
	 * @param cjs
	 * @param results
	 * @return the set still to be fetched from the provider, or null if none
	 * @throws InterpreterException 
	 */
	private ISet fetchTupleValues(ISet cjs, List<TupleValue> results) throws InterpreterException {
    	CrossJoinedSet set = null;                			    		
    	IDimension[] dims = cube.getDimensions().toArray(new IDimension[0]);	                			    				                			        		
        HashSet<IMember>[] selections = (HashSet<IMember>[]) ArrayCast.uncheckedCast(((Set)cjs).selectionsInDimensions(dims));

        int tupleStorageThreshold = getStorageThreshold();
		long ticks = System.currentTimeMillis();
		if(cjs.size()>0 && cube.getCacheUpdateInterval() != 0 && cjs.size()<tupleStorageThreshold) {
		//	check the cache for results of this cjs
			if(cjs.size()>=BlockTupleStorageUtil.getCombinationsSize(selections) && cjsIterationOptEnabled) {
				//most efficient path, if there's one		
				selections = fetchCacheResultsCjsOpt(selections, results, (CrossJoinedSet)cjs);
			} else {
		        // The slow path rebuilds the selections from only the tuples the null storage has
		        // not seen.
		        selections = (HashSet<IMember>[]) ArrayCast.uncheckedCast(new HashSet[dims.length]);
		        
		        for (int j=0;j<selections.length;j++) {
		        	selections[j] = new HashSet<IMember>();
		        }
		        HashMap<IDimension, Integer> dimensionToTupleIndex = new HashMap<IDimension, Integer>();
		        for (int i=0;i<dims.length;i++) {
		        	IDimension dimension = dims[i];
		        	dimensionToTupleIndex.put(dimension, new Integer(i));
		        }
		        					        
		        
				//TODO: report on the multi-threaded behaviour of this code
				//      - either make it single threaded from the start
				//      - or fix the threadedness of this iterator
				//      - or add synchronization
		        IIterator dimOrderedIt = ((CrossJoinedSet)cjs).dimensionOrderedIterator(cube.getDimensions().toArray(new Dimension[0]));
			    while(dimOrderedIt.hasNext()) {
			        // check if this the cache knows about this tuple
			    	Tuple t = (Tuple) dimOrderedIt.next();
	
			        // A tuple that is not yet recorded puts each of its members into the fetch
			        // selections. This may pull in combinations that are already known.
			        if(!nullStorage.contains(t)) {		        	
			        	//we know for a fact it does not exist in the cjs that
			        	//we have yet to fetch it from the provider
				        for (int j=0;j<selections.length;j++) {
				        	IMember m = t.getMember(j);
				        	if(m!=null) {
					        	Integer index = dimensionToTupleIndex.get(m.getDimension());
					        	selections[index.intValue()].add(m);
				        	}
				        }
			        } else {
			        	// A recorded tuple with no stored value is a known empty cell, so no
			        	// result is added for it.
			        	if(results!=null) {
					        Value v = dataStorage.getValue(t);
					        if(v!=null) {
					            results.add(new TupleValue(t, new Cell(v)));
					        }
		                }
			        }
			    }
			}
			XQELog.logConsole("LOLAP Query Time Fetch data cache:"+(System.currentTimeMillis() - ticks));
		}
        //TODO: check to see if we have hit the limit or not
		if(BlockTupleStorageUtil.hasUnknownMbrs(selections)) {
			set = BlockTupleStorageUtil.createCjsFromMemberSelections(selections);
        }        
		return set;
	}

	public IBlockTupleStorageFetchResult getTupleValues(ISet cjs) throws InterpreterException {
		// The list is always non-null, even when the whole set has to be fetched.
		List<TupleValue> results = new ArrayList<TupleValue>();
		BlockTupleStorageFetchResult blockResult = new BlockTupleStorageFetchResult(selectionsToFetch(fetchTupleValues(cjs, results)));
		blockResult.setTupleValues(results);
		return blockResult;
	}

	/**
	 * The members of the set still to fetch, per cube dimension; no set leaves every dimension
	 * empty, so nothing is fetched.
	 */
	private IMember[][] selectionsToFetch(ISet setToFetch) {
		IDimension[] dims = cube.getDimensions().toArray(new IDimension[0]);
		IMember[][] selections = new IMember[dims.length][];
		for (int i = 0; i < dims.length; i++) {
			IMember[] mems = (setToFetch == null) ? null : setToFetch.getMembers(dims[i]);
			selections[i] = (mems == null) ? new IMember[0] : mems;
		}
		return selections;
	}

	/**
	 * The hint selects cubelets in other storages; this one keeps no cubelets, so it is only
	 * carried on the result.
	 */
	public BlockTupleStorageFetchResult getTupleValues(ISet cjs, List<TupleValue> tupleValues, String hint) throws InterpreterException {
		BlockTupleStorageFetchResult blockResult = new BlockTupleStorageFetchResult(selectionsToFetch(fetchTupleValues(cjs, tupleValues)), tupleValues, null);
		blockResult.setHint(hint);
		return blockResult;
	}

	/**
	 * Same lookup, with the values found handed back as one more iterator in the caller's list.
	 */
	public BlockTupleStorageFetchResult getTupleValues(ISet cjs, String hint, List<Iterator<TupleValue>> tupleValueIterators) throws InterpreterException {
		List<TupleValue> results = new ArrayList<TupleValue>();
		ISet setToFetch = fetchTupleValues(cjs, results);
		tupleValueIterators.add(results.iterator());
		BlockTupleStorageFetchResult blockResult = new BlockTupleStorageFetchResult(selectionsToFetch(setToFetch), results, tupleValueIterators);
		blockResult.setHint(hint);
		return blockResult;
	}

	/**
	 * This storage keeps no values per query context: the whole request set is still to fetch.
	 */
	public ISet getTupleValues(String queryContext, ISet requestSet, List<TupleValue> tupleValues, Value defaultValue, ArrayListInt ordinals) throws InterpreterException {
		return requestSet;
	}

	public void putTupleValues(String queryContext, ISet requestSet, Iterator<TupleValue> tupleValueIt) throws InterpreterException {
	}

	public void putDefaultValue(String queryContext, IValue defVal) {
	}

	public void putTupleValues(ISet set, Iterator<TupleValue> tupleValueIt) throws InterpreterException {
		List<TupleValue> tuples = new ArrayList<TupleValue>();
		while (tupleValueIt.hasNext()) {
			tuples.add(tupleValueIt.next());
		}
		putTupleValues(set, tuples);
	}

	public void putTupleValues(ISet set, Iterator<TupleValue> tupleValueIt, String hint) throws InterpreterException {
		putTupleValues(set, tupleValueIt);
	}
	
	public ISet getTupleValues(ISet cjs, List<TupleValue> tupleValues)
			throws InterpreterException {
		return fetchTupleValues(cjs, tupleValues);
	}
	
	/**
	 * Stores the tuple values in the BTS when they are not already in there
	 * 
	 * @param set
	 * @param tuples
	 * @throws InterpreterException
	 */
	public void putTupleValues(ISet set, List<TupleValue> tuples) throws InterpreterException {
		IDimension[] dimensions = set.getDimensions();
		ArrayList<IMember>[] selectionsInDimension = (ArrayList<IMember>[]) ArrayCast.uncheckedCast(new ArrayList[dimensions.length]);
		
		for (int j=0;j<dimensions.length;j++) {
			selectionsInDimension[j] = new ArrayList<IMember>();
			IMember[] mems = set.getMembers(dimensions[j]);
			for(int i=0;i<mems.length;i++) {
				IMember m = mems[i];
				selectionsInDimension[j].add(m);
			}
		}
		
		long ticks = System.currentTimeMillis();					            		
		//Open a new transaction for this response
		CombinationsQueriedTupleStorage.CombinationsQueriedTransaction transaction = nullStorage.createTransaction();
		transaction.addSelections(selectionsInDimension);
		Iterator<TupleValue> it = tuples.iterator();
		while(it.hasNext()) {	        	
			TupleValue aTupleValue = it.next();
			Tuple t = aTupleValue.getTuple();	        	
			dataStorage.putValue(t, (Value)aTupleValue.getCell().getValue());
			transaction.markNotNull(t);	        	
		}
		
		transaction.commit();	 		        
		XQELog.logConsole("Write to Storage AND Commit transaction Time:"+(System.currentTimeMillis() - ticks));
	}

	public void putOrdinalValues(ISet querySet, List<OrdinalValue> values) throws InterpreterException {
	}

	public void putCubelet(ICubelet cubelet) {
	}

	public int getStorageThreshold() {		
		// Reads the threshold from the LOLAP cube capabilities. This cast fails for any cube that
		// is not a LOLAPCube.
		int storageThreshold = ((LOLAPCube)cube).getCapabilities().getIntegerValue("lolap.tupleStorageThreshold", MAX_TUPLES_CACHE_CHECK);
		return storageThreshold;
	}
	
	/**
	 * Walks every index combination of per-dimension arrays like an odometer. It starts at the
	 * last index of each array and counts down. For example, lengths 2 and 3 give 6 slices. One
	 * empty array makes the total 0.
	 */
	private class SelectionsIterator {
		int[] tupleSlice;
		int[] maxOrdinals;
		int total=0;
		int count=0;
		
		public SelectionsIterator(IMember[][] selectionsArray) {
			tupleSlice = new int[selectionsArray.length];
			maxOrdinals = new int[selectionsArray.length];
			
			for(int i=0;i<selectionsArray.length;i++) {
				//copy the max ordinal
				if(selectionsArray[i].length==0) {
					total = 0;
					break;
				}

				maxOrdinals[i] = selectionsArray[i].length-1;
				tupleSlice[i] = selectionsArray[i].length-1;
				
				if(total==0 && selectionsArray[i].length>0) {
					total = selectionsArray[i].length;
				} else {
					total *= selectionsArray[i].length;
				}
			}
		}
		
		public boolean hasNext() {
			return count<total;
		}
		
		public int[] getNext() {
			// The first call returns the starting slice unchanged. The same array is reused and
			// mutated by later calls.
			if(count==0) {
				count++;
				return tupleSlice;
			}
			
			for(int i=0;i<tupleSlice.length;i++) {
				// Dimensions with a single member are skipped because their index stays 0.
				if (maxOrdinals[i]>0) {
					if(tupleSlice[i] > 0) {
						tupleSlice[i] = tupleSlice[i]-1;
						break;
					} else {
						tupleSlice[i] = maxOrdinals[i];
					}
				}
			}
			count++;
			return tupleSlice;
		}
	}	
	
	/**
	 * Splits the selections into members the null storage already knows and members it does not.
	 * Returns the members still to fetch.
	 */
	private HashSet<IMember>[] fetchCacheResultsCjsOpt(HashSet<IMember>[] selections, List<TupleValue> results, CrossJoinedSet cjs) {
		Pair resultPair = nullStorage.sortKnownAndUnknownSelections(selections);
		HashSet<IMember>[] unknownSelections = (HashSet<IMember>[])resultPair.getFirst();
		HashSet<IMember>[] knownSelections = (HashSet<IMember>[])resultPair.getSecond();

		boolean hasUnknown = BlockTupleStorageUtil.hasUnknownMbrs(unknownSelections);
		boolean hasKnownMbrs = true;
		
		if(hasUnknown) { 
			/*
			 * TODO: go through all of the cjs and find out if there are any holes
			 * with unknowns, fringe known members for this set would be [B] and [C]
			 * 
			 * Union(B,C) = (5,5)
			 *         x (5,5)
			 *         x (5,6)
			 *         x (5,7)
			 *         x (6,5)
			 *         x (6,6)
			 *         x (6,7)
			 *         
			 *         We can have at most one dimension with unknowns
			 */
			int nonempty = 0;
			for (int j=0;j<unknownSelections.length;j++) {
				if(unknownSelections[j].size()==0) {
					//unknown selections have the full span
					unknownSelections[j].addAll(selections[j]);
				} else {
					if(nonempty>=1) {
						//more than one dimension with unknowns
						unknownSelections = selections;
						hasKnownMbrs = false;
						break;
					}
					nonempty++;
				}
			}			
		}
		
		//create the itr objects and evaluate, set all unknown tuples
        IMember[][] combinations = new IMember[knownSelections.length][];
        if(hasKnownMbrs) {
	        for (int i=0;i<knownSelections.length;i++) {
	        	// A dimension that has unknowns but no known members leaves no known combinations,
	        	// so everything is fetched.
	        	if(knownSelections[i].isEmpty() && !unknownSelections[i].isEmpty()) {
	    			unknownSelections = selections;
	    			hasKnownMbrs = false;
	        		combinations = null;
	        		break;
	        	}
		        combinations[i] = knownSelections[i].toArray(new IMember[0]);
	        }			        			        
        }
        
        if(hasKnownMbrs) {
	        if (results!=null) {
	        	//iterate through the combinations
	        	SelectionsIterator itr = new SelectionsIterator(combinations);
	        	IDimension[] dims = cube.getDimensions().toArray(new IDimension[0]);	        	
	        	
	        	HashMap<IDimension, Integer> dimToIndex = new HashMap<IDimension, Integer>();
	        	
	            for(int i=0;i<dims.length;i++) {            	
	            	IDimension dimension = dims[i];
					dimToIndex.put(dimension,new Integer(i));
	            }            	        	
	        	
	    		while(itr.hasNext()) {
	    			int[] slice = itr.getNext();
	    			IMember[] mems = new IMember[selections.length];
	    			for(int i=0;i<slice.length;i++) {
	    				mems[i] = combinations[i][slice[i]];	    				
	    			}
	    			
	    			Tuple t = new Tuple(mems, false);
	    			
    			    Value value = dataStorage.getValue(t);
    			    if(value!=null) {
	    			    results.add(new TupleValue(t, new Cell(value)));
	    			} else {
	    				// A tuple with no value that is not recorded moves all its members to the
	    				// unknown selections.
	    				if(nullStorage.getTupleState(t)==CombinationsQueriedTupleStorage.TupleState.UNKNOWN) {
							for (int j=0;j<mems.length;j++) {
								IMember m = mems[j];
								unknownSelections[j].add(m);
								knownSelections[j].remove(m);
								hasUnknown = true;
							}
			    		}
	    			}
	    		}
	        }
        }
		return unknownSelections;
	}

	/*
	 * also need to add:
	 * 1. the known combinations list and provide capability to report
	 *    all known members and known tuples to the query layer in the event
	 *    of partial fetch
	 */
	public void maintain() {		
	}

	public void maintain(double workmem) {
		maintain();
	}
}
