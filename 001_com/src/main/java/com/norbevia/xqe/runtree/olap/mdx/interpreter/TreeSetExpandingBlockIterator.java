/*
 * Turns a block iterator whose rows hold a TreeSet of cells at streamingPosition into one row for
 * each cell. advanceBlockIter loads the next row, records its position as the context ordinal and
 * opens an iterator over its cells. A null or empty set is replaced by a single placeholder cell
 * flagged with NULLCONTEXTFLAGVALUE. hasNext moves through rows until a cell is available. next
 * writes, into the row's slot, a one-element array with a new Cell built from the ordinal and the
 * cell. Apart from hasNext, next and returnsCellArray, the methods throw
 * UnsupportedOperationException.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.NullContextFlagValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;

import java.util.Iterator;
import java.util.TreeSet;

public class TreeSetExpandingBlockIterator implements IBlockIterator
{
	
	private final IBlockIterator blockIter;
    private Iterator<Cell> cellIter = null;
    private long currentContextOrdinal = -1l;
    private Object[] blockIterReturnArray; 
    /**
     * The same one-element array, inside the same row array from blockIter, is returned on every
     * call, so callers must use a row before calling next again.
     */
    private final Cell[] cellArray = new Cell[1];
	private TreeSet<Cell> treeSetForEmptyContexts = null;
    private final int streamingPosition; 
    
    public TreeSetExpandingBlockIterator(IBlockIterator aBlockIter, int streamingBlockPosition)
    {
        this.blockIter = aBlockIter;
        this.streamingPosition = streamingBlockPosition;
        this.treeSetForEmptyContexts = new TreeSet<Cell>();
        NullContextFlagValue nullContextFlagValue = NullContextFlagValue.NULLCONTEXTFLAGVALUE; 
        // One placeholder set is shared by all empty contexts; its ordinal 0 is replaced with the
        // current context ordinal in next.
        this.treeSetForEmptyContexts.add(new Cell(0L, nullContextFlagValue));
        // Loads the first row at construction so hasNext can answer at once.
        advanceBlockIter();
    }
   
    @SuppressWarnings("unchecked")
    private void advanceBlockIter()
    {
    	if(blockIter.hasNext())
        {
        	this.blockIterReturnArray = (Object[]) blockIter.next();
        	this.currentContextOrdinal = blockIter.pos();  
            if(blockIterReturnArray[streamingPosition] == null)
            {
            	// empty context
            	cellIter = treeSetForEmptyContexts.iterator();
            }
        	else
            {
        		TreeSet<Cell> cellSet = (TreeSet<Cell>) blockIterReturnArray[streamingPosition];
                cellIter = cellSet.iterator();
            	if (!cellIter.hasNext())
            	{
            		// use null context as EmptyCell(0, NULLCONTEXTFLAGVALUE)
            		cellIter = treeSetForEmptyContexts.iterator();
            	}
            }
            
        }
        else
        {
        	// A null cellIter is the end marker that stops hasNext.
        	this.blockIterReturnArray = null;
        	this.cellIter = null;
        }
    }

	public boolean hasNext()
	{
		// Each row yields at least one cell, because empty ones get the placeholder, so this loop
		// advances exactly one row each time a cell iterator runs out.
		while(this.cellIter != null)
        {
            boolean currentCellIterHasNext = this.cellIter.hasNext(); 
			if (currentCellIterHasNext) 
            {
            	return true;
            }
        	advanceBlockIter();
        }
        return false;
	}

	public Object next()
	{
        if (hasNext()) 
        {
        	Cell c = cellIter.next();
            // The placeholder is recognised by identity with the flag singleton and becomes a
            // flagged cell at the current ordinal.
            if(c.getValue() == NullContextFlagValue.NULLCONTEXTFLAGVALUE)
            {
            	cellArray[0] = new Cell(this.currentContextOrdinal , NullContextFlagValue.NULLCONTEXTFLAGVALUE);
            }
            else
            {
            	cellArray[0] = new Cell(this.currentContextOrdinal , c);
            }
            blockIterReturnArray[streamingPosition] = this.cellArray;
            return blockIterReturnArray; 
        }

        // Returns null at the end instead of throwing NoSuchElementException.
        return null;
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	public long pos()
	{
		throw new UnsupportedOperationException();
	}

	public boolean isAtDefaultValuePos()
	{
		throw new UnsupportedOperationException();
	}

	public ITuple getCurrentTuple()
	{
		throw new UnsupportedOperationException();
	}

	public IMember getMeasuresForAllTuples()
	{
		throw new UnsupportedOperationException();
	}

	public long getBlockOrdSurrogateId()
	{
		throw new UnsupportedOperationException();
	}

	public void setBlockOrdSurrogateId(long surrogateId)
	{
		throw new UnsupportedOperationException();
	}

	public boolean returnsCellArray()
	{
		return true;
	}

}
