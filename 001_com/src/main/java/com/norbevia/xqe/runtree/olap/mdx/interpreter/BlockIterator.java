/*
 * Walks several sparse cell blocks in step over a shared list of sets and yields one row per
 * combined tuple: an Object array with one value per source block. The constructor maps each block
 * to the sets it spans and marks the sets it does not span as degenerate. It then prefetches the
 * first row. next() returns the prefetched row, publishes that row's surrogate ordinal and fetches
 * the following row. getNext() moves through the sets like an odometer, picking per set the
 * smallest ordinal (or, in sparse mode, the common one), nulling blocks that do not reach it and
 * stepping back when a set runs out.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * To complete the definition of a tuple, we need to generate cell surrogate
 * ordinals (block.selfOrdinal) for each cell in the block. Surrogate ordinals
 * are generated based on the block, the position of a cell in the block and the
 * Set. In most blocks, the calculation is done through the tuple-ordinal
 * calculation.
 */
public class BlockIterator extends AbstractBlockIterator
{

	private static final long ITERATOR_MARKER = Long.MIN_VALUE;

	/**
	 * Offset that keeps DEGENERATE_ORDINAL just above Long.MIN_VALUE, so the two markers never
	 * collide.
	 */
	private static final long TEN = 10L;

	/**
	 * Marks the ordinal of a block for a set it does not span, before the block has started on
	 * that set; compareOrdinals sorts it before every real ordinal, and getMinSetOrdinal turns it
	 * into 0 on first use.
	 */
	private static final long DEGENERATE_ORDINAL = Long.MIN_VALUE + TEN;

	/**
	 * Becomes false once getNext() finds no further tuple; after that next() returns null unless a
	 * default row is still pending.
	 */
	private boolean hasNext;

	// access array blocks
	private final Cell[][] blockCells;

	// assigned default value
	private final Object[] defaultValues;

	/**
	 * Set by the first next() call when no block is full, so the default-value row is offered at
	 * most once.
	 */
	private boolean defValueReturned;
	/**
	 * True when at least one block has cells and no more tuples than cells; in that case no
	 * default-value row is produced.
	 */
	private boolean oneFullBlock;
	// current cell index in each block
	private final int[] blockOrdIdx;
	/**
	 * Per block, true while the block's current cell does not belong to the tuple being built, so
	 * the row takes the block's default value instead.
	 */
	private final boolean[] blockObjNull;
	// reset blockObjNull
	private final boolean[][] resetObjNullFlag;
	// converted from block surrogate
	// use for optimizing getNext()
	private final long[][] setOrd;
	// list of mapping
	private final boolean[][] isDegenerated;

	/**
	 * Ordinal chosen for each set in the tuple being built; Long.MIN_VALUE means none, which makes
	 * calcSearchBlockOrd return Long.MIN_VALUE.
	 */
	private final long[] currSetOrd;

	// backup blockOrdIdx
	private final int[][] blockOrdIdxCopy;

	/**
	 * Blocks whose cells are merged; their order fixes the order of values in each returned row.
	 */
	private final Block[] srcBlocks;
	// first object to be returned
	private Object nextObj;

	/**
	 * Surrogate ordinal of the prefetched row, published by next() just before that row is
	 * returned.
	 */
	private long nextBlockOrdSurrogateId;

	/**
	 * When true, a set ordinal is chosen only if every block spanning that set has a cell at it
	 * (intersection); otherwise the smallest ordinal across blocks is taken (union).
	 */
	private boolean sparseIteration = false;

	// used to destructure a surrogate ordinal into multiple
	// ordinals.
	private long[] childBlockOrdinalsUsed;

	/**
	 * May be null, in which case every cancellation check is skipped.
	 */
	private final CancelManager cancelManager;


	/**
	 * Iterates the blocks over their own sets in union mode.
	 */
	public BlockIterator(Block[] blocks) {
		this(blocks, false);
	}

	public BlockIterator(Block[] blocks, boolean sparseIter) {
		this(blocks, sparseIter, blocks);
	}

	/**
	 * Order matters: every table below must exist before getNext(true) runs at the end, because
	 * that call already consumes the first tuple.
	 */
	private BlockIterator(Block[] blocks, boolean sparseIter, Block[] theBlockSets) {
		super(theBlockSets);

		this.cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();

		// used to destructure a surrogate ordinal into multiple
		// ordinals.
		this.childBlockOrdinalsUsed = new long[blocks.length];

		this.srcBlocks = blocks;
		// Pipelining blocks are rejected because the iterator needs all of a block's cells in an
		// array up front.
		for (Block blk : srcBlocks) {
			if (blk.isPipelining()) {
				throw new UnsupportedOperationException("cannot use blockiterator on pipeline blocks");
			}
		}
		this.setOrd = new long[srcBlocks.length][blockSets.length];

		// Initiated to the first element
		this.blockOrdIdx = new int[srcBlocks.length];
		this.blockObjNull = new boolean[srcBlocks.length];
		for (int i = 0; i < srcBlocks.length; i++) {
			this.blockOrdIdx[i] = 0;
			this.blockObjNull[i] = false;
		}
		this.resetObjNullFlag = new boolean[srcBlocks.length][blockSets.length];

		// init cell block, default value if needed
		@SuppressWarnings("unchecked")
		ArrayList<IHierarchy>[] childBlockHiers = (ArrayList<IHierarchy>[]) new ArrayList[srcBlocks.length];
		this.blockCells = new Cell[srcBlocks.length][0];
		this.defaultValues = new Object[srcBlocks.length];
		this.defValueReturned = false;
		this.oneFullBlock = false;

		// For each block, gather the hierarchies of all its sets, copy its cells into an array,
		// and decide whether a default value must stand in for missing cells.
		for (int blockIdx = 0; blockIdx < srcBlocks.length; blockIdx++) {
			childBlockHiers[blockIdx] = new ArrayList<IHierarchy>();
			for (int setIdx = 0; setIdx < srcBlocks[blockIdx].getSets().length; setIdx++) {
				IHierarchy[] setHiers = srcBlocks[blockIdx].getSets()[setIdx].getHierarchies();
				for (int hierIdx = 0; hierIdx < setHiers.length; hierIdx++) {
					childBlockHiers[blockIdx].add(setHiers[hierIdx]);
				}
			}

			this.blockCells[blockIdx] = srcBlocks[blockIdx].cellSet.toArray(new Cell[0]);

			int cellCount = srcBlocks[blockIdx].cellSetSize();
			long tupleCount = srcBlocks[blockIdx].tupleSetSize();
			// A block with cells and at most as many tuples as cells counts as full; for example,
			// 5 cells over 3 tuples is full, while 0 cells or a negative tuple count keeps the
			// block's default value.
			if ((cellCount != 0) && (tupleCount >= 0L) && (tupleCount <= cellCount)) {
				this.oneFullBlock = true;
			} else {
				this.defaultValues[blockIdx] = srcBlocks[blockIdx].getDefaultValue();
			}
		}

		// use for optimizing getNext () as assigned depends on the mapping
		// between srcBlocks/Cell
		// and Set
		this.isDegenerated = new boolean[srcBlocks.length][blockSets.length];
		// A block is degenerate on a set when it shares no hierarchy with that set; its cells are
		// then replayed for every member of that set.
		for (int setIdx = 0; setIdx < blockSets.length; setIdx++) {
			IHierarchy[] setHiers = blockSets[setIdx].getHierarchies();
			for (int blockIdx = 0; blockIdx < srcBlocks.length; blockIdx++) {
				this.isDegenerated[blockIdx][setIdx] = true;

				for (int hierIdx = 0; hierIdx < setHiers.length; hierIdx++) {
					if (childBlockHiers[blockIdx].contains(setHiers[hierIdx])) {
						this.isDegenerated[blockIdx][setIdx] = false;
						break;
					}
				}
			}
		}

		// init set ordinals, backup one
		this.currSetOrd = new long[blockSets.length];
		// Degenerate blocks start at DEGENERATE_ORDINAL, so their first pass through
		// getMinSetOrdinal yields member 0. Spanning blocks start at Long.MIN_VALUE, which matches
		// currSetOrd and makes getMinSetOrdinal read their first cell.
		for (int i = 0; i < currSetOrd.length; i++) {
			currSetOrd[i] = Long.MIN_VALUE;

			for (int j = 0; j < srcBlocks.length; j++) {
				if (isDegenerated[j][i]) {
					this.setOrd[j][i] = DEGENERATE_ORDINAL;
				} else {
					this.setOrd[j][i] = Long.MIN_VALUE;
				}
			}
		}

		// One snapshot of blockOrdIdx per set, taken when that set receives an ordinal, so that
		// stepping back can rewind degenerate blocks.
		this.blockOrdIdxCopy = new int[blockSets.length][srcBlocks.length];
		this.sparseIteration = sparseIter;

		// get the first element
		this.hasNext = true;
		// The first row is computed now, so hasNext() can answer without advancing.
		this.nextObj = getNext(true);

		// get the calculated surrogate id
		this.nextBlockOrdSurrogateId = calcSearchBlockOrd();
	}

	public BlockIterator(Block[] theSrcBlocks, Block[] theBlockSets) {
		this(theSrcBlocks, false, theBlockSets);
	}

	/**
	 * True while a default-value row is pending (no full block, not yet returned, and some block
	 * has a non-null default) or while a prefetched tuple exists.
	 */
	public boolean hasNext() {
		boolean hasNextBuiltinDefaultValue = false;
		if ((!this.oneFullBlock) && (!this.defValueReturned)) {
			for (int i = 0; i < this.defaultValues.length; i++) {
				if (this.defaultValues[i] != null) {
					hasNextBuiltinDefaultValue = true;
					break;
				}
			}
		}
		return hasNextBuiltinDefaultValue ? true : this.hasNext;
	}

	public Object next() {
		if (this.cancelManager != null) {
			if (this.cancelManager.isRequestCancelled()) {
		    	throw new OperationCanceledException();
   			}
		}
		
		// When no block is full, the first call returns the array of block default values once,
		// tagged with a fixed surrogate ordinal, before any tuple. The flag is set even if every
		// default is null, so this branch runs at most once.
		if ((!this.oneFullBlock) && (!this.defValueReturned)) {
			this.defValueReturned = true;

			for (int i = 0; i < this.defaultValues.length; i++) {
				if (this.defaultValues[i] != null) {
					setBlockOrdSurrogateId(-9223372036854775788L);

					log(this.defaultValues, -9223372036854775788L, null);
					return this.defaultValues;
				}
			}
		}

		if (!hasNext) {
			return null;
		}

		// Return the row prefetched by the previous call and fetch its successor afterwards, so
		// the iterator always runs one row ahead of the caller.
		Object retObj = nextObj;

		// Resolve the nextBlockOrdSurrogateId for the negative ordinals
		setBlockOrdSurrogateId(this.nextBlockOrdSurrogateId);

		// childBlockOrdinalsUsed still holds the per-block cell ordinals of retObj here, because
		// getNext has not yet been called for the next row.
		log(retObj, this.nextBlockOrdSurrogateId, this.childBlockOrdinalsUsed);

		if (this.cancelManager != null) {
			if (this.cancelManager.isRequestCancelled()) {
		    	throw new OperationCanceledException();
   			}
		}

		// get the next element
		this.nextObj = getNext(false);

		// create the next block ordinal surrogate
		this.nextBlockOrdSurrogateId = calcSearchBlockOrd();

		return retObj;
	}

	/**
	 * Without sets, the blocks yield at most one row: the first cell of each block, or its default
	 * when the block is empty. The row is returned only if some block has a cell or a non-null
	 * default. The next call sees nextObj set and ends the iteration.
	 */
	private Object getNextWhenEmptyBlockSets() {
		Object[] blockObjs = new Object[srcBlocks.length];

		if (nextObj != null) {
			this.hasNext = false;
			return null;
		} else {
			this.hasNext = false;
		}

		// for each srcBlock
		for (int i = 0; i < srcBlocks.length; i++) {
			if (blockCells[i].length > 0) {
				blockObjs[i] = blockCells[i][0].getObjectValue();

				// used to destructure a surrogate ordinal into
				// multiple ordinals.
				this.childBlockOrdinalsUsed[i] = blockCells[i][0].getOrdinal();

				this.hasNext = true;
			} else {
				blockObjs[i] = defaultValues[i];

				// used to destructure a surrogate ordinal into
				// multiple ordinals.
				this.childBlockOrdinalsUsed[i] = -9223372036854775789L;

				if (defaultValues[i] != null) {
					this.hasNext = true;
				}
			}
		}

		if (!this.hasNext) {
			return null;
		}
		return blockObjs;
	}

	/**
	 * Clears the null flag of every block that was nulled while this set's ordinal was chosen, so
	 * those blocks compete again when the set is revisited.
	 */
	private void resetObjNullFlags(int setIdx) {
		for (int i = 0; i < srcBlocks.length; i++) {
			if (resetObjNullFlag[i][setIdx]) {
				this.blockObjNull[i] = false;
				resetObjNullFlag[i][setIdx] = false;
			}
		}
	}

	/**
	 * Builds the next row by walking the sets from outer to inner. The first call starts at set 0;
	 * later calls resume at the innermost set, which is the only one that moves unless it runs
	 * out. Each set picks an ordinal, and if none is left the walk steps back one set. Once the
	 * innermost set is fixed, each block supplies its current cell or its default.
	 */
	private Object getNext(boolean firstTime) {

		// used to destructure a surrogate ordinal into multiple
		// ordinals.
		Arrays.fill(this.childBlockOrdinalsUsed, -1L);

		if (!this.hasNext) {
			return null;
		}

		if (blockSets.length == 0) {
			return getNextWhenEmptyBlockSets();
		}

		Object[] blockObj = new Object[srcBlocks.length];

		int setIdx;
		if (firstTime) {
			setIdx = 0;
		} else {
			setIdx = blockSets.length - 1;
		}

		resetObjNullFlags(setIdx);
		while (setIdx < blockSets.length) {
			if (this.cancelManager != null) {
				if (this.cancelManager.isRequestCancelled()) {
			    	throw new OperationCanceledException();
	   			}
			}
			
			// Union mode takes the smallest ordinal any live block offers; sparse mode advances
			// blocks until all spanning blocks agree.
			if (!sparseIteration) {
				currSetOrd[setIdx] = getMinSetOrdinal(setIdx);
			} else {
				currSetOrd[setIdx] = getMatchingSetOrdinal(setIdx);
			}

			// No ordinal left in this set: step out to the enclosing set, which picks its next
			// ordinal on the following pass.
			if (compareOrdinals(currSetOrd[setIdx], Long.MIN_VALUE) == 0L) {

				setIdx--;
				if (setIdx < 0) {
					this.hasNext = false;
					return null;
				}

				resetObjNullFlags(setIdx);
				for (int i = 0; i < srcBlocks.length; i++) {
					// Degenerate blocks that have not yet reached this set's last member rewind to
					// the cell index saved when the set was entered, so the same cells are
					// replayed for its next member.
					long targetSetSize = this.ordinalMath.subtract(this.blockSetsInfo.getSize(setIdx), 1L);
					if ((isDegenerated[i][setIdx])
							&& (compareOrdinals(setOrd[i][setIdx], targetSetSize) < 0L)) {
						blockOrdIdx[i] = blockOrdIdxCopy[setIdx][i];
					}
				}
				continue;
			}

			// A snapshot is kept for every set except the innermost, which never needs rewinding.
			if (setIdx < blockSets.length - 1) {
				this.blockOrdIdxCopy[setIdx] = this.blockOrdIdx.clone();
			}

			// Blocks whose ordinal for this set differs from the chosen one have no cell in this
			// tuple; they are nulled and tagged with the set that nulled them.
			for (int i = 0; i < srcBlocks.length; i++) {
				if ((compareOrdinals(setOrd[i][setIdx], currSetOrd[setIdx]) != 0L) && (!blockObjNull[i])) {
					this.blockObjNull[i] = true;
					resetObjNullFlag[i][setIdx] = true;
				}
			}

			setIdx++;
			// On entering the next set, degenerate blocks restart there, so getMinSetOrdinal hands
			// them member 0 again.
			if (setIdx < blockSets.length) {
				for (int i = 0; i < srcBlocks.length; i++) {
					if (isDegenerated[i][setIdx]) {
						setOrd[i][setIdx] = DEGENERATE_ORDINAL;
					}
				}
			}
		}

		// Emit the row: a live block gives its current cell's value and ordinal, while a nulled or
		// empty block gives its default and a fixed marker ordinal.
		setIdx = blockSets.length - 1;
		for (int i = 0; i < srcBlocks.length; i++) {

			if ((this.blockObjNull[i] != true) && (blockCells[i].length != 0)) {
				blockObj[i] = blockCells[i][blockOrdIdx[i]].getObjectValue();

				// used to destructure a surrogate ordinal into
				// multiple ordinals.
				this.childBlockOrdinalsUsed[i] = blockCells[i][blockOrdIdx[i]].getOrdinal();
			} else {
				blockObj[i] = defaultValues[i];

				// used to destructure a surrogate ordinal into
				// multiple ordinals.
				this.childBlockOrdinalsUsed[i] = -9223372036854775789L;
			}
		}

		// Advance live blocks past the cell just used. A spanning block moves every time; a
		// degenerate block on the innermost set moves only after its last member, so with a set of
		// size 3 it moves once its ordinal reaches 2.
		for (int i = 0; i < srcBlocks.length; i++) {
			if (this.blockObjNull[i] == true) {
				continue;
			}

			if (!isDegenerated[i][setIdx]) {
				blockOrdIdx[i] += 1;
			} else {
				if (compareOrdinals(setOrd[i][setIdx], this.ordinalMath.subtract(this.blockSetsInfo.getSize(setIdx), 1L)) >= 0L) {
					blockOrdIdx[i] += 1;
				}
			}

		}

		return blockObj;
	}

	/**
	 * Returns the smallest next ordinal that the live blocks offer for this set, or Long.MIN_VALUE
	 * when none has one. A block whose ordinal was just consumed (equal to currSetOrd) reads a new
	 * one from its current cell. A degenerate block steps through 0, 1 and so on up to size minus
	 * 1, then reports Long.MIN_VALUE. Exhausted blocks sort last, so they never win the minimum.
	 */
	private long getMinSetOrdinal(int setIdx) {

		// Initialize to Long.MIN_VALUE to indicate there is no minimum ordinal
		long minOrd = Long.MIN_VALUE;
		boolean minOrdInitialized = false;

		long targetSize = this.ordinalMath.subtract(this.blockSetsInfo.getSize(setIdx), 1L);

		for (int i = 0; i < srcBlocks.length; i++) {
			if (blockObjNull[i]) {
				continue;
			}
			
			// check if blockOrdIdx[i] is greater than the number of valid cells
			if (blockOrdIdx[i] >= this.blockCells[i].length) {
				// results in this set ordinal in a Mix Case when the other Set has a valid set ordinal to be selected
				this.setOrd[i][setIdx] = Long.MIN_VALUE;
			} else if (!isDegenerated[i][setIdx]) {

				if (compareOrdinals(setOrd[i][setIdx], currSetOrd[setIdx]) == 0L) {
					this.setOrd[i][setIdx] = getSetOrd(i, this.blockOrdIdx[i], this.setOrd[i], setIdx);
				}
			} else if (this.setOrd[i][setIdx] == DEGENERATE_ORDINAL) {
				this.setOrd[i][setIdx] = 0L;
			} else if (compareOrdinals(setOrd[i][setIdx], targetSize) < 0L) {
				this.setOrd[i][setIdx] = this.ordinalMath.add(this.setOrd[i][setIdx], 1L);
			} else {
				this.setOrd[i][setIdx] = Long.MIN_VALUE;
			}

			if (!minOrdInitialized) {
				// initialize the min ordinal
				minOrdInitialized = true;
				minOrd = setOrd[i][setIdx];
			} else if (compareOrdinals(setOrd[i][setIdx], minOrd) < 0L) {
				minOrd = setOrd[i][setIdx];
			}
		}

		return minOrd;
	}

	/**
	 * Sparse-mode choice: reads each spanning block's ordinal for this set and, while they
	 * disagree, advances every block below the current maximum until all of them meet. If a block
	 * runs out of cells, the set is exhausted for all blocks. Degenerate blocks then adopt the
	 * agreed ordinal. For example, ordinals 2, 5 and 5 move the first block forward until it
	 * reaches or passes 5, and the loop checks again.
	 */
	private long getMatchingSetOrdinal(int setIdx) {
		boolean match;
		long max;
		int firstNonDegenIdx;
		int nextNonDegenIdx;

		while (true) {

			match = true;
			max = Long.MIN_VALUE;

			firstNonDegenIdx = -1;
			nextNonDegenIdx = -1;

			for (int i = 0; i < srcBlocks.length; i++) {

				if (isDegenerated[i][setIdx]) {
					continue;
				}

				if (firstNonDegenIdx == -1) {
					firstNonDegenIdx = i;
					this.setOrd[firstNonDegenIdx][setIdx] = getSetOrd(firstNonDegenIdx,
							this.blockOrdIdx[firstNonDegenIdx], this.setOrd[firstNonDegenIdx], setIdx);
					max = this.setOrd[firstNonDegenIdx][setIdx];
				} else {
					nextNonDegenIdx = i;

					this.setOrd[nextNonDegenIdx][setIdx] = getSetOrd(nextNonDegenIdx,
							this.blockOrdIdx[nextNonDegenIdx], this.setOrd[nextNonDegenIdx], setIdx);

					if (compareOrdinals(setOrd[firstNonDegenIdx][setIdx], setOrd[nextNonDegenIdx][setIdx]) != 0L) {
						match = false;
					}

					if (compareOrdinals(setOrd[nextNonDegenIdx][setIdx], max) > 0L) {
						max = setOrd[nextNonDegenIdx][setIdx];
					}
				}
			}

			if (match) {
				break;
			}

			for (int i = 0; i < srcBlocks.length; i++) {
				if (isDegenerated[i][setIdx]) {
					continue;
				}

				// A block that overshoots max stops here and becomes the new max on the next pass
				// of the outer loop.
				while (compareOrdinals(setOrd[i][setIdx], max) < 0L) {
					this.blockOrdIdx[i] += 1;

					if (this.blockOrdIdx[i] >= this.blockCells[i].length) {
						for (int j = 0; j < srcBlocks.length; j++) {
							this.setOrd[j][setIdx] = Long.MIN_VALUE;
						}
						return Long.MIN_VALUE;
					}

					this.setOrd[i][setIdx] = getSetOrd(i, this.blockOrdIdx[i], this.setOrd[i], setIdx);
				}
			}
		}

		for (int i = 0; i < srcBlocks.length; i++) {
			if (isDegenerated[i][setIdx]) {
				this.setOrd[i][setIdx] = max;
			}
		}
		return max;
	}

	/**
	 * Returns the ordinal of the given cell for the given set, judged against the block's current
	 * ordinals. If the cell first differs at this set, its new value is returned. If it differs at
	 * an earlier set, the cell lies in another outer tuple and Long.MIN_VALUE ends this set.
	 * Otherwise the current value is kept. For example, current [2,5,7] and cell [2,6,0] give 6
	 * for set 1, Long.MIN_VALUE for set 2 and 2 for set 0.
	 */
	private long getSetOrd(int theBlockIdx, int theBlockCellIdx, long[] theSetOrds, int theSetIdx) {
		if (theBlockCellIdx >= blockCells[theBlockIdx].length) {
			return Long.MIN_VALUE;
		}

		long[] newSetOrds = calcSetOrds(theBlockIdx, theBlockCellIdx, theSetOrds);

		int firstDiffIdx = getFirstDiff(newSetOrds, theSetOrds);
		if (firstDiffIdx == theSetIdx) {
			return newSetOrds[theSetIdx];
		} else if (firstDiffIdx < theSetIdx) {
			return Long.MIN_VALUE;
		}
		return theSetOrds[theSetIdx];
	}

	/**
	 * Splits the cell's ordinal into one ordinal per set of the block through ordinalMath, then
	 * lays them onto the iterator's sets: spanning positions take the block's ordinals in order,
	 * and degenerate positions keep the block's current value.
	 */
	private long[] calcSetOrds(int theBlockIdx, int theBlockCellIdx, long[] theSetOrds) {
		Block block = srcBlocks[theBlockIdx];
		long[] newSetOrds = new long[block.getSets().length];
		long cellOrd = blockCells[theBlockIdx][theBlockCellIdx].getOrdinal();

		// When the cell's ordinal is -123, a surrogate id is built from the cell's big ordinal
		// instead.
		if (cellOrd == -123L) {
			cellOrd = this.ordinalMath.createSurrogateId(blockCells[theBlockIdx][theBlockCellIdx]
					.getBigOrdinal());
		}

		OrdinalMath.SetArrayInfo blockSetsInfo = this.ordinalMath.getSetArrayInfo(block.getSets());

		newSetOrds = this.ordinalMath.getSetOrdinals(cellOrd, blockSetsInfo);

		long[] retSetOrd = new long[blockSets.length];
		int newSetOrdIdx = 0;
		for (int i = 0; i < blockSets.length; i++) {
			if (this.isDegenerated[theBlockIdx][i]) {
				retSetOrd[i] = theSetOrds[i];
			} else {
				retSetOrd[i] = newSetOrds[newSetOrdIdx];

				newSetOrdIdx++;
			}
		}

		return retSetOrd;
	}

	/**
	 * Index of the first position where the arrays differ, or the array length when they agree
	 * everywhere.
	 */
	private int getFirstDiff(long[] newSetOrd, long[] theSetOrd) {
		int i;
		for (i = 0; i < newSetOrd.length; i++) {
			if (compareOrdinals(newSetOrd[i], theSetOrd[i]) != 0L) {
				break;
			}
		}
		return i;
	}

	/**
	 * Combines the chosen set ordinals into one tuple ordinal as a weighted sum; weights {4, 1}
	 * with ordinals {2, 3} give 2*4 + 3*1 = 11 in plain arithmetic. An unset ordinal in any set
	 * yields Long.MIN_VALUE.
	 */
	private long calcSearchBlockOrd() {
		long currBlockOrd = 0L;

		for (int i = blockSets.length - 1; i >= 0; i--) {
			if (compareOrdinals(this.currSetOrd[i], Long.MIN_VALUE) == 0L) {
				return Long.MIN_VALUE;
			}
			currBlockOrd = this.ordinalMath.add(currBlockOrd, this.ordinalMath.multiply(
					this.blockSetsInfo.getWeight(i), this.currSetOrd[i]));
		}

		return currBlockOrd;
	}

	/**
	 * Orders ordinals so that Long.MIN_VALUE (none or exhausted) comes after everything and
	 * DEGENERATE_ORDINAL comes before every other value; all other pairs go to
	 * ordinalMath.compare.
	 */
	private long compareOrdinals(long ordinalA, long ordinalB) {
		long result = 0;

		if (ordinalA == ordinalB) {
			result = 0;
		} else if (ordinalA == Long.MIN_VALUE) {
			result = 1;
		} else if (ordinalB == Long.MIN_VALUE) {
			result = -1;
		} else if (ordinalA == DEGENERATE_ORDINAL) {
			result = -1;
		} else if (ordinalB == DEGENERATE_ORDINAL) {
			result = 1;
		} else {
			result = this.ordinalMath.compare(ordinalA, ordinalB);
		}

		return result;
	}

    @Override
    public boolean returnsCellArray()
    {
        // We are returning rows that are object arrays.  
        return false;
    }
}
