package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.data.providers.ProviderScrollableCellIteratorBase;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.TM1Exception;

/**
 * 
 * An Iterator over a TM1 Cellset which provides cell access methods.
 **/
public class TM1ScrollableCellIterator extends
        ProviderScrollableCellIteratorBase {

    /**
     * Every cell operation is delegated to this helper, which keeps the cellset position.
     */
    TM1ScrollableCellIteratorHelper helper;

    /**
     * 
     * Constructor.
     * 
     * @param rs
     *            CubeResultset to be iterated.
     * @param cellset
     *            cellset result
     * @param xDataContext
     *            provides executaion context information the iterator can use
     *            for optimization purposes
     * @param nodeId
     *            node id passed to the base iterator
     * @throws TM1Exception
     *             TM1 Exception
     */
    public TM1ScrollableCellIterator(TM1CubeResultSet rs, Cellset cellset,
            XDataContext xDataContext, Integer nodeId)
            throws TM1Exception {
        super(rs, xDataContext, nodeId);
        // The helper resets the cellset in its constructor, so iteration always starts before the
        // first cell.
        helper = new TM1ScrollableCellIteratorHelper(cellset, getFormatLocale());
    }

    /**
     * 
     * @inheritDoc
     */
    public ICell nextImpl() {
        return helper.nextImpl();
    }

    /**
     * 
     * @inheritDoc
     */
    public boolean absolute(long index) {
        return helper.absolute(index);
    }

    /**
     * 
     * @inheritDoc
     */
    public ICell current() {
        return helper.current();
    }

    /**
     * 
     * @inheritDoc
     */
    public boolean hasPrevious() {
        // Only forward movement or absolute seeks are supported; backward stepping is rejected.
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                "com.norbevia.xqe.data.providers.olap.tm1.data.TM1ScrollableCellIterator.hasPrevious()"); //$NON-NLS-1$
    }

    /**
     * 
     * @inheritDoc
     */
    public ICell previous() {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                "com.norbevia.xqe.data.providers.olap.tm1.data.TM1ScrollableCellIterator.previous()"); //$NON-NLS-1$
    }

    /**
     * 
     * @inheritDoc
     */
    public boolean reset() {
        return helper.reset();
    }

    /**
     * 
     * @inheritDoc
     */
    public boolean hasNext() {
        return helper.hasNext();
    }

    /**
     * 
     * @inheritDoc
     */
    public void releaseImpl() {
        helper.releaseImpl();
    }

    /**
     * 
     * @inheritDoc
     */
    public long getIndex() {
        return helper.getIndex();
    }

}
