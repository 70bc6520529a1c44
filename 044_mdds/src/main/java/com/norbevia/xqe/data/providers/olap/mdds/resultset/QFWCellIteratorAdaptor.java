package com.norbevia.xqe.data.providers.olap.mdds.resultset;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.providers.ProviderScrollableCellIteratorBase;
import com.norbevia.xqe.data.providers.qfwbridge.QFWException;
import com.norbevia.xqe.data.providers.qfwbridge.QFWResultIterator;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * A Cell iterator implementation over mdds cell iterator. mdds CellIterator is
 * an immutable iterator.
 */

public class QFWCellIteratorAdaptor extends ProviderScrollableCellIteratorBase
{
    /**
     * A null source means the iterator has no cells: hasNext is false and nextImpl returns null.
     */
    private QFWResultIterator sourceIterator = null;

    private ICell nextCell = null;
    private ICell currentCell = null;

    /**
     * When true, nextCell holds a look-ahead cell that was already fetched but not yet consumed,
     * and the source is positioned one past currentOrdinal.
     */
    private boolean bHasNextCalled = false;

    /**
     * Constructor.
     * 
     * @param resultSet the result set that owns this iterator
     * @param xDataContext the XDataContext associated with this iterator
     * @param qfwIterator the source iterator to wrap
     * @param theNodeId the node id to which this iterator belongs
     */
    public QFWCellIteratorAdaptor(
        MDDSDimensionalResult resultSet,
        XDataContext xDataContext,
        QFWResultIterator qfwIterator,
        Integer theNodeId)
    {
        super(resultSet, xDataContext, theNodeId);
        this.sourceIterator = qfwIterator;
    }

    /**
     * Look ahead to the next cell in sequence.
     * 
     * @return True, if the next value after the current one exists.
     */
    public final boolean hasNext()
    {
        // Calling hasNext again after a look-ahead does not advance the source.
        if (!bHasNextCalled)
        {
            nextCell = fetchNext();
            bHasNextCalled = true;
        }
        return nextCell != null;
    }

    /**
     * Return the next cell in sequence.
     * 
     * @return the next cell returned by the iterator.
     */
    public final ICell nextImpl()
    {
        if (bHasNextCalled)
        {
            bHasNextCalled = false;
            currentCell = nextCell;
            nextCell = null;
        }
        else // not use look-ahead, get current directly
        {
            currentCell = fetchNext();
        }

        if (currentCell == null)
        {
            return null;
        }

        // currentOrdinal is only updated when a cell is actually returned.
        currentOrdinal = currentCell.getOrdinal();

        return currentCell;
    }

    /**
     * fetch the next non-null cell, or null when the source is exhausted
     * 
     * @return the next cell
     */
    private ICell fetchNext()
    {
    	// Ordinals advance once for every source step, but empty cells are skipped, so returned
    	// ordinals can have gaps.
    	try
        {
    		// private method. do not worry about null input, should return null too
	    	
	        ICell aCell = null;
	        long ordinal = currentOrdinal;
	
	        if (null == sourceIterator)
	        {
	            return null;
	        }
			do
			{
				if (!sourceIterator.next())
				{
					// If the source ran out after some empty cells were skipped, it is moved back
					// to the last returned position so that state stays consistent with
					// currentOrdinal.
					if (currentOrdinal < ordinal)
					{
						// mdds didn't go anywhere, so do not advance ordinal so that next call returns null too!
						sourceIterator.goTo(currentOrdinal);
					}
					return null;
				}
				ordinal++;
				aCell = fetchCell(ordinal);
			}
			while (aCell == null);
	        
	        return aCell;
        }
    	catch (QFWException e)
    	{
    		String msg = e.getLocalizedMessage();
    		// Cancellation is detected by this error code in the message text. The check is
    		// greater than zero, so a message that begins with the code is not recognised; a null
    		// message throws NullPointerException.
    		if (msg.indexOf("RSA-ERR-0007") > 0)
    		{
    			// QE throws an QFW exception, if it was canceled.
    			// it uses a hack, to check for this string 
    			throw new OperationCanceledException();
    		}
    		else
    		{
    			throw e;
    		}
    	}
    }
    
    /**
     * fetch the qfw cell at ordinal, if it fails - do not advance cursor
     * @param ordinal Ordinal
     * @return Cell
     */
    private ICell fetchCell(long ordinal)
    {
        ProviderCellBase base = null;
        // Returns null for an empty source cell, which makes fetchNext skip that cell.
        IValue aValue = sourceIterator.getResultCell();
        if (aValue != null)
        {
        	base = new ProviderCellBase(ordinal, aValue);   
        }
        return (ICell) base;    	
    }
    
    /**
     * Releases the cached cells and the source iterator.
     */

    public void releaseImpl()
    {
        nextCell = null;
        currentCell = null;
        if (sourceIterator != null)
        {
            sourceIterator.release();
            sourceIterator = null;
        }
    }

    /**
     * Return the current element pointed to by the iterator object. If this
     * method is invoked after hasNext() was called, ensure that the iterator
     * does not change the position pointed to by it.
     * 
     * @return the currently iterated over cell.
     */
    public ICell current()
    {

        // A negative ordinal means no cell has been returned yet.
        if (currentOrdinal < 0)
        {
            return null;
        }

        if (currentCell != null)
        {
            return currentCell;
        }

        // After a look-ahead the source is ahead of the current position, so it must be moved back
        // before the current cell is read.
        if (bHasNextCalled)
        {

            // if mdds fails, then there is no cell.
            if (!sourceIterator.goTo(currentOrdinal))
            {
                return null;
            }

            bHasNextCalled = false;
            nextCell = null;
        }

        currentCell = fetchCell(currentOrdinal);
        return currentCell;        
    }

    /**
     * Move the iterator to the element at the given ordinal.
     * 
     * @param theOrdinal ordinal of the IValue.
     * @return True, if the moved to position contains a valid value.
     */
    public boolean absolute(long theOrdinal)
    {
        if (bHasNextCalled)
        {
            // if mdds fails, then there is no cell.
            if (!sourceIterator.goTo(theOrdinal))
            {
                return false;
            }
            bHasNextCalled = false;
            nextCell = null;
        }
        else
        {
            // Moving to the current position when there is no pending look-ahead does nothing and
            // succeeds.
            if (currentOrdinal == theOrdinal)
            {
                return true;
            }

            // invalid goTo call has no effect on iterator
            if (!sourceIterator.goTo(theOrdinal))
            {
                return false;
            }
        }

        // The cell is left null and read lazily by current() at the new ordinal.
        currentCell = null;
        currentOrdinal = theOrdinal;
        return true;
    }

    /**
     * Move the iterator to the beginning of the iterable.
     * 
     * @return True, if the reset is successful.
     */
    public boolean reset()
    {
        return absolute(0);
    }

    /**
     * Move the iterator to the element at the given ordinal.
     * 
     * @param theOrdinal ordinal of the IValue.
     * @return the cell moved to.
     */
    public ICell byOrdinal(long theOrdinal)
    {
        if (!absolute(theOrdinal))
        {
            return null;
        }
        return current();
    }

    /**
     * Cursor backwards movement operation. Not supported.
     * 
     * @return never returns normally
     */
    public boolean hasPrevious()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Cursor backwards movement operation. Not supported.
     * 
     * @return never returns normally
     */
    public ICell previous()
    {
        throw new UnsupportedOperationException();
    }
}
