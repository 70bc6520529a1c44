package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.data.values.IValue;

/**
 * An interface implemented by outer pipe rowsets to vend iterators to tabular results
 * 
 * @see com.norbevia.xqe.runtree.XTabularResultSet
 */
public interface ITabularResultSet extends IValue
{
    /**
     * Returns an IIterator over the tabular output
     */
    public ITabularIterator getTabularIterator();
    
    /**
     * Scrollable variant of getTabularIterator, allowing movement backward as well as forward.
     */
    public IScrollableIterator getScrollableTabularIterator();
    
    /**
     * @return the IRowsetInfo for the tabular results
     */
	public IRowsetInfo getTabularRowsetInfo();
	
	/**
	 * 
	 * @return the total number of rows in the resultset
	 */
	public long getRowCount();
	
	/**
	 * True when rows are delivered in batches rather than one at a time.
	 */
	public boolean isVectorized();
}
