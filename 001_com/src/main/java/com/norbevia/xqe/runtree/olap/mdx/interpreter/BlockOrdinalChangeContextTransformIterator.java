/*
 * Maps each cell of an upstream block iterator into a new context through a BlockContextMap, with
 * one ContextIteratorState shared across all transformations. In streaming mode each next() pulls
 * one upstream cell, transforms it, attaches the previous block's surrogate ordinal and returns it
 * in a one-element array. Otherwise the constructor drains the upstream iterator into a sorted set
 * and adds surrogate ordinals and default values. Later calls then simply walk that set.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.util.primitive.HashMapLongObject;

import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * Transforms the cells of the previous iterator into a new context using a
 * BlockContextMap. Cells are either transformed one at a time while streaming
 * or all collected up front.
 */
public class BlockOrdinalChangeContextTransformIterator extends AbstractBlockOrdinalTransformIterator {

	protected final AbstractBlockOrdinalTransformIterator previousIterator;

	/**
	 * Fixed at construction; decides whether the upstream iterator is drained in the constructor.
	 */
	private final boolean allowsStreaming;

	/**
	 * Carries the tree-set cache and the previous surrogate ordinal across every transformNextCell
	 * call.
	 */
	protected final Block.ContextIteratorState state = new Block.ContextIteratorState();

	/**
	 * Sorted result cells, filled only in non-streaming mode.
	 */
	protected final TreeSet<Cell> newBlockCells = Block.createTreeSet();

	protected final BlockContextMap ctxMap;

	/**
	 * Null in streaming mode, which makes hasNext() defer to the upstream iterator.
	 */
	protected final IResultSetIterator newCellSetIterator;

	/**
	 * allowsStreaming must be assigned before initializeCellIterator runs, because non-streaming
	 * construction consumes the whole upstream iterator here.
	 */
	public BlockOrdinalChangeContextTransformIterator(AbstractBlockOrdinalTransformIterator cellPipelineIterator,
			BlockContextMap contextMap, boolean streaming) {
		previousIterator = cellPipelineIterator;
		ctxMap = contextMap;
		state.setTreeSetCache(new HashMapLongObject<TreeSet<Cell>>());

		this.allowsStreaming = streaming;

		if (allowsStreaming()) {
			iStreamThereforeIam();
			// contextSetCells is cleared in streaming mode; only the non-streaming path passes it
			// to addCellSurrogateId.
			state.contextSetCells = null;
		}

		newCellSetIterator = initializeCellIterator(allowsStreaming());
	}

	/**
	 * Only return 1 Cell - Do not loop over any data...hence the name peek
	 */
	public Object peek() {
		if (!hasNext()) {
			return null;
		}

		if (allowsStreaming()) {
			// We only return one cell
			Cell blockCell = (Cell) previousIterator.peek();

			// work on a copy of the peeked cell
			blockCell = nullSafeClone(blockCell);

			Cell returnCell = transformCell(blockCell);

			return new Cell[] { returnCell };
		}

		return this.newCellSetIterator.peek();
	}

	public boolean hasNext() {
		if (newCellSetIterator == null) {
			return (previousIterator.hasNext());
		} else {
			return (newCellSetIterator.hasNext());
		}
	}

	public Object next() {
		iterationStarted();

		if (allowsStreaming()) {
			return streamingNext();
		}

		return nextHelper();
	}

	public boolean allowsStreaming() {
		return this.allowsStreaming;
	}

	/**
	 * Pulls exactly one upstream cell; numFetchedCells counts the cells served so far.
	 */
	protected Object streamingNext() {
		if (!hasNext()) {
			throw new NoSuchElementException(getClass().getName() + " has no more elements. ");
		}

		numFetchedCells++;

		Cell blockCell = (Cell) previousIterator.next();

		Cell returnCell = transformCell(blockCell);

		return new Cell[] { returnCell };
	}

	/**
	 * Looks up the cell's surrogate ordinal in the context map and transforms its value without
	 * collecting it into a set (null target set, last flag false). It then attaches the surrogate
	 * ordinal held in state.
	 */
	protected Cell transformCell(Cell blockCell) {
		if (blockCell == null) {
			return null;
		}

		// extract the find instruction
		Object blockObject = blockCell.getObjectValue();
		long blockOrdinalSurrogateId = ctxMap.getCellOrdinalSurrogate(blockCell);

		// construct the set of new context cells
		Cell localNewCell = ctxMap.transformNextCell(null, blockOrdinalSurrogateId, blockObject, state, false);

		Cell returnCell = Block.addCellSurrogateId(null, getPrevBlockOrdSurrogateId(), localNewCell, false,
				false, this.ctxMap.getOrdinalMath());

		return returnCell;
	}

	protected Object nextHelper() {
		if (!hasNext()) {
			throw new NoSuchElementException("BlockOrdinalChangeContextTransformIterator has no more elements.");
		}

		ICell temp = this.newCellSetIterator.next();
		return temp;
	}

	private IResultSetIterator initializeCellIterator(boolean streaming) {

		if (streaming) {
			// streaming iterators transform cells on demand
			return null;
		}

		return initializeCellIterator();
	}

	/**
	 * Consumes the entire upstream iterator, letting the context map add each transformed cell to
	 * newBlockCells.
	 */
	protected IResultSetIterator initializeCellIterator() {
		while (previousIterator.hasNext()) {
			Cell blockCell = (Cell) previousIterator.next();
			Object blockObject = blockCell.getObjectValue();
			long blockOrdinalSurrogateId = ctxMap.getCellOrdinalSurrogate(blockCell);

			// construct the set of new context cells
			this.ctxMap.transformNextCell(newBlockCells, blockOrdinalSurrogateId, blockObject, state, true);
		}

		HashMapLongObject<TreeSet<Cell>> tsCache = state.getTreeSetCache();

		// Surrogate ordinals are added only when the number of collected cells differs from the
		// number of cached tree sets.
		if (newBlockCells.size() > 0) {
			if (newBlockCells.size() != tsCache.size()) {
				Block.addCellSurrogateId(newBlockCells, this.getPrevBlockOrdSurrogateId(),
						state.contextSetCells, false, false, this.ctxMap.getOrdinalMath());
			}
		} else {

			// Case = No-cells found
			TreeSet<Cell> tempTreeSet = tsCache.get(0L);

			// With no cells, the cache entry for key 0 is used, or the sole entry when the cache
			// holds exactly one.
			if (tempTreeSet == null && tsCache.size() == 1) {
				tempTreeSet = tsCache.get(tsCache.keySetIterator().next());
			}

			Block.addCellSurrogateId(newBlockCells, this.getPrevBlockOrdSurrogateId(), tempTreeSet, false,
					false, this.ctxMap.getOrdinalMath());
		}

		ctxMap.reassignDefaultValue(newBlockCells);

		// set number of records
		this.numFetchedCells = newBlockCells.size();

		return new ResultSetCellIteratorDecorator(newBlockCells.iterator());
	}

	public long getPrevBlockOrdSurrogateId() {
		return state.getPrevBlockOrdSurrogateId();
	}

	/**
	 * Increments the current test hit-count tracker's streaming-iterator counter; does nothing
	 * when no tracker is set.
	 */
	private void iStreamThereforeIam() {
		TestEnvironmentOptions.TestHitCountTracker testHitCountTracker = TestEnvironmentOptions.TestHitCountTracker.current();

		if (testHitCountTracker != null) {
			testHitCountTracker.incrementNumberOfStreamingIterators();
		}
	}

	/**
	 * @see com.norbevia.xqe.resultset.interfaces.IResultSetIterator#size()
	 */
	public int size() {

		// In non-streaming mode the count equals the number of cells collected at construction.
		if (allowsStreaming()) {
			throw new UnsupportedOperationException("Streaming iterators do not support the size function.");
		}

		return numFetchedCells;
	}

}
