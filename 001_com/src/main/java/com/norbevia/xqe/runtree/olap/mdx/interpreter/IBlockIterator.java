package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;

import java.util.Iterator;

/**
 * Iterates over blocks and returns the cube points within.
 */
public interface IBlockIterator extends Iterator<Object> {

	/**
	 * The current position within the block. A value of zero indicates
	 * that next() has not been called yet.
	 */
	public abstract long pos();

	/**
	 * Returns true if this iterator is at the special value loction.
	 */
	public abstract boolean isAtDefaultValuePos();

	/**
	 * If this block is enumerated over as a tuple set, this
	 * returns the current tuple at the current position in the block.
	 */
	public abstract ITuple getCurrentTuple();

	/**
	 * Returns the measures for the tuples to be retrieved if applicable, defaultMember otherwise
	 * @return IMember
	 */
	public abstract IMember getMeasuresForAllTuples();

	// Support a block that iterates over cells instead of values
	public abstract boolean returnsCellArray();

	/**
	 * An ordering surrogate for the block, which callers read back after setting it.
	 */
	public abstract long getBlockOrdSurrogateId();

	public abstract void setBlockOrdSurrogateId(long surrogateId);

}
