package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IScrollableCellIterator;

/**
 * Shares the profiling that next() does in BaseCellIterator; previousImpl calls are neither
 * counted nor timed here.
 */
public abstract class BaseScrollableCellIterator extends BaseCellIterator implements IScrollableCellIterator
{
	public BaseScrollableCellIterator(Integer theNodeId)
	{
		super(theNodeId);
	}

	/**
	 * previousImpl is the internal method implementation that all child classes must implement.<br>
	 * (ie. the implementation of previous() is in the child classes)
	 * 
	 * @return the previous cell
	 */
	abstract public ICell previousImpl();
}
