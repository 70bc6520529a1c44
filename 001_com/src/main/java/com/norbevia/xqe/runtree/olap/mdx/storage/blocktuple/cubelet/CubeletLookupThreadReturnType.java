package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.List;

/**
 * Class CubeletLookupThreadReturnType
 * 
 *
 */
public class CubeletLookupThreadReturnType
{
    /**
     * A plain holder: the lists are kept as passed in and returned as they are, with no copy, so
     * the caller and this object share them.
     */
    private List<TupleValue> tupleValues = null;
    private List<List<long[]>> resultSetTupleOrdinals = null;
    private List<Cell> cells = null;
    /**
     * Filled only by the constructor; nothing else here changes it.
     */
    private boolean finished = false;

    /**
     * Constructor for CubeletLookupThreadReturnType
     * 
     * @param tupVals List<TupleValue>
     * @param resultSetTupleOrds List<List<long[]>>
     * @param resultSetCells List<Cell>
     * @param threadFinished boolean
     */
    public CubeletLookupThreadReturnType(List<TupleValue> tupVals, 
            List<List<long[]>> resultSetTupleOrds, 
            List<Cell> resultSetCells,
            boolean threadFinished)
    {
        super();
        tupleValues = tupVals;
        resultSetTupleOrdinals = resultSetTupleOrds;
        cells = resultSetCells;
        finished = threadFinished;
    }

    /**
     * @return the tupleValues
     */
    public final List<TupleValue> getTupleValues()
    {
        return tupleValues;
    }

    /**
     * @return the resultSetTupleOrds - {@link #resultSetTupleOrdinals} 
     */
    public final List<List<long[]>> getResultSetTupleOrdinals()
    {
        return resultSetTupleOrdinals;
    }

    /**
     * @return the cells
     */
    public final List<Cell> getCells()
    {
        return cells;
    }

    /**
     * @return the finished
     */
    public final boolean isFinished()
    {
        return finished;
    }
}
