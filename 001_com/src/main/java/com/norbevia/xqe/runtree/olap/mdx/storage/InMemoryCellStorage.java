/*
 * Holds result cells in a TreeMap keyed by ordinal, so both iterators return entries in ascending
 * key order. The add method merges other in-memory stores into this one. An ordinal held by both
 * stores is combined, and an ordinal held only by the other store is copied in.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BCell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.util.CompareNumbers;
import com.norbevia.xqe.runtree.olap.mdx.util.ICellCombiner;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InMemoryCellStorage implements ICellStorage {

	private TreeMap<Number, ICell> cellMap = null;
	
	public InMemoryCellStorage(ResultSet parentResultSet) 
	{
		long maximumSize = parentResultSet.getQuerySet().size();
		
		// A query set size above zero keeps the keys' natural ordering. A size of zero or less
		// makes the map compare keys with CompareNumbers.
		if( maximumSize > 0 )
		{
			cellMap = new TreeMap<Number, ICell>();
		}
		else
		{
			cellMap = new TreeMap<Number, ICell>( new CompareNumbers() );
		}		
	}

	public ICell put(Number ordinal, ICell cell) {
		return cellMap.put(ordinal, cell);
	}

	public int size() {
		return cellMap.size();
	}

	public ICell remove(Number ordinal) {
		return cellMap.remove(ordinal);
	}

	public ICell get(Number ordinal) {
		return cellMap.get(ordinal);
	}

	public void clear() {
		cellMap.clear();
	}

	/**
	 * Always returns null, because the cells live only in the map.
	 */
	public IBlockTupleStorage getStreamStorage() {
		return null;
	}

	public boolean isCalculationCell(Number ordinal) {
		// Stored cells must be Cell instances for this cast. A missing ordinal gives false.
		Cell cell = (Cell) get(ordinal);
		return (cell != null && cell.isCalculation());
	}

	public void add(List<ICellStorage> others, ICellCombiner cellCombiner, ResultSet originalResultSet) {

        // All cell stores involved are expected to be in memory.
		for (ICellStorage other : others) {
			
			// Each other store is cast to InMemoryCellStorage, so any other kind of ICellStorage
			// fails here with a ClassCastException.
			for (Map.Entry<Number, ICell> otherEntry : ((InMemoryCellStorage) other).cellMap.entrySet()) {
				ICell myCell = cellMap.get(otherEntry.getKey());
				if (myCell == null) {
					// A cell missing here is copied only if its ordinal is visible in the original
					// result set. Otherwise it is dropped.
					if (originalResultSet.isTupleValueVisible(otherEntry.getKey())) {
						Cell myNewCell = null;
						Cell otherCell = (Cell) otherEntry.getValue();
						// A cell whose ordinal is -123 is copied through the BCell constructor,
						// and any other cell through Cell's.
						if (otherCell.getOrdinal() == -123L){
							myNewCell = new BCell((BCell)otherCell);
						}else{
							myNewCell = new Cell(otherCell);
						}
						Object copyOfValue = otherCell.getValue().copy();
						myNewCell.setValue(copyOfValue);
						cellMap.put(otherEntry.getKey(), myNewCell);
					}
				} else {
					// When both stores hold the ordinal, the combiner folds the other store's cell
					// into this store's cell.
					cellCombiner.combine(myCell, otherEntry.getValue());
				}
			}
		}
	
	}

	public Iterator<ICell> getCellIterator() {
		return cellMap.values().iterator();
	}
	
	public Iterator<Number> getOrdinalIterator() {
		return cellMap.keySet().iterator();
	}

	@Override
	public String toString()
	{
	    return cellMap.toString();
	}

}
