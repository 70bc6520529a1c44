/*
 * Wraps an iterator of already-produced cells as a read-only pipeline result set. Writing, random
 * access and delegation throw UnsupportedOperationException, while the producer hooks do nothing,
 * except setProducerError, which rethrows the error wrapped. Every iterator() call wraps the same
 * inner iterator, so a second walk continues where the first stopped instead of starting over.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AbstractResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSetIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetCellIteratorDecorator;
import com.norbevia.xqe.runtree.olap.mdx.storage.ICellStorage;

import java.util.Iterator;

public class NestedPipelineResultSet extends AbstractResultSet
        implements IPipelineResultSet{
    
    private final Iterator<Object> innerIterator;
    /**
     * Null means emptiness has not been checked yet; once set it is never recomputed, so it keeps
     * describing the iterator as it was before any cells were read.
     */
    private Boolean hadNoCells=null;

    private static final String UNSUPPORTED_OP =
        "Operation not supported at this time.";
    
    public NestedPipelineResultSet(ISet[] axes, ISet slicer, Iterator<Object> iterator){
        super(axes, slicer);
        this.innerIterator=iterator;
    }
    
    @Override
    public boolean isPipelining(){
        return true;
    }
    
    @Override
    public void executeDeferredProducerAdditions(){
    }

    @Override
    public ICellStorage getCellMap(){
        return null;
    }

    @Override
    public boolean getResultSetDelegateMode(){
        return false;
    }

    @Override
    public void finalizeResultSet(boolean[] nonEmptyAxes){
        //no-op since no elements added to this result set.
    }
    
    @Override
    public Cell getCellAtOrdinal(long ordinal){
        throw new UnsupportedOperationException(UNSUPPORTED_OP);
    }
    
    @Override
    public void putCell(Number ordinal, Cell cell){
        throw new UnsupportedOperationException(UNSUPPORTED_OP);
    }

    @Override
    public void setCachedCell(long ordinalIndex, Cell cell){
        // no cells added to nested pipeline result set yet, so this is no-op.
    }
    
    @Override
    public void add(IResultSet calculatedResultSet, boolean combineExistingCells){
        throw new UnsupportedOperationException(UNSUPPORTED_OP);
    }

    @Override
    public void addCell(ITuple tuple, Cell c){
        throw new UnsupportedOperationException(UNSUPPORTED_OP);
    }

    @Override
    public int cellCount() {
        // Returns 1 whatever the inner iterator holds, since the cells are never counted.
        return 1;
    }

    @Override
    public IResultSetIterator iterator(){
        // Records emptiness before handing out the iterator; after the caller drains it, hasNext
        // would be false and isEmpty would wrongly report an empty set.
        if(hadNoCells == null){
            determineIfHaveCells();
        }
        return new ResultSetCellIteratorDecorator(new ObjectToCellIterator(innerIterator));
    }
    
    @Override
    public boolean isEmpty(){
        if(hadNoCells == null){
            determineIfHaveCells();
        }
        return hadNoCells;
    }
    
    private void determineIfHaveCells(){
        if(hadNoCells == null){
            hadNoCells = !innerIterator.hasNext();
        }
    }

    @Override
    public boolean supportsRandomAccess(){
        return false;
    }
    
    @Override
    public void delegate(boolean[] nonEmptyAxes) {
        throw new UnsupportedOperationException(UNSUPPORTED_OP);
    }

    @Override
    public void undelegate() throws InterpreterException{
        throw new UnsupportedOperationException(UNSUPPORTED_OP);
        
    }

    @Override
    public void resetQuerySet(){
        throw new UnsupportedOperationException(UNSUPPORTED_OP);
    }

    @Override
    public void doNotTrackAddedCellsAsPossibleFutureDuplicates()throws InterruptedException{
    }

    @Override
    public void producersComplete(){
    }

    @Override
    public void setProducerError(Throwable t){
        // Throws at once on the calling thread instead of storing the error for consumers.
        throw XQERuntimeException.wrap(t);
    }
}
