package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.util.primitive.ArrayListLong;

/**
 * The expression cache result wraps a cached block to include a list of empty cell ordinals and unresolved
 * tuples that were not found in the cache during the create with cache phase. 
 */
public class ExpressionCacheResult {
	
	/**
	 * Wraps a cached block together with the ordinals it has no cell for and the context still to
	 * be evaluated.
	 */
	Block block;
	private final ArrayListLong emptyCellOrdinals;
	private final ISet unresolvedContext;

	/**
	 * Wraps the block and calculates the empty cell ordinals. 
	 * 
	 * @param blockToCache the cached block
	 * @param unresolvedCtxt tuples not found in the cache, may be null
	 */
	public ExpressionCacheResult(Block blockToCache, ISet unresolvedCtxt) {
		block = blockToCache;
		// An empty unresolved set is stored as null, so callers need test only for null.
		if(unresolvedCtxt != null && unresolvedCtxt.size() > 0){
			unresolvedContext = unresolvedCtxt;
		} else {
			unresolvedContext = null;
		}
		
		//Calculate the empty cell ordinals
		long tupleSetSize = block.tupleSetSize();
		// A negative size is rejected here because the ordinal loops below need a bounded range.
		if (tupleSetSize < 0) {
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "", String.valueOf(tupleSetSize), "long");
		}				
		
		// Iterate the cells and and add offsets to an arraylistlong
		emptyCellOrdinals = new ArrayListLong();
		long emptyCellOrd = 0;
		
		BlockIterator blockIter = block.iterator();
		while (blockIter.hasNext()) {
			blockIter.next();
			long cellOrd = blockIter.pos() ;
			// This relies on the iterator returning positions in ascending order. Gaps between
			// them are empty: cells at 1 and 4 in a size-6 set give empty ordinals 0, 2, 3 and 5.
			for (long i = emptyCellOrd; i < cellOrd; i++) {
				emptyCellOrdinals.add(i);
			}
			emptyCellOrd = cellOrd + 1;
		}
		// All remaining ordinals are empty
		if (emptyCellOrd < tupleSetSize) {
			for (long i = emptyCellOrd; i < tupleSetSize; i++) {
				emptyCellOrdinals.add(i);
			}
		}
	
	}

	public ArrayListLong getEmptyOrdinals() {		
		return emptyCellOrdinals;
	}

	public Block getBlock(){
		return block;
	}

	public ISet getUnresolvedContext() {
		return unresolvedContext;
	}

}
