package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.ast.checksum.ICheckSummable;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This is the interface that operators that can be nested must implement
 */
public interface INestable extends ICheckSummable
{

    /**
     * is the current operator used nested (not only a data item of the rowset).
     * @return true if nested
     */
    public boolean isNesting();

    /**
     * It is responsible to dump the rule to xml
     * @param trace must not be null
     */
    public void dump(XQETrace trace);


    /**
     * calls the applies with the member associated to measure position
     * on the input tuple.
     * @param aTuple should not be null
     * @param aMeasurePosition should be the position of a measure
     *         on the tuple.
     * @return true if it applies otherwise false
     */
    public boolean applies(ITuple aTuple,int aMeasurePosition);

    /**
     * Clears the per-iteration state; resetSelf also resets a nesting's own position.
     */
    public void reset(INestingVisitor visitor, boolean resetSelf);

    /**
     * Adds to the list the data item indexes of the given rowset that summary rules stand for.
     */
    public void getDataItemIdexesForSummary(int rowsetId, java.util.List<Integer> dataItemIdexes);


}
