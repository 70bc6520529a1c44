/*
 * Keeps a registry of cell ordinals for a result set. Only cells whose tuple contains a
 * calculation are held in an in-memory map; every other value is read back from the block tuple
 * stream when asked for. put registers ordinals, get resolves them (map first, then stream), and
 * the iterators walk the registered ordinals in CompareNumbers order, fetching each cell through
 * get. ordinalSet is the shared source of truth for membership, size and iteration.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.util.CompareNumbers;
import com.norbevia.xqe.runtree.olap.mdx.util.ICellCombiner;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * A hybrid ICellStorage that keeps calculated cells in memory, and gets streaming cell values from a block stream.
 */
public class InStreamCellStorage implements ICellStorage
{
    //Blocking Stream Storage
    private IBlockTupleStorage streamStorage = null;
    
    //The register for Calculated Cells along with their ordinals
    private HashMap<Number,ICell> cmStorage = new HashMap<Number,ICell>();
    
    //set of ordinals which register which cells are in this ICellStorage
    private TreeSet<Number> ordinalSet = new TreeSet<Number>(new CompareNumbers()); 
    
    //Memory Pool for Calculated Cells
    private InMemoryCellStorage memoryPool = null;
    
    //resultSet to get tuples from
    private ResultSet resultSet = null;
    

    /**
     * Constructor
     */
    public InStreamCellStorage(ResultSet rSet, IBlockTupleStorage storage)
    {
        resultSet = rSet;
        this.streamStorage = storage;
        
        memoryPool = new InMemoryCellStorage(resultSet);

    }
    
    /**
     * Cells from the other storages are ignored, so a combine leaves this storage unchanged.
     */
    public void add(List<ICellStorage> others, ICellCombiner cellCombiner, ResultSet originalResultSet)
    {
        // no-op for this storage
    }

    public void clear()
    {
        ordinalSet.clear();
        memoryPool.clear();
    }

    public ICell get(Number ordinal)
    {
        // An ordinal never registered through put yields null, even if the stream holds a value
        // for its tuple.
        if (!ordinalSet.contains(ordinal))
        {
            return null;
        }
        
        //check the calculated cell register first for this ordinal
        ICell cell = cmStorage.get(ordinal);
        if (cell != null)
        {
            return cell;
        }
        
        //get the corresponding tuple and query the streamStorage for the TupleValue
        Tuple tuple = null;
        // Any ordinal that is not a BigInteger is cast to Long, so callers must pass one of these
        // two types or get a ClassCastException.
        if (ordinal instanceof BigInteger)
        {
            tuple = resultSet.getTupleByCellOrdinal((BigInteger) ordinal);
        }
        else
        {
            tuple = resultSet.getTupleByCellOrdinal((Long) ordinal);
        }
        // The stream storage is queried by set, so the single tuple is wrapped in a one-element
        // Set and the first fetched value holds its cell.
        Set singleTupeSet = new Set(tuple);
        IBlockTupleStorageFetchResult tupleValues = null;
        try
        {
            tupleValues = streamStorage.getTupleValues(singleTupeSet);
        }
        catch (InterpreterException e)
        {
            // A failed stream fetch is reported as an absent cell rather than an exception.
            return null;
        }
        cell = tupleValues.getTuplesValues().get(0).getCell();
        return cell;
    }

    public ICell put(Number ordinal, ICell cell)
    {
        // Every ordinal is registered, even when its cell is not kept below.
        ordinalSet.add(ordinal);
                
        Tuple tuple = null;
        if (ordinal instanceof BigInteger)
        {
            tuple = resultSet.getTupleByCellOrdinal((BigInteger) ordinal);
        }
        else
        {
            tuple = resultSet.getTupleByCellOrdinal((Long) ordinal);
        }
        
        // Only calculated cells are stored; for all others the argument is dropped and get later
        // reads the value from the stream, so the returned cell is simply the one passed in.
        if(tuple.containsCalculation())
        {
            cmStorage.put(ordinal,cell);
        }
        return cell;
    }

    public ICell remove(Number ordinal)
    {
        // Reads before unregistering, because get returns null once the ordinal has left
        // ordinalSet.
        ICell removedCell = get(ordinal);
        ordinalSet.remove(ordinal);
        memoryPool.remove(ordinal);
        return removedCell;
    }

    public int size()
    {
        // Counts every registered ordinal, stream-backed ones included, not only cells held in
        // memory.
        return ordinalSet.size();
    }


    public IBlockTupleStorage getStreamStorage()
    {
        return streamStorage;
    }
    
    public boolean isCalculationCell(Number ordinal)
    {
        // Cells in the register are cast to Cell; an ordinal with no in-memory cell gives false.
        Cell cell = (Cell) cmStorage.get(ordinal);
        return (cell != null && cell.isCalculation());
    }
    
    
    /**
     * Read-only Collection view whose membership tests compare a cell's ordinal with ordinalSet,
     * not its value; every mutator throws.
     */
    private class InStreamValues implements java.util.Collection<ICell>
    {
        public boolean contains(Object o)
        {
            return ordinalSet.contains(((ICell)o).getOrdinal());
        }

        public boolean containsAll(Collection<?> c)
        {
            Iterator<?> it = c.iterator();
            while(it.hasNext())
            {
                ICell cell = (ICell) it.next();
                if (!ordinalSet.contains(cell.getOrdinal()))
                {
                    return false;
                }
            }
            return true;
        }

        public boolean isEmpty()
        {
            return ordinalSet.isEmpty();
        }

        public java.util.Iterator<ICell> iterator()
        {
            return new InStreamValueIterator(ordinalSet.iterator());
        }

        public int size()
        {
            return ordinalSet.size();
        }
        
        public boolean add(ICell o)
        {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection<? extends ICell> c)
        {
            throw new UnsupportedOperationException();
        }

        public void clear()
        {
            throw new UnsupportedOperationException();
        }

        public boolean remove(Object o)
        {
            throw new UnsupportedOperationException();
        }

        public boolean removeAll(Collection<?> c)
        {
            throw new UnsupportedOperationException();
        }

        public boolean retainAll(Collection<?> c)
        {
            throw new UnsupportedOperationException();
        }

        public Object[] toArray()
        {
            throw new UnsupportedOperationException();
        }

        public <T> T[] toArray(T[] a)
        {
            throw new UnsupportedOperationException();
        }
    }
    
    
    
    private class InStreamValueIterator implements java.util.Iterator<ICell>
    {
        private Iterator<Number> baseIterator = null;
        
        InStreamValueIterator(Iterator<Number> ordinalSetIterator )
        {
            baseIterator = ordinalSetIterator;
        }

        public boolean hasNext()
        {
            return baseIterator.hasNext();
        }

        public ICell next()
        {
            // Each call resolves its cell lazily through get, so iteration can query the stream
            // once per stream-backed ordinal and may yield null where a fetch fails.
            return get(baseIterator.next());
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


    public Iterator<ICell> getCellIterator()
    {
        return new InStreamValues().iterator();
    }

    public Iterator<Number> getOrdinalIterator()
    {
        // Returns the TreeSet's own iterator, so ordinals come in CompareNumbers order and its
        // remove changes the registry directly.
        return ordinalSet.iterator();
    }
    
}
