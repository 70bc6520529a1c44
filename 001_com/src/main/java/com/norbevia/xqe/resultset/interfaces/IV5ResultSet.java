package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;

/**
 * An interface implemented by MDX result sets
 */
public interface IV5ResultSet extends IValue
{

	/**
	 * 
	 * @param edge
	 */
	public long getV5EdgeSize(RSAPIEdge edge);
	
	/**
	 * 
	 * @param edge the edge that the iterator should return
	 * @return an IIterator that iterates over the specified edge
	 */
    public XIterator getV5EdgeIterator(RSAPIEdge edge);
    
    /**
     * 
     * @param edge the edge that the iterator should return
     * @return an IScrollable that iterates over the specified edge
     */
    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge);
	   
    /**
     * 
     * @return an IIterator that iterates over the cells of the result set
     */
    public XCellIterator getV5CellIterator();
    
    /**
     * 
     * @return an IScrollableIterator that iterates over the cells of the result set
     */
    public XScrollableCellIterator getScrollableV5CellIterator();
    
    /**
     * Release.
     */
    @Override
    public void release();
}
