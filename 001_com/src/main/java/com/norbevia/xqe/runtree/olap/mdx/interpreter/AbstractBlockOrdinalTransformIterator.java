package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import java.util.Iterator;

/**
 * an transforming Ordinal iterator.  Mainly used for cardinal to ordinal conversions
 */
public abstract class AbstractBlockOrdinalTransformIterator implements Iterator<Object> {
    
    // How many cells have been fetched.
    protected int numFetchedCells = 0;
    
    /**
     * Set once by iterationStarted() and never reset, so a subclass cannot restart an iteration
     * through this flag.
     */
    private boolean hasStartedIteration = false;

    /**
    * get the next element, without consuming it.
    * 
    * @return the next element
    */
    public abstract Object peek();
    
    // Returns the number of cells fetched so far.
    public int size() {
        return numFetchedCells;
    }
    
    /**
    * Removal is not supported by this iterator.
    * 
    * @throws UnsupportedOperationException always
    */
    public void remove() {
        throw new UnsupportedOperationException("This iterator does not support remove()");
    }
    
    /**
     * Returns false unless this iterator has received at least one element
     * @return Returns true when first element has been retrieved
     */
    public boolean hasStartedIteration() {
        return hasStartedIteration;
    }
    
    protected void iterationStarted() {
        hasStartedIteration = true;
    }
    
    /**
     * @return false, streaming is not allowed by default
     */
    public boolean allowsStreaming() {
        return false;
    }
    
    /**
     * Transforms the incoming <code>cell</code> value to the transformed value.
     * 
     * @param cell Cell containing value to transform.
     * 
     * @return Cell containing the transformed value.
     */
    protected abstract Cell transformCell(final Cell cell);
    
    /**
     * @return Cell that is a copy of the parameter cell, null if parameter is null.
     */
    protected Cell nullSafeClone(Cell cell){
        // Null passes straight through so callers can clone optional cells without a separate null
        // check.
        if (cell != null){
           cell =  (Cell)cell.copy();
        }
        
        return cell;
    }
}
